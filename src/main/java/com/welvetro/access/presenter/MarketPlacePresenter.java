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
import com.welvetro.access.model.apps.ApplicationAppModel;

/**
 * Card of a marketplace app: its poster and name, with the price as content text. The card's tag
 * is its app; a click on the card goes to the AppListener (the marketplace plays its trailer).
 */
public class MarketPlacePresenter extends Presenter {

    public interface AppListener {
        void onAppClicked(android.view.View view);
    }

    private final MasterActivity context;
    /** 0: wide poster cards; any other mode: square logo cards. */
    private final int mode;
    private AppListener appListener;

    public MarketPlacePresenter(MasterActivity context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setAppListener(AppListener listener) {
        this.appListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The card's own layout takes its sizes from the leanback theme.
        ImageCardView card = new ImageCardView(new android.view.ContextThemeWrapper(parent.getContext(), androidx.leanback.R.style.Theme_Leanback));
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        int width = context.getViewHeight(mode == 0 ? 300 : 170);
        card.setMainImageDimensions(width, context.getViewHeight(170));
        card.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
        card.setOnClickListener(v -> {
            if (appListener != null) {
                appListener.onAppClicked(v);
            }
        });
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ApplicationAppModel app = (ApplicationAppModel) item;
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTag(app);
        card.setTitleText(app.getAppName());
        card.setContentText(app.getApp_price().isEmpty() ? "" : "$" + app.getApp_price());
        String image = mode == 0 && !app.getAppPoster().isEmpty() ? app.getAppPoster() : app.getAppLogo();
        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_action_no_poster).error(R.drawable.ic_action_no_poster);
        if (image.isEmpty()) {
            card.setMainImage(context.getDrawable(R.drawable.ic_action_no_poster));
        } else {
            ImageLoader.loadImage(context, image, GenericTransitionOptions.with(R.anim.fade_in), options, card.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTag(null);
        card.setMainImage(null);
    }
}
