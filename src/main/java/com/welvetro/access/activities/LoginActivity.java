/*
 * Signs a user in by sending the typed username and password to the provisioned middleware in two
 * steps: an auth request that returns a token, then a login request that sends that token with
 * device details and the push token from A3LMessaging. A successful login clears cached channel
 * and event data and saves the credentials, skin choice and user data. It then checks the active
 * device count and either opens AllDeviceActivity or confirms the subscription, which posts
 * message 100 to moveNextHandler to finish the screen. Colours, fonts and images come from
 * SplashActivity.mStyleModel and are reapplied whenever a styleDownloaded broadcast arrives. A
 * recover panel swaps in for the login panel and shows a QR code that a background thread encodes.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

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
import com.welvetro.access.BuildConfig;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.BackgroundServices;
import com.welvetro.access.comman.ConnectivityReceiver;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.login.LoginModel;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.model.style.StyleButtons;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleLogin;
import com.welvetro.access.model.style.StyleSkin;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Depends on MasterActivity for activity, deviceInfoHelper, showMessageToUser, the button and
 * dialog styling helpers and getAllDevices. Init must run before setData and setStyle because both
 * read the view fields it assigns.
 */
public class LoginActivity extends MasterActivity {

    private EditText edtUsername;
    private EditText edtPassword;
    private Button btnLogin;
    private Button btnBack;
    /**
     * Made visible by the login button once connectivity is confirmed, and hidden again when
     * either network call fails or when a login response arrives.
     */
    private Loader loading;
    /**
     * imgPoster, appLogo and appLogoRecover are filled by setStyle from style image URLs;
     * imgQRCode is filled by LoadQRCodeTask when the recover panel opens.
     */
    private ImageView imgPoster,appLogo,appLogoRecover,imgQRCode;
    private FrameLayout loginContainer;
    private TextView txtTitle,txtInfo,txtTagline,txtRecoverPassword,txtRecoverTag,txtRecoverUrl;

    /**
     * The Handler is created while the activity is being constructed, so it is bound to that
     * thread's looper and its callback runs on the UI thread. Only message code 100 is acted on,
     * and it is posted only after checkSubscription succeeds in getLoginRequest.
     */
    private final Handler moveNextHandler = new Handler(msg -> {
        if (msg.what == 100) {
            // The login log is written before any preference is reset, so it is recorded even if a
            // later step throws.
            createLoginLog(activity);
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // commit writes synchronously, so this flag is persisted before finish() runs further
            // down.
            mPref.edit()
                    .putBoolean("IsChannelListUpdate182", false)
                    .commit();
            showMessageToUser(R.string.successful_logged_in);
            // This handler starts no activity itself, so what the user sees next after finish() is
            // decided by checkFranchiseLoadScreen.
            MyApplication.checkFranchiseLoadScreen(LoginActivity.this);
            getGenre();
            AppPreferences.saveFilter(activity, "FILTER_PREF", 1);
            // Reads the email from the user data that getLoginRequest stored with setUserData,
            // which always happens before this message can be posted.
            FirebaseCrashlytics.getInstance().setCustomKey("Email", AppPreferences.getUserData(activity).getEmail());
            // Both channel ids are emptied so that the new session starts with no remembered
            // playback history.
            AppPreferences.savePrefs(activity, "LastPlayedChannelId", "");
            AppPreferences.savePrefs(activity, "PreviousPlayedChannelId", "");
            BackgroundServices.stopService();
            finish();
        }
        // Returning false leaves the message unconsumed, so the Handler then calls its own
        // handleMessage; a plain Handler does nothing there.
        return false;
    });


    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    private final StyleReceiver receiver = new StyleReceiver();

