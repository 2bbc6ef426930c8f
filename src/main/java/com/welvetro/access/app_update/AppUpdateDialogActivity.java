/*
 * Shows an update prompt whose title, message and forced flag come from the launching intent,
 * styled from the global style model loaded at splash. Opening it records the current time under
 * KEY_LAST_APP_UPDATE_SHOW, which the optional-update check reads so that it does not prompt again
 * on the same calendar day. Update opens this package's store listing and then ends the process.
 * Later, and Back on an optional update, clear KEY_CHECK_FOR_APP_UPDATE and start the intent
 * returned by checkFranchiseSetIntent. A forced update hides Later, so Update is the only button
 * shown.
 */
package com.welvetro.access.app_update;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.preference.AppPreferences;

import java.util.Calendar;
import java.util.List;

public class AppUpdateDialogActivity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_update);
        // Must run after setContentView, because setDialogStyle looks up the dialog's views by id.
        setDialogStyle();
        // Saved on every open, so a prompt shown today makes isAppUpdateVisibleToday compare equal
        // day numbers for the rest of the day, and no further optional prompt appears until the
        // next day.
        AppPreferences.savePrefs(activity, "KEY_LAST_APP_UPDATE_SHOW", Calendar.getInstance().getTimeInMillis());
        // A missing extra reads as false, which gives the optional layout with Later visible.
        boolean isForceUpdate = getIntent().getBooleanExtra("isForceUpdate", false);
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        try {
            ImageView actionLogo = findViewById(R.id.logo);
            try {
                StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                int imageHeight;
                // getImageHeight must be non-null; an empty string falls back to
                // Constants.STATIC_LOGO_HEIGHT.
                if (styleHeader.getImageHeight().length() > 0) {
                    // Keeps the text before "px": "48px" splits to "48" and parses to 48, and a
                    // bare "48" parses the same way. A non-numeric value throws, and the inner
                    // catch leaves the layout's own height.
                    imageHeight = Integer.parseInt(styleHeader.getImageHeight().split("px")[0]);
                    actionLogo.getLayoutParams().height = getViewHeight(imageHeight);
                } else {
                    imageHeight = Constants.STATIC_LOGO_HEIGHT;
                    actionLogo.getLayoutParams().height = getViewHeight(imageHeight);
                }
            } catch (Exception ex) {
                Logger.e(ex);
            }
            // A null style model or header throws here and is caught by the outer handler, so the
            // logo stays as laid out.
            List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
            if (styleNavigation != null) {
                // onCreate already runs on the UI thread, so runOnUiThread runs the load at once
                // rather than queuing it.
                runOnUiThread(() -> loadLogoImage(AppUpdateDialogActivity.this, actionLogo, styleNavigation));
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
        TextView titleView = findViewById(R.id.dialogTitle);
        titleView.setText(title);
        TextView messageView = findViewById(R.id.dialogMessage);
        messageView.setText(message);
        Button updateBtn = findViewById(R.id.dialogUpdate);
        // Only the label differs between the two modes; the click action is the same.
        updateBtn.setText(isForceUpdate ? R.string.force_update : R.string.update);
        updateBtn.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    String url;
                    Intent intent;
                    if (checkAmazonDevice(activity)) {
                        url = "amzn://apps/android?p=" + getPackageName();
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        url = "market://details?id=" + getPackageName();
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    // finish followed by System.exit(1) ends the whole process after Update,
                    // whether or not the store opened, so the app never continues past this
                    // prompt.
                    finish();
                    System.exit(1);
                } catch (Exception ex) {
                    Logger.e(ex);
                }
            }
        });
        // Shared by both buttons and casting the view to Button, so it must only be set on
        // Buttons; it swaps between the focused and normal dialog styles.
        View.OnFocusChangeListener onFocusChangeListener = (view, b) -> {
            if (b) {
                activity.setFocusDialogButtonStyle((Button) view);
            } else {
                activity.setNormalDialogButtonStyle((Button) view);
            }
        };

        findViewById(R.id.dialogLater).setOnFocusChangeListener(onFocusChangeListener);
        updateBtn.setOnFocusChangeListener(onFocusChangeListener);
        // Starting focus on Update gives it the focused style from the first frame.
        updateBtn.requestFocus();

        // A forced update hides Later, and handleOnBackPressed then only closes the prompt.
        findViewById(R.id.dialogLater).setVisibility(isForceUpdate ? View.GONE : View.VISIBLE);
        Button laterBtn = findViewById(R.id.dialogLater);
        laterBtn.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                // Clearing the flag stops the version check from acting on the next response.
                // handleOnBackPressed repeats these exact steps, so the two must be kept in step.
                AppPreferences.savePrefs(activity, "KEY_CHECK_FOR_APP_UPDATE", false);
                try {
                    Intent i = MyApplication.checkFranchiseSetIntent(activity);
                    startActivity(i);
                    getGenre();
                    finish();
                } catch (Exception ex) {
                    Logger.e(ex);
                }
            }
        });
    }

    /**
     * Applies colors, font sizes, button styles and an optional background texture, but only when
     * the splash style model carries a dialog style; otherwise the layout's defaults stay.
     */
    private void setDialogStyle() {
        CardView layDialogCard = findViewById(R.id.popupBackground);
        ImageView layDialogImgTexture = findViewById(R.id.layDialogImgTexture);

        TextView title = findViewById(R.id.dialogTitle);
        TextView dialogMessage = findViewById(R.id.dialogMessage);
        Button dialogUpdate = findViewById(R.id.dialogUpdate);
        Button dialogLater = findViewById(R.id.dialogLater);
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getStyleDialog() != null) {
            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();
            // Each color string must be one that Color.parseColor accepts, such as "#1E1E1E",
            // because that call throws on anything else.
            layDialogCard.setCardBackgroundColor(Color.parseColor(styleDialog.getBgColor()));
            title.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
            activity.getCustomFontSize(title, styleDialog.getTitleFontSize());
            dialogMessage.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(dialogMessage, styleDialog.getMessageFontSize());
            activity.setNormalDialogButtonStyle(dialogLater);
            activity.setNormalDialogButtonStyle(dialogUpdate);
            // getBgTexture must be non-null; an empty string skips the texture and leaves the
            // texture view as laid out.
            if (!styleDialog.getBgTexture().isEmpty()) {
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                ImageLoader.loadImage(layDialogImgTexture.getContext(), styleDialog.getBgTexture(),
                        R.drawable.ic_action_logo, GenericTransitionOptions.with(R.anim.fade_in), options,

                        new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                layDialogImgTexture.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }

                        }, new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                // A failed texture load hides the view. Returning false lets Glide
                                // go on with its normal failure handling.
                                layDialogImgTexture.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        });
            }
        }
    }

    @Override
    public void handleOnBackPressed() {
        // Runs the base back handling first; the forced case then stops before any preference or
        // navigation change.
        super.handleOnBackPressed();
        // Back on a forced update only closes the prompt: the app does not go on without it.
        if (getIntent().getBooleanExtra("isForceUpdate", false)) {
            return;
        }
        // Same sequence as Later: clear the check flag, start the next screen, call getGenre, then
        // finish.
        AppPreferences.savePrefs(activity, "KEY_CHECK_FOR_APP_UPDATE", false);
        try {
            Intent i = MyApplication.checkFranchiseSetIntent(activity);
            startActivity(i);
            getGenre();
            finish();
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }
}
