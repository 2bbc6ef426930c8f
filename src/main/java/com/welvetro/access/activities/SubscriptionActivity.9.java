package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.R;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.StillWatchFeatureHelper;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import java.util.Calendar;

/**
 * This activity shows two player panels, each with its own player, overlay, name, subscription
 * text and loader.
 */
public class SubscriptionActivity extends MasterActivity {
    public static boolean isPause = false, isRequiredToPause = true;
    /**
     * These are static, so they are shared by every instance. Panel 1 follows channelDataModel1
     * and panel 2 follows channelDataModel.
     */
    public static ChannelDataModel channelDataModel, channelDataModel1;
    public PlayerView mPlayerView1, mPlayerView2;
    public TextView nfChannelName1, nfChannelName2;
    public TextView nfChannelSubscribed1, nfChannelSubscribed2;
    public RelativeLayout nfContainer1, nfContainer2;
    public Loader loading1, loading2;
    protected EPGHelper epgHelper;
    private final StillWatchFeatureHelper watchFeatureHelper = new StillWatchFeatureHelper(this);
    private ExoPlayer mPlayer1, mPlayer2;
    private String videoUrl, videoUrl1;
    private boolean is4HoursEPGDownloaded = false;
    private float player1Volume = -1, player2Volume = -1;
    private ChannelEvent currentEvent = null;

