package com.welvetro.access.activities;
import android.os.Build;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.DoubleClick;
import com.welvetro.access.comman.DoubleClickListener;
import com.welvetro.access.comman.ExceptionHandler;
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
import com.welvetro.access.preference.AppPreferences;
import java.util.Calendar;

/**
 * Landing screen that previews the subscription's default channels, either as two players inside
 * amazonLayout or as five inside androidtvLayout, chosen by subscriptionModel.getPlayers(). Player
 * 1 state lives in the fields with a 1 suffix and player 2 state in the unsuffixed ones.
 */
public class SubscriptionActivity extends MasterActivity {
    private TextView currentTime;
    public PlayerView mPlayerView1;
    public PlayerView mPlayerView2;
    public PlayerView mPlayerView3;
    public PlayerView mPlayerView4;
    public PlayerView mPlayerView5;
    public PlayerView mPlayerView6;
    public PlayerView mPlayerView7;
    public TextView txtVideoTitle3;
    public TextView txtVideoTitle4;
    public TextView txtVideoTitle5;
    public TextView txtVideoTitle6;
    public TextView txtVideoTitle7;
    private ExoPlayer mPlayer1;
    private ExoPlayer mPlayer2;
    public Loader loading1;
    public Loader loading2;
    private float player1Volume = -1.0f;
    private float player2Volume = -1.0f;
    /**
     * These are static, so they outlive any one instance of the activity and stay set between
     * calls to updatePlayerInfo.
     */
    public static ChannelEvent channelEvent1;
    public static ChannelEvent channelEvent;
    public static ChannelDataModel channelDataModel1;
    public static ChannelDataModel channelDataModel;
    private LinearLayout amazonLayout;
    private LinearLayout androidtvLayout;

    public RelativeLayout nfContainer1;
    public RelativeLayout nfContainer2;
    public TextView nfChannelName1;
    public TextView nfChannelName2;
    public TextView nfChannelSubscribed1;
    public TextView nfChannelSubscribed2;
    public String videoChannelID;
    public String videoChannelID1;
    private String videoUrl;
    private String videoUrl1;
    public SubscriptionModel subscriptionModel;

    /**
     * Opens the full player for preview 1 and stores 1 as PLAYER_PREF first. The not-subscribed
     * dialog does not end the method, so the flow below still runs after it is shown.
     */
    private void player1DoubleClick() {
        //store player type
        AppPreferences.savePlayer(activity, "PLAYER_PREF", 1);

        if (channelDataModel1 != null) {
            // The subscribed flag is a string. Only "false", in any case, counts as not
            // subscribed, and any other value is treated as subscribed.
            if (channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                showCommonDialog(getString(R.string.not_subscribed_title), getString(R.string.not_subscribed_msg), null);
            }
        } else {

            // Reached only when no model was set by updatePlayerInfo. Integer.parseInt throws
            // NumberFormatException if videoChannelID is not a decimal integer, and the event is
            // looked up only if the channel is found.
            ChannelDataModel channelDataModel = DbManager.getInstance().getChannelFromId(Integer.parseInt(videoChannelID));
            if (channelDataModel != null) {
                channelDataModel1 = channelDataModel;
                channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(), Calendar.getInstance().getTimeInMillis());
            }
        }

