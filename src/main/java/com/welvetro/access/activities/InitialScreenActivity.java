/*
 * Runs first-run provisioning for a TV device: if an init id is already stored, it hands off to
 * SplashActivity at once; otherwise it asks the provisioning API with no zip, then shows a zip/OTP
 * entry form styled from the response. An entered code is sent back through setProvisioning, and
 * the answer leads to the form again, to a location list, or (with no zip and a success status) to
 * ShortCodeLoginActivity. Picking a location calls setProvisioningWithId, which saves the
 * provision and opens SplashActivity. Network calls run on a single-thread executor, and UI work
 * is posted back through a main-looper Handler. The step label shows the shared currentStep
 * counter, with a sub-step from requests and from the "UpdateRetryCount" broadcast.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.google.gson.Gson;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.adapter.LocationAdapter;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.otp_view.OtpView;
import com.welvetro.access.preference.AppPreferences;

import java.io.Reader;
import java.io.StringReader;
import java.util.concurrent.Executors;

import retrofit2.Call;

public class InitialScreenActivity extends MasterActivity {

    private Button btnContinue;
    private TextView txtVersion;
    private TextView txtMessage, txtLocationMessage, txtRetryCount;
    private ImageView imgLocationLogo, imgLogo;
    private EditText edtZipCode;
    private OtpView otpView;
    private VerticalGridView locationSelectionList;

    /**
     * True for two seconds after a first back press; a second back press inside that window exits
     * the app.
     */
    boolean isBackKeyPressed = false;
    /**
     * A new Handler replaces this one on each back press, after its pending reset has been
     * removed.
     */
    private Handler backKeyHandler = new Handler();

    /**
     * Holds the first non-null parsed response only. The location screen takes its logo, colors
     * and fonts from here, not from the latest response.
     */
    private ProvisioningModel model = null;

    /**
     * The major number in the step label. updateCurrentStep raises it, and a failed zip lookup
     * sets it back to 1.
     */
    private int currentStep = 0;

    /**
     * Stays null when onCreate redirects early, so onDestroy only unregisters a receiver that was
     * registered.
     */
    private RetryCountReceiver registerReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This flag and the saved update-check preference are set before any redirect or device
        // check.
        MyApplication.mAppInBackground = false;
        AppPreferences.savePrefs(activity, "KEY_CHECK_FOR_APP_UPDATE", true);
        // A stored init id means the device is already provisioned. The method returns before
        // setContentView, so no view is looked up and no request is made.
        if (!AppPreferences.getInitId(activity).trim().isEmpty()) {
            Intent i = new Intent(activity, SplashActivity.class);
            startActivity(i);
            finish();
            return;
        }
        registerReceiver = new RetryCountReceiver();
        generateScreenOpen("InitialZipCode", getClass().getSimpleName());
        setContentView(R.layout.activity_initial_screen);
        // The receiver is registered before the device checks, so onDestroy still unregisters it
        // when an exit dialog is shown.
        registerBroadcastReceiver(this,registerReceiver,new IntentFilter("UpdateRetryCount"));

        // On an unsupported device or SDK, it shows the exit dialog and returns. The view fields
        // stay unset and no provisioning request is sent.
        if(!isTVDevice()){
            showExitAppDialog("TV App not supported on this device.","Please install the mobile version of this app.");
            return;
        }
        if(isBelowMinimumSdk()){
            showExitAppDialog("TV App not supported on this device.","This application is no longer compatible with your device.");
            return;
        }

        btnContinue = findViewById(R.id.btnContinue);
        txtVersion = findViewById(R.id.txtVersion);
        txtMessage = findViewById(R.id.txtMessage);
        txtLocationMessage = findViewById(R.id.txtLocationMessage);
        imgLocationLogo = findViewById(R.id.imgLocationLogo);
        edtZipCode = findViewById(R.id.edtZipCode);
        otpView = findViewById(R.id.otp_view);
        locationSelectionList = findViewById(R.id.vgLocationSelection);
        imgLogo = findViewById(R.id.imgLogo);
        txtVersion.setTypeface(getFont());
        // The same version literal is sent as the app version argument in both provisioning
        // requests.
        txtVersion.setText("Version. 1.8.92-debug");

        txtRetryCount = findViewById(R.id.txtRetryCount);
        // The first call makes currentStep 1, so the label reads "1" before any request.
        updateCurrentStep();

        // A null zip asks the server for provisioning by device alone. The response decides
        // whether the zip form is needed at all.
        setProvisioning(null);
        edtZipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit. Once the trimmed text has at least five characters,
                // each further edit sends another request, while clearing the field in
                // focusOnZipCode stays below the threshold and sends nothing.
                String zipCode = edtZipCode.getText().toString().trim();
                if (zipCode.length() >= 5) {
                    // Hide keyboard after setValue zip code
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtZipCode.getWindowToken(), 0);
                    setProvisioning(zipCode);
                }
            }
        });

        // The completion callback hands over the whole entered code, which is sent as the zip
        // value.
        otpView.setOtpCompletionListener(otp -> {
            // Hide keyboard after setValue zip code
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
            setProvisioning(otp);
        });
        // Swallowing D-pad arrow presses keeps focus from leaving the OTP field. Other keys return
        // false and go on to default handling.
        otpView.setOnKeyListener((v1, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    return true;
                }
            }
            return false;
        });

        // D-pad arrows are swallowed here too. Center or Enter submits at five or more characters;
        // otherwise it shows a message and clears and refocuses the input after 500 ms.
        edtZipCode.setOnKeyListener((v1, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || keyCode == KeyEvent.KEYCODE_ENTER) {
                    String zipCode = edtZipCode.getText().toString().trim();
                    if (zipCode.length() >= 5) {
                        // Hide keyboard after setValue zip code
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtZipCode.getWindowToken(), 0);
                        setProvisioning(zipCode);

                    } else {
                        showMessageToUser(getString(R.string.please_fill_5_digit_valid_pin_code_and_try_again));
                        new Handler().postDelayed(() ->
                                focusOnZipCode(), 500);
                    }
                }
            }
            return false;
        });


    }
    /**
     * Raises the major step and shows it with no sub-step; for example, currentStep 1 becomes the
     * label "2".
     */
    private void updateCurrentStep(){
        currentStep++;
        updateRetryCount(0);
    }

    /**
     * The label is visible only when the response flags startup steps; otherwise it is removed
     * from the layout.
     */
    private void setStartupStepsVisibility(ProvisioningModel model){
        txtRetryCount.setVisibility(model.isInit_startupsteps()? View.VISIBLE:View.GONE);
    }

    /**
     * Ends the activity, and System.exit(0) then ends the whole process. Any exception is only
     * logged.
     */
    @Override
    public void handleOnBackPressed() {
        try {

            finish();
            System.exit(0);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Sets both logos to requiredWidth percent of the screen width, with a height that keeps the
     * screen's aspect ratio. On 1920x1080 with 25, the width is 480 and the height is
     * 480/(1920/1080) = 270. Each logo has its own try, so a failure on one still sizes the other.
     */
    private void setImageSize(int requiredWidth){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int imageWidth = (int)(((width*requiredWidth)/100.0));
        int imageHeight  = (int) (imageWidth / ((width*1.0)/(height*1.0)));
        try{
            ViewGroup.LayoutParams layoutParams = imgLogo.getLayoutParams();
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
            imgLogo.setLayoutParams(layoutParams);
        }catch (Exception e){
            Logger.e(e);
        }
        try{
            ViewGroup.LayoutParams layoutParams = imgLocationLogo.getLayoutParams();
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
            imgLocationLogo.setLayoutParams(layoutParams);
        }catch (Exception e){
            Logger.e(e);
        }
    }

    /**
     * Shows the zip/OTP form. The logo is sized only when both the logo URL and the width are
     * non-empty. A null field throws, is caught by the outer try, and skips the rest of the
     * styling. The form is still made visible, the step is raised and focus is reset in every
     * case.
     */
    private void setView(final ProvisioningModel provisioningModel) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        if (provisioningModel != null) {
            try {
                if (!provisioningModel.getInitLogoWidth().trim().isEmpty() && !provisioningModel.getInitLogo().trim().isEmpty()) {
                    ViewGroup.LayoutParams layoutParams = imgLogo.getLayoutParams();
                    try {
                        // Whether the value contains % or not
                        if(provisioningModel.getInitLogoWidth().contains("%")){
                            // If contains %
                            int widthPer = Integer.parseInt(provisioningModel.getInitLogoWidth().replace("px","").replace("%",""));
                            setImageSize(widthPer);
                        }else{
                            // A plain value such as "300px" becomes 300 and is written into the
                            // existing layout params object.
                            layoutParams.width = Integer.parseInt(provisioningModel.getInitLogoWidth().replace("px", ""));
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    ImageLoader.loadImage(this, provisioningModel.getInitLogo(), null, null, imgLogo);
                }
                txtMessage.setText(provisioningModel.getInitMessage());
                setTextStyle(provisioningModel);
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        findViewById(R.id.layout).setVisibility(View.VISIBLE);
        updateCurrentStep();
        focusOnZipCode();
    }

    /**
     * The zip field gets focus first, then the OTP view, so focus ends on the OTP view. Both are
     * cleared, and the soft keyboard is requested for the zip field.
     */
    private void focusOnZipCode(){
        edtZipCode.requestFocus();
        edtZipCode.setText("");
        otpView.setText("");
        otpView.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edtZipCode, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Logo, colors and fonts come from the stored model, while the location ids come from the
     * response passed in. Here the logo width is applied only when it contains "px"; percentages
     * are ignored.
     */
    private void setViewForLocationSelection(ProvisioningModel provisioningModel) {
        updateCurrentStep();

        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.layout).setVisibility(View.GONE);

        if (provisioningModel != null) {
            try {
                if (!model.getInitLogoWidth().trim().isEmpty() && !model.getInitLogo().trim().isEmpty()) {
                    ViewGroup.LayoutParams layoutParams = imgLocationLogo.getLayoutParams();
                    try {
                        if (model.getInitLogoWidth().contains("px")) {
                            layoutParams.width = Integer.parseInt(model.getInitLogoWidth().replace("px", ""));
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    ImageLoader.loadImageBitmap(this, model.getInitLogo(), null, imgLocationLogo);
                }
                if (provisioningModel.getInitId() != null) {
                    // A focused button gets the focus color as its border. An unfocused one gets
                    // the button focus color, and the background is the same in both states.
                    btnContinue.setOnFocusChangeListener((view, b) -> {
                        String focusColor = model.getInitFocusColor();
                        if (!b) {
                            focusColor = model.getInitButtonFocusColor();
                        }
                        setBackgroundStyle(view, model.getInitBorderWidth(), focusColor, model.getInitBackgroundColor());
                    });
                    btnContinue.setOnClickListener(v -> {
                        updateCurrentStep();
                        // The Continue button always sends the first id. It is shown only when
                        // there is exactly one location.
                        setProvisioningWithId(provisioningModel.getInitId().get(0).getId());
                    });
                    getCustomFontSize(btnContinue,model.getInitFontSize());
                    getCustomFont(btnContinue,model.getInitFontFamily());
                    txtLocationMessage.setVisibility(View.VISIBLE);
                    txtLocationMessage.setText(R.string.choose_your_location);
                    // With one location, the list is made unfocusable and the button takes focus.
                    // With several, the button is hidden and choices come through the adapter's
                    // item clicks.
                    if (provisioningModel.getInitId().size() == 1) {
                        btnContinue.setVisibility(View.VISIBLE);
                        locationSelectionList.setFocusable(false);
                        locationSelectionList.setFocusableInTouchMode(false);
                        btnContinue.requestFocus();
                    } else {
                        btnContinue.setVisibility(View.GONE);
                    }
                    // If the focus color is null, light grey is used as the message text color.
                    String textColor = MasterActivity.checkValueIsNull(model.getInitFocusColor(),"#eeeeee");
                    String fontSize = model.getInitFontSize().replace("px","");
                    getCustomFontSize(txtLocationMessage,fontSize);
                    getCustomFont(txtLocationMessage,model.getInitFontFamily());
                    txtLocationMessage.setTextColor(Color.parseColor(textColor));

                    LocationAdapter locationAdapter = new LocationAdapter(this, provisioningModel.getInitId(),model);
                    locationAdapter.setOnItemClickListener(new LocationAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            updateCurrentStep();
                            // The clicked position indexes the same id list the adapter was built
                            // from.
                            setProvisioningWithId(provisioningModel.getInitId().get(position).getId());
                        }
                    });
                    locationSelectionList.setAdapter(locationAdapter);
                }

            } catch (Exception e) {
                Logger.e(e);
            }
        }
        findViewById(R.id.locationSelectionLayout).setVisibility(View.VISIBLE);

    }

    /**
     * The border width is the first space-separated token without "px"; "2px solid #fff" gives 2.
     * A single wildcard state uses the same drawable in every state, so focus changes depend on
     * the listeners calling this again. A bad number or color is caught and logged, and the
     * background is left unchanged.
     */
    private void setBackgroundStyle(View view, String borderWidthstr, String strokeColor, String backgroundColor) {
        try {
            String borderWidth = borderWidthstr.split(" ")[0].replace("px", "");
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setStroke(Integer.parseInt(borderWidth), Color.parseColor(strokeColor));

            gradientDrawable.setColor(Color.parseColor(backgroundColor));

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(StateSet.WILD_CARD, gradientDrawable);

            view.setBackground(stateListDrawable);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void setTextStyle(final ProvisioningModel provisioningModel) {
        // Null colors fall back to white for focus and light grey for text. A null font size or
        // border width throws here, and the caller's try catches it.
        String focusColor = MasterActivity.checkValueIsNull(provisioningModel.getInitFocusColor(),"#ffffff");
        String textColor = MasterActivity.checkValueIsNull(provisioningModel.getInitColor(),"#eeeeee");
        String fontSize = provisioningModel.getInitFontSize().replace("px","");

        getCustomFontSize(edtZipCode,fontSize);
        getCustomFontSize(otpView,fontSize);
        getCustomFontSize(txtMessage,fontSize);

        getCustomFont(txtMessage,provisioningModel.getInitFontFamily());
        getCustomFont(edtZipCode,provisioningModel.getInitFontFamily());

        txtMessage.setTextColor(Color.parseColor(textColor));

        // The zip text color and the border both change with focus. The border uses the focus
        // color when focused and the button focus color when not.
        edtZipCode.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                edtZipCode.setTextColor(Color.parseColor(focusColor));
            }else{
                edtZipCode.setTextColor(Color.parseColor(textColor));
            }
            String focusColor1 = focusColor;
            if (!hasFocus) {
                focusColor1 = provisioningModel.getInitButtonFocusColor();
            }
            setBackgroundStyle(view, provisioningModel.getInitBorderWidth(), focusColor1, provisioningModel.getInitBackgroundColor());
        });

        // Set Line width
        String borderWidth = provisioningModel.getInitBorderWidth().split(" ")[0].replace("px", "");
        // A non-numeric width throws here. setView's try catches it, so the OTP line width and
        // colors below are not set.
        int otpLineWidthInPx = Integer.parseInt(borderWidth);


        // ColorStateList takes the first matching state set, so the selected entry must come
        // before the empty set, which matches every state.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] {}  // default
        };

        int[] colors = new int[] {
                Color.parseColor(focusColor),
                Color.parseColor(provisioningModel.getInitButtonFocusColor())
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        otpView.setLineWidth(otpLineWidthInPx);
        otpView.setLineColor(colorStateList);
    }

    /**
     * Hides the form and location list, shows progress, shows the sub-step ".1", and sends the
     * request off the main thread. With a null zip, a success status saves "Blank" as the zip and
     * the provision, then fetches the style and opens ShortCodeLoginActivity; any other status
     * shows the form. With a zip, "fail" resets the step and shows the form again; any other
     * status saves the zip and shows location selection.
     */
    public void setProvisioning(final String initZip) {
        findViewById(R.id.layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.locationSelectionLayout).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        APIInterface apiInterface = APIClient.getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
        // The device id fills two arguments. Characters other than letters, digits and spaces are
        // removed from the device name, so "Box-4K (v2)" becomes "Box4K v2".
        Call<String> call = apiInterface.getProvisionWithZip(deviceInfoHelper.getDeviceID(), deviceInfoHelper.getDeviceID(), "1", "1", "1.8.92-debug",
                deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(this), deviceInfoHelper.getFirmware(),
                deviceInfoHelper.getMacAddr() + "", deviceInfoHelper.getLocale(), "Android", getDeviceType(), "265", initZip, "com.welvetro.access");

        updateRetryCount(1);

        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() ->
                APIClient.callAPI(null, call, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();

                            Reader reader = new StringReader(response);
                            final ProvisioningModel provisioningModel = gson.fromJson(reader, ProvisioningModel.class);
                            // Only the first response is kept, so later zip lookups never change
                            // the stored styling.
                            if (model == null) {
                                model = provisioningModel;
                            }
                            // Gson yields null for empty input. In that case the method returns
                            // with no UI change and the progress view stays shown.
                            if (provisioningModel == null) {
                                return;
                            }
                            handler.post(() -> setStartupStepsVisibility(provisioningModel));
                            if (initZip == null) {
                                if (provisioningModel.getInit_status().equalsIgnoreCase("success")) {
                                    AppPreferences.setInitZip(getApplicationContext(), "Blank");
                                    AppPreferences.saveProvision(getApplicationContext(), provisioningModel);
                                    APIClient.getStyle(getApplicationContext(), new APIClient.StyleCallback() {
                                        @Override
                                        public void onSuccess() {
                                            handler.post(() -> {
                                                Intent i = new Intent();
                                                i.setClass(activity, ShortCodeLoginActivity.class);
                                                startActivity(i);
                                                finish();
                                            });
                                        }

                                        @Override
                                        public void onRetry(int retry) {

                                        }
                                    });
                                } else {
                                    handler.post(() -> {
                                        setView(provisioningModel);
                                    });
                                }
                            } else if (provisioningModel.getInit_status().equalsIgnoreCase("fail")) {
                                handler.post(() -> {
                                    // The step is set to 1 here, and setView then raises it, so
                                    // the label reads "2" again after a failed zip.
                                    currentStep = 1;
                                    focusOnZipCode();
                                    setView(provisioningModel);
                                });
                            } else {
                                handler.post(() -> {
                                    AppPreferences.setInitZip(getApplicationContext(), initZip);
                                    setViewForLocationSelection(provisioningModel);
                                });
                            }
                        } catch (Exception e) {
                            // A parse error, a null status or a failure in the handlers is logged
                            // and recorded together with the raw response text, and then
                            // handleAPIFailure runs.
                            Logger.e(e);
                            ExceptionHandler.recordException(new Exception(e+" Response:\n"+response));
                            handleAPIFailure();
                        }
                    }

                    @Override
                    public void onFailure(String msg, int code, String url) {
                        // On failure, only the message is shown on the main thread.
                        handler.post(() -> showMessageToUser(msg));
                    }
                }));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press arms the flag for 2000 ms, and a second press within that time
        // exits. Back always returns false, and other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backKeyHandler.removeCallbacksAndMessages(null);
                backKeyHandler = new Handler();
                if (isBackKeyPressed) {
                    handleOnBackPressed();
                } else {
                    isBackKeyPressed = true;
                    backKeyHandler.postDelayed(() -> isBackKeyPressed = false, 2000);
                }
                return false;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows the sub-step ".1", hides the location list and requests provisioning for the chosen id
     * together with getExtraParameters.
     */
    public void setProvisioningWithId(final String initId) {
        updateRetryCount(1);

        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.locationSelectionLayout).setVisibility(View.GONE);
        APIInterface apiInterface = APIClient.getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);

        Call<String> call = apiInterface.getProvisionWithId(deviceInfoHelper.getDeviceID(), "1", "1", "1.8.92-debug", deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(InitialScreenActivity.this), deviceInfoHelper.getFirmware(),
                "" + deviceInfoHelper.getMacAddr(), deviceInfoHelper.getLocale(), "Android", initId, "com.welvetro.access", getExtraParameters());


        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() ->
                APIClient.callAPI(null, call, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();

                            Reader reader = new StringReader(response);
                            final ProvisioningModel provisioningModel = gson.fromJson(reader, ProvisioningModel.class);
                            // The provision is saved before the hand-off. The cached style on
                            // SplashActivity is cleared, and the startup-steps and
                            // provisional-call flags are passed in the Intent.
                            AppPreferences.saveProvision(getApplicationContext(), provisioningModel);
                            setStartupStepsVisibility(provisioningModel);
                            handler.post(() -> {
                                SplashActivity.mStyleModel = null;
                                Intent i = new Intent();
                                i.setClass(activity, SplashActivity.class);
                                i.putExtra("startupSteps", provisioningModel.isInit_startupsteps());
                                i.putExtra("isProvisionalAPICalled", true);
                                startActivity(i);
                                finish();
                            });
                        } catch (Exception e) {
                            Logger.e(e);
                            ExceptionHandler.recordException(e);
                            ExceptionHandler.recordException(new Exception(e+" Response:\n"+response));
                            handleAPIFailure();

                        }
                    }

                    @Override
                    public void onFailure(String msg, int code, String url) {
                        handler.post(() -> showMessageToUser(msg));
                    }
                }));
    }

    /**
     * A step of 0 shows just the major number, for example "2". Any other step shows both, so step
     * 3 gives "2.3". runOnUiThread lets the broadcast receiver and worker threads call this.
     */
    private void updateRetryCount(int step){
        runOnUiThread(() -> {
            txtRetryCount.setText(step == 0? ""+ currentStep : currentStep+"."+step);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(registerReceiver != null){
            unregisterReceiver(registerReceiver);
        }
    }

    /**
     * For an "UpdateRetryCount" broadcast, the int extra "RetryCount" (1 if absent) becomes the
     * sub-step after the current major step.
     */
    public class RetryCountReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("UpdateRetryCount")){
                updateRetryCount(intent.getIntExtra("RetryCount",1));
            }
        }
    }

}
