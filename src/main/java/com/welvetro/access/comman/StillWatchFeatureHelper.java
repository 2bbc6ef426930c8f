/*
 * Shows an "are you still watching" popup after a configurable idle delay and, if nobody answers
 * within COUNTDOWN milliseconds, tells the listener through onNoUserInput. startHandler schedules
 * the popup on a two-thread executor. showPopup builds the dialog and starts a one-second
 * countdown. The Yes button reports onStillWatching and calls startHandler again, so the cycle
 * repeats. A "don't ask again" choice is kept in AppPreferences with a timestamp and suppresses
 * the popup until that time plus a stored reset delay has passed, while stopHandlers shuts the
 * executor down.
 */
package com.welvetro.access.comman;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.preference.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StillWatchFeatureHelper {
    private final MasterActivity activity;
    /**
     * Time allowed for an answer: two minutes.
     */
    private final long COUNTDOWN = Constants.COUNTDOWN_TIME;
    /**
     * Shared by the popup delay task and the countdown task. stopHandlers shuts it down and sets
     * it to null, and startHandler creates a new pool when it finds null.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
    private ScheduledFuture scheduledFuture = null;
    private ScheduledFuture countdownFuture = null;
    /**
     * Milliseconds elapsed since the popup was requested. It grows by 1000 on each countdown tick
     * and is reset to 0 in showPopup.
     */
    private long countdownTime = 0;
    /**
     * Assigned by showPopup and written by the countdown task each second.
     */
    private TextView txtTimer;


    private AlertDialog popupDialog = null;
    private StillWatchFeatureListener stillWatchFeatureListener = null;

    public StillWatchFeatureHelper(MasterActivity activity) {
        this.activity = activity;
    }


    public interface StillWatchFeatureListener {
        void onStillWatching();

        void onNoUserInput();
    }

    public void setStillWatchFeatureListener(StillWatchFeatureListener stillWatchFeatureListener) {
        this.stillWatchFeatureListener = stillWatchFeatureListener;
    }


    /**
     * Both pending futures are cancelled first, so a repeat call replaces the pending popup or
     * countdown instead of adding a second one.
     */
    public void startHandler() {

        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (countdownFuture != null) {
            countdownFuture.cancel(true);
            countdownFuture = null;
        }
        // Needed after stopHandlers, which leaves the field null.
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(2);
        }
        boolean dontAskAgain = AppPreferences.getBoolean(activity, "KEY_DONT_ASK_AGAIN");
        Logger.e("Still Watch Feature's Don't Ask Again " + dontAskAgain);
        if (dontAskAgain) {
            long dontAskAgainTime = AppPreferences.getLong(activity, "KEY_DONT_ASK_AGAIN_TIMESTEMP", 0);
            long dontAskAgainDelay = AppPreferences.getLong(activity, "KEY_RESET_DONT_ASK_AGAIN_DELAY", 0);
            Logger.e("Still Watch Feature's Don't Ask Again Time" + dontAskAgainTime + " Don't Ask Again Delay" + dontAskAgainDelay);
            // Both stored values must be non-zero; otherwise the choice is treated as lapsed and
            // cleared. Example: with timestamp T and a delay of 3600000 ms, a call 20 minutes
            // after T leaves 2400000 ms until the reset task runs.
            if (dontAskAgainTime != 0 && dontAskAgainDelay != 0) {
                long resetTime = dontAskAgainTime + dontAskAgainDelay;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a");

                Logger.e("Still Watch Feature's Don't Ask Again selected " + simpleDateFormat.format(resetTime) + " " + simpleDateFormat.format(System.currentTimeMillis()));
                if (System.currentTimeMillis() < resetTime) {
                    long durationInMillis = resetTime - System.currentTimeMillis();
                    Logger.e("Still Watch Feature's Don't Ask Again selected so start handler skipped " + durationInMillis);
                    // The reset task clears the flag and re-enters startHandler, which then
                    // schedules the normal popup; the early return means no popup is scheduled
                    // meanwhile. If the app is in the background when the task fires, nothing runs
                    // and nothing is rescheduled.
                    scheduledFuture = scheduledExecutorService.schedule(() -> {
                        if (!MyApplication.mAppInBackground) {
                            activity.runOnUiThread(() -> {
                                Logger.e("Still Watch Feature's Don't Ask Again is reset");
                                AppPreferences.savePrefs(activity, "KEY_DONT_ASK_AGAIN", false);
                                scheduledFuture.cancel(true);
                                startHandler();
                            });
                        }
                    }, durationInMillis, TimeUnit.MILLISECONDS);
                    return;
                } else {
                    // The reset time has passed, so the choice lapses and the normal delay below
                    // applies.
                    AppPreferences.savePrefs(activity, "KEY_DONT_ASK_AGAIN", false);
                }

            } else {
                Logger.e("Still Watch Feature's Don't Ask Again Time" + dontAskAgainTime + " Don't Ask Again Delay" + dontAskAgainDelay);
                AppPreferences.savePrefs(activity, "KEY_DONT_ASK_AGAIN", false);
            }
        }

        // Stored as an int, widened to long and used as milliseconds, so 1800000 gives a popup
        // after 30 minutes. A value of 0 turns the feature off for this call.
        long durationInMillis = AppPreferences.getIntPrefs(activity, "KEY_STILL_WATCHING_DELAY") * 1L;
        if (durationInMillis == 0) {
            Logger.e("Still Watch Feature is disable due to duration is 0");
            return;
        }

        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            // Runs once. As with the reset task, if the app is in the background at that moment,
            // no popup appears and no later task follows until startHandler is called again.
            scheduledFuture = scheduledExecutorService.schedule(() -> {
                if (!MyApplication.mAppInBackground) {
                    activity.runOnUiThread(() -> {
                        Logger.e("Still Watch Feature's popup displayed");
                        showPopup(activity.getString(R.string.app_name), activity.getString(R.string.are_you_still_watching));
                        scheduledFuture.cancel(true);
                    });
                }
            }, durationInMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void startCountDownTimer() {
        if (countdownFuture != null) {
            countdownFuture.cancel(true);
            countdownFuture = null;
        }
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            // The first tick runs at once, then one second after each tick ends, so the label
            // starts from the full COUNTDOWN.
            countdownFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
                // Once the elapsed time reaches COUNTDOWN, the popup is dismissed and
                // onNoUserInput is posted to the UI thread.
                if (countdownTime >= COUNTDOWN) {
                    Logger.e("Still Watch Feature's no response from user so closing application.");
                    popupDialog.dismiss();
                    activity.runOnUiThread(() -> {
                        if (stillWatchFeatureListener != null) {
                            stillWatchFeatureListener.onNoUserInput();
                        }
                    });
                } else {
                    // Example: 115000 ms remaining gives 115 s, so min is 1, sec is 55 and the
                    // label reads "01:55".
                    long remainingTime = COUNTDOWN - countdownTime;
                    long min = ((remainingTime / 1000) / 60);
                    int sec = (int) (((remainingTime / 1000) % 60));
                    activity.runOnUiThread(() -> {
                        txtTimer.setText("Video will pause in: " + String.format(Locale.ENGLISH, "%02d:%02d", min, sec));
                    });
                    countdownTime += 1000;
                }

            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Applies the same styling as the PIN dialog, and only when the splash style model has a
     * dialog style. A malformed color string throws from here out through showPopup.
     */
    private void setDialogStyle(View dialogView) {
        CardView layDialogCard = dialogView.findViewById(R.id.layDialogCard);
        ImageView layDialogImgTexture = dialogView.findViewById(R.id.layDialogImgTexture);

        TextView title = dialogView.findViewById(R.id.txtMsg);
        TextView txtCountDownTime = dialogView.findViewById(R.id.txtCountDownTime);
        CheckBox chkDontAskAgain = dialogView.findViewById(R.id.chkDontAskAgain);
        Button dialogYes = dialogView.findViewById(R.id.dialogYes);

        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getStyleDialog() != null) {

            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();

            activity.setDialogBackgrounds(layDialogCard, layDialogImgTexture);

            title.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
            activity.getCustomFontSize(title, styleDialog.getTitleFontSize());

            txtCountDownTime.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(txtCountDownTime, styleDialog.getMessageFontSize());

            activity.setNormalDialogButtonStyle(dialogYes);

            chkDontAskAgain.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(chkDontAskAgain, styleDialog.getMessageFontSize());

        }

    }


    public void showPopup(String title, String message) {

        // With an invalid context no dialog is built, and startHandler schedules the next attempt
        // after the normal delay.
        if (ImageLoader.isValidContext(activity)) {
            boolean dontAskAgain = AppPreferences.getBoolean(activity, "KEY_DONT_ASK_AGAIN");
            // While the choice stands, this return also schedules nothing; the reset task set up
            // by startHandler is what brings the popup back.
            if (dontAskAgain) {
                Logger.e("Still Watch Feature's Don't Ask Again selected so popup is not visible.");
                return;
            }
            // The counter reset and timer start come before the dialog is built, so the countdown
            // begins when the popup is requested.
            countdownTime = 0;
            startCountDownTimer();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.SmallDialogTheme);
            final View stillWatchView = View.inflate(activity, R.layout.dialog_still_watch, null);
            setDialogStyle(stillWatchView);

            TextView txtMsg = stillWatchView.findViewById(R.id.txtMsg);
            CheckBox chkDontAskAgain = stillWatchView.findViewById(R.id.chkDontAskAgain);
            long dontAskAgainResetDuration = AppPreferences.getLong(activity, "KEY_RESET_DONT_ASK_AGAIN_DELAY");
            // Converts milliseconds to hours, rounded to the nearest whole hour: 43200000 gives
            // 12, and 5400000 gives 1.5, shown as 2.
            double resetHours = dontAskAgainResetDuration / 3600000.0;
            try {
                long hours = Math.round(resetHours);
                chkDontAskAgain.setText("Remember selection for " + hours + " hours.");
            } catch (Exception e) {
                ExceptionHandler.recordException(e);
                ExceptionHandler.recordException(new Exception("dontAskAgainResetDuration=" + dontAskAgainResetDuration + " convert in hours facing " + e));
            }

            txtMsg.setText(message);

            txtTimer = stillWatchView.findViewById(R.id.txtCountDownTime);

            View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
                if (hasFocus) {
                    activity.setFocusDialogButtonStyle((Button) view);
                } else {
                    activity.setNormalDialogButtonStyle((Button) view);
                }
            };
            stillWatchView.findViewById(R.id.dialogYes).setOnFocusChangeListener(onFocusChangeListener);

            stillWatchView.findViewById(R.id.dialogYes).setOnClickListener(v -> {
                Logger.e("Still Watch Feature's Yes watching selected");
                // The flag is written on every Yes, so an unchecked box clears an earlier choice.
                // The timestamp is written only when the box is checked, and it then starts the
                // suppression window that startHandler reads.
                AppPreferences.savePrefs(activity, "KEY_DONT_ASK_AGAIN", chkDontAskAgain.isChecked());
                if (chkDontAskAgain.isChecked()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a");
                    Logger.e("Still Watch Feature's Don't Ask Again selected " + simpleDateFormat.format(System.currentTimeMillis()) + "--->" + simpleDateFormat.format(Calendar.getInstance().getTimeInMillis()));
                    AppPreferences.savePrefs(activity, "KEY_DONT_ASK_AGAIN_TIMESTEMP", Calendar.getInstance().getTimeInMillis());
                }
                if (stillWatchFeatureListener != null) {
                    stillWatchFeatureListener.onStillWatching();
                }
                // closeDialog stops the countdown before startHandler schedules the next popup or,
                // if the box was checked, the reset task.
                closeDialog();
                startHandler();
            });



            // Not cancelable, so only Yes or the end of the countdown closes it.
            alertDialog.setCancelable(false);
            alertDialog.setView(stillWatchView);
            popupDialog = alertDialog.show();
            Logger.e("Dialog shown");
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Requesting focus fires the focus listener, so Yes shows the focused button style as
            // soon as the popup appears.
            stillWatchView.findViewById(R.id.dialogYes).requestFocus();
        } else {
            Logger.e("ELSE");
            startHandler();
        }


    }

    /**
     * Does nothing when no popup was ever shown; the countdown is cancelled only when popupDialog
     * is non-null.
     */
    public void closeDialog() {
        if (popupDialog != null) {
            popupDialog.dismiss();
            if (countdownFuture != null) {
                countdownFuture.cancel(true);
                countdownFuture = null;
            }
        }
    }

    /**
     * The cancelled futures keep their references. The executor is stopped with shutdownNow, which
     * also interrupts running tasks, and nulled so that the next startHandler builds a new one.
     */
    public void stopHandlers() {
        try {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }
            if (countdownFuture != null) {
                countdownFuture.cancel(true);
            }
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

}
