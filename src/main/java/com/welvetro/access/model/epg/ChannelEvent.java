/*
 * One class serves as the Gson target for a programme, as a Room row of EventMaster, and as a
 * guide cell. Gson fills the API fields. toEventMaster has to run before the object is stored,
 * because only it fills eventStart, eventEnd and the two JSON-text columns, and eventStart is part
 * of the primary key. After a read from Room the @Ignore lists are empty, and getEventCategory and
 * getEventCredits rebuild them from the stored text and cache them; the two text setters clear
 * that cache.
 */
package com.welvetro.access.model.epg;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One programme of a channel. Gson fills it from an element of "channel_events" in the EPG reply,
 * and Room stores it as a row of EventMaster, keyed by channel, start time and generation.
 * <p>
 * programstart and programend are local times "MM/dd/yyyy HH:mm:ss". toEventMaster() turns the
 * API values into the stored ones: eventStart/eventEnd in epoch milliseconds, and the category
 * and credit lists as JSON text in eventCategory and eventCredits. Read back from Room, the lists
 * are parsed again from that text by getEventCategory() and getEventCredits().
 */
@Entity(tableName = "EventMaster", primaryKeys = {"channelId", "eventStart", "generationId"})
public class ChannelEvent implements Serializable {

    // HH is the 24-hour clock, MM the month and mm the minute; swapping M and m would read times
    // wrongly instead of failing.
    private static final String PROGRAM_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    @ColumnInfo(name = "channelNumber")
    public int channelNumber;
    // First part of the primary key; it has no SerializedName, so it stays 0 unless setChannelId
    // or a JSON key of the same name fills it, and events of different channels that start
    // together would then share a key.
    @ColumnInfo(name = "channelId")
    public int channelId;
    // Third key part: the same channel and start can be stored once per generation, so a new guide
    // load can sit beside the old one.
    @ColumnInfo(name = "generationId")
    public long generationId;
    /**
     * Above 0 for a real programme; 0 for the "no broadcasting" filler.
     */
    @ColumnInfo(name = "EventId")
    @SerializedName("event_id")
    @Expose
    private int eventId;
    /**
     * Empty for the "no broadcasting" filler.
     */
    @ColumnInfo(name = "eid")
    @SerializedName("id")
    @Expose
    private String id;
    @ColumnInfo(name = "title")
    @SerializedName("title")
    @Expose
    private String title;
    @ColumnInfo(name = "description")
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * The channel's epg_map_id.
     */
    @ColumnInfo(name = "shortname")
    @SerializedName("shortname")
    @Expose
    private String shortname;
    // Boxed, so a missing key gives null rather than false; unboxing it needs a null check.
    @ColumnInfo(name = "scheduled")
    @SerializedName("scheduled")
    @Expose
    private Boolean scheduled;
    // Kept as text in its own column, as well as parsed into eventStart.
    @ColumnInfo(name = "programstart")
    @SerializedName("programstart")
    @Expose
    private String programstart;
    @ColumnInfo(name = "programend")
    @SerializedName("programend")
    @Expose
    private String programend;
    /**
     * Minutes.
     */
    @ColumnInfo(name = "duration")
    @SerializedName("duration")
    @Expose
    private Integer duration;
    @ColumnInfo(name = "poster")
    @SerializedName("poster")
    @Expose
    private String poster;
    /**
     * Epoch milliseconds, set by toEventMaster().
     */
    @ColumnInfo(name = "eventStart")
    private long eventStart;
    /**
     * Epoch milliseconds, set by toEventMaster().
     */
    @ColumnInfo(name = "eventEnd")
    private long eventEnd;
    @ColumnInfo(name = "event_rating")
    @SerializedName("event_rating")
    @Expose
    private String eventRating;
    @ColumnInfo(name = "year")
    @SerializedName("year")
    @Expose
    private String year;
    /**
     * JSON text of the credits list.
     */
    @ColumnInfo(name = "eventCredits")
    private String eventCredits_string;
    /**
     * JSON text of the category list.
     */
    @ColumnInfo(name = "eventCategory")
    private String eventCategoryString;

    /**
     * Start in epoch milliseconds as sent by the API; used when programstart cannot be parsed.
     */
    @Ignore
    @SerializedName("start")
    @Expose
    private long start;
    /**
     * End in epoch milliseconds as sent by the API; used when programend cannot be parsed.
     */
    @Ignore
    @SerializedName("end")
    @Expose
    private long end;
    // Not stored: null on objects read from Room until getEventCategory rebuilds it from
    // eventCategoryString.
    @Ignore
    @SerializedName("event_category")
    @Expose
    private List<String> eventCategory;
    // Likewise for credits, which getEventCredits rebuilds from eventCredits_string.
    @Ignore
    @SerializedName("event_credits")
    @Expose
    private List<ChannelEventCredit> eventCredits;

    /**
     * Row of this event's channel in the guide grid.
     */
    @Ignore
    public int channelIndex;
    /**
     * Position of this event within its guide row.
     */
    @Ignore
    public int programIndex;

    // Room creates rows through this empty constructor and then fills the columns.
    public ChannelEvent() {
    }

