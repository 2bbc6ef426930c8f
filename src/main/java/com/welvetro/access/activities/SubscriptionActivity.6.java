package com.welvetro.access.activities;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.R;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.preference.AppPreferences;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Drives up to seven players. Players 1 and 2 take channel changes through updateChannel and may
 * be null. Players 3 to 7 are built by initializePlayer3 to initializePlayer7.
 */
public class SubscriptionActivity extends MasterActivity {

    private ExoPlayer mPlayer1, mPlayer2, mPlayer3, mPlayer4, mPlayer5, mPlayer6, mPlayer7;
    public PlayerView mPlayerView3, mPlayerView4, mPlayerView5, mPlayerView6, mPlayerView7;
    private DefaultTrackSelector mTrackSelector;
    private ExoPlayUtils exoPlayUtils;
    protected EPGHelper epgHelper;
    private String videoUrl, videoUrl1;
    private TextView currentTime;
    public static ChannelDataModel channelDataModel, channelDataModel1;
    public static ChannelEvent channelEvent, channelEvent1;
    public String videoChannelID, videoChannelID1;
    public enum VolumeState {ON, OFF}

    public RelativeLayout nfContainer1, nfContainer2;
    public TextView txtVideoTitle1, nfChannelName1, nfChannelSubscribed1,
            txtVideoTitle2, nfChannelName2, nfChannelSubscribed2;

    public Loader loading1, loading2, loading3, loading4, loading5, loading6, loading7;

    private void initializePlayer3(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        // Every initializePlayer call overwrites this field. It always holds the selector of the
        // most recently built player.
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // With a 5000 ms release timeout, release() blocks for at most 5 s while the playback
        // thread shuts down.
        mPlayer3 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(5000)
                .build();

        // The view must be attached before playback starts so the first frames have a surface.
        mPlayerView3.setPlayer(mPlayer3);

        // This is safe here only because mPlayer3 was assigned just above; setPlayPause does not
        // null-check it.
        setPlayPause(true, 3);
        // Attach the listener right after building, so the loader follows the first buffering
        // state.
        executeListener(3);
    }

    private void initializePlayer4(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer4 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(5000)
                .build();

        mPlayerView4.setPlayer(mPlayer4);

        setPlayPause(true, 4);
        executeListener(4);
    }

    private void initializePlayer5(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer5 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(5000)
                .build();

        mPlayerView5.setPlayer(mPlayer5);

        setPlayPause(true, 5);
        executeListener(5);
    }

    private void initializePlayer6(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer6 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(5000)
                .build();

        mPlayerView6.setPlayer(mPlayer6);

        setPlayPause(true, 6);
        executeListener(6);
    }

    private void initializePlayer7(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer7 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(5000)
                .build();

        mPlayerView7.setPlayer(mPlayer7);

        setPlayPause(true, 7);
        executeListener(7);
    }

    /**
     * Players 1 and 2 are null-checked, but players 3 to 7 are not. Call this for p between 3 and
     * 7 only after that player is built. Any p outside 1 to 7 does nothing.
     */
    public void setPlayPause(boolean toPlay, int p) {
        if(p == 1 && mPlayer1 != null) {
            mPlayer1.setPlayWhenReady(toPlay);
            mPlayer1.getPlaybackState();
        }
        if(p == 2 && mPlayer2 != null) {
            mPlayer2.setPlayWhenReady(toPlay);
            mPlayer2.getPlaybackState();
        }
        if(p == 3) {
            mPlayer3.setPlayWhenReady(toPlay);
            mPlayer3.getPlaybackState();
        }
        if(p == 4) {
            mPlayer4.setPlayWhenReady(toPlay);
            mPlayer4.getPlaybackState();
        }
        if(p == 5) {
            mPlayer5.setPlayWhenReady(toPlay);
            mPlayer5.getPlaybackState();
        }
        if(p == 6) {
            mPlayer6.setPlayWhenReady(toPlay);
            mPlayer6.getPlaybackState();
        }
        if(p == 7) {
            mPlayer7.setPlayWhenReady(toPlay);
            mPlayer7.getPlaybackState();
        }
    }

