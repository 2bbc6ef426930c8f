/*
 * Holds the whole style configuration read from JSON: plain strings for screen, dataset,
 * franchise, upgrade prompts, playback timeouts and UI type, plus nested style sections per screen
 * and a list of skins. String getters pass their field through MasterActivity.checkStringIsNull,
 * and section getters return the stored object as is. getDefault_skin substitutes 1 for an unset
 * 0. The class is Parcelable: writeToParcel writes 32 values in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in exactly that order. Any field added to
 * one side must be added to the other at the same position.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

public class StyleModel implements Parcelable
{
    /**
     * screen, dataset and franchise are plain strings whose getters pass them through
     * MasterActivity.checkStringIsNull.
     */
    @SerializedName("screen")
    @Expose
    private String screen;
    @SerializedName("dataset")
    @Expose
    private String dataset;

    @SerializedName("franchise")
    @Expose
    private String franchise;

    /**
     * The nested sections from here on are returned by their getters without any check. Each is
     * null whenever the JSON leaves its key out, so callers must test for null before using it.
     */
    @SerializedName("globals")
    @Expose
    private StyleGlobal globals;
    @SerializedName("login")
    @Expose
    private StyleLogin login;
    @SerializedName("exit")
    @Expose
    private StyleExit exit;
    @SerializedName("search")
    @Expose
    private StyleSearch search;
    @SerializedName("welveTro")
    @Expose
    private StyleWelvetro welveTro;
    @SerializedName("liveTV")
    @Expose
    private StyleLiveTV liveTV;
    @SerializedName("apps")
    @Expose
    private StyleApps apps;
    @SerializedName("movieMoreInfo")
    @Expose
    private StyleMovieMoreInfo movieMoreInfo;
    @SerializedName("castMoreInfo")
    @Expose
    private StyleCastMoreInfo castMoreInfo;
    @SerializedName("reader")
    @Expose
    private StyleReader reader;
    @SerializedName("subscription")
    @Expose
    private StyleSubscription subscription;
    @SerializedName("fullscreen")
    @Expose
    private StyleFullscreen fullscreen;
    @SerializedName("programguide")
    @Expose
    private StyleProgramguide programguide;
    /**
     * A separate object from the settings section held inside globals; each is filled from its own
     * JSON key.
     */
    @SerializedName("settings")
    @Expose
    private StyleSettings settings;
    @SerializedName("video_player")
    @Expose
    private StyleVideoPlayer video_player;

    /**
     * getSkins returns this list itself rather than a copy, so a caller that changes it changes
     * the model.
     */
    @SerializedName("skins")
    @Expose
    private List<StyleSkin> skins;

    /**
     * A primitive, so a JSON document without this key leaves it at 0, which getDefault_skin
     * reports as 1.
     */
    @SerializedName("default_skin")
    @Expose
    private int default_skin;

    @SerializedName("splash")
    @Expose
    private StyleSplash splash;

    @SerializedName("tutorials")
    @Expose
    private StyleTutorials tutorials;

    /**
     * The optional and forced upgrade fields are all strings, including the version and the
     * repeat-days count. Any comparison or arithmetic on them has to parse the text first.
     */
    @SerializedName("optional_upgrade_version")
    @Expose
    private String optionalUpgradeVersion;

    @SerializedName("optional_upgrade_message")
    @Expose
    private String optionalUpgradeMessage;

    @SerializedName("optional_upgrade_title")
    @Expose
    private String optionalUpgradeTitle;

    @SerializedName("optional_upgrade_popup_repeat_days")
    @Expose
    private String optionalUpgradePopupRepeatDays;

    @SerializedName("force_upgrade_version")
    @Expose
    private String forceUpgradeVersion;

    @SerializedName("force_upgrade_message")
    @Expose
    private String forceUpgradeMessage;

    @SerializedName("force_upgrade_title")
    @Expose
    private String forceUpgradeTitle;

    /**
     * The timeout values are also kept as text, so the code that applies them must convert them to
     * numbers itself.
     */
    @SerializedName("playback_timeout")
    @Expose
    private String playback_timeout;

    @SerializedName("playback_timeout_reset")
    @Expose
    private String playback_timeout_reset;

    /**
     * Has no setter in this class, so it is filled only by Gson through reflection or by the
     * Parcel constructor.
     */
    @SerializedName("ui_type")
    @Expose
    private String ui_type;

    private StyleDialog styleDialog;


    /**
     * Reads the 32 values in the same order writeToParcel writes them. Strings and sections that
     * were null when written come back as null.
     */
    protected StyleModel(Parcel in) {
        screen = (String) in.readValue(String.class.getClassLoader());
        dataset = (String) in.readValue(String.class.getClassLoader());
        franchise = (String) in.readValue(String.class.getClassLoader());
        globals = (StyleGlobal) in.readValue(StyleGlobal.class.getClassLoader());
        login = (StyleLogin) in.readValue(StyleLogin.class.getClassLoader());
        exit = (StyleExit) in.readValue(StyleExit.class.getClassLoader());
        search = (StyleSearch) in.readValue(StyleSearch.class.getClassLoader());
        welveTro = (StyleWelvetro) in.readValue(StyleWelvetro.class.getClassLoader());
        liveTV = (StyleLiveTV) in.readValue(StyleLiveTV.class.getClassLoader());
        apps = (StyleApps) in.readValue(StyleApps.class.getClassLoader());
        movieMoreInfo = (StyleMovieMoreInfo) in.readValue(StyleMovieMoreInfo.class.getClassLoader());
        castMoreInfo = (StyleCastMoreInfo) in.readValue(StyleCastMoreInfo.class.getClassLoader());
        reader = (StyleReader) in.readValue(StyleReader.class.getClassLoader());
        subscription = (StyleSubscription) in.readValue(StyleSubscription.class.getClassLoader());
        fullscreen = (StyleFullscreen) in.readValue(StyleFullscreen.class.getClassLoader());
        programguide = (StyleProgramguide) in.readValue(StyleProgramguide.class.getClassLoader());
        settings = (StyleSettings) in.readValue(StyleSettings.class.getClassLoader());
        video_player = (StyleVideoPlayer) in.readValue(StyleVideoPlayer.class.getClassLoader());
        // readList adds into an existing list, so a fresh ArrayList is created first. skins is
        // therefore a new list after unparcelling, independent of the one that was written.
        skins = new ArrayList<>();
        in.readList(skins, StyleSkin.class.getClassLoader());
        // default_skin was written as an autoboxed Integer, so it is cast back to Integer and then
        // unboxed into the int field.
        default_skin = (Integer) in.readValue(Integer.class.getClassLoader());
        splash = (StyleSplash) in.readValue(StyleSplash.class.getClassLoader());
        tutorials = (StyleTutorials) in.readValue(StyleSplash.class.getClassLoader());
        optionalUpgradeVersion = (String) in.readValue(String.class.getClassLoader());
        optionalUpgradeMessage = (String) in.readValue(String.class.getClassLoader());
        optionalUpgradeTitle = (String) in.readValue(String.class.getClassLoader());
        optionalUpgradePopupRepeatDays = (String) in.readValue(String.class.getClassLoader());
        forceUpgradeVersion = (String) in.readValue(String.class.getClassLoader());
        forceUpgradeMessage = (String) in.readValue(String.class.getClassLoader());
        forceUpgradeTitle = (String) in.readValue(String.class.getClassLoader());
        playback_timeout = (String) in.readValue(String.class.getClassLoader());
        playback_timeout_reset = (String) in.readValue(String.class.getClassLoader());
        ui_type = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * No-argument constructor used by Gson or by hand; every field stays at its Java default (null
     * or 0) until it is set.
     */
    public StyleModel() {
    }

    /**
     * Like every string getter here, returns the helper's result for the field rather than the raw
     * value kept by the setter.
     */
    public String getScreen() {
        return MasterActivity.checkStringIsNull(screen);
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getDataset() {
        return MasterActivity.checkStringIsNull(dataset);
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getFranchise() {
        return MasterActivity.checkStringIsNull(franchise);
    }

    public void setFranchise(String franchise) {
        this.franchise = franchise;
    }

    public StyleGlobal getGlobals() {
        return globals;
    }

    public void setGlobals(StyleGlobal globals) {
        this.globals = globals;
    }

    public StyleLogin getLogin() {
        return login;
    }

    public void setLogin(StyleLogin login) {
        this.login = login;
    }

    public StyleExit getExit() {
        return exit;
    }

    public void setExit(StyleExit exit) {
        this.exit = exit;
    }

    public StyleSearch getSearch() {
        return search;
    }

    public void setSearch(StyleSearch search) {
        this.search = search;
    }

    public StyleWelvetro getWelveTro() {
        return welveTro;
    }

    public void setWelveTro(StyleWelvetro welveTro) {
        this.welveTro = welveTro;
    }

    public StyleLiveTV getLiveTV() {
        return liveTV;
    }

    public void setLiveTV(StyleLiveTV liveTV) {
        this.liveTV = liveTV;
    }

    public StyleApps getApps() {
        return apps;
    }

    public void setApps(StyleApps apps) {
        this.apps = apps;
    }

    public StyleMovieMoreInfo getMovieMoreInfo() {
        return movieMoreInfo;
    }

    public void setMovieMoreInfo(StyleMovieMoreInfo movieMoreInfo) {
        this.movieMoreInfo = movieMoreInfo;
    }

    public StyleCastMoreInfo getCastMoreInfo() {
        return castMoreInfo;
    }

    public void setCastMoreInfo(StyleCastMoreInfo castMoreInfo) {
        this.castMoreInfo = castMoreInfo;
    }

    public StyleReader getReader() {
        return reader;
    }

    public void setReader(StyleReader reader) {
        this.reader = reader;
    }

    public StyleSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(StyleSubscription subscription) {
        this.subscription = subscription;
    }

    public StyleFullscreen getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(StyleFullscreen fullscreen) {
        this.fullscreen = fullscreen;
    }

    public StyleProgramguide getProgramguide() {
        return programguide;
    }

    public void setProgramguide(StyleProgramguide programguide) {
        this.programguide = programguide;
    }

    public StyleSettings getSettings() {
        return settings;
    }

    public void setSettings(StyleSettings settings) {
        this.settings = settings;
    }

    public StyleVideoPlayer getVideo_player() {
        return video_player;
    }

    public void setVideo_player(StyleVideoPlayer video_player) {
        this.video_player = video_player;
    }

    /**
     * Returns the stored list itself, or null if neither Gson nor the Parcel constructor ever
     * assigned it.
     */
    public List<StyleSkin> getSkins() {
        return skins;
    }

    public void setSkins(List<StyleSkin> skins) {
        this.skins = skins;
    }

    /**
     * Treats 0 as unset. With no default_skin key in the JSON, the field stays 0 and this returns
     * 1. With "default_skin": 3 it returns 3. After setDefault_skin(0) it again returns 1, and
     * negative values pass through unchanged.
     */
    public int getDefault_skin() {
        return default_skin == 0 ? 1 : default_skin;
    }

    public void setDefault_skin(int default_skin) {
        this.default_skin = default_skin;
    }

    public StyleSplash getSplash() {
        return splash;
    }

    public void setSplash(StyleSplash splash) {
        this.splash = splash;
    }

    public StyleTutorials getTutorials() {
        return tutorials;
    }

    public void setTutorials(StyleTutorials tutorials) {
        this.tutorials = tutorials;
    }

    public String getOptionalUpgradeVersion() {
        return MasterActivity.checkStringIsNull(optionalUpgradeVersion);
    }

    public void setOptionalUpgradeVersion(String optionalUpgradeVersion) {
        this.optionalUpgradeVersion = optionalUpgradeVersion;
    }

    public String getForceUpgradeVersion() {
        return MasterActivity.checkStringIsNull(forceUpgradeVersion);
    }

    public void setForceUpgradeVersion(String forceUpgradeVersion) {
        this.forceUpgradeVersion = forceUpgradeVersion;
    }

    public String getOptionalUpgradePopupRepeatDays() {
        return MasterActivity.checkStringIsNull(optionalUpgradePopupRepeatDays);
    }

    public void setOptionalUpgradePopupRepeatDays(String optionalUpgradePopupRepeatDays) {
        this.optionalUpgradePopupRepeatDays = optionalUpgradePopupRepeatDays;
    }

    public String getForceUpgradeMessage() {
        return MasterActivity.checkStringIsNull(forceUpgradeMessage);
    }

    public void setForceUpgradeMessage(String forceUpgradeMessage) {
        this.forceUpgradeMessage = forceUpgradeMessage;
    }

    public String getOptionalUpgradeMessage() {
        return MasterActivity.checkStringIsNull(optionalUpgradeMessage);
    }

    public void setOptionalUpgradeMessage(String optionalUpgradeMessage) {
        this.optionalUpgradeMessage = optionalUpgradeMessage;
    }

    public String getForceUpgradeTitle() {
        return MasterActivity.checkStringIsNull(forceUpgradeTitle);
    }

    public void setForceUpgradeTitle(String forceUpgradeTitle) {
        this.forceUpgradeTitle = forceUpgradeTitle;
    }

    public String getOptionalUpgradeTitle() {
        return MasterActivity.checkStringIsNull(optionalUpgradeTitle);
    }

    public void setOptionalUpgradeTitle(String optionalUpgradeTitle) {
        this.optionalUpgradeTitle = optionalUpgradeTitle;
    }

    public String getPlayback_timeout() {
        return MasterActivity.checkStringIsNull(playback_timeout);
    }

    public void setPlayback_timeout(String playback_timeout) {
        this.playback_timeout = playback_timeout;
    }

    public String getPlayback_timeout_reset() {
        return MasterActivity.checkStringIsNull(playback_timeout_reset);
    }

    public void setPlayback_timeout_reset(String playback_timeout_reset) {
        this.playback_timeout_reset = playback_timeout_reset;
    }

    public String getUi_type() {
        return MasterActivity.checkStringIsNull(ui_type);
    }


    public StyleDialog getStyleDialog() {
        return styleDialog;
    }

    public void setStyleDialog(StyleDialog styleDialog) {
        this.styleDialog = styleDialog;
    }


    /**
     * Returns 0, declaring no special contents such as file descriptors in what writeToParcel
     * writes.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor. Inserting, removing or
     * moving one call without the matching change there shifts every later value onto the wrong
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(screen);
        dest.writeValue(dataset);
        dest.writeValue(franchise);
        dest.writeValue(globals);
        dest.writeValue(login);
        dest.writeValue(exit);
        dest.writeValue(search);
        dest.writeValue(welveTro);
        dest.writeValue(liveTV);
        dest.writeValue(apps);
        dest.writeValue(movieMoreInfo);
        dest.writeValue(castMoreInfo);
        dest.writeValue(reader);
        dest.writeValue(subscription);
        dest.writeValue(fullscreen);
        dest.writeValue(programguide);
        dest.writeValue(settings);
        dest.writeValue(video_player);
        // writeList writes the list's size and then each element through writeValue. Each
        // StyleSkin must therefore be a type Parcel can write, and the constructor restores the
        // elements with StyleSkin's class loader.
        dest.writeList(skins);
        // The int is autoboxed to Integer here, which is why the constructor casts the read value
        // to Integer.
        dest.writeValue(default_skin);
        dest.writeValue(splash);
        dest.writeValue(tutorials);
        dest.writeValue(optionalUpgradeVersion);
        dest.writeValue(optionalUpgradeMessage);
        dest.writeValue(optionalUpgradeTitle);
        dest.writeValue(optionalUpgradePopupRepeatDays);
        dest.writeValue(forceUpgradeVersion);
        dest.writeValue(forceUpgradeMessage);
        dest.writeValue(forceUpgradeTitle);
        dest.writeValue(playback_timeout);
        dest.writeValue(playback_timeout_reset);
        dest.writeValue(ui_type);
    }

    /**
     * Android finds this static field by name to rebuild a StyleModel from a Parcel.
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates the array.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<StyleModel> CREATOR = new Parcelable.Creator<StyleModel>() {
        @Override
        public StyleModel createFromParcel(Parcel in) {
            return new StyleModel(in);
        }

        @Override
        public StyleModel[] newArray(int size) {
            return new StyleModel[size];
        }
    };
}
