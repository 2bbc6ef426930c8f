/*
 * Lists InitIdItem entries as plain TextView rows built in code, each showing a name and, when
 * there is one, its address on a second line. Font, text colour, fill and border all come from the
 * ProvisioningModel given at construction. Each of these values is passed to
 * MasterActivity.checkValueIsNull together with a literal fallback. Focus changes redraw the
 * border, and clicks report the row's current adapter position to the listener if one is set.
 */
package com.welvetro.access.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.provisioning.InitIdItem;
import com.welvetro.access.model.provisioning.ProvisioningModel;

import java.util.List;

/** The locations of a zip code, one focusable row each, coloured from the provisioning answer. */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<InitIdItem> locations;
    private final ProvisioningModel styleModel;
    private OnItemClickListener onItemClickListener;

    public LocationAdapter(Context context, List<InitIdItem> locations, ProvisioningModel styleModel) {
        this.context = context;
        this.locations = locations;
        this.styleModel = styleModel;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp is converted to pixels for the screen, for example 24 px at density 2.0, and
        // applied to all four sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The family name is resolved by Typeface.create; the style model is read here, once per
        // created row, not on each bind.
        row.setTypeface(Typeface.create(MasterActivity.checkValueIsNull(styleModel.getInitFontFamily(), "sans-serif"), Typeface.NORMAL));
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InitIdItem item = locations.get(position);
        TextView row = (TextView) holder.itemView;
        // isEmpty is called on the address directly, so items must carry a non-null address; an
        // empty address leaves the row showing the name alone.
        row.setText(item.getAddress().isEmpty() ? item.getName() : item.getName() + "\n" + item.getAddress());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // provisioned colours must be in a form it accepts, such as #RRGGBB.
        row.setTextColor(Color.parseColor(MasterActivity.checkValueIsNull(styleModel.getInitColor(), "#eeeeee")));
        // The row is drawn unfocused at bind because a recycled row may have been focused last.
        setBackground(row, false);
        row.setOnFocusChangeListener((v, hasFocus) -> setBackground(v, hasFocus));
        row.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    private void setBackground(View view, boolean focused) {
        // A new drawable is made on every call, so no two rows share a drawable whose state one of
        // them could change.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(MasterActivity.checkValueIsNull(styleModel.getInitBackgroundColor(), "#1b1b1b")));
        // Focused rows use the focus colour with a 4 px stroke, and unfocused rows use the
        // button-focus colour with a 2 px stroke; both fall back to the same grey.
        String border = focused ? styleModel.getInitFocusColor() : styleModel.getInitButtonFocusColor();
        drawable.setStroke(focused ? 4 : 2, Color.parseColor(MasterActivity.checkValueIsNull(border, "#707070")));
        view.setBackground(drawable);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
