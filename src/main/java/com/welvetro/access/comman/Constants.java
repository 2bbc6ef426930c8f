/*
 * Collects the app's shared literals in one class: preference and bundle key names, action
 * strings, screen labels, default colour codes and timing values. Every field is static final, so
 * callers read them without an instance. The primitive and String fields are compile-time
 * constants that the compiler copies into each class that uses them, so after changing a value
 * every such class must be rebuilt. The nested interfaces only group related values, since fields
 * declared in an interface are implicitly public, static and final.
 */
package com.welvetro.access.comman;

public class Constants {

    /**
     * Both store prefixes end in an open query parameter (id= and p=), so a caller appends only
     * the package name to form a complete link.
     */
    public static final String GOOGLE_MARKET_URL = "market://details?id=";
    public static final String AMAZONE_URL = "amzn://apps/android?p=";
    /**
     * Uses the app's package as a prefix, as do LOGOUT_ACTION, MAX_DEVICE_ACTION and
     * STYLE_DOWNLOADED_ACTION below; the ACTION_* values further down carry no such prefix.
     */
    public static final String SUBSCRIPTION_CHANGED = "com.welvetro.access.subscription_changed";

    public static final String KEY_LAST_VISIBLE = "KeyLastVisible";
    public static final String KEY_PREVIOUS_PLAYED_CHANNEL_ID = "PreviousPlayedChannelId";
    public static final String KEY_LAST_PLAYED_CHANNEL_ID = "LastPlayedChannelId";
    public static final String KEY_LAST_APP_UPDATE_SHOW = "KEY_LAST_APP_UPDATE_SHOW";
    public static final String KEY_SERIAL_NUMBER = "KEY_SerialNumber";
    public static final String KEY_WIFI_MAC_ADDRESS = "KEY_WifiMacAddress";
    public static final String KEY_ETHERNET_MAC_ADDRESS = "KEY_EthernetMacAddress";
    public static final String KEY_AUDIO_URI = "AudioUri";
    public static final String KEY_VIDEO = "VIDEO_TRACK";
    public static final String KEY_SUBTITLE = "SUBTITLE_TRACK";
    public static final String KEY_AUDIO = "AUDIO_TRACK";
    public static final String KEY_AUDIO_TITLE = "AudioTitle";
    public static final String KEY_DEVICEID = "KEY_DeviceID";
    public static final String KEY_IMAGE_CDN = "image_cdn";
    /**
     * Durations in this class are written as seconds times 1000, i.e. milliseconds: 15 * 1000 =
     * 15,000. This one is long while the two delays after it are int; an int widens to long on its
     * own, but a long needs an explicit cast to become an int.
     */
    public static final long IDLE_TIME_15_SEC = 15 * 1000;
    public static final int TIMER_PREVIEW_DELAY = 3 * 1000;
    public static final int MARKET_PLACE_TIMER_PREVIEW_DELAY = 2 * 1000;

    public static final String PLAYBACK_URL = "PLAYBACK_URL";
    public static final String PIM_KEY = "PIM_KEY";
    public static final String HIDE_CONTROLLER = "isHideController";
    public static final String LOGOUT_ACTION = "com.welvetro.access.logout";
    public static final String MAX_DEVICE_ACTION = "com.welvetro.access.maxDeviceReach";
    public static final String STYLE_DOWNLOADED_ACTION = "com.welvetro.access.styleDownloaded";

    /**
     * These are capitalised words, and String equality is case-sensitive, so compare against the
     * constants rather than retyped text.
     */
    public static final String CONNECTED = "Connected";
    public static final String DISCONNECTED = "Disconnected";
    public static final String IS_NPR_PROVIDER = "isNPRProvider";
    public static final String DEFAULT_INTERNET_STATUS = "";

