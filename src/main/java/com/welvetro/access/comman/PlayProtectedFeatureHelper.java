/*
 * Gates playback of a channel behind a PIN dialog. A caller builds the helper for one channel,
 * sets a PlayProtectListener, then calls isPlayProtectedRequired. When the channel's flag is
 * "true", the dialog is shown and the caller hears back through onCorrectPin or
 * onCancelPlayProtected. The typed PIN is checked against the pin of the user data stored in
 * AppPreferences. The dialog reference is static and so shared by every instance, and showDialog
 * does nothing while any instance's dialog is on screen.
 */
package com.welvetro.access.comman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.preference.AppPreferences;

public class PlayProtectedFeatureHelper {
    private final MasterActivity activity;
    private final ChannelDataModel channelDataModel;
    /**
     * Static, so a second showDialog call from this or another helper sees the dialog already on
     * screen and returns. The Submit and Cancel handlers dismiss whatever this field holds when
     * they are clicked.
     */
    private static Dialog playProtectedDialog = null;
    /**
     * Both views are assigned by showDialog and read by its text watcher and Submit handler; they
     * stay null until the dialog has been built.
     */
    private EditText edtPin = null;
    private TextView txtResult = null;
    /**
     * Optional: every call site checks for null, so without a listener the dialog still works but
     * the caller learns nothing of the outcome.
     */
    private PlayProtectedFeatureHelper.PlayProtectListener playProtectListener = null;

    public PlayProtectedFeatureHelper(MasterActivity activity, ChannelDataModel channelDataModel) {
        this.activity = activity;
        this.channelDataModel = channelDataModel;
    }

    /**
     * A wrong PIN triggers neither method and leaves the dialog open; onCorrectPin follows a
     * matching PIN, and onCancelPlayProtected follows Cancel or a failure to open the dialog.
     */
    public interface PlayProtectListener {
        void onCorrectPin();

        void onCancelPlayProtected();
    }

    public void setPlayProtectListener(PlayProtectListener playProtectListener) {
        this.playProtectListener = playProtectListener;
    }

