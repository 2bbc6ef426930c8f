/*
 * Shows a notification dialog built from a JSON string passed in the "DATA" extra. onCreate
 * applies the shared dialog style when SplashActivity has loaded one. Init then binds the views
 * and the button's focus styling, and setData fills the title, message and image according to the
 * JSON type. The OK button either closes the dialog or, for a logout notice, clears the task and
 * goes to login. A back press triggers the same click.
 */
package com.welvetro.access.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.style.StyleDialog;

import org.json.JSONException;
import org.json.JSONObject;

/*Get Data from Intent and Show inside Notification Dialog.*/
public class DialogActivity extends MasterActivity {
    private String jsonResponse;
    private TextView dialogTitle;
    private TextView dialogMessage;
    private ImageView dialogImage;
    private Button dialogOK;
    private Bundle bundle;
    /**
     * These start empty, so the OK handler's string checks still work when no JSON was given or it
     * failed to parse.
     */
    private String contentType="";
    private String contentTitle="";
    private String contentMessage="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification);

        // A missing bundle leaves jsonResponse null, which setData treats as nothing to show.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            jsonResponse = bundle.getString("DATA");
        }
        // Logo failures are only logged, so the dialog still opens.
        try {
            ImageView dialogLogoImg = findViewById(R.id.logo);
            setLogoInPopup(dialogLogoImg);
        } catch (Exception e) {
            Logger.e(e);
        }
        CardView dialogCard = findViewById(R.id.layDialogCard);
        ImageView dialogTextureImg = findViewById(R.id.layDialogImgTexture);

        TextView dialog_TitleTxt = findViewById(R.id.dialogTitle);
        TextView dialog_infoTxt = findViewById(R.id.dialogMessage);
        Button dialog_OKbtn = findViewById(R.id.dialogOK);
        // Styling applies only when a dialog style is loaded; otherwise the layout defaults stay.
        if (SplashActivity.mStyleModel != null &&
                SplashActivity.mStyleModel.getStyleDialog() != null) {
            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();
            setDialogBackgrounds(dialogCard, dialogTextureImg);
            // Color.parseColor throws on a malformed colour string, which would end onCreate here.
            dialog_TitleTxt.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
            activity.getCustomFontSize(dialog_TitleTxt, styleDialog.getTitleFontSize());
            dialog_infoTxt.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(dialog_infoTxt, styleDialog.getMessageFontSize());
            activity.setNormalDialogButtonStyle(dialog_OKbtn);
        }

        // Init runs after styling and applies the OK button's normal style again; setData needs
        // the views that Init binds.
        Init();
        setData();


    }

    @Override
    public void handleOnBackPressed() {
        // Back acts as OK, so a logout notice still leads to login instead of only closing.
        dialogOK.performClick();
    }

    private void setData() {
        if (jsonResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                // optString returns an empty string for missing keys, so absent fields leave the
                // views empty instead of throwing.
                contentType = jsonObject.optString("type");
                contentTitle = jsonObject.optString("title");
                contentMessage = jsonObject.optString("body");
                /*get title and type from jsonObject and show in their views*/
                dialogTitle.setText(contentTitle);
                dialogMessage.setText(contentMessage);
                /*set visibility according to type*/
                if (contentType.equalsIgnoreCase("1")) {
                    dialogTitle.setVisibility(View.VISIBLE);
                    dialogMessage.setVisibility(View.VISIBLE);
                } else if (contentType.equalsIgnoreCase("textonly")) {
                    dialogTitle.setVisibility(View.VISIBLE);
                    dialogMessage.setVisibility(View.VISIBLE);
                } else if (contentType.contains("imageonly")) {
                    String contentImg = jsonObject.optString("imageurl");
                    ImageLoader.loadImage(this, contentImg, null, null, dialogImage);
                    dialogMessage.setVisibility(View.GONE);
                    dialogImage.setVisibility(View.VISIBLE);
                } else if (contentType.contains("imageandtext")) {
                    String contentImg = jsonObject.optString("imageurl");
                    ImageLoader.loadImage(this, contentImg, null, null, dialogImage);
                    dialogMessage.setVisibility(View.VISIBLE);
                    dialogImage.setVisibility(View.VISIBLE);
                } else if (contentMessage.equals("You have been logged out by another device on your account.") || contentTitle.equalsIgnoreCase("Logout_User")) {
                    dialogTitle.setVisibility(View.GONE);
                    dialogImage.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                Logger.e(e);
            }
        }
        // Attached outside the try, so OK works even when the JSON fails to parse.
        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses contains without the final period, so it matches more messages than the
                // exact equals check above; finishAffinity closes this task's activities before
                // moveToLogin.
                if (contentMessage.contains("You have been logged out by another device on your account") ||
                        contentTitle.equalsIgnoreCase("Logout_User")) {
                    finishAffinity();
                    moveToLogin(R.string.logout_from_another_device);
                } else {
                    finish();
                }
            }
        });
    }

    private void Init() {
        dialogTitle = findViewById(R.id.dialogTitle);
        dialogMessage = findViewById(R.id.dialogMessage);
        dialogImage = findViewById(R.id.dialogImage);
        dialogOK = findViewById(R.id.dialogOK);
        setNormalDialogButtonStyle(dialogOK);
        // Swaps the button between its focused and normal styles as focus moves.
        dialogOK.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                setFocusDialogButtonStyle(((Button) view));
            } else {
                setNormalDialogButtonStyle(((Button) view));
            }
        });
    }
}
