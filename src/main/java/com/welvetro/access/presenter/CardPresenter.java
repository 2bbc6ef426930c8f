/*
 * Shared base for the leanback card presenters. Subclasses create cards through newCard in
 * onCreateViewHolder and set images through showImage in onBindViewHolder. This class clears each
 * card on unbind so that recycled cards carry no stale data. It holds the MasterActivity because
 * that class's getViewHeight turns the fixed design units into screen sizes.
 */
package com.welvetro.access.presenter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;

/**
 * Base of the image cards of the leanback rows (apps, marketplace, tutorials, podcasts): a
 * focusable card sized to the screen, emptied when unbound.
 */
public abstract class CardPresenter extends Presenter {

    protected final MasterActivity context;

    protected CardPresenter(MasterActivity context) {
        this.context = context;
    }

    /** A focusable card whose image is width x 170 (in screen units), scaled as given. */
    protected ImageCardView newCard(ViewGroup parent, int width, ImageView.ScaleType scaleType) {
        // The card's own layout takes its sizes from the leanback theme.
        ImageCardView card = new ImageCardView(new android.view.ContextThemeWrapper(parent.getContext(), androidx.leanback.R.style.Theme_Leanback));
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        // Both sides go through getViewHeight, so width and height scale by the same rule.
        card.setMainImageDimensions(context.getViewHeight(width), context.getViewHeight(170));
        card.setMainImageScaleType(scaleType);
        return card;
    }

    /** Loads the image into the card; without one the card shows the no-poster image. */
    protected void showImage(ImageCardView card, String image) {
        // Placeholder and error share one drawable, so a card that is still loading looks the same
        // as one whose image failed.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_action_no_poster).error(R.drawable.ic_action_no_poster);
        // An empty URL skips the loader entirely and shows the no-poster image directly.
        if (image.isEmpty()) {
            card.setMainImage(context.getDrawable(R.drawable.ic_action_no_poster));
        } else {
            ImageLoader.loadImage(context, image, GenericTransitionOptions.with(R.anim.fade_in), options, card.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        // Clearing the tag and image stops a recycled card from briefly showing, or reporting, the
        // item it held before.
        card.setTag(null);
        card.setMainImage(null);
    }
}