    /**
     * Returns true only when the channel flag equals "true" in any case, and shows the dialog; the
     * caller should then wait for the listener. An exception while reading the flag, such as a null
     * flag, is logged and counts as not protected, so playback goes ahead. If the dialog cannot be
     * shown, true is still returned and the listener gets onCancelPlayProtected.
     */
    public boolean isPlayProtectedRequired() {
        try {
            if (channelDataModel.getPinProtected().equalsIgnoreCase("true")) {
                try {
                    showDialog();
                } catch (Exception e) {
                    Logger.e(e);
                    if (playProtectListener != null) {
                        playProtectListener.onCancelPlayProtected();
                    }
                }
                return true;
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return false;
    }

    /**
     * Styling applies only when the splash style model carries a dialog style; otherwise the
     * layout defaults stay. Color.parseColor throws on a malformed color string; showDialog then
     * keeps the layout defaults for what was not yet styled.
     */
    private void setDialogStyle(View dialogView) {
        CardView layDialogCard = dialogView.findViewById(R.id.layDialogCard);
        ImageView layDialogImgTexture = dialogView.findViewById(R.id.layDialogImgTexture);

        // These lookups go into locals that shadow the fields of the same name; the fields
        // themselves are assigned later in showDialog.
        TextView title = dialogView.findViewById(R.id.txtMessage);
        TextView txtInfo = dialogView.findViewById(R.id.txtInfo);
        TextView txtResult = dialogView.findViewById(R.id.txtResult);
        EditText edtPin = dialogView.findViewById(R.id.edtPin);
        Button dialogYes = dialogView.findViewById(R.id.dialogSubmit);
        Button dialogCancel = dialogView.findViewById(R.id.dialogCancel);

        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getStyleDialog() != null) {

            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();

            activity.setDialogBackgrounds(layDialogCard, layDialogImgTexture);

            title.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
            activity.getCustomFontSize(title, styleDialog.getTitleFontSize());

            txtInfo.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(txtInfo, styleDialog.getMessageFontSize());

            activity.setNormalDialogButtonStyle(dialogYes);
            activity.setNormalDialogButtonStyle(dialogCancel);

            activity.getCustomFontSize(edtPin, styleDialog.getMessageFontSize());

            txtResult.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            activity.getCustomFontSize(txtResult, styleDialog.getMessageFontSize());

        }

    }

    public void showDialog() {
        // A repeat call while the shared dialog is up returns at once and registers no new
        // handlers, so that dialog keeps the handlers of whichever call built it.
        if (playProtectedDialog != null && playProtectedDialog.isShowing()) {
            return;
        }
        Logger.e("Pin Protected dialog visible");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.SmallDialogTheme);
        final View playPinProtectedDialogView = View.inflate(activity, R.layout.dialog_play_pin_protected, null);
        // Styling runs before the fields are set, and its failure is only logged, so a malformed
        // color string does not stop the dialog from opening.
        try {
            setDialogStyle(playPinProtectedDialogView);
        } catch (Exception e) {
            Logger.e(e);
        }

        TextView txtMsg = playPinProtectedDialogView.findViewById(R.id.txtMessage);
        txtResult = playPinProtectedDialogView.findViewById(R.id.txtResult);
        // Replaces the layout's title text for this dialog.
        txtMsg.setText("Parent Control");

        edtPin = playPinProtectedDialogView.findViewById(R.id.edtPin);
        edtPin.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any earlier "Please enter PIN" or "Incorrect PIN" message as soon as the
                // user edits the field.
                txtResult.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of exactly four acts. Typing the fourth digit of "1234" moves
                // focus to Submit and hides the soft keyboard, while a fifth character does not
                // trigger it again. The PIN is never submitted automatically.
                if (edtPin.getText().toString().length() == 4) {
                    playPinProtectedDialogView.findViewById(R.id.dialogSubmit).requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtPin.getWindowToken(), 0);
                }
            }
        });
        // Shared by both buttons; it swaps each button between the activity's focused style and
        // normal style as focus moves.
        View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
            if (hasFocus) {
                activity.setFocusDialogButtonStyle((Button) view);
            } else {
                activity.setNormalDialogButtonStyle((Button) view);
            }
        };
        playPinProtectedDialogView.findViewById(R.id.dialogSubmit).setOnFocusChangeListener(onFocusChangeListener);
        playPinProtectedDialogView.findViewById(R.id.dialogCancel).setOnFocusChangeListener(onFocusChangeListener);

        playPinProtectedDialogView.findViewById(R.id.dialogSubmit).setOnClickListener(v -> {
            // Empty input only shows a hint and leaves the dialog open.
            if (edtPin.getText().toString().isEmpty()) {
                txtResult.setText("Please enter PIN");
            } else {
                LoginUserDatum loginUserDatum = AppPreferences.getUserData(activity);
                // The stored user's pin is compared to the typed text ignoring case. A mismatch
                // keeps the dialog open for another try, and there is no limit on attempts.
                if (edtPin.getText().toString().equalsIgnoreCase(loginUserDatum.getPin())) {
                    if (playProtectListener != null) {
                        playProtectListener.onCorrectPin();
                    }
                    // Here the listener runs before dismissal, while Cancel dismisses first; both
                    // close the dialog through the static field.
                    playProtectedDialog.dismiss();
                } else {
                    txtResult.setText("Incorrect PIN. Try again.");
                }
            }
        });
        playPinProtectedDialogView.findViewById(R.id.dialogCancel).setOnClickListener(v -> {
            playProtectedDialog.dismiss();
            if (playProtectListener != null) {
                playProtectListener.onCancelPlayProtected();
            }
        });

        // The back key and outside taps cannot close it, so it closes only through Submit with the
        // right PIN or through Cancel.
        alertDialog.setCancelable(false);
        alertDialog.setView(playPinProtectedDialogView);
        playProtectedDialog = alertDialog.show();
        // The window exists once show has run, so the background is cleared afterwards and only
        // the inflated layout's card is drawn.
        playProtectedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