    private class StyleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the styleDownloaded action triggers setStyle, which reapplies colours,
            // listeners and images from whatever model SplashActivity now holds.
            if (intent.getAction().equals("com.welvetro.access.styleDownloaded")) {
                setStyle();
            }
        }
    }

    /**
     * Both values stay empty strings until the A3LMessaging init callback succeeds; a login sent
     * before then carries the empty values.
     */
    private String notificationToken = "";
    private String currentPlatform = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Registered before the views are styled, so a style that finishes downloading while setup
        // is still running will still trigger setStyle.
        registerBroadcastReceiver(this, receiver, new IntentFilter("com.welvetro.access.styleDownloaded"));

        OnInitCallback onInitCallback = initCallbackResponse -> {
            if (initCallbackResponse.isSuccessFul()) {
                notificationToken = initCallbackResponse.getToken();
                Logger.e("TV Token = " + notificationToken);
                // The ADM_PLATFORM value maps to amazon, and every other platform value, including
                // null, maps to google.
                currentPlatform = "ADM_PLATFORM".equals(A3LMessaging.getCurrentPlatform(LoginActivity.this)) ? "amazon" : "google";
            }
        };
        try {
            // When the platform is not supported, the exception is only logged, and the token and
            // platform remain empty.
            A3LMessaging.init(getApplicationContext(), onInitCallback);
        } catch(PlatformNotSupportedException ex) {
            Logger.e(ex);
        }

        generateScreenOpen("Login", getClass().getSimpleName());

        // The order matters: Init assigns the views, setData attaches click handlers, and setStyle
        // attaches focus handlers and colours to those same views.
        Init();
        setData();
        setStyle();

        // Only debug builds prefill both fields, which makes it possible to sign in without typing
        // on the device.
        if (BuildConfig.DEBUG) {
            edtUsername.setText("demo.user@mail.example");
            edtPassword.setText("demo-password");
        }
    }

    /**
     * With no style model, the container gets colorPrimary. A model without a login section leaves
     * the views unchanged. Any exception, such as a colour string Color.parseColor rejects or a
     * border width that is not numeric, stops the remaining steps and is logged and recorded, so
     * the listeners set up later in the method may never be attached.
     */
    private void setStyle() {
        try {
            if (SplashActivity.mStyleModel != null) {
                if (SplashActivity.mStyleModel.getLogin() != null) {
                    StyleLogin styleLogin = SplashActivity.mStyleModel.getLogin();
                    // getGlobals() is dereferenced without a check, so a model with no globals
                    // throws here and ends up in the outer catch.
                    StyleButtons styleButtons = SplashActivity.mStyleModel.getGlobals().getButtons();
                    // styleLogin was already checked above, so in practice only a missing button
                    // style reaches the colorPrimary branch below.
                    if (styleLogin != null && styleButtons != null) {
                        // Each colour lookup passes a fallback hex string to checkValueIsNull, so
                        // a style that leaves a colour unset still yields something parseColor
                        // accepts.
                        loginContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(SplashActivity.mStyleModel.getGlobals().getBody().getBackgroundColor(), "#002856")));
                        if (styleLogin.getFeaturedText().length() > 0) {
                            // The first line becomes the title and the second the info text; for
                            // "Welcome\nSign in" the title is Welcome and the info is Sign in, and
                            // any further lines are ignored. An empty featured text leaves both
                            // views unchanged.
                            String[] featuredText = styleLogin.getFeaturedText().split("\n");
                            txtTitle.setText(featuredText.length > 0 ? featuredText[0] : "");
                            txtInfo.setText(featuredText.length > 1 ? featuredText[1] : "");
                        }
                        txtTagline.setText(styleLogin.getTagLine());
                        // The same fill colour goes on both fields, but the GradientDrawable below
                        // replaces these backgrounds whenever a border width is configured.
                        String bgColor = checkValueIsNull(styleLogin.getBackgroundColor(), "#082334");
                        edtUsername.setBackgroundColor(Color.parseColor(bgColor));
                        edtPassword.setBackgroundColor(Color.parseColor(bgColor));

                        setNormalButtonStyle(btnLogin);
                        setNormalButtonFontStyle(txtRecoverPassword);
                        setNormalButtonStyle(btnBack);
                        // Each button swaps between focused and normal style as focus moves, so a
                        // remote or D-pad user can see which button is selected.
                        btnLogin.setOnFocusChangeListener((view, b) -> {
                            if (b) {
                                setFocusButtonStyle(btnLogin);
                            } else {
                                setNormalButtonStyle(btnLogin);
                            }
                        });

                        txtRecoverPassword.setOnFocusChangeListener((view, b) -> {
                            if (b) {
                                // The underline flag is added with OR and removed with AND NOT,
                                // which keeps all the other paint flags on the view.
                                txtRecoverPassword.setPaintFlags(txtRecoverPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            } else {
                                txtRecoverPassword.setPaintFlags(txtRecoverPassword.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                            }
                        });

                        btnBack.setOnFocusChangeListener((view, b) -> {
                            if (b) {
                                setFocusButtonStyle(btnBack);
                            } else {
                                setNormalButtonStyle(btnBack);
                            }
                        });

                        if (styleButtons.getBorderWidth().length() > 0) {
                            // Takes the first space-separated token and removes px; for example,
                            // "2px solid" gives "2", which becomes a stroke of 2 pixels. A token
                            // that is not a number throws NumberFormatException, which the outer
                            // catch handles.
                            String borderWidth = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");
                            // A single drawable is shared by both fields. It has no fill colour,
                            // so an unfocused field shows only its border and not the background
                            // colour set above.
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(checkValueIsNull(styleButtons.getBorderColor(), "#707070")));
                            edtUsername.setBackground(gradientDrawable);
                            edtPassword.setBackground(gradientDrawable);
                        }
                        // On focus, the field gets the login background fill with the focus border
                        // colour; on blur, it goes back to a border-only drawable. The border
                        // width is read again from the style on every focus change.
                        edtUsername.setOnFocusChangeListener((view, b) -> {
                            if (b) {
                                if (styleButtons.getBorderWidth().length() > 0) {
                                    String borderWidth = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");
                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setColor(Color.parseColor(checkValueIsNull(styleLogin.getBackgroundColor(), "#082334")));
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(checkValueIsNull(styleButtons.getFocusBorderColor(), "#707070")));
                                    edtUsername.setBackground(gradientDrawable);
                                }
                            } else {
                                if (styleButtons.getBorderWidth().length() > 0) {
                                    String borderWidth = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");

                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(checkValueIsNull(styleButtons.getBorderColor(), "#707070")));
                                    edtUsername.setBackground(gradientDrawable);
                                }
                            }
                        });

                        // Same focus behaviour as the username field, applied to the password
                        // field.
                        edtPassword.setOnFocusChangeListener((view, b) -> {
                            if (b) {
                                if (styleButtons.getBorderWidth().length() > 0) {
                                    String borderWidth = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");
                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setColor(Color.parseColor(checkValueIsNull(styleLogin.getBackgroundColor(), "#082334")));
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(checkValueIsNull(styleButtons.getFocusBorderColor(), "#707070")));
                                    edtPassword.setBackground(gradientDrawable);
                                }
                            } else {
                                if (styleButtons.getBorderWidth().length() > 0) {
                                    String borderWidth = styleButtons.getBorderWidth().split(" ")[0].replace("px", "");

                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                    gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(checkValueIsNull(styleButtons.getBorderColor(), "#707070")));
                                    edtPassword.setBackground(gradientDrawable);
                                }
                            }
                        });

                        // Always returns false, so every key event continues to the EditText's
                        // default handling.
                        edtPassword.setOnKeyListener((view, i, keyEvent) -> {
                            return false;
                        });

                        // The IME Done action hides the keyboard and moves focus to the login
                        // button, and returning true consumes it. Every other action returns false
                        // and keeps its default behaviour.
                        edtPassword.setOnEditorActionListener((textView, actionID, keyEvent) -> {
                            if (actionID == EditorInfo.IME_ACTION_DONE) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
                                }
                                btnLogin.requestFocus();
                                return true;
                            }
                            return false;
                        });

                        // DiskCacheStrategy.ALL lets Glide cache both the original and the
                        // transformed images, so later screens reuse them without downloading
                        // again.
                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        // Each image load has its own try block, so a failing poster URL does not
                        // stop the logos from loading.
                        try {
                            ImageLoader.loadImage(this, styleLogin.getFeaturedImage(), -1, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, imgPoster);
                        } catch (Exception e) {
                            Logger.e(e);
                        }

                        try {
                            ImageLoader.loadImage(this, styleLogin.getLogoImage(), -1, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, appLogo);
                        } catch (Exception e) {
                            Logger.e(e);
                        }

                        try {
                            // The recover panel shows the same logo URL as the login panel, so the
                            // branding stays the same when the panels are swapped.
                            ImageLoader.loadImage(this, styleLogin.getLogoImage(), -1, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, appLogoRecover);
                        } catch (Exception e) {
                            Logger.e(e);
                        }

                    } else {
                        loginContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                    }
                }
            } else {
                loginContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the Back key is handled here; ACTION_UP and all other keys go
        // straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // When the recover panel is showing, Back returns to the login panel and returns
                // false without calling super, so this press does not reach the default back
                // handling.
                if(findViewById(R.id.layoutRecover).isShown()){
                    findViewById(R.id.layoutLogin).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutRecover).setVisibility(View.GONE);
                    return false;
                }
                // From the login panel, Back opens ShortCodeLoginActivity and finishes this
                // screen, then still passes the event on to super.
                startActivity(new Intent(this, ShortCodeLoginActivity.class));
                finish();
            } 
        } 
        return super.dispatchKeyEvent(event);
    }

    /**
     * Attaches click handlers to the back, recover and login buttons; it depends on the views that
     * Init has already assigned.
     */
    private void setData() {

        btnBack.setOnClickListener((view) -> {
            // Going back clears the stored provisioning before returning to InitialScreenActivity,
            // so that setup starts again from the beginning.
            AppPreferences.clearProvision(this);
            startActivity(new Intent(this, InitialScreenActivity.class));
            finish();
        });

        txtRecoverPassword.setOnClickListener((view) -> {
            findViewById(R.id.layoutLogin).setVisibility(View.GONE);
            findViewById(R.id.layoutRecover).setVisibility(View.VISIBLE);
            Loader progressBar = findViewById(R.id.qrCodeLoading);
            String getControl = AppPreferences.loadProvision(activity).getControl();
            // For a control value C and a typed username u, the encoded text is
            // C/login?action=forgot&thisval=u. The blank check uses the trimmed text, but u is
            // appended exactly as typed.
            String qrCodeText = getControl + "/login?action=forgot";
            if (!edtUsername.getText().toString().trim().isEmpty()) {
                qrCodeText += "&thisval=" + edtUsername.getText().toString();
            }
            String infoText = AppPreferences.loadProvision(activity).getControl()+"/login";
            txtRecoverUrl.setText(infoText.replace("https://","").replace("http://",""));
            // Each click starts a new thread. Its constructor runs here on the UI thread, so it
            // can show the loader and hide the image right away.
            LoadQRCodeTask imageLoader = new LoadQRCodeTask(imgQRCode, progressBar,activity,qrCodeText);
            imageLoader.start();
        });
        
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // equalsIgnoreCase("") here is only an emptiness check. A value of spaces passes
                // it, but trimming below turns it into an empty string before it is sent.
                if (edtUsername.getText().toString().equalsIgnoreCase("")) {
                    showMessageToUser(R.string.blank_user_name);
                } else if (edtPassword.getText().toString().equalsIgnoreCase("")) {
                    showMessageToUser(R.string.blank_password);
                } else {
                    generateClickEvent("Login", "Login");
                    // Connectivity is checked before the loader is shown, so when offline the user
                    // gets the dialog and no progress indicator.
                    if (ConnectivityReceiver.isConnected()) {
                        loading.setVisibility(View.VISIBLE);
                        getAuthRequest(edtUsername.getText().toString().trim(), edtPassword.getText().toString().trim());
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        });

    }

    /**
     * First of the two login steps. It fetches an auth token from the middleware URL saved in the
     * provisioning; the literal string NULL there means no middleware was provisioned, and in that
     * case no request is made.
     */
    private void getAuthRequest(final String username, final String password) {
        String BaseUrl = AppPreferences.loadProvision(LoginActivity.this).getMiddleware();
        if (BaseUrl.equals("NULL")) {
            showMessageToUser(R.string.contact_to_administrator);
        } else {
            APIInterface apiInterface = APIClient.getClient(BaseUrl).create(APIInterface.class);
            Call<String> call = apiInterface.postAuthRequest(username, password, getDeviceID(), "1");
            APIClient.callAPI(activity, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    // The raw response body is used as the auth token and passed directly into the
                    // second step along with the original credentials.
                    getLoginRequest(response, username, password);
                }

                @Override
                public void onFailure(String error, int requestCode, String requestUrl) {
                    // Hiding the loader here means a failed auth request leaves the form ready for
                    // another attempt, with its fields untouched.
                    loading.setVisibility(View.INVISIBLE);
                    showMessageToUser(error);
                }
            });
        }
    }

    /**
     * Second login step. It sends the credentials together with the token from getAuthRequest,
     * device details, the messaging platform and the push token, then acts on the parsed
     * LoginModel.
     */
    private void getLoginRequest(final String token, final String username, final String password) {
        String BaseUrl = AppPreferences.loadProvision(LoginActivity.this).getMiddleware();
        if (BaseUrl.equals("NULL")) {
            showMessageToUser(R.string.contact_to_administrator);
        } else {
            APIInterface apiInterface = APIClient.getClient(BaseUrl).create(APIInterface.class);
            // The token is sent with an auth= prefix. Characters other than letters, digits and
            // spaces are removed from the device name, so "Box-4K (v2)" becomes "Box4K v2".
            Call<String> call = apiInterface.postLoginRequest("auth=" + token, username, password, deviceInfoHelper.getDeviceID(), "1", "1", "1.8.92-debug", deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(this), deviceInfoHelper.getFirmware(), "" + deviceInfoHelper.getWifiMac(), deviceInfoHelper.getLocale(), "Android", currentPlatform, notificationToken);
            APIClient.callAPI(activity, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    loading.setVisibility(View.INVISIBLE);
                    Gson gson = new Gson();
                    Reader reader = new StringReader(response);
                    LoginModel loginModel = gson.fromJson(reader, LoginModel.class);
                    // These caches are cleared before the result is checked, so a rejected login
                    // also removes the stored EPG extras, channels and events.
                    AppPreferences.clearEPGExtraInfo(activity);
                    DbManager.getInstance().deleteChannelsData();
                    DbManager.getInstance().deleteEventsData();
                    DbManager.getInstance().createDefaultGeneration();
                    // A non-empty response object list counts as success; an empty list falls
                    // through to the error handling below.
                    if (!loginModel.getLoginResponseObject().isEmpty()) {
                        AppPreferences.savePrefs(activity, "LOGIN_USERNAME", username);
                        AppPreferences.savePrefs(activity, "LOGIN_PASSWORD", password);
                        AppPreferences.savePrefs(activity, "LOGIN_TOKEN", "auth=" + token);
                        // SkinId starts at "1" and is overwritten below when a style model is
                        // available.
                        AppPreferences.savePrefs(activity, "SkinId", "1");
                        activity.setUserId();
                        if (SplashActivity.mStyleModel != null) {
                            // When no SkinLayout is saved, the skin whose id matches the default
                            // skin is used; otherwise the skin whose layout matches is used. The
                            // first match saves its type in lower case, for example "Grid" becomes
                            // "grid". If nothing matches, SkinType keeps its previous value.
                            String skinId = "" + SplashActivity.mStyleModel.getDefault_skin();
                            AppPreferences.savePrefs(activity, "SkinId", skinId);
                            String skinLayout = AppPreferences.getPrefs(activity, "SkinLayout");
                            List<StyleSkin> styleSkins = SplashActivity.mStyleModel.getSkins();
                            for (StyleSkin styleSkin : styleSkins) {
                                if (skinLayout.isEmpty()) {
                                    if (styleSkin.getSkin_id().equalsIgnoreCase(skinId)) {
                                        AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                        break;
                                    }
                                } else {
                                    if (styleSkin.getSkin_layout().equalsIgnoreCase(skinLayout)) {
                                        AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                        break;
                                    }
                                }
                            }
                        }

                        // Takes the first user record of the first response object; an empty
                        // userData list would throw here.
                        LoginUserDatum loginUserDatum = loginModel.getLoginResponseObject().get(0).getUserData().get(0);
                        AppPreferences.setUserData(LoginActivity.this, loginUserDatum);
                        getAllDevices(new DEVICE_CALLBACK() {
                            @Override
                            public void checkForDeviceLimit(int activeDeviceCount, boolean isCurrentDeviceFound) {
                                // Diverts only when the active count is over the limit and this
                                // device is not among the active ones. With a limit of 2, three
                                // active devices that do not include this one open
                                // AllDeviceActivity; if this device is one of the three, login
                                // continues. This branch does not finish the activity.
                                if (activeDeviceCount > loginUserDatum.getMaxLoginLimit() && !isCurrentDeviceFound) {
                                    createLoginLog(activity);
                                    startActivity(new Intent(LoginActivity.this, AllDeviceActivity.class)
                                            .putExtra("userName", username)
                                            .putExtra("password", password)
                                            .putExtra("deviceId", deviceInfoHelper.getDeviceID())
                                            .putExtra("deviceName", deviceInfoHelper.getDeviceName())
                                            .putExtra("deviceSize", deviceInfoHelper.getScreenSize(LoginActivity.this))
                                            .putExtra("firmware", deviceInfoHelper.getFirmware())
                                            .putExtra("macAddress", deviceInfoHelper.getWifiMac())
                                            .putExtra("token", notificationToken)
                                    );
                                } else {
                                    try {
                                        // Deletes any api_response.json left in app storage, so
                                        // the new session does not start with a response saved by
                                        // an earlier one.
                                        File file = new File(getApplicationContext().getFilesDir(), "api_response.json");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Marks the user as logged in and resets the EPG download
                                    // state, with the start date set to now, so the guide is
                                    // fetched again for this session.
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
                                            moveNextHandler.obtainMessage(100).sendToTarget();
                                        }

                                        @Override
                                        public void onFailure(String error, int requestCode, String requestUrl) {
                                            showMessageToUser(error);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure() {
                                // User data and credentials are already saved at this point; only
                                // the generic message is shown, and the form is not cleared.
                                showMessageToUser(R.string.something_went_wrong);
                            }
                        }, false);
                    } else {
                        // Code 705 or a DUAL_LOGIN_ATTEMPT description saves the credentials and
                        // skin just like a success, but does not call setUserId or store user
                        // data. The device list is then always opened, whatever the counts are.
                        if (loginModel.getStatusCode() == 705 || loginModel.getErrorDescription().equals("DUAL_LOGIN_ATTEMPT")) {
                            AppPreferences.savePrefs(activity, "LOGIN_USERNAME", username);
                            AppPreferences.savePrefs(activity, "LOGIN_PASSWORD", password);
                            AppPreferences.savePrefs(activity, "LOGIN_TOKEN", "auth=" + token);
                            AppPreferences.savePrefs(activity, "SkinId", "1");

                            if (SplashActivity.mStyleModel != null) {
                                String skinId = "" + SplashActivity.mStyleModel.getDefault_skin();
                                AppPreferences.savePrefs(activity, "SkinId", skinId);
                                String skinLayout = AppPreferences.getPrefs(activity, "SkinLayout");

                                List<StyleSkin> styleSkins = SplashActivity.mStyleModel.getSkins();
                                for (StyleSkin styleSkin : styleSkins) {
                                    if (skinLayout.isEmpty()) {
                                        if (styleSkin.getSkin_id().equalsIgnoreCase(skinId)) {
                                            AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                            break;
                                        }
                                    } else {
                                        if (styleSkin.getSkin_layout().equalsIgnoreCase(skinLayout)) {
                                            AppPreferences.savePrefs(activity, "SkinType", styleSkin.getSkin_type().toLowerCase());
                                            break;
                                        }
                                    }
                                }
                            }
                            createLoginLog(activity);
                            getAllDevices(new DEVICE_CALLBACK() {
                                @Override
                                public void checkForDeviceLimit(int activeDeviceCount, boolean isCurrentDeviceFound) {

                                    startActivity(new Intent(LoginActivity.this, AllDeviceActivity.class)
                                            .putExtra("userName", username)
                                            .putExtra("password", password)
                                            .putExtra("deviceId", deviceInfoHelper.getDeviceID())
                                            .putExtra("deviceName", deviceInfoHelper.getDeviceName())
                                            .putExtra("deviceSize", deviceInfoHelper.getScreenSize(LoginActivity.this))
                                            .putExtra("firmware", deviceInfoHelper.getFirmware())
                                            .putExtra("macAddress", deviceInfoHelper.getWifiMac())
                                            .putExtra("token", notificationToken)
                                    );
                                }

                                @Override
                                public void onFailure() {
                                    // If the device list cannot be loaded in the dual-login case,
                                    // the server's extra message is shown and the fields are
                                    // emptied.
                                    showMessageToUser(loginModel.getExtraData());
                                    clearCredentials();
                                }
                            }, false);
                            // Returning here skips the clearCredentials call below, so the typed
                            // values stay in place while AllDeviceActivity opens.
                            return;
                        } else if(loginModel.getErrorDescription().equalsIgnoreCase("ACCOUNT_LOCKED")) {
                            showLoginDialog(loginModel.getExtraData());
                        } else {
                            showMessageToUser(loginModel.getExtraData());
                        }
                        clearCredentials();
                    }
                }
                @Override
                public void onFailure(String error, int requestCode, String requestUrl) {
                    // A transport or server failure also clears both fields and puts focus back on
                    // the username field.
                    loading.setVisibility(View.INVISIBLE);
                    showMessageToUser(error);
                    clearCredentials();
                }
            });
        }
    }

    /**
     * Keeps at most one dialog open. If one already exists, it is dismissed and cleared, and the
     * method calls itself again to build a fresh dialog for the new message. The recursion ends
     * because the field is null on that second call.
     */
    private void showLoginDialog(String message) {
        if (mLoginMessageDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_notification, null);
            CardView layDialogCard = dialogView.findViewById(R.id.layDialogCard);
            ImageView layDialogImgTexture = dialogView.findViewById(R.id.layDialogImgTexture);
            TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);
            TextView dialogInfo = dialogView.findViewById(R.id.dialogMessage);
            Button dialogClose = dialogView.findViewById(R.id.dialogOK);

            // The dialog is styled only when the model has a dialog style; without one, the
            // layout's own colours are used.
            if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getStyleDialog() != null) {
                StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();
                setDialogBackgrounds(layDialogCard, layDialogImgTexture);
                dialogTitle.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
                activity.getCustomFontSize(dialogTitle, styleDialog.getTitleFontSize());
                dialogInfo.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
                activity.getCustomFontSize(dialogInfo, styleDialog.getMessageFontSize());
                activity.setNormalDialogButtonStyle(dialogClose);
            }

            mLoginMessageDialog = new AlertDialog.Builder(this, R.style.SmallDialogTheme)
                    .setView(dialogView)
                    .show();
            // A transparent window background lets the card's own shape show instead of the
            // default dialog frame.
            mLoginMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                ImageView actionLogo = dialogView.findViewById(R.id.logo);
                try {
                    // A header image height of "48px" is split on px to give 48, which is then
                    // converted by getViewHeight. An empty value uses
                    // Constants.STATIC_LOGO_HEIGHT. This inner catch means a bad height does not
                    // stop the logo from loading.
                    StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                    if (styleHeader.getImageHeight().length() > 0) {
                        int imageHeight = Integer.parseInt(styleHeader.getImageHeight().split("px")[0]);
                        int viewHeight = getViewHeight(imageHeight);
                        actionLogo.getLayoutParams().height = viewHeight;
                    } else {
                        actionLogo.getLayoutParams().height = getViewHeight(Constants.STATIC_LOGO_HEIGHT);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }

                // A null style model or a null header throws here and is caught by the outer
                // catch, which leaves the logo without an image.
                List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
                if (styleNavigation != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadLogoImage(LoginActivity.this, actionLogo, styleNavigation);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e(e);
            }

            // Clearing the field when the dialog is dismissed lets the next call build a new
            // dialog instead of taking the dismiss-and-rebuild path.
            mLoginMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mLoginMessageDialog = null;
                }
            });
            // The message and OK views are looked up again by the same ids as dialogInfo and
            // dialogClose, and their text and handlers are set after show().
            TextView dialogMessage = dialogView.findViewById(R.id.dialogMessage);
            Button dialogOk = dialogView.findViewById(R.id.dialogOK);
            if (dialogMessage != null) {
                dialogMessage.setText(message);
            }
            if (dialogTitle != null) {
                // The title is always the unable_login string, whatever message is passed in.
                dialogTitle.setText(R.string.unable_login);
            }
            if (dialogOk != null) {
                dialogOk.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        setFocusDialogButtonStyle((Button) v);
                    } else {
                        setNormalDialogButtonStyle((Button) v);
                    }
                });
                // Focus is moved to OK so that a remote or D-pad user can close the dialog
                // straight away.
                dialogOk.requestFocus();
                dialogOk.setOnClickListener(v -> {
                    // The null check covers the case where the dismiss listener has already
                    // cleared the field.
                    if (mLoginMessageDialog != null)
                        mLoginMessageDialog.dismiss();
                });
            }
        } else {
            mLoginMessageDialog.dismiss();
            mLoginMessageDialog = null;
            showLoginDialog(message);
        }
    }

    private AlertDialog mLoginMessageDialog = null;

    /**
     * Empties both fields and moves focus back to the username field so the next attempt can start
     * right away.
     */
    private void clearCredentials() {
        edtUsername.setText("");
        edtPassword.setText("");
        edtUsername.requestFocus();
    }

    /**
     * Empties only the password and focuses it, which keeps the username for another try.
     */
    private void clearPassword() {
        edtPassword.setText("");
        edtPassword.requestFocus();
    }

    /**
     * Looks up every view this activity uses and sets its typeface. The recover link is the
     * btnRecover view, held here as a TextView.
     */
    private void Init() {
        loading = findViewById(R.id.loading);
        txtTitle = findViewById(R.id.txtTitle);
        txtInfo = findViewById(R.id.txtInfo);
        txtTagline = findViewById(R.id.txtTagline);
        txtRecoverPassword = findViewById(R.id.btnRecover);
        txtRecoverTag = findViewById(R.id.txtQRCodeTagline);
        txtRecoverUrl = findViewById(R.id.txtQRCodeUrl);
        imgQRCode = findViewById(R.id.qr_code_image);
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnBack = findViewById(R.id.btnBack);
        loginContainer = findViewById(R.id.loginContainer);
        imgPoster = findViewById(R.id.imgPoster);
        appLogo = findViewById(R.id.appLogo);
        appLogoRecover = findViewById(R.id.appLogoRecover);

        txtTitle.setTypeface(getFont());
        // Only the info line uses the bold font; every other view uses the regular one.
        txtInfo.setTypeface(getFontBold());
        txtTagline.setTypeface(getFont());
        edtUsername.setTypeface(getFont());
        edtPassword.setTypeface(getFont());
        txtRecoverPassword.setTypeface(getFont());
        txtRecoverUrl.setTypeface(getFont());
        txtRecoverTag.setTypeface(getFont());
        btnLogin.setTypeface(getFont());
        btnBack.setTypeface(getFont());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen also uses the fade transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; after this, style broadcasts no longer reach the
        // destroyed activity.
        unregisterReceiver(receiver);
    }

    /**
     * Encodes the recover URL as a QR bitmap off the UI thread, then posts the result back through
     * runOnUiThread. The constructor runs on the calling UI thread and shows the loader at once.
     */
    private class LoadQRCodeTask extends Thread {

        private Loader imageQRCodeLoader;
        private ImageView imageQRCode;
        private MasterActivity activity;
        private String qrcode;

        public LoadQRCodeTask(ImageView imageQRCode, Loader imageQRCodeLoader, MasterActivity activity, String qrcode) {
            this.imageQRCode = imageQRCode;
            this.imageQRCodeLoader = imageQRCodeLoader;
            this.activity = activity;
            this.qrcode = qrcode;
            setLoaderVisibility(true);
        }

        /**
         * The loader and the QR image are never both visible: true shows the loader and hides the
         * image, and false does the opposite.
         */
        private void setLoaderVisibility(boolean visibility) {
            imageQRCode.setVisibility(visibility ? View.GONE : View.VISIBLE);
            imageQRCodeLoader.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }


        @Override
        public void run() {
            // Encoding runs first, and the result is discarded if the activity was destroyed or
            // started finishing while it was being built, so views that no longer exist are not
            // touched.
            Bitmap bitmap = loadQRBitmap(qrcode);
            if (activity == null || imageQRCode == null || imageQRCodeLoader == null) return;
            if (activity.isDestroyed() || activity.isFinishing()) return;
            activity.runOnUiThread(() -> {
                setLoaderVisibility(false);
                // The loader is hidden in both cases; a null bitmap means encoding failed, so the
                // image stays hidden as well.
                if (bitmap == null) {
                    imageQRCode.setVisibility(View.GONE);
                } else {
                    // Glide scales the bitmap to a square of dimen_500px on each side with
                    // centerCrop, and shows the placeholder while it loads.
                    RequestOptions options = new RequestOptions().override(getResources().getDimensionPixelSize(R.dimen.dimen_500px), getResources().getDimensionPixelSize(R.dimen.dimen_500px)).centerCrop().placeholder(R.drawable.ic_action_bird_no_image);
                    ImageLoader.loadImageBitmap(activity, bitmap, options, imageQRCode);
                }
            });
        }

        /**
         * Returns null instead of throwing when encoding fails, so the caller only has to handle
         * the null case.
         */
        private Bitmap loadQRBitmap(String qr) {
            try {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // Level H is ZXing's highest error correction setting, and a margin of 1 keeps a
                // quiet zone one module wide around the code.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                hints.put(EncodeHintType.MARGIN, 1);

                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                // The requested size is 512 by 512; the bitmap is built from the matrix's own
                // width and height instead of these constants.
                BitMatrix bitMatrix = multiFormatWriter.encode(qr, BarcodeFormat.QR_CODE, 512, 512, hints);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();

                Bitmap bitmapQR = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Sets each pixel separately; at 512 by 512 that is 262,144 setPixel calls, which
                // is one reason this runs off the UI thread.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // Black pixels for dots, White pixels for background
                        bitmapQR.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
                return bitmapQR;
            } catch (WriterException e) {
                Logger.e(e);
            } catch (Exception e) {
                Logger.e(e);
            }
            return null;
        }
    }
}
