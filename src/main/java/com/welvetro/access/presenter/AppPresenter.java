/*
 * Presents partner apps as leanback image cards, reusing CardPresenter's card factory and image
 * loading. The focus callback is attached once, when each card is created. Each bind then sets the
 * tag, title and image for the current app, and CardPresenter clears the tag and image on unbind.
 */
package com.welvetro.access.presenter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;

import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.apps.ApplicationAppModel;

/**
 * Card of a partner app in the apps rows: its logo (the poster when it has none) and name. The
 * card carries its app as tag, and a card that takes focus is reported to the AppListener, which
 * keeps it to give focus back after another screen.
 */
public class AppPresenter extends CardPresenter {

    public interface AppListener {
        void onAppFocused(android.view.View view);
    }

    private AppListener appListener;

    /**
     * selectedRowPosition is the row selected when the rows were built; the cards look the same
     * in every row, so it changes nothing here.
     */
    public AppPresenter(MasterActivity context, int selectedRowPosition) {
        // The row position is not kept; only the activity reaches the base class.
        super(context);
    }

    public void setAppListener(AppListener listener) {
        this.appListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Wide 300-unit image; FIT_CENTER keeps a whole logo visible instead of cropping it.
        ImageCardView card = newCard(parent, 300, ImageView.ScaleType.FIT_CENTER);
        // Reports only gaining focus, and passes the card view itself; the app is on the card's
        // tag.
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
        // The logo wins; the poster is used only when the logo is empty. When both are empty,
        // showImage falls back to the no-poster image.
        showImage(card, app.getAppLogo().isEmpty() ? app.getAppPoster() : app.getAppLogo());
    }
}
