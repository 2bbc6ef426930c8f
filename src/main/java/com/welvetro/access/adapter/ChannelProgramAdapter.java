/*
 * Binds one channel's program events into a horizontal row of a program guide grid, sizing each
 * cell by the event's duration and wiring D-pad navigation, focus styling, clicks and long
 * presses. Each bound cell gets a view id built from its row index and position, so neighbouring
 * rows can find each other's first cell by id. Up and down keys use those ids, or fall back to a
 * row container whose id is a multiple of 20000, and then reset the horizontal scroll state held
 * in ChannelAdapter's static fields. Single and double clicks parse the event's start and end
 * strings to sort it into current, upcoming or ended, then hand off to the EPGHelper listener or
 * the activity. A long-press dialog offering to open a linked app is set up only for channels
 * whose epg map id is in YFActivity.mAppChannelID.
 */
package com.welvetro.access.adapter;

import android.app.Dialog;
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.DoubleClick;
import com.welvetro.access.comman.DoubleClickListener;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.style.StyleProgramguide;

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
     * Divisor that turns a duration in minutes into a fraction of an hour, which is then
     * multiplied by eventWidth, the pixel width of one hour.
     */
    public static final int MINUTES_IN_HOUR = 60;
    /**
     * Base for every cell id made by getDynamicId, taken once from View.generateViewId when the
     * class loads and shared by all instances.
     */
    public static final int mInitialDynamicViewId = View.generateViewId();
    private final MasterActivity context;
    private final ChannelDataModel mDataItem;
    private final RecyclerView mParentGridView;
    private final List<ChannelEvent> mItem;
    private final ChannelAdapter channelAdapter;
    private EPGHelper.EPGListener epgListener;
    /**
     * Row of this adapter in the channel list; it is copied into each bound event and into
     * mDataItem.channelPosition, which the key handler uses for its fallback lookups.
     */
    private int channelIndex = 0;
    /**
     * Pixel width of one hour of program time and fixed cell height; both stay 0 when the shorter
     * constructor is used.
     */
    private int eventWidth, eventHeight;
    /**
     * Stays null until setChannelListener is called; in this class only its refreshCarousal is
     * invoked, on up or down presses at the first and last rows.
     */
    private ChannelListener channelListener = null;

    /**
     * Writes the row index into the shared ChannelDataModel, so the model itself carries the row
     * position used by key handling.
     */
    public ChannelProgramAdapter(MasterActivity context, ChannelDataModel channelInfo, List<ChannelEvent> items, RecyclerView horizontalGridView, ChannelAdapter channelAdapter, int channel) {
        this.context = context;
        mDataItem = channelInfo;
        mParentGridView = horizontalGridView;
        mItem = items;
        this.channelAdapter = channelAdapter;
        this.channelIndex = channel;
        mDataItem.channelPosition = channelIndex;
    }

    /**
     * Same setup as the shorter constructor, plus the listener that receives focus and click
     * events and the per-hour cell size used when binding.
     */
    public ChannelProgramAdapter(MasterActivity context, ChannelDataModel channelInfo, List<ChannelEvent> items, RecyclerView horizontalGridView, ChannelAdapter channelAdapter, int channel, EPGHelper.EPGListener epgListener, int eventWidth, int eventHeight) {
        this.context = context;
        mDataItem = channelInfo;
        mParentGridView = horizontalGridView;
        mItem = items;
        this.channelAdapter = channelAdapter;
        this.channelIndex = channel;
        mDataItem.channelPosition = channelIndex;
        this.epgListener = epgListener;
        this.eventWidth = eventWidth;
        this.eventHeight = eventHeight;
    }

    /**
     * Converts minutes to hours, e.g. 90 gives 1.5 and 20 gives about 0.333.
     */
    private static float getReducingFactor(float factor) {
        return factor / MINUTES_IN_HOUR;
    }

    /**
     * Shifts the date by whole calendar days in the default time zone; negative values move it
     * back, and Calendar.add rolls over month and year boundaries.
     */
    public static Date addDays(Date date, int days) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Each row gets a block of 10000 ids above the base, so row 3, item 5 gives base + 30005; ids
     * stay distinct only while a row has fewer than 10000 items.
     */
    public static int getDynamicId(int channelIndex, int itemIndex) {
        return mInitialDynamicViewId + (channelIndex * 10000) + itemIndex;
    }

    /**
     * The list must not be empty, since removing index size - 1 on an empty list throws
     * IndexOutOfBoundsException; no change notification is sent from here.
     */
    public void addItems(ArrayList<ChannelEvent> items) {
        // replace the last item with the new items
        mItem.remove(mItem.size() - 1);
        mItem.addAll(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.tv_guide_program_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position as the view type gives every position its own type, so a holder
        // is never recycled from one position to another.
        return position;
    }

    public ChannelEvent getItem(int position) {
        return mItem.get(position);
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // A null or empty list binds nothing and leaves the view without listeners.
        if ((mItem != null) && (!mItem.isEmpty())) {
            final ViewHolder viewHolders = (ViewHolder) viewHolder;

            final ChannelEvent programEvent = mItem.get(position);
            // Mutates the shared event object so that later focus and key handlers, and the id
            // scheme, can recover its row and position.
            programEvent.programIndex = position;
            programEvent.channelIndex = channelIndex;
            viewHolders.itemView.setTag(programEvent);
            // E.g. row 3, item 0 gets base + 30000; neighbouring rows aim their up and down focus
            // at ids of this form.
            viewHolders.itemView.setId(getDynamicId(programEvent.channelIndex, programEvent.programIndex));

            // Set next focus up and down
            int upIdex = programEvent.channelIndex - 1;
            int downIdex = programEvent.channelIndex + 1;
            // Up and down targets always point at the first cell (index 0) of the neighbouring
            // row, and are set only when that row index exists in channelAdapter.
            if (upIdex >= 0 && upIdex < channelAdapter.getItemCount()) {
                viewHolders.itemView.setNextFocusUpId(getDynamicId(upIdex, 0));
            }
            if (downIdex >= 0 && downIdex < channelAdapter.getItemCount()) {
                viewHolders.itemView.setNextFocusDownId(getDynamicId(downIdex, 0));
            }
            viewHolders.itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The parent row's tag must hold its row position as an Integer; a missing
                        // tag fails on unboxing and a tag of another type fails the cast.
                        final int position = (int) mParentGridView.getTag();
                        // Index of the last row, or 0 when there is no channel adapter.
                        final int adapterCount = (channelAdapter != null) ? (channelAdapter.getItemCount() - 1) : 0;
                        if (channelAdapter != null && channelAdapter.isScrolling()) {
                            //might need to do something
                        }
                        // Using >= means a tag past the end also counts as the last row.
                        boolean isLastRow = position >= adapterCount;
                        boolean isFirstRow = position == 0;
                        // At the grid edges the listener may refresh the carousel, and returning
                        // false leaves the key unconsumed so default focus handling still runs.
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
                            // The preferred target is the next-focus id set at bind time;
                            // findViewById finds it only while that cell is attached to the
                            // activity's view tree.
                            View view = context.findViewById(v.getNextFocusDownId());
                            if (view != null) {
                                view.requestFocus();
                                return true;
                            } else {
                                // Fallback to the next row's container, whose id is
                                // (channelPosition + 1) * 20000, e.g. row 4 gives 100000; before
                                // focusing it, the time bar is scrolled back by its stored offset
                                // and every registered row is scrolled to its start.
                                int requiredId = (mDataItem.channelPosition + 1) * 20000;
                                view = context.findViewById(requiredId);
                                if (view != null && view instanceof RecyclerView) {
                                    try {
                                        RecyclerView recyclerView = (RecyclerView) view;
                                        ChannelAdapter.isKEYUPDOWN = true;
                                        if (ChannelAdapter.scroll_timebaroffset > 0) {
                                            ChannelAdapter.timeView.scrollBy(-ChannelAdapter.scroll_timebaroffset, 0);
                                        }
                                        for (RecyclerView grid : ChannelAdapter.mHorizontalGridList) {
                                            grid.scrollToPosition(0);
                                        }
                                        recyclerView.requestFocus();
                                        return true;
                                    } catch (Exception exception) {
                                        Logger.e(exception);
                                    }
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            View view = context.findViewById(v.getNextFocusUpId());
                            if (view != null) {
                                view.requestFocus();
                                return true;
                            } else {
                                // Same fallback as for down, aimed at the previous row, e.g. row 4
                                // gives 60000; if no such RecyclerView exists, the key falls
                                // through unconsumed.
                                int requiredId = (mDataItem.channelPosition - 1) * 20000;
                                view = context.findViewById(requiredId);
                                if (view != null && view instanceof RecyclerView) {
                                    try {
                                        RecyclerView recyclerView = (RecyclerView) view;
                                        ChannelAdapter.isKEYUPDOWN = true;
                                        if (ChannelAdapter.scroll_timebaroffset > 0) {
                                            ChannelAdapter.timeView.scrollBy(-ChannelAdapter.scroll_timebaroffset, 0);
                                        }
                                        for (RecyclerView grid : ChannelAdapter.mHorizontalGridList) {
                                            grid.scrollToPosition(0);
                                        }
                                        recyclerView.requestFocus();
                                        return true;
                                    } catch (Exception exception) {
                                        Logger.e(exception);
                                    }
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            // Horizontal movement clears the flag that the up and down paths set.
                            ChannelAdapter.isKEYUPDOWN = false;
                            try {
                                // Start and end are parsed as "MM/dd/yyyy HH:mm:ss" in the default
                                // time zone; a parse failure is logged and the key falls through
                                // unconsumed.
                                DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                Date endTime = srcDf.parse(programEvent.getProgramend());// Parsing the end time
                                Date start = srcDf.parse(programEvent.getProgramstart());
                                Calendar calendar = Calendar.getInstance();
                                calendar.getTime();
                                boolean isCurrentEvent = MasterActivity.isNowInBetween(start, endTime);
                                // Left on the event now airing is consumed and reported to the
                                // listener as focus leaving the grid; on other events Left and
                                // Right fall through to default focus search.
                                if (isCurrentEvent && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    if (epgListener != null) {
                                        epgListener.onFocusLost();
                                    }
                                    return true;
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                        // A center press asks the listener for channel number search but still
                        // returns false, so the key is not consumed here.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if (epgListener != null) {
                                epgListener.onSearchChannelNumber();
                            }
                        }
                    }
                    // Only ACTION_DOWN events are acted on; every key-up event falls through.
                    return false;
                }
            });
            // Unfocused background; the focus listener below switches between this and the focused
            // one.
            viewHolders.itemView.setBackgroundResource(R.drawable.epg_background_active);
            viewHolders.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        viewHolders.itemView.setBackgroundResource(R.drawable.epg_background_focus);
                        if (mDataItem != null && programEvent != null) {
                            // Records this row as the selected one in ChannelAdapter's static
                            // state, and focusing a row's first cell resets scroll_offset to 0.
                            ChannelAdapter.selectedView = mParentGridView;
                            if (programEvent.programIndex == 0)
                                ChannelAdapter.scroll_offset = 0;

                            try {
                                DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                Date endTime = srcDf.parse(programEvent.getProgramend());// Parsing the end time
                                Calendar calendar = Calendar.getInstance();
                                Date date = calendar.getTime();
                                // When the event has already ended, focus is passed to the next
                                // cell in the same row (e.g. base + 30002 to base + 30003) with a
                                // Crashlytics note, and the listener is not told; if that cell is
                                // not attached, focus stays here and the listener still gets no
                                // calls.
                                if (date.after(endTime)) {
                                    v = context.findViewById(getDynamicId(programEvent.channelIndex, programEvent.programIndex + 1));
                                    if (v != null) {
                                        String data = "Channel Info = " + mDataItem + " Event Data=" + programEvent + " Current Time=" + srcDf.format(new Date());
                                        context.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "Focus", data, context);
                                        v.requestFocus();
                                    }
                                    return;
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                            // The listener is called in this order: focus gain, then this event's
                            // metadata, then the position captured when the cell was bound.
                            if (epgListener != null) {
                                epgListener.onFocusGain();
                                epgListener.onUpdateMetaData(mDataItem, programEvent);
                                epgListener.setCurrentEventIndex(position);
                            }

                        } else {
                            Exception exception = new Exception("mDataItem=" + mDataItem + " programEvent=" + String.valueOf(programEvent));
                            Logger.e(exception);
                        }
                    } else {
                        // Losing focus restores the unfocused background.
                        viewHolders.itemView.setBackgroundResource(R.drawable.epg_background_active);
                    }
                }
            });

            // Custom event font, size and color are applied only when the style model and its
            // globals have been loaded.
            if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
                StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
                if (styleProgramguide != null) {
                    context.getCustomFont(viewHolders.txtProgramName, styleProgramguide.getEventFontFamily());
                    context.getCustomFontSize(viewHolders.txtProgramName, styleProgramguide.getEventFontSizeSmall());
                    context.getCustomFontColor(viewHolders.txtProgramName, styleProgramguide.getEventTextColor());
                }
            }

            // The view width is the event width per hour scaled by the event duration
            float reducerFactor = getReducingFactor(programEvent.getDuration().intValue());
            // E.g. eventWidth 300 with a 90-minute event gives 300 * 1.5 = 450 px, and 20 minutes
            // gives 100 px; intValue drops any fractional part of the duration first.
            int width = Math.round(eventWidth * reducerFactor);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, eventHeight);
            lp.gravity = Gravity.LEFT;
            viewHolders.itemView.setLayoutParams(lp);
            viewHolders.txtProgramName.setText(programEvent.getTitle());

            //AppGuide
            if (YFActivity.mAppChannelID.contains(String.valueOf(mDataItem.getEpg_map_id()))) {
                viewHolders.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The dialog has no title and a transparent window background, and it is
                        // not cancelable, so the back key does not close it and only its two
                        // buttons do.
                        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        View dialogView = View.inflate(context, R.layout.dialog_app_channel, null);
                        context.setAppChannelDialogStyle(dialogView);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                        dialog.setContentView(dialogView);
                        dialog.setCancelable(false);
                        dialog.show();

                        // These views are looked up in the dialog's content view, which was set
                        // before show().
                        LinearLayout dialogLayout = dialog.findViewById(R.id.dialogBG);
                        ImageView channelIcon = dialog.findViewById(R.id.channelIcon);
                        TextView channelInfo = dialog.findViewById(R.id.channelInfo);
                        TextView channelNote = dialog.findViewById(R.id.channelNote);
                        Button buttonNo = dialog.findViewById(R.id.buttonNo);
                        Button buttonYes = dialog.findViewById(R.id.buttonYes);

                        // Each button switches between the activity's focused and normal button
                        // styles as focus moves.
                        buttonNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    context.setFocusDialogButtonStyle(buttonNo);
                                } else {
                                    context.setNormalDialogButtonStyle(buttonNo);
                                }
                            }
                        });
                        buttonYes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    context.setFocusDialogButtonStyle(buttonYes);
                                } else {
                                    context.setNormalDialogButtonStyle(buttonYes);
                                }
                            }
                        });

                        channelInfo.setTypeface(context.getFont());
                        channelNote.setTypeface(context.getFontBold());
                        buttonNo.setTypeface(context.getFont());
                        buttonYes.setTypeface(context.getFont());

                        // The app model is looked up by epg map id; if it is null, the icon and
                        // description keep their layout defaults and the Yes button reports the
                        // missing app.
                        final ApplicationAppModel appModelList = ApplicationAppModel.getAppItem(String.valueOf(mDataItem.getEpg_map_id()));
                        if (appModelList != null) {
                            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird).diskCacheStrategy(DiskCacheStrategy.ALL);
                            String url = "";
                            boolean checkButtonProtocol = appModelList.getAppButton().startsWith("http://") || appModelList.getAppButton().startsWith("https://");
                            if (checkButtonProtocol) {
                                url = appModelList.getAppButton();
                            } else {
                                url = "https://control.example" + appModelList.getAppButton();
                            }
                            // The icon is loaded only while the activity reports it is running.
                            if (context.isActivityRunning)
                                ImageLoader.loadImage(context, url, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, channelIcon);
                            context.stringDecode(channelInfo, appModelList.getAppDescription());
                        }

                        buttonNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        buttonYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (appModelList != null) {
                                    // MyApplication.mAppPause is set before the activity is asked
                                    // to deep link into the app.
                                    MyApplication.mAppPause = true;
                                    context.deepLinkingWinAppModel(appModelList, null, true);
                                } else {
                                    // With no app model, the user sees a message formatted with
                                    // the channel name and number, and an exception with the
                                    // channel details is recorded.
                                    if (appModelList == null)
                                        context.showMessageToUser(String.format(Locale.ENGLISH, context.getString(R.string.application_not_found_for_epg), mDataItem.getChannelName(), mDataItem.getChannelNumber() + ""));
                                    ExceptionHandler.recordException(new Exception("ChannelProgramAdapter - " + mDataItem.getChannelId() + " Channel Name:" + mDataItem.getChannelName() + " " + mDataItem));
                                }
                            }
                        });
                        // Returning true consumes the long press, so no click is delivered as
                        // well.
                        return true;
                    }
                });
            }
            // DoubleClick decides whether a tap counts as a single or a double click and routes it
            // to one of the two methods below.
            viewHolders.itemView.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                @Override
                public void onSingleClick(final View v, int position) {
                    try {
                        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        Date startTime = srcDf.parse(programEvent.getProgramstart());// Parsing the start time
                        Date endTime = srcDf.parse(programEvent.getProgramend());// Parsing the end time
                        Calendar calendar = Calendar.getInstance();
                        Date date = calendar.getTime();
                        // An event with an empty id is treated as current without any time check,
                        // but its dates are still parsed first, so a bad date string aborts the
                        // click.
                        if (programEvent.getId().isEmpty()) {
                            handleCurrentProgram(programEvent);
                        } else {
                            // Now between start and end means current and selects the event; now
                            // before end (start still ahead) means upcoming and opens the
                            // activity's dialog; now after end shows the ended message and logs
                            // it.
                            boolean isBoolean = MasterActivity.isNowInBetween(startTime, endTime);
                            if (isBoolean) { // An event is going on for the channel
                                handleCurrentProgram(programEvent);
                            } else if (date.before(endTime)) {
                                handleUpcomingProgram(startTime, endTime, programEvent);
                            } else if (date.after(endTime)) {
                                context.showMessageToUser(R.string.selected_event_ended);
                                Exception exception = new Exception("Your selected program has already ended. mDataItem=" + mDataItem + " programEvent=" + String.valueOf(programEvent));
                                Logger.e(exception);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }

                @Override
                public void onDoubleClick(View v, int position) {
                    try {
                        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        Date startTime = srcDf.parse(programEvent.getProgramstart());// Parsing the start time
                        Date endTime = srcDf.parse(programEvent.getProgramend());// Parsing the end time
                        Calendar calendar = Calendar.getInstance();
                        Date date = calendar.getTime();
                        // A double click uses the same classification, but current and empty-id
                        // events go to onEventDoubleClicked instead of onEventSelected; upcoming
                        // and ended events are handled exactly as on a single click.
                        if (programEvent.getId().isEmpty()) {
                            if (epgListener != null) {
                                epgListener.onEventDoubleClicked(mDataItem, programEvent);
                            }
                        } else {
                            boolean isBoolean = MasterActivity.isNowInBetween(startTime, endTime);
                            if (isBoolean) { // An event is going on for the channel
                                if (epgListener != null) {
                                    epgListener.onEventDoubleClicked(mDataItem, programEvent);
                                }
                            } else if (date.before(endTime)) {
                                context.showUpcomingEventDialog(startTime, endTime, programEvent);
                            } else if (date.after(endTime)) {
                                context.showMessageToUser(R.string.selected_event_ended);
                                Exception exception = new Exception("Your selected program has already ended. mDataItem=" + mDataItem + " programEvent=" + String.valueOf(programEvent));
                                Logger.e(exception);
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
     * Selecting a current event is delegated to the listener; with no listener nothing happens.
     */
    private void handleCurrentProgram(ChannelEvent programEvent) {
        if (epgListener != null) {
            epgListener.onEventSelected(mDataItem, programEvent);
        }
    }

    /**
     * For an upcoming event, the activity shows its dialog using the parsed start and end times.
     */
    private void handleUpcomingProgram(Date startTime, Date endTime, ChannelEvent programEvent) {
        context.showUpcomingEventDialog(startTime, endTime, programEvent);
    }

    @Override
    public int getItemCount() {
        // Size of the shared list, which addItems changes in place.
        return mItem.size();
    }

    public void setChannelListener(ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    /**
     * Callbacks to the owner of this row; this class invokes only refreshCarousal.
     */
    public interface ChannelListener {
        void channelFocused(ChannelDataModel dataItem);

        void channelSelected(ChannelDataModel dataItem);

        void refreshCarousal(int keyCode);

        void expandPlayer();
    }

    /**
     * Every cell is focusable in touch mode too, so in touch mode the first tap focuses the cell
     * and the click runs on a later tap.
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

}
