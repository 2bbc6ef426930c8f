/*
 * An electronic program guide grid: each row pairs a channel's logo, name and number with a
 * horizontal RecyclerView of that channel's programs, and all rows scroll sideways together.
 * onBindViewHolder styles the row and calls resetAdapter, which loads the channel's events from
 * DbManager for the guide window, trims durations to the window, pads gaps with no-broadcast
 * events and installs a ChannelProgramAdapter. Attach and detach keep a static list of live
 * program rows. The SyncOnScrollListener on each row copies the horizontal scroll of the row in
 * selectedView to the time bar and every other row, and records it in scroll_offset. Rows attached
 * later are moved by that offset after the next global layout, so they line up with the rest.
 */
package com.welvetro.access.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.style.StyleProgramguide;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the vertical channel list; the static fields below are shared by every instance and
 * read by code outside this class.
 */
public class ChannelAdapter extends RecyclerView.Adapter {

    /**
     * Time-bar list that is scrolled by the same dx as the selected row.
     */
    public static RecyclerView timeView;
    /**
     * Holder bound most recently; resetAdapter and the layout listener act through it instead of
     * through their own arguments.
     */
    public static ViewHolder viewHolders;
    /**
     * Program rows currently attached; scrollAll walks this list, and attach/detach keep it in
     * step with the window.
     */
    public static final List<RecyclerView> mHorizontalGridList = new ArrayList<>();
    /**
     * Positions of attached rows; attach adds without checking for duplicates, detach removes one
     * matching value.
     */
    public static final List<Integer> mBoundedPositionList = new ArrayList<>();
    /**
     * Horizontal pixels the selected row has scrolled since the last reset, replayed onto rows
     * that attach later.
     */
    public static int scroll_offset;
    public static int scroll_timebaroffset;
    public static boolean isKEYUPDOWN = false;
    /**
     * The only row whose scroll drives syncing; it is cleared when that row's scroll goes idle.
     */
    public static RecyclerView selectedView = null;
    private final MasterActivity context;
    private final List<ChannelDataModel> mItem;
    /**
     * One pool shared by every row's program list, so event views can be reused across channels.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * May stay null; it is handed to each ChannelProgramAdapter and asked about row focus.
     */
    ChannelProgramAdapter.ChannelListener channelListener = null;
    private EPGHelper.EPGListener epgListener;
    private int channelHeight;
    private int eventWidth;
    private int channelWidth;
    private int logoHeight;
    /**
     * Only stored and returned by the isScrolling pair; nothing in this class reads it.
     */
    private boolean scrolling;
    /**
     * One listener instance is shared by every row. It applies the saved offset to every row that
     * attached since the last layout. It removes itself first so the scroll happens once per
     * layout, not on every later pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            viewHolders.channelProgram.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // With no saved offset the rows are already aligned, but the queue is still cleared
            // below.
            if (scroll_offset != 0) {

                for (RecyclerView row : mPendingOffsetList) {
                    row.scrollBy(scroll_offset, 0);
                }
            }
            mPendingOffsetList.clear();
        }
    };
    /**
     * Rows attached since the last layout pass that still need scroll_offset applied.
     */
    private final List<RecyclerView> mPendingOffsetList = new ArrayList<>();
    /**
     * Set while scrollAll runs so that nested onScrolled calls do not start another broadcast.
     */
    private static boolean isProgrammaticallyScrolling = false;

    /**
     * With this constructor the sizes stay 0 and epgListener stays null, and onBindViewHolder
     * writes those zeros into the row's layout params.
     */
    public ChannelAdapter(MasterActivity context, List<ChannelDataModel> items, RecyclerView all_timeView) {
        this.context = context;
        this.mItem = items;
        ChannelAdapter.timeView = all_timeView;

    }

    public ChannelAdapter(MasterActivity context, List<ChannelDataModel> items, RecyclerView all_timeView, EPGHelper.EPGListener epgListener,
                          int channelWidth, int channelHeight,
                          int eventWidth, int logoHeight) {
        this.context = context;
        mItem = items;
        ChannelAdapter.timeView = all_timeView;
        this.epgListener = epgListener;
        this.channelHeight = channelHeight;
        this.eventWidth = eventWidth;
        this.channelWidth = channelWidth;
        this.logoHeight = logoHeight;
    }


