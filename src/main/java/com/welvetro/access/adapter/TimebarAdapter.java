/*
 * Labels each slot in a caller-owned list of epoch-millisecond times and sizes the cells to match
 * the guide's event grid. The cell width is fixed once in the constructor, from the type of the
 * hosting activity. Each bind formats the slot's time and, when a style model is loaded, applies
 * the guide's timebar font and colour. Because the list is shared, the caller must notify this
 * adapter of every change it makes to it.
 */
package com.welvetro.access.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.model.style.StyleProgramguide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The guide's time bar: one cell per half-hour slot start (epoch ms), labelled "hh:mm a". A cell
 * is half the width the guide gives an hour, so the slots line up with the event cells: the small
 * guide of SubscriptionActivity uses small_event_width, the full guides event_width. The list is
 * the caller's own: EPGHelper appends slots to it and notifies the insertions.
 */
public class TimebarAdapter extends RecyclerView.Adapter<TimebarAdapter.ViewHolder> {

    /** Mode 1: a cell per half hour starting at each slot. */
    private static final int MODE_HALF_HOUR = 1;

    private final MasterActivity context;
    private final ArrayList<Long> slots;
    /**
     * Any value other than MODE_HALF_HOUR makes every cell a full hour wide.
     */
    private final int mode;
    private final int slotWidth;

    public TimebarAdapter(MasterActivity context, ArrayList<Long> slots, int mode) {
        this.context = context;
        this.slots = slots;
        this.mode = mode;
        // The width is in whole pixels: the dimension is truncated and then halved with integer
        // division, so 301 px gives 150 px per slot.
        int hourWidth = (int) context.getResources().getDimension(context instanceof SubscriptionActivity
                ? R.dimen.small_event_width : R.dimen.event_width);
        // Fixed for the adapter's lifetime, so a change of dimension needs a new adapter.
        slotWidth = hourWidth / 2;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.guide_timebar_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // This writes to the inflated layout params directly, which works because inflating with
        // the parent gives the root layout params.
        holder.itemView.getLayoutParams().width = mode == MODE_HALF_HOUR ? slotWidth : slotWidth * 2;
        // Locale.ENGLISH keeps the AM/PM marker in English whatever the device locale, while the
        // time zone is the device default; a new formatter is made on each bind.
        holder.txtTimeSlot.setText(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(slots.get(position))));
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getProgramguide() != null) {
            StyleProgramguide style = SplashActivity.mStyleModel.getProgramguide();
            context.getCustomFont(holder.txtTimeSlot, style.getTimebarFontFamily());
            context.getCustomFontColor(holder.txtTimeSlot, style.getTimebarTextColor());
        }
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtTimeSlot;

        ViewHolder(View itemView) {
            super(itemView);
            txtTimeSlot = itemView.findViewById(R.id.txtTimeSlot);
        }
    }
}
