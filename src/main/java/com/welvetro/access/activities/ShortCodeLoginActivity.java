/*
 * Runs a sign-in by short code on a TV. It fetches a code and a QR link from the support API and
 * shows them with a countdown, then polls every few seconds until the server reports the code
 * approved, credentials ready, completed, expired or an unknown state. When credentials arrive, it
 * trades them for an auth token, logs in, stores user and skin settings, checks the device limit
 * and the subscription, and shows a welcome screen before finishing. One scheduled executor runs
 * both the countdown and the poll; startHandler rebuilds it and stopHandler cancels both tasks and
 * shuts it down, so every path that ends a session goes through stopHandler. The fetched code is
 * kept in a static field, so a resumed screen reuses it until it expires or the activity is
 * destroyed.
 */
package com.welvetro.access.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.A3L.messaging.A3LMessaging;
import com.amazon.A3L.messaging.exception.PlatformNotSupportedException;
import com.amazon.A3L.messaging.registration.InitCallbackResponse;
import com.amazon.A3L.messaging.registration.OnInitCallback;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.BackgroundServices;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.login.LoginModel;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.model.short_code.GetShortCodePojo;
import com.welvetro.access.model.style.StyleButtons;
import com.welvetro.access.model.style.StyleLogin;
import com.welvetro.access.model.style.StyleSkin;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Call;

public class ShortCodeLoginActivity extends MasterActivity {
    /**
     * Static, so it outlives a single instance: getShortCode shows it again instead of asking the
     * server. It is set to null on countdown expiry, on a "code not found or expired" reply and in
     * onDestroy, which forces a fresh request next time.
     */
    private static GetShortCodePojo shortCodePojo = null;
    private View shortCodeLoginContainer;
    private ImageView imgQRCode, imgLogo;
    private View loading;
    private Loader qrCodeProgress;
    private TextView shortCodeTV, shortCodeTVActive, txtOption2TV;
    private Button btnLogin, btnTryAgain;
    private TextView txtWelcomeUser;
    private TextView txtExpiresIn, txtExpiresInActive;
    /**
     * This first pool is replaced in startHandler before any task is scheduled, because an
     * executor that has been shut down rejects new tasks.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
    private ScheduledFuture<?> countdownFuture = null, pollFuture = null;
    /**
     * Elapsed milliseconds for the current code: each countdown tick adds 1000, and showShortCode
     * resets it to 0 on the UI thread.
     */
    private long countdownTime = 0;
    /**
     * Default only; showShortCode overwrites it with expiresIn * 1000, so an expiresIn of 300
     * gives 300000 ms.
     */
    private long COUNTDOWN = 120000; // 2 min
    /**
     * Both are sent with every poll request, and shortCode is also stamped on every log line.
     */
    String shortCode = "", nonce = "";
    /**
     * Both fields are filled later by the messaging init callback; if init fails or has not
     * answered yet, the login request sends them as empty strings.
     */
    private String notificationToken = "";
    private String currentPlatform = "";
    /**
     * Holds the latest poll call, so getShortCode can cancel a request still in flight before it
     * asks for a new code.
     */
    Call<String> pollShortCodeApi = null;
    /**
     * Regenerated in startHandler for each code session, so log lines from one code's lifecycle
     * can be grouped.
     */
    private String sessionId = "";

