/*
 * Builds the full program-guide grid, where each row shows a channel's number, name and logo next
 * to a horizontal RecyclerView of that channel's events between EPGHelper.startingTime and
 * EPGHelper.endingTime. onBindViewHolder styles the row, then resetAdapter loads the events from
 * DbManager, trims them to the window, pads the end with no-broadcast events and installs a new
 * FullChannelProgramAdapter. Attached rows are tracked in mHorizontalGridList. When the row held
 * in selectedView scrolls, SyncOnScrollListener moves the time bar and every other attached row by
 * the same amount and adds dx to the static scroll_offset. A row scrolls back to position 0 when
 * it detaches and is scrolled by scroll_offset on the next layout after it attaches again, so it
 * lines up with the others.
 */
package com.welvetro.access.adapter;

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
import com.welvetro.access.activities.FullEPGActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.style.StyleProgramguide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FullChannelAdapter extends RecyclerView.Adapter {

    /**
     * Static, so it is shared by every instance: the running horizontal pixel offset of the grid,
     * summed from dx in onScrolled and reset to zero by any scroll event whose dx is 0.
     */
    public static int scroll_offset;
    public static int scroll_timebaroffset;
    public RecyclerView timeView;
    /**
     * Program rows currently attached to the window; these are the rows that scrollAll moves.
     */
    public final List<RecyclerView> mHorizontalGridList = new ArrayList<>();
    /**
     * Static list of the adapter positions of attached rows; a position is added on attach and
     * removed by value on detach.
     */
    public static final List<Integer> mBoundedPositionList = new ArrayList<>();
    /**
     * Static flag set outside this class; the next row to go idle requests focus and clears it.
     */
    public static boolean isKEYUPDOWN = false;
    /**
     * The row whose scrolling drives the others; only its listener propagates scrolls, and it is
     * set back to null when that row goes idle.
     */
    public RecyclerView selectedView = null;
    /**
     * A single pool shared by every row's program list, so event item views can be reused across
     * channels.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private final FullEPGActivity context;
    private final List<ChannelDataModel> mItem;
    /**
     * The most recently bound holder; onBindViewHolder, resetAdapter and the global layout
     * listener all read it.
     */
    private ViewHolder viewHolders;
    /**
     * Guards against re-entering scrollAll while a propagated scroll is in progress.
     */
    private boolean isProgrammaticallyScrolling = false;
    private boolean scrolling = false;
    /**
     * One-shot listener: it removes itself on first layout and scrolls by scroll_offset so each
     * row attached since the last layout lines up with the others.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            viewHolders.channelProgram.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (scroll_offset != 0) {
                for (RecyclerView row : mPendingOffsetList) {
                    row.scrollBy(scroll_offset, 0);
                }
            }
            mPendingOffsetList.clear();
        }
    };
    /**
     * Rows attached since the last layout that have not yet been scrolled by scroll_offset.
     */
    private final List<RecyclerView> mPendingOffsetList = new ArrayList<>();
    /**
     * Handed to each FullChannelProgramAdapter created in resetAdapter, so set it before rows
     * bind; rows bound earlier keep the listener they were given.
     */
    ChannelProgramAdapter.ChannelListener channelListener = null;

    public FullChannelAdapter(FullEPGActivity context, List<ChannelDataModel> items, RecyclerView timeView) {
        this.context = context;
        mItem = items;
        this.timeView = timeView;
    }

    public List<ChannelDataModel> getmItem() {
        return mItem;
    }

    /**
     * Gives each row's program list a view id derived from its position, e.g. channel index 3 gets
     * 60000.
     */
    private int getDynamicId(int channelIndex) {
        return channelIndex * 20000;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        final ViewHolder viewHolder1 = (ViewHolder) viewHolder;
        getItem(viewHolder1.position);
        mBoundedPositionList.add(viewHolder1.position);
        // The contains check keeps a row from getting a second SyncOnScrollListener if attach
        // fires again without a detach in between.
        if (!mHorizontalGridList.contains(viewHolder1.channelProgram)) {
            mHorizontalGridList.add(viewHolder1.channelProgram);
            viewHolder1.channelProgram.addOnScrollListener(new SyncOnScrollListener());
            mPendingOffsetList.add(viewHolder1.channelProgram);
            viewHolder1.channelProgram.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
        final ViewHolder viewHolder1 = (ViewHolder) viewHolder;
        // Removing the listeners and scrolling back to the start mean a row that is later
        // reattached receives scroll_offset from position 0, not added on top of an old offset.
        viewHolder1.channelProgram.clearOnScrollListeners();
        viewHolder1.channelProgram.scrollToPosition(0);
        // The global layout listener is removed only if the row was still waiting for its offset.
        if (mPendingOffsetList.remove(viewHolder1.channelProgram)) {
            viewHolder1.channelProgram.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        mHorizontalGridList.remove(viewHolder1.channelProgram);
        mBoundedPositionList.remove(new Integer(viewHolder1.position));
    }

    private ChannelDataModel getItem(int position) {
        return mItem.get(position);
    }

    public void isScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tv_guide_channel_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        if (mItem.isEmpty() || mItem == null) {
            return;
        }
        // viewHolders is a field and resetAdapter reads it instead of its channelProgram argument,
        // so this assignment must come before the resetAdapter call in the same bind.
        viewHolders = ((ViewHolder) viewHolder);
        viewHolders.position = position;
        ((ViewHolder) viewHolder).channelProgram.setRecycledViewPool(recycledViewPool);
        viewHolders.channelProgram.setItemViewCacheSize(5);

        final ChannelDataModel channelDataModel = mItem.get(position);
        channelDataModel.channelPosition = position;
        int id = getDynamicId(position);
        viewHolders.channelProgram.setId(id);
        viewHolders.itemView.setTag(position);

        StyleProgramguide styleProgramguide = null;
        // Styling is skipped if the style model, its globals or its program-guide section is null;
        // the name, number and logo below are still set.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
            if (styleProgramguide != null) {
                // App-channel styling applies only when the channel's epg_map_id is listed in
                // YFActivity.mAppChannelID and getSubscribed() equals "true" in any case;
                // getSubscribed() must not be null when the first test passes.
                if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id()))
                        && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                    context.getChannelAppStyle(viewHolders.channelContainer, styleProgramguide);
                } else {
                    context.getChannelStyle(viewHolders.channelContainer, styleProgramguide);
                }
                context.getCustomFont(((ViewHolder) viewHolder).channelName, styleProgramguide.getChannelFontFamily());
                context.getCustomFontSize(((ViewHolder) viewHolder).channelName,
                        styleProgramguide.getChannelFontSizeLarge());
                context.getCustomFontColor(((ViewHolder) viewHolder).channelName,
                        styleProgramguide.getChannelTextColor());

                context.getCustomFont(((ViewHolder) viewHolder).channelNumber,
                        styleProgramguide.getChannelFontFamily());
                context.getCustomFontSize(((ViewHolder) viewHolder).channelNumber,
                        styleProgramguide.getChannelFontSizeLarge());
                context.getCustomFontColor(((ViewHolder) viewHolder).channelNumber,
                        styleProgramguide.getChannelTextColor());
            }
        }
        viewHolders.channelName.setText(channelDataModel.getChannelName());
        viewHolders.channelNumber.setText("" + channelDataModel.getChannelNumber());

        viewHolders.channelLogo.getLayoutParams().height = context.getViewHeight(66.0F);

        viewHolders.channelContainer.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.channel_width);
        viewHolders.channelContainer.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.event_height);
        // The same drawable serves as placeholder and error image, and Glide caches both original
        // and transformed images on disk.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird)
                .error(R.drawable.ic_action_bird);

        ImageLoader.loadImage(context, context.getChannelLogoUrl(channelDataModel),
                GenericTransitionOptions.with(R.anim.fade_in),
                options, viewHolders.channelLogo);

        viewHolders.channelProgram.setTag(position);
        resetAdapter(viewHolders.channelProgram, channelDataModel, position);
    }

    /**
     * Builds the channel's event list for the guide window and attaches a fresh
     * FullChannelProgramAdapter; any exception is logged, and the row keeps whatever adapter it
     * had before.
     */
    private void resetAdapter(final RecyclerView channelProgram, ChannelDataModel channelDataModel, int position) {
        try {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(EPGHelper.startingTime);

            // The pattern keeps only whole seconds, so formatting and re-parsing startingTime
            // produces sdc, the guide start without milliseconds, in the default time zone.
            SimpleDateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            ArrayList<ChannelEvent> masterArrayList = new ArrayList<>();
            masterArrayList.addAll(DbManager.getInstance().fetchEventsFromChannelId(channelDataModel.getChannelId(),
                    EPGHelper.startingTime, DbManager.getEndTime(EPGHelper.endingTime)));
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(new Date(EPGHelper.startingTime));
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(EPGHelper.startingTime);
            cal2.add(Calendar.MINUTE, 30);
            String destDfc = srcDf.format(cal1.getTime());
            Date sdc = srcDf.parse(destDfc);
            // A channel with no events in the window gets a single no-broadcast event spanning it,
            // so the get(size - 1) calls below never run on an empty list.
            if (masterArrayList.size() <= 0) {
                masterArrayList.add(MasterActivity.generateNoBroadcastingEvent(context,
                        EPGHelper.startingTime,
                        EPGHelper.endingTime,
                        channelDataModel.getChannelId()));
            } else {
                // Trim the durations of events overlapping the first half hour so they start at the guide's start
                int i = 0;
                // The loop walks events from index 0 while cal1 is before the half-hour mark cal2;
                // cal1 starts at the guide start and then holds each next event's start, so only
                // events beginning in the first half hour are recomputed.
                while (cal2.after(cal1)) {
                    ChannelEvent programEvent = masterArrayList.get(i);

                    Date startDate = null;
                    Date endDate = null;
                    try {
                        startDate = srcDf.parse(programEvent.getProgramstart());
                        endDate = srcDf.parse(programEvent.getProgramend());
                        // Events that end at or before the guide start keep their stored duration.
                        if (sdc.before(endDate)) {
                            // An event that began before the guide start is cut to start there,
                            // e.g. 9:45 to 10:30 with a 10:00 start gives 30 minutes; if less than
                            // a minute remains, the old duration stays.
                            if (sdc.getTime() > startDate.getTime()) {
                                long diff = endDate.getTime() - sdc.getTime();
                                if (diff >= 60 * 1000) {
                                    long diffMinutes = diff / (60 * 1000);
                                    programEvent.setDuration((int) diffMinutes);
                                }
                            } else {
                                // An event starting at or after the guide start gets its full
                                // length, e.g. 10:05 to 10:35 gives 30 minutes.
                                long diff = endDate.getTime() - startDate.getTime();
                                long diffMinutes = diff / (60 * 1000);
                                programEvent.setDuration((int) diffMinutes);
                            }
                            masterArrayList.set(i, programEvent);
                        }

                        // The loop stops here when the list runs out, or at the top when the next
                        // event starts at or after cal2.
                        i = i + 1;
                        if (i < masterArrayList.size()) {
                            programEvent = masterArrayList.get(i);
                            cal1.setTimeInMillis(programEvent.getEventStart());
                        } else {
                            break;
                        }

                    } catch (ParseException e) {
                        Logger.e(e);
                        break;
                    }
                }
                ChannelEvent lastEvent = masterArrayList.get(masterArrayList.size() - 1);
                // The last event is shortened by the minutes it runs past the limit for
                // endingTime. A 120-minute event overrunning by 90 minutes becomes 30 minutes.
                if (lastEvent.getEventEnd() >= DbManager.getEndTime(EPGHelper.endingTime)) {
                    long diff = Math.abs(lastEvent.getEventEnd() - DbManager.getEndTime(EPGHelper.endingTime));
                    // Integer division drops partial minutes, so an overrun of 90.5 minutes counts
                    // as 90.
                    long diffMinutes = diff / (60 * 1000);
                    lastEvent.setDuration(lastEvent.getDuration() - (int) diffMinutes);
                }
                masterArrayList.set(masterArrayList.size() - 1, lastEvent);
            }
            ChannelEvent lastChannelEvent = masterArrayList.get(masterArrayList.size() - 1);
            // Pads the row with a no-broadcast event from the last event's end to
            // EPGHelper.endingTime, so every row reaches the same right edge.
            if (lastChannelEvent.getEventEnd() < DbManager.getEndTime(EPGHelper.endingTime)) {
                // The padding event starts exactly where the last real event ends.
                masterArrayList.add(MasterActivity.generateNoBroadcastingEvent(context, lastChannelEvent.getEventEnd(),
                        EPGHelper.endingTime,
                        channelDataModel.getChannelId()));
            }
            // Each bind replaces the model's program list with a fresh copy of the built events.
            channelDataModel.mProgramList = new ArrayList<>();
            channelDataModel.mProgramList.addAll(masterArrayList);

            // A new adapter is created on every bind and receives this adapter and the row
            // position.
            FullChannelProgramAdapter channelProgramAdapter = new FullChannelProgramAdapter(context, channelDataModel, channelDataModel.mProgramList, viewHolders.channelProgram, this, position);
            channelProgramAdapter.setChannelListener(channelListener);
            viewHolders.channelProgram.setAdapter(channelProgramAdapter);
            channelProgramAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Moves every attached row except the source by the same delta, skipping null entries; with
     * rows A, B and C and source B scrolling by 40, only A and C are scrolled by 40.
     */
    private void scrollAll(RecyclerView exceptRecycler, int dx, int dy) {
        for (RecyclerView recyclerView : mHorizontalGridList) {
            if (recyclerView != null) {
                if (!recyclerView.equals(exceptRecycler)) {
                    recyclerView.scrollBy(dx, dy);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public void setChannelListener(ChannelProgramAdapter.ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    private class SyncOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Rows moved by scrollAll also fire onScrolled, but they are not selectedView, so they
            // do nothing and do not trigger another round of scrolling.
            if (selectedView == recyclerView) {
                int offsetY = dy;
                int offsetX = dx;
                timeView.scrollBy(dx, dy);
                if (!isProgrammaticallyScrolling) {
                    isProgrammaticallyScrolling = true;
                    scrollAll(recyclerView, offsetX, offsetY);
                    isProgrammaticallyScrolling = false;
                }
                // Successive dx values of 40 and 25 leave scroll_offset at 65; any event with dx
                // of 0 sets it back to 0.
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
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (recyclerView == selectedView) {
                    selectedView = null;
                }
                // Whichever row reaches idle first while the flag is set takes focus, and the flag
                // is cleared.
                if (isKEYUPDOWN) {
                    recyclerView.requestFocus();
                    isKEYUPDOWN = false;
                }
            }
        }
    }

    /**
     * Its position field is set during bind and read on attach and detach to keep
     * mBoundedPositionList up to date.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout channelContainer;
        protected TextView channelNumber;
        protected ImageView channelLogo;
        protected TextView channelName;
        protected RecyclerView channelProgram;
        int position;

        public ViewHolder(View itemView) {
            super(itemView);
            channelContainer = itemView.findViewById(R.id.channelContainer);
            channelNumber = itemView.findViewById(R.id.txtChannelNumber);
            channelLogo = itemView.findViewById(R.id.txtChannelLogo);
            channelName = itemView.findViewById(R.id.txtChannelName);
            channelProgram = itemView.findViewById(R.id.channelProgram);
            // Each row's events are laid out left to right in a horizontal, non-reversed list.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            channelProgram.setLayoutManager(linearLayoutManager);
        }
    }
}
