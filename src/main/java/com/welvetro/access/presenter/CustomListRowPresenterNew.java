/*
 * Extends leanback's ListRowPresenter with two kinds of row, chosen by mode when a row view holder
 * is created. Free-access rows get a favourite image placed before the card grid, and each bind
 * shows it or hides it from the count in the row header's description. Marketplace rows get an
 * expanded layout after the grid and an OK-key hook that, one frame later, hides the grid and
 * header label and moves focus into that layout. The hook records the card it came from on
 * MarketPlaceActivity for later use. Any other mode behaves like a plain ListRowPresenter.
 */
package com.welvetro.access.presenter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.welvetro.access.R;
import com.welvetro.access.activities.MarketPlaceActivity;

/**
 * Rows with extras beside the cards.
 * Mode 0 (free-access rows): a favourite mark (R.id.row_favorite) left of the cards, shown when
 * the header's description "provider$Favorite=n$" counts favourites.
 * Mode 98 (marketplace rows): an expanded layout (R.id.row_layout, hidden at first) that replaces
 * the cards (R.id.row_content) and the header label when OK is released on a card; the
 * marketplace screen then opens the app on the next OK and folds the row back on Back.
 */
public class CustomListRowPresenterNew extends ListRowPresenter {

    /**
     * Modes that add extras; the constructor accepts any int.
     */
    public static final int MODE_FREE_ACCESS = 0;
    public static final int MODE_MARKETPLACE = 98;

    private final Context context;
    private final int mode;

    public CustomListRowPresenterNew(Context context, int mode) {
        super(FocusHighlight.ZOOM_FACTOR_SMALL, false);
        this.context = context;
        this.mode = mode;
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        setHeaderPresenter(new CustomRowHeaderPresenter());
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // super builds the standard leanback row. Its grid sits inside a LinearLayout, which the
        // extras below are added to.
        ViewHolder holder = (ViewHolder) super.createRowViewHolder(parent);
        HorizontalGridView grid = holder.getGridView();
        LinearLayout rowView = (LinearLayout) grid.getParent();
        if (mode == MODE_FREE_ACCESS) {
            // Turns the vertical row container horizontal so that the favourite image can sit
            // beside the grid instead of above it.
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            ImageView favorite = new ImageView(parent.getContext());
            favorite.setId(R.id.row_favorite);
            favorite.setImageResource(R.drawable.ondemand_favorite);
            favorite.setFocusable(false);
            favorite.setVisibility(View.GONE);
            int size = parent.getResources().getDimensionPixelSize(R.dimen.ondemand_favorite_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = android.view.Gravity.CENTER_VERTICAL;
            // Index 0 places the favourite image before the grid. It starts hidden, and
            // onBindRowViewHolder decides its visibility per row.
            rowView.addView(favorite, 0, params);
            // Zero width with weight 1 lets the grid take whatever width the favourite image
            // leaves.
            grid.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else if (mode == MODE_MARKETPLACE) {
            // Inflated against the row for its layout params, then added after the grid. It stays
            // hidden until expand shows it.
            View expanded = LayoutInflater.from(parent.getContext()).inflate(R.layout.ondemand_row_expanded, rowView, false);
            expanded.setVisibility(View.GONE);
            rowView.addView(expanded);
            grid.setOnKeyInterceptListener(event -> {
                // Acts only on the key-up of OK while a card has focus, so the key-down still
                // reaches the card as usual.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP
                        && grid.getFocusedChild() != null) {
                    // Posted: the card's own click runs first.
                    View card = grid.getFocusedChild();
                    grid.post(() -> expand(holder, card));
                }
                // Returning false never consumes the key, so normal key handling continues.
                return false;
            });
        }
        return holder;
    }

    private void expand(ViewHolder holder, View card) {
        View layout = holder.view.findViewById(R.id.row_layout);
        // Nothing happens when the inflated layout has no R.id.row_layout, or when the row is
        // already expanded, so repeated OK presses do not expand it again.
        if (layout == null || layout.isShown()) {
            return;
        }
        // Stores the card that had focus so that the marketplace screen can return focus to it
        // when the row folds back. currentFocus is reset to "".
        if (context instanceof MarketPlaceActivity) {
            ((MarketPlaceActivity) context).previousFocus = card;
            ((MarketPlaceActivity) context).currentFocus = "";
        }
        View label = holder.getHeaderViewHolder() == null ? null : holder.getHeaderViewHolder().view.findViewById(R.id.header_label);
        if (label != null) {
            label.setVisibility(View.GONE);
        }
        holder.getGridView().setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        layout.setFocusable(true);
        // The layout is made focusable before requestFocus because the grid that held focus is now
        // gone.
        layout.requestFocus();
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        // Only free-access rows have a favourite image to update.
        if (mode != MODE_FREE_ACCESS) {
            return;
        }
        ViewHolder vh = (ViewHolder) holder;
        View favorite = ((View) vh.getGridView().getParent()).findViewById(R.id.row_favorite);
        HeaderItem header = item instanceof ListRow ? ((ListRow) item).getHeaderItem() : null;
        // Visibility is set on every bind because row views are recycled between rows with and
        // without favourites.
        boolean show = header != null && favoriteCount(header.getDescription()) > 0;
        favorite.setVisibility(show ? View.VISIBLE : View.GONE);
        favorite.setFocusable(false);
    }

    /** n of "provider$Favorite=n$" ("true" counts as 1); 0 when absent. */
    static int favoriteCount(CharSequence description) {
        if (description == null) {
            return 0;
        }
        String text = description.toString();
        int start = text.indexOf("$Favorite=");
        if (start < 0) {
            return 0;
        }
        start += "$Favorite=".length();
        int end = text.indexOf('$', start);
        String value = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
        if ("true".equalsIgnoreCase(value)) {
            return 1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