    /**
     * Handles screen-off, player pause and EPG update broadcasts and refreshes both player panels.
     */
    public class EPGDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("Received =>" + intent.getAction() + "currentActivity=" + MyApplication.getCurrentActivityName());
            // When the screen turns off, any open still-watching dialog is closed before the
            // players are released.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                if (watchFeatureHelper != null) {
                    watchFeatureHelper.closeDialog();
                }
                releasePlayer();
            } else if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                watchFeatureHelper.stopHandlers();
                isRequiredToPause = true;
                isPause = true;
                releasePlayer();
            } else if (intent.getAction().equals("ACTION_EPG_CHANGED")) {
                try {
                    // A result other than success shows the message and returns, so neither panel
                    // nor the grid is touched. A missing result extra throws and is only logged by
                    // the outermost catch.
                    if (!intent.getStringExtra("result").equals("success")) {
                        activity.showMessageToUser(intent.getStringExtra("message"));
                        return;
                    }
                    try {
                        if (channelDataModel1 != null) {
                            ChannelDataModel newChannelDataModel = DbManager.getInstance().getChannelFromId(channelDataModel1.getChannelId());
                            // A channel the database no longer returns is treated as unsubscribed.
                            // The overlay is shown and the player is stopped with its items
                            // cleared.
                            if (newChannelDataModel == null) {
                                channelDataModel1.setSubscribed("false");
                                nfContainer1.setVisibility(View.VISIBLE);
                                nfChannelName1.setText(channelDataModel1.getChannelName());
                                nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                loading1.setVisibility(View.GONE);
                                mPlayer1.stop();
                                mPlayer1.clearMediaItems();
                            } else {
                                StreamDataModel newStreamData = activity.getStreamData(channelDataModel1.getChannelId());
                                Logger.e("TopNav > Subscription > Player 1 > EPG Update Received -> Old Value " + channelDataModel1 + " New Value={" + newChannelDataModel + " Stream Data=" + newStreamData + "}");
                                // Only an unchanged subscribed flag and an unchanged stream URL
                                // leave playback alone. In that case just the title is refreshed;
                                // any difference in either value restarts or blocks the panel.
                                if (newChannelDataModel.getSubscribed().equals(channelDataModel1.getSubscribed()) && newStreamData.getStream_url().equals(channelDataModel1.getPlaybackUrl())) {
                                    try {
                                        ChannelEvent currentEvent = DbManager.getInstance().getCurrentEvent(newChannelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        Logger.e("TopNav > Subscription > Player 1 > EPG Update Received ->New Value=" + currentEvent);
                                        // A null event throws here and is caught just below, which
                                        // leaves the current title unchanged. Only a positive
                                        // event id updates the title.
                                        if (currentEvent.getEventId() > 0) {
                                            Logger.e("TopNav > Subscription > Player 1 > EPG Update Received Showing updated event ->New Value=" + currentEvent);
                                            setVideoTitlePlayer1(newChannelDataModel, currentEvent.getTitle(), currentEvent.getDescription());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                } else {
                                    try {
                                        // The static model is replaced before the subscribed
                                        // check. Later broadcasts then compare against these new
                                        // values even if setup below fails.
                                        channelDataModel1 = newChannelDataModel;
                                        videoUrl = getEdgeCacheUrl(newStreamData);
                                        if (channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                                            nfContainer1.setVisibility(View.VISIBLE);
                                            nfChannelName1.setText(channelDataModel1.getChannelName());
                                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                            loading1.setVisibility(View.GONE);
                                            mPlayer1.stop();
                                            mPlayer1.clearMediaItems();
                                        } else {
                                            nfContainer1.setVisibility(View.GONE);
                                            nfChannelName1.setText("");
                                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                            loading1.setVisibility(View.VISIBLE);
                                            // The old stream is stopped and cleared before the
                                            // playback URL is replaced and the player is
                                            // re-initialised with this panel's own stored volume.
                                            mPlayer1.stop();
                                            mPlayer1.clearMediaItems();
                                            channelDataModel1.setPlayback_url(getEdgeCacheUrl(newStreamData));
                                            initializePlayer(mPlayer1, mPlayerView1, loading1, player1Volume, channelDataModel1.getChannelId(), channelDataModel1.getChannelName());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                }
                            }
                        }
                        // Panel 2 repeats the panel 1 rules for channelDataModel and mPlayer2. An
                        // exception from the lookup for panel 1 skips this block and the grid
                        // refresh.
                        if (channelDataModel != null) {
                            ChannelDataModel newChannelDataModel = DbManager.getInstance().getChannelFromId(channelDataModel.getChannelId());
                            if (newChannelDataModel == null) {
                                channelDataModel.setSubscribed("false");
                                nfContainer2.setVisibility(View.VISIBLE);
                                nfChannelName2.setText(channelDataModel.getChannelName());
                                nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                loading2.setVisibility(View.GONE);
                                mPlayer2.stop();
                                mPlayer2.clearMediaItems();
                            } else {
                                StreamDataModel newStreamData = activity.getStreamData(channelDataModel.getChannelId());
                                Logger.e("TopNav > Subscription > Player 2 > EPG Update Received -> Old Value " + channelDataModel + " New Value={" + newChannelDataModel + " Stream Data=" + newStreamData + "}");
                                if (newChannelDataModel.getSubscribed().equals(channelDataModel.getSubscribed()) && newStreamData.getStream_url().equals(channelDataModel.getPlaybackUrl())) {
                                    try {
                                        ChannelEvent currentEvent = DbManager.getInstance().getCurrentEvent(newChannelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        Logger.e("TopNav > Subscription > Player 2 > EPG Update Received ->New Value=" + currentEvent);
                                        if (currentEvent.getEventId() > 0) {
                                            Logger.e("TopNav > Subscription > Player 2 > EPG Update Received Showing updated event ->New Value=" + currentEvent);
                                            setVideoTitlePlayer2(newChannelDataModel, currentEvent.getTitle(), currentEvent.getDescription());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                } else {
                                    try {
                                        channelDataModel = newChannelDataModel;
                                        videoUrl1 = getEdgeCacheUrl(newStreamData);
                                        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                                            nfContainer2.setVisibility(View.VISIBLE);
                                            nfChannelName2.setText(channelDataModel.getChannelName());
                                            nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                            loading2.setVisibility(View.GONE);
                                            mPlayer2.stop();
                                            mPlayer2.clearMediaItems();
                                        } else {
                                            nfContainer2.setVisibility(View.GONE);
                                            nfChannelName2.setText("");
                                            nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                            loading2.setVisibility(View.VISIBLE);
                                            mPlayer2.stop();
                                            mPlayer2.clearMediaItems();
                                            channelDataModel.setPlayback_url(getEdgeCacheUrl(newStreamData));
                                            initializePlayer(mPlayer2, mPlayerView2, loading2, player2Volume, channelDataModel.getChannelId(), channelDataModel.getChannelName());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                }
                            }
                        }
                        // The grid refresh has its own try, so its failure is only logged and does
                        // not reach the exception recorder.
                        try {
                            Logger.e(intent.getAction() + " SubscriptionActivity Updating EPG");
                            // The flag falls back to false when the extra is absent. It is stored
                            // and pushed to the helper before the grid is redrawn.
                            is4HoursEPGDownloaded = intent.getBooleanExtra("is4HoursEPGDownloaded", false);
                            epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
                            // This reads the activity-level currentEvent field, not the locals
                            // declared in the panel branches. When that field is null, -1 is
                            // passed as the channel id.
                            epgHelper.showEPGGrid(false, currentEvent != null ? currentEvent.getChannelId() : -1);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    } catch (Exception e) {
                        // Failures thrown outside the inner try blocks are recorded instead of
                        // only being logged.
                        ExceptionHandler.recordException(e);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }
    }
}
