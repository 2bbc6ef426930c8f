/*
 * RecyclerView adapter for the programme cells of one channel in the guide. Every cell holds the
 * same channel and its own event from the list given at construction. Bind sizes each cell from
 * the event's duration and sets fresh focus and click handlers. Focus reports the channel through
 * ChannelListener. A click first reports the selection, then passes the channel and event to
 * SEPGFragment.updateChannel.
 */
package com.welvetro.access.snavigation.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.snavigation.fragment.SEPGFragment;

import java.util.List;

/**
 * Event cells of one channel row built by SChannelAdapter: each cell is as wide as its duration
 * (R.dimen.event_width per 30 minutes). Focusing a cell reports the channel, OK on it selects the
 * channel and switches the guide's preview to it.
 */
public class SChannelProgramAdapter extends RecyclerView.Adapter<SChannelProgramAdapter.Holder> {

    /**
     * Only channelFocused and channelSelected are called by this adapter.
     */
    public interface ChannelListener {
        void channelFocused(ChannelDataModel channelDataModel);

        void channelSelected(ChannelDataModel channelDataModel);

        void expandPlayer();

        void refreshCarousal(int keyCode);
    }

    private final MasterActivity context;
    private final ChannelDataModel channel;
    /**
     * Used as given; position indexes it directly and its size is the item count.
     */
    private final List<ChannelEvent> events;
    private final SEPGFragment fragment;
    private ChannelListener channelListener;

    /**
     * The row, parent adapter and channel index are accepted but not stored.
     */
    public SChannelProgramAdapter(MasterActivity context, ChannelDataModel channel, List<ChannelEvent> events,
                                  RecyclerView row, SChannelAdapter parent, int channelIndex, SEPGFragment fragment) {
        this.context = context;
        this.channel = channel;
        this.events = events;
        this.fragment = fragment;
    }

    public void setChannelListener(ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.tv_guide_program_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ChannelEvent event = events.get(position);
        holder.title.setText(event.getTitle());
        // One event_width covers 30 minutes. With event_width at 300 px, each minute is 10 px, so
        // a 45-minute event is 450 px wide.
        float perMinute = context.getResources().getDimension(R.dimen.event_width) / 30f;
        // A null duration counts as 0, and the max keeps at least 1 px so that the cell still
        // exists and can take focus.
        holder.itemView.getLayoutParams().width = Math.max(1, Math.round((event.getDuration() == null ? 0 : event.getDuration()) * perMinute));
        // Handlers are set again on every bind so that a recycled cell reports its current channel
        // and event, not the ones it held before.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && channelListener != null) {
                channelListener.channelFocused(channel);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (channelListener != null) {
                // Selection is reported before the fragment updates, so both listener and fragment
                // act on the same channel.
                channelListener.channelSelected(channel);
            }
            if (fragment != null) {
                fragment.updateChannel(channel, event);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            // The only view the adapter fills is the programme name.
            title = itemView.findViewById(R.id.txtProgramName);
        }
    }
}
