/*
 * Welcome screen after login: it shows the saved init name in the welcome line and two buttons
 * that both open FreeAccessActivity, Tutorial with a SELECTED_ID extra of "Tutorial" and Enter
 * with none. Back is overridden to open FinishActivity with a scene transition instead of
 * finishing, so this screen stays below the exit screen and Cancel there comes back here. Body
 * colour and logo are painted from SplashActivity.mStyleModel; the logo is taken from the
 * hospitality navigation of the header rather than from the plain header navigation that the other
 * screens use.
 */
package com.welvetro.access.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.StyleHospitalityNavigation;
import com.welvetro.access.preference.AppPreferences;

/**
 * The hospitality home's entry: the location's logo and welcome, the way into the hospitality
 * home (FreeAccessActivity) and into its tutorials. It stays behind the hospitality home, which
 * comes back here on Back and from its "home" menu entry (singleTask: the same screen, with what
 * was above it closed); Back here leaves through the exit screen.
 */
public class HomeActivity extends MasterActivity {

    private Button btnEnter;
    private Button btnTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("Home", getClass().getSimpleName());
        setContentView(R.layout.activity_home);
        btnEnter = findViewById(R.id.btnHomeEnter);
        btnTutorial = findViewById(R.id.btnHomeTutorial);
        ((TextView) findViewById(R.id.homeWelcome)).setText(getString(R.string.home_welcome, AppPreferences.getInitName(this)));
        setNewButtonStyle(btnEnter);
        setNewButtonStyle(btnTutorial);
        // Enter passes null: no extra is put, and the click is logged with the item "Home".
        btnEnter.setOnClickListener(v -> openHospitalityHome(null));
        // Tutorial passes "Tutorial", used both as the SELECTED_ID extra and as the logged click
        // item.
        btnTutorial.setOnClickListener(v -> openHospitalityHome("Tutorial"));
        setStyle();
        // Focus starts on Enter, so the centre key opens the hospitality home at once.
        btnEnter.requestFocus();
    }

    /** Opens the hospitality home, on the menu entry given as SELECTED_ID when there is one. */
    private void openHospitalityHome(String selectedId) {
        // The category is always "Home"; only the clicked item changes with selectedId.
        generateClickEvent(selectedId == null ? "Home" : selectedId, "Home");
        Intent intent = new Intent(this, FreeAccessActivity.class);
        if (selectedId != null) {
            intent.putExtra("SELECTED_ID", selectedId);
        }
        startActivity(intent);
    }

    /** Body colour and the top-left logo of the hospitality navigation (entry id "0" whose action has "1"). */
    private void setStyle() {
        // Without a style or its globals, both the body colour and the logo keep the layout's
        // defaults.
        if (SplashActivity.mStyleModel == null || SplashActivity.mStyleModel.getGlobals() == null) {
            return;
        }
        StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
        StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
        try {
            if (styleBody != null) {
                findViewById(R.id.homeContainer).setBackgroundColor(Color.parseColor(
                        checkValueIsNull(styleBody.getBackgroundColor(), Constants.DEF_COLOR.BODY_BACKGROUND)));
            }
            if (styleHeader != null && styleHeader.getHospitalityNavigation() != null) {
                for (StyleHospitalityNavigation item : styleHeader.getHospitalityNavigation()) {
                    // contains, not equals: an action such as "1,2" also matches, while the id
                    // must be exactly "0". The break keeps only the first matching entry's logo.
                    if (item.getAction().contains("1") && item.getId().equals("0") && !item.getTop_left_logo().isEmpty()) {
                        ImageLoader.loadImageBitmap(this, item.getTop_left_logo(), null, (ImageView) findViewById(R.id.homeLogo));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A colour that Color.parseColor rejects throws before the logo is looked at, so
            // neither is applied; the error is only logged.
            Logger.e(e);
        }
    }

    /**
     * Replaces MasterActivity's default, which would finish this screen; this screen stays in the
     * back stack below FinishActivity.
     */
    @Override
    public void handleOnBackPressed() {
        // A scene-transition options bundle with no shared elements, used only for the window
        // transition to the exit screen.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle();
        startActivity(new Intent(this, FinishActivity.class), bundle);
    }
}
