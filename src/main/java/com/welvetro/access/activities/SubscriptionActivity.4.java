package com.welvetro.access.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.DoubleClick;
import com.welvetro.access.comman.DoubleClickListener;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.playlist.PlaylistSubscription;
import com.welvetro.access.model.subscription.SubscriptionChannel;
import com.welvetro.access.model.subscription.SubscriptionDefault;
import com.welvetro.access.model.subscription.SubscriptionModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.Reader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.concurrent.Executors;

import retrofit2.Call;

/**
 * Screen that shows two subscription channels side by side, each in its own player. The remembered
 * player preference (1 or 2) decides which one has audio, focus and the EPG grid.
 */
public class SubscriptionActivity extends MasterActivity {

    private LinearLayout amazonLayout, androidtvLayout;

    public Loader loading1, loading2;
    public PlayerView mPlayerView1, mPlayerView2;
    private String videoUrl, videoUrl1;
    public String videoChannelID, videoChannelID1;
    /**
     * These are static, so they are shared by every instance of this activity and by other classes
     * reading them, and they keep their values after the activity is gone.
     */
    public static ChannelDataModel channelDataModel, channelDataModel1;
    public static ChannelEvent channelEvent, channelEvent1;
    //-----Player Relatd Variables------//
    private ExoPlayer mPlayer1, mPlayer2 = null;
    public RelativeLayout nfContainer1, nfContainer2;
    public TextView nfChannelName1, nfChannelName2;
    public TextView nfChannelSubscribed1, nfChannelSubscribed2;
    public boolean isFocusOnEPG = false;
    protected EPGHelper epgHelper;
    private float player1Volume = -1;
    private float player2Volume = -1;
    /**
     * This is static, so a pause set anywhere mutes both players the next time setVolume runs in
     * any instance.
     */
    public static boolean isPause = false;
    public SubscriptionModel subscriptionModel;

    public enum VolumeState {
        ON,
        OFF
    }