    private ChannelDataModel getItem(int position) {
        return mItem.get(position);
    }

    public List<ChannelDataModel> getmItem() {
        return mItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tv_guide_channel_item, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * Registration is guarded by contains, so a row gets only one SyncOnScrollListener and one
     * queued offset even if it attaches again without detaching.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewHolder viewHolders = (ViewHolder) holder;
        mBoundedPositionList.add(viewHolders.position);

        if (!mHorizontalGridList.contains(viewHolders.channelProgram)) {
            mHorizontalGridList.add(viewHolders.channelProgram);
            viewHolders.channelProgram.addOnScrollListener(new SyncOnScrollListener());
            mPendingOffsetList.add(viewHolders.channelProgram);
            viewHolders.channelProgram.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    /**
     * Builds the program list that is actually shown. It relies on viewHolders being the holder
     * just bound, so it must run after onBindViewHolder assigns it; the holder argument is not
     * used.
     */
    private void resetAdapter(RecyclerView holder, ChannelDataModel item, int channelPosition) {
        ArrayList<ChannelEvent> masterArrayList;

        try {
            Calendar pressStartTime = Calendar.getInstance();
            pressStartTime.setTimeInMillis(EPGHelper.generateStartTime());
            //create SimpleDateFormat object with source string date format
            DateFormat sourceFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            masterArrayList = new ArrayList<>();
            // Events lie between the generated grid start and the end of the guide window.
            masterArrayList.addAll(DbManager.getInstance().fetchEventsFromChannelId(item.getChannelId(), EPGHelper.generateStartTime(), DbManager.getEndTime(EPGHelper.endingTime)));

            Calendar startTime = Calendar.getInstance();
            startTime.setTime(new Date(EPGHelper.generateStartTime()));
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(EPGHelper.generateStartTime());
            // Only events that start within 30 minutes of the grid start have their durations
            // recalculated in the loop.
            endTime.add(Calendar.MINUTE, 30);

            String custTime_cst = sourceFormat.format(startTime.getTime());
            // Formatting and parsing again drops the milliseconds, so the grid start is compared
            // at second precision.
            Date date = sourceFormat.parse(custTime_cst);

            if (masterArrayList.size() > 0) {
                int i = 0;
                // Event 0 is always handled; after that the loop continues only while the next
                // event starts before grid start plus 30 minutes, and it stops at the end of the
                // list.
                while (endTime.after(startTime)) {
                    ChannelEvent event = masterArrayList.get(i);
                    try {
                        Date startEvent = sourceFormat.parse(event.getProgramstart());
                        Date endEvent = sourceFormat.parse(event.getProgramend());

                        if (date.before(endEvent)) {

                            // An event that is already running is clipped to what is left of it:
                            // with a grid start of 10:00, an event from 9:30 to 10:45 gets a
                            // duration of 45.
                            if (date.getTime() > startEvent.getTime()) {

                                long timeUsed = endEvent.getTime() - date.getTime();
                                // Less than a minute left keeps the stored duration.
                                if (timeUsed >= 60000L) {
                                    int durationCut = (int) (timeUsed / 60000L);
                                    event.setDuration(durationCut);
                                }
                            } else {
                                // An event starting at or after the grid start gets its whole
                                // length in whole minutes, for example 10:15 to 10:40 gives 25.
                                long timeUsed = endEvent.getTime() - startEvent.getTime();
                                int durationCut = (int) (timeUsed / 60000L);
                                event.setDuration(durationCut);
                            }

                            masterArrayList.set(i, event);
                        }
                        i++;
                        if (i < masterArrayList.size()) {
                            event = masterArrayList.get(i);
                            startTime.setTimeInMillis(event.getEventStart());
                        } else {
                            break;
                        }

                    } catch (ParseException p) {
                        Logger.e(p);
                        break;
                    }

                }

                // An overhang past the window end is cut off: if the window ends at 14:00 and the
                // event ends at 14:20, its duration drops by 20.
                ChannelEvent lastEvent = masterArrayList.get(masterArrayList.size() - 1);
                if (lastEvent.getEventEnd() >= DbManager.getEndTime(EPGHelper.endingTime)) {
                    long timeUsed = Math.abs(lastEvent.getEventEnd() - DbManager.getEndTime(EPGHelper.endingTime));
                    int durationCut = (int) (timeUsed / 60000L);
                    lastEvent.setDuration(lastEvent.getDuration() - durationCut);

                }

                masterArrayList.set(masterArrayList.size() - 1, lastEvent);

            } else {

                // A channel with no events gets one no-broadcast event that spans the whole
                // window.
                masterArrayList.add(MasterActivity.generateNoBroadcastingEvent(context, EPGHelper.generateStartTime(), EPGHelper.endingTime, item.getChannelId()));
            }
            //FOR FILL FUTURE
            ChannelEvent event = masterArrayList.get(masterArrayList.size() - 1);
            // If the last event ends before the window end, a no-broadcast event from its end
            // fills the gap; this also runs after the empty-channel case.
            if (event.getEventEnd() < DbManager.getEndTime(EPGHelper.endingTime)) {
                ChannelEvent lastEvent = MasterActivity.generateNoBroadcastingEvent(context, event.getEventEnd(), EPGHelper.endingTime, item.getChannelId());
                masterArrayList.add(lastEvent);
            }

            // A fresh list is used so the item's programs never hold partial results from an
            // earlier bind.
            item.mProgramList = new ArrayList<>();
            item.mProgramList.addAll(masterArrayList);
            ChannelProgramAdapter adapter = new ChannelProgramAdapter(context, item, item.mProgramList, viewHolders.channelProgram, this, channelPosition, epgListener, eventWidth, channelHeight);
            adapter.setChannelListener(channelListener);
            viewHolders.channelProgram.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.e(ex);
        }

    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ViewHolder viewHolders = (ViewHolder) holder;

        getItem(viewHolders.position);
        viewHolders.channelProgram.clearOnScrollListeners();
        // The row returns to its left edge, so the offset replayed on the next attach starts from
        // zero.
        viewHolders.channelProgram.scrollToPosition(0);
        if (mPendingOffsetList.remove(viewHolders.channelProgram)) {
            viewHolders.channelProgram.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        mHorizontalGridList.remove(viewHolders.channelProgram);
        // Boxing selects remove(Object) and removes the value; remove(int) would remove by index.
        mBoundedPositionList.remove(new Integer(viewHolders.position));
    }

    /**
     * Gives each program row a distinct view id, for example position 3 gives 60000.
     */
    private int getDynamicId(int channelIndex) {
        return (channelIndex * 20000);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (mItem.isEmpty() || mItem == null) return;

        // Stores the holder in the static field that resetAdapter reads at the end of this method.
        viewHolders = (ViewHolder) holder;
        viewHolders.position = position;
        ((ViewHolder) holder).channelProgram.setRecycledViewPool(recycledViewPool);
        viewHolders.channelProgram.setItemViewCacheSize(5);

        final ChannelDataModel item = mItem.get(position);
        item.channelPosition = position;

        int itemId = getDynamicId(position);


        // Set the ID based on the position
        viewHolders.channelProgram.setId(itemId);


        holder.itemView.setTag(position);
        // Focus gained reports the channel and focus lost reports null.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (channelListener != null) {
                    channelListener.channelFocused(isFocused ? item : null);
                }
            }
        });


        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleProgramguide objProgramguideModel = SplashActivity.mStyleModel.getProgramguide();
            if (objProgramguideModel != null) {

                // Subscribed app channels, whose mapping id is in YFActivity.mAppChannelID, get
                // the app style; all others get the normal channel style. Without a style model
                // the views keep their layout defaults.
                if (YFActivity.mAppChannelID.contains(String.valueOf(item.getEpg_map_id())) && item.getSubscribed().equalsIgnoreCase("true")) {
                    context.getChannelAppStyle(viewHolders.channelContainer, objProgramguideModel);
                } else {
                    context.getChannelStyle(viewHolders.channelContainer, objProgramguideModel);
                }
                context.getCustomFont(((ViewHolder) holder).channelName, objProgramguideModel.getChannelFontFamily());
                context.getCustomFontSize(((ViewHolder) holder).channelName, objProgramguideModel.getChannelFontSizeSmall());
                context.getCustomFontColor(((ViewHolder) holder).channelName, objProgramguideModel.getChannelTextColor());


                context.getCustomFont(((ViewHolder) holder).channelNumber, objProgramguideModel.getChannelFontFamily());
                context.getCustomFontSize(((ViewHolder) holder).channelNumber, objProgramguideModel.getChannelFontSizeSmall());
                context.getCustomFontColor(((ViewHolder) holder).channelNumber, objProgramguideModel.getChannelTextColor());

            }
        }
        viewHolders.channelName.setText(item.getChannelName());

        viewHolders.channelNumber.setText("" + item.getChannelNumber());

        viewHolders.channelLogo.getLayoutParams().height = logoHeight;


        viewHolders.channelContainer.getLayoutParams().width = channelWidth;
        viewHolders.channelContainer.getLayoutParams().height = channelHeight;

        // The placeholder is shown while loading and also used when the logo cannot be fetched.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird) // Placeholder image resource
                .error(R.drawable.ic_action_bird); // Error image resource
        ImageLoader.loadImage(context, context.getChannelLogoUrl(item), GenericTransitionOptions.with(R.anim.fade_in), requestOptions, viewHolders.channelLogo);


        viewHolders.channelProgram.setTag(position);
        // This runs a database query and rebuilds the program adapter on every bind.
        resetAdapter(viewHolders.channelProgram, item, position);


    }


    public void isScrolling(boolean scrollStatus) {
        this.scrolling = scrollStatus;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    /**
     * The id equals the adapter position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a recycled holder is only bound again at the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Moves every attached row except the source by the same distance; each call fires those rows'
     * own onScrolled, which does nothing because they are not selectedView.
     */
    public void scrollAll(RecyclerView holder, int dx, int dy) {

        for (RecyclerView gridView : ChannelAdapter.mHorizontalGridList) {
            if (!gridView.equals(holder)) {
                gridView.scrollBy(dx, dy);
            }
        }
    }

    public void setChannelListener(ChannelProgramAdapter.ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView channelLogo;
        public LinearLayout channelContainer;
        public TextView channelNumber;
        public TextView channelName;
        public RecyclerView channelProgram;
        /**
         * Adapter position at the last bind, read by attach and detach.
         */
        int position;

        public ViewHolder(View itemView) {
            super(itemView);
            channelContainer = itemView.findViewById(R.id.channelContainer);
            channelNumber = itemView.findViewById(R.id.txtChannelNumber);
            channelLogo = itemView.findViewById(R.id.txtChannelLogo);
            channelName = itemView.findViewById(R.id.txtChannelName);
            channelProgram = itemView.findViewById(R.id.channelProgram);
            // Each row gets its own horizontal layout manager; only the view pool is shared.
            LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            channelProgram.setLayoutManager(horizontalLayoutManagaer);
        }
    }

    private class SyncOnScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrolls of rows other than the selected one, including those made by scrollAll, are
            // ignored here.
            if (selectedView == recyclerView) {
                timeView.scrollBy(dx, dy);

                if (!isProgrammaticallyScrolling) {
                    isProgrammaticallyScrolling = true;
                    scrollAll(recyclerView, dx, dy);
                    isProgrammaticallyScrolling = false;
                }
                // RecyclerView also calls onScrolled with 0 after a layout pass, so a layout of
                // the selected row resets the saved offset to 0.
                if (dx == 0) {
                    scroll_offset = 0;

                } else {
                    scroll_offset += dx;
                }

            }

        }


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // When the driving row stops, syncing ends until selectedView is set again.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView == selectedView) {
                selectedView = null;

                // After a key-driven scroll, focus goes back to the row that moved, and the flag
                // is cleared.
                if (isKEYUPDOWN) {
                    recyclerView.requestFocus();
                    ChannelAdapter.isKEYUPDOWN = false;
                }

            }
        }


    }

}
