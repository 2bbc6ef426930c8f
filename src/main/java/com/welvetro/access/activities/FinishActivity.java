/*
 * Shows an exit confirmation: Exit ends every activity of the task through finishAffinity, while
 * Cancel only finishes this screen so the one below shows again. Back is not overridden here, so
 * MasterActivity's default finishes the screen, just like Cancel. Background colour and logo come
 * from the downloaded style when SplashActivity.mStyleModel is loaded, and focus starts on Cancel,
 * so pressing the centre key at once stays in the app.
 */
package com.welvetro.access.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;

/**
 * The exit screen the homes open when Back leaves them: the style's exit logo, Exit closes the
 * app, Cancel (or Back) returns to the home.
 */
public class FinishActivity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged as a screen_view under the name "Exit" before the layout is set.
        generateScreenOpen("Exit", getClass().getSimpleName());
        setContentView(R.layout.activity_finish);
        Button exit = findViewById(R.id.btnFinishExit);
        Button cancel = findViewById(R.id.btnFinishCancel);
        setNewButtonStyle(exit);
        setNewButtonStyle(cancel);
        exit.setOnClickListener(v -> {
            generateClickEvent("Exit", "Exit");
            // finishAffinity closes every activity of this task, not only this one and the home
            // below it.
            finishAffinity();
        });
        cancel.setOnClickListener(v -> finish());
        setStyle();
        cancel.requestFocus();
    }

    private void setStyle() {
        // Without a loaded style the layout keeps its own background and logo.
        if (SplashActivity.mStyleModel == null) {
            return;
        }
        try {
            if (SplashActivity.mStyleModel.getGlobals() != null && SplashActivity.mStyleModel.getGlobals().getBody() != null) {
                // A blank or missing body colour falls back to the default body background.
                findViewById(R.id.finishContainer).setBackgroundColor(Color.parseColor(checkValueIsNull(
                        SplashActivity.mStyleModel.getGlobals().getBody().getBackgroundColor(), Constants.DEF_COLOR.BODY_BACKGROUND)));
            }
            if (SplashActivity.mStyleModel.getExit() != null && !SplashActivity.mStyleModel.getExit().getLogoImage().isEmpty()) {
                ImageLoader.loadImageBitmap(this, SplashActivity.mStyleModel.getExit().getLogoImage(), null,
                        (ImageView) findViewById(R.id.finishLogo));
            }
        } catch (Exception e) {
            // A colour that Color.parseColor rejects throws IllegalArgumentException; the catch
            // logs it, and the logo step after it is then skipped.
            Logger.e(e);
        }
    }
}
