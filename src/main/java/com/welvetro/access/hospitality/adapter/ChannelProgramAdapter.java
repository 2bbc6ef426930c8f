/*
 * Binds one channel's row of guide events in a horizontal RecyclerView. Each cell's width follows
 * the event's duration, and its view id encodes its row and event position so D-pad up/down can
 * jump to the first event of a neighbouring row. Focus drives the EPGFragment info window and
 * skips events that have already ended. A single click tunes the preview to a current event, a
 * double click opens the full-screen player, and a future event shows an upcoming-program dialog.
 * Rows coordinate through static state on ChannelAdapter (selected row, scroll offsets, the list
 * of horizontal grids) and on EPGFragment (current channel and event).
 */
package com.welvetro.access.hospitality.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.DoubleClick;
import com.welvetro.access.comman.DoubleClickListener;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.hospitality.fragment.EPGFragment;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.preference.AppPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ChannelProgramAdapter extends RecyclerView.Adapter {

    /**
     * Base for every cell id built by getDynamicId; it is generated once when the class loads, so
     * all rows share the same base and can compute each other's ids.
     */
    private static final int mInitialDynamicViewId = View.generateViewId();
    public static final int MINUTES_IN_HOUR = 60;
    /**
     * The caller's list is kept by reference, so addItems changes that same list.
     */
    private final List<ChannelEvent> mItem;
    ChannelListener channelListener = null;
    /**
     * Row index of this channel in the vertical guide; it is copied onto each bound event and onto
     * mDataItem.channelPosition.
     */
    private int channelIndex = -1;
    private final ChannelDataModel mDataItem;
    /**
     * The horizontal RecyclerView that hosts this row; its tag is read back as the row position in
     * the key handler.
     */
    private final RecyclerView mParentGridView;
    /**
     * Adapter of the vertical channel list; its item count bounds which rows may be targeted by
     * up/down focus links.
     */
    private final ChannelAdapter channelAdapter;
    private final MasterActivity context;
    private final EPGFragment epgFragment;

    public ChannelProgramAdapter(MasterActivity mContext, ChannelDataModel dataItem, List<ChannelEvent> mItem1, RecyclerView recyclerView, ChannelAdapter fullChannelAdapter, int index, EPGFragment epgFragment) {
        context = mContext;
        mDataItem = dataItem;
        mParentGridView = recyclerView;
        mItem = mItem1;
        channelAdapter = fullChannelAdapter;
        channelIndex = index;
        // Stores the row index on the channel model so the key handler can later compute the
        // neighbouring row container id from channelPosition.
        mDataItem.channelPosition = channelIndex;
        this.epgFragment = epgFragment;
    }

    /**
     * Converts a duration in minutes to hours, which scales the one-hour event_width dimension;
     * for example 90 minutes gives 1.5 and 30 minutes gives 0.5.
     */
    private static float getReducingFactor(float startTime) {
        return startTime / MINUTES_IN_HOUR;
    }

    /**
     * Adds calendar days in the default time zone through GregorianCalendar, so a month or year
     * boundary rolls over correctly; a negative count moves the date back.
     */
    public static Date addDays(Date d, int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(d);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    // Unique view id for an event cell, derived from its channel row and event position
    public static int getDynamicId(int xPosition, int yPosition) {
        // For example, row 2 and event 3 give base + 20003. Ids stay distinct per cell only while
        // a row holds fewer than 10000 events.
        return mInitialDynamicViewId + (xPosition) * 10000 + yPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching to the parent; onBindViewHolder later replaces the layout
        // params with a duration-based width.
        View v = LayoutInflater.from(context).inflate(R.layout.tv_guide_program_item, viewGroup, false);

        ChannelProgramAdapter.ViewHolder vh = new ChannelProgramAdapter.ViewHolder(v);
        return vh;

    }

    public ChannelEvent getItem(int index) {
        return mItem.get(index);
    }

    /**
     * Drops the current last element before appending the new page, so it needs a non-empty list;
     * on an empty list remove(-1) throws IndexOutOfBoundsException. The adapter is not notified of
     * the change here.
     */
    public void addItems(ArrayList<ChannelEvent> item) {
        mItem.remove(mItem.size() - 1);
        mItem.addAll(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (!mItem.isEmpty() && mItem != null) {
            final ChannelProgramAdapter.ViewHolder viewHolders = (ChannelProgramAdapter.ViewHolder) viewHolder;
            // Writes the row and event positions onto the event itself, so focus and key handlers
            // can rebuild ids from the event alone.
            final ChannelEvent programEvent = mItem.get(position);
            programEvent.channelIndex = channelIndex;
            programEvent.programIndex = position;
            viewHolders.itemView.setTag(programEvent);
            // For example, row 4 and event 0 get getDynamicId(4, 0); neighbouring rows target
            // exactly that id for their up/down links.
            viewHolders.itemView.setId(getDynamicId(programEvent.channelIndex, programEvent.programIndex));

            // Up and down always target event 0 of the adjacent row, not the cell vertically
            // aligned in time. For row 3 these become getDynamicId(2, 0) and getDynamicId(4, 0).
            int upIdex = programEvent.channelIndex - 1;
            int downIdex = programEvent.channelIndex + 1;

            // Links are set only when the neighbour row index exists in the channel adapter, so
            // row 0 gets no up link and the last row gets no down link.
            if (upIdex >= 0 && upIdex < channelAdapter.getItemCount()) {
                viewHolders.itemView.setNextFocusUpId(getDynamicId(upIdex, 0));
            }

            if (downIdex >= 0 && downIdex < channelAdapter.getItemCount()) {
                viewHolders.itemView.setNextFocusDownId(getDynamicId(downIdex, 0));
            }

            viewHolders.itemView.setBackgroundResource(R.drawable.epg_background_active);

            viewHolders.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (hasFocus) {
                        viewHolders.itemView.setBackgroundResource(R.drawable.epg_background_focus);
                        // Records this row as the selected one in shared static state, which other
                        // guide code reads to know which horizontal list holds focus.
                        ChannelAdapter.selectedView = mParentGridView;


                        if (mDataItem != null && programEvent != null) {
                            // Focus on the first event of a row resets the shared horizontal
                            // scroll offset.
                            if (programEvent.programIndex == 0) {
                                ChannelAdapter.scroll_offset = 0;
                            }

                            try {
                                // Times are parsed in the device's default time zone and locale; a
                                // parse failure is logged and the info window is still updated
                                // below.
                                DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                Date endTime = srcDf.parse(programEvent.getProgramend());
                                Calendar c = Calendar.getInstance();
                                Date currentime = c.getTime();

                                // An event that has already ended passes focus on to the next event
                                if (currentime.after(endTime)) {
                                    // Looks up the next event's cell by id; it is found only while
                                    // that cell is bound and attached to the activity window.
                                    View ch = context.findViewById(getDynamicId(programEvent.channelIndex, programEvent.programIndex + 1));
                                    if (ch != null) {
                                        String detail = "Channel Info = " + mDataItem + " Event Data=" + programEvent + " Current Time=" + srcDf.format(new Date());
                                        // Records the event, channel and current time as a
                                        // Crashlytics custom field before moving focus.
                                        context.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "Focus", detail, context);
                                        ch.requestFocus();
                                    }
                                    // Returns even when no next cell is found, so an ended event
                                    // never updates the info window.
                                    return;
                                }

                            } catch (Exception e) {
                                Logger.e(e);
                            }

                            // Only reached for events that have not ended, or whose end time
                            // failed to parse.
                            epgFragment.setCurrentEventIndex(position, channelIndex);
                            epgFragment.updateInfoWindow(mDataItem, programEvent);

                        }

                    } else {
                        viewHolders.itemView.setBackgroundResource(R.drawable.epg_background_active);
                    }
                }
            });

            // Event text styling applies only when the style model has globals and a program guide
            // section; otherwise the layout defaults stay.
            if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
                StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
                if (styleProgramguide != null) {
                    context.getCustomFont(viewHolders.txtProgramName, styleProgramguide.getEventFontFamily());
                    context.getCustomFontSize(viewHolders.txtProgramName, styleProgramguide.getEventFontSizeLarge());
                    context.getCustomFontColor(viewHolders.txtProgramName, styleProgramguide.getEventTextColor());
                }
            }

            viewHolders.itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Every key event on a cell first makes the filter and time fields
                    // unfocusable, so D-pad focus search cannot land on them. Only a LEFT press on
                    // the current event turns the filter focusable again.
                    epgFragment.txtProgramFilter.setFocusable(false);
                    epgFragment.txtProgramFilter.setFocusableInTouchMode(false);
                    epgFragment.txtProgramTime.setFocusable(false);
                    epgFragment.txtProgramTime.setFocusableInTouchMode(false);

                    // Only key-down events are handled; key-up events fall through to return
                    // false.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                        // The row's RecyclerView must carry an Integer tag with its row position,
                        // or this cast fails.
                        int position = (int) mParentGridView.getTag();
                        // With no channel adapter the last index is 0, so row 0 counts as both
                        // first and last.
                        int lastPosition = channelAdapter != null ? channelAdapter.getItemCount() - 1 : 0;

                        if(channelAdapter != null && channelAdapter.isScrolling()){

                        }

                        boolean isLastRow = position >= lastPosition;
                        boolean isFirstRow = position == 0;

                        // At the vertical edges the listener is asked to refresh the carousel, and
                        // false is returned so the system still runs its own focus search.
                        if (isLastRow && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (channelListener != null) {
                                channelListener.refreshCarousal(keyCode);
                            }
                            return false;
                        } else if (isFirstRow && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (channelListener != null) {
                                channelListener.refreshCarousal(keyCode);
                            }
                            return false;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                            // The next-down id points at event 0 of the next row, set during
                            // binding; that cell exists only if the next row is bound.
                            View ch = context.findViewById(view.getNextFocusDownId());

                            if (ch != null) {
                                ch.requestFocus();
                                return true;
                            } else {
                                // Row containers are looked up by channel position * 20000
                                int dynamic_id = (mDataItem.channelPosition + 1) * 20000;
                                View htz = context.findViewById(dynamic_id);

                                if (htz != null && htz instanceof RecyclerView) {
                                    try {
                                        RecyclerView recyclerView = (RecyclerView) htz;
                                        ChannelAdapter.selectedView = recyclerView;
                                        ChannelAdapter.isKEYUPDOWN = true;

                                        // Before focusing the other row, the shared time bar is
                                        // scrolled back by its recorded offset and every
                                        // horizontal row is reset to position 0, so the rows and
                                        // time bar line up at the start.
                                        if (ChannelAdapter.scroll_timebaroffset > 0) {
                                            ChannelAdapter.timeView.scrollBy(-ChannelAdapter.scroll_timebaroffset, 0);
                                        }

                                        for (RecyclerView view1 : ChannelAdapter.mHorizontalGridList) {
                                            view1.scrollToPosition(0);
                                        }

                                        // Focus goes to the row container rather than a cell;
                                        // isKEYUPDOWN tells other guide code that the move came
                                        // from a vertical key.
                                        recyclerView.requestFocus();
                                        return true;
                                    } catch (Exception e) {
                                        Logger.e(e);
                                        // If no row container is found either, control falls
                                        // through to the final return false.
                                        return false;
                                    }
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            View ch = context.findViewById(view.getNextFocusUpId());
                            if (ch != null) {
                                ch.requestFocus();
                                return true;
                            } else {
                                // Same row container lookup as for DOWN, using the previous row's
                                // position.
                                int dynamic_id = (mDataItem.channelPosition - 1) * 20000;
                                View htz = context.findViewById(dynamic_id);
                                if (htz != null && htz instanceof RecyclerView) {
                                    try {
                                        RecyclerView recyclerView = (RecyclerView) htz;
                                        ChannelAdapter.selectedView = recyclerView;
                                        ChannelAdapter.isKEYUPDOWN = true;

                                        if (ChannelAdapter.scroll_timebaroffset > 0) {
                                            ChannelAdapter.timeView.scrollBy(-ChannelAdapter.scroll_timebaroffset, 0);
                                        }

                                        for (RecyclerView view1 : ChannelAdapter.mHorizontalGridList) {
                                            view1.scrollToPosition(0);
                                        }

                                        recyclerView.requestFocus();
                                        return true;
                                    } catch (Exception e) {
                                        Logger.e(e);
                                        return false;
                                    }
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            // Horizontal movement clears the vertical-move flag that the UP and
                            // DOWN branches set.
                            ChannelAdapter.isKEYUPDOWN = false;

                            try {
                                DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                Date endTime = srcDf.parse(programEvent.getProgramend());
                                Date startTime = srcDf.parse(programEvent.getProgramstart());

                                Calendar c = Calendar.getInstance();
                                Date currentime = c.getTime();


                                if (programEvent.programIndex >= 0) {
                                    boolean isCurrent = MasterActivity.isNowInBetween(startTime, endTime);

                                    // LEFT on the event airing now leaves the grid for the program
                                    // filter field. Any other LEFT or RIGHT returns false, so
                                    // normal focus search moves between cells.
                                    if (isCurrent && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                        epgFragment.txtProgramFilter.setFocusable(true);
                                        epgFragment.txtProgramFilter.setFocusableInTouchMode(true);
                                        epgFragment.txtProgramFilter.requestFocus();
                                        return true;
                                    }

                                }

                            } catch (Exception e) {
                                Logger.e(e);
                            }

                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            // OK is delegated to the fragment, and its return value decides
                            // whether the key is consumed.
                            return epgFragment.handleOKForChannelSearch();
                        }
                    }
                    return false;
                }
            });

            // The width is the event_width dimension times the duration in hours; for example, 45
            // minutes gives 0.75 of event_width, rounded to whole pixels.
            float startTime = getReducingFactor(programEvent.getDuration());
            int eventwidth = Math.round(context.getResources().getDimension(R.dimen.event_width) * startTime);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(eventwidth, (int) context.getResources().getDimension(R.dimen.event_height));
            layoutParams.gravity = Gravity.LEFT;
            viewHolders.itemView.setLayoutParams(layoutParams);
            viewHolders.txtProgramName.setText(programEvent.getTitle());

            Logger.e("mDataItem.getEpg_map_id()=" + mDataItem.getEpg_map_id());

            // The long-press app dialog is wired only for channels whose EPG map id, as a string,
            // is in YFActivity.mAppChannelID. Other rows get no long-click listener from this
            // adapter.
            if (YFActivity.mAppChannelID.contains(String.valueOf(mDataItem.getEpg_map_id()))) {
                viewHolders.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        final Dialog dialog;
                        dialog = new Dialog(context, R.style.DialogTheme);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_app_channel);
                        // An alpha of zero makes the window background transparent, so only the
                        // layout's own background shows.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                        // The dialog can be closed only through its No or Yes buttons.
                        dialog.setCancelable(false);
                        dialog.show();

                        LinearLayout dialogBG = dialog.findViewById(R.id.dialogBG);
                        ImageView channelIcon = dialog.findViewById(R.id.channelIcon);
                        TextView channelInfo = dialog.findViewById(R.id.channelInfo);
                        TextView channelNote = dialog.findViewById(R.id.channelNote);
                        Button buttonNo = dialog.findViewById(R.id.buttonNo);
                        Button buttonYes = dialog.findViewById(R.id.buttonYes);

                        context.setBodyBackgroundStyle(dialogBG);

                        context.setNormalButtonStyle(buttonNo);
                        buttonNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    context.setFocusButtonStyle(buttonNo);
                                } else {
                                    context.setNormalButtonStyle(buttonNo);
                                }
                            }
                        });

                        context.setNormalButtonStyle(buttonYes);
                        buttonYes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    context.setFocusButtonStyle(buttonYes);
                                } else {
                                    context.setNormalButtonStyle(buttonYes);
                                }
                            }
                        });

                        channelInfo.setTypeface(context.getFont());
                        channelNote.setTypeface(context.getFontBold());
                        buttonNo.setTypeface(context.getFont());
                        buttonYes.setTypeface(context.getFont());

                        final ApplicationAppModel appModelList = ApplicationAppModel.getAppItem(String.valueOf(mDataItem.getEpg_map_id()));

                        if (appModelList != null) {

                            RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird).diskCacheStrategy(DiskCacheStrategy.ALL);

                            String imageUrl = appModelList.getAppButton().startsWith("http://") || appModelList.getAppButton().startsWith("https://") ? appModelList.getAppButton() : "https://control.example" + appModelList.getAppButton();

                            // The image loads only while the activity reports that it is running;
                            // otherwise the icon keeps whatever the layout provides.
                            if (context.isActivityRunning) {
                                ImageLoader.loadImage(context,  imageUrl, GenericTransitionOptions.with(R.anim.fade_in),options,channelIcon);
                            }

                            channelInfo.setText(appModelList.getAppDescription());
                        }

                        buttonNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        buttonYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                if (appModelList != null) {
                                    // Marks the app as paused before handing control to the linked
                                    // application through deep linking.
                                    MyApplication.mAppPause = true;
                                    context.deepLinkingWinAppModel(appModelList, null, true);
                                } else if (appModelList == null) {
                                    // A channel listed as an app channel with no matching app
                                    // model shows a message with the channel name and number, and
                                    // the case is reported as an exception.
                                    context.showMessageToUser(String.format(Locale.ENGLISH, context.getString(R.string.application_not_found_for_epg), mDataItem.getChannelName(), mDataItem.getChannelNumber() + ""));
                                    ExceptionHandler.recordException(new Exception("ChannelProgramAdapter - " + mDataItem.getChannelId() + " Channel Name:" + mDataItem.getChannelName() + " " + mDataItem));
                                }
                            }
                        });

                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
            }


            // DoubleClick tells a single click from a double click and sends each to the matching
            // callback below.
            viewHolders.itemView.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                @Override
                public void onSingleClick(View v, int pos) {
                    try {
                        // Records the clicked channel in DataUtils before any timing checks; a
                        // failure here is logged and does not stop the rest.
                        DataUtils.getInstance().setChannelDataModel(mDataItem.getChannelId());
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                    try {
                        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        Date startTime = srcDf.parse(programEvent.getProgramstart());
                        Date endTime = srcDf.parse(programEvent.getProgramend());
                        Calendar c = Calendar.getInstance();
                        Date currentime = c.getTime();

                        // An event with an empty id is treated as currently airing, without
                        // parsing its times.
                        if (programEvent.getId().isEmpty()) {
                            handleCurrentProgram(programEvent);
                        } else {
                            boolean isCurrent = MasterActivity.isNowInBetween(startTime, endTime);
                            if (isCurrent) {
                                handleCurrentProgram(programEvent);
                            } else {
                                // A not-current event whose end is still ahead is upcoming, so
                                // only a dialog with its times and description is shown. An event
                                // already over gets a short message instead.
                                if (currentime.before(endTime)) {
                                    final Dialog dialog;
                                    dialog = new Dialog(context, R.style.DialogTheme);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_comman);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                                    dialog.show();

                                    CardView cardView = dialog.findViewById(R.id.cardView);
                                    TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
                                    TextView dialogInfo = dialog.findViewById(R.id.dialogInfo);
                                    Button dialogClose = dialog.findViewById(R.id.dialogClose);

                                    context.setGuideFocusStyle(cardView);

                                    context.setNormalButtonStyle(dialogClose);
                                    dialogClose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean hasFocus) {
                                            if (hasFocus) {
                                                context.setFocusButtonStyle(dialogClose);
                                            } else {
                                                context.setNormalButtonStyle(dialogClose);
                                            }
                                        }
                                    });

                                    // Start and end are shown in 12-hour form with an AM/PM
                                    // marker, formatted in the default locale.
                                    DateFormat formatter = new SimpleDateFormat("hh:mm a");
                                    String duration = formatter.format(startTime) + " - " + formatter.format(endTime);

                                    dialogTitle.setText(R.string.upcoming_program);
                                    dialogInfo.setText(programEvent.getTitle() + "\n" + duration + "\n" + programEvent.getDescription());

                                    dialogClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else if (currentime.after(endTime)) {
                                    context.showMessageToUser(R.string.selected_event_ended);
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }

                @Override
                public void onDoubleClick(View v, int pos) {
                    // Follows the same timing rules as the single click, but a current or id-less
                    // event goes to handleDoubleClickProgram, which opens the full-screen player.
                    try {
                        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        Date startTime = srcDf.parse(programEvent.getProgramstart());
                        Date endTime = srcDf.parse(programEvent.getProgramend());
                        Calendar c = Calendar.getInstance();
                        Date currentime = c.getTime();

                        if (programEvent.getId().isEmpty()) {
                            handleDoubleClickProgram(programEvent);
                        } else {
                            boolean isCurrent = MasterActivity.isNowInBetween(startTime, endTime);
                            if (isCurrent) {
                                handleDoubleClickProgram(programEvent);
                            } else {
                                if (currentime.before(endTime)) {
                                    final Dialog dialog;
                                    dialog = new Dialog(context, R.style.DialogTheme);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_comman);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                                    dialog.show();

                                    CardView cardView = dialog.findViewById(R.id.cardView);
                                    TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
                                    TextView dialogInfo = dialog.findViewById(R.id.dialogInfo);
                                    Button dialogClose = dialog.findViewById(R.id.dialogClose);

                                    context.setGuideFocusStyle(cardView);

                                    context.setNormalButtonStyle(dialogClose);
                                    dialogClose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean hasFocus) {
                                            if (hasFocus) {
                                                context.setFocusButtonStyle(dialogClose);
                                            } else {
                                                context.setNormalButtonStyle(dialogClose);
                                            }
                                        }
                                    });

                                    DateFormat formatter = new SimpleDateFormat("hh:mm a");
                                    String duration = formatter.format(startTime) + " - " + formatter.format(endTime);

                                    dialogTitle.setText(R.string.upcoming_program);
                                    dialogInfo.setText(programEvent.getTitle() + "\n" + duration + "\n" + programEvent.getDescription());

                                    dialogClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else if (currentime.after(endTime)) {
                                    context.showMessageToUser(R.string.selected_event_ended);
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }));

        }
    }

    /**
     * A channel whose subscribed flag equals "false", ignoring case, only shows a not-subscribed
     * dialog. Any other value switches the stream and opens the full-screen player.
     */
    private void handleDoubleClickProgram(final ChannelEvent programEvent) {
        if (mDataItem.getSubscribed().equalsIgnoreCase("false")) {
            final Dialog dialog;
            dialog = new Dialog(context, R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_comman);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            dialog.show();

            CardView cardView = dialog.findViewById(R.id.cardView);
            TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
            TextView dialogInfo = dialog.findViewById(R.id.dialogInfo);
            Button dialogClose = dialog.findViewById(R.id.dialogClose);

            context.setGuideFocusStyle(cardView);

            context.setNormalButtonStyle(dialogClose);
            dialogClose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        context.setFocusButtonStyle(dialogClose);
                    } else {
                        context.setNormalButtonStyle(dialogClose);
                    }
                }
            });

            if (mDataItem.getSubscribed().equalsIgnoreCase("false")) {
                dialogTitle.setText(R.string.not_subscribed_title);
                dialogInfo.setText(R.string.not_subscribed_msg);
            }

            dialogClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            // The stream is switched first, using the edge cache URL for the channel's stream data
            // and the saved player choice, before the player activity starts.
            StreamDataModel model = context.getStreamData(mDataItem.getChannelId());
            context.updateChannels(String.valueOf(mDataItem.getChannelId()), context.getEdgeCacheUrl(model), String.valueOf(AppPreferences.loadPlayer(context)), mDataItem.getChannelName(), String.valueOf(mDataItem.getChannelNumber()));
            Intent mainIntent = new Intent(context, FullScreenEPGPlayerActivity.class);
            // The player receives the event, the channel, fixed INDEX and MODE values, and the
            // fragment name as the caller.
            mainIntent.putExtra("EVENT", programEvent);
            mainIntent.putExtra("CHANNEL", mDataItem);
            mainIntent.putExtra("INDEX", 1);
            mainIntent.putExtra("MODE", 5);
            mainIntent.putExtra("COMEFROM", "EPGFragment");
            // REORDER_TO_FRONT brings an existing player instance forward instead of stacking a
            // new one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mainIntent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(context).toBundle());
            context.startActivity(mainIntent);
            // The fragment's own playback is paused after the full-screen player has been
            // launched.
            epgFragment.setPlayPause(false);
            epgFragment.pause();
        }
    }

    /**
     * Makes the event and channel current for the guide. The static EPGFragment fields are set
     * first because the calls below read the channel back from them, then the listener, the
     * fragment and the stream are updated in that order.
     */
    private void handleCurrentProgram(ChannelEvent programEvent) {
        EPGFragment.channelEvent = programEvent;
        EPGFragment.channelDataModel = mDataItem;
        if (channelListener != null) {
            // The listener is optional; without one only the fragment and the stream are updated.
            channelListener.channelSelected(mDataItem);
        }
        epgFragment.updateChannel(EPGFragment.channelDataModel, programEvent);
        StreamDataModel model = context.getStreamData(EPGFragment.channelDataModel.getChannelId());
        context.updateChannels(String.valueOf(EPGFragment.channelDataModel.getChannelId()), context.getEdgeCacheUrl(model), String.valueOf(AppPreferences.loadPlayer(context)), EPGFragment.channelDataModel.getChannelName(), String.valueOf(EPGFragment.channelDataModel.getChannelNumber()));
    }

    @Override
    public int getItemCount() {
        return mItem.size();
    }

    public void setChannelListener(ChannelListener listener) {
        channelListener = listener;
    }

    /**
     * Holds the event title and its container. The item view is made focusable so D-pad navigation
     * can land on each event cell.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView txtProgramName;
        protected LinearLayout programContainer;

        public ViewHolder(View itemView) {
            super(itemView);

            programContainer = itemView.findViewById(R.id.programContainer);
            txtProgramName = itemView.findViewById(R.id.txtProgramName);

            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
        }
    }

    /**
     * Callbacks from a guide row to its host. Only channelSelected and refreshCarousal are called
     * from this adapter: channelSelected on a current-event click, refreshCarousal on UP at the
     * first row or DOWN at the last row.
     */
    public interface ChannelListener {
        void channelFocused(ChannelDataModel channelDataModel);

        void channelSelected(ChannelDataModel channelDataModel);

        void expandPlayer();

        void refreshCarousal(int keyCode);
    }
}
