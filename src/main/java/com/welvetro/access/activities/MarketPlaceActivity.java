/*
 * Shows a TV marketplace screen. A browse fragment lists apps, and as each item is selected the
 * activity fills a details panel with its category, description, price, poster and logo, and
 * stores its trailer URL. Key handling moves focus between the price text and an outline layout.
 * It also toggles a per-row expanded layout: the centre key opens the app through deep linking and
 * the back key closes it. Trailer previews share one static scheduled future on a single-thread
 * executor, so starting a trailer cancels any pending one, and pause, destroy and exit all stop
 * it. Styling comes from the splash screen's style model, which is fetched first if it is absent.
 */
package com.welvetro.access.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.GenericTransitionOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.fragment.MarketPlaceFragment;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;
import com.welvetro.access.videocard.VideoCardView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MarketPlaceActivity extends MasterActivity
        implements MarketPlaceFragment.OnBrowseRowListener, CustomRowHeaderPresenter.OnHeaderRowListener {
    public LinearLayout content_details_info;
    public ApplicationAppModel mSelectedItem = null;
    public RowPresenter.ViewHolder selectedRowHolder = null;
    public long selectedIndex = 0;
    public VideoCardView videoCardView = null;
    /**
     * Focus marker. It is set to "MarketPlaceAppButton" when the down key moves focus from the
     * price onto the outline layout, and cleared by the up key, the back branch or the delayed
     * centre-key task; only that value, in any case, is checked.
     */
    public String currentFocus = "";
    /**
     * View to refocus when the back key closes an expanded row; when it is null the row itself
     * takes focus, and it is reset to null after use.
     */
    public View previousFocus = null;
    public Button btnOrderNow, btnExit, btnMoreInfo, btnTrailer;
    public ImageView content_image_shadow;
    private TextView content_name;
    private TextView content_info;
    private TextView content_price;
    private ImageView content_logo;
    private MarketPlaceFragment mBrowseFragment;
    private TextView txtTitle, txtTitleInfo;
    /**
     * Shared by all four buttons; trailer and order-now both only show the coming-soon message, so
     * no trailer plays from here.
     */
    private View.OnClickListener clickListener = v -> {
        if (v.getId() == R.id.btnExit) {
            exit();
        } else if (v.getId() == R.id.btnMoreInfo) {
            // no action for the more info button
        } else if (v.getId() == R.id.btnTrailer) {
            comingSoon();
        } else if (v.getId() == R.id.btnOrderNow) {
            comingSoon();
        }
    };
    private String videoUrl = "";
    /**
     * Static, so every instance of this activity shares one pending trailer task; scheduling and
     * cancelling both go through this field.
     */
    private static ScheduledFuture movieTrailerFuture = null;
    /**
     * One background thread for all instances: scheduled trailer tasks run there one at a time,
     * not on the main thread.
     */
    private static final ScheduledExecutorService trailerExecutor = Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("MarketPlace", getClass().getSimpleName());
        setContentView(R.layout.activity_market_place);
        // Order matters: Init looks up the views that setStyle and setData then use.
        Init();
        setStyle();
        setData();
        // On a first launch a new fragment fills the container; after recreation the fragment
        // manager restores the saved one instead.
        if (savedInstanceState == null) {
            mBrowseFragment = new MarketPlaceFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mBrowseFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void comingSoon() {
        showMessageToUser("Coming Soon !!!");
    }

    private void setStyle() {
        setNewButtonStyle(btnOrderNow);
        setNewButtonStyle(btnExit);
        setNewButtonStyle(btnTrailer);
        setNewButtonStyle(btnMoreInfo);

        btnTrailer.setOnClickListener(clickListener);
        btnOrderNow.setOnClickListener(clickListener);
        btnMoreInfo.setOnClickListener(clickListener);
        btnExit.setOnClickListener(clickListener);

        findViewById(R.id.container)
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));

        // With no style model loaded yet, the else branch requests it and reruns setStyle on
        // success, which applies the button styles and listeners again; onRetry does nothing.
        if (SplashActivity.mStyleModel != null) {
            if (SplashActivity.mStyleModel.getGlobals() != null) {
                StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                if (styleBody != null && styleHeader != null) {
                    // The shadow is replaced only when its current background is a layer or
                    // gradient drawable, and both branches build the same gradient.
                    if (content_image_shadow.getBackground() instanceof LayerDrawable) {
                        GradientDrawable gradientDrawable = new GradientDrawable(
                                GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{
                                        Color.parseColor(MasterActivity.checkValueIsNull(
                                                styleBody.getBackgroundColor(), "#002856")),
                                        getResources().getColor(R.color.colorTransparent, getTheme()),
                                        getResources().getColor(R.color.colorTransparent, getTheme())});
                        // Puts the middle stop at 15% of the width, so the body colour fades to
                        // transparent over the leftmost 15% and the rest of the shadow stays
                        // transparent.
                        gradientDrawable.setGradientCenter(0.15F, 1.0F);
                        content_image_shadow.setBackground(gradientDrawable);
                    } else if (content_image_shadow.getBackground() instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = new GradientDrawable(
                                GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{
                                        Color.parseColor(MasterActivity.checkValueIsNull(
                                                styleBody.getBackgroundColor(), "#002856")),
                                        getResources().getColor(R.color.colorTransparent, getTheme()),
                                        getResources().getColor(R.color.colorTransparent, getTheme())});
                        gradientDrawable.setGradientCenter(0.15F, 1.0F);
                        content_image_shadow.setBackground(gradientDrawable);
                    }

                    getCustomFont(content_name, styleBody.getFontFamily());
                    getCustomFont(content_info, styleBody.getFontFamily());
                    getCustomFont(txtTitle, styleBody.getFontFamily());
                    getCustomFont(txtTitleInfo, styleBody.getFontFamily());
                    // The bold info font is applied after the custom fonts, so txtTitle ends up
                    // with the bold face rather than the body font family.
                    btnOrderNow.setTypeface(getInfoFontBold());
                    txtTitle.setTypeface(getInfoFontBold());
                }
            }
        } else {
            APIClient.getStyle(activity, new APIClient.StyleCallback() {
                @Override
                public void onSuccess() {
                    setStyle();
                }

                @Override
                public void onRetry(int retryCount) {

                }
            });
        }
    }

    /**
     * Looks up the views and sizes the poster area from dimension resources; the shadow, the video
     * card container and the details height all get the same size, so they overlay each other.
     */
    private void Init() {
        btnOrderNow = findViewById(R.id.btnOrderNow);
        btnExit = findViewById(R.id.btnExit);
        btnMoreInfo = findViewById(R.id.btnMoreInfo);
        btnTrailer = findViewById(R.id.btnTrailer);
        txtTitle = findViewById(R.id.txtTitle);

        btnOrderNow.setFocusable(false);
        btnOrderNow.setFocusableInTouchMode(false);

        txtTitle = findViewById(R.id.txtTitle);
        txtTitleInfo = findViewById(R.id.txtTitleInfo);
        content_name = findViewById(R.id.content_name);
        content_info = findViewById(R.id.content_info);
        content_price = findViewById(R.id.content_price);
        content_details_info = findViewById(R.id.content_details_info);
        videoCardView = findViewById(R.id.videoCardView);
        content_image_shadow = findViewById(R.id.content_image_shadow);
        RelativeLayout mediaCardLayout = findViewById(R.id.layVideoCardViewContainer);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        int width = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_height);
        int height = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_width);

        // Integer division runs first: a 1920 px screen gives 1920/100 = 19, then 19*45 = 855 px
        // for the details panel.
        int contentInfoW = Math.round(screenWidth / 100 * 45);

        videoCardView.setMainContainerDimensions(width, height);
        content_image_shadow.getLayoutParams().height = height;
        content_image_shadow.getLayoutParams().width = width;

        mediaCardLayout.getLayoutParams().width = width;
        mediaCardLayout.getLayoutParams().height = height;

        findViewById(R.id.content_details).getLayoutParams().height = height;
        content_details_info.getLayoutParams().width = contentInfoW;

        content_logo = findViewById(R.id.content_logo);
    }

    /**
     * Applies the same 45 percent panel width as Init, and underlines the price text only while it
     * holds focus, so the user can see when it is selected.
     */
    private void setData() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int contentInfoW =  Math.round(screenWidth/100*45);
        content_details_info.getLayoutParams().width = contentInfoW;
        content_price.setOnFocusChangeListener((v, hasFocus) -> {
            // OR adds the underline flag and AND with its complement removes it, leaving the other
            // paint flags as they are.
            if(hasFocus)
                content_price.setPaintFlags(content_price.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            else
                content_price.setPaintFlags(content_price.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Centre key on an expanded row: opens the selected app through deep linking, hides the
        // expanded layout and shows the normal row content 1.5 seconds later; returning true keeps
        // the key from the focused view.
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER) {
            if (selectedRowHolder != null) {
                try {
                    View layout = (View) selectedRowHolder.view.findViewById(R.id.row_layout);
                    if (layout!=null && layout.isShown()) {

                        deepLinkingWinAppModel(mSelectedItem, null, false);

                        layout.setVisibility(View.GONE);

                        // The posted task reads selectedRowHolder when it runs, so if another row
                        // is selected within the 1.5 seconds, that row's content is the one shown.
                        new Handler().postDelayed(() -> {
                            selectedRowHolder.view.findViewById(R.id.row_content).setVisibility(View.VISIBLE);
                            currentFocus = "";
                        }, 1500);

                        return true;
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }

        View focus = this.getCurrentFocus();
        Logger.e("dispatchKey -> " + focus);

        // Down from the price moves focus to the outline layout and gives it the focus background;
        // the event is not consumed and still goes on to super.
        if(focus!=null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
            if(focus.getId()==R.id.content_price){
                focus.clearFocus();
                Logger.e("Focus Changed");
                currentFocus = "MarketPlaceAppButton";

                View layout = findViewById(R.id.outlineLayout);

                if (layout!=null) {
                    layout.requestFocus();
                    layout.setBackgroundResource(R.drawable.market_place_focus);
                }
            }
        }

        // Up while the marker is set sends focus back to the price and clears the outline
        // background, undoing the down-key step.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && currentFocus.equalsIgnoreCase("MarketPlaceAppButton")) {
            content_price.requestFocus();
            currentFocus = "";

            View layout = findViewById(R.id.outlineLayout);
            if (layout!=null) {
                layout.setBackgroundResource(0);
            }
        }

        // While row_layout is shown, the back key restores the row; every other key first clears
        // focus from the browse fragment's view and then gets the default dispatch.
        if (selectedRowHolder != null) {
            try {
                View layout = (View) selectedRowHolder.view.findViewById(R.id.row_layout);
                View row = (View) selectedRowHolder.view.findViewById(R.id.row_content);
                View header_label = (View) selectedRowHolder.getHeaderViewHolder().view.findViewById(R.id.header_label);
                if (layout!=null && layout.isShown()) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        layout.setFocusable(false);
                        header_label.setVisibility(View.VISIBLE);
                        row.setFocusable(true);
                        stringDecode(content_info, mSelectedItem.getAppDescription());
                        currentFocus = "";

                        View txtClickForMoreInfo = findViewById(R.id.txtClickForMoreInfo);
                        if(txtClickForMoreInfo!=null){
                            txtClickForMoreInfo.setVisibility(View.VISIBLE);
                        }

                        // The row fades in over one second while the expanded layout is hidden at
                        // once.
                        ObjectAnimator animationFadeIn = ObjectAnimator.ofFloat(row, "alpha", 0f, 1f);
                        AnimatorSet animatorSetFi = new AnimatorSet();
                        animatorSetFi.playTogether(animationFadeIn);
                        animatorSetFi.setDuration(1000);
                        animatorSetFi.start();
                        row.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);

                        if(previousFocus!=null){
                            previousFocus.requestFocus();
                        }else{
                            row.requestFocus();
                        }

                        previousFocus = null;

                        // Returning false without calling super keeps this back press from the
                        // views and from the activity's default key handling, so the screen stays
                        // open.
                        return false;
                    }
                    mBrowseFragment.getView().clearFocus();
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onItemSelected(Object item, long id, RowPresenter.ViewHolder viewHolder) {
        // Stored for dispatchKeyEvent, which uses this row holder to find and toggle the expanded
        // layout.
        selectedRowHolder = viewHolder;
        selectedIndex = id;

        content_image_shadow.setVisibility(View.VISIBLE);
        videoCardView.setVisibility(View.VISIBLE);

        findViewById(R.id.top).setVisibility(View.VISIBLE);

        // Only app models fill the details panel; for any other item the panel is still made
        // visible but keeps the previous app's text.
        if (item instanceof ApplicationAppModel) {
            content_image_shadow.setVisibility(View.VISIBLE);
            mSelectedItem = (ApplicationAppModel) item;
            content_name.setText(getString(R.string.apps) + "-" + mSelectedItem.getAppCategoryName());
            content_info.setMaxLines(4);
            // An empty description clears the text instead of going through stringDecode.
            if (mSelectedItem.getAppDescription().equalsIgnoreCase("")) {
                content_info.setText("");
            } else {
                stringDecode(content_info, mSelectedItem.getAppDescription());
            }
            // Kept for the no-argument playMovieTrailer; selecting an item does not start playback
            // by itself.
            videoUrl = mSelectedItem.getTrailer();
            if (!mSelectedItem.getApp_price().isEmpty()) {

                content_price.setVisibility(View.VISIBLE);

                String price;
                int endPriceSpan;
                // endPriceSpan marks where the amount ends, before any interval suffix is added.
                // Example: text "From", price "4.99" and interval "month" give "From $4.99/month".
                // The span runs from the "$" at index 5 to index 10, so "$4.99" is enlarged and
                // "/month" keeps the normal size.
                if (!mSelectedItem.getApp_price_text().isEmpty()) {
                    price = mSelectedItem.getApp_price_text() + " $" + mSelectedItem.getApp_price();
                    endPriceSpan = price.length();
                } else {
                    price = "$" + mSelectedItem.getApp_price();
                    endPriceSpan = price.length();
                }
                if (!mSelectedItem.getApp_price_interval().isEmpty()) {
                    price += "/" + mSelectedItem.getApp_price_interval();
                }
                Spannable wordtoSpan = new SpannableString(price);
                // AbsoluteSizeSpan without the dip flag measures 32 in pixels.
                if (endPriceSpan > 0)
                    wordtoSpan.setSpan(new AbsoluteSizeSpan(32), price.indexOf("$"), endPriceSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                content_price.setText(wordtoSpan);
            } else {
                content_price.setVisibility(View.GONE);
            }
            // The poster loads center-cropped into the video card's image view with a fade-in
            // transition.
            ImageLoader.loadImagecenterCrop(this, mSelectedItem.getAppPoster(), GenericTransitionOptions.with
                            (R.anim.fade_in), null,
                    videoCardView.getMainImageView());

            // With an empty logo URL nothing is loaded, so content_logo keeps whatever image it
            // showed before.
            if (!mSelectedItem.getAppLogo().equalsIgnoreCase("")) {
                ImageLoader.loadImage(this, mSelectedItem.getAppLogo(), GenericTransitionOptions.with
                                (R.anim.fade_in), null,
                        content_logo);
            }
        }
    }

    @Override
    public void onItemClick(String _Title, long _ID, int itemPosition, Row row) {
    }

    @Override
    public void handleOnBackPressed() {
        // The flag ends up true only when the selected row was scrolled back to its first item.
        // When the selection is already at position 0, or anything throws, the activity exits.
        // Example: a selection at item 5 scrolls to item 0 and the screen stays open; a second
        // back then exits.
        boolean isOnFirstItem;
        try {
            int mSelectedRowIndex = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
            ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder) mBrowseFragment
                    .getRowsSupportFragment().getRowViewHolder(mSelectedRowIndex);
            int selectedIndex = viewHolder.getSelectedPosition();
            if (selectedIndex == 0) {
                isOnFirstItem = false;
            } else {
                isOnFirstItem = true;
                // Smooth-scrolls the same row to item 0, and setFirstPosterView runs 200 ms later
                // on the main thread.
                mBrowseFragment.getRowsSupportFragment().setSelectedPosition(mSelectedRowIndex, true,
                        new ListRowPresenter.SelectItemViewHolderTask(0));
                new Handler().postDelayed(() -> mBrowseFragment.setFirstPosterView(), 200);
            }
        } catch (Exception e) {
            Logger.e(e);
            isOnFirstItem = false;
        }

        if (!isOnFirstItem) {
            exit();
        }
    }

    /**
     * Stops any current trailer and, if a URL is stored, schedules it to load and start after
     * MARKET_PLACE_TIMER_PREVIEW_DELAY ms on the trailer thread; calling again within the delay
     * replaces the pending start.
     */
    public void playMovieTrailer() {
        stopMovieTrailer();
        if (videoUrl == null || videoUrl.isEmpty()) {
            return;
        }

        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
            movieTrailerFuture = null;
        }

        movieTrailerFuture = trailerExecutor
                .schedule(() -> {
                    // videoUrl is read when the task runs, not when it is scheduled, so the URL
                    // from the latest selection is the one that plays.
                    if (videoCardView != null) {
                        if (!videoUrl.isEmpty()) {
                            try {
                                videoCardView.setVideoUrl(videoUrl, "MarketPlaceVideoCardView");
                                videoCardView.startVideo();
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                    }
                }, Constants.MARKET_PLACE_TIMER_PREVIEW_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Works like the no-argument form, but plays the given URL, captured when scheduled, and
     * leaves videoUrl unchanged.
     */
    public void playMovieTrailer(String url) {
        stopMovieTrailer();
        if (url == null || url.isEmpty()) {
            return;
        }

        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
            movieTrailerFuture = null;
        }

        movieTrailerFuture = trailerExecutor
                .schedule(() -> {
                    if (videoCardView != null) {
                        if (!url.isEmpty()) {
                            try {
                                videoCardView.setVideoUrl(url, "MarketPlaceVideoCardView");
                                videoCardView.startVideo();
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                    }
                }, Constants.MARKET_PLACE_TIMER_PREVIEW_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels a pending or running start with interruption and stops playback; each step is
     * skipped when its target is null, so repeated calls are fine.
     */
    public void stopMovieTrailer() {
        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
            movieTrailerFuture = null;
        }

        if (videoCardView != null) {
            videoCardView.stopVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMovieTrailer();
    }

    /**
     * Stops the trailer whenever the screen leaves the foreground, so no preview keeps playing
     * behind another activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopMovieTrailer();
    }

    /**
     * Stops this screen's trailer and YFActivity's before finishing; the exit button and the back
     * handler both use it.
     */
    private void exit() {
        stopMovieTrailer();
        YFActivity.stopTrailer();
        finish();
    }
}
