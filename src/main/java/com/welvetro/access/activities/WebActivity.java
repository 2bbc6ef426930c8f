/*
 * Shows a web page whose address comes from the "URL" intent extra, inside the app's styled header
 * frame. Init looks up the views, and setData sets up and loads the WebView. setStyle then sets
 * colours and the header height from SplashActivity.mStyleModel, or fetches the style and runs
 * again once it arrives. Back steps through the WebView's history before closing the screen.
 */
package com.welvetro.access.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.leanback.widget.HorizontalGridView;

import com.welvetro.access.R;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;

import java.util.List;

public class WebActivity extends MasterActivity {

    private final boolean responseFailed = false;
    private Loader web_loading;
    private String webLink;
    private WebView webNews;
    private HorizontalGridView horizontalGridView;
    private LinearLayout topHeader;
    private ImageView actionLogo;
    private ImageView menuButton;
    private View menuSelector;
    private RelativeLayout webContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        generateScreenOpen("NoSubscription", this.getClass().getSimpleName());
        Init();
        setData();
        setStyle();
    }

    private void Init() {

        web_loading = findViewById(R.id.web_loading);
        webNews = findViewById(R.id.webNews);
        topHeader = findViewById(R.id.topHeader);
        horizontalGridView = findViewById(R.id.widget_grid_view);
        actionLogo = findViewById(R.id.actionLogo);
        menuButton = findViewById(R.id.menuButton);
        menuSelector = findViewById(R.id.menuSelector);
        webContainer = findViewById(R.id.webContainer);
    }

    /**
     * The menu style is applied before the URL is read. If the extra is missing or empty, the
     * WebView is never set up or loaded.
     */
    private void setData() {

        setHeaderMenuStyle(horizontalGridView, "3");
        setHeaderToasterStyle(menuButton, menuSelector);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            webLink = bundle.getString("URL");
        }

        if (webLink != null && webLink.length() > 0) {
            webNews.getSettings().setJavaScriptEnabled(true);
            webNews.getSettings().setAllowFileAccess(true);
            webNews.getSettings().setDisplayZoomControls(false);
            webNews.getSettings().setBuiltInZoomControls(true);
            webNews.setVerticalScrollBarEnabled(true);
            webNews.setHorizontalScrollBarEnabled(true);
            webNews.getSettings().setLoadWithOverviewMode(true);
            webNews.getSettings().setUseWideViewPort(true);
            webNews.getSettings().setDomStorageEnabled(true);
            webNews.getSettings().setLoadsImagesAutomatically(true);
            webNews.getSettings().setPluginState(WebSettings.PluginState.ON);
            webNews.getSettings().setAllowContentAccess(true);
            // Constructing Callback makes the loader visible, and the page-finished event hides it
            // again.
            webNews.setWebViewClient(new Callback());

            // The alert handler only calls the default behaviour.
            webNews.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });
            webNews.loadUrl(webLink);
        }
    }

    /**
     * For hospitality or SNavigation franchises the header is hidden before styling, and nothing
     * below makes it visible again except setWebStyle's WelveTro branch. The default colours apply
     * first, then the style model when both body and header exist. A null model or missing globals
     * triggers a fetch.
     */
    private void setStyle() {

        if (MyApplication.isHospitalityFranchise(AppPreferences.loadProvision(this).getFranchise(),
                MyApplication.getSelectedSkinId(), MyApplication.getSelectedSkinLayout().trim())
                || MyApplication.isSNavigationFranchise(AppPreferences.loadProvision(this).getFranchise(),
                MyApplication.getSelectedSkinId(), MyApplication.getSelectedSkinLayout().trim())) {

            topHeader.setVisibility(View.GONE);
        }

        webContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
        if (SplashActivity.mStyleModel != null) {

            if (SplashActivity.mStyleModel.getGlobals() != null) {
                StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();

                if (styleBody != null && styleHeader != null) {
                    setWebStyle(styleBody, styleHeader);

                }
            } else {
                setWebStyleAgain();
            }
        } else {
            setWebStyleAgain();
        }
    }

    /**
     * On success it reapplies the header menu style and runs setStyle again, but only when globals
     * are now present.
     */
    private void setWebStyleAgain() {
        APIClient.getStyle(activity, new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {
                setHeaderMenuStyle(horizontalGridView, "3");
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    setStyle();
                }
            }

            @Override
            public void onRetry(int retryCount) {

            }

        });
    }

    /**
     * The header height uses the first space-separated token without "px", e.g. "60px 0" gives 60
     * pixels, with no scaling. It is applied only when both height and image height are non-empty.
     */
    private void setWebStyle(StyleBody styleBody, StyleHeader styleHeader) {

        webContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
        topHeader.setBackgroundColor(Color.parseColor(checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));

        if (styleHeader.getHeight().length() > 0 && styleHeader.getImageHeight().length() > 0) {
            String headerHeight = styleHeader.getHeight().split(" ")[0].replace("px", "");
            topHeader.getLayoutParams().height = (int) Float.parseFloat(headerHeight);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webNews.getLayoutParams();
            // For the WelveTro franchise, the WebView's top margin equals the header height so the
            // page starts below the visible header. Otherwise the header is hidden and the margin
            // stays as it was.
            if (MyApplication.isWelveTroFranchise(AppPreferences.loadProvision(this).getFranchise(),
                    MyApplication.getSelectedSkinId(), MyApplication.getSelectedSkinLayout().trim())) {
                mlp.topMargin = (int) Float.parseFloat(headerHeight);
                webNews.setLayoutParams(mlp);
                topHeader.setVisibility(View.VISIBLE);
            } else {
                topHeader.setVisibility(View.GONE);
            }

            // The text before the first "px" must be an integer, e.g. "40px" gives a 40-pixel logo
            // height.
            String headerImageHeight = styleHeader.getImageHeight().split("px")[0];
            int imageHeight = Integer.parseInt(headerImageHeight);
            actionLogo.getLayoutParams().height = imageHeight;

        }

        // Exceptions from loading the logo are logged and also passed to
        // ExceptionHandler.recordException.
        try {
            List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
            if (styleNavigation != null) {
                loadLogoImage(WebActivity.this, actionLogo, styleNavigation);
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    @Override
    public void handleOnBackPressed() {
        if (webNews.canGoBack()) {
            webNews.goBack();
        } else {
            finish();
        }
    }

    private class Callback extends WebViewClient {

        public Callback() {
            web_loading.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView itself load every link, so navigation stays inside
            // this screen.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            web_loading.setVisibility(View.GONE);
        }
    }
}
