/*
 * Apps browsing screen for a D-pad driven display. An AppFragment shows the app rows, and its
 * selection callback onItemSelected fills the detail panel and stores the chosen app in appResult,
 * which the Watch Now and More Info buttons then act on. Colours, header sizes and fonts come from
 * the shared SplashActivity.mStyleModel, which is fetched again through APIClient when it is
 * missing. Key handling moves focus between the header menu grid, the three buttons and the
 * fragment's rows. Back first returns a row to its first item and closes the screen only when that
 * item is already selected.
 */
package com.welvetro.access.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;

import com.bumptech.glide.GenericTransitionOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.fragment.AppFragment;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;
import com.welvetro.access.videocard.VideoCardView;

import java.util.List;
import java.util.concurrent.Executors;

public class AppActivity extends MasterActivity implements AppFragment.OnBrowseRowListener, CustomRowHeaderPresenter.OnHeaderRowListener {
    /**
     * Static so that handleOnBackPressed can reach the fragment's rows; it is assigned only when
     * the activity starts without saved state.
     */
    public static AppFragment mAppFragment;
    public static VideoCardView videoCardView;
    public Bundle bundle;
    /**
     * Index of the last selected row, written by onItemSelected; it is static, so it outlives this
     * activity instance.
     */
    public static long mSelectedIndex = 0;//save current row position
    private LinearLayout topHeader;
    private ImageView actionLogo;
    /**
     * Whether the header grid held focus at the previous key event; dispatchKeyEvent uses it to
     * pass the first event after focus leaves the grid straight to the default handling.
     */
    boolean oldFocus = false;
    private RelativeLayout appContainer;
    private Button btnMyFavorites, btnMoreInfo, btnAppWatchNow;
    private HorizontalGridView mHorizontalGridView;
    private RelativeLayout mTop;
    private ImageView menuButton;
    private View menuSelector;
    private ImageView content_image_shadow, content_logo;
    private TextView content_type, content_name, content_info;
    public LinearLayout content_details, content_button, content_details_info;
    /**
     * App from the most recent selection; it stays null until the fragment reports one, and the
     * Watch Now and More Info handlers check for that.
     */
    private ApplicationAppModel appResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        generateScreenOpen("Apps", getClass().getSimpleName());
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the fragment already in app_container.
        if (savedInstanceState == null) {
            mAppFragment = new AppFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.app_container, mAppFragment).commit();
        }
        // Init must run first, because setStyle, setData and setFont all use the views it looks
        // up.
        Init();
        setStyle();
        setData();
        setFont();

    }

    private void setData() {
        setNewButtonStyle(btnAppWatchNow);
        setNewButtonStyle(btnMoreInfo);
        setNewButtonStyle(btnMyFavorites);

        btnAppWatchNow.setFocusable(true);
        btnAppWatchNow.setFocusableInTouchMode(true);
        btnAppWatchNow.requestFocus();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // The poster dimension resources set the card, the shadow overlay and the details block,
        // so the three stay the same size.
        int height = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_width);
        int width = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_height);
        // Integer division truncates before scaling: for a 1920 px wide screen, 1920 / 100 = 19
        // and 19 * 45 = 855 px of text width.
        int mTxtWidth = Math.round((screenWidth / 100) * 45);

        videoCardView.setMainContainerDimensions(width, height);
        content_image_shadow.getLayoutParams().height = height;
        content_image_shadow.getLayoutParams().width = width;
        content_details.getLayoutParams().height = height;
        content_details_info.getLayoutParams().width = mTxtWidth;

        btnAppWatchNow.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                // appResult is null until a row item has been selected, so a click before then
                // only logs the event and shows a not-found message.
                if (appResult != null) {
                    generateClickEvent("WatchNow", "App", appResult.getAppName());
                    // The app pause flag is set before the deep link starts the external app.
                    MyApplication.mAppPause = true;
                    deepLinkingWinAppModel(appResult, null, false);
                } else {
                    generateClickEvent("WatchNow", "App");
                    showMessageToUser(getString(R.string.application_not_found));
                }

            }
        });
        btnMyFavorites.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                generateClickEvent("My Favorite", "App");
                // The dialog callback gives focus back to the favorites button when it is
                // dismissed.
                showCommonDialog("My Favorites", getString(R.string.app_landing_my_favorite_click_msg), view -> btnMyFavorites.requestFocus());

            }
        });
        btnMoreInfo.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                generateClickEvent("MoreInfo", "App");
                // Passes the selected app and "0" to AppDetailActivity; nothing happens if no app
                // has been selected.
                if (appResult != null)
                    startActivity(AppDetailActivity.createIntent(getApplicationContext(), appResult, "0"));

            }
        });

        // Makes horizontal D-pad movement on More Info explicit: right goes to My Favorites when
        // it is shown and otherwise wraps to Watch Now, and left goes to Watch Now.
        btnMoreInfo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (btnMyFavorites.isShown()) {
                            btnMyFavorites.requestFocus();
                            return true;
                        } else {
                            btnAppWatchNow.requestFocus();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        btnAppWatchNow.requestFocus();
                        return true;
                    }
                }
                // Other keys, and key releases, return false so that the default focus handling
                // still applies.
                return false;
            }
        });

    }

    private void setFont() {
        content_type.setTypeface(getInfoFontBold());
        content_name.setTypeface(getInfoFontBold());
        content_info.setTypeface(getInfoFontBold());

        btnAppWatchNow.setTypeface(getInfoFontBold());
        btnMoreInfo.setTypeface(getInfoFontBold());
        btnMyFavorites.setTypeface(getInfoFontBold());

    }

    private void setStyle() {
        // Runs on a new background thread. The resource colours are applied at once on the UI
        // thread as defaults, and the server style replaces them when it is available.
        Executors.newSingleThreadExecutor().execute(() -> {
            runOnUiThread(() -> {
                appContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
            });
            if (SplashActivity.mStyleModel != null) {
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                    StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                    // If globals exist but the body or header is missing, the defaults stay and no
                    // fetch is made.
                    if (styleBody != null && styleHeader != null) {
                        runOnUiThread(() -> setAppStyle(styleBody, styleHeader));
                    }
                } else {
                    // When the style model or its globals are missing, the style is fetched, and
                    // setStyle runs again only after a successful fetch.
                    setStyleAgain();
                }
            } else {
                setStyleAgain();
            }
        });
    }

    /**
     * A successful fetch re-runs setStyle only when the fetched style has globals, so no further
     * fetch follows. Retries are ignored.
     */
    private void setStyleAgain() {
        APIClient.getStyle(activity, new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {

                // The header menu is styled again with the fetched model before the rest of the
                // screen is restyled.
                setHeaderMenuStyle(mHorizontalGridView, "4");
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    setStyle();
                }
            }

            @Override
            public void onRetry(int retryCount) {

            }
        });
    }

    private void setAppStyle(StyleBody styleBody, StyleHeader styleHeader) {
        // Any failure here, such as an unparsable colour or height, is logged and recorded. The
        // remaining styling is then skipped, and the views keep the values already set.
        try {

            appContainer.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
            topHeader.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));

            // set header height
            if (styleHeader.getHeight().length() > 0) {
                // The first space-separated token has its "px" removed: "60px 0" becomes "60px",
                // then 60, which getViewHeight converts for the view.
                String heightWithPix = styleHeader.getHeight();
                String[] heightArrays = heightWithPix.split(" ");
                String actualHeight = heightArrays[0].replace("px", "");
                topHeader.getLayoutParams().height = getViewHeight(Integer.parseInt(actualHeight));
            } else {
                topHeader.getLayoutParams().height = getViewHeight(Constants.STATIC_HEADER_HEIGHT);
            }

            GradientDrawable shape_bottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")), getResources().getColor(R.color.colorTransparent, getTheme()), getResources().getColor(R.color.colorTransparent, getTheme())});
            shape_bottom.setGradientCenter(0.1f, 0);
            // The shadow fades from the body colour on the left to transparent on the right, with
            // the gradient centred 15% across, so the text stays readable over the poster.
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")), getResources().getColor(R.color.colorTransparent, getTheme()), getResources().getColor(R.color.colorTransparent, getTheme())});
            shape.setGradientCenter(0.15f, 1.0f);
            content_image_shadow.setBackground(shape);

            // set action bar image layout params;
            if (styleHeader.getImageHeight().length() > 0) {
                // Here the value is split on "px" instead of on spaces: "40px" gives "40", then
                // 40.
                String heightWithPix = styleHeader.getImageHeight();
                String[] heightArrays = heightWithPix.split("px");
                String actualHeight = heightArrays[0];
                actionLogo.getLayoutParams().height = getViewHeight(Integer.parseInt(actualHeight));
            } else {
                actionLogo.getLayoutParams().height = getViewHeight(Constants.STATIC_LOGO_HEIGHT);
            }
            // Kept in its own try, so that a missing navigation list or a failed logo load does
            // not stop the fonts below from being applied.
            try {
                List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
                if (styleNavigation != null) {
                    loadLogoImage(this, actionLogo, styleNavigation);

                }
            } catch (Exception e) {
                Logger.e(e);
                ExceptionHandler.recordException(e);

            }
            getCustomFont(content_type, styleBody.getFontFamily());
            getCustomFont(content_name, styleBody.getFontFamily());
            getCustomFont(content_info, styleBody.getFontFamily());
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

    }

    private void Init() {

        appContainer = findViewById(R.id.appContainer);
        topHeader = findViewById(R.id.topHeader);
        actionLogo = findViewById(R.id.actionLogo);
        menuButton = findViewById(R.id.menuButton);
        menuSelector = findViewById(R.id.menuSelector);
        mHorizontalGridView = findViewById(R.id.widget_grid_view);
        mTop = findViewById(R.id.top);
        btnAppWatchNow = findViewById(R.id.btnAppWatchNow);
        btnMoreInfo = findViewById(R.id.btnMoreInfo);
        btnMyFavorites = findViewById(R.id.btnMyFavorites);
        videoCardView = findViewById(R.id.videoCardView);
        content_button = findViewById(R.id.content_button);
        content_image_shadow = findViewById(R.id.content_image_shadow);
        content_type = findViewById(R.id.content_type);
        content_name = findViewById(R.id.content_name);
        content_info = findViewById(R.id.content_info);
        content_logo = findViewById(R.id.content_logo);
        content_details = findViewById(R.id.content_details);
        content_details_info = findViewById(R.id.content_details_info);
        // The header menu is styled and the toaster is set up once the views exist; "4" is the
        // same value focusOnApp passes to setHeaderSelection.
        setHeaderMenuStyle(mHorizontalGridView, "4");
        setHeaderToasterStyle(menuButton, menuSelector);


    }

    @Override
    public void onItemSelected(Object item, long index) {


        /*** detect the position of list ***/
        mSelectedIndex = index;
        // The poster, shadow and top area are made visible for every selection; the text and
        // images below change only for app items.
        content_image_shadow.setVisibility(View.VISIBLE);
        videoCardView.setVisibility(View.VISIBLE);
        mTop.setVisibility(View.VISIBLE);
        if (item instanceof ApplicationAppModel) {
            appResult = (ApplicationAppModel) item;
            content_type.setText(R.string.apps);
            // Row 0 shows the action buttons and three lines of text. Every other row hides the
            // buttons and allows five lines. Under the hospitality skin, or when no favorites row
            // was added (the first category row then has id 0), row 0 shows the category name
            // instead of the favorites title.
            if (index == 0) {

                if (MyApplication.isSkinTypeHospitality(activity) || !AppFragment.isFavoritesRowAdded) {
                    content_name.setText(appResult.getAppCategoryName());
                } else {
                    content_name.setText(R.string.my_favorites_apps);
                }
                content_button.setVisibility(View.VISIBLE);
                content_info.setMaxLines(3);
            } else {
                content_name.setText(appResult.getAppCategoryName());
                content_button.setVisibility(View.GONE);
                content_info.setMaxLines(5);

            }

            // An empty description clears the text, so an earlier app's description is not left on
            // screen.
            if (appResult.getAppDescription().equalsIgnoreCase(""))
                content_info.setText("");
            else
                stringDecode(content_info, appResult.getAppDescription());
            // The poster goes into the card's main image with a centre crop and a fade-in; the
            // logo is loaded only when a logo URL is present.
            ImageLoader.loadImagecenterCrop(this, appResult.getAppPoster(), GenericTransitionOptions.with(R.anim.fade_in), null, videoCardView.getMainImageView());
            if (!appResult.getAppLogo().equalsIgnoreCase(""))
                ImageLoader.loadImage(this, appResult.getAppLogo(), GenericTransitionOptions.with(R.anim.fade_in), null, content_logo);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses a fade transition whenever the screen comes back to the front.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void handleOnBackPressed() {
        boolean isWatchingVideo = false;
        try {
            // Reads the selected row and the item position within it. Any failure, such as a
            // missing view holder, falls through to closing the screen.
            int currentRowSelectPosition = mAppFragment.getRowsSupportFragment().getSelectedPosition();
            ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder) mAppFragment.getRowsSupportFragment().
                    getRowViewHolder(currentRowSelectPosition);
            int mSelectedPosition = rowViewHolder.getSelectedPosition();
            if (mSelectedPosition == 0) {
                isWatchingVideo = false;
            } else {
                isWatchingVideo = true;
                // When the focused item is not the first in its row, back scrolls that row to item
                // 0 instead of leaving, and after 200 ms setFirstPosterView refreshes the poster
                // for that item.
                mAppFragment.getRowsSupportFragment().setSelectedPosition(currentRowSelectPosition, true, new ListRowPresenter.SelectItemViewHolderTask(0));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAppFragment.setFirstPosterView();

                    }
                }, 200);
            }
        } catch (Exception e) {
            Logger.e(e);
            isWatchingVideo = false;
        }
        if (!isWatchingVideo) {
            // The franchise load screen check runs before finish, as the screen is leaving.
            MyApplication.checkFranchiseLoadScreen(AppActivity.this);
            finish();
        }
    }

    @Override
    public void onItemClick(String HeaderTitle, long HeaderId, int index, Row row) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events on the header grid, and the first event after focus leaves it, go straight to the
        // default dispatch. The remembered focus is updated in both branches.
        boolean cureentFocus = mHorizontalGridView.hasFocus();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.app_container);

        if (cureentFocus && event.getAction() == KeyEvent.ACTION_DOWN || oldFocus) {

            oldFocus = cureentFocus;
            return super.dispatchKeyEvent(event);
        } else {
            oldFocus = cureentFocus;
        }
        if (fragment instanceof AppFragment) {
            // D-pad down, both press and release, is handed to the fragment, which decides the
            // vertical movement through its rows.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                return ((AppFragment) fragment).dispatchKeyEvent(event);
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        int currentId = view.getId();
                        // Up from any of the three action buttons moves focus to the apps entry of
                        // the header menu instead of the default upward search.
                        if (currentId == R.id.btnAppWatchNow || currentId == R.id.btnMoreInfo || currentId == R.id.btnMyFavorites) {
                            focusOnApp();
                            return true;
                        }

                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void focusOnApp() {
        setHeaderSelection(mHorizontalGridView, "4");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request codes 1 and 2, focus returns to the fragment's last focused view. It is
        // posted to the vertical grid so it runs after the pending layout work; failures are only
        // logged.
        if (requestCode == 1 || requestCode == 2) {
            try {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.app_container);
                if (fragment instanceof AppFragment) {
                    ((AppFragment) fragment).getVerticalGridView().post(() -> {
                        try {
                            ((AppFragment) fragment).getViewFocused().requestFocus();
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        // The base class receives every result, after the focus restore has been scheduled.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