    // Shows the player's loader while buffering or ended, hides it when ready.
    private void executeListener(int l) {
        // Each branch pairs player N with loaderN. Both must be non-null before this is called.
        if(l == 3) {
            mPlayer3.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    // STATE_IDLE changes nothing, so the loader keeps its last visibility.
                    if (state == Player.STATE_BUFFERING) {
                        loading3.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading3.setVisibility(View.INVISIBLE);
                    }
                    // An ended live stream shows the loader again, as if it were waiting for data.
                    if (state == Player.STATE_ENDED) {
                        loading3.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 4) {
            mPlayer4.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading4.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading4.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading4.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 5) {
            mPlayer5.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading5.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading5.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading5.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 6) {
            mPlayer6.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading6.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading6.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading6.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 7) {
            mPlayer7.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading7.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading7.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading7.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void setVideoTitlePlayer1(ChannelDataModel model, String title, String description) {
        // The text is posted to the UI thread, so the title setters can be called from any thread.
        // Example: channel 12 "News", event "Live" gives "12 | News | Live".
        runOnUiThread(() -> stringDecode(txtVideoTitle1,  model.getChannelNumber() + " | " + model.getChannelName() + " | " + title));
    }

    private void setVideoTitlePlayer2(ChannelDataModel model, String title, String description) {
        runOnUiThread(() -> stringDecode(txtVideoTitle2, model.getChannelNumber() + " | " + model.getChannelName() + " | " + title));
    }

    public void updateChannel(int player, ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        Logger.e("updateChannel->player="+player+", channel="+channelDataModel +", event="+channelEvent);
        if (player == 1) {
            // These fields are static. Switching channels in one activity instance changes what
            // every instance reads.
            channelDataModel1 = channelDataModel;
            // channelEvent must be non-null. Its title is read right away, on both the subscribed
            // and the unsubscribed path.
            this.channelEvent1 = channelEvent;
            videoChannelID = "" + channelDataModel.getChannel_id();
            setVideoTitlePlayer1(channelDataModel1,this.channelEvent1.getTitle(), this.channelEvent1 .getDescription());
            // The old stream is stopped and cleared before the subscription check. Without this, a
            // channel without a subscription would keep playing the previous stream behind the
            // overlay.
            if (mPlayer1 != null) {
                mPlayer1.stop();
                mPlayer1.clearMediaItems();
            }
            // Only a case-insensitive "false" shows the not-subscribed overlay. Any other value
            // plays the stream. A null value throws here, after the title has already been set.
            if(channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                nfContainer1.setVisibility(View.VISIBLE);
                nfChannelName1.setText(channelDataModel1.getChannelName());
                nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                loading1.setVisibility(View.GONE);
            } else {
                nfContainer1.setVisibility(View.GONE);
                setVolumeControl(VolumeState.ON, 1);
                setVolumeControl(VolumeState.OFF, 2);
                // Player 1 gets the audio and player 2 is muted before the new source loads. The
                // saved player preference is left unchanged on this path.
                StreamDataModel streamDataModel = activity.getStreamData(channelDataModel1.getChannelId());
                channelDataModel1.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                videoUrl = getEdgeCacheUrl(streamDataModel);
                Logger.e("Update Channel on Player#1: " + streamDataModel);
                MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel1.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
                if (mPlayer1 != null) {
                    mPlayer1.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
                    mPlayer1.setPlayWhenReady(true);
                    mPlayer1.prepare();
                }

            }
            // This runs on both paths, so EPG state is updated even for unsubscribed channels. The
            // player number passed is the saved preference, not the player argument.
            StreamDataModel streamDataModel = getStreamData(channelDataModel1.getChannelId());
            epgHelper.updateChannels(String.valueOf(channelDataModel1.getChannelId()), getEdgeCacheUrl(streamDataModel), String.valueOf(AppPreferences.loadPlayer(activity)), channelDataModel1.getChannelName(), String.valueOf(channelDataModel1.getChannelNumber()));
        } else if (player == 2) {
            // Player 2 writes the unnumbered static fields. Player 1 writes the ones ending in 1.
            this.channelDataModel = channelDataModel;
            this.channelEvent = channelEvent;
            videoChannelID1 = "" + channelDataModel.getChannel_id();
            setVideoTitlePlayer2(this.channelDataModel, this.channelEvent.getTitle(), this.channelEvent.getDescription());
            if (mPlayer2 != null) {
                mPlayer2.stop();
                mPlayer2.clearMediaItems();
            }
            // The same subscription rule as player 1 applies: only a case-insensitive "false"
            // blocks playback.
            if(channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                nfContainer2.setVisibility(View.VISIBLE);
                nfChannelName2.setText(channelDataModel.getChannelName());
                nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                loading2.setVisibility(View.GONE);
            } else {
                nfContainer2.setVisibility(View.GONE);
                StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                channelDataModel.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                videoUrl1 = getEdgeCacheUrl(streamDataModel);
                Logger.e("Update Channel on Player#2: " + streamDataModel);
                MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
                // A null player still gets its titles, overlay, URL fields and EPG update. Only
                // playback is skipped.
                if (mPlayer2 != null) {
                    mPlayer2.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
                    mPlayer2.setPlayWhenReady(true);
                    mPlayer2.prepare();
                }

                // Audio moves to player 2 only after its source is prepared. Player 2 is then
                // saved as PLAYER_PREF, and the update call below reads that value back.
                setVolumeControl(VolumeState.ON, 2);
                setVolumeControl(VolumeState.OFF, 1);
                AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);
            }
            StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());
            updateChannels(String.valueOf(channelDataModel.getChannelId()), getEdgeCacheUrl(streamDataModel), String.valueOf(AppPreferences.loadPlayer(activity)), channelDataModel.getChannelName(), String.valueOf(channelDataModel.getChannelNumber()));
        }
    }

    private void getCurrentDateTime() {
        final Calendar c = Calendar.getInstance();
        // "hh:mm a" is 12-hour time. 14:05 becomes "02:05 PM", with the AM/PM marker taken from
        // the default locale.
        DateFormat sdf = new SimpleDateFormat("hh:mm a");
        final String strDate = sdf.format(c.getTime());
        // Formatting happens on the calling thread, and only the setText call is posted to the UI
        // thread.
        runOnUiThread(() -> currentTime.setText(strDate));
    }

}
