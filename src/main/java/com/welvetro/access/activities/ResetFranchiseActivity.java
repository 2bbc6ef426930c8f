/*
 * Fetches a list of selectable locations from the support server, shows it in a vertical grid, and
 * provisions the device with whichever entry the user picks. Each request is built and sent on its
 * own single-thread executor, and the screen is updated by posting back to a main-looper Handler.
 * Responses arrive as raw strings and are parsed with Gson. A chosen location runs in order: the
 * provisioning request, saving the result in preferences, the style request, and then starting the
 * next screen and finishing this one. The back key needs two presses within two seconds to leave.
 */
package com.welvetro.access.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.adapter.ResetFranchiseListAdapter;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.provisioning.ResetFranchiseModel;
import com.welvetro.access.model.style.StyleExit;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.Reader;
import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;

public class ResetFranchiseActivity extends MasterActivity {
    private TextView txtVersion,txtMessage;
    private VerticalGridView locationSelectionList;
    private ImageView imgLogo;

    /**
     * Set by the first back press and cleared two seconds later by backKeyHandler, so only a
     * second press inside that window finishes the screen.
     */
    boolean isBackKeyPressed = false;
    /**
     * Replaced on every back press after its pending reset has been removed, so at most one reset
     * is ever queued.
     */
    private Handler backKeyHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_franchise);
        txtVersion = findViewById(R.id.txtVersion);
        txtMessage = findViewById(R.id.txtMessage);
        locationSelectionList = findViewById(R.id.vgLocationSelection);
        imgLogo = findViewById(R.id.imgLogo);
        txtVersion.setTypeface(getFont());
        txtVersion.setText("Version. 1.8.92-debug");
        // Hides the layout, shows the progress view and starts the list request before the logo is
        // set, so the logo loads while the request is in flight.
        resetFranchise();
        try {
            // The logo is loaded only when the shared style model and its exit section both exist;
            // otherwise the layout's own image stays, and any exception is only logged so the
            // screen still opens.
            if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getExit() != null) {
                StyleExit styleExit = SplashActivity.mStyleModel.getExit();
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                ImageLoader.loadImage(activity, styleExit.getLogoImage(), GenericTransitionOptions.with(R.anim.fade_in), options, imgLogo);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    @Override
    public void handleOnBackPressed() {
        try {
            // Reached from onKeyDown on the second back press within the two-second window.
            finish();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Runs on the main thread through the handler posted in resetFranchise. It always swaps
     * progress for the layout, even when the model or its list is null, in which case the message
     * and grid stay empty.
     */
    private void setViewForLocationSelection(ResetFranchiseModel resetFranchiseModel){
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.layout).setVisibility(View.VISIBLE);
        if (resetFranchiseModel != null) {
            try {
                // The message is set and the grid is bound only when the parsed list is present.
                if (resetFranchiseModel.getInitId() != null) {
                    txtMessage.setText(resetFranchiseModel.getMessage());
                    locationSelectionList.setFocusable(true);
                    locationSelectionList.setFocusableInTouchMode(true);
                    ResetFranchiseListAdapter locationAdapter = new ResetFranchiseListAdapter(this, resetFranchiseModel.getInitId());
                    locationAdapter.setOnItemClickListener(new ResetFranchiseListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int position) {
                            // The adapter position indexes the same list the adapter was built
                            // from, and the chosen entry's id is sent as the provisioning id.
                            setProvisioningWithId(resetFranchiseModel.getInitId().get(position).getId());
                        }
                    });
                    locationSelectionList.setAdapter(locationAdapter);
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    /**
     * The device id is sent twice, and the device name is reduced to letters, digits and spaces,
     * so "TV-Box #2" is sent as "TVBox 2". The stored init id from preferences is the last
     * argument.
     */
    public void resetFranchise() {
        findViewById(R.id.layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            APIInterface apiInterface = APIClient.getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
            Call<String> callService = apiInterface.getFranchiseList(deviceInfoHelper.getDeviceID(), deviceInfoHelper.getDeviceID(),
                    "1", "1", "1.8.92-debug", deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""),
                    deviceInfoHelper.getScreenSize(this), deviceInfoHelper.getFirmware(), deviceInfoHelper.getMacAddr() + "",
                    deviceInfoHelper.getLocale(), "Android", getDeviceType(), "265", AppPreferences.getInitId(activity));

            APIClient.callAPI(null, callService, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        Reader reader = new StringReader(response);
                        // Parsing happens on the callback's thread, and only the view update is
                        // posted to the main looper.
                        ResetFranchiseModel resetFranchiseModel = gson.fromJson(reader, ResetFranchiseModel.class);
                        handler.post(() -> {
                            setViewForLocationSelection(resetFranchiseModel);
                        });
                    } catch (Exception e) {
                        Logger.e(e);
                        // The raw response is appended to the recorded exception so a malformed
                        // body can be seen alongside the parse error.
                        ExceptionHandler.recordException((new Exception(e + " Response:\n" + response)));
                        handleAPIFailure();
                    }
                }

                @Override
                public void onFailure(String msg, int code, String url) {
                    // Failure text is shown on the main thread, and the progress view is left as
                    // it is.
                    handler.post(() -> showMessageToUser(msg));
                }
            });
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Trace: a press at 0 s sets the flag and queues a reset for 2 s. A press at 1.5 s
            // removes that reset, finds the flag set and finishes. A press at 2.5 s finds the flag
            // already cleared and starts a new window.
            backKeyHandler.removeCallbacksAndMessages(null);
            backKeyHandler = new Handler();
            if (isBackKeyPressed) {
                handleOnBackPressed();
            } else {
                isBackKeyPressed = true;
                backKeyHandler.postDelayed(() -> isBackKeyPressed = false, 2000);
            }

            // The back key is never passed to super.onKeyDown, so the base class's handling of it
            // in this method is skipped.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows progress over the still-visible list and sends the chosen id together with the package
     * name and the extra parameters from the base class.
     */
    public void setProvisioningWithId(String initId){
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            APIInterface apiInterface = APIClient.getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
            Call<String> callService = apiInterface.getProvisionWithId(deviceInfoHelper.getDeviceID(), "1", "1", "1.8.92-debug",
                    deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(this),
                    deviceInfoHelper.getFirmware(), deviceInfoHelper.getMacAddr() + "", deviceInfoHelper.getLocale(),
                    "Android", initId, "com.welvetro.access", getExtraParameters());
            APIClient.callAPI(null, callService, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        Reader reader = new StringReader(response);
                        ProvisioningModel provisioningModel = gson.fromJson(reader, ProvisioningModel.class);
                        // The provisioning result is stored before the style request starts, and
                        // nothing further happens until that request reports success.
                        AppPreferences.saveProvision(getApplicationContext(), provisioningModel);
                        callStyleAPI(new APIClient.StyleCallback() {
                            @Override
                            public void onRetry(int retryCount) {
                            }

                            @Override
                            public void onSuccess() {
                                mainHandler.post(() -> {
                                    // These preferences are reset only after both the provisioning
                                    // and style requests succeed, and just before the next
                                    // screen's intent is built.
                                    AppPreferences.saveFilter(activity, "FILTER_PREF", 1);
                                    AppPreferences.savePrefs(activity, "KeyLastVisible", 0);
                                    Intent intent = MyApplication.checkFranchiseSetIntent(activity);
                                    activity.setUserId();
                                    startActivity(intent);
                                    finish();
                                });
                            }
                        });
                      } catch (Exception e) {
                        Logger.e(e);
                        ExceptionHandler.recordException((new Exception(e + " Response:\n" + response)));
                        // A parse or save failure records the raw response and then hands off to
                        // the shared failure handling on the main thread.
                        mainHandler.post(() -> handleAPIFailure());
                    }
                }

                @Override
                public void onFailure(String msg, int code, String url) {
                    // Server failures only show the message, and the user stays on the list to try
                    // another entry.
                    mainHandler.post(() -> showMessageToUser(msg));
                }
            });
        });
    }
}
