/*
 * Every method returns Call<String>, so APIClient's scalar converter passes bodies through as
 * text. The host is not fixed here: it comes from the Retrofit instance the interface is created
 * on, so each method goes to whatever base that client was built with. @Query and @QueryMap add to
 * the URL query, @Field and @FieldMap build a form body and need @FormUrlEncoded,
 * @Header("Cookie") sends the token string exactly as passed, and @Body sends a RequestBody the
 * caller has prepared.
 */
package com.welvetro.access.network;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Calls to the provisioning service (support domain) and to the franchise's middleware.
 * Every answer is read raw and parsed by the caller with Gson. Tokens are sent in the stored
 * "auth=&lt;token&gt;" form as a cookie.
 */
public interface APIInterface {

    /**
     * Provisioning by zip code. It shares its path with getProvisionWithId, and the two differ
     * only in the parameters they send.
     */
    @GET("api/provisioning")
    Call<String> getProvisionWithZip(@Query("device_id") String deviceId, @Query("serial_id") String serialId,
                                     @Query("is_tv") String isTv, @Query("is_app") String isApp,
                                     @Query("app_version") String appVersion, @Query("device_name") String deviceName,
                                     @Query("screen_size") String screenSize, @Query("firmware") String firmware,
                                     @Query("mac_address") String macAddress, @Query("locale") String locale,
                                     @Query("os") String os, @Query("device_type") String deviceType,
                                     @Query("version_code") String versionCode, @Query("init_zip") String zipCode,
                                     @Query("package_name") String packageName);

    /**
     * Provisioning by init id. extra adds further query pairs, and Retrofit leaves out a query
     * parameter whose value is null.
     */
    @GET("api/provisioning")
    Call<String> getProvisionWithId(@Query("device_id") String deviceId, @Query("is_tv") String isTv,
                                    @Query("is_app") String isApp, @Query("app_version") String appVersion,
                                    @Query("device_name") String deviceName, @Query("screen_size") String screenSize,
                                    @Query("firmware") String firmware, @Query("mac_address") String macAddress,
                                    @Query("locale") String locale, @Query("os") String os,
                                    @Query("init_id") String initId, @Query("package_name") String packageName,
                                    @QueryMap Map<String, String> extra);

    /**
     * Franchise list request, sending the same device description as provisioning by zip plus the
     * init id.
     */
    @GET("api/franchises")
    Call<String> getFranchiseList(@Query("device_id") String deviceId, @Query("serial_id") String serialId,
                                  @Query("is_tv") String isTv, @Query("is_app") String isApp,
                                  @Query("app_version") String appVersion, @Query("device_name") String deviceName,
                                  @Query("screen_size") String screenSize, @Query("firmware") String firmware,
                                  @Query("mac_address") String macAddress, @Query("locale") String locale,
                                  @Query("os") String os, @Query("device_type") String deviceType,
                                  @Query("version_code") String versionCode, @Query("init_id") String initId);

    /**
     * Deployment request; the token must already be the full Cookie value, and extra is appended
     * to the query.
     */
    @GET("api/app_deployment")
    Call<String> appDeployment(@Header("Cookie") String token, @QueryMap Map<String, String> extra);

    /**
     * Takes only the init id; APIClient.getStyle calls it with AppPreferences.getInitId.
     */
    @GET("api/style")
    Call<String> getStyle(@Query("init_id") String initId);

    /**
     * Same endpoint as pullShortCodeAuth, with the action field telling the requests apart. This
     * form sends no short code or nonce.
     */
    @FormUrlEncoded
    @POST("api/shortcode")
    Call<String> getShortCodeAuth(@Field("action") String action, @Field("device_id") String deviceId,
                                  @Field("region_id") String regionId, @Field("init_id") String initId);

    /**
     * Second form of the shortcode POST, carrying a short code and nonce besides the device,
     * region and init fields.
     */
    @FormUrlEncoded
    @POST("api/shortcode")
    Call<String> pullShortCodeAuth(@Field("action") String action, @Field("short_code") String shortCode,
                                   @Field("nonce") String nonce, @Field("device_id") String deviceId,
                                   @Field("region_id") String regionId, @Field("init_id") String initId);

    /**
     * Credentials go in the form body, not the URL, and no Cookie header is sent, unlike login.
     */
    @FormUrlEncoded
    @POST("apiv2/auth")
    Call<String> postAuthRequest(@Field("username") String username, @Field("password") String password,
                                 @Field("device_id") String deviceId, @Field("is_tv") String isTv);

    /**
     * Sends the existing token cookie together with the credentials, the device description, the
     * platform and the push token as form fields.
     */
    @FormUrlEncoded
    @POST("apiv2/login")
    Call<String> postLoginRequest(@Header("Cookie") String token, @Field("username") String username,
                                  @Field("password") String password, @Field("device_id") String deviceId,
                                  @Field("is_tv") String isTv, @Field("is_app") String isApp,
                                  @Field("app_version") String appVersion, @Field("device_name") String deviceName,
                                  @Field("screen_size") String screenSize, @Field("firmware") String firmware,
                                  @Field("mac_address") String macAddress, @Field("locale") String locale,
                                  @Field("os") String os, @Field("platform") String platform,
                                  @Field("push_token") String pushToken);

    /**
     * Logout sends both the token cookie and the device id.
     */
    @FormUrlEncoded
    @POST("apiv2/logout")
    Call<String> postLogoutRequest(@Header("Cookie") String token, @Field("device_id") String deviceId);

    /**
     * A form POST despite its name, with the username in the body.
     */
    @FormUrlEncoded
    @POST("apiv2/profile")
    Call<String> getProfile(@Header("Cookie") String token, @Field("username") String username);

