/*
 * Drives a TV program guide: a timebar of half-hour slots, a vertical grid of channel rows loaded
 * from the local database, and a "now" timeline marker laid over them. showEPGGrid and
 * updateEPGGrid reset the shared slot state and call getTimebar, which computes slots on a worker
 * thread and then, on the main thread, attaches the timebar adapter and a scroll listener that
 * appends a day of slots and events to every row when the user nears the end. fillChannel then
 * builds the ChannelAdapter, and resetEPGFocus, jumpToSelectedChannel or refreshCarousal move
 * focus, arming CustomScrollListener when the target row is not yet laid out. startHandler runs
 * mUpdateEPG every 5 seconds to redraw the timeline, move focus past an ended program and rebuild
 * the grid once a half hour has passed. State is shared through the static startingTime and
 * endingTime and ChannelAdapter's static row list and scroll offset.
 */
package com.welvetro.access;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.adapter.ChannelAdapter;
import com.welvetro.access.adapter.ChannelProgramAdapter;
import com.welvetro.access.adapter.TimebarAdapter;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

/**
 * Registered as the channel listener of each ChannelAdapter built in fillChannel, so the adapter
 * can ask this helper to expand the player or to wrap focus around the channel list.
 */
public class EPGHelper implements ChannelProgramAdapter.ChannelListener {


    /**
     * Rebuilt in fillChannel from the same channel list that is handed to the ChannelAdapter.
     */
    public PlaylistChannel playlistChannel;
    /**
     * Static, so every instance shares them. startingTime is the first slot's start in millis and
     * is set only while it is 0, which is why each rebuild zeroes it first; endingTime is the end
     * of the slot range, a half-hour boundary or a 23:59:59 day end, and moves forward each time
     * the timebar is extended.
     */
    public static long startingTime = 0, endingTime = 0;
    /**
     * Slot start times in millis, ascending and 30 minutes apart. getTimebar fills it on a worker
     * thread and the timebar scroll listener appends to it on the main thread; rebuilds clear it
     * first.
     */
    public ArrayList<Long> timeSlot = new ArrayList<>();
    private MasterActivity activity;
    private RecyclerView hgvSmallTimebar;
    private final VerticalGridView rcvSmallGuide;
    private final View guideProgressView;
    EPGListener epgListener;
    private View guideContainer;
    public View verticalTimeLine;
    public View horizontalTimeLine;
    public View diamondViewTimeLine;
    private CustomScrollListener customScrollListener;
    private ChannelAdapter channelAdapter;
    /**
     * Set through setCurrentEvent and cleared by updateEPGGrid; while null the timebar never loads
     * more slots and mUpdateEPG never moves focus.
     */
    private ChannelEvent currentEvent = null;
    /**
     * -1 means no current event; mUpdateEPG acts only when this is not -1 and currentEvent is set.
     */
    private int currentEventIndex = -1;
    /**
     * Pixel sizes read from resources in the constructor and replaceable through the setters. They
     * are passed to the ChannelAdapter when fillChannel builds it, so a change made afterwards
     * reaches the rows only on the next fillChannel, but reaches drawTimeline at once.
     */
    private int channelWidth, eventWidth, channelHeight, logoHeight;
    /**
     * Selects the first window: when true, four hours from the current half hour; when false, the
     * rest of the day, or through the next day if under six hours remain.
     */
    private boolean is4HoursEPGDownloaded = false;
    /**
     * Lets the first extension after a four-hour window run only once per build: it fills up to
     * the end of the day, and later extensions add whole days.
     */
    private boolean isCurrentDayLoadingDone = false;
    /**
     * Set at the end of updateEPGGrid and consumed by the one-shot layout listener it registers,
     * which then refills ChannelAdapter.mHorizontalGridList.
     */
    private boolean isFillHorizontalGridList = false;
    /**
     * Created on the first startHandler call and recreated when it has been shut down.
     */
    private ScheduledExecutorService scheduledExecutorService = null;

    private ScheduledFuture<?> scheduleEPGUpdate = null;
    private String eventFontSize = "";


    /**
     * rootView must hold the views with ids verticalTimeLine, horizontalTimeLine and
     * diamondTimeLine; a missing one leaves a null field that drawTimeline and resetTimeLine later
     * dereference.
     */
    public EPGHelper(MasterActivity activity, RecyclerView hgvSmallTimebar, VerticalGridView rcvSmallGuide, View rootView, View guideProgressView) {
        this.activity = activity;
        this.hgvSmallTimebar = hgvSmallTimebar;
        this.rcvSmallGuide = rcvSmallGuide;
        this.guideProgressView = guideProgressView;
        guideContainer = rootView;
        verticalTimeLine = rootView.findViewById(R.id.verticalTimeLine);
        horizontalTimeLine = rootView.findViewById(R.id.horizontalTimeLine);
        diamondViewTimeLine = rootView.findViewById(R.id.diamondTimeLine);

        customScrollListener = new CustomScrollListener();
        channelWidth = (int) activity.getResources().getDimension(R.dimen.small_channel_width);
        eventWidth = (int) activity.getResources().getDimension(R.dimen.small_event_width);
        channelHeight = (int) activity.getResources().getDimension(R.dimen.small_event_height);
        logoHeight = activity.getViewHeight(57);

        // The small event font size is taken only when the style model, its globals and its
        // program guide are present; otherwise it stays empty.
        if(SplashActivity.mStyleModel!=null && SplashActivity.mStyleModel.getGlobals()!=null && SplashActivity.mStyleModel.getProgramguide()!=null){
            StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
            eventFontSize = styleProgramguide.getEventFontSizeSmall();
        }

    }

    public void setEventFontSize(String eventFontSize) {
        this.eventFontSize = eventFontSize;
    }

    public void setEventWidth(int eventWidth) {
        this.eventWidth = eventWidth;
    }