    /**
     * Parses a programme time "MM/dd/yyyy HH:mm:ss", read in the device's time zone, into epoch
     * milliseconds.
     */
    public static long toUtcMillis(String programTime) throws ParseException {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; it reads in
        // the default time zone, and Locale.ENGLISH keeps the reading of the pattern independent
        // of the device language.
        SimpleDateFormat format = new SimpleDateFormat(PROGRAM_TIME_FORMAT, Locale.ENGLISH);
        // The formatter is lenient, so out-of-range parts roll over instead of failing: month 13
        // reads as January of the next year. A null argument also throws, and toEventMaster relies
        // on that.
        return format.parse(programTime).getTime();
    }

    /**
     * Fills the stored columns from the API fields: eventStart and eventEnd from programstart and
     * programend (or from start and end when those cannot be parsed), and the category and
     * credit lists as JSON text.
     */
    public void toEventMaster() {
        try {
            // The catch takes any Exception, so both unparsable text and a null programstart fall
            // back to start.
            eventStart = toUtcMillis(programstart);
        } catch (Exception e) {
            // For example, programstart "not a time" with start 5000 gives eventStart 5000; if
            // start is also missing, eventStart is 0.
            eventStart = start;
        }
        try {
            eventEnd = toUtcMillis(programend);
        } catch (Exception e) {
            // The same fallback for the end; if both programend and end are missing, eventEnd is
            // 0, earlier than any real start.
            eventEnd = end;
        }
        Gson gson = new Gson();
        // A null list stays null text, which getEventCategory later reads back as an empty list;
        // an empty list becomes "[]".
        eventCategoryString = eventCategory == null ? null : gson.toJson(eventCategory);
        // The same for credits; each ChannelEventCredit is written under its "name" key.
        eventCredits_string = eventCredits == null ? null : gson.toJson(eventCredits);
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Never null: a missing id reads as "".
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public Boolean getScheduled() {
        return scheduled;
    }

    public void setScheduled(Boolean scheduled) {
        this.scheduled = scheduled;
    }

    public String getProgramstart() {
        return programstart;
    }

    public void setProgramstart(String programstart) {
        this.programstart = programstart;
    }

    public String getProgramend() {
        return programend;
    }

    public void setProgramend(String programend) {
        this.programend = programend;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public long getEventStart() {
        return eventStart;
    }

    // Changes a primary-key column, so Room treats a row with a new start as a different event.
    public void setEventStart(long eventStart) {
        this.eventStart = eventStart;
    }

    public long getEventEnd() {
        return eventEnd;
    }

    public void setEventEnd(long eventEnd) {
        this.eventEnd = eventEnd;
    }

    public String getEventRating() {
        return eventRating;
    }

    public void setEventRating(String eventRating) {
        this.eventRating = eventRating;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getEventCredits_string() {
        return eventCredits_string;
    }

    /**
     * The credits list is parsed again from the new text on the next getEventCredits().
     */
    public void setEventCredits_string(String eventCredits_string) {
        this.eventCredits_string = eventCredits_string;
        this.eventCredits = null;
    }

    public String getEventCategoryString() {
        return eventCategoryString;
    }

    /**
     * The category list is parsed again from the new text on the next getEventCategory().
     */
    public void setEventCategoryString(String eventCategoryString) {
        this.eventCategoryString = eventCategoryString;
        this.eventCategory = null;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    /**
     * Never null. Read from the API list, else parsed from the stored text: a JSON array, or
     * comma-separated text when it is not JSON.
     */
    public List<String> getEventCategory() {
        // The list is cached: the first call fills eventCategory and later calls return that same
        // list, so edits to it stay until setEventCategoryString clears it.
        if (eventCategory == null) {
            eventCategory = new ArrayList<>();
            // Null or blank text, such as "   ", gives the empty list.
            if (eventCategoryString != null && !eventCategoryString.trim().isEmpty()) {
                try {
                    List<String> parsed = new Gson().fromJson(eventCategoryString,
                            new TypeToken<List<String>>() {
                            }.getType());
                    // Gson returns null for the text "null", which leaves the empty list in place.
                    if (parsed != null) {
                        eventCategory = parsed;
                    }
                } catch (Exception e) {
                    // Text that is not a JSON array ends up here: "News, Sports,,Film" gives
                    // [News, Sports, Film], with each piece trimmed and blank pieces dropped.
                    for (String category : eventCategoryString.split(",")) {
                        if (!category.trim().isEmpty()) {
                            eventCategory.add(category.trim());
                        }
                    }
                }
            }
        }
        return eventCategory;
    }

    /**
     * Never null. Read from the API list, else parsed from the stored JSON text; empty when there
     * is none or it cannot be parsed.
     */
    public List<ChannelEventCredit> getEventCredits() {
        // Cached the same way as the categories: filled once, then returned as is until
        // setEventCredits_string clears it.
        if (eventCredits == null) {
            eventCredits = new ArrayList<>();
            if (eventCredits_string != null && !eventCredits_string.trim().isEmpty()) {
                try {
                    // Unlike getEventCategory, there is no comma fallback here.
                    List<ChannelEventCredit> parsed = new Gson().fromJson(eventCredits_string,
                            new TypeToken<List<ChannelEventCredit>>() {
                            }.getType());
                    if (parsed != null) {
                        eventCredits = parsed;
                    }
                } catch (Exception ignored) {
                    // Unreadable text gives no credits.
                }
            }
        }
        return eventCredits;
    }

    // The raw API value; 0 when the key was missing, and on every event read from Room, because it
    // is not stored.
    public long getStart() {
        return start;
    }

    // Like getStart: 0 when the key was missing or after a read from Room.
    public long getEnd() {
        return end;
    }

}