        // With no current EPG event, a placeholder "no broadcasting" event is made for the window
        // DbManager derives from the current time, so the player screen still receives an event.
        if (channelEvent1 == null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            channelEvent1 = MasterActivity.generateNoBroadcastingEvent(activity, DbManager.getStartTime(currentTime), DbManager.getEndTime(currentTime), channelDataModel1.getChannelId());
        }
        // The last argument is the preview number: 1 and 2 here, and 3 to 7 in the five-preview
        // layout.
        if (channelEvent1 != null && channelDataModel1 != null) {
            movieToPlayerScreen(1, 6, channelEvent1, channelDataModel1, 1);
            AppPreferences.savePrefs(activity, "PreviousPlayedChannelId", "" + channelDataModel.getChannelId());
        } else {
            // The exception is built only to be recorded, never thrown. It carries the EPG
            // download state and last sync time so a missing event or channel can be traced to EPG
            // data.
            String msg = "Player1DoubleClicked";
            String epgDownloadStatus = AppPreferences.getPrefs(this, "isEPGDownloaded");
            String lastSyncTime = AppPreferences.getPrefs(this, "EPGLastSyncTimeShow");
            msg = msg + "\n" + "Event=" + channelEvent1;
            msg = msg + "\n" + "Channel=" + channelDataModel;
            msg = msg + "\n" + "EPG Download Status=" + epgDownloadStatus + " lastSyncTime=" + lastSyncTime;
            Exception ex = new Exception(msg);
            ExceptionHandler.recordException(ex);
        }
    }

    /**
     * Same flow as player1DoubleClick for preview 2, using videoChannelID1 and the unsuffixed
     * fields.
     */
    private void player2DoubleClick() {

        //store player type
        AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);

        if (channelDataModel != null) {
            if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                showCommonDialog(getString(R.string.not_subscribed_title), getString(R.string.not_subscribed_msg), null);
            }
        } else {
            Logger.e("Double Clicked -> " + videoChannelID1 + " vs " + channelDataModel);
            // This local shadows the static channelDataModel1, so only the unsuffixed statics are
            // updated in this branch.
            ChannelDataModel channelDataModel1 = DbManager.getInstance().getChannelFromId(Integer.parseInt(videoChannelID1));
            if (channelDataModel1 != null) {
                channelDataModel = channelDataModel1;
                channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
            }
        }

        if (channelEvent == null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            channelEvent = MasterActivity.generateNoBroadcastingEvent(activity, DbManager.getStartTime(currentTime), DbManager.getEndTime(currentTime), channelDataModel.getChannelId());
        }
        if (channelEvent != null && channelDataModel != null) {
            movieToPlayerScreen(1, 6, channelEvent, channelDataModel, 2);
            AppPreferences.savePrefs(activity, "PreviousPlayedChannelId", "" + channelDataModel1.getChannelId());
        } else {
            String msg = "Player2DoubleClicked";
            String epgDownloadStatus = AppPreferences.getPrefs(this, "isEPGDownloaded");
            String lastSyncTime = AppPreferences.getPrefs(this, "EPGLastSyncTimeShow");
            msg = msg + "\n" + "Event=" + channelEvent1;
            msg = msg + "\n" + "Channel=" + channelDataModel;
            msg = msg + "\n" + "EPG Download Status=" + epgDownloadStatus + " lastSyncTime=" + lastSyncTime;
            Exception ex = new Exception(msg);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * On success the model is stored, the header logo is loaded if one is given, and the players
     * are updated. On failure updatePlayerInfoOffline is used instead. When isInitPlayerRequired
     * is false, titles and info are refreshed without starting playback.
     */
    public void getSubscription(final boolean isInitPlayerRequired) {
        apiCallForSubscriptionTvLanding(new SubscriptionTvLandingAPICallBack() {
            @Override
            public void onSuccess(SubscriptionModel response) {
                subscriptionModel = response;

                // An empty logo URL leaves the current logo in place. DiskCacheStrategy.ALL has
                // Glide cache both the source and the transformed image.
                if (!subscriptionModel.getHeader_logo().isEmpty()) {
                    RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                    ImageView actionLogo = findViewById(R.id.actionLogo);
                    ImageLoader.loadImage(activity,
                            subscriptionModel.getHeader_logo(),
                            GenericTransitionOptions.with(R.anim.fade_in),
                            requestOptions,
                            actionLogo);
                }

                updatePlayerInfo(isInitPlayerRequired);

            }

            @Override
            public void onFailure(String message, int code, String failedURL) {
                updatePlayerInfoOffline();

            }
        });
    }


    /**
     * Does nothing without a model or when players is 0. Only 2 and 5 set up previews, and any
     * other non-zero count only rebuilds the playlist. Indexing assumes the first default has at
     * least 2, or 5, channels; otherwise an IndexOutOfBoundsException leaves this method.
     */
    private void updatePlayerInfo(boolean isInitPlayerRequired) {

        if(subscriptionModel == null){
            return;
        }
        if (subscriptionModel.getPlayers() != 0) {
            // The playlist is replaced on every call, so channels from an earlier response do not
            // pile up.
            YFFragment.mPlaylistSubscribe = new PlaylistSubscription();
            for (SubscriptionChannel subscriptionChannel : subscriptionModel.getDefaults().get(0).getChannels()) {
                YFFragment.mPlaylistSubscribe.add(subscriptionChannel);
            }
            if (subscriptionModel.getPlayers() == 2) {
                amazonLayout.setVisibility(View.VISIBLE);
                androidtvLayout.setVisibility(View.GONE);
                //player1
                videoChannelID = subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id();
                videoUrl = subscriptionModel.getDefaults().get(0).getChannels().get(0).getUri();

                try {

                    // If the channel is not known locally, a minimal model is built from the
                    // subscription entry. A parse failure is caught by the inner catch and leaves
                    // a partly filled model; the event lookup still runs.
                    channelDataModel1 = getSelectedChannelDataModel(Integer.parseInt(videoChannelID));
                    try {
                        if (channelDataModel1 == null) {
                            channelDataModel1 = new ChannelDataModel();
                            channelDataModel1.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_num()));
                            channelDataModel1.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id()));
                            channelDataModel1.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(0).getTitle());
                            channelDataModel1.setPlaybackUrl(videoUrl);
                        }
                    } catch (Exception ex) {
                        Logger.e(ex);
                        Logger.e(new Exception("Subscription -> " + subscriptionModel));
                    }

                    channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(),
                            Calendar.getInstance().getTimeInMillis());

                    // With no current event, the title is left unchanged.
                    if (channelDataModel1 != null && channelEvent1 != null) {
                        setVideoTitlePlayer1(channelDataModel1, channelEvent1.getTitle(),
                                channelEvent1.getDescription());
                    }
                } catch (Exception ex) {

                    Logger.e(ex);
                 ExceptionHandler.recordException(new Exception(subscriptionModel + " --> " + ex));
                }

                // The player is initialised first and then stopped and emptied when the channel is
                // not subscribed, so the nfContainer1 overlay shows instead of video. Subscribed
                // channels get their playback URL from the edge cache for the stream data.
                if (isInitPlayerRequired) {
                    initializePlayer(mPlayer1, mPlayerView1, loading1, player1Volume, channelDataModel1.getChannelId(), channelDataModel1.getChannelName());
                    if (channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {

                        nfContainer1.setVisibility(View.VISIBLE);
                        nfChannelName1.setText(channelDataModel1.getChannelName());
                        nfChannelSubscribed1.setText(R.string.not_subscribed_msg);

                        loading1.setVisibility(View.GONE);
                        mPlayer1.stop();
                        mPlayer1.clearMediaItems();
                    } else {
                        StreamDataModel streamDataModel = activity.getStreamData(channelDataModel1.getChannelId());
                        channelDataModel1.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                    }
                }

                //player2
                videoChannelID1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id();
                videoUrl1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getUri();
                try {
                    channelDataModel = getSelectedChannelDataModel(Integer.parseInt(videoChannelID1));
                    try {
                        if (channelDataModel == null) {
                            channelDataModel = new ChannelDataModel();
                            channelDataModel.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_num()));
                            channelDataModel.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id()));
                            channelDataModel.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(1).getTitle());
                            channelDataModel.setPlaybackUrl(videoUrl1);
                        }
                    } catch (Exception ex) {
                        Logger.e(ex);
                    }
                    channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(),
                            Calendar.getInstance().getTimeInMillis());

                    if (channelDataModel != null && channelEvent != null) {
                        setVideoTitlePlayer2(channelDataModel, channelEvent.getTitle(),
                                channelEvent.getDescription());
                    }
                } catch (Exception ex) {
                    Logger.e(ex);
                }

                // Same rule as player 1: initialise first, then stop and show the overlay if the
                // channel is not subscribed.
                if (isInitPlayerRequired) {
                    initializePlayer(mPlayer2, mPlayerView2, loading2, player2Volume, channelDataModel.getChannelId(), channelDataModel.getChannelName());
                    if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {

                        nfContainer2.setVisibility(View.VISIBLE);
                        nfChannelName2.setText(channelDataModel.getChannelName());
                        nfChannelSubscribed2.setText(R.string.not_subscribed_msg);

                        loading2.setVisibility(View.GONE);
                        mPlayer2.stop();
                        mPlayer2.clearMediaItems();
                    } else {
                        StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                        channelDataModel.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                    }
                }

                getSubscriptionInfo(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_num(), Integer.parseInt(videoChannelID1));
                setVolume();

                // A long press does the same as a double click. Returning false leaves the press
                // unconsumed, so the click listener may also receive it.
                mPlayerView1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        player1DoubleClick();
                        return false;
                    }
                });


                // DoubleClick separates single from double taps. A single tap records the channel
                // as last watched, makes player 1 the selected player and shows the EPG grid for
                // that channel.
                mPlayerView1.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View view, int position) {
                        Logger.e("Clicked-> " + channelDataModel1);
                        MasterActivity.storeLastWatchedChannels(activity, channelDataModel1.getChannelId());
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

                mPlayerView2.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View view, int position) {
                        Logger.e("Clicked-> " + channelDataModel);
                        MasterActivity.storeLastWatchedChannels(activity, channelDataModel.getChannelId());
                        AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);
                        showEPGGridAsSelectedPlayer(channelDataModel.getChannelId());
                    }

                    @Override
                    public void onDoubleClick(View view, int position) {
                        player2DoubleClick();
                    }
                }));

                // The info window follows the player stored in PLAYER_PREF. Any value other than 1
                // or 2 shows nothing.
                if (AppPreferences.loadPlayer(activity) == 1) {
                    updateInfoWindow(channelDataModel1, channelEvent1);
                } else if (AppPreferences.loadPlayer(activity) == 2) {
                    updateInfoWindow(channelDataModel, channelEvent);
                }
            } else if (subscriptionModel.getPlayers() == 5) {
                amazonLayout.setVisibility(View.GONE);
                androidtvLayout.setVisibility(View.VISIBLE);
                mPlayerView7.requestFocus();
                // setFocusedByDefault exists only from API 26, so older devices rely on
                // requestFocus alone.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mPlayerView7.setFocusedByDefault(true);
                }


                String videoTitle3 = subscriptionModel.getDefaults().get(0).getChannels().get(0).getTitle();
                String videoTitle4 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getTitle();
                String videoTitle5 = subscriptionModel.getDefaults().get(0).getChannels().get(2).getTitle();
                String videoTitle6 = subscriptionModel.getDefaults().get(0).getChannels().get(3).getTitle();
                String videoTitle7 = subscriptionModel.getDefaults().get(0).getChannels().get(4).getTitle();

                txtVideoTitle3.setText(videoTitle3);
                txtVideoTitle4.setText(videoTitle4);
                txtVideoTitle5.setText(videoTitle5);
                txtVideoTitle6.setText(videoTitle6);
                txtVideoTitle7.setText(videoTitle7);

                String videoUrl3 = subscriptionModel.getDefaults().get(0).getChannels().get(0).getUri();
                String videoUrl4 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getUri();
                String videoUrl5 = subscriptionModel.getDefaults().get(0).getChannels().get(2).getUri();
                String videoUrl6 = subscriptionModel.getDefaults().get(0).getChannels().get(3).getUri();
                String videoUrl7 = subscriptionModel.getDefaults().get(0).getChannels().get(4).getUri();

                initializePlayer3(videoUrl3);
                initializePlayer4(videoUrl4);
                initializePlayer5(videoUrl5);
                initializePlayer6(videoUrl6);
                initializePlayer7(videoUrl7);

                setVolumeATV();

                //a click on a preview opens the player screen for that player
                mPlayerView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No channel or event is passed for these previews. The first argument
                        // runs from 2 to 6 and the last from 3 to 7, following the preview number.
                        movieToPlayerScreen(2, 4, null, null, 3);
                    }
                });

                mPlayerView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        movieToPlayerScreen(3, 4, null, null, 4);
                    }
                });

                mPlayerView5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        movieToPlayerScreen(4, 4, null, null, 5);
                    }
                });

                mPlayerView6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        movieToPlayerScreen(5, 4, null, null, 6);
                    }
                });

                mPlayerView7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        movieToPlayerScreen(6, 4, null, null, 7);
                    }
                });
            }
        }
    }



}
