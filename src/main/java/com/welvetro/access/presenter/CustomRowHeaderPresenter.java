/*
 * Binds row headers from a custom layout and makes each header clickable. The click handler
 * reaches the screen through the view's Context, so it works only when that Context itself
 * implements OnHeaderRowListener. Handlers are set on bind and cleared on unbind, so a recycled
 * header never reports an old row.
 */
package com.welvetro.access.presenter;

import android.view.View;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.welvetro.access.R;

/**
 * Row header with a wrapper view (R.id.header_label) the screens can hide while a row is
 * expanded. A click on the header is reported to the screen when it implements
 * OnHeaderRowListener: the header's title and id, the id as index, and the row.
 */
public class CustomRowHeaderPresenter extends RowHeaderPresenter {

    public interface OnHeaderRowListener {
        void onItemClick(String headerTitle, long headerId, int index, Row row);
    }

    public CustomRowHeaderPresenter() {
        // The layout supplies the header_label wrapper that the row presenters hide on expand.
        super(R.layout.ondemand_row_header);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        View view = viewHolder.view;
        // Rows without a header item lose any earlier click handler; this matters because header
        // views are reused.
        if (!(item instanceof Row) || ((Row) item).getHeaderItem() == null) {
            view.setOnClickListener(null);
            return;
        }
        Row row = (Row) item;
        HeaderItem header = row.getHeaderItem();
        view.setOnClickListener(v -> {
            if (v.getContext() instanceof OnHeaderRowListener) {
                ((OnHeaderRowListener) v.getContext()).onItemClick(header.getName(), header.getId(), (int) header.getId(), row);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Cleared before super, so the recycled header does nothing if clicked until it is bound
        // again.
        viewHolder.view.setOnClickListener(null);
        super.onUnbindViewHolder(viewHolder);
    }

}
