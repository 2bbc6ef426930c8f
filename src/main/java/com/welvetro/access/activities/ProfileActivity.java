/*
 * Opens the settings screen and, on creation, checks the user's registered devices. If the current
 * device is not among the active ones, it broadcasts a logout; if the device count exceeds the
 * stored login limit, it broadcasts a max-device message. Both broadcasts are limited to this
 * app's package. A loader dialog can be shown and hidden, and the back key saves the launching
 * intent's last-visible key and flags SubscriptionActivity to pause.
 */
package com.welvetro.access.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.welvetro.access.R;
import com.welvetro.access.model.device.MyDeviceModelData;
import com.welvetro.access.preference.AppPreferences;

public class ProfileActivity extends MasterActivity {
    private Dialog loaderDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("Settings",getClass().getSimpleName());
        setContentView(R.layout.activity_profile);

        getAllDevices(new DEVICE_CALLBACK() {
            @Override
            public void checkForDeviceLimit(int deviceCount, boolean isCurrentDeviceFound) {

                String currentDeviceId = AppPreferences.getUserData(getApplicationContext()).getDeviceId();
                boolean isDeviceMissing = true;
                String deviceIds = "";

                // The device counts as present when any active entry matches the stored device id;
                // inactive entries never count, even with the same id.
                for (MyDeviceModelData myDevice : myDeviceList) {
                    deviceIds+=myDevice.toLog() +", ";
                    if (myDevice.getDeviceActive()) {
                        if(myDevice.getDeviceId().equals(currentDeviceId)) {
                            if(isDeviceMissing){
                                isDeviceMissing = false;
                            }
                        }
                    }
                }

                int maxLoginLimit = AppPreferences.getUserData(getApplicationContext()).getMaxLoginLimit();

                // Logout takes precedence, and the limit check runs only when the current device
                // was found. Example: with a limit of 2, a count of 3 sends the max-device
                // broadcast and a count of 2 sends nothing.
                if (isDeviceMissing) {
                    Intent intent = new Intent("com.welvetro.access.logout");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else if( deviceCount > maxLoginLimit){
                    Intent intent = new Intent("com.welvetro.access.maxDeviceReach");
                    intent.putExtra("msg",getString(R.string.reach_to_max_device));
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }

            }

            @Override
            public void onFailure() {

            }
        },true);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void showLoaderDialog() {

        // Dismissing any open dialog first leaves the field null, so the block below always builds
        // a fresh one and only one loader is shown.
        if (loaderDialog != null) {
            hideLoaderDialog();
        }

        if (loaderDialog == null) {
            loaderDialog = new Dialog(activity);
            loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = View.inflate(activity, R.layout.dialog_loader, null);
            loaderDialog.setContentView(view);

            CardView layDialogCard = view.findViewById(R.id.layDialogCard);
            ImageView layDialogImgTexture = view.findViewById(R.id.layDialogImgTexture);
            activity.setDialogBackgrounds(layDialogCard, layDialogImgTexture);

            // Back cannot dismiss the dialog, and the transparent window background leaves only
            // the card layout visible.
            loaderDialog.setCancelable(false);
            loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            loaderDialog.show();
        }
    }

    public void hideLoaderDialog() {
        // Clearing the field lets the next showLoaderDialog build a new dialog; a second call does
        // nothing.
        if (loaderDialog != null) {
            loaderDialog.dismiss();
            loaderDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       if(keyCode == KeyEvent.KEYCODE_BACK){
           int focusKey = getIntent().getIntExtra("KeyLastVisible",-1);
           // -1 is the default when the launching intent sent no key, so nothing is saved then;
           // the flag is set and the key still goes to super either way.
           if(focusKey != -1){
               AppPreferences.savePrefs(this, "KeyLastVisible", focusKey);
           }
           SubscriptionActivity.isRequiredToPause = true;
       }
        return super.onKeyDown(keyCode, event);
    }
}
