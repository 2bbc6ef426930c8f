/*
 * Binds one guide row per channel: name, number, logo, and a horizontal list of events read from
 * DbManager for the window from EPGHelper.startingTime to EPGHelper.endingTime. Rows that are
 * attached are kept in a static list. When the row held in selectedView scrolls, its listener
 * moves the time bar and every other tracked row by the same amount and adds the distance to
 * scroll_offset. Rows that attach later replay that offset after their first layout. selectedView
 * and isKEYUPDOWN are static and are set from outside this class, so scrolling is only synced once
 * a caller marks a row as selected.
 */
package com.welvetro.access.hospitality.adapter;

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
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.hospitality.fragment.EPGFragment;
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

public class ChannelAdapter extends RecyclerView.Adapter {
    private final MasterActivity context;
    private final List<ChannelDataModel> mItem;
    /**
     * Static, so it holds the time bar passed to the most recently constructed adapter, and every
     * SyncOnScrollListener scrolls it.
     */
    public static RecyclerView timeView;
    /**
     * The holder bound most recently; resetAdapter reads its channelProgram, and the global layout
     * listener unregisters itself through it.
     */
    private static ViewHolder viewHolders;
    /**
     * Inner event lists that are currently attached; scrollAll walks this list to keep all rows at
     * the same horizontal position.
     */
    public static final List<RecyclerView> mHorizontalGridList = new ArrayList<>();
    public static boolean isKEYUPDOWN = false;
    /**
     * scroll_offset is the horizontal distance in pixels that the selected row has scrolled,
     * summed across its onScrolled calls; attaching rows replay it.
     */
    public static int scroll_offset, scroll_timebaroffset;
    public static RecyclerView selectedView = null;
    /**
     * Shared by every row's inner list, so event item views can be reused across channels instead
     * of each row inflating its own.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    /**
     * Acts on every row that attached since the last layout pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            viewHolders.channelProgram.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Restore the shared horizontal scroll position on the newly laid out rows
            if (scroll_offset != 0) {
                for (RecyclerView row : mPendingOffsetList) {
                    row.scrollBy(scroll_offset, 0);
                }
            }
            mPendingOffsetList.clear();
        }
    };
    /**
     * Rows attached since the last global layout that still need scroll_offset applied;
     * onViewDetachedFromWindow drops rows that detach before that happens.
     */
    private final List<RecyclerView> mPendingOffsetList = new ArrayList<>();
    private final EPGFragment fragment;
    ChannelProgramAdapter.ChannelListener channelListener = null;
    /**
     * Set only while scrollAll runs, so a nested onScrolled from the selected row cannot start a
     * second round of syncing.
     */
    private boolean isProgrammaticallyScrolling = false;
    private boolean scrolling = false;

    /**
     * Stores the time bar in the static field, so an older adapter's listeners also start
     * scrolling this newer time bar.
     */
    public ChannelAdapter(MasterActivity context, List<ChannelDataModel> mItem, RecyclerView timeView, EPGFragment fragment) {
        this.context = context;
        this.mItem = mItem;
        ChannelAdapter.timeView = timeView;
        this.fragment = fragment;

    }

    public List<ChannelDataModel> getmItem() {
        return mItem;
    }

    /**
     * Gives each row's inner list an id derived from its position, e.g. row 3 gets 60000 and row 0
     * gets 0.
     */
    private int getDynamicId(int tempID) {
        return 20000 * tempID;
    }

