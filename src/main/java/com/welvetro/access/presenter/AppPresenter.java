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
 * Card of a partner app in the apps rows: its logo (the poster when it has none) and name. The
 * card carries its app as tag, and a card that takes focus is reported to the AppListener, which
 * keeps it to give focus back after another screen.
 */
public class AppPresenter extends Presenter {

    public interface AppListener {
        void onAppFocused(android.view.View view);
    }

    private final MasterActivity context;
    private AppListener appListener;

    /**
     * selectedRowPosition is the row selected when the rows were built; the cards look the same
     * in every row, so it changes nothing here.
     */
    public AppPresenter(MasterActivity context, int selectedRowPosition) {
        this.context = context;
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
        int width = context.getViewHeight(300);
        int height = context.getViewHeight(170);
        card.setMainImageDimensions(width, height);
        card.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
        card.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && appListener != null) {
                appListener.onAppFocused(v);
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
        String image = app.getAppLogo().isEmpty() ? app.getAppPoster() : app.getAppLogo();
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