    /**
     * Shared by the three option layouts; setStyle attaches it only when the login style section
     * exists.
     */
    private final View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        if (hasFocus)
            setOptionsFocusBorder(v);
        else
            setOptionsNormalBorder(v);
    };
    /**
     * Starts true so the first onResume fetches a code. onPause sets it true again, so every
     * return to the screen calls getShortCode, which reuses the stored code when there is one.
     */
    private boolean isReGenerateCodeRequired = true;

    // Finishes the login flow once the welcome screen has been shown
    private final Handler moveNextHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 100 is posted by showWelcomeScreen two seconds after the welcome panel
            // appears; this handler runs on the main looper.
            if (msg.what == 100) {
                FirebaseCrashlytics.getInstance().log("Move to application ");
                createLoginLog(activity);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                // commit writes synchronously, unlike apply, so the flag is stored before the
                // activity finishes a few lines below.
                sp.edit().putBoolean("IsChannelListUpdate182", false).commit();
                showMessageToUser(R.string.successful_logged_in);
                MyApplication.checkFranchiseLoadScreen(ShortCodeLoginActivity.this);
                getGenre();
                AppPreferences.saveFilter(activity, "FILTER_PREF", 1);
                // The user data read here was saved by setUserData in getLoginRequest before the
                // welcome screen was shown.
                FirebaseCrashlytics.getInstance().setCustomKey("Email", AppPreferences.getUserData(activity).getEmail());
                AppPreferences.savePrefs(activity, "LastPlayedChannelId", "");
                AppPreferences.savePrefs(activity, "PreviousPlayedChannelId", "");
                BackgroundServices.stopService();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("Login", getClass().getSimpleName());
        setContentView(R.layout.activity_short_cut_login);

        // Init must run before setStyle, because setStyle styles and attaches listeners to the
        // views that Init looks up.
        Init();

        setStyle();

        OnInitCallback onInitCallback = new OnInitCallback() {
            @Override
            public void onReady(InitCallbackResponse initCallbackResponse) {
                // The callback may arrive at any time, even after a login request has already been
                // built with the empty defaults.
                if (initCallbackResponse.isSuccessFul()) {
                    notificationToken = initCallbackResponse.getToken();
                    Logger.e("TV Token = " + notificationToken);
                    // Picks one of two literal platform names by whether the reported platform
                    // equals "ADM_PLATFORM"; this value is sent with the login request.
                    currentPlatform = "ADM_PLATFORM".equals(A3LMessaging.getCurrentPlatform(ShortCodeLoginActivity.this)) ? "amazon" : "google";
                }
            }
        };

        // init throws PlatformNotSupportedException when no supported messaging platform is
        // present; the exception is only logged, and the token and platform stay empty.
        try {
            A3LMessaging.init(getApplicationContext(), onInitCallback);
        } catch (PlatformNotSupportedException e) {
            Logger.e(e);
        }
    }

    /**
     * Binds the views and wires the three exits: the email option and the Login button both stop
     * the session and switch to LoginActivity, and Try Again calls getShortCode, which reuses a
     * stored code if one exists.
     */
    private void Init() {
        shortCodeLoginContainer = findViewById(R.id.shortCodeLoginContainer);
        imgQRCode = findViewById(R.id.qr_code_image);
        imgLogo = findViewById(R.id.imgLogo);
        loading = findViewById(R.id.loading);
        qrCodeProgress = findViewById(R.id.qrCodeLoading);
        shortCodeTV = findViewById(R.id.shortCodeTV);
        shortCodeTVActive = findViewById(R.id.shortCodeActive);
        txtOption2TV = findViewById(R.id.option2TV);
        btnLogin = findViewById(R.id.btnLogin);
        btnTryAgain = findViewById(R.id.btnTryAgain);
        txtWelcomeUser = findViewById(R.id.txtUserName);
        txtExpiresIn = findViewById(R.id.txtExpiresIn);
        txtExpiresInActive = findViewById(R.id.txtExpiresInActive);
        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setTypeface(getFont());
        txtVersion.setText("Version. 1.8.92-debug");

        findViewById(R.id.layoutOpt3).setOnClickListener(v -> {
            log("User selected login with email");
            // Stops the countdown and the polling before leaving, so no scheduled tick touches
            // this screen's views during the switch.
            stopHandler();
            startActivity(new Intent(activity, LoginActivity.class));
            finish();
        });
        btnLogin.setOnClickListener(v -> {
            log("User selected back to Login");
            stopHandler();
            startActivity(new Intent(activity, LoginActivity.class));
            finish();
        });
        btnTryAgain.setOnClickListener(v -> getShortCode());

        btnLogin.setTypeface(getFont());
        btnTryAgain.setTypeface(getFont());
    }

    /**
     * Ends the session first, so the poll and countdown cannot switch panels after the error is
     * shown. The UI work is posted with runOnUiThread because callers include network callbacks.
     * Focus moves to Try Again so a remote can reach it at once.
     */
    private void showErrorScreen() {
        log("Shown Error message on the screen");
        stopHandler();
        runOnUiThread(() -> {
            findViewById(R.id.layGetCode).setVisibility(View.GONE);
            findViewById(R.id.layCodeActive).setVisibility(View.GONE);
            findViewById(R.id.layCodeAccepted).setVisibility(View.GONE);
            findViewById(R.id.layExpired).setVisibility(View.GONE);
            findViewById(R.id.layWelcome).setVisibility(View.GONE);
            findViewById(R.id.layError).setVisibility(View.VISIBLE);
            btnTryAgain.requestFocus();
        });
    }

    /**
     * Returns early, leaving the layout's own background, when the style model or any required
     * button field is missing or empty. A border width such as "2px solid" is split on spaces and
     * "px" is removed, giving a stroke of 2. Only txtExpiresIn is styled here; the active-panel
     * label is not.
     */
    private void setExpiresInBorder() {
        if (SplashActivity.mStyleModel == null || SplashActivity.mStyleModel.getGlobals() == null)
            return;
        StyleButtons styleButtons = SplashActivity.mStyleModel.getGlobals().getButtons();
        if (styleButtons == null || styleButtons.getBorderWidth().isEmpty() || styleButtons.getLargefontSize().isEmpty() || styleButtons.getBackgroundColor().isEmpty() || styleButtons.getBorderColor().isEmpty() || styleButtons.getTextColor().length() <= 0)
            return;
        String strBorder = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(Integer.parseInt(strBorder), Color.parseColor(styleButtons.getBorderColor()));
        gd.setColor(Color.parseColor(styleButtons.getBackgroundColor()));
        txtExpiresIn.setBackground(gd);
    }

    /**
     * Unfocused look: the stroke uses the background colour, so the outline blends into the fill,
     * and no corner radius is set, so the corners stay square.
     */
    private void setOptionsNormalBorder(View v) {
        if (SplashActivity.mStyleModel == null || SplashActivity.mStyleModel.getGlobals() == null)
            return;
        StyleButtons styleButtons = SplashActivity.mStyleModel.getGlobals().getButtons();
        if (styleButtons == null || styleButtons.getBorderWidth().length() <= 0 || styleButtons.getLargefontSize().length() <= 0 || styleButtons.getBackgroundColor().length() <= 0 || styleButtons.getBorderColor().length() <= 0 || styleButtons.getTextColor().length() <= 0)
            return;
        String strBorder = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");
        styleButtons.getLargefontSize().split(" ")[0].replace("px", "");
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(Integer.parseInt(strBorder), Color.parseColor(styleButtons.getBackgroundColor()));
        gd.setColor(Color.parseColor(styleButtons.getBackgroundColor()));
        v.setBackground(gd);
    }

    /**
     * Focused look: the stroke uses the configured border colour and the corners are rounded at 20
     * px, so the selected option stands out from setOptionsNormalBorder's plain box.
     */
    private void setOptionsFocusBorder(View v) {
        if (SplashActivity.mStyleModel == null || SplashActivity.mStyleModel.getGlobals() == null)
            return;
        StyleButtons styleButtons = SplashActivity.mStyleModel.getGlobals().getButtons();
        if (styleButtons == null || styleButtons.getBorderWidth().length() <= 0 || styleButtons.getLargefontSize().length() <= 0 || styleButtons.getBackgroundColor().length() <= 0 || styleButtons.getBorderColor().length() <= 0 || styleButtons.getTextColor().length() <= 0)
            return;
        String strBorder = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");
        styleButtons.getLargefontSize().split(" ")[0].replace("px", "");
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(Integer.parseInt(strBorder), Color.parseColor(styleButtons.getBorderColor()));
        gd.setColor(Color.parseColor(styleButtons.getBackgroundColor()));
        gd.setCornerRadius(20f);
        v.setBackground(gd);
    }

    /**
     * Falls back to colorPrimary when there is no style model or no login section. Otherwise it
     * applies the body colour, with "#002856" passed as the fallback to checkValueIsNull, and then
     * the button and option focus styles. Any exception, such as a colour string that parseColor
     * rejects, is logged and recorded, and the rest of the styling is skipped.
     */
    private void setStyle() {
        try {
            if (SplashActivity.mStyleModel != null) {
                if (SplashActivity.mStyleModel.getLogin() != null) {
                    StyleLogin styleLogin = SplashActivity.mStyleModel.getLogin();
                    StyleButtons styleButtons = SplashActivity.mStyleModel.getGlobals().getButtons();
                    if (styleLogin == null || styleButtons == null) {
                        shortCodeLoginContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                        return;
                    }
                    shortCodeLoginContainer.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(SplashActivity.mStyleModel.getGlobals().getBody().getBackgroundColor(), "#002856")));
                    setExpiresInBorder();
                    setNormalButtonStyle(btnLogin);
                    setNormalButtonStyle(btnTryAgain);
                    // Focus listeners are attached only on this styled path, so without a style
                    // model the buttons keep their layout defaults when focused.
                    btnLogin.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus)
                            setFocusButtonStyle(btnLogin);
                        else
                            setNormalButtonStyle(btnLogin);
                    });
                    btnTryAgain.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus)
                            setFocusButtonStyle(btnTryAgain);
                        else
                            setNormalButtonStyle(btnTryAgain);
                    });
                    findViewById(R.id.layoutOpt2).setOnFocusChangeListener(focusChangeListener);
                    findViewById(R.id.layoutOpt1).setOnFocusChangeListener(focusChangeListener);
                    findViewById(R.id.layoutOpt3).setOnFocusChangeListener(focusChangeListener);
                } else {
                    shortCodeLoginContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                }
            } else {
                shortCodeLoginContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    private void log(String msg) {
        // The session id and current code prefix every breadcrumb, so a crash report shows which
        // code session the events belong to.
        FirebaseCrashlytics.getInstance().log("SessionId:" + sessionId + " shortCode:" + shortCode + " msg:" + msg);
        Logger.e("ShortCodeLog ==> SessionId:" + sessionId + " shortCode:" + shortCode + " msg:" + msg);
    }

    /**
     * Starts a fresh session: a new session id, the old countdown cancelled and the old executor
     * shut down (its periodic tasks stop with it), then a new executor for the countdown and the
     * poll.
     */
    private void startHandler() {
        sessionId = UUID.randomUUID().toString();
        log("New session started");
        if (countdownFuture != null) {
            countdownFuture.cancel(true);
            countdownFuture = null;
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }

        // Two threads let the countdown tick and the poll task run side by side, so a slow poll
        // tick does not hold up the timer text.
        scheduledExecutorService = Executors.newScheduledThreadPool(2);
        startCountDownTimer();
        startPollShortCode();
    }

    /**
     * cancel(true) also interrupts a running tick. The futures are set to null so a poll tick that
     * is already running sees the null in pullShortCode and sends nothing. The executor is shut
     * down but the field keeps it, so startCountDownTimer's isShutdown check blocks scheduling
     * until startHandler replaces it.
     */
    private void stopHandler() {
        if (pollFuture != null) {
            boolean flag = pollFuture.cancel(true);
            Logger.e("pollFuture is " + (flag ? " successfully " : " failed to ") + " cancelled");
            pollFuture = null;
            log("poll request is stopped with result=" + flag);
        }
        if (countdownFuture != null) {
            boolean flag = countdownFuture.cancel(true);
            Logger.e("countdownFuture is " + (!flag ? " failed to " : " successfully ") + " cancelled");
            countdownFuture = null;
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            Logger.e("scheduledExecutorService is shutting down");
            log("scheduler stopped as well as session is closed");
        }
    }

    /**
     * Ticks once a second, starting at once. Example: with COUNTDOWN 120000 and countdownTime
     * 45000, 75000 ms remain, which gives 1 minute and 15 seconds and the text "Expires in 01:15".
     * Once countdownTime reaches COUNTDOWN, it shows the expired panel, ends the session, drops
     * the stored code and requests a new one.
     */
    private void startCountDownTimer() {
        if (countdownFuture != null) {
            countdownFuture.cancel(true);
            countdownFuture = null;
        }
        // After stopHandler the executor is shut down, so no countdown is scheduled until
        // startHandler supplies a new one.
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            countdownFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
                if (countdownTime >= COUNTDOWN) {
                    runOnUiThread(() -> {
                        log("Time expired or count down completed or session timeout");
                        findViewById(R.id.layGetCode).setVisibility(View.GONE);
                        findViewById(R.id.layExpired).setVisibility(View.VISIBLE);
                        stopHandler();
                        shortCodePojo = null;
                        // The stored code was set to null just above, so getShortCode always asks
                        // the server here instead of showing the expired code again.
                        getShortCode();
                    });
                } else {
                    long diffInCountDown = (COUNTDOWN - countdownTime);
                    long min_values = diffInCountDown / 1000 / 60;
                    int seconds = (int) ((diffInCountDown / 1000) % 60);
                    // The tick runs on an executor thread, so the text is posted to each view's UI
                    // thread rather than set directly.
                    txtExpiresIn.post(() -> txtExpiresIn.setText(String.format(Locale.ENGLISH, "Expires in %02d:%02d", min_values, seconds)));
                    txtExpiresInActive.post(() -> txtExpiresInActive.setText(String.format(Locale.ENGLISH, "Expires in %02d:%02d", min_values, seconds)));
                    // Elapsed time is counted per completed tick rather than read from a clock, so
                    // any delay between ticks stretches the real time before expiry.
                    countdownTime = countdownTime + 1000;
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * The first poll runs after 2 seconds, then 3 seconds after each run ends. The executor is
     * used without a null or shutdown check, so this must run after startHandler has created a
     * fresh executor, which is its only caller.
     */
    private void startPollShortCode() {
        if (pollFuture != null) {
            pollFuture.cancel(true);
            pollFuture = null;
        }
        pollFuture = scheduledExecutorService.scheduleWithFixedDelay(this::pullShortCode, 2, 3, TimeUnit.SECONDS);
    }

    /**
     * A stored code is shown again, and showShortCode resets countdownTime to 0, so a reused code
     * gets a full countdown again. Otherwise it cancels the poll task and any poll call in flight,
     * so no late reply for the old code can act, then requests a "get_code" with the device id,
     * region id and init id.
     */
    private void getShortCode() {
        Logger.e("getShortCode() -> " + shortCodePojo);
        if (shortCodePojo != null) {
            Logger.e("shortCode is already generated -> " + shortCodePojo);
            showShortCode(shortCodePojo);
        } else {
            if (pollFuture != null) {
                pollFuture.cancel(true);
                pollFuture = null;
            }
            if (pollShortCodeApi != null) {
                pollShortCodeApi.cancel();
            }

            APIInterface apiInterface = APIClient.postQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
            Call<String> registerCall = apiInterface.getShortCodeAuth("get_code", getDeviceID(), AppPreferences.loadProvision(this).getRegionId(), AppPreferences.getInitId(activity));
            APIClient.callAPI(activity, registerCall, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    loading.setVisibility(View.INVISIBLE);
                    Gson gson = new Gson();
                    Reader reader = new StringReader(response);
                    // The response is parsed into the static field. A null result, for example
                    // from an empty body, leaves the screen unchanged with no session started.
                    shortCodePojo = gson.fromJson(reader, GetShortCodePojo.class);
                    if (shortCodePojo != null) {
                        showShortCode(shortCodePojo);
                    }
                }

                @Override
                public void onFailure(String error, int code, String url) {
                    Logger.e("onFailure= getShortCode==" + error);
                    log("Code=" + code + " Error=" + error + " Url=" + url);
                    ExceptionHandler.recordException(new Exception("Code=" + code + " Error=" + error + " Url=" + url));
                    // Any failure to fetch a code ends on the error panel, where Try Again calls
                    // this method again.
                    showErrorScreen();
                }
            });
        }
    }

    /**
     * Switches to the get-code panel and resets the elapsed time on the UI thread, starts QR
     * generation on its own thread, fills the code and link texts, and finally starts a new
     * session.
     */
    private void showShortCode(GetShortCodePojo shortCodePojo) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        runOnUiThread(() -> {
            try {
                ImageLoader.loadImage(activity, shortCodePojo.getHeading_logo(), -1, GenericTransitionOptions.with(R.anim.fade_in), options, imgLogo);
            } catch (Exception e) {
                Logger.e(e);
            }
            findViewById(R.id.layGetCode).setVisibility(View.VISIBLE);
            findViewById(R.id.layExpired).setVisibility(View.GONE);
            findViewById(R.id.layCodeActive).setVisibility(View.GONE);
            findViewById(R.id.layCodeAccepted).setVisibility(View.GONE);
            findViewById(R.id.layWelcome).setVisibility(View.GONE);
            findViewById(R.id.layError).setVisibility(View.GONE);
            countdownTime = 0;
        });
        // The QR code encodes the full URL, query string included; only the link shown as text is
        // shortened below.
        new LoadQRCodeTask(imgQRCode, qrCodeProgress, activity, shortCodePojo.getQrUrl()).start();
        shortCode = shortCodePojo.getShortCode();
        nonce = shortCodePojo.getNonce();
        // expiresIn is in seconds; it must be set before startHandler below starts the countdown
        // that reads COUNTDOWN.
        COUNTDOWN = shortCodePojo.getExpiresIn() * 1000;
        Logger.e("shortCode=" + shortCode);
        if (shortCode != null && !shortCode.isEmpty()) {
            shortCodeTV.setText(shortCode);
            shortCodeTVActive.setText(shortCode);
        } else {
            shortCodeTV.setText("");
            shortCodeTVActive.setText("");
        }
        String qrUrl = shortCodePojo.getQrUrl();
        if (qrUrl.contains("?")) {
            qrUrl = qrUrl.substring(0, qrUrl.indexOf("?"));
        }
        qrUrl = qrUrl.replace("https://", "");

        String option2Text = "Go to:<br>" + "<a href='" + qrUrl + "'>" + qrUrl + "</a>" + "<br>Enter this code";
        txtOption2TV.setText(Html.fromHtml(option2Text));
        // Called last, so the countdown and poll start only after shortCode, nonce and COUNTDOWN
        // hold the new code's values.
        startHandler();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-down: the provision is cleared and the app returns to
        // InitialScreenActivity. The event is still passed to super afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AppPreferences.clearProvision(this);
            startActivity(new Intent(this, InitialScreenActivity.class));
            finish();
        }
        return super.dispatchKeyEvent(event);
    } // dispatchKeyEvent ends

    /**
     * Each tick sends one "poll" request and sorts the reply by matching raw substrings. Expired
     * leads to a new code, APPROVED to the code-active panel, CREDS_READY to login, COMPLETED to
     * stopping, PENDING to waiting, and anything else to the error screen.
     */
    private void pullShortCode() {
        // pollFuture is null after stopHandler or getShortCode cancel it, so a tick that was
        // already running returns without sending a request.
        if (pollFuture == null) {
            Logger.e("pollFeatuer is null");
            return;
        }
        APIInterface apiInterface = APIClient.postQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
        // Kept in the field so getShortCode can cancel this call if a new code is requested while
        // it is pending.
        pollShortCodeApi = apiInterface.pullShortCodeAuth("poll", shortCode, nonce, getDeviceID(), AppPreferences.loadProvision(this).getRegionId(), AppPreferences.getInitId(activity));

        Logger.e("poll Request=" + shortCode + ", nonce=" + nonce + ", deviceId=" + getDeviceID() + " sessionID=" + sessionId);
        APIClient.callAPI(activity, pollShortCodeApi, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // The CREDS_READY response carries the TV credentials, so it is not written to the log
                Logger.e("Poll Response = " + (response.contains("\"state\":\"CREDS_READY\"") ? "CREDS_READY" : response));
                loading.setVisibility(View.INVISIBLE);
                // Checked first, and matched on the exact text {"status":0 with no spaces,
                // together with the lowercased message. A reply with spaces after the colon would
                // fall through to the unhandled branch.
                if (response.contains("{\"status\":0") && response.toLowerCase(Locale.ENGLISH).contains("code not found or expired.")) {
                    log("Code not found or expired. " + response);
                    findViewById(R.id.layGetCode).setVisibility(View.GONE);
                    findViewById(R.id.layExpired).setVisibility(View.VISIBLE);
                    stopHandler();
                    shortCodePojo = null;
                    getShortCode();
                } else if (response.contains("\"state\":\"APPROVED\"")) {
                    log("Approved state is received " + response);
                    runOnUiThread(() -> {
                        findViewById(R.id.layGetCode).setVisibility(View.GONE);
                        findViewById(R.id.layCodeActive).setVisibility(View.VISIBLE);
                        findViewById(R.id.layCodeAccepted).setVisibility(View.GONE);
                    });
                } else if (response.contains("\"state\":\"CREDS_READY\"")) {
                    log("Creds_ready state is received");
                    try {
                        // getJSONObject throws if "credentials" is missing. The catch only prints
                        // the error, and because stopHandler has not run yet, polling continues
                        // and the next tick tries again.
                        JSONObject jsonResponse = new JSONObject(response);
                        JSONObject jsonObject = jsonResponse.getJSONObject("credentials");
                        // Missing fields become empty strings and are still passed to
                        // getAuthRequest.
                        String tvUser = jsonObject.optString("tv_user", "");
                        String tvPass = jsonObject.optString("tv_pass", "");
                        runOnUiThread(() -> {
                            findViewById(R.id.layGetCode).setVisibility(View.GONE);
                            findViewById(R.id.layCodeActive).setVisibility(View.GONE);
                            findViewById(R.id.layCodeAccepted).setVisibility(View.VISIBLE);
                        });
                        // Polling stops before the auth call, so no later tick can act on this
                        // code while login is in progress.
                        stopHandler();
                        getAuthRequest(tvUser, tvPass);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.contains("\"state\":\"COMPLETED\"")) {
                    // Polling stops here without any navigation, so the current panel stays on
                    // screen.
                    log("Completed state is received");
                    stopHandler();
                } else if (response.contains("\"state\":\"PENDING\"")) {
                    // Nothing changes; the scheduled task polls again after its 3-second delay.
                    log("pending state is received");
                } else {
                    log("Unhandled state is received " + response);
                    showErrorScreen();
                    // Records the reply with the code, nonce, device, init and region ids, so an
                    // unknown server state can be traced.
                    ExceptionHandler.recordException(new Exception("Res:" + response + " poll code=" + shortCode + ", nonce=" + nonce + ", deviceId=" + getDeviceID() + ", franchises=" + AppPreferences.getInitId(activity) + ", RegionId=" + AppPreferences.loadProvision(activity).getRegionId()));
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                Logger.e("onFailure= pullShortCode==> " + error);
                // Timeouts are matched by substring in the lowercased error text; the poll task
                // keeps running, so a later tick retries.
                if (error.toLowerCase().contains("timeout") || error.toLowerCase().contains("timed out")) {
                    // timeouts are ignored, the next poll retries
                } else {
                    // An error body can carry the same expiry message as a success body; it is
                    // handled the same way, with a new code requested.
                    if (error.contains("{\"status\":0") && error.toLowerCase(Locale.ENGLISH).contains("code not found or expired.")) {
                        ExceptionHandler.recordException(new Exception("Code=" + shortCode + " Error=" + error + " Code Showing on the screen:" + shortCodeTV.getText()));
                        log("Code not found or expired " + error);
                        findViewById(R.id.layGetCode).setVisibility(View.GONE);
                        findViewById(R.id.layExpired).setVisibility(View.VISIBLE);
                        stopHandler();
                        shortCodePojo = null;
                        getShortCode();
                    } else {
                        ExceptionHandler.recordException(new Exception("Code=" + code + " Error=" + error + " Url=" + url));
                        log("poll api facing error Code=" + code + " Error=" + error + " Url=" + url);
                        // Any other error ends the session on the error panel; the code is kept,
                        // so Try Again shows it again.
                        showErrorScreen();
                    }
                }
            }
        });
    } // pullShortCode

    /**
     * Shows only the welcome panel, then posts message 100 to moveNextHandler after 2000 ms. The
     * Handler is created inside runOnUiThread, so it binds to the main looper.
     */
    private void showWelcomeScreen(String name) {
        FirebaseCrashlytics.getInstance().log("Welcome screen visible with " + name);
        runOnUiThread(() -> {
            findViewById(R.id.layWelcome).setVisibility(View.VISIBLE);
            findViewById(R.id.layCodeActive).setVisibility(View.GONE);
            findViewById(R.id.layGetCode).setVisibility(View.GONE);
            findViewById(R.id.layCodeAccepted).setVisibility(View.GONE);
            findViewById(R.id.layError).setVisibility(View.GONE);
            findViewById(R.id.layExpired).setVisibility(View.GONE);
            txtWelcomeUser.setText("Welcome back, " + name + "!");
            new Handler().postDelayed(() -> moveNextHandler.obtainMessage(100).sendToTarget(), 2000);
        });
    } // showWelcomeScreen

    @Override
    protected void onResume() {
        super.onResume();
        Logger.e("isReGenerateCodeRequired => " + isReGenerateCodeRequired);
        // Fetches or reshows a code on the first resume and after every pause; the flag is cleared
        // so other resumes without a pause do nothing.
        if (isReGenerateCodeRequired) {
            getShortCode();
            isReGenerateCodeRequired = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.e("onPause ==>" + isReGenerateCodeRequired);
        log("Screen paused");
        // The session stops but the static code is kept, so the next onResume shows it again with
        // the countdown restarted from zero.
        isReGenerateCodeRequired = true;
        stopHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static code makes the next instance of this screen request a new code from
        // the server.
        shortCodePojo = null;
        // A non-fatal report is recorded each time the screen is destroyed, marking the event in
        // the crash log.
        FirebaseCrashlytics.getInstance().recordException(new Exception("onDestroy() for Shortcode"));
    } // onDestroy

    /**
     * Builds the QR bitmap on its own thread so that encoding and drawing 512 by 512 pixels stays
     * off the UI thread. The constructor runs on the caller's thread and shows the loader at once.
     */
    private class LoadQRCodeTask extends Thread {
        private ImageView imageQRCode;
        private Loader imageQRCodeLoader;
        private MasterActivity activity;
        private String qrcode;

        public LoadQRCodeTask(ImageView imageQRCode, Loader imageQRCodeLoader, MasterActivity activity, String qrcode) {
            this.imageQRCode = imageQRCode;
            this.imageQRCodeLoader = imageQRCodeLoader;
            this.activity = activity;
            this.qrcode = qrcode;
            Logger.e("LoadQRCodeTask -> " + qrcode);
            setLoaderVisibility(true);
        }

        private void setLoaderVisibility(boolean visible) {
            // The image and the loader are swapped as a pair, so exactly one of them is visible.
            imageQRCode.setVisibility(visible ? View.GONE : View.VISIBLE);
            imageQRCodeLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void run() {
            Bitmap bitmap = loadQRBitmap(qrcode);
            // When the activity is finishing or destroyed, nothing is posted, and the loader is
            // left showing.
            if (activity != null && imageQRCode != null && imageQRCodeLoader != null) {
                // Check context/activity lifecycle
                if (activity.isDestroyed() || activity.isFinishing()) {
                    // Do not use the ImageLoader
                    return;
                }
                activity.runOnUiThread(() -> {
                    setLoaderVisibility(false);
                    // A null bitmap means encoding failed; the image stays hidden and only the
                    // loader is removed.
                    if (bitmap == null) {
                        imageQRCode.setVisibility(View.GONE);
                    } else {
                        // Displayed as a dimen_500px square with centerCrop, with a placeholder
                        // drawable while it loads.
                        RequestOptions requestOptions = new RequestOptions().override(getResources().getDimensionPixelSize(R.dimen.dimen_500px), getResources().getDimensionPixelSize(R.dimen.dimen_500px)).centerCrop().placeholder(R.drawable.ic_action_bird_no_image);
                        ImageLoader.loadImageBitmap(activity, bitmap, requestOptions, imageQRCode);
                    }
                });
            }
        }

        /**
         * Encodes the text as a 512 by 512 QR matrix with the highest error-correction level and a
         * one-module margin. It then copies it cell by cell into an ARGB_8888 bitmap, black for
         * set modules and white otherwise. Any exception, such as unencodable content, is logged
         * and null is returned.
         */
        private Bitmap loadQRBitmap(String qrcode) {
            try {
                Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                hintMap.put(EncodeHintType.MARGIN, 1);
                MultiFormatWriter writer = new MultiFormatWriter();
                BitMatrix bitMatrix = writer.encode(qrcode, BarcodeFormat.QR_CODE, 512, 512, hintMap);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                return bmp;
            } catch (WriterException e) {
                Logger.e(e);
            } catch (Exception e) {
                Logger.e(e);
            }
            return null;
        }
    } // LoadQRCodeTask

    /**
     * The literal "NULL" in the provision's middleware value means there is no server; the user is
     * told to contact the administrator and no request is sent. By then polling has stopped, so
     * the code-accepted panel stays. On success, the response body is passed on as the login
     * token.
     */
    private void getAuthRequest(final String username, final String password) {
        FirebaseCrashlytics.getInstance().log("Generating Auth");
        String url = AppPreferences.loadProvision(this).getMiddleware();
        if (url.equals("NULL")) {
            showMessageToUser(R.string.contact_to_administrator);
            return;
        }
        APIInterface apiInterface = APIClient.getClient(url).create(APIInterface.class);
        Call<String> registerCall = apiInterface.postAuthRequest(username, password, getDeviceID(), "1");
        APIClient.callAPI(activity, registerCall, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                FirebaseCrashlytics.getInstance().log("Auth generated");
                getLoginRequest(response, username, password);
            }

            @Override
            public void onFailure(String response, int code, String url) {
                FirebaseCrashlytics.getInstance().log("Failed to generate Auth " + response + " code=" + code);
                log("Failed to generate Auth " + response + " code=" + code);
                showErrorScreen();
            }
        });
    } // getAuthRequest

    /**
     * Sends the token prefixed with "auth=" plus device details. The device name is reduced to
     * letters, digits and spaces, so "My-TV (2)" becomes "MyTV 2". The notification token and
     * platform are sent as they stand, empty if messaging init has not answered.
     */
    private void getLoginRequest(final String token, final String username, final String password) {
        String url = AppPreferences.loadProvision(this).getMiddleware();
        if (url.equals("NULL")) {
            FirebaseCrashlytics.getInstance().log("Try to login but Middleware is blank");
            showMessageToUser(R.string.contact_to_administrator);
            return;
        }

        final APIInterface apiInterface = APIClient.getClient(url).create(APIInterface.class);
        Call<String> registerCall = apiInterface.postLoginRequest("auth=" + token, username, password, deviceInfoHelper.getDeviceID(), "1", "1", "1.8.92-debug", deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(this), deviceInfoHelper.getFirmware(), "" + deviceInfoHelper.getWifiMac(), deviceInfoHelper.getLocale(), "Android", currentPlatform, notificationToken);
        APIClient.callAPI(activity, registerCall, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                loading.setVisibility(View.INVISIBLE);
                Gson gson = new Gson();
                Reader reader = new StringReader(response);
                LoginModel loginModel = gson.fromJson(reader, LoginModel.class);
                FirebaseCrashlytics.getInstance().log("Successfully Login with credentials");
                // Cached guide data and the channel and event tables are cleared before the result
                // is checked, so they are cleared even when the login is then refused.
                AppPreferences.clearEPGExtraInfo(activity);
                DbManager.getInstance().deleteChannelsData();
                DbManager.getInstance().deleteEventsData();
                DbManager.getInstance().createDefaultGeneration();

                // A non-empty response list is the success case; an empty one falls to the status
                // and error checks below.
                if (!loginModel.getLoginResponseObject().isEmpty()) {
                    AppPreferences.savePrefs(activity, "LOGIN_USERNAME", username);
                    AppPreferences.savePrefs(activity, "LOGIN_PASSWORD", password);
                    AppPreferences.savePrefs(activity, "LOGIN_TOKEN", "auth=" + token);
                    // Defaults to "1" and is replaced by the style's default skin when a style
                    // model exists.
                    AppPreferences.savePrefs(activity, "SkinId", "1");
                    activity.setUserId();
                    if (SplashActivity.mStyleModel != null) {
                        String defaultSkinID = SplashActivity.mStyleModel.getDefault_skin() + "";
                        AppPreferences.savePrefs(activity, "SkinId", defaultSkinID);
                        String skinLayout = AppPreferences.getPrefs(activity, "SkinLayout");

                        // Without a saved SkinLayout, the skin whose id matches the default is
                        // used; with one, the skin with that layout is used. The first match sets
                        // SkinType, and with no match SkinType keeps its earlier value.
                        for (StyleSkin styleSkin : SplashActivity.mStyleModel.getSkins()) {
                            if (skinLayout.isEmpty()) {
                                if (styleSkin.getSkin_id().equalsIgnoreCase(defaultSkinID)) {
                                    AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                    break;
                                }
                            } else if (styleSkin.getSkin_layout().equalsIgnoreCase(skinLayout)) {
                                AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                break;
                            }
                        }
                    }

                    // Only the first user entry of the first response object is stored and used
                    // for the device-limit and welcome steps.
                    LoginUserDatum loginUserDatum = loginModel.getLoginResponseObject().get(0).getUserData().get(0);
                    AppPreferences.setUserData(ShortCodeLoginActivity.this, loginUserDatum);
                    //  If registered devices exceed the max allowed, show another screen for deregistering some devices.
                    getAllDevices(new DEVICE_CALLBACK() {
                        @Override
                        public void checkForDeviceLimit(int activeDeviceCount, boolean isFound) {
                            // Above the limit, a device not yet registered goes to device
                            // management and the login is not completed here. A device already in
                            // the list (isFound) continues even above the limit.
                            if (activeDeviceCount > loginUserDatum.getMaxLoginLimit()) {
                                if (!isFound) {
                                    createLoginLog(activity);
                                    startActivity(new Intent(ShortCodeLoginActivity.this, AllDeviceActivity.class).putExtra("userName", username).putExtra("password", password).putExtra("deviceId", deviceInfoHelper.getDeviceID()).putExtra("deviceName", deviceInfoHelper.getDeviceName()).putExtra("deviceSize", deviceInfoHelper.getScreenSize(ShortCodeLoginActivity.this)).putExtra("firmware", deviceInfoHelper.getFirmware()).putExtra("macAddress", deviceInfoHelper.getWifiMac()).putExtra("token", notificationToken));
                                    return;
                                }
                            }
                            try {
                                // Removes a cached response file from the app's files directory; a
                                // failure is only printed and login continues.
                                File file = new File(getApplicationContext().getFilesDir(), "api_response.json");
                                if (file.exists()) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Marks the user as logged in and resets the guide download flags,
                            // with the guide start date set to now.
                            AppPreferences.savePrefs(activity, "LOGIN_PREF", 1);
                            AppPreferences.savePrefs(activity, "EPG_Start_Date", Calendar.getInstance().getTimeInMillis());
                            AppPreferences.savePrefs(activity, "isEPGDataRemoved", true);
                            AppPreferences.savePrefs(activity, "isSingleDayDataDownloaded", false);
                            AppPreferences.savePrefs(activity, "isNotifyEPGDownloadComplete", true);
                            AppPreferences.savePrefs(activity, "isEPGDownloaded", "");
                            ((MyApplication) getApplicationContext()).checkSubscription(new APIClient.APICallback() {
                                @Override
                                public void onSuccess(String response) {
                                    ((MyApplication) getApplicationContext()).getApps();
                                    showWelcomeScreen(loginUserDatum.getFirstname());
                                }

                                @Override
                                public void onFailure(String response, int code, String url) {
                                    showMessageToUser(response);
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            log("Failed to get device details ");
                            showErrorScreen();
                        }
                    }, false);
                } else {
                    // A 705 status or DUAL_LOGIN_ATTEMPT saves the credentials and skin settings
                    // as on success, but always opens device management whatever the device count,
                    // and never sets LOGIN_PREF here.
                    if (loginModel.getStatusCode() == 705 || loginModel.getErrorDescription().equals("DUAL_LOGIN_ATTEMPT")) {
                        AppPreferences.savePrefs(activity, "LOGIN_USERNAME", username);
                        AppPreferences.savePrefs(activity, "LOGIN_PASSWORD", password);
                        AppPreferences.savePrefs(activity, "LOGIN_TOKEN", "auth=" + token);
                        AppPreferences.savePrefs(activity, "SkinId", "1");
                        if (SplashActivity.mStyleModel != null) {
                            String defaultSkinID = SplashActivity.mStyleModel.getDefault_skin() + "";
                            AppPreferences.savePrefs(activity, "SkinId", defaultSkinID);
                            String skinLayout = AppPreferences.getPrefs(activity, "SkinLayout");
                            List<StyleSkin> styleSkins = SplashActivity.mStyleModel.getSkins();
                            for (StyleSkin styleSkin : styleSkins) {
                                if (skinLayout.isEmpty()) {
                                    if (styleSkin.getSkin_id().equalsIgnoreCase(defaultSkinID)) {
                                        AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                        break;
                                    }
                                } else if (styleSkin.getSkin_layout().equalsIgnoreCase(skinLayout)) {
                                    AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                    break;
                                }
                            }
                        }
                        createLoginLog(activity);
                        // Show user screen for device management
                        getAllDevices(new DEVICE_CALLBACK() {
                            @Override
                            public void checkForDeviceLimit(int activeDeviceCount, boolean isFound) {
                                startActivity(new Intent(ShortCodeLoginActivity.this, AllDeviceActivity.class).putExtra("userName", username).putExtra("password", password).putExtra("deviceId", deviceInfoHelper.getDeviceID()).putExtra("deviceName", deviceInfoHelper.getDeviceName()).putExtra("deviceSize", deviceInfoHelper.getScreenSize(ShortCodeLoginActivity.this)).putExtra("firmware", deviceInfoHelper.getFirmware()).putExtra("macAddress", deviceInfoHelper.getWifiMac()).putExtra("token", notificationToken));
                            }

                            @Override
                            public void onFailure() {
                                log("Failed to get device details ");
                                showErrorScreen();
                            }
                        }, false);
                    } else {
                        // ACCOUNT_LOCKED is compared ignoring case and shown as fixed text; any
                        // other refusal shows the server's extra data.
                        if (loginModel.getErrorDescription().equalsIgnoreCase("ACCOUNT_LOCKED")) {
                            showMessageToUser("Your account is locked.");
                        } else {
                            showMessageToUser(loginModel.getExtraData());
                        }
                    }
                }
            }

            @Override
            public void onFailure(String response, int code, String url) {
                log("Failed to login  Code=" + code + " URL=" + url + " error=" + response);
                // A failed login request ends on the error panel, where Try Again restarts the
                // flow from a code.
                showErrorScreen();
            }
        });
    } //login
}