    public void getSubscriptionChannels(final ChannelDataModel cdatamodel) {
        if (cdatamodel != null) {
            // Fetching the stream data and posting to the API runs off the UI thread, and every
            // call starts its own single-thread executor. All view changes are posted back with
            // runOnUiThread.
            Executors.newSingleThreadExecutor().execute(() -> {
                StreamDataModel streamDataModel = getStreamData(cdatamodel.getChannelId());
                // The API client is built from the control value of the stored provision, so
                // requests go to whatever host that provision names.
                APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getControl()).create(APIInterface.class);
                Logger.e("postSubscriptionChannels channelID=" + cdatamodel.getChannelId() + " playbackURL=" + getEdgeCacheUrl(streamDataModel) + " playerID=" + AppPreferences.loadPlayer(activity) + " channelName=" + cdatamodel.getChannelName() + " channelNUM=" + cdatamodel.getChannelNumber());
                Call<String> call = apiInterface.postSubscriptionChannel(loadToken(), String.valueOf(cdatamodel.getChannelId()), getEdgeCacheUrl(streamDataModel), String.valueOf(AppPreferences.loadPlayer(activity)), cdatamodel.getChannelName(), String.valueOf(cdatamodel.getChannelNumber()), getExtraParameters());

                APIClient.callAPI(activity, call, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();
                            Reader reader = new StringReader(response);
                            subscriptionModel = gson.fromJson(reader, SubscriptionModel.class);
                            // The header logo is loaded only when the response carries a non-empty
                            // logo. The rest of the handling goes on without one.
                            if (subscriptionModel != null && !subscriptionModel.getHeader_logo().isEmpty()) {
                                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                                runOnUiThread(() -> {
                                    ImageView actionLogo = findViewById(R.id.actionLogo);
                                    ImageLoader.loadImage(activity, subscriptionModel.getHeader_logo(), GenericTransitionOptions.with(R.anim.fade_in), options, actionLogo);
                                });
                            }
                            // The shared playlist is replaced on every successful response rather
                            // than merged, keeping the server's channel order.
                            YFFragment.mPlaylistSubscribe = new PlaylistSubscription();
                            // Only the first default set is read. If the defaults or their channel
                            // list are empty, the exception is caught below and handleAPIFailure
                            // runs.
                            for (SubscriptionChannel subscriptionChannel : subscriptionModel.getDefaults().get(0).getChannels()) {
                                YFFragment.mPlaylistSubscribe.add(subscriptionChannel);
                            }
                            runOnUiThread(() -> {
                                // The two-player layout and all player setup happen only when the
                                // response reports exactly 2 players. For any other count, this
                                // block changes no views.
                                if (subscriptionModel.getPlayers() == 2) {
                                    findViewById(R.id.amazonLayout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.androidtvLayout).setVisibility(View.GONE);
                                    // Player 1 takes channel index 0 and player 2 takes index 1.
                                    // Note the crossed names: channelDataModel1 and channelEvent1
                                    // belong to player 1, while channelDataModel and channelEvent
                                    // belong to player 2.
                                    videoUrl = subscriptionModel.getDefaults().get(0).getChannels().get(0).getUri();
                                    videoChannelID = subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id();
                                    // Each player is set up inside its own try, so an exception
                                    // for player 1 is only logged and player 2 is still set up.
                                    try {
                                        channelDataModel1 = getSelectedChannelDataModel(Integer.parseInt(videoChannelID));
                                        if (channelDataModel1 == null) {
                                            channelDataModel1.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_num()));
                                            channelDataModel1.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id()));
                                            channelDataModel1.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(0).getTitle());
                                        }
                                        channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        setVideoTitlePlayer1(channelDataModel1, channelEvent1.getTitle(), channelEvent1.getDescription());
                                        initializePlayer(mPlayer1, mPlayerView1, loading1, player1Volume, channelDataModel1.getChannelId(), channelDataModel1.getChannelName());
                                        // The player is initialized first and then stopped and
                                        // cleared if the channel is unsubscribed. The
                                        // not-subscribed overlay replaces the loader. Only the
                                        // text "false", in any case, counts as unsubscribed.
                                        if(channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                                            findViewById(R.id.nfContainer1).setVisibility(View.VISIBLE);
                                            TextView nfChannelName1 = findViewById(R.id.nfChannelName1);
                                            nfChannelName1.setText(channelDataModel1.getChannelName());
                                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                            loading1.setVisibility(View.GONE);
                                            mPlayer1.stop();
                                            mPlayer1.clearMediaItems();
                                        } else {
                                            // For a subscribed channel, the playback URL is
                                            // overwritten with the edge cache URL from the locally
                                            // looked-up stream data.
                                            StreamDataModel streamDataModel = activity.getStreamData(channelDataModel1.getChannelId());
                                            channelDataModel1.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                                        }
                                    } catch (Exception e) {Logger.e(e);}

                                    videoChannelID1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id();
                                    videoUrl1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getUri();
                                    try {
                                        channelDataModel = getSelectedChannelDataModel(Integer.parseInt(videoChannelID1));
                                        if (channelDataModel == null) {
                                            channelDataModel.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_num()));
                                            channelDataModel.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id()));
                                            channelDataModel.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(1).getTitle());
                                        }
                                        channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        setVideoTitlePlayer2(channelDataModel, channelEvent.getTitle(), channelEvent.getDescription());
                                        initializePlayer(mPlayer2, mPlayerView2, loading2, player2Volume, channelDataModel.getChannelId(), channelDataModel.getChannelName());
                                        if(channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                                            findViewById(R.id.nfContainer2).setVisibility(View.VISIBLE);
                                            nfChannelName2.setText(channelDataModel.getChannelName());
                                            nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                            loading2.setVisibility(View.GONE);
                                            mPlayer2.stop();
                                            mPlayer2.clearMediaItems();
                                        } else {
                                            StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                                            channelDataModel.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                                        }
                                    } catch (Exception e) {Logger.e(e);}

                                    // Subscription info is requested for the remembered player
                                    // only, and only if its model was resolved. A stored player
                                    // value other than 1 or 2 requests nothing.
                                    if(AppPreferences.loadPlayer(activity) == 1 && channelDataModel1 != null) {
                                        getSubscriptionInfo(String.valueOf(channelDataModel1.getChannelNumber()), channelDataModel1.getChannelId());
                                    } else if(AppPreferences.loadPlayer(activity) == 2 && channelDataModel != null) {
                                        getSubscriptionInfo(String.valueOf(channelDataModel.getChannelNumber()), channelDataModel.getChannelId());
                                    }

                                    // This runs after both players are set up because setVolume
                                    // reads both channel models to pick the EPG channel.
                                    setVolume();

                                    // A long press does the same as a double click. Returning
                                    // false leaves the long press unconsumed.
                                    mPlayerView1.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            player1DoubleClick();
                                            return false;
                                        }
                                    });
                                    // A single tap makes player 1 the remembered player, records
                                    // the channel as last watched and moves the EPG grid to it.
                                    mPlayerView1.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                                        @Override
                                        public void onSingleClick(View view, int position) {
                                            Logger.e("111 Clicked-> " + channelDataModel1);
                                            storeLastWatchedChannels(activity, channelDataModel1.getChannelId());
                                            AppPreferences.savePlayer(activity, "PLAYER_PREF", 1);
                                            showEPGGridAsSelectedPlayer(channelDataModel1.getChannelId());
                                        }

                                        @Override
                                        public void onDoubleClick(View view, int position) {
                                            player1DoubleClick();
                                        }
                                    }));

                                    mPlayerView2.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            player2DoubleClick();
                                            return false;
                                        }
                                    });
                                    // This mirrors player 1 but stores 2 as the remembered player.
                                    mPlayerView2.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                                        @Override
                                        public void onSingleClick(View view, int position) {
                                            Logger.e("1111 Clicked-> " + channelDataModel);
                                            storeLastWatchedChannels(activity, channelDataModel.getChannelId());
                                            AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);
                                            showEPGGridAsSelectedPlayer(channelDataModel.getChannelId());
                                        }

                                        @Override
                                        public void onDoubleClick(View view, int position) {
                                            player2DoubleClick();
                                        }
                                    }));
                                }
                            });
                        } catch (Exception e) {Logger.e(e);handleAPIFailure();}
                    }

                    @Override
                    public void onFailure(String error, int code, String url) {
                        // A failure is only logged, so the layout, playlist and players keep
                        // whatever state they had.
                        Logger.e("SubscriptionActivity getSubscriptionChannels onFailure error=" + error + ", code=" + code + ", url=" + url + " ==>" + String.valueOf(cdatamodel));
                    }
                });
            });
        } else {
            Logger.e("SubscriptionActivity getSubscriptionChannels ==>" + String.valueOf(cdatamodel));
        }
    }

    /**
     * Marks the remembered player as selected and styles it. Any value other than 1 is treated as
     * player 2.
     */
    public void highlightSelectedPlayer() {
        int selectedPlayer = AppPreferences.loadPlayer(activity); // Retrieve last selected player

        mPlayerView1.setSelected(selectedPlayer == 1);
        mPlayerView2.setSelected(selectedPlayer == 2);

        if (selectedPlayer == 1) {
            setPlayerNormalStyle(mPlayerView2); // Reset player 2 style
            setPlayerFocusStyle(mPlayerView1); // Highlight player 1
        } else {
            setPlayerNormalStyle(mPlayerView1); // Reset player 1 style
            setPlayerFocusStyle(mPlayerView2); // Highlight player 2
        }
    }

    /**
     * Applies audio and focus for the two players. While paused, both are muted and the method
     * returns early, so no focus listeners are attached and the EPG grid is not moved.
     */
    private void setVolume() {
        if (isPause) {
            setVolumeControl(VolumeState.OFF, 1);
            setVolumeControl(VolumeState.OFF, 2);
            return;
        } else {
            // Focus handling for the two player views
            mPlayerView1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setPlayerFocusStyle(mPlayerView1);
                        mPlayerView1.setSelected(true);
                        mPlayerView2.setSelected(false);
                        setVolumeControl(VolumeState.ON, 1);
                        setVolumeControl(VolumeState.OFF, 2);
                    } else {
                        setPlayerNormalStyle(mPlayerView1);
                    }
                }
            });

            mPlayerView2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setPlayerFocusStyle(mPlayerView2);
                        mPlayerView1.setSelected(false);
                        mPlayerView2.setSelected(true);
                        setVolumeControl(VolumeState.ON, 2);
                        setVolumeControl(VolumeState.OFF, 1);
                    } else {
                        setPlayerNormalStyle(mPlayerView2);
                    }
                }
            });

            // Any stored value other than 1, including an unset preference, selects player 2.
            int selectedPlayer = AppPreferences.loadPlayer(activity); // Retrieve last active player
            if (selectedPlayer == 1) {
                setVolumeControl(VolumeState.ON, 1);
                setVolumeControl(VolumeState.OFF, 2);
                // Focus is left alone while the EPG grid holds it, so the grid is not pulled away
                // from the user.
                if (!isFocusOnEPG) mPlayerView1.requestFocus(); // Set focus to Player 1
                setPlayerNormalStyle(mPlayerView2);
            } else {
                setVolumeControl(VolumeState.ON, 2);
                setVolumeControl(VolumeState.OFF, 1);
                if (!isFocusOnEPG) mPlayerView2.requestFocus(); // Set focus to Player 2
                setPlayerNormalStyle(mPlayerView1);
            }
        }
        // The EPG grid follows the remembered player, so that player's channel model must be
        // non-null here.
        showEPGGridAsSelectedPlayer(AppPreferences.loadPlayer(activity) == 1 ? channelDataModel1.getChannelId() : channelDataModel.getChannelId());
        if (isFocusOnEPG) {
            Logger.e("SetVolume -> EPG Focus is set on Channel Number=" + (AppPreferences.loadPlayer(activity) == 1 ? channelDataModel1.getChannelNumber() : channelDataModel.getChannelNumber()));
            String lastPlayedChannel = AppPreferences.getPrefs(activity, "LastPlayedChannelId");
            Logger.e("Stored LastWatchedChannel=" + lastPlayedChannel);
            // Moves the EPG focus back to the remembered player's channel when the grid holds
            // focus.
            epgHelper.resetEPGFocus(AppPreferences.loadPlayer(activity) == 1 ? channelDataModel1.getChannel_id() : channelDataModel.getChannel_id());
        }
    }
}
