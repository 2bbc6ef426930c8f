/*
 * Turns a list of key labels into focusable keys, each carrying its position as a tag. The host's
 * shared key listener is attached to every key at bind time. Clicks and focus gains go to the
 * OnItemClickListener, which is set separately. Without that listener, clicks and focus are
 * ignored but the key listener still runs.
 */
package com.welvetro.access.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.R;

import java.util.List;

/**
 * The on-screen search keypad: one focusable key per label (the hosts pass A-Z then 0-9 and lay
 * them out in 6 columns). Each key's tag is its position, which the hosts read to find its
 * column. The hosts' key listener goes on every key (hardware digits type too); a click reports
 * the key's position, and a key taking focus is reported as well.
 */
public class KeypadAdapter extends RecyclerView.Adapter<KeypadAdapter.KeyViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        /**
         * Called only when a key gains focus, never when it loses focus.
         */
        void onFocusChange(View view);
    }

    private final Context context;
    private final List<String> keys;
    private final View.OnKeyListener keyListener;
    private OnItemClickListener onItemClickListener;

    public KeypadAdapter(Context context, List<String> keys, View.OnKeyListener keyListener) {
        this.context = context;
        this.keys = keys;
        this.keyListener = keyListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public KeyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.apps_keypad_key, parent, false);
        return new KeyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KeyViewHolder holder, int position) {
        holder.key.setText(keys.get(position));
        // Stored as a boxed Integer holding the position at bind time, which stays correct only
        // while the key list is not changed without a rebind.
        holder.itemView.setTag(position);
        holder.itemView.setOnKeyListener(keyListener);
        holder.itemView.setOnClickListener(v -> {
            // Read when the click happens rather than taken from the bind position, so a recycled
            // holder reports where it is now; NO_POSITION, meaning the item is being removed or is
            // not laid out, is dropped.
            int adapterPosition = holder.getAdapterPosition();
            if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, adapterPosition);
            }
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && onItemClickListener != null) {
                onItemClickListener.onFocusChange(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class KeyViewHolder extends RecyclerView.ViewHolder {
        final TextView key;

        KeyViewHolder(View itemView) {
            super(itemView);
            // This is a direct cast, so the root of apps_keypad_key must itself be a TextView or
            // holder creation throws ClassCastException.
            key = (TextView) itemView;
        }
    }
}
