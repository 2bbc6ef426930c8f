/*
 * Shows the startup screen while it runs provisioning and style loading, then moves on to the next
 * screen. onCreate starts either the provisioning call or the style call, depending on an intent
 * extra. Each success advances a step counter, which txtRetryCount shows as step.retry, and
 * broadcasts can also update it. onResume starts polling on a single-thread scheduler that checks
 * the static mStyleModel every 2 seconds. Once a splash section exists, it applies colors, fonts
 * and the logo and shuts the scheduler down. Loading the logo, whether it succeeds or fails, then
 * leads to navigation after a further 2-second delay.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.ConnectivityReceiver;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.StartupService;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.style.StyleModel;
import com.welvetro.access.model.style.StyleSplash;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends MasterActivity {

    /**
     * Read by loadSplash, including from the scheduler thread; polling continues until it holds a
     * model with a splash section.
     */
    public static StyleModel mStyleModel = null;

    /**
     * Drives the loadSplash polling; loadSplash stops rescheduling once this executor reports it
     * is shut down.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private TextView txtVersion, txtRetryCount;
    /**
     * Set once this instance has started provisioning, so onInternetFound does not start it a
     * second time.
     */
    private boolean isProvisionalAPICalled = false;
    /**
     * Number shown before the dot in txtRetryCount; it starts at 4, and each updateCurrentStep
     * adds one, so 4 becomes 5 and the text reads 5.1.
     */
    private int currentStep = 4;
    /**
     * One instance is registered for two actions in onCreate and unregistered in onDestroy.
     */
    private RetryCountReceiver registerReceiver = new RetryCountReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Writes the default only when the stored value reads as 0, so an existing nonzero value
        // is kept.
        if (AppPreferences.getIntPrefs(activity, "KEY_STILL_WATCHING_DELAY") == 0)
            AppPreferences.savePrefs(activity, "KEY_STILL_WATCHING_DELAY", 14400000);

        String deviceType;
        // Picks one of two labels, which is reported with the device_type event.
        if (checkAmazonDevice(this))
            deviceType = "Amazon";
        else
            deviceType = "AndroidTV";

        Bundle bundle = new Bundle();
        bundle.putString("device", deviceType);
        generateEvent("device_type", bundle);

        registerBroadcastReceiver(this, registerReceiver, new IntentFilter("UpdateRetryCount"));
        registerBroadcastReceiver(this, registerReceiver, new IntentFilter("com.welvetro.access.styleDownloaded"));

        txtRetryCount = findViewById(R.id.txtRetryCount);

        // True when a previous screen already ran provisioning; in that case only the style call
        // is made here.
        boolean isAlreadyProvisionalAPICalled = getIntent().getBooleanExtra("isProvisionalAPICalled", false);

        // With no connection, neither call starts here; onInternetFound starts provisioning later.
        if (ConnectivityReceiver.isConnected()) {
            setStartupStepsVisibility(AppPreferences.isStartupStepsShow(this));

            if (isAlreadyProvisionalAPICalled) {
                callStyleAPI(new APIClient.StyleCallback() {
                    @Override
                    public void onSuccess() {
                        updateCurrentStep();
                    }

                    @Override
                    public void onRetry(int retryCount) {
                        updateRetryCount(retryCount);
                    }
                });
            } else {
                // The flag is set before the call so that onInternetFound will not repeat it.
                isProvisionalAPICalled = true;
                updateCurrentStep();
                callProvisionalAPI();
            }
        }

        txtVersion = findViewById(R.id.txtVersion);
        TextView txtTagline = findViewById(R.id.txtTagline);

        // A font failure is recorded and does not stop the version and tagline from being set.
        try {
            txtVersion.setTypeface(getFont());
            txtTagline.setTypeface(getFont());
        } catch (Exception e) {
            ExceptionHandler.recordException(e);
        }

        setVersion();
        txtTagline.setText(AppPreferences.getInitName(activity));
    }

    /**
     * Posts to the UI thread so that it can be called from any thread. The text is currentStep, a
     * dot, then retryCount, so step 5 with retry 3 shows 5.3.
     */
    private void updateRetryCount(int retryCount) {
        runOnUiThread(() -> {
            try {
                txtRetryCount.setText(currentStep + "." + retryCount);
            } catch (Exception e) {
                Logger.e(e);
            }
        });
    }

    /**
     * Advances the step and resets the shown retry to 1.
     */
    private void updateCurrentStep() {
        currentStep++;
        updateRetryCount(1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The startup service is started only when the app is not flagged as in the background;
        // onDestroy stops it.
        if (MyApplication.mAppInBackground) {
            Logger.e("Application is in background state");
        } else {
            Logger.e("Application is in foreground state");
            startService(new Intent(this, StartupService.class));
        }

        generateAppLaunchEvent();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden counter takes no layout space.
     */
    private void setStartupStepsVisibility(boolean isShowStartupSteps) {
        int visibility = isShowStartupSteps ? View.VISIBLE : View.GONE;

        try {
            txtRetryCount.setVisibility(visibility);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void callProvisionalAPI() {
        callProvisioning(new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // Visibility is read again after provisioning succeeds, and only then does the
                // step advance.
                setStartupStepsVisibility(AppPreferences.isStartupStepsShow(activity));
                updateCurrentStep();
            }

            @Override
            public void onFailure(String error, int code, String requestUrl) {
            }
        });
    }

    @Override
    public void onInternetFound() {
        super.onInternetFound();
        // Runs only when this instance has not yet started provisioning, for example when onCreate
        // found no connection.
        if (!isBelowMinimumSdk() && !isProvisionalAPICalled) {
            updateCurrentStep(); // Move from step 4 to 5 when coming back from no internet
            callProvisionalAPI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The splash polling starts only when isBelowMinimumSdk returns false.
        if (!isBelowMinimumSdk())
            startHandler();
    }

    /**
     * While no style or splash section is present, it skips to the reschedule at the end.
     * Otherwise it posts the UI work to the main thread, because passes after the first run on the
     * scheduler thread.
     */
    private void loadSplash() {
        if (mStyleModel != null) {
            final StyleSplash splash = mStyleModel.getSplash();
            if (splash != null) {
                runOnUiThread(() -> {
                    View bodyContainer = findViewById(R.id.container);
                    TextView txtTagline = findViewById(R.id.txtTagline);

                    try {
                        getCustomFont(txtTagline, splash.getFontFamily());
                        getCustomFont(txtVersion, splash.getFontFamily());

                        // A bad or missing color string makes parseColor throw; the catch records
                        // it and leaves the layout colors as they are.
                        txtTagline.setTextColor(Color.parseColor(splash.getTextColor()));
                        txtVersion.setTextColor(Color.parseColor(splash.getTextColor()));
                    } catch (Exception e) {
                        ExceptionHandler.recordException(e);
                    }

                    try {
                        // The fallback color is passed to checkValueIsNull and is also applied in
                        // the catch when parsing throws.
                        bodyContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(splash.getBackgroundColor(), "#002856")));
                    } catch (Exception e) {
                        bodyContainer.setBackgroundColor(Color.parseColor("#002856"));
                        ExceptionHandler.recordException(e);
                    }

                    // Caches the logo on disk, both as fetched and as transformed.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);

                    try {
                        // Both the ready path and the failed path call movetoNext, so navigation
                        // goes ahead whether or not the logo loads.
                        ImageLoader.loadImage(this, splash.getLogoImage(), R.drawable.ic_action_logo,
                                GenericTransitionOptions.with(R.anim.fade_in), options, new CustomTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource,
                                                                @Nullable Transition<? super Drawable> transition) {
                                        ImageView imageView = findViewById(R.id.splashLogo);
                                        imageView.setImageDrawable(resource);
                                        movetoNext();
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                }, new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                        ImageView imageView = findViewById(R.id.splashLogo);
                                        // A bundled drawable replaces the remote logo when it
                                        // cannot be loaded.
                                        imageView.setImageResource(R.drawable.ic_action_bird);

                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to load Splash Screen image URL=" + splash.getLogoImage() + " error=" + e));

                                        movetoNext();
                                        // Returning false lets Glide go on with its normal failure
                                        // handling for the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets the target receive the resource,
                                        // and the target is where the logo is set.
                                        return false;
                                    }
                                });
                    } catch (Exception e) {
                        ExceptionHandler.recordException(e);
                    }
                });

                // Shutting down after posting stops the reschedule below; shutdownNow also drops
                // any pass that is already queued.
                scheduledExecutorService.shutdownNow();
            }
        }

        // Until a style with a splash section is available, each pass schedules one more pass 2
        // seconds later. Once the splash has been handled, the executor is shut down and this
        // check stops any further polling.
        if (!scheduledExecutorService.isShutdown())
            scheduledExecutorService.schedule(this::loadSplash, 2, TimeUnit.SECONDS);
    }

    /**
     * Waits 2000 ms on the main looper, then navigates only while MyApplication.mNoInterNetDialog
     * is null; otherwise nothing happens and this screen stays.
     */
    private void movetoNext() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (MyApplication.mNoInterNetDialog == null) {
                // When loadPrefs returns 1, it resets the EPG flag, filters and records, then
                // opens the screen from checkFranchiseSetIntent. Any other value leads to an entry
                // screen chosen by whether the init id is empty.
                if (AppPreferences.loadPrefs(activity) == 1) {
                    AppPreferences.savePrefs(activity, "isEPGDownloadStarted", false);
                    DbManager.getInstance().removeDeActiveRecords();
                    createLoginLog(activity);

                    AppPreferences.saveFilter(activity, "FILTER_PREF", 1);
                    AppPreferences.savePrefs(activity, "KeyLastVisible", 0);

                    Intent i = MyApplication.checkFranchiseSetIntent(activity);
                    activity.setUserId();
                    startActivity(i);
                    // Called after the next screen is started and before this one finishes.
                    getGenre();
                    finish();
                } else {
                    Intent i = new Intent();
                    if (AppPreferences.getInitId(activity).isEmpty()) {
                        i.setClass(activity, InitialScreenActivity.class);
                    } else {
                        i.setClass(activity, ShortCodeLoginActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            }
        }, 2000);
    }

    /**
     * Public entry point for the polling; onResume calls it unless isBelowMinimumSdk is true.
     */
    public void startHandler() {
        loadSplash();
    }

    private void setVersion() {
        // The version text is a fixed string, not read from the package.
        txtVersion.setText(String.format("Version. %s", "1.8.92-debug"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("Destroy");

        // Stops further loadSplash scheduling once the screen is destroyed.
        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdown();

        // Pairs with the startService call in onStart.
        stopService(new Intent(this, StartupService.class));

        // A single unregister covers both filters, because one instance was registered for each.
        if (registerReceiver != null)
            unregisterReceiver(registerReceiver);
    }

    public class RetryCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The retry count defaults to 1 when the extra is missing.
            if (intent.getAction().equalsIgnoreCase("UpdateRetryCount")) {
                updateRetryCount(intent.getIntExtra("RetryCount", 1));
            } else if (intent.getAction().equalsIgnoreCase("com.welvetro.access.styleDownloaded")) {
                // Only failure is handled; a successful styleDownloaded broadcast takes no action
                // in this receiver.
                boolean isFailed = intent.getBooleanExtra("isFailure", false);
                if (isFailed) {
                    showToast(context, "Something went wrong after multiple attempts");
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Wireframe api failed. error=" + intent.getStringExtra("error") + " apiCode=" + intent.getIntExtra("api_code", 0) + " URL=" + intent.getStringExtra("URL")));
                }
            }
        }
    }
}
