/*
 * Builds free-access cards in code as a BaseCardView with a poster region and an always-visible
 * title under it, sized from dimension resources. The focus callback is set once per card at
 * creation. Bind sets the tag, title and poster, and unbind clears the tag and drawable, so
 * recycled cards start empty.
 */
package com.welvetro.access.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.GenericTransitionOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.model.yondoo.YondooResultModel;

/**
 * Card of a free-access title: its poster with the title under it. The card's tag is its
 * YondooResultModel; the listener hears when a card takes focus (the screens then start the
 * trailer preview).
 */
public class YondooPresenter extends Presenter {

    public interface YondooListener {
        void onItemFocused(View view);
    }

    private final Context context;
    private YondooListener yondooListener;

    public YondooPresenter(Context context) {
        this.context = context;
    }

    public void setYondooListener(YondooListener listener) {
        this.yondooListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context c = parent.getContext();
        // The card is built without a layout file; ids are assigned so that bind can find the
        // views with findViewById.
        BaseCardView card = new BaseCardView(c);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        card.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);

        int width = c.getResources().getDimensionPixelSize(R.dimen.ondemand_card_width);
        int height = c.getResources().getDimensionPixelSize(R.dimen.ondemand_card_height);
        ImageView poster = new ImageView(c);
        poster.setId(R.id.ondemand_card_image);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The solid background is what shows while the poster loads, or when there is none.
        poster.setBackgroundColor(c.getResources().getColor(R.color.ondemand_card_placeholder, c.getTheme()));
        card.addView(poster, new BaseCardView.LayoutParams(width, height));

        TextView title = new TextView(c);
        title.setId(R.id.ondemand_card_title);
        title.setSingleLine(true);
        title.setTextColor(c.getResources().getColor(android.R.color.white, c.getTheme()));
        BaseCardView.LayoutParams infoParams = new BaseCardView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Marking the title as info puts it in the region under the poster, which INFO_UNDER lays
        // out and VISIBLE_ALWAYS keeps shown without focus.
        infoParams.viewType = BaseCardView.LayoutParams.VIEW_TYPE_INFO;
        card.addView(title, infoParams);

        // Reports only gaining focus. The listener reads the model from the card's tag, which bind
        // sets.
        card.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && yondooListener != null) {
                yondooListener.onItemFocused(v);
            }
        });
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        YondooResultModel model = (YondooResultModel) item;
        View card = viewHolder.view;
        card.setTag(model);
        ((TextView) card.findViewById(R.id.ondemand_card_title)).setText(model.getTitle());
        ImageView poster = card.findViewById(R.id.ondemand_card_image);
        // An empty poster path skips loading. Because unbind cleared the drawable, the card then
        // shows only the placeholder colour.
        if (!model.getPosterPath().isEmpty()) {
            // The URL is the CDN prefix and the path joined with no separator added. No
            // RequestOptions are passed.
            ImageLoader.loadImagecenterCrop(context, model.getPosterCDN() + model.getPosterPath(),
                    GenericTransitionOptions.with(R.anim.fade_in), null, poster);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Without this, a recycled card bound to a title with no poster path would keep the
        // previous title's poster.
        viewHolder.view.setTag(null);
        ((ImageView) viewHolder.view.findViewById(R.id.ondemand_card_image)).setImageDrawable(null);
    }
}