    /**
     * Only the token is sent; the request carries no other parameter.
     */
    @GET("apiv2/subscription")
    Call<String> getSubscription(@Header("Cookie") String token);

    /**
     * Plain GET with the token as its only input.
     */
    @GET("apiv2/version_data")
    Call<String> version_data(@Header("Cookie") String token);

    /**
     * Channel list, with the token as its only input.
     */
    @GET("apiv2/channels/list")
    Call<String> getChannelList(@Header("Cookie") String token);

    /**
     * The body is built by the caller, so its content type and format are set there.
     */
    @POST("apiv2/channels/epg_list_by_channels")
    Call<String> getEPG(@Header("Cookie") String token, @Body RequestBody body);

    /**
     * Single-channel info, with the channel id passed as a query parameter.
     */
    @GET("apiv2/channels/info")
    Call<String> fetchUpdatedChannelInfo(@Header("Cookie") String token, @Query("channel_id") String channelId);

    // ---- guide ----

    /** The channel a player of the screen now shows (control base); answers the player lineup. */
    @FormUrlEncoded
    @POST("api/subscription/channel")
    Call<String> postSubscriptionChannel(@Header("Cookie") String token, @Field("channel_id") String channelId,
                                         @Field("playback_url") String playbackUrl, @Field("player_id") String playerId,
                                         @Field("channel_name") String channelName, @Field("channel_number") String channelNumber,
                                         @FieldMap Map<String, String> extra);

    // ---- players ----

    /** A catch-up stream of the channel starting that many seconds behind live. */
    @FormUrlEncoded
    @POST("apiv2/catchup/stream")
    Call<String> postCatchUpStream(@Header("Cookie") String token, @Field("channel_number") String channelNumber,
                                   @Field("catchup_seconds") String catchupSeconds);

    /** The channel's events around the given time (ms), in the device's time zone. */
    @GET("apiv2/catchup/events")
    Call<String> catchup_events_data(@Header("Cookie") String token, @Query("channel_number") String channelNumber,
                                     @Query("device_timezone") String timezoneOffset, @Query("time") String timeMillis);

    // ---- on-demand ----

    /** On-demand rows: the free-access sections of the user's region (control server). */
    @GET("ondemand/rows")
    Call<String> getOnDemandRows(@Header("Cookie") String token, @Query("region_id") String regionId,
                                 @Query("device_type") String deviceType);

    /** One title with its cast (control server). */
    @GET("ondemand/details")
    Call<String> getOnDemandDetails(@Header("Cookie") String token, @Query("id") String id,
                                    @Query("provider") String provider);

    /** One cast member with the titles they appear in (control server). */
    @GET("ondemand/cast")
    Call<String> getOnDemandCast(@Header("Cookie") String token, @Query("id") String castId);

    /** The genre names by id (control server). */
    @GET("ondemand/genres")
    Call<String> getOnDemandGenres(@Header("Cookie") String token);

    // ---- apps ----
    // Apps, marketplace and tutorials live on the control base, the search of on-demand titles too.

    @GET("api/apps/favorites")
    Call<String> fetchFavoriteApps(@Header("Cookie") String token, @Query("user_id") String userId,
                                   @Query("device_id") String deviceId, @Query("region_id") String regionId,
                                   @Query("device_type") String deviceType);

    /**
     * Sends as a form body the same user, device, region and device-type fields that
     * fetchFavoriteApps sends as query parameters.
     */
    @FormUrlEncoded
    @POST("api/apps")
    Call<String> postApp(@Header("Cookie") String token, @Field("user_id") String userId,
                         @Field("device_id") String deviceId, @Field("region_id") String regionId,
                         @Field("device_type") String deviceType);

    /**
     * Uses the same four form fields as postApp, on its own path.
     */
    @FormUrlEncoded
    @POST("api/marketplace")
    Call<String> postMarketPlace(@Header("Cookie") String token, @Field("user_id") String userId,
                                 @Field("device_id") String deviceId, @Field("region_id") String regionId,
                                 @Field("device_type") String deviceType);

    /**
     * Tutorials need only the token and the region.
     */
    @GET("api/tutorials")
    Call<String> getTutorials(@Header("Cookie") String token, @Query("region_id") String regionId);

    /**
     * Free-text search; Retrofit URL-encodes the query value.
     */
    @GET("api/search")
    Call<String> searchTitles(@Header("Cookie") String token, @Query("query") String query);

    // ---- homes ----
    // The Live TV landing and the subscription TV landing live on the control base; the selected
    // channel's programmes on the middleware.

    @GET("api/livetv")
    Call<String> getLiveTV(@Header("Cookie") String token, @QueryMap Map<String, String> extra);

    /**
     * Like getLiveTV, extra is added to the query string as given.
     */
    @GET("api/subscription/tv_landing")
    Call<String> getSubscriptionTvLanding(@Header("Cookie") String token, @QueryMap Map<String, String> extra);

    /**
     * Form POST where the time zone offset and timeshift travel as strings, in whatever format the
     * caller chooses.
     */
    @FormUrlEncoded
    @POST("apiv2/channels/epg_selected")
    Call<String> postEPGSelected(@Header("Cookie") String token, @Field("device_timezone") String timezoneOffset,
                                 @Field("channel_number") String channelNumber, @Field("timeshift") String timeshift);

    // ---- hospitality ----

    /** Podcast rows of the location's region (hospitality podcasts pane), on the control base. */
    @GET("api/podcasts")
    Call<String> getPodcasts(@Header("Cookie") String token, @Query("region_id") String regionId);

    // ---- side navigation ----
}
