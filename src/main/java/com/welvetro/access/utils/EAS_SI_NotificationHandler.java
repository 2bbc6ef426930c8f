/*
 * Shows a message as a temporary panel window along the bottom of an activity, with a title and a
 * live mm:ss countdown, and removes it after the given duration. The view is inflated and, when
 * SplashActivity holds a dialog style, coloured and sized from it. A CountDownTimer refreshes the
 * countdown each second, and a main-looper Handler removes the window and cancels the timer once
 * the duration has passed. The timer sits in a static field shared by every call.
 */
package com.welvetro.access.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvetro.access.R;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.style.StyleDialog;

import java.util.Locale;

public class EAS_SI_NotificationHandler {
    /**
     * Holds only the most recently started timer; each show call overwrites it, and the removal
     * callback cancels whichever timer the field holds when it runs.
     */
    private static CountDownTimer countDownTimer = null;

    /**
     * Uses a 60000 ms duration, so the panel stays for one minute under the title "EAS
     * Notification".
     */
    public static void show(Activity activity, String message) {
        show(activity, message, "EAS Notification", 60000);
    }

    public static void show(Activity activity, String message, String title, int durationMillis) {
        // A null activity is logged and reported instead of shown, since the inflater and the
        // window manager both come from it.
        if (activity == null) {
            Logger.e("EAS_SI_NotificationHandler --> Activity is null ");
            ExceptionHandler.recordException(new Exception("EAS_SI_NotificationHandler --> Activity is null "));
            return;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.layout_tv_snackbar, null);
        View container = layout1.findViewById(R.id.container);

        TextView text = layout1.findViewById(R.id.tvMessage);
        TextView dialogTitle = layout1.findViewById(R.id.dialogTitle);

        TextView txtCountDownTime = layout1.findViewById(R.id.txtCountDownTime);
        text.setText(message);
        dialogTitle.setText(title);

        if (SplashActivity.mStyleModel != null) {
            if (SplashActivity.mStyleModel.getStyleDialog() != null) {
                StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // which would leave show before the timer starts or the panel is added.
                container.setBackgroundColor(Color.parseColor(styleDialog.getBgColor()));
                dialogTitle.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
                MyApplication.getCustomFontSize(dialogTitle, styleDialog.getTitleFontSize());
                text.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
                MyApplication.getCustomFontSize(text, styleDialog.getMessageFontSize());
                txtCountDownTime.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
                MyApplication.getCustomFontSize(txtCountDownTime, styleDialog.getMessageFontSize());
            }
        }

        countDownTimer = new CountDownTimer(durationMillis, 1000) {
            public void onTick(long millisUntilFinished) {

                // Example: 90500 ms left gives 90 s, that is 1 minute and 30 seconds, shown as
                // "end in 01:30"; integer division drops the partial second.
                long totalSeconds = millisUntilFinished / 1000;
                long minutes = totalSeconds / 60;
                long seconds = totalSeconds % 60;
                String timeLeft = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
                txtCountDownTime.setText("end in " + timeLeft);
            }

            public void onFinish() {
                Logger.e("EAS CountDownTimer onFinish");
            }
        }.start();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        // With bottom gravity, y = 100 lifts the panel 100 pixels above the bottom edge.
        params.y = 100;
        // The panel takes no key focus and lets touches outside it reach the activity behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.TRANSLUCENT;
        wm.addView(layout1, params);
        Logger.e("EAS_SI_NotificationHandler --> message visible ");

        // Removal is driven by this delayed post rather than by onFinish, which only logs; both
        // use the same durationMillis.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                Logger.e("EAS_SI_NotificationHandler --> message gone ");
                wm.removeView(layout1);
                if (countDownTimer != null)
                    countDownTimer.cancel();
            } catch (Exception e) {

            }
        }, durationMillis);
    }
}
