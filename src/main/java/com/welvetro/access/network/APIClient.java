/*
 * One build path serves every client: the base URL gets a trailing slash, OkHttp uses one timeout
 * for connect, read and write, and callbacks are posted to the main looper. callAPI enqueues a
 * call and records it in runningCalls until it answers. On a network failure it sends a clone, up
 * to MAX_RETRY attempts in all; HTTP error answers are passed on without a retry. getStyle adds
 * its own retry loop on top, with a one-second delay, and reports the outcome through broadcasts
 * limited to the app's own package.
 */
package com.welvetro.access.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.style.StyleModel;
import com.welvetro.access.preference.AppPreferences;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit clients and runs calls. Every answer is handed on as a raw String on the
 * main thread; a call that fails to reach the server is tried again, and each new attempt is
 * broadcast as "UpdateRetryCount" so the start screens can show it.
 */
public class APIClient {

    private static final int MAX_RETRY = 3;
    /**
     * Calls in flight, guarded by the list's own monitor. cancelAPIRequest walks this list, and
     * every callback removes its call from it.
     */
    private static final List<Call<String>> runningCalls = new ArrayList<>();

    public interface APICallback {
        void onSuccess(String response);

        /**
         * code is the HTTP status, or 0 when no answer arrived after the last attempt.
         */
        void onFailure(String error, int code, String url);
    }

    public interface StyleCallback {
        void onSuccess();

        void onRetry(int retryCount);
    }

    private static Retrofit build(String baseUrl, long timeoutSeconds) {
        // Retrofit rejects a base URL whose path lacks a trailing slash, so one is added when
        // missing.
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Scalars is added first, so String bodies come back as raw text; converters are tried in
        // the order added.
        return new Retrofit.Builder().baseUrl(base).client(client).callbackExecutor(mainHandler::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** The support domain (BuildConfig.BASEURL unless the setting points elsewhere). */
    public static Retrofit getClient() {
        return getClient(MyApplication.API_SUPPORT_DOMAIN);
    }

    public static Retrofit getClient(String baseUrl) {
        // 30 seconds for ordinary calls, against 10 for the quick clients and 120 for the EPG
        // client.
        return build(baseUrl, 30);
    }

    public static Retrofit getQuickHttpClient(String baseUrl) {
        return build(baseUrl, 10);
    }

    public static Retrofit postQuickHttpClient(String baseUrl) {
        return build(baseUrl, 10);
    }

    public static Retrofit getEPGHttpClient(String baseUrl) {
        return build(baseUrl, 120);
    }

    public static void callAPI(Context context, Call<String> call, APICallback callback) {
        // Attempts are counted from 1, so with MAX_RETRY at 3 a call goes out at most three times.
        call(context, call, callback, 1);
    }

    private static void call(Context context, Call<String> call, APICallback callback, int attempt) {
        synchronized (runningCalls) {
            // Registered before enqueue so that cancelAPIRequest can reach the call at once.
            runningCalls.add(call);
        }
        // The URL is read once so that the log and failure reports name the same request.
        String url = call.request().url().toString();
        Logger.api("API " + url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> c, Response<String> response) {
                // Removed before the callback runs, whatever the outcome.
                forget(c);
                // A 2xx answer with a null body is reported as a failure.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    String error = response.message();
                    try {
                        if (response.errorBody() != null) {
                            // The server's error body is preferred over the status message.
                            // Reading it can throw, in which case the message is kept.
                            error = response.errorBody().string();
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    callback.onFailure(error, response.code(), url);
                }
            }

            @Override
            public void onFailure(Call<String> c, Throwable t) {
                forget(c);
                // Cancelled calls end silently, with no retry and no callback.
                if (c.isCanceled()) {
                    return;
                }
                Logger.e("API failure " + url + " " + t);
                // Example: attempt 1 fails, 2 is broadcast and a clone goes out as attempt 2; that
                // fails, 3 is broadcast and attempt 3 goes out; if that fails too, onFailure gets
                // code 0. A clone is needed because a Retrofit call cannot be enqueued twice.
                if (attempt < MAX_RETRY) {
                    sendRetryCount(context, attempt + 1);
                    call(context, c.clone(), callback, attempt + 1);
                } else {
                    callback.onFailure(String.valueOf(t.getMessage()), 0, url);
                }
            }
        });
    }

    private static void forget(Call<String> call) {
        synchronized (runningCalls) {
            runningCalls.remove(call);
        }
    }

    private static void sendRetryCount(Context context, int retry) {
        // Falls back to the application when no context is given.
        Context c = context != null ? context : MyApplication.getInstance();
        Intent intent = new Intent(Constants.RECEIVER_RETRY_COUNT);
        // Limits the broadcast to receivers in this app.
        intent.setPackage(c.getPackageName());
        intent.putExtra(Constants.PARAM_RETRY_COUNT, retry);
        c.sendBroadcast(intent);
    }

    /** Cancels every call still running. */
    public static void cancelAPIRequest() {
        synchronized (runningCalls) {
            // Iterates over a copy and clears the list afterwards. The cancelled calls then reach
            // onFailure, which returns early without a retry.
            for (Call<String> call : new ArrayList<>(runningCalls)) {
                call.cancel();
            }
            runningCalls.clear();
        }
    }

    /**
     * Downloads the style of the provisioned location into SplashActivity.mStyleModel and tells
     * the app with the "styleDownloaded" broadcast, with isFailure set once every try failed.
     */
    public static void getStyle(Context context, StyleCallback callback) {
        // The application context is held across the delayed retries instead of the caller's
        // context.
        getStyle(context.getApplicationContext(), callback, 1);
    }

    private static void getStyle(Context context, StyleCallback callback, int attempt) {
        // Builds a fresh Call on each attempt, against the support domain with the 10-second
        // client.
        Call<String> call = getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class)
                .getStyle(AppPreferences.getInitId(context));
        String url = call.request().url().toString();
        // The style call makes its own retries, each told through onRetry.
        call(context, call, new APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Any parse problem, including a null model from an empty body, is caught and
                    // handled as a failure with code 200, which also goes through the retry path.
                    StyleModel model = new Gson().fromJson(new StringReader(response), StyleModel.class);
                    if (model.getGlobals() != null) {
                        // Copies the dialog style up from globals when globals are present.
                        model.setStyleDialog(model.getGlobals().getStyleDialog());
                    }
                    SplashActivity.mStyleModel = model;
                    sendStyleDownloaded(context, false, "", 200, url);
                    callback.onSuccess();
                } catch (Exception e) {
                    Logger.e(e);
                    onFailure(String.valueOf(e.getMessage()), 200, url);
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                // Attempts 1 and 2 report onRetry(attempt), broadcast attempt+1 and run again
                // after 1000 ms. The third failure broadcasts styleDownloaded with isFailure true
                // and does not call onRetry.
                if (attempt < MAX_RETRY) {
                    callback.onRetry(attempt);
                    sendRetryCount(context, attempt + 1);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> getStyle(context, callback, attempt + 1), 1000);
                } else {
                    sendStyleDownloaded(context, true, error, code, url);
                }
            }
        }, MAX_RETRY);
    }

    private static void sendStyleDownloaded(Context context, boolean isFailure, String error, int code, String url) {
        Intent intent = new Intent(Constants.STYLE_DOWNLOADED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("isFailure", isFailure);
        intent.putExtra("error", error);
        intent.putExtra("api_code", code);
        intent.putExtra("URL", url);
        context.sendBroadcast(intent);
    }
}
