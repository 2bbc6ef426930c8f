/*
 * Presents marketplace apps as leanback image cards built by CardPresenter. mode, fixed at
 * construction, selects the card width and which image is shown. The click callback is attached
 * once per card at creation; each bind sets the tag, title, price and image.
 */
package com.welvetro.access.presenter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;

import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.apps.ApplicationAppModel;

/**
 * Card of a marketplace app: its poster and name, with the price as content text. The card's tag
 * is its app; a click on the card goes to the AppListener (the marketplace plays its trailer).
 */
public class MarketPlacePresenter extends CardPresenter {

    public interface AppListener {
        void onAppClicked(android.view.View view);
    }

    private AppListener appListener;
    /** 0: wide poster cards; any other mode: square logo cards. */
    private final int mode;

    public MarketPlacePresenter(MasterActivity context, int mode) {
        super(context);
        this.mode = mode;
    }

    public void setAppListener(AppListener listener) {
        this.appListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Mode 0 gives 300 x 170 cards; any other mode gives 170 x 170 squares. CENTER_CROP fills
        // them.
        ImageCardView card = newCard(parent, mode == 0 ? 300 : 170, ImageView.ScaleType.CENTER_CROP);
        card.setOnClickListener(v -> {
            if (appListener != null) {
                // Passes the card view; the listener reads the app from the card's tag.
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
        // A price such as "4.99" shows as "$4.99". An empty price leaves the content text blank so
        // a recycled card shows no stale price.
        card.setContentText(app.getApp_price().isEmpty() ? "" : "$" + app.getApp_price());
        // In mode 0 the poster is used when present, with the logo as fallback. Other modes always
        // use the logo. An empty choice ends in the no-poster image.
        showImage(card, mode == 0 && !app.getAppPoster().isEmpty() ? app.getAppPoster() : app.getAppLogo());
    }
}
