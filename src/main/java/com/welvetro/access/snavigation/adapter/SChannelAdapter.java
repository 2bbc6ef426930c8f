/*
 * Lays out one EPG guide row per channel: a styled header (logo, name, number) beside a horizontal
 * RecyclerView of that channel's programs, backed by a fresh SChannelProgramAdapter built in
 * resetAdapter from database events clipped to the guide window. Rows that are on screen are kept
 * in the static mHorizontalGridList. When the row held in selectedView scrolls, its scroll
 * listener moves the time bar and every other listed row by the same dx and adds dx to
 * scroll_offset. A row attached later is queued in pendingOffsetRows and moved by scroll_offset on
 * the next layout pass. A detached row is reset to its first program and dropped from both lists.
 */
package com.welvetro.access.snavigation.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.snavigation.fragment.SEPGFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SChannelAdapter extends RecyclerView.Adapter {
    /**
     * Static, so rows registered by any adapter instance are moved together by scrollAll; entries
     * are added on attach and removed on detach.
     */
    public static final List<RecyclerView> mHorizontalGridList = new ArrayList<>();
    /**
     * One pool for every row's program list, so program item views can be reused across channels.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private final List<ChannelDataModel> mItem;

    private final MasterActivity context;
    SChannelProgramAdapter.ChannelListener channelListener = null;
    private boolean isProgrammaticallyScrolling = false;
    /**
     * Only the row equal to this one drives the time bar and the other rows; it is cleared when
     * that row's scrolling goes idle.
     */
    public static RecyclerView selectedView = null;
    private final SEPGFragment fragment;
    /**
     * When set, the next row to go idle takes focus and clears the flag, so focus lands only after
     * the row stops moving.
     */
    public static boolean isKEYUPDOWN = false;
    private boolean scrolling = false;
    /**
     * Running horizontal distance the selected row has scrolled; newly attached rows are shifted
     * by it so they line up with rows already showing.
     */
    public static int scroll_offset = 0;
    public static int scroll_timebaroffset = 0;
    /**
     * Static but assigned in the constructor, so every row's scroll listener moves the time bar
     * passed to the most recently constructed adapter.
     */
    public static RecyclerView timeView;
    /**
     * Holder most recently bound; resetAdapter reads its channelProgram, so it must run right
     * after onBindViewHolder sets this.
     */
    private static SChannelAdapter.ViewHolder viewHolders;
    /**
     * Rows waiting for their first layout pass before they can be shifted by scroll_offset.
     */
    private final List<RecyclerView> pendingOffsetRows = new ArrayList<>();

    public List<ChannelDataModel> getmItem() {
        return mItem;
    }

    public SChannelAdapter(MasterActivity context, List<ChannelDataModel> mItem, RecyclerView timeView, SEPGFragment fragment) {
        this.context = context;
        this.mItem = mItem;
        // Overwrites the shared static time bar for all instances.
        this.timeView = timeView;
        this.fragment = fragment;
    }

    /**
     * Gives each row's program list a distinct view id, spaced 20000 apart; for example position 3
     * gets 60000.
     */
    private int getDynamicId(int position) {
        return position * 20000;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        SChannelAdapter.ViewHolder viewHolder = (SChannelAdapter.ViewHolder) holder;
        getItem(viewHolder.position);
        // The contains check keeps a row from getting a second scroll listener or a second
        // pending-offset entry while it is still registered.
        if (!mHorizontalGridList.contains(viewHolder.channelProgram)) {
            mHorizontalGridList.add(viewHolder.channelProgram);
            viewHolder.channelProgram.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Rows moved by scrollAll also fire onScrolled, but they are not selectedView,
                    // so they neither move the time bar nor add to scroll_offset again.
                    if (selectedView == recyclerView) {
                        timeView.scrollBy(dx, dy);
                        // The flag blocks nested onScrolled calls made during scrollAll from
                        // starting another round of scrollAll.
                        if (!isProgrammaticallyScrolling) {
                            isProgrammaticallyScrolling = true;
                            scrollAll(recyclerView, dx, dy);
                            isProgrammaticallyScrolling = false;
                        }
                        // A dx of 0 resets the running offset to 0; any other dx adds to it, e.g.
                        // scrolls of 120 then -40 leave 80.
                        if (dx == 0) {
                            scroll_offset = 0;
                        } else {
                            scroll_offset += dx;
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Cleanup runs only when motion has fully stopped, not while dragging or
                    // settling.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (recyclerView == selectedView) {
                            selectedView = null;
                        }
                        if (isKEYUPDOWN) {
                            recyclerView.requestFocus();
                            isKEYUPDOWN = false;
                        }

                    }

                }
            });
            // The offset cannot be applied yet because the row has not been laid out; the shared
            // global layout listener applies it and unregisters itself.
            pendingOffsetRows.add(viewHolder.channelProgram);
            viewHolder.channelProgram.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        SChannelAdapter.ViewHolder viewHolder = (SChannelAdapter.ViewHolder) holder;
        getItem(viewHolder.position);
        // Drops the sync listener so a detached row no longer moves the time bar or the other
        // rows.
        viewHolder.channelProgram.clearOnScrollListeners();
        // Returns the recycled row to its first program; when it attaches again, scroll_offset
        // alone brings it back in line.
        viewHolder.channelProgram.scrollToPosition(0);
        // The layout listener is removed only if the row was still waiting for its offset, i.e.
        // its first layout pass never ran.
        if (pendingOffsetRows.remove(viewHolder.channelProgram)) {
            viewHolder.channelProgram.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }
        mHorizontalGridList.remove(viewHolder.channelProgram);
    }

    private ChannelDataModel getItem(int position) {
        return mItem.get(position);

    }

    /**
     * Stores a flag for callers; nothing in this class reads it.
     */
    public void isScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tv_guide_channel_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Binding is skipped entirely for an empty list, leaving the holder's previous content.
        if (!mItem.isEmpty() && mItem != null) {
            // Stored in the static field because resetAdapter takes the program list from it
            // rather than from its own parameter.
            viewHolders = (ViewHolder) holder;
            viewHolders.position = position;
            ((ViewHolder) holder).channelProgram.setRecycledViewPool(recycledViewPool);
            viewHolders.channelProgram.setItemViewCacheSize(5);
            final ChannelDataModel row = mItem.get(position);
            row.channelPosition = position;
            int dynamicId = getDynamicId(position);
            viewHolders.channelProgram.setId(dynamicId);
            viewHolders.itemView.setTag(position);
            if ((SplashActivity.mStyleModel != null) && (SplashActivity.mStyleModel.getGlobals() != null)) {
                StyleProgramguide style = SplashActivity.mStyleModel.getProgramguide();
                if (style != null) {
                    // A channel whose epg_map_id is listed in YFActivity.mAppChannelID and whose
                    // subscribed flag is "true" (any case) gets the app channel style; every other
                    // channel, or a listed but unsubscribed one, gets the plain channel style.
                    if ((YFActivity.mAppChannelID.contains(String.valueOf(row.getEpg_map_id()))) && (row.getSubscribed().equalsIgnoreCase("true"))) {
                        context.getChannelAppStyle(viewHolders.channelContainer, style);
                    } else {
                        context.getChannelStyle(viewHolders.channelContainer, style);
                    }
                    context.getCustomFont(((ViewHolder) holder).channelName, style.getChannelFontFamily());
                    context.getCustomFontSize(((ViewHolder) holder).channelName, style.getChannelFontSizeLarge());
                    context.getCustomFontColor(((ViewHolder) holder).channelName, style.getChannelTextColor());
                    context.getCustomFont(((ViewHolder) holder).channelNumber, style.getChannelFontFamily());
                    context.getCustomFontSize(((ViewHolder) holder).channelNumber, style.getChannelFontSizeLarge());
                    context.getCustomFontColor(((ViewHolder) holder).channelNumber, style.getChannelTextColor());
                }
            }
            viewHolders.channelName.setText(row.getChannelName());
            viewHolders.channelNumber.setText(row.getChannelNumber() + "");
            // Sizes are set on every bind because holders are reused and the values come from the
            // activity's scaling and dimen resources.
            viewHolders.channelLogo.getLayoutParams().height = context.getViewHeight(66f);
            viewHolders.channelContainer.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.channel_width);
            viewHolders.channelContainer.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.event_height);
            // Same bird drawable while loading and on failure; fetched images are cached on disk.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);
            // No image load is started once the activity is finishing.
            if (!context.isFinishing()) {
                ImageLoader.loadImage(context, context.getChannelLogoUrl(row), GenericTransitionOptions.with(R.anim.fade_in), options, viewHolders.channelLogo);
            }
            viewHolders.channelProgram.setTag(position);
            // Rebuilds the program list on every bind, so a reused holder never shows another
            // channel's events.
            resetAdapter(viewHolders.channelProgram, row, position);
        }
    }


    /**
     * Rebuilds the row's program list for the guide window starting at EPGHelper.startingTime,
     * trims durations at the window edges and gives the row a fresh SChannelProgramAdapter. Any
     * failure is only logged, leaving the row's previous adapter in place.
     */
    private void resetAdapter(RecyclerView recyclerView, ChannelDataModel row, int position) {
        ChannelEvent event = null;
        ArrayList<ChannelEvent> itemList = null;
        try {
            Calendar mEndDate = Calendar.getInstance();
            mEndDate.setTimeInMillis(EPGHelper.startingTime);
            DateFormat s = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            itemList = new ArrayList<>();
            // Events are fetched from the window start up to the end bound DbManager derives from
            // EPGHelper.endingTime.
            List<ChannelEvent> events = DbManager.getInstance().fetchEventsFromChannelId(row.getChannelId(), EPGHelper.startingTime, DbManager.getEndTime(EPGHelper.endingTime));
            itemList.addAll(events);
            //Adjust program event list as per start and end time selected
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(new Date(EPGHelper.startingTime));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(EPGHelper.startingTime);
            cal.add(Calendar.MINUTE, 30);
            // Formatting and reparsing drops milliseconds, so presentTime is the window start
            // truncated to whole seconds, matching the precision of the event strings.
            String strDt = s.format(currentDate.getTime());
            Date presentTime = s.parse(strDt);
            int index = 0;
            // A channel with no events gets a single no-broadcasting event covering the whole
            // window.
            if (itemList.size() <= 0) {
                itemList.add(MasterActivity.generateNoBroadcastingEvent(context, EPGHelper.startingTime, EPGHelper.endingTime, row.getChannelId()));
            } else {
                try {
                    // Only events that start before window start plus 30 minutes are adjusted;
                    // currentDate moves to each next event's start, so the loop stops at the first
                    // later event or at the end of the list.
                    while (cal.after(currentDate)) {
                        event = itemList.get(index);
                        try {
                            Date startDate = s.parse(event.getProgramstart());
                            Date endDate = s.parse(event.getProgramend());
                            if (presentTime.before(endDate)) {
                                // Example with the window at 10:00: an event from 9:30 to 10:45
                                // becomes 45 minutes, while one from 10:15 to 11:00 keeps its full
                                // 45 minutes; events ending at or before 10:00 are left untouched.
                                if (presentTime.getTime() > startDate.getTime()) {
                                    long duration = endDate.getTime() - presentTime.getTime();
                                    // Less than a minute left: keep the event's duration as it is
                                    if (duration >= 60 * 1000) {
                                        int diffInMins = (int) (duration / 1000 / 60);
                                        event.setDuration(diffInMins);
                                    }
                                } else {
                                    long duration = endDate.getTime() - startDate.getTime();
                                    int diffInMins = (int) (duration / 1000 / 60);
                                    event.setDuration(diffInMins);
                                }
                                itemList.set(index, event);
                            }
                            // The next event's start decides whether the loop goes on; running
                            // past the list ends it.
                            index++;
                            if (index < itemList.size()) {
                                event = itemList.get(index);
                                currentDate.setTimeInMillis(event.getEventStart());
                            } else {
                                break;
                            }
                        } catch (ParseException e) {
                            Logger.e(e);
                            break;
                        }
                    }
                    // Trims the last event by the whole minutes its end lies past
                    // DbManager.getEndTime(EPGHelper.startingTime); e.g. a 120 minute event ending
                    // 90 minutes past that bound drops to 30.
                    event = itemList.get(itemList.size() - 1);
                    if (event.getEventEnd() >= DbManager.getEndTime(EPGHelper.startingTime)) {
                        long diff = Math.abs(event.getEventEnd() - DbManager.getEndTime(EPGHelper.startingTime));
                        int diffInMins = (int) (diff / 1000 / 60);
                        event.setDuration(event.getDuration() - diffInMins);
                    }
                    itemList.set(itemList.size() - 1, event);
                } catch (Exception e) {
                    Logger.e(e);
                    ExceptionHandler.recordException(e);
                }
            }
            // Fill the time after the last event up to the end of the guide with a no-broadcasting event
            event = itemList.get(itemList.size() - 1);
            if (event.getEventEnd() < DbManager.getEndTime(EPGHelper.endingTime)) {
                itemList.add(MasterActivity.generateNoBroadcastingEvent(context, event.getEventEnd(), EPGHelper.endingTime, row.getChannelId()));
            }
            row.mProgramList = new ArrayList<>();
            row.mProgramList.addAll(itemList);
            // Each bind creates a new program adapter carrying the current channelListener and
            // this adapter, so the program rows can reach back to shared scroll state.
            SChannelProgramAdapter mAdapter = new SChannelProgramAdapter(context, row, row.mProgramList, viewHolders.channelProgram, this, position, fragment);
            mAdapter.setChannelListener(channelListener);
            viewHolders.channelProgram.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Removes itself on the first layout pass, once per registration, and shifts each newly
     * attached row once, by the accumulated scroll_offset.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Every queued row is shifted by the same current offset and then the queue is
            // emptied, so each row is shifted only once.
            for (RecyclerView pending : pendingOffsetRows) {
                pending.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (scroll_offset != 0) {
                    pending.scrollBy(scroll_offset, 0);
                }
            }
            pendingOffsetRows.clear();
        }
    };

    /**
     * Skips the row that started the scroll, since it has already moved, and any null entry.
     */
    private void scrollAll(RecyclerView exceptThisOne, int dx, int dy) {
        for (RecyclerView anotherRecycler : mHorizontalGridList)
            if (anotherRecycler != null && !anotherRecycler.equals(exceptThisOne)) {
                anotherRecycler.scrollBy(dx, dy);
            }
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    /**
     * Each position is its own view type, so a holder is reused only for the same channel
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout channelContainer;
        protected RecyclerView channelProgram;
        protected TextView channelName, channelNumber;
        protected ImageView channelLogo;
        int position;

        public ViewHolder(final View view) {
            super(view);
            channelContainer = view.findViewById(R.id.channelContainer);
            channelNumber = view.findViewById(R.id.txtChannelNumber);
            channelLogo = view.findViewById(R.id.txtChannelLogo);
            channelName = view.findViewById(R.id.txtChannelName);
            channelProgram = view.findViewById(R.id.channelProgram);
            // Each row's program list scrolls horizontally, left to right.
            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false);
            channelProgram.setLayoutManager(mLayoutManager);
        }
    }

    /**
     * Takes effect only for rows bound afterwards, since resetAdapter copies the listener into
     * each new program adapter.
     */
    public void setChannelListener(SChannelProgramAdapter.ChannelListener channelListener) {
        this.channelListener = channelListener;
    }
}
