/*
 * Shows an emergency alert that the user cannot dismiss at once. EmergencyAlertHelper parses the
 * JSON from the "DATA" extra, and that JSON is saved to preferences together with the audio path
 * until the alert closes. setData starts a countdown that shows the remaining time and reveals the
 * Exit button after a delay that depends on the audio length. A scheduled task closes the dialog
 * when the duration ends. Audio from the "audio_file" extra plays in a loop while the activity is
 * in the foreground; back is swallowed, and every close path goes through
 * closeEmergencyAlertDialog.
 */
package com.welvetro.access.activities;

import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.welvetro.access.R;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.EmergencyAlertHelper;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.preference.AppPreferences;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*Get Data from Intent and Show inside Notification Dialog.*/
public class EmergencyAlertDialogActivity extends MasterActivity {
    /**
     * A single-thread scheduler for the auto-close task; stopHandlers shuts it down and nulls it,
     * and startHandler builds a new one when needed.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    /**
     * The pending auto-close, kept so a restart or a close can cancel it.
     */
    private ScheduledFuture scheduledFuture = null;
    private String jsonResponse = "";
    private TextView dialogTitle;
    private TextView dialogMessage;
    private TextView dialogStartTime;
    private TextView txtTimer;
    private MediaPlayer mediaPlayer = null;
    private String audioFilePath = "";
    /**
     * Audio length in milliseconds, zero until the player is prepared; the countdown ticks read it
     * to choose the Exit rule.
     */
    private long audioFileDuration = 0L;
    private View layExitButton;
    private CountDownTimer countDownTimer = null;
    /**
     * Cleared by the error listener, so the completion listener does not restart playback after an
     * error.
     */
    private boolean isAudioPlaying = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_eas_notification);
        CardView dialogCard = findViewById(R.id.popupBackground);
        ImageView dialogTextureImg = findViewById(R.id.layDialogImgTexture);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            jsonResponse = bundle.getString("DATA");
        }
        try {
            ImageView dialogLogoImg = findViewById(R.id.logo);
            setLogoInPopup(dialogLogoImg);
        } catch (Exception e) {
            Logger.e(e);
        }
        try {
            setDialogBackgrounds(dialogCard, dialogTextureImg);
        } catch (Exception e) {
            Logger.e(e);
        }


        // May be null when the extra is absent; onResume skips playback for a null or empty path.
        audioFilePath = getIntent().getStringExtra("audio_file");
        // Init binds the views that setData writes; the style is applied afterwards, overriding
        // the layout's colours.
        Init();
        setData();

        if (SplashActivity.mStyleModel != null &&
                SplashActivity.mStyleModel.getStyleDialog() != null) {
            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();

            dialogTitle.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
            activity.getCustomFontSize(dialogTitle, styleDialog.getTitleFontSize());
            txtTimer.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(txtTimer, styleDialog.getMessageFontSize());
            dialogStartTime.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(dialogStartTime, styleDialog.getMessageFontSize());
            dialogMessage.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(dialogMessage, styleDialog.getMessageFontSize());
            Button exitButton = findViewById(R.id.dialogExit);
            setNormalDialogButtonStyle(exitButton);

        }

        // An enabled callback consumes back presses, so the alert closes only through Exit or the
        // timer.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disable exit on back press
                Logger.d("EAS handleOnBackPressed");
            }
        });
        findViewById(R.id.dialogExit).setOnClickListener(view -> {
            closeEmergencyAlertDialog();
        });

        findViewById(R.id.dialogExit).setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                setFocusDialogButtonStyle(((Button) view));
            } else {
                setNormalDialogButtonStyle(((Button) view));
            }
        });
    }

    /**
     * Stop and release sit in separate try blocks, so a failing stop still lets the player be
     * released; nulling the field makes later calls do nothing.
     */
    private void stopAndReleasePlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                ExceptionHandler.recordException(e);
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                ExceptionHandler.recordException(e);
            }
        }
    }

    /**
     * delayTime is in seconds; a restart cancels any previous auto-close task first.
     */
    private void startHandler(long delayTime) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        /*Converting time into milliseconds*/
        final long totalTimeMillis = delayTime * 1000;
        Logger.e("EAS startHandler -> totalTimeMillis=" + totalTimeMillis);

        // Ticks every second for the whole duration. For example, a millisUntilFinished of 125000
        // gives 125 s, shown as "end in 02:05".
        countDownTimer = new CountDownTimer(delayTime * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long totalSeconds = millisUntilFinished / 1000;
                long minutes = totalSeconds / 60;
                long seconds = totalSeconds % 60;
                String remainingTime = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
                txtTimer.setText("end in " + remainingTime);

                // Time since the countdown started: with 120 s in total and 109000 ms left, the
                // elapsed time is 11000.
                long elapsedTime = totalTimeMillis - millisUntilFinished;

                // Without a known audio length, Exit appears after 10 s, so the 11000 ms example
                // shows it on that tick. The isShown check keeps later ticks from requesting focus
                // again once it is visible.
                if (audioFileDuration == 0L) {
                    if (elapsedTime >= 10000 && !layExitButton.isShown()) {
                        Logger.e("EAS showing Exit button for 1th condition");
                        layExitButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.dialogExit).requestFocus();
                    }

                } else {
                    // With audio (audioFileDuration in ms), Exit appears once the audio's length
                    // has elapsed, and after 60 s at the latest.
                    if (elapsedTime >= audioFileDuration && !layExitButton.isShown()) {
                        Logger.e("EAS showing Exit button for 2th condition");
                        layExitButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.dialogExit).requestFocus();
                    }
                    // Caps the wait at 60 s of elapsed time when the audio is longer than that.
                    if (!layExitButton.isShown() && elapsedTime > 1000 * 60) {
                        Logger.e("EAS showing Exit button for 3th condition");
                        layExitButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.dialogExit).requestFocus();
                    }

                }

            }

            public void onFinish() {
                Logger.e("EAS CountDownTimer onFinish");
            }
        }.start();


        // The close task runs on the executor's thread after delayTime seconds, independent of the
        // countdown.
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledFuture = scheduledExecutorService.schedule(() -> {
                        closeEmergencyAlertDialog();
                    },
                    delayTime, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.e("EAS onResume AudioPath =>" + audioFilePath);

        // Each resume starts a fresh player from the beginning, since onPause released the
        // previous one.
        if (audioFilePath != null && !audioFilePath.isEmpty()) {
            playAudioUrl(audioFilePath);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here stops the alert sound whenever the activity leaves the foreground.
        stopAndReleasePlayer();
    }

    /**
     * Clears both saved alert entries, stops the audio, timers and executor, then finishes.
     * onDestroy calls it again, and by then the player and the executor are already null.
     */
    public void closeEmergencyAlertDialog() {
        stopAndReleasePlayer();
        AppPreferences.savePrefs(this, "EMERGENCY_ALERT_RESPONSE", "");
        AppPreferences.savePrefs(this, "EMERGENCY_ALERT_AUDIO", "");
        stopHandlers();
        finish();
    }

    public void playAudioUrl(String url) {
        // A new player for each call; onPause releases the previous one before onResume calls this
        // again.
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
            );
            // Returning false makes MediaPlayer also call the completion listener, which then does
            // nothing because the flag is false.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                isAudioPlaying = false;
                return false;
            });
            // Once the end is reached, the audio has played in full, so Exit is shown and playback
            // restarts from the start in a loop.
            mediaPlayer.setOnCompletionListener(mp -> {
                Logger.e("EMS --> " + url + " onCompletion, isAudioPlaying = " + isAudioPlaying);
                if (isAudioPlaying) {
                    layExitButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.dialogExit).requestFocus();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
            });
            // getDuration is in milliseconds and is recorded here for the countdown's audio-based
            // Exit rule.
            mediaPlayer.setOnPreparedListener(mp -> {
                audioFileDuration = mediaPlayer.getDuration();
                isAudioPlaying = true;
                mp.start();
            });

            // Preparation is asynchronous; playback begins in the prepared listener.
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(true);

            Logger.e("playAudioUrl : playback Started " + url);
        } catch (IOException e) {
            // A bad source only prints the stack trace; with no audio the duration stays zero and
            // the 10 s Exit rule applies.
            e.printStackTrace();
        }


    }

    public void stopHandlers() {
        try {
            if (scheduledFuture != null) {
                // cancel(true) may interrupt the close task if it is already running.
                scheduledFuture.cancel(true);
            }
            if (scheduledExecutorService != null) {
                // shutdownNow drops queued tasks; the null tells startHandler to create a new
                // executor.
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Usually does nothing, because onPause already released the player.
        stopAndReleasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeEmergencyAlertDialog();
    }

    private void setData() {
        // Exit starts hidden. The countdown ticks decide when to show it, unless the alert data
        // cannot be used.
        layExitButton.setVisibility(View.GONE);
        if (jsonResponse != null) {
            try {

                // Both values are saved before parsing, so they stay stored even if parsing fails,
                // until closeEmergencyAlertDialog clears them.
                AppPreferences.savePrefs(this, "EMERGENCY_ALERT_RESPONSE", jsonResponse);
                AppPreferences.savePrefs(this, "EMERGENCY_ALERT_AUDIO", audioFilePath);

                EmergencyAlertHelper emergencyAlertHelper = new EmergencyAlertHelper();
                emergencyAlertHelper.parseJSON(jsonResponse);
                Logger.e("EAS EmergencyAlertHelper =>" + jsonResponse);
                dialogTitle.setText(emergencyAlertHelper.getTitle());
                dialogMessage.setText(emergencyAlertHelper.getDescription());
                dialogStartTime.setText(emergencyAlertHelper.getStartTime());
                Logger.e("EAS EmergencyAlertHelper StartTime=>" + emergencyAlertHelper.getStartTime());
                // A "duration" extra, in seconds, overrides the duration parsed from the alert.
                long seconds = getIntent().getLongExtra("duration", emergencyAlertHelper.getDuration());
                Logger.e("EAS EmergencyAlertHelper Duration=>" + seconds);
                startHandler(seconds);

            } catch (Exception e) {
                Logger.e(e);
                // If the alert cannot be parsed or shown, Exit appears at once so the dialog can
                // still be closed.
                layExitButton.setVisibility(View.VISIBLE);
                findViewById(R.id.dialogExit).requestFocus();
            }
        } else {
            // With no data at all, Exit is shown immediately and no countdown or auto-close is
            // started.
            layExitButton.setVisibility(View.VISIBLE);
            findViewById(R.id.dialogExit).requestFocus();
        }
    }

    /**
     * Looks up only the views that setData and the styling reuse; the Exit button itself is found
     * by id wherever it is needed.
     */
    private void Init() {
        dialogTitle = findViewById(R.id.dialogTitle);
        dialogMessage = findViewById(R.id.dialogMessage);
        dialogStartTime = findViewById(R.id.dialogStartTime);
        txtTimer = findViewById(R.id.txtCountDownTime);
        layExitButton = findViewById(R.id.layExitButton);

    }
}
