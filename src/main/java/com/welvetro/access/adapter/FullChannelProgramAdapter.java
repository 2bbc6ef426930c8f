/*
 * Builds the focusable program cells for one channel row of the full guide and sends their focus,
 * key and click events to a ChannelProgramAdapter.ChannelListener. Each bind stamps the
 * ChannelEvent with its column and row index and tags the cell with that event. It gives the cell
 * an id from ChannelProgramAdapter.getDynamicId and sizes it by the event's duration. On focus,
 * the row is recorded on the parent FullChannelAdapter as selectedView before the channel is
 * reported. Every callback checks the listener for null, so before setChannelListener is called a
 * focused cell still changes its background and selectedView, but nothing is reported.
 */
package com.welvetro.access.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.R;
import com.welvetro.access.activities.FullEPGActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.style.StyleProgramguide;

import java.util.List;

/**
 * The event cells of one row of the older full-guide adapter (FullChannelAdapter): each cell is
 * as wide as its minutes at event_width per hour, shows the title in the guide's large event
 * font, and UP on the first row or DOWN on the last asks the channel listener to wrap around.
 */
public class FullChannelProgramAdapter extends RecyclerView.Adapter<FullChannelProgramAdapter.ViewHolder> {

    private final FullEPGActivity context;
    private final ChannelDataModel channel;
    private final List<ChannelEvent> events;
    private final RecyclerView row;
    private final FullChannelAdapter parent;
    private final int channelIndex;
    private ChannelProgramAdapter.ChannelListener channelListener;

    public FullChannelProgramAdapter(FullEPGActivity context, ChannelDataModel channel, List<ChannelEvent> events,
                                     RecyclerView row, FullChannelAdapter parent, int channelIndex) {
        this.context = context;
        this.channel = channel;
        this.events = events;
        this.row = row;
        this.parent = parent;
        this.channelIndex = channelIndex;
        // The shared channel model is stamped with this row's index at construction, so anything
        // holding that ChannelDataModel sees the index of the row built last for it.
        channel.channelPosition = channelIndex;
    }

    public void setChannelListener(ChannelProgramAdapter.ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.tv_guide_program_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChannelEvent event = events.get(position);
        // Indices are rewritten on every bind because cells are recycled, and the tag set below
        // carries them, so a reader of the tag can place the cell by row and column.
        event.programIndex = position;
        event.channelIndex = channelIndex;
        holder.itemView.setTag(event);
        holder.itemView.setId(ChannelProgramAdapter.getDynamicId(channelIndex, position));
        // getDimension returns pixels, so the width scales event_width by duration over 60: with
        // event_width at 240 px, a 90-minute event gets round(240 * 90 / 60) = 360 px and a
        // 45-minute one gets 180 px.
        int width = Math.round(context.getResources().getDimension(R.dimen.event_width) * event.getDuration() / 60f);
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) context.getResources().getDimension(R.dimen.event_height)));
        holder.txtProgramName.setText(event.getTitle());
        // Styling is applied only when the style model and its programguide section are loaded;
        // otherwise the title keeps the layout's own font, size and colour.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getProgramguide() != null) {
            StyleProgramguide style = SplashActivity.mStyleModel.getProgramguide();
            context.getCustomFont(holder.txtProgramName, style.getEventFontFamily());
            context.getCustomFontSize(holder.txtProgramName, style.getEventFontSizeLarge());
            context.getCustomFontColor(holder.txtProgramName, style.getEventTextColor());
        }
        // Reset on every bind because a recycled cell may still carry the focus drawable from its
        // previous event.
        holder.itemView.setBackgroundResource(R.drawable.epg_background_active);
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackgroundResource(hasFocus ? R.drawable.epg_background_focus : R.drawable.epg_background_active);
            if (hasFocus) {
                // Stored before the listener check, so the parent learns the focused row even when
                // no listener is set.
                parent.selectedView = row;
                if (channelListener != null) {
                    channelListener.channelFocused(channel);
                }
            }
        });
        holder.itemView.setOnKeyListener((v, keyCode, keyEvent) -> {
            // Key-up events are ignored so one press is not handled twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || channelListener == null) {
                return false;
            }
            // With 10 channels the last index is 9, so channelIndex 9 counts as the last row; the
            // >= also holds for an index past the parent's current count.
            boolean lastRow = channelIndex >= parent.getItemCount() - 1;
            if ((lastRow && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (channelIndex == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                channelListener.refreshCarousal(keyCode);
            }
            // Returning false even after a wrap request leaves the key to the normal focus search.
            return false;
        });
        holder.itemView.setOnClickListener(v -> {
            if (channelListener != null) {
                channelListener.channelSelected(channel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Cells are made focusable, also in touch mode, so D-pad focus can land on them and fire the
     * focus listener bound above.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtProgramName;

        ViewHolder(View itemView) {
            super(itemView);
            txtProgramName = itemView.findViewById(R.id.txtProgramName);
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
        }
    }
}