    public void setLogoHeight(int logoHeight) {
        this.logoHeight = logoHeight;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public void setChannelHeight(int channelHeight) {
        this.channelHeight = channelHeight;



    }

    /**
     * Returns the single listener that refreshCarousal, resetEPGFocus and jumpToSelectedChannel
     * arm; it acts only on a grid it has been added to as a scroll listener.
     */
    public CustomScrollListener getCustomScrollListener() {
        return customScrollListener;
    }


    public void setIs4HoursEPGDownloaded(boolean is4HoursEPGDownloaded) {
        this.is4HoursEPGDownloaded = is4HoursEPGDownloaded;
    }

    /**
     * Carries a pending focus request across a programmatic scroll. When a target row has no view
     * yet, callers scroll to it and set focusIndex and isCustomScroll; the next onScrolled then
     * focuses that row once it is laid out.
     */
    public class CustomScrollListener extends RecyclerView.OnScrollListener {
        boolean isCustomScroll = false;
        int focusIndex = -1;

        public CustomScrollListener() {

        }

        public CustomScrollListener(boolean isCustomScroll, int focusIndex) {
            this.isCustomScroll = isCustomScroll;
            this.focusIndex = focusIndex;
        }

        public void setCustomScroll(boolean customScroll) {
            isCustomScroll = customScroll;
        }

        public void setFocusIndex(int focusIndex) {
            this.focusIndex = focusIndex;
        }

        /**
         * Tells the adapter whether the grid is moving, which refreshCarousal reads to ignore wrap
         * requests mid-scroll. Before fillChannel has built channelAdapter the call throws, and
         * the exception is logged and reported instead.
         */
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            try {
                channelAdapter.isScrolling(newState != RecyclerView.SCROLL_STATE_IDLE);
            } catch (Exception ex) {
                Logger.e(ex);
                ExceptionHandler.recordException(ex);
            }

        }

        /**
         * The lookup is posted so it runs after the layout pass triggered by the scroll, when the
         * scrolled-to row has been given a view.
         */
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (recyclerView != null) {
                try {
                    recyclerView.post(() -> {
                        try {
                            // The flag is cleared after the first attempt even if the row view is
                            // still missing, so each arming gives one focus try.
                            // DataUtils.setChannelDataModel(-1) is called on every such attempt.
                            if (isCustomScroll && recyclerView != null) {
                                if (Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(focusIndex) != null) {
                                    Objects.requireNonNull(Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(focusIndex)).requestFocus(View.FOCUS_DOWN);
                                }
                                DataUtils.getInstance().setChannelDataModel(-1);
                                isCustomScroll = false;
                            }
                        } catch (Exception ex) {
                            Logger.e(ex);
                            ExceptionHandler.recordException(ex);
                        }
                    });
                } catch (Exception ee) {
                    Logger.e(ee);
                    ExceptionHandler.recordException(ee);
                }
            }
        }
    }


    public void setEpgListener(EPGListener epgListener) {
        this.epgListener = epgListener;
    }

    /**
     * Resets the slot state and starts getTimebar, which returns before its slots exist. If the
     * database has channels the grid is shown and filled. With no channels and no subscription the
     * loader shows the no-subscription text and hides its spinner; with no channels but a
     * subscription the progress view stays up.
     */
    public void showEPGGrid(boolean defaultFocusOnEPG, int channelId) {
        // A rebuild starts from an empty timebar, as updateEPGGrid does.
        startingTime = 0;
        isCurrentDayLoadingDone = false;
        timeSlot.clear();
        hgvSmallTimebar.setAdapter(null);
        getTimebar();
        guideProgressView.setVisibility(View.VISIBLE);
        guideContainer.setVisibility(View.GONE);
        ((TextView) guideContainer.findViewById(R.id.txtProgramTime)).setText(new SimpleDateFormat("EEE MM/dd").format(new Date()));
        int channelCount = DbManager.getInstance().getChannelCount();
        if (channelCount > 0) {
            guideContainer.setVisibility(View.VISIBLE);
            guideProgressView.setVisibility(View.GONE);
            fillChannel(defaultFocusOnEPG, channelId);
        } else {
            if (!activity.isChannelSubscribed()) {
                ((TextView) guideProgressView.findViewById(R.id.epgLoaderMessage)).setText(activity.getResources().getString(R.string.no_subcription));
                guideProgressView.findViewById(R.id.epgProgress).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void channelSelected(ChannelDataModel channelDataModel) {

    }


    @Override
    public void channelFocused(ChannelDataModel channelDataModel) {
    }

    /**
     * Forwards to epgListener, so setEpgListener must have been called before the adapter triggers
     * this.
     */
    @Override
    public void expandPlayer() {
        epgListener.expandPlayer();
    }

    /**
     * Wraps focus to the other end of the channel list. A DPAD_DOWN key goes to row 0 and any
     * other key to the last row, or row 0 when the list is empty: with 50 channels, DPAD_UP gives
     * 49. It does nothing while the adapter is missing or scrolling. The index is chosen on a
     * worker thread and the views are touched on the main thread.
     */
    @Override
    public void refreshCarousal(final int direction) {
        try {
            if(channelAdapter ==null ||((channelAdapter !=null && channelAdapter.isScrolling()))){
                return;
            }
            if (rcvSmallGuide != null) {
                final Handler handler = new Handler(Looper.getMainLooper());
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(() -> {
                    int firstItem = 0;
                    if (channelAdapter.getmItem() != null && channelAdapter.getmItem().size() > 0) {
                        firstItem = channelAdapter.getmItem().size() - 1;
                    }
                    if (direction == KeyEvent.KEYCODE_DPAD_DOWN) {
                        firstItem = 0;
                    }
                    int finalFirstItem = firstItem;
                    ChannelAdapter.isKEYUPDOWN = true;
                    handler.post(() -> {
                        // Views are looked up and scrolled on the UI thread only.
                        View view = Objects.requireNonNull(rcvSmallGuide.getLayoutManager()).findViewByPosition(finalFirstItem);
                        // scroll_timebaroffset is the running sum of timebar dx, so scrolling
                        // timeView by its negative returns it to its start, matching the rows
                        // reset to position 0 below.
                        if (ChannelAdapter.scroll_timebaroffset > 0)
                            ChannelAdapter.timeView.scrollBy(-ChannelAdapter.scroll_timebaroffset, 0);
                        for (RecyclerView horizontalGrid : ChannelAdapter.mHorizontalGridList) {
                            horizontalGrid.scrollToPosition(0);
                        }

                        if (view != null) {
                            view.requestFocus(View.FOCUS_DOWN);
                        } else {
                            // This Handler is created inside a main-thread callback, so it uses
                            // the main looper and runs the scroll one message later; the armed
                            // CustomScrollListener then focuses the row after the scroll.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Objects.requireNonNull(rcvSmallGuide.getLayoutManager()).scrollToPosition(finalFirstItem);
                                    customScrollListener.setFocusIndex(finalFirstItem);
                                    customScrollListener.setCustomScroll(true);
                                }
                            });
                        }
                    });
                });
            }
        } catch (Exception ex) {
            Logger.e(ex);
            ExceptionHandler.recordException(ex);
        }

    }


    /**
     * Builds the slot list off the main thread, then on the main thread attaches a TimebarAdapter
     * and the load-more scroll listener. Worked case at 10:47: the start floors to 10:30:00.000.
     * With the four-hour flag the end is 14:30 and the loop adds 10:30 through 14:00, eight slots.
     * Without it the end is 23:59:59 and the slots run from 10:30 through 23:30, 27 slots; from
     * 18:00 the remaining gap of 5:59:59 is under six hours, so the end moves to 23:59:59 of the
     * next day.
     */
    public void getTimebar() {
        final Executor executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                Calendar calendarStart = Calendar.getInstance();
                Date date = calendarStart.getTime();
                calendarStart.setTime(date);
                if (calendarStart.get(Calendar.MINUTE) >= 30) {
                    calendarStart.set(Calendar.MINUTE, 30);
                } else {
                    calendarStart.set(Calendar.MINUTE, 0);
                }

                calendarStart.set(Calendar.SECOND, 0);
                calendarStart.set(Calendar.MILLISECOND, 0);
                Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(calendarStart.getTime());
                if (is4HoursEPGDownloaded) {
                    calendarEnd.add(Calendar.HOUR_OF_DAY, 4);
                    if (calendarEnd.get(Calendar.MINUTE) > 30) {
                        calendarEnd.add(Calendar.MINUTE, 30);
                    } else {
                        calendarEnd.add(Calendar.MINUTE, 0);
                    }
                    calendarEnd.add(Calendar.SECOND, 0);
                } else {
                    calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
                    calendarEnd.set(Calendar.MINUTE, 59);
                    calendarEnd.set(Calendar.SECOND, 59);
                    // The threshold is six hours in millis, 21,600,000, compared with the end
                    // minus the start.
                    if ((calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis()) <= 6 * 60 * 60 * 1000) {
                        calendarEnd.add(Calendar.DATE, 1);
                    }
                }


                // The loop stores slot starts only; endingTime keeps the end of the range, which
                // can lie past the last slot start, for example 23:59:59 after a 23:30 slot.
                while (calendarEnd.after(calendarStart)) {
                    timeSlot.add(calendarStart.getTimeInMillis());
                    if (startingTime == 0) {
                        startingTime = calendarStart.getTimeInMillis();
                        new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    }
                    calendarStart.add(Calendar.MINUTE, 30);
                }

                endingTime = calendarEnd.getTimeInMillis();
            } catch (Exception exception) {
                Logger.e(exception);
            }

            mainHandler.post(() -> {
                TimebarAdapter timebarAdapter = new TimebarAdapter(activity, timeSlot, 1);
                hgvSmallTimebar.setAdapter(timebarAdapter);
                timebarAdapter.notifyDataSetChanged();
                // One scroll listener per timebar: the one of an earlier build goes first.
                hgvSmallTimebar.clearOnScrollListeners();
                // Tracks the timebar's horizontal offset for refreshCarousal and extends the guide
                // when needed. More is loaded when the current event ends after endingTime or when
                // the last slot is visible, and never while there is no current event.
                hgvSmallTimebar.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // A dx of 0 comes from a layout pass rather than a user scroll, so the
                        // stored offset is zeroed.
                        if (dx == 0) {
                            ChannelAdapter.scroll_timebaroffset = 0;
                        } else {
                            ChannelAdapter.scroll_timebaroffset += dx;
                        }
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int total = linearLayoutManager.getItemCount();
                        int currentLastItem = linearLayoutManager.findLastVisibleItemPosition();

                        boolean isLoadMoreRequired;

                        if (currentEvent != null) {
                            if (currentEvent.getEventEnd() > endingTime) {
                                isLoadMoreRequired = true;
                            } else {
                                isLoadMoreRequired = currentLastItem == total - 1;
                            }
                        } else {
                            isLoadMoreRequired = false;

                        }


                        if (isLoadMoreRequired) {
                            // When the database holds no events for this channel after the current
                            // event's end and the isEPGDownloaded preference reads "Fetching", the
                            // extension waits for a later scroll rather than adding empty slots.
                            int count = DbManager.getInstance().getEventCount(currentEvent.channelId, currentEvent.getEventEnd());
                            if (count == 0 && AppPreferences.getPrefs(activity, "isEPGDownloaded").equalsIgnoreCase("Fetching")) {
                                return;
                            }


                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar nextCalendarEnd = Calendar.getInstance();
                            Calendar nextCalendarStart = Calendar.getInstance();

                            // The day to extend is taken from 30 minutes before the current
                            // endingTime. An end of 23:59:59 gives 23:29:59.
                            nextCalendarEnd.setTimeInMillis(endingTime);
                            nextCalendarEnd.add(Calendar.MINUTE, -30);
                            Logger.e("End = " + sdf.format(nextCalendarEnd.getTime()) + " is4HoursEPGDownloaded=" + is4HoursEPGDownloaded + " isCurrentDayLoadingDone=" + isCurrentDayLoadingDone);

                            // First extension after a four-hour window. With endingTime 14:30, the
                            // end is set to 23:59:59 of that day; its minute, 59, is over 30, so
                            // 30 minutes are added and it becomes 00:29:59 of the next day. The
                            // start is 14:30, whose minute is not over 30, so the slots run from
                            // 14:30 through midnight.
                            if (is4HoursEPGDownloaded && !isCurrentDayLoadingDone) {
                                nextCalendarStart.setTimeInMillis(endingTime);
                                nextCalendarEnd.set(Calendar.HOUR_OF_DAY, 23);
                                nextCalendarEnd.set(Calendar.MINUTE, 59);
                                nextCalendarEnd.set(Calendar.SECOND, 59);

                                if (nextCalendarEnd.get(Calendar.MINUTE) > 30) {
                                    nextCalendarEnd.add(Calendar.MINUTE, 30);
                                } else {
                                    nextCalendarEnd.add(Calendar.MINUTE, 0);
                                }

                                if (nextCalendarStart.get(Calendar.MINUTE) > 30) {
                                    nextCalendarStart.add(Calendar.MINUTE, 30);
                                } else {
                                    nextCalendarStart.add(Calendar.MINUTE, 0);
                                }

                                isCurrentDayLoadingDone = true;
                                Logger.e("11==> End = " + sdf.format(nextCalendarEnd.getTime()) + ",Start=" + sdf.format(nextCalendarStart.getTime()));
                            } else {
                                // A later extension adds the whole next day. If endingTime falls
                                // on day D, the end becomes D+1 23:59:59 and the slots start at
                                // D+1 00:00:00, or at 00:30:00 when midnight is already a slot.
                                nextCalendarEnd.set(Calendar.HOUR_OF_DAY, 23);
                                nextCalendarEnd.set(Calendar.MINUTE, 59);
                                nextCalendarEnd.set(Calendar.SECOND, 59);

                                nextCalendarEnd.add(Calendar.DATE, 1);

                                nextCalendarStart.setTimeInMillis(nextCalendarEnd.getTimeInMillis());
                                nextCalendarStart.set(Calendar.HOUR_OF_DAY, 0);
                                nextCalendarStart.set(Calendar.MINUTE, 0);
                                nextCalendarStart.set(Calendar.SECOND, 0);
                                if (timeSlot.contains(nextCalendarStart.getTimeInMillis())) {
                                    nextCalendarStart.add(Calendar.MINUTE, 30);
                                }

                                Logger.e("1122 ?>> End = " + sdf.format(nextCalendarEnd.getTime()) + ",Start=" + sdf.format(nextCalendarStart.getTime()));
                            }


                            // Appends 30-minute slots from the computed start while it is before
                            // the end.
                            while (nextCalendarEnd.after(nextCalendarStart)) {
                                Logger.e("2>>" + sdf.format(nextCalendarStart.getTime()) + " is4HoursEPGDownloaded=" + is4HoursEPGDownloaded);
                                timeSlot.add(nextCalendarStart.getTimeInMillis());
                                nextCalendarStart.add(Calendar.MINUTE, 30);
                            }

                            endingTime = nextCalendarEnd.getTimeInMillis();
                            // total is the item count before these appends, so the difference is
                            // the number of slots just added, and they sit at positions total
                            // onward.
                            final int insertedCount = timeSlot.size() - total;
                            // onScrolled runs while RecyclerView is scrolling, and RecyclerView
                            // rejects adapter change notifications made during a scroll or layout
                            // pass, so the notification is posted to run after the callback
                            // returns.
                            hgvSmallTimebar.post(new Runnable() {
                                @Override
                                public void run() {
                                    hgvSmallTimebar.getAdapter().notifyItemRangeInserted(total, insertedCount);
                                }
                            });

                            // Each row grid in the static list gets the events of the day
                            // containing the new endingTime, bounded by DbManager.getStartTime and
                            // getEndTime, for the channel of its last item. Rows whose adapter is
                            // missing or empty are skipped.
                            Iterator<RecyclerView> iterator = ChannelAdapter.mHorizontalGridList.iterator();
                            while (iterator.hasNext()) {
                                RecyclerView recyclerView1 = iterator.next();

                                if (recyclerView1.getAdapter() != null) {
                                    int position = recyclerView1.getAdapter().getItemCount() - 1;
                                    if (position < 0) {
                                        continue;
                                    }
                                    ChannelEvent channelEvent = ((ChannelProgramAdapter) recyclerView1.getAdapter()).getItem(position);

                                    ArrayList<ChannelEvent> masterArrayList = new ArrayList<>(DbManager.getInstance().getDayWise(channelEvent.getChannelId(), DbManager.getStartTime(endingTime), DbManager.getEndTime(endingTime)));
                                    // A channel with no events in that range gets one generated
                                    // no-broadcasting event spanning it, so every row keeps
                                    // covering the timebar.
                                    if (masterArrayList.size() == 0) {
                                        masterArrayList.add(MasterActivity.generateNoBroadcastingEvent(activity, DbManager.getStartTime(endingTime), DbManager.getEndTime(endingTime), channelEvent.getChannelId()));
                                    }

                                    if (masterArrayList.size() > 0) {
                                        ChannelEvent channelEvent1 = masterArrayList.get(masterArrayList.size() - 1);
                                        // The last event is cut back to the range end. For an
                                        // event ending 45 minutes 30 seconds past that bound, the
                                        // difference in millis divided by 60,000 gives 45, since
                                        // integer division drops the seconds, and 45 minutes are
                                        // taken from its duration.
                                        if (channelEvent1.getEventEnd() >= DbManager.getEndTime(endingTime)) {
                                            long tempDiff = channelEvent1.getEventEnd() - DbManager.getEndTime(endingTime);
                                            tempDiff = Math.abs(tempDiff);
                                            int extraMinutes = (int) (tempDiff / (60 * 1000));
                                            channelEvent1.setDuration(channelEvent1.getDuration() - extraMinutes);
                                        }

                                        masterArrayList.set(masterArrayList.size() - 1, channelEvent1);
                                        ChannelProgramAdapter channelProgramAdapter = ((ChannelProgramAdapter) recyclerView1.getAdapter());
                                        channelProgramAdapter.addItems(masterArrayList);
                                        // addItems replaced the row's previous last item (index
                                        // position, taken before addItems ran) with the first new
                                        // event and appended the rest after it. It is posted for
                                        // the same reason as the timebar notification.
                                        recyclerView1.post(() -> {
                                            channelProgramAdapter.notifyItemChanged(position);
                                            channelProgramAdapter.notifyItemRangeInserted(position + 1, masterArrayList.size() - 1);
                                        });
                                    }
                                }
                            }

                        }
                    }
                });
            });
        });
    }

    /**
     * Floors the current time to the last half hour with seconds and millis zeroed, the same
     * rounding getTimebar uses: 10:47:12 gives 10:30:00.000 and 10:12 gives 10:00:00.000.
     */
    public static long generateStartTime() {
        Calendar calendarStart = Calendar.getInstance();
        Date date1 = calendarStart.getTime();
        calendarStart.setTime(date1);

        if (calendarStart.get(Calendar.MINUTE) >= 30) {
            calendarStart.set(Calendar.MINUTE, 30);
        } else {
            calendarStart.set(Calendar.MINUTE, 0);
        }


        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        return calendarStart.getTimeInMillis();
    }

    /**
     * Logs an ExpandPlayer click event, then sends the chosen channel to the subscription endpoint
     * from a new single-thread executor. The client is built from the control value of the stored
     * provision, and both success and failure responses are ignored.
     */
    public void updateChannels(String channelID, String playBackURL, final String playerID, final String channelName, String channelNUM) {
        activity.generateClickEvent("ExpandPlayer", "EPG", channelID);
        Logger.e("Updatechannels channelID=" + channelID + " playbackURL=" + playBackURL + " playerID=" + playerID + " channelName=" + channelName + " channelNUM=" + channelNUM);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        String finalChannelNUM = channelNUM;
        executorService.execute(() -> {
            APIInterface api = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
            Call<String> call = api.postSubscriptionChannel(activity.loadToken(), channelID, playBackURL, playerID, channelName, finalChannelNUM, activity.getExtraParameters());
            APIClient.callAPI(activity, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    //Nothing to do
                }

                @Override
                public void onFailure(String eMessage, int responseCode, String result) {
                    //Nothing to do here
                }
            });
        });


    }

    /**
     * Places the now marker by converting the whole minutes since the current half-hour start into
     * pixels, at eventWidth pixels per 60 minutes. With eventWidth 300 at 10:47, the diff is 17
     * minutes at 5 px per minute, or 85 px. The vertical line sits at channelWidth + 85, the
     * diamond is centred on it by subtracting half its size, and the horizontal line spans 85 px
     * from channelWidth. At each half hour the base moves and the distance drops back to 0.
     */
    public void drawTimeline() {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        Resources res = activity.getResources();
        int diamondSize = (int) res.getDimension(R.dimen.small_timeline_diamond_size);

        long programStartTime = generateStartTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MM/dd/yyyy hh:mm:ss a");

        int diff = (int) (((currentTimeMillis - programStartTime) / 1000) / 60);
        int distance = (int) calculateScrollingDistance(diff);
        RelativeLayout.LayoutParams oldLayoutParam = null;
        RelativeLayout.LayoutParams diamodnLayoutParam = null;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) verticalTimeLine.getLayoutParams();
        int treeIndent = channelWidth;
        layoutParams.setMargins(distance + (treeIndent), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        verticalTimeLine.setLayoutParams(layoutParams);

        diamodnLayoutParam = (RelativeLayout.LayoutParams) diamondViewTimeLine.getLayoutParams();
        diamodnLayoutParam.setMargins(distance + (treeIndent) - (diamondSize / 2),
                diamodnLayoutParam.topMargin,
                diamodnLayoutParam.rightMargin,
                diamodnLayoutParam.bottomMargin);
        diamondViewTimeLine.setLayoutParams(diamodnLayoutParam);

        oldLayoutParam = (RelativeLayout.LayoutParams) horizontalTimeLine.getLayoutParams();
        oldLayoutParam.width = distance;
        oldLayoutParam.setMargins(channelWidth, oldLayoutParam.topMargin, diamondSize, oldLayoutParam.bottomMargin);
        horizontalTimeLine.setLayoutParams(oldLayoutParam);
    }

    /**
     * Loads channels on a worker thread in the order chosen by the saved filter: 0 all, 2
     * favourites, 3 ascending, 4 descending, and any other value the default getChannels list. It
     * then builds and attaches the ChannelAdapter on the UI thread. Focus is reset one second
     * later, giving the rows time to lay out.
     */
    public void fillChannel(final boolean setFocus, final int channelId) {

        final Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            final ArrayList<ChannelDataModel> mChannelList = new ArrayList<>();
            final int filterVal = AppPreferences.loadFilter(activity);
            if (filterVal == 3) {
                mChannelList.addAll(DbManager.getInstance().getAscChannel());
            } else if (filterVal == 4) {
                mChannelList.addAll(DbManager.getInstance().getDescChannels());
            } else if (filterVal == 2) {
                mChannelList.addAll(DbManager.getInstance().getFavoriteChannels());
            } else if (filterVal == 0) {
                mChannelList.addAll(DbManager.getInstance().getAllChannels());
            } else {
                mChannelList.addAll(DbManager.getInstance().getChannels());
            }

            playlistChannel = new PlaylistChannel();
            playlistChannel.add(mChannelList);
            activity.runOnUiThread(() -> {
                channelAdapter = new ChannelAdapter(activity, mChannelList, hgvSmallTimebar, epgListener, channelWidth, channelHeight, eventWidth, logoHeight);
                channelAdapter.setChannelListener(this);
                rcvSmallGuide.setAdapter(channelAdapter);

                Logger.e("EPG Focus-->setting adapter");
                new Handler().postDelayed(() -> {
                    Logger.e("EPG Focus-->loadProgramGuide setFocus=" + setFocus + " ChannelId=" + channelId);
                    if (setFocus) {
                        resetEPGFocus(channelId);
                    }
                }, 1000);
                channelAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Focuses the row whose channel id matches. A visible row is focused directly. Otherwise the
     * grid is scrolled to it with CustomScrollListener armed, and after 1.5 s the row's first
     * program cell, by its dynamic id, is focused as a second attempt, while
     * showEPGGridAsSelectedPlayer also selects that position. getSelectedChannelIndex gives 0 for
     * an unknown id, so index stays -1 only when the adapter is not a ChannelAdapter or has no
     * list.
     */
    public void resetEPGFocus(int channelNum) {
        Logger.e("EPG Focus---> resetEPGFocus()" + channelNum);

        int index = -1;
        try {
            Logger.e("EPG Focus---> resetEPGFocus()" + rcvSmallGuide.getAdapter() + " --> " + "channelNum=" + channelNum);
            if (rcvSmallGuide.getAdapter() instanceof ChannelAdapter) {
                List<ChannelDataModel> channelDataModels = ((ChannelAdapter) rcvSmallGuide.getAdapter()).getmItem();
                if (channelDataModels != null) {
                    index = getSelectedChannelIndex(channelDataModels, channelNum);
                }
                Logger.e("EPG Focus---> resetEPGFocus() index=" + index);
            }

            if (index != -1) {
                final int finalIndex = index;
                rcvSmallGuide.post(() -> {
                    try {
                        View view =
                                Objects.requireNonNull(rcvSmallGuide.getLayoutManager()).findViewByPosition(finalIndex);
                        Logger.e("EPG Focus---> resetEPGFocus() view =>" + view);
                        if (view != null) {
                            view.requestFocus(View.FOCUS_DOWN);
                        } else {
                            Objects.requireNonNull(rcvSmallGuide.getLayoutManager()).scrollToPosition(finalIndex);
                            customScrollListener.setCustomScroll(true);
                            customScrollListener.setFocusIndex(finalIndex);

                            rcvSmallGuide.postDelayed(() -> {
                                View view1 =
                                        rcvSmallGuide.findViewById(ChannelProgramAdapter.getDynamicId(finalIndex, 0));
                                if (view1 != null) {
                                    view1.requestFocus();
                                }
                                Logger.e("EPG Focus---> resetEPGFocus() view1 =>" + view1);
                            }, 1500);
                            showEPGGridAsSelectedPlayer(channelNum);

                        }

                    } catch (Exception e1) {
                        Logger.e(e1);
                        ExceptionHandler.recordException(e1);
                    }
                });
            }
        } catch (Exception e1) {
            Logger.e(e1);
            ExceptionHandler.recordException(e1);

        }

    }

    /**
     * Matches on channel number rather than channel id, and does nothing but return false when no
     * row matches. A true result means the focus work has been posted, not that it has run; that
     * work also scrolls the timebar back to its first slot.
     */
    public boolean jumpToSelectedChannel(int channelNum) {

        try {
            int index = -1;
            if (rcvSmallGuide.getAdapter() instanceof ChannelAdapter) {
                List<ChannelDataModel> channelDataModels = ((ChannelAdapter) rcvSmallGuide.getAdapter()).getmItem();
                if (channelDataModels != null) {
                    int k = 0;
                    try {
                        for (ChannelDataModel data : channelDataModels) {
                            if (data.getChannelNumber() == channelNum) {
                                index = k;
                                break;
                            }
                            k++;
                        }
                    } catch (Exception e1) {
                        Logger.e(e1);
                        ExceptionHandler.recordException(e1);
                    }
                }
            }

            Logger.e("Selected Index=" + index);
            if (index != -1) {
                final int finalIndex = index;
                rcvSmallGuide.post(() -> {

                    try {
                        if (rcvSmallGuide != null) {
                            hgvSmallTimebar.scrollToPosition(0);

                            View view = Objects.requireNonNull(rcvSmallGuide.getLayoutManager()).findViewByPosition(finalIndex);
                            if (view != null) {
                                view.requestFocus(View.FOCUS_DOWN);
                            } else {
                                Objects.requireNonNull(rcvSmallGuide.getLayoutManager()).scrollToPosition(finalIndex);
                                customScrollListener.setFocusIndex(finalIndex);
                                customScrollListener.setCustomScroll(true);
                            }
                        }
                    } catch (Exception e1) {
                        Logger.e(e1);
                    }

                });
                return true;
            }
        } catch (Exception e1) {
            Logger.e(e1);
            ExceptionHandler.recordException(e1);

        }
        return false;
    }

    /**
     * Returns the first position whose channel id equals channelId. It gives 0 when none matches
     * or the walk throws, so callers land on the first row: for ids 12, 7, 7, asking for 7 gives
     * 1.
     */
    private int getSelectedChannelIndex(List<ChannelDataModel> allChannels, int channelId) {
        try {
            int index = 0;
            for (ChannelDataModel dataModel : allChannels) {
                if (channelId == dataModel.getChannel_id()) {
                    return index;
                }
                index++;
            }
        } catch (Exception exception) {
            Logger.e(exception);
        }

        return 0;
    }

    /**
     * Fractional pixels for a minute count, at eventWidth pixels per hour; drawTimeline truncates
     * the result to an int.
     */
    private float calculateScrollingDistance(int min) {
        float pixelsPerMin = eventWidth / (float) 60;
        return pixelsPerMin * min;
    }

    /**
     * Puts the marker back at zero minutes. Positions come from the small_channel_width dimension
     * resource rather than the channelWidth field, the diamond is offset by one extra pixel, and
     * the horizontal line gets width 0.
     */
    private void resetTimeLine() {

        Resources res = activity.getResources();
        int diamondSize = (int) res.getDimension(R.dimen.small_timeline_diamond_size);
        RelativeLayout.LayoutParams oldLayoutParam;
        RelativeLayout.LayoutParams diamondLayoutParam;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) verticalTimeLine.getLayoutParams();
        layoutParams.setMargins((int) res.getDimension(R.dimen.small_channel_width), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        verticalTimeLine.setLayoutParams(layoutParams);

        diamondLayoutParam = (RelativeLayout.LayoutParams) diamondViewTimeLine.getLayoutParams();
        int treeIndent = (int) activity.getResources().getDimension(R.dimen.small_channel_width);
        diamondLayoutParam.setMargins(treeIndent - (diamondSize / 2) + 1, diamondLayoutParam.topMargin, diamondLayoutParam.rightMargin, diamondLayoutParam.bottomMargin);
        diamondViewTimeLine.setLayoutParams(diamondLayoutParam);

        oldLayoutParam = (RelativeLayout.LayoutParams) horizontalTimeLine.getLayoutParams();
        oldLayoutParam.width = 0;
        oldLayoutParam.setMargins((int) res.getDimension(R.dimen.small_channel_width), oldLayoutParam.topMargin, diamondSize, oldLayoutParam.bottomMargin);
        horizontalTimeLine.setLayoutParams(oldLayoutParam);
    }

    /**
     * Returns true once the current time has reached e.
     */
    private boolean isNowBetweenDateTime(Date s, Date e) {
        Calendar calendar = Calendar.getInstance();
        Date c = calendar.getTime();

        return c.getTime() >= e.getTime();
    }

    /**
     * Rebuilds the guide in place: it clears the slots and static start, restarts the timebar,
     * notifies the listener, resets the marker and rebinds each visible row by the adapter
     * position stored in its tag. The static row list is emptied and refilled by a one-shot layout
     * listener 500 ms after the next layout, because the timebar's load-more step only extends
     * rows that are in that list.
     */
    public void updateEPGGrid() {
        try {
            startingTime = 0;
            isCurrentDayLoadingDone = false;
            currentEvent = null;
            timeSlot.clear();
            hgvSmallTimebar.setAdapter(null);
            getTimebar();
            if (epgListener != null) {
                epgListener.onEPGUpdate();
            }
            resetTimeLine();
            ChannelAdapter.mHorizontalGridList.clear();
            rcvSmallGuide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isFillHorizontalGridList) {
                        isFillHorizontalGridList = false;
                        new Handler().postDelayed(() -> {
                            try {
                                ChannelAdapter.mHorizontalGridList.clear();
                                // Each visible child's tag is its adapter position, and its
                                // horizontal program grid is found by the id channelPosition *
                                // 20000 of that row's channel.
                                for (int index = 0; index < rcvSmallGuide.getChildCount(); index++) {
                                    View itemView = rcvSmallGuide.getChildAt(index);
                                    int pos = (int) itemView.getTag();
                                    ChannelDataModel channelDataModel = channelAdapter.getmItem().get(pos);
                                    RecyclerView recyclerView = itemView.findViewById(channelDataModel.channelPosition * 20000);
                                    if (recyclerView != null) {
                                        ChannelAdapter.mHorizontalGridList.add(recyclerView);
                                    }
                                }
                            } catch (Exception e1) {
                                Logger.e(e1);
                                ExceptionHandler.recordException(e1);
                            }
                        }, 500);
                    }
                    rcvSmallGuide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            if (channelAdapter != null) {
                for (int i = 0; i < rcvSmallGuide.getChildCount(); i++) {
                    View childView = rcvSmallGuide.getChildAt(i);
                    int pos = (int) childView.getTag();
                    channelAdapter.notifyItemChanged(pos);
                }
            }
        } catch (Exception e1) {
            Logger.e(e1);
            ExceptionHandler.recordException(e1);

        }
        // Set after the layout listener is registered; the listener runs on a later layout pass
        // and reads it then.
        isFillHorizontalGridList = true;
    }

    public void setCurrentEventIndex(int currentEventIndex) {
        this.currentEventIndex = currentEventIndex;
    }


    /**
     * Runs on the scheduler thread every 5 seconds and does all its work on the UI thread. It
     * redraws the marker, moves focus to the next program once the focused one has ended, and
     * rebuilds the grid once the current time reaches the second slot.
     */
    private final Runnable mUpdateEPG = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(() -> {
                Calendar calendar = Calendar.getInstance();
                drawTimeline();

                if (currentEvent != null && currentEventIndex != -1) {
                    try {
                        DateFormat srcDf;
                        srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        Date endTime;
                        endTime = srcDf.parse(currentEvent.getProgramend());
                        calendar = Calendar.getInstance();

                        if (timeSlot.size() > 1) {
                            long time = timeSlot.get(1);
                            // With slots from 10:30, the second slot is 11:00, so an event ending
                            // at 10:45 leaves 15 minutes and moves focus at the first tick at or
                            // after 10:45. An event ending exactly at 11:00 leaves 0 and is left
                            // to the grid rebuild below.
                            if (time - endTime.getTime() > 60 * 1000) {//If 60 sec of buffer is there
                                int currentMinute = calendar.get(Calendar.MINUTE);
                                // Skip the half-hour marks, where all programs end together and focus would jump
                                if (currentMinute != 30 && currentMinute != 0) {
                                    if (calendar.getTimeInMillis() >= endTime.getTime()) {
                                        // The next cell is found by the dynamic id of the same
                                        // channel index and the following program index; if that
                                        // cell has no view, only the listener is notified.
                                        View view1 = rcvSmallGuide.findViewById(ChannelProgramAdapter.getDynamicId(currentEvent.channelIndex, currentEvent.programIndex + 1));
                                        if (view1 != null) {
                                            view1.requestFocus();
                                        }
                                        if (epgListener != null) {
                                            epgListener.onEPGUpdate();
                                        }
                                    }
                                }
                            }


                        }

                    } catch (ParseException e) {
                        Logger.e(e);
                        ExceptionHandler.recordException(e);
                    }
                }

                if (timeSlot.size() > 0) {
                    try {
                        // Once the current time reaches the second slot, for example 11:00 with
                        // slots from 10:30, updateEPGGrid recomputes the slots so they start at
                        // the new half hour.
                        Date startDate = new Date(timeSlot.get(0)), endDate = new Date(timeSlot.get(1));
                        boolean isNowBetweenDateTime = isNowBetweenDateTime(startDate, endDate);
                        if (isNowBetweenDateTime) {
                            updateEPGGrid();
                        }
                    } catch (Exception ex) {
                        Logger.e(ex);
                        ExceptionHandler.recordException(ex);
                    }
                }
            });
        }
    };

    /**
     * Selects the row whose channel id matches through VerticalGridView.setSelectedPosition, which
     * scrolls to it without focusing a view; an unknown id selects row 0.
     */
    public void showEPGGridAsSelectedPlayer(int channelNum) {
        Logger.e("EPG Focus---> showEPGGridAsSelectedPlayer()" + channelNum);
        int index = -1;
        try {
            Logger.e("EPG Focus---> showEPGGridAsSelectedPlayer/()" + rcvSmallGuide.getAdapter() + " --> " + "channelNum=" + channelNum);
            if (rcvSmallGuide.getAdapter() instanceof ChannelAdapter) {
                List<ChannelDataModel> channelDataModels = ((ChannelAdapter) rcvSmallGuide.getAdapter()).getmItem();
                if (channelDataModels != null) {
                    index = getSelectedChannelIndex(channelDataModels, channelNum);
                }
            }

            if (index != -1) {
                rcvSmallGuide.setSelectedPosition(index);
            }
        } catch (Exception e1) {
            Logger.e(e1);
            ExceptionHandler.recordException(e1);
        }

    }

    /**
     * The first run comes 5 seconds after the call, and later runs come 5 seconds after each run
     * ends. A shut-down executor rejects new tasks, so one is replaced before scheduling. Each
     * call adds another schedule and scheduleEPGUpdate holds only the latest, so calls should be
     * paired with stopHandler.
     */
    public void startHandler() {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        if(scheduledExecutorService==null || scheduledExecutorService.isShutdown() || scheduledExecutorService.isTerminated()){
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        scheduleEPGUpdate = scheduledExecutorService.scheduleWithFixedDelay(mUpdateEPG, 5, 5, TimeUnit.SECONDS);

    }

    /**
     * cancel(true) interrupts a run in progress, and shutdown also ends any other periodic
     * schedule, because a scheduled pool by default drops periodic tasks on shutdown. startHandler
     * makes a new pool afterwards.
     */
    public void stopHandler() {
        if (scheduleEPGUpdate != null) {
            scheduleEPGUpdate.cancel(true);
        }

        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * currentEvent must not be null, since its times are read outside the ParseException handler.
     * The marker is hidden when the event starts more than 30 minutes after startingTime, past the
     * first slot: with startingTime 10:30, an event starting at 11:15 hides it, while one at 11:00
     * keeps it and scrolls the timebar back to its first slot.
     */
    public void setCurrentEvent(ChannelEvent currentEvent) {
        this.currentEvent = currentEvent;
        drawTimeline();
        try {
            DateFormat srcDf;
            srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            SimpleDateFormat destDf = new SimpleDateFormat("hh:mm a");
            Date startTime,endTime;
            startTime = srcDf.parse(currentEvent.getProgramstart());
            endTime = srcDf.parse(currentEvent.getProgramend());

            Date lastTimeSlot = new Date();
            if (startTime.getTime() > startingTime+30*60*1000) {
                verticalTimeLine.setVisibility(View.GONE);
                diamondViewTimeLine.setVisibility(View.GONE);
            } else {
                verticalTimeLine.setVisibility(View.VISIBLE);
                diamondViewTimeLine.setVisibility(View.VISIBLE);
                hgvSmallTimebar.scrollToPosition(0);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks the host gives to this helper. This class calls expandPlayer and onEPGUpdate
     * itself and also hands the listener to each ChannelAdapter it builds.
     */
    public interface EPGListener {
        void onSearchChannelNumber();

        void expandPlayer();

        void onEventSelected(ChannelDataModel channelDataModel, ChannelEvent currentEvent);

        void onEventDoubleClicked(ChannelDataModel channelDataModel, ChannelEvent currentEvent);

        void onUpdateMetaData(ChannelDataModel channelDataModel, ChannelEvent currentEvent);

        void onEPGUpdate();

        void setCurrentEventIndex(int pos);

        void onFocusGain();

        void onFocusLost();
    }
}
