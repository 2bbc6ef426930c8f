/*
 * Shows a blocking logout dialog that names the device's current time zone and the zone saved
 * under the "EPGLastSyncTimeZone" preference. When the okay button is pressed, it logs the user
 * out. onCreate inflates the layout, styles the logo and background if it can, binds the text
 * views through Init, fills them in, and blocks back navigation.
 */
package com.welvetro.access.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvetro.access.R;

import java.util.TimeZone;

import androidx.activity.OnBackPressedCallback;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.preference.AppPreferences;

public class TimeZoneMismatchDialogActivity extends MasterActivity {

    private TextView dialogTitle;
    private TextView dialogMessage;

    public TimeZoneMismatchDialogActivity() {
    }

    /**
     * Must run after setContentView, or findViewById returns null and the setText calls in
     * onCreate throw.
     */
    private void Init() {
        dialogTitle = findViewById(R.id.dialogTitle);
        dialogMessage = findViewById(R.id.dialogMessage);
    }

    /**
     * Static so the click listener can call it without the activity instance; the view is passed
     * on but never read.
     */
    public static void onDialogOkayClick(View view) {
        logoutUser(view);
    }

    private static void logoutUser(View view) {
        MasterActivity.logout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timezone_mismatch);
        // Each styling step has its own try, so one failure is only logged and the dialog still
        // shows.
        try {
            ImageView imgLogo = findViewById(R.id.logo);
            setLogoInPopup(imgLogo);
        } catch (Exception e) {
            Logger.e(e);
        }
        try {
            View view = findViewById(R.id.popupBackground);
            setPopupBackground(view);
        } catch (Exception e) {
            Logger.e(e);
        }
        Init();
        dialogTitle.setText("Logout");
        Logger.e("TimeZoneMismatched ->" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        // TimeZone.getTimeZone falls back to GMT for an ID it cannot parse, so the message then
        // shows GMT.
        TimeZone timeZone = TimeZone.getTimeZone(AppPreferences.getPrefs(this, "EPGLastSyncTimeZone"));
        Logger.e("TimeZoneMismatched EPG ->" + timeZone.getDisplayName(false, TimeZone.SHORT));
        dialogMessage.setText("Your current time zone (" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + ") does not match the time zone (" + timeZone.getDisplayName(false, TimeZone.SHORT) + ") for which the EPG data was downloaded. As a result, the application is automatically logging you out.");

        findViewById(R.id.dialogOkay).setOnClickListener(e -> onDialogOkayClick(e));
        // Back is swallowed so the user has to confirm the logout.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }
}