    public static final int CHANNEL_NUMBER_INPUT_DELAY = 3000;
    public static final int SHOW_DECODER_TOGGLE = 11112;
    public static final int RESET_CODE = 11211;
    public static final int RESET_FRANCHISE = 12111;
    public static final int CAPTURE_UPLOAD_LOG = 21111;
    public static final int SHOW_INFO = 11121;
    /**
     * 2 * 60 * 1000 = 120,000 milliseconds, two minutes, held as long.
     */
    public static final long COUNTDOWN_TIME = 2 * 60 * 1000;
    public static final String DEFAULT = "DEFAULT";
    public static final String PROVISION = "PROVISION";
    public static final String SKINType = "SkinType";
    public static final String SKINID = "SkinId";
    public static final String Franchise = "Franchise";
    public static final String DEV_SKIN_TYPE = "DevSkinType";
    public static final String SKINLayout = "SkinLayout";
    public static final String DATA = "DATA";
    public static final String IS = "My Favorites - Apps";
    public static final String APP = "APP";
    public static final String MOVIE = "MOVIE";
    public static final String TITLE = "TITLE";
    public static final String URL = "URL";
    public static final String MY_FAVORITES_APPS = "My Favorites - Apps";
    public static final String CHANNEL = "CHANNEL";
    public static final String EVENT = "EVENT";
    public static final String CAST = "CAST";
    public static final String POSTER = "POSTER";
    public static final String MODE = "MODE";
    public static final String PROVIDER = "PROVIDER";
    public static final String COMEFROM = "COMEFROM";
    public static final String MOVIE_TITLE = "TITLE";
    public static final String MOVIE_DESCRIPTION = "DESCRIPTION";
    /**
     * Unlike the key names around them, these two values begin with a slash and are path fragments
     * rather than keys.
     */
    public static final String MOVIE_BIGPOSTER = "/t/p/w1280";
    public static final String MOVIE_SMALLPOSTER = "/t/p/w780";
    public static final String INDEX = "INDEX";
    /**
     * The base has no trailing slash, so any path appended to it must supply its own leading one.
     */
    public static final String ICON_BASEURL = "https://control.streamhost.example";
    /**
     * The product is computed in int arithmetic and only then widened to long; 86,400,000 is far
     * below the int limit of 2,147,483,647, so it does not overflow. A value written the same way
     * for more than 24 days would pass that limit and would need a long operand such as 1000L.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Evaluates to 1,800,000 milliseconds.
     */
    public static final int TIMELINE_VISIBLE_DELAY = 30 * 60 * 1000;// 30 minutes
    public static final int TIMER_DELAY = 1 * 1000;// 1 sc
    public static final int TIMER_BANDWIDTH_DELAY = 5 * 1000;// 5 sc
    public static final int TRANSITION_INTERVAL = 1 * 1000;
    public static final int STATIC_LOGO_HEIGHT = 60;
    public static final int STATIC_HEADER_HEIGHT = 92;
    /**
     * Evaluates to 60,000 milliseconds.
     */
    public static final int GLIDE_TIMEOUT = 60 * 1000;
    public static final String LOGIN_PREF = "LOGIN_PREF";
    public static final String LOGIN_USERNAME = "LOGIN_USERNAME";
    public static final String LOGIN_PASSWORD = "LOGIN_PASSWORD";
    public static final String LOGIN_TOKEN = "LOGIN_TOKEN";

    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_RESET_DONT_ASK_AGAIN_DELAY = "KEY_RESET_DONT_ASK_AGAIN_DELAY";
    public static final String KEY_DONT_ASK_AGAIN = "KEY_DONT_ASK_AGAIN";
    public static final String KEY_DONT_ASK_AGAIN_TIMESTEMP = "KEY_DONT_ASK_AGAIN_TIMESTEMP";
    public static final String KEY_STILL_WATCHING_DELAY = "KEY_STILL_WATCHING_DELAY";
    public static final String KEY_CLOSED_CAPTION_FLAG = "KEY_CLOSED_CAPTION_FLAG";
    public static final String KEY_CLOSED_CAPTION_STYLE = "KEY_CLOSED_CAPTION_STYLE";
    public static final String KEY_CLOSED_CAPTION_SIZE = "KEY_CLOSED_CAPTION_SIZE";
    public static final String KEY_CHECK_FOR_APP_UPDATE = "KEY_CHECK_FOR_APP_UPDATE";
    public static final String KEY_OPTIONAL_UPDATE_FOUND_DAY = "KEY_OPTIONAL_UPDATE_FOUND_DAY";
    public static final String KEY_OPTIONAL_UPGRADE_VERSION = "KEY_OPTIONAL_UPGRADE_VERSION";

    // EPG Prefs Keys
    public static final String EPG_VERSION_PREF = "EPG_VERSION_PREF";
    public static final String LAST_EPG_VERSION_PREF = "LAST_EPG_VERSION_PREF";
    public static final String LAST_CHECK_TIME_EPG_VERSION_PREF = "LAST_CHECK_TIME_EPG_VERSION_PREF";
    public static final String IS_SINGLE_DAY_DATA_DOWNLOADED = "isSingleDayDataDownloaded";
    public static final String EPG_BASE_DATE = "EPG_base_Date";
    public static final String IS_EPG_DATA_REMOVED = "isEPGDataRemoved";
    public static final String IS_NOTIFY_EPG_DOWNLOAD_COMPLETE = "isNotifyEPGDownloadComplete";
    public static final String EPG_START_DATE = "EPG_Start_Date";
    /**
     * Both are declared long although they hold small whole numbers, so comparing them with int
     * readings widens the int automatically.
     */
    public static final long MAX_CPU_USAGE = 70;
    public static final long MAX_MEMORY_USAGE = 70;
    /**
     * Evaluates to 14,400,000 in int arithmetic, which stays within int range.
     */
    public static final int MAX_REWIND_LIMIT_IN_SEC = 4 * 60 * 60 * 1000;
    public static final String IS_EPG_DOWNLOAD_STARTED = "isEPGDownloadStarted";
    public static final String IS_EPG_DOWNLOADED = "isEPGDownloaded";
    public static final int MAX_LENGTH_CHANNEL_NUMBER = 5;
    public static final String EPG_COMPLETE_TOAST_SHOWN = "EPG_COMPLETE_TOAST_SHOWN";
    public static final String EPG_LAST_SYNC_TIME_ZONE = "EPGLastSyncTimeZone";
    public static final String EPG_LAST_SYNC_TIME_SHOW = "EPGLastSyncTimeShow";
    /**
     * These action names have no package prefix, unlike the package-qualified actions near the top
     * of the class.
     */
    public static final String ACTION_EPG_CHANGED = "ACTION_EPG_CHANGED";
    public static final String ACTION_EPG_PLAYER_PAUSE = "ACTION_EPG_PLAYER_PAUSE";
    public static final String ACTION_NO_INTERNET = "ACTION_NO_INTERNET";
    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    public static final String ACTION_APP_UPDATE = "ACTION_APP_UPDATE";
    public static final String ACTION_CHANNEL_LIST = "ACTION_CHANNEL_LIST";
    public static final String ACTION_MAX_TRY_REACHED = "ACTION_MAX_TRY_REACHED";
    public static final String FILTER_PREF = "FILTER_PREF";
    public static final String CHANNEL_VERSION_PREF = "CHANNEL_VERSION_PREF";
    public static final String PARAM_RETRY_COUNT = "RetryCount";
    public static final String RECEIVER_RETRY_COUNT = "UpdateRetryCount";
    public static final String KEY_EMERGENCY_ALERT_RESPONSE = "EMERGENCY_ALERT_RESPONSE";
    public static final String KEY_EMERGENCY_ALERT_AUDIO = "EMERGENCY_ALERT_AUDIO";

