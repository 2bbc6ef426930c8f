package com.welvetro.access.activities;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.ChannelEventCredit;
import com.welvetro.access.model.epg.ChannelInfo;
import com.welvetro.access.preference.AppPreferences;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Screen that hosts up to seven players and an EPG grid. It keeps one channel/event pair per
 * selectable player. AppPreferences.loadPlayer value 1 uses the pair with suffix 1, and value 2
 * uses the unsuffixed pair.
 */
public class SubscriptionActivity extends MasterActivity {

    /**
     * Static, so this pair outlives the activity instance and is still set on the next onResume.
     */
    public static ChannelEvent channelEvent = null;
    public static ChannelDataModel channelDataModel = null;

    public static ChannelEvent channelEvent1 = null;
    public static ChannelDataModel channelDataModel1 = null;

    /**
     * When false, onResume skips the EPG refresh, the channel reload, the focus observer and the
     * clock. It is set back to true at the end of every onResume.
     */
    public static boolean isRequiredToPause = true;
    /**
     * While true, updateInfoWindow returns before changing anything.
     */
    public static boolean isPause = false;

    public PlayerView mPlayerView1;
    public PlayerView mPlayerView2;
    public PlayerView mPlayerView3;
    public PlayerView mPlayerView4;
    public PlayerView mPlayerView5;
    public PlayerView mPlayerView6;
    public PlayerView mPlayerView7;

    private ExoPlayer mPlayer1;
    private ExoPlayer mPlayer2;
    private ExoPlayer mPlayer3;
    private ExoPlayer mPlayer4;
    private ExoPlayer mPlayer5;
    private ExoPlayer mPlayer6;
    private ExoPlayer mPlayer7;

    private TextView currentTime;
    public TextView txtChannelTitle;
    public TextView txtChannelDescription;
    public TextView txtChannelGenre;
    public TextView txtChannelCast;
    public TextView txtChannelWTVE;
    public TextView txtProgramTime;
    public TextView txtChannelInfo;
    public ImageView imgChannelLogo;
    public ImageView eventPoster;

    protected EPGHelper epgHelper;

    private final Runnable mUpdateClockTask = this::getCurrentDateTime;
    private ScheduledExecutorService scheduledExecutorService = null;

    private ChannelEvent currentEvent = null;
    private int currentEventIndex = -1;
    private boolean isgetSubscriptionChannelCalled = false;

    public enum VolumeState {
        ON, OFF
    }