    /**
     * The contains check stops a holder that reattaches while still tracked from getting a second
     * sync listener or a second pending offset.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewHolder viewHolders = (ViewHolder) holder;
        if (!mHorizontalGridList.contains(viewHolders.channelProgram)) {
            mHorizontalGridList.add(viewHolders.channelProgram);
            viewHolders.channelProgram.addOnScrollListener(new SyncOnScrollListener());
            mPendingOffsetList.add(viewHolders.channelProgram);
            viewHolders.channelProgram.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Clears every scroll listener on the inner list and rewinds it to the first event, so
        // replaying scroll_offset after the next attach starts from the left edge.
        super.onViewDetachedFromWindow(holder);
        ViewHolder viewHolders = (ViewHolder) holder;
        viewHolders.channelProgram.clearOnScrollListeners();
        viewHolders.channelProgram.scrollToPosition(0);
        // The layout listener is removed only if this row was still waiting for its offset;
        // otherwise it has already unregistered itself.
        if (mPendingOffsetList.remove(viewHolders.channelProgram)) {
            viewHolders.channelProgram.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        mHorizontalGridList.remove(viewHolders.channelProgram);
    }

    private ChannelDataModel getItem(int position) {
        return mItem.get(position);
    }

    /**
     * Records a scrolling flag for callers; it is only stored and returned here.
     */
    public void isScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tv_guide_channel_item, viewGroup, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        if (!mItem.isEmpty() && mItem != null) {

            // The static holder is updated before resetAdapter runs, so inside that call
            // viewHolders.channelProgram is this row's inner list.
            viewHolders = (ViewHolder) viewHolder;
            viewHolders.position = i;
            ((ViewHolder) viewHolder).channelProgram.setRecycledViewPool(recycledViewPool);
            viewHolders.channelProgram.setItemViewCacheSize(5);
            ChannelDataModel channelDataModel = mItem.get(i);
            channelDataModel.channelPosition = i;

            int id = getDynamicId(i);
            viewHolders.channelProgram.setId(id);
            viewHolders.itemView.setTag(i);

            if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
                StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
                if (styleProgramguide != null) {

                    // Rows whose epg_map_id appears in YFActivity.mAppChannelID and whose
                    // subscribed flag is the string "true" (case ignored) get the app channel
                    // style; all others get the normal channel style.
                    if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id())) && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                        context.getChannelAppStyle(viewHolders.channelContainer, styleProgramguide);
                    } else {
                        context.getChannelStyle(viewHolders.channelContainer, styleProgramguide);
                    }

                    context.getCustomFont(((ViewHolder) viewHolder).channelName, styleProgramguide.getChannelFontFamily());
                    context.getCustomFontSize(((ViewHolder) viewHolder).channelName, styleProgramguide.getChannelFontSizeLarge());
                    context.getCustomFontColor(((ViewHolder) viewHolder).channelName, styleProgramguide.getChannelTextColor());

                    context.getCustomFont(((ViewHolder) viewHolder).channelNumber, styleProgramguide.getChannelFontFamily());
                    context.getCustomFontSize(((ViewHolder) viewHolder).channelNumber, styleProgramguide.getChannelFontSizeLarge());
                    context.getCustomFontColor(((ViewHolder) viewHolder).channelNumber, styleProgramguide.getChannelTextColor());
                }
            }

            viewHolders.channelName.setText(channelDataModel.getChannelName());
            viewHolders.channelNumber.setText("" + channelDataModel.getChannelNumber());
            viewHolders.channelLogo.getLayoutParams().height = context.getViewHeight(66.0F);
            viewHolders.channelContainer.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.channel_width);
            viewHolders.channelContainer.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.event_height);

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_action_bird)
                    .error(R.drawable.ic_action_bird);

            // No logo load is started while the activity is finishing.
            if (!context.isFinishing())
                ImageLoader.loadImage(context, context.getChannelLogoUrl(channelDataModel), GenericTransitionOptions.with(R.anim.fade_in), options, viewHolders.channelLogo);
            viewHolders.channelProgram.setTag(i);

            resetAdapter(viewHolders.channelProgram, channelDataModel, i);

        }

    }

    /**
     * Builds the row's event list and gives it a new ChannelProgramAdapter. Any exception,
     * including a parse failure, is logged and setAdapter is skipped, so the inner list keeps
     * whatever adapter it had before.
     */
    private void resetAdapter(RecyclerView channelProgram, ChannelDataModel channelDataModel, int i) {
        try {

            Calendar s = Calendar.getInstance();
            s.setTimeInMillis(EPGHelper.startingTime);
            Date date1;
            DateFormat srcDf;
            srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            ArrayList<ChannelEvent> masterArrayList = new ArrayList<>();
            masterArrayList.addAll(DbManager.getInstance().fetchEventsFromChannelId((channelDataModel.getChannelId()), EPGHelper.startingTime, DbManager.getEndTime(EPGHelper.endingTime)));
            Calendar catchTime = Calendar.getInstance();
            catchTime.setTime(new Date(EPGHelper.startingTime));
            Calendar dummy = Calendar.getInstance();
            dummy.setTimeInMillis(EPGHelper.startingTime);
            dummy.add(Calendar.MINUTE, 30);
            // Formatting and re-parsing the grid start drops its milliseconds, so it compares at
            // whole-second precision with the event times parsed from the MM/dd/yyyy HH:mm:ss
            // strings.
            date1 = srcDf.parse(srcDf.format(catchTime.getTime()));
            if (masterArrayList.size() > 0) {
                int i2 = 0;
                // Trim durations (in minutes) of events starting within the first half hour of the grid
                while (dummy.after(catchTime)) {
                    ChannelEvent channelEvent = masterArrayList.get(i2);
                    try {
                        Date dateStart = srcDf.parse(channelEvent.getProgramstart());
                        Date dateEnd = srcDf.parse(channelEvent.getProgramend());
                        if (date1.before(dateEnd)) {

                            // An event already running at the grid start is cut to the time left.
                            // For example, with the grid starting at 10:00, an event from 9:40 to
                            // 10:25 becomes 25. If less than one minute remains, the stored
                            // duration is left alone.
                            if (date1.getTime() > dateStart.getTime()) {
                                long duration = (dateEnd.getTime() - date1.getTime());
                                if (duration >= 60000) {
                                    duration /= 60000;
                                    channelEvent.setDuration((int) duration);
                                }
                            } else {
                                // Events starting inside the window keep their full length,
                                // truncated to whole minutes, e.g. 10:05:00 to 10:35:30 gives 30.
                                long duration = (dateEnd.getTime() - dateStart.getTime());
                                duration /= 60000;
                                channelEvent.setDuration((int) duration);
                            }
                            masterArrayList.set(i2, channelEvent);

                        }
                        i2++;
                        if (i2 < masterArrayList.size()) {
                            channelEvent = masterArrayList.get(i2);
                            catchTime.setTimeInMillis(channelEvent.getEventStart());
                        } else {
                            break;
                        }
                    } catch (ParseException e) {
                        Logger.e(e);
                        break;
                    }
                }

                ChannelEvent channelEvent = masterArrayList.get(masterArrayList.size() - 1);
                // Shortens the last event by the whole minutes it runs past
                // DbManager.getEndTime(EPGHelper.startingTime), e.g. 20 minutes past that limit
                // takes 20 off.
                if (channelEvent.getEventEnd() >= DbManager.getEndTime(EPGHelper.startingTime)) {
                    // The overrun is also truncated to whole minutes, so an event ending exactly
                    // at the limit, or less than a minute past it, keeps its duration.
                    long duration = Math.abs(channelEvent.getEventEnd() - DbManager.getEndTime(EPGHelper.startingTime));
                    duration /= 60000;
                    channelEvent.setDuration(channelEvent.getDuration() - (int) duration);
                }
                masterArrayList.set(masterArrayList.size() - 1, channelEvent);
            } else {
                // A channel with no stored events gets a single no-broadcasting event covering the
                // whole grid window.
                masterArrayList.add(MasterActivity.generateNoBroadcastingEvent(context, EPGHelper.startingTime, EPGHelper.endingTime, channelDataModel.getChannelId()));
            }

            ChannelEvent channelEvent = masterArrayList.get(masterArrayList.size() - 1);
            // If the last event, stored or generated, ends before the grid's end limit, a
            // no-broadcasting event from that end to EPGHelper.endingTime fills the rest of the
            // row.
            if (channelEvent.getEventEnd() < DbManager.getEndTime(EPGHelper.endingTime)) {
                masterArrayList.add(MasterActivity.generateNoBroadcastingEvent(context, channelEvent.getEventEnd(), EPGHelper.endingTime, channelDataModel.getChannelId()));
            }
            channelDataModel.mProgramList = new ArrayList<>();
            channelDataModel.mProgramList.addAll(masterArrayList);
            // Whatever channelListener is set at bind time is handed on to each row's adapter, so
            // setChannelListener must run before rows bind for them to receive it.
            ChannelProgramAdapter channelAdapter = new ChannelProgramAdapter(context, channelDataModel, channelDataModel.mProgramList, viewHolders.channelProgram, this, i, fragment);
            channelAdapter.setChannelListener(channelListener);
            viewHolders.channelProgram.setAdapter(channelAdapter);
            channelAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Scrolls each tracked row except the one the scroll came from, so the source row is not moved
     * twice.
     */
    private void scrollAll(RecyclerView skipView, int dx, int dy) {

        for (RecyclerView mList : mHorizontalGridList) {
            if (mList != null && !mList.equals(skipView))
                mList.scrollBy(dx, dy);
        }

    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    /**
     * Every position has its own view type, so RecyclerView only reuses a holder for the same row
     * position and never for another channel.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public void setChannelListener(ChannelProgramAdapter.ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout channelContainer;
        protected TextView channelNumber;
        protected ImageView channelLogo;
        protected TextView channelName;
        protected RecyclerView channelProgram;
        int position;

        public ViewHolder(View v) {
            super(v);

            channelContainer = v.findViewById(R.id.channelContainer);
            channelNumber = v.findViewById(R.id.txtChannelNumber);
            channelLogo = v.findViewById(R.id.txtChannelLogo);
            channelName = v.findViewById(R.id.txtChannelName);
            channelProgram = v.findViewById(R.id.channelProgram);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
            channelProgram.setLayoutManager(mLayoutManager);
        }


    }

    private class SyncOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Only the selected row drives syncing. The other rows also receive onScrolled when
            // scrollAll moves them, but they fail this check, so nothing loops back.
            if (selectedView == recyclerView) {

                timeView.scrollBy(dx, dy);
                if (!isProgrammaticallyScrolling) {
                    isProgrammaticallyScrolling = true;

                    scrollAll(recyclerView, dx, dy);
                    isProgrammaticallyScrolling = false;
                }
                // RecyclerView reports dx and dy of 0 after a layout pass, which resets the
                // offset. Otherwise it keeps adding up, e.g. scrolls of 120 and 80 give 200, which
                // a newly attached row replays with scrollBy(200, 0).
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
            // When a row comes to rest, it stops being the selected row. If a key up or down set
            // isKEYUPDOWN, focus goes to this row and the flag is cleared.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (recyclerView == selectedView)
                    selectedView = null;
                if (isKEYUPDOWN) {
                    recyclerView.requestFocus();
                    isKEYUPDOWN = false;
                }
            }

        }


    }


}
