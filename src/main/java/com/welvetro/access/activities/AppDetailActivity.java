/*
 * Shows one application's details: a poster in a video card, a logo, its category name and a
 * description. onCreate binds the views in Init, then setStyle colours the screen from the global
 * style body that SplashActivity holds. setData then sizes the poster area and reads the app
 * passed by createIntent, and setContent fills the views from it. When no style model exists yet,
 * setStyle requests one and calls itself again on success. A back press returns RESULT_OK to the
 * caller.
 */
package com.welvetro.access.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.videocard.VideoCardView;

/**
 * This class contains detail of application
 */
public class AppDetailActivity extends MasterActivity {

    /**
     * Starts as an empty model, so setContent has an object to read when the INDEX extra is not
     * "0" and no app is taken from the intent.
     */
    private ApplicationAppModel appResult = new ApplicationAppModel();
    /**
     * Static, so it refers to the card of the most recently created instance of this activity.
     */
    public static VideoCardView detailVideoCardView;
    private ImageView detailVideoShadow;
    /**
     * Poster size in pixels. It is zero until setData sets 1066 by 580, so the card first gets
     * zero dimensions in Init.
     */
    private int imageHeight = 0, imageWidth = 0;
    private RelativeLayout appDetailContainer;
    private View detail_container;
    private LinearLayout detail_info;
    private TextView app_category;
    private TextView app_desc;
    private ImageView app_logo;

    /**
     * Builds the intent this activity reads: the app goes under "APP" as a parcelable and the
     * index under "INDEX", which setData compares with "0".
     */
    public static Intent createIntent(Context context, ApplicationAppModel app, String index) {
        Intent in = new Intent(context, AppDetailActivity.class);
        in.putExtra("APP", app);
        in.putExtra("INDEX", index);
        return in;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_app_detail);
        // Order matters: Init must find the views before setStyle and setData write to them.
        Init();
        setStyle();
        setData();
    }

    /**
     * Three outcomes: a style body returns early after painting; no style model starts a fetch and
     * meanwhile sets the primary colour; a model without globals or body also ends with the
     * primary colour.
     */
    private void setStyle() {
        if (SplashActivity.mStyleModel != null) {
            if (SplashActivity.mStyleModel.getGlobals() != null) {
                StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                if (styleBody != null) {
                    // Falls back to "#002856" when the body gives no background colour;
                    // Color.parseColor throws on a malformed value.
                    appDetailContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")),
                                    getResources().getColor(R.color.colorActionBackground, this.getTheme()),
                                    getResources().getColor(R.color.colorActionBackground, this.getTheme())
                            });
                    gradientDrawable.setGradientCenter(0.1F, 0f);

                    GradientDrawable gradientDrawableside = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")),
                                    getResources().getColor(R.color.colorActionBackground, this.getTheme()),
                                    getResources().getColor(R.color.colorActionBackground, this.getTheme())
                            });
                    // The side shadow fades from the style colour at the left into the action
                    // background colour, with its centre at 15% of the width.
                    gradientDrawableside.setGradientCenter(0.15F, 0f);
                    detailVideoShadow.setBackground(gradientDrawableside);

                    return;
                }
            }
        } else {
            // On success the callback re-enters setStyle, which then finds the model; retry counts
            // are ignored.
            APIClient.getStyle(activity, new APIClient.StyleCallback() {
                @Override
                public void onSuccess() {
                    setStyle();
                }

                @Override
                public void onRetry(int count) {

                }
            });
        }

        // Reached on every path except the early return, including right after the fetch starts,
        // so the screen has a colour until the style arrives.
        appDetailContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, this.getTheme()));

    }

    private void setData() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // A fixed pixel size, not derived from the display metrics; the card, the shadow, the
        // container height and the info width all follow it.
        imageHeight = 580;
        imageWidth = 1066;
        detailVideoCardView.setMainContainerDimensions(imageWidth, imageHeight);
        detailVideoShadow.getLayoutParams().height = imageHeight;
        detailVideoShadow.getLayoutParams().width = imageWidth;
        detail_container.getLayoutParams().height =
                imageHeight;
        detail_info.getLayoutParams().width = imageWidth;
        // Expects extras with an "INDEX" string, as createIntent supplies; for any value other
        // than "0" the app extra is not read.
        if (getIntent().getExtras().getString("INDEX").equalsIgnoreCase("0")) {
            appResult = getIntent().getParcelableExtra("APP");
        }

        setContent();
    }

    private void Init() {
        appDetailContainer = findViewById(R.id.appDetailContainer);
        detailVideoCardView = findViewById(R.id.detailVideoCardView);
        detailVideoCardView.setMainContainerDimensions(imageWidth, imageHeight);
        detail_container = findViewById(R.id.detail_container);
        detailVideoShadow = findViewById(R.id.detailVideoShadow);
        detail_info = findViewById(R.id.detail_info);
        app_category = findViewById(R.id.app_category);
        app_desc = findViewById(R.id.app_desc);
        app_logo = findViewById(R.id.app_logo);


        app_category.setTypeface(getInfoFontBold());
        app_desc.setTypeface(getInfoFontBold());


    }

    private void setContent() {
        // The same options serve both images: the no-poster drawable shows while loading and on
        // failure.
        RequestOptions cropOptions = new RequestOptions()
                .placeholder(R.drawable.ic_action_no_poster)
                .error(R.drawable.ic_action_no_poster);

        //This method will load image from url.
        ImageLoader.loadImagecenterCrop(this, appResult.getAppPoster(),
                GenericTransitionOptions.with(R.anim.fade_in),
                cropOptions,
                detailVideoCardView.getMainImageView());
        ImageLoader.loadImage(this, appResult.getAppLogo(),
                GenericTransitionOptions.with(R.anim.fade_in),
                cropOptions,
                app_logo);
        app_category.setText(appResult.getAppCategoryName());

        // The description goes through the base class's stringDecode instead of a plain setText.
        stringDecode(app_desc, appResult.getAppDescription());
    }

    @Override
    public void handleOnBackPressed() {
        // Reports RESULT_OK to the starting activity on every back press, then closes.
        setResult(RESULT_OK);
        finish();
    }
}