    /**
     * Names the stored decoder choice: DecoderDialog saves an entry of the listDecoder string
     * array under this key and reads it back, trimmed, to decide which radio button starts
     * checked.
     */
    public static final String MEDIA_DECODER = "MediaDecoder";

    public static final int MAX_VIDEO_BIT_RATE = 3000;
    public static final long PLAYER_RELEASE_TIMEOUT = 5000; //5sec
    public static final String HOSPITALITY_SKIN_TYPE = "hospitality";

    /**
     * COMPLETED holds the word Complete rather than its own field name, so compare against the
     * constant instead of retyping a value.
     */
    public interface EPG_DOWNLOAD_STATUS {
        public static final String FETCHING = "Fetching";
        public static final String COMPLETED = "Complete";
        public static final String DEFAULT = "";
    }

    /**
     * Values run 0 through 6 with no gaps and no repeats.
     */
    public interface HOSPITALITY_SCREEN_NAMES {
        public static final int LIVE_TV = 0;
        public static final int TV_GUIDE = 1;
        public static final int FREE_ACCESS = 2;
        public static final int APPS = 3;
        public static final int SEARCH = 4;
        public static final int SETTING = 5;
        public static final int TUTORIAL = 6;
    }

    /**
     * Hex colour strings in the #RRGGBB form, except HEADER_BACKGROUND and BLACK_90, whose eight
     * digits put an alpha byte first (#AARRGGBB). Both forms are accepted by
     * android.graphics.Color.parseColor, which throws on any other length.
     */
    public interface DEF_COLOR {
        public static final String ACCENT = "#ec7a08";
        public static final String BUTTON_BACKGROUND = "#03111a";
        public static final String BODY_BACKGROUND = "#002856";
        public static final String HEADER_BACKGROUND = "#33284282";
        public static final String LOGIN_BACKGROUND = "#082334";
        public static final String CAST_BACKGROUND = "#242424";
        public static final String MOVIE_BACKGROUND = "#242424";
        public static final String LOADING_BACKGROUND = "#242424";
        public static final String WHITE = "#ffffff";
        public static final String OFF_WHITE = "#eeeeee";
        public static final String DARK_SILVER = "#707070";
        public static final String BLACK = "#000000";
        public static final String BLACK_90 = "#CC000000";
    }

    /**
     * Readable labels rather than identifiers: several contain spaces (Trailer Player, Device
     * Selection) and some differ from their field name, e.g. SETTING holds Settings, so match on
     * the constant, not on text derived from the field name.
     */
    public interface SCREEN_VIEW_NAME {
        public static final String PLAYER = "Player";
        public static final String FULL_PLAYER = "Trailer Player";
        public static final String MULTIVIEW = "MultiView";
        public static final String EPGGUIDE = "EpgGuide";
        public static final String FULL_EPG_GUIDE = "FullEPGGuide";
        public static final String LIVETV = "LiveTV";
        public static final String PODCAST = "Podcast";
        public static final String NO_SUBSCRIPTION = "NoSubscription";
        public static final String CAST_DETAIL = "CastDetail";
        public static final String MOVIE_DETAIL = "MovieDetail";
        public static final String SEARCH = "Search";
        public static final String FREE_ACCESS = "FreeAccess";
        public static final String APPS = "Apps";
        public static final String HOME = "Home";
        public static final String LOGIN = "Login";
        public static final String EXIT = "Exit";
        public static final String TUTORIAL = "Tutorial";
        public static final String PLAYBACK = "Playback";
        public static final String SETTING = "Settings";
        public static final String IINITIAL_ZIPCODE = "InitialZipCode";
        public static final String DEVICE_SELECTION = "Device Selection";
    }


}