    /**
     * Each player is released in its own try block, so one failure does not keep the rest from
     * being released. Players 3 to 7 are set to null only when ExoPlayUtils.releasePlayer reports
     * success. Otherwise they are paused and stopped but kept, so a later call tries again.
     */
    private void releasePlayer() {
        try {
            if (mPlayer1 != null) {
                releasePlayer1();
                // Paint the surface black so the last decoded frame is not left on screen.
                clearOldFrame(mPlayerView1);
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.handleException(e);
        }

        try {
            if (mPlayer2 != null) {
                releasePlayer2();
                clearOldFrame(mPlayerView2);
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.handleException(e);
        }
        Logger.e("Player: Release both player in subscription landing");

        try {
            if (mPlayer3 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer3, mPlayerView3);
                if (result) {
                    mPlayer3.release();
                    mPlayer3 = null;
                    mPlayerView3.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 3 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player3 is not released properly =>" + mPlayer3));
                    if (mPlayer3 != null) {
                        try {
                            mPlayer3.pause();
                            mPlayer3.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayer4 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer4, mPlayerView4);
                if (result) {
                    mPlayer4.release();
                    mPlayer4 = null;
                    mPlayerView4.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 4 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player4 is not released properly =>" + mPlayer4));
                    if (mPlayer4 != null) {
                        try {
                            mPlayer4.pause();
                            mPlayer4.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayer5 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer5, mPlayerView5);
                if (result) {
                    mPlayer5.release();
                    mPlayer5 = null;
                    mPlayerView5.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 5 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player1 is not released properly =>" + mPlayer5));
                    if (mPlayer5 != null) {
                        try {
                            mPlayer5.pause();
                            mPlayer5.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayer6 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer6, mPlayerView6);
                if (result) {
                    mPlayer6.release();
                    mPlayer6 = null;
                    mPlayerView6.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 6 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player6 is not released properly =>" + mPlayer6));
                    if (mPlayer6 != null) {
                        try {
                            mPlayer6.pause();
                            mPlayer6.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayer7 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer7, mPlayerView7);
                if (result) {
                    mPlayer7.release();
                    mPlayer7 = null;
                    mPlayerView7.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 7 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player7 is not released properly =>" + mPlayer7));
                    if (mPlayer7 != null) {
                        try {
                            mPlayer7.pause();
                            mPlayer7.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);

        }
    }

    /**
     * Views are cleared independently, so one failure does not keep the rest from being cleared.
     */
    public void removeAllPlayerViews() {
        try {
            if (mPlayerView1 != null) {
                mPlayerView1.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView2 != null) {
                mPlayerView2.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView3 != null) {
                mPlayerView3.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView4 != null) {
                mPlayerView4.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView5 != null) {
                mPlayerView5.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView6 != null) {
                mPlayerView6.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView7 != null) {
                mPlayerView7.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

    }

    public void setCurrentEventIndex(int index, int channelIndex) {
        currentEventIndex = index;
    }

    /**
     * Times in events are expected as "MM/dd/yyyy HH:mm:ss". A value that fails to parse leaves
     * currentEvent unchanged and leaves the time line as it was.
     */
    public void updateInfoWindow(final ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        DateFormat dateFormat = new SimpleDateFormat("hh:mm a");

        if (isPause) {
            return;
        }

        // With no event, a placeholder covering the current slot from DbManager is shown instead
        // of an empty panel.
        if (channelEvent == null) {
            // No event known: show a placeholder event for the current time slot
            long cTime = Calendar.getInstance().getTimeInMillis();

            long startTime = DbManager.getStartTime(cTime);
            long endTime = DbManager.getEndTime(cTime);

            channelEvent = generateNoBroadcastingEvent(activity, startTime, endTime, (channelDataModel != null) ? channelDataModel.getChannelId() : -1);
            channelEvent.setChannelNumber(channelDataModel.getChannelId());
        }

        try {
            // The start time is parsed only to check its format. A bad value throws before
            // currentEvent is touched.
            srcDf.parse(channelEvent.getProgramstart());
            Date eventEndTime = srcDf.parse(channelEvent.getProgramend());

            // An event that has already ended is not kept as current, and the index goes back to
            // -1.
            if (new Date().after(eventEndTime)) {
                currentEvent = null;
                currentEventIndex = -1;
            } else {
                currentEvent = channelEvent;
                Logger.e("Setting Current Event=" + currentEvent);
            }

        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        if (channelEvent != null) {

            stringDecode(txtChannelTitle, channelEvent.getTitle());
            stringDecode(txtChannelDescription, channelEvent.getDescription());

            // Genre is shown only when the category list is non-empty and its text form is not
            // blank.
            if (channelEvent.getEventCategory().size() > 0 && channelEvent.getEventCategoryString().trim().length() > 0) {
                String genre = channelEvent.getEventCategory().toString().replace(", ", ", ");
                // The list prints as "[a, b]". The character class strips '[', ']' and also '.',
                // so [Drama, Sci.Fi] becomes "Drama, SciFi".
                genre = genre.replaceAll("[\\[.\\]]", "");
                stringDecode(txtChannelGenre, "Genre: " + genre);
                txtChannelGenre.setVisibility(View.VISIBLE);
            } else {
                txtChannelGenre.setVisibility(View.GONE);
            }

            if (channelEvent.getEventCredits().size() > 0) {
                List<String> actorList = new ArrayList<>();
                // Names from every credit are flattened into one cast line.
                for (ChannelEventCredit credit : channelEvent.getEventCredits()) {
                    actorList.addAll(credit.getName());
                }
                String actor = actorList.toString().replace(", ", ", ");
                actor = actor.replaceAll("[\\[.\\]]", "");
                stringDecode(txtChannelCast, "Cast: " + actor);

                txtChannelCast.setVisibility(View.VISIBLE);
            } else {
                txtChannelCast.setVisibility(View.GONE);
            }

            // The on-demand line needs the channel's EPG map id in YFActivity.mAppChannelID and a
            // subscribed value of "true" in any case.
            if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id())) && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                txtChannelWTVE.setText(R.string.on_demand_this_channel);
                txtChannelWTVE.setVisibility(View.VISIBLE);
            } else {
                txtChannelWTVE.setVisibility(View.GONE);
            }

            try {

                Date date1 = srcDf.parse(channelEvent.getProgramstart());
                Date date2 = srcDf.parse(channelEvent.getProgramend());
                SimpleDateFormat df2 = new SimpleDateFormat("EEE MM/dd");
                txtProgramTime.setText(df2.format(date1));

                //milliseconds
                long different = date2.getTime() - date1.getTime();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                long elapsedHours = different / hoursInMilli;
                different = different % hoursInMilli;

                long elapsedMinutes = different / minutesInMilli;
                String timeString = String.format("%2dh %2dm", elapsedHours, elapsedMinutes);

                txtChannelInfo.setText(dateFormat.format(date1) + " - " + dateFormat.format(date2) + " | " + timeString
                        + " | " + channelEvent.getYear());
            } catch (ParseException e) {
                Logger.e(e);
                ExceptionHandler.recordException(e);
            }

            // The logo and the poster share one placeholder and error image and cache all variants
            // on disk.
            RequestOptions requestOption = new RequestOptions()
                    .placeholder(R.drawable.ic_action_bird)
                    .error(R.drawable.ic_action_bird)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // The logo is loaded only when a channel is known. The poster is always requested.
            if (channelDataModel != null) {
                ImageLoader.loadImage(activity, getChannelLogoUrl(channelDataModel), GenericTransitionOptions.with(R.anim.fade_in),
                        requestOption, imgChannelLogo);
            }

            ImageLoader.loadImage(activity, channelEvent.getPoster(), GenericTransitionOptions.with(R.anim.fade_in),
                    requestOption, eventPoster);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.e("SubscriptionActivity " + isRequiredToPause);
        if (isRequiredToPause) {
            long current = Calendar.getInstance().getTimeInMillis();
            long baseTime = EPGHelper.generateStartTime();
            // Minutes since the EPG base time. Example: base 20:00 and now 20:31 gives 31, which
            // is over 30, so the grid is rebuilt.
            int diffInMinute = (int) (((current - baseTime) / 1000) / 60);
            Logger.e("SubscriptionActivity OnResume scrollingDistance=" + diffInMinute);

            if (diffInMinute > 30 && epgHelper != null) {
                epgHelper.updateEPGGrid();
            }

            isPause = false;

            try {
                // Pending channel info is applied to the selected player's pair only. It is then
                // cleared, so a later resume does not apply it again.
                ChannelInfo channelInfo = DataUtils.getInstance().getChannelInfoMutableLiveData();
                if (channelInfo != null) {
                    if (AppPreferences.loadPlayer(activity) == 1) {
                        channelEvent1 = channelInfo.getChannelEvent();
                        channelDataModel1 = channelInfo.getChannelDataModel();
                        updateInfoWindow(channelDataModel1, channelEvent1);
                    } else if (AppPreferences.loadPlayer(activity) == 2) {
                        channelEvent = channelInfo.getChannelEvent();
                        channelDataModel = channelInfo.getChannelDataModel();
                        updateInfoWindow(channelDataModel, channelEvent);
                    }

                    DataUtils.getInstance().setChannelInfo(null);
                    updatePlayerInfoOffline();
                }

                // Reset before one of the loads below runs again.
                isgetSubscriptionChannelCalled = false;
                Logger.e("SubscriptionActivity " + "channelDataModel=" + channelDataModel + ", channelEvent=" + channelEvent +
                        ", channelDataModel1=" + channelDataModel1 + ", channelEvent1=" + channelEvent1);
                // Only when both pairs are fully known is the selected player's channel reloaded
                // alone. Any missing part falls back to loading the full subscription.
                if (channelDataModel != null && channelEvent != null &&
                        channelDataModel1 != null && channelEvent1 != null) {
                    if (AppPreferences.loadPlayer(activity) == 1) {
                        Logger.e("SubscriptionActivity " + "getSubscriptionChannels() channelDataModel1=" + channelDataModel1 +
                                ", channelEvent1=" + channelEvent1);
                        getSubscriptionChannels(channelDataModel1);
                    } else if (AppPreferences.loadPlayer(activity) == 2) {
                        Logger.e("SubscriptionActivity " + "getSubscriptionChannels() channelDataModel=" + channelDataModel +
                                ", channelEvent=" + channelEvent);
                        getSubscriptionChannels(channelDataModel);
                    }
                } else {
                    Logger.e("SubscriptionActivity " + "getSubscription()");
                    getSubscription(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(e);
            }

            // Bound to this activity's lifecycle. A null or -1 focus is ignored. A missing filter
            // status counts as false, which resets focus instead of showing a filtered grid.
            DataUtils.getInstance().getFocusedChannel().observe(this,

                    integer -> {
                        try {
                            Logger.e("EPG Focus---> getFocusedChannel()" + integer);
                            if (integer == null || integer == -1)
                                return;

                            boolean filter = false;
                            if (DataUtils.getInstance().getFilterStatus().getValue() != null)
                                filter = DataUtils.getInstance().getFilterStatus().getValue();

                            Logger.e("EPG Focus---> getFocusedChannel()" + filter);
                            if (filter) {
                                epgHelper.showEPGGrid(true, integer);
                            } else {
                                epgHelper.resetEPGFocus(integer);
                            }

                        } catch (Exception e) {
                            Logger.e(e);
                            ExceptionHandler.recordException(e);
                        }
                    });

            // Draw the clock at once, because the scheduled task first runs after a 1 s delay.
            getCurrentDateTime();
            startHandler();
        }

        // Runs on every resume, even when the refresh block above is skipped.
        startWatchHandler();

        // Re-arm the refresh for the next resume unless something clears it before then.
        isRequiredToPause = true;
        isPause = false;
    }

    private void startHandler() {
        // The single-thread executor is created once and reused across calls.
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        scheduledExecutorService.scheduleWithFixedDelay(mUpdateClockTask, 1, 1, TimeUnit.SECONDS);

        if (epgHelper != null)
            epgHelper.startHandler();
    }

    private void showEPGGridAsSelectedPlayer(int channelNum) {
        Logger.e("EPG Focus---> showEPGGridAsSelectedPlayer()" + channelNum);
        try {
            // Highlight before moving the grid, so both show the same player.
            highlightSelectedPlayer();
            epgHelper.showEPGGridAsSelectedPlayer(channelNum);

        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    /**
     * Falls back to the first stored channel when the id is not found or the lookup throws.
     * Returns null only when the database holds no channels.
     */
    private ChannelDataModel getSelectedChannelDataModel(int channelId) {
        try {
            ChannelDataModel channelDataModel = DbManager.getInstance().getChannelFromId(channelId);
            if (channelDataModel != null) {
                return channelDataModel;
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        ArrayList<ChannelDataModel> channelDataModelList = (ArrayList<ChannelDataModel>) DbManager.getInstance().getAllChannels();
        if (channelDataModelList.size() > 0) {
            return channelDataModelList.get(0);
        }
        return null;
    }

    @Override
    public void handleOnBackPressed() {
        // Players are released and views cleared before leaving. The shared DataUtils state is
        // reset, so LiveTVActivity does not inherit this screen's channel, info or filter.
        releasePlayer();
        removeAllPlayerViews();
        DataUtils.getInstance().setChannelInfo(null);
        DataUtils.getInstance().setChannelDataModel(-1);
        DataUtils.getInstance().setFilterStatus(false);
        Intent intent = new Intent(this, LiveTVActivity.class);
        intent.putExtra("MODE", 1);
        startActivity(intent);
        finishSubscriptionActivity();
    }

    // Rounds the given time up to the next half hour
    private long generateResetTime(long date) {
        // Worked examples: 10:10 becomes 10:30, 10:00 becomes 10:30, and 10:30 or 10:45 become
        // 11:00. Seconds and milliseconds are kept as they are.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int min = calendar.get(Calendar.MINUTE);
        if (min >= 30 && min <= 59) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar.set(Calendar.MINUTE, 30);
        }
        return calendar.getTimeInMillis();
    }

    private void clearOldFrame(PlayerView mPlayerView) {
        mPlayerView.getVideoSurfaceView().setBackgroundColor(Color.parseColor("#000000"));
    }

    private void resetFrame(PlayerView mPlayerView) {
        // Undoes clearOldFrame so the video shows through the surface again.
        mPlayerView.getVideoSurfaceView().setBackgroundColor(Color.TRANSPARENT);
    }
}
