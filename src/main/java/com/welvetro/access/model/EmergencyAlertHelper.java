/*
 * Carries one alert between a push message, the alert dialog and saved preferences, always as the
 * JSON text that toJSON writes and parseJSON reads back under the six key constants. The text
 * setters turn null into "", and getStartTime formats the start for display. checkEmergencyAlert
 * reads the saved alert, works out its end, and then either clears both saved prefs or restarts
 * the dialog with the seconds left.
 */
package com.welvetro.access.model;

import android.app.Activity;
import android.content.Intent;

import com.welvetro.access.activities.EmergencyAlertDialogActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.preference.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One emergency alert (EAS). MyA3LMessagingService fills it from a push payload and passes
 * toJSON() as the String extra "DATA" to EmergencyAlertDialogActivity, which reads it back with
 * parseJSON().
 * <p>
 * start and end are epoch seconds, duration is in seconds. Text getters return "" rather than
 * null, because their values go straight into TextViews.
 */
public class EmergencyAlertHelper {

    /**
     * Shared by toJSON and parseJSON; changing one key means alerts saved under the old key lose
     * that field.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_TYPE = "type";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";
    private static final String KEY_DURATION = "duration";

    /**
     * Start time as shown in the dialog, in the device's time zone.
     */
    private static final String START_TIME_FORMAT = "MM/dd/yyyy hh:mm a";

    /**
     * Text fields start as "" so their getters never return null, even before any setter runs.
     */
    private String title = "";
    private String description = "";
    private String type = "";
    /**
     * Epoch seconds.
     */
    private long start;
    /**
     * Epoch seconds.
     */
    private long end;
    /**
     * Seconds the alert stays on screen.
     */
    private long duration;

    public EmergencyAlertHelper() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public void setType(String type) {
        this.type = type == null ? "" : type;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The start as "MM/dd/yyyy hh:mm a" in the device's time zone, e.g. "12/15/2026 03:45 PM";
     * "" when no start is set.
     */
    public String getStartTime() {
        // Covers both 0, meaning unset, and negative values.
        if (start <= 0L) {
            return "";
        }
        // Locale.ENGLISH keeps digits and the AM/PM marker in English whatever the device
        // language; a new formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat(START_TIME_FORMAT, Locale.ENGLISH);
        // Seconds become milliseconds for Date; a start of 1000 s is 1,000,000 ms.
        return format.format(new Date(start * 1000L));
    }

    /**
     * Re-opens the alert saved by EmergencyAlertDialogActivity (prefs EMERGENCY_ALERT_RESPONSE /
     * EMERGENCY_ALERT_AUDIO) while it still runs, for the seconds it has left; the dialog clears
     * the prefs when it closes. A saved alert that has ended is forgotten. The end is "end", or
     * start + duration when the alert has no end.
     */
    public static void checkEmergencyAlert(Activity activity) {
        String saved = AppPreferences.getPrefs(activity, Constants.KEY_EMERGENCY_ALERT_RESPONSE);
        if (saved == null || saved.isEmpty()) {
            return;
        }
        EmergencyAlertHelper alert = new EmergencyAlertHelper();
        alert.parseJSON(saved);
        // For example, with end 0, start 1000 and duration 60, the end is 1060; at a current time
        // of 1030 s, remaining is 30.
        long endSeconds = alert.end > 0L ? alert.end : alert.start + alert.duration;
        long remaining = endSeconds - System.currentTimeMillis() / 1000L;
        // An alert that has ended, or one with no start, end or duration, clears both prefs so it
        // is not checked again.
        if (remaining <= 0L) {
            AppPreferences.savePrefs(activity, Constants.KEY_EMERGENCY_ALERT_RESPONSE, "");
            AppPreferences.savePrefs(activity, Constants.KEY_EMERGENCY_ALERT_AUDIO, "");
            return;
        }
        Logger.e("EAS saved alert still running, " + remaining + " s left");
        // duration carries the seconds left, not the alert's full duration, so the dialog closes
        // when the alert's own time ends.
        activity.startActivity(new Intent(activity, EmergencyAlertDialogActivity.class)
                .putExtra("DATA", saved)
                .putExtra("duration", remaining)
                .putExtra("audio_file", AppPreferences.getPrefs(activity, Constants.KEY_EMERGENCY_ALERT_AUDIO)));
    }

    /**
     * All fields as a JSON object text, the form parseJSON() reads.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TITLE, title);
            json.put(KEY_DESCRIPTION, description);
            json.put(KEY_TYPE, type);
            json.put(KEY_START, start);
            json.put(KEY_END, end);
            json.put(KEY_DURATION, duration);
        } catch (JSONException e) {
            Logger.e(e);
        }
        return json.toString();
    }

    /**
     * Fills the fields from toJSON() text. Missing keys leave "" or 0; text that is not a JSON
     * object is logged and leaves every field unchanged.
     */
    public void parseJSON(String jsonText) {
        // Null or empty text returns before parsing, leaving every field as it was.
        if (jsonText == null || jsonText.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            setTitle(json.optString(KEY_TITLE));
            setDescription(json.optString(KEY_DESCRIPTION));
            setType(json.optString(KEY_TYPE));
            // The numbers bypass the setters and are stored directly, as the setters do no
            // conversion.
            start = json.optLong(KEY_START);
            end = json.optLong(KEY_END);
            duration = json.optLong(KEY_DURATION);
        } catch (JSONException e) {
            Logger.e(e);
        }
    }
}
