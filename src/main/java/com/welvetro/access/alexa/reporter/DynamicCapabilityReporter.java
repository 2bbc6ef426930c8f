/*
 * Builds the voice capability list from the stored login value and broadcasts it to the voice
 * agent. It either reports everything on offer or asks for a test directive of the search
 * interface. Both broadcast methods call capabilities() afresh, so each reflects the login state
 * at the moment of the call. Nothing is cached between calls.
 */
package com.welvetro.access.alexa.reporter;

import android.content.Context;
import android.content.Intent;

import com.welvetro.access.comman.Logger;
import com.welvetro.access.preference.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the device's voice agent what the app can do by voice, which depends on the login:
 * a logged-in user can search titles and have the results shown (the agent then sends
 * "com.example.vskfiretv.ACTION_SEARCH_DISPLAY" with "searchText" and "searchedMovies" to the
 * on-demand screen); a logged-out app offers nothing. The agent runs outside the app and hears
 * both messages as broadcasts; the methods run off the main thread.
 */
public class DynamicCapabilityReporter {

    public static final String ACTION_REPORT_CAPABILITIES = "com.example.vskfiretv.ACTION_REPORT_DYNAMIC_CAPABILITIES";
    public static final String ACTION_REQUEST_TEST_DIRECTIVE = "com.example.vskfiretv.ACTION_REQUEST_TEST_DIRECTIVE";
    public static final String EXTRA_CAPABILITIES = "capabilities";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_INTERFACE = "interface";

    private static final String REMOTE_VIDEO_PLAYER = "Alexa.RemoteVideoPlayer";
    private static final String SEARCH_AND_DISPLAY = "SearchAndDisplayResults";

    private final Context context;

    public DynamicCapabilityReporter(Context context) {
        // The application context is kept, so a reporter held for the life of the process does not
        // pin an activity.
        this.context = context.getApplicationContext();
    }

    /** The capabilities for the current login state. */
    JSONArray capabilities() throws JSONException {
        JSONArray list = new JSONArray();
        // Only a stored value of 1 adds the search entry; any other value leaves the array empty.
        if (AppPreferences.loadPrefs(context) == 1) {
            JSONObject search = new JSONObject();
            search.put("type", "AlexaInterface");
            search.put("interface", REMOTE_VIDEO_PLAYER);
            search.put("version", "1.0");
            search.put("operations", new JSONArray().put(SEARCH_AND_DISPLAY));
            list.put(search);
        }
        return list;
    }

    public void reportDynamicCapabilities() {
        try {
            Intent intent = new Intent(ACTION_REPORT_CAPABILITIES);
            intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
            // Logged in, the extra reads
            // [{"type":"AlexaInterface","interface":"Alexa.RemoteVideoPlayer","version":"1.0","operations":["SearchAndDisplayResults"]}].
            // Logged out it is "[]", which is still broadcast, unlike the test request below.
            intent.putExtra(EXTRA_CAPABILITIES, capabilities().toString());
            context.sendBroadcast(intent);
            Logger.d("Voice capabilities reported: " + intent.getStringExtra(EXTRA_CAPABILITIES));
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /** Asks the agent for a test directive of the search capability, when it is offered. */
    public void requestTestDirectiveFromVSKAgent() {
        try {
            // With nothing offered, no test request goes out, so a logged-out app never asks for a
            // search directive.
            if (capabilities().length() == 0) {
                return;
            }
            Intent intent = new Intent(ACTION_REQUEST_TEST_DIRECTIVE);
            intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
            intent.putExtra(EXTRA_INTERFACE, REMOTE_VIDEO_PLAYER);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
