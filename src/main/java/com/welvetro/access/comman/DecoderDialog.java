/*
 * Lets the user pick a video decoder mode and records a default choice. setDefaultDecoder writes
 * one entry of the listDecoder string array under Constants.MEDIA_DECODER, chosen by Build.BRAND;
 * showDecoderChoiceDialog reads that same preference back to preselect a radio button, shows a
 * themed dialog, and on Select hands the checked choice to a DecoderChoiceListener. The dialog
 * itself never writes the preference, so saving a new choice is left to the listener. Styling and
 * focus handling go through methods of the calling MasterActivity.
 */
package com.welvetro.access.comman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.preference.AppPreferences;

/**
 * Holds no state; both methods are static.
 */
public class DecoderDialog {

    /**
     * Case-insensitive match against one fixed brand string; any other brand gives false.
     */
    private static boolean isHardwareSupportedBrand() {
        if (Build.BRAND.equalsIgnoreCase("TRANSLITE_GLOBAL")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On the matching brand entry 1 of listDecoder is stored, otherwise entry 0, so the array must
     * hold at least two items or the index access throws ArrayIndexOutOfBoundsException.
     */
    public static void setDefaultDecoder(Context context){
        if (isHardwareSupportedBrand()){
            AppPreferences.savePrefs(context, Constants.MEDIA_DECODER, context.getResources().getStringArray(R.array.listDecoder)[1]);
        }else {
            AppPreferences.savePrefs(context, Constants.MEDIA_DECODER, context.getResources().getStringArray(R.array.listDecoder)[0]);
        }
    }

    public static Dialog showDecoderChoiceDialog(MasterActivity context, DecoderChoiceListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SmallDialogTheme);
        View view = View.inflate(context, R.layout.dialog_decoder_selection, null);
        builder.setView(view);
        CardView layDialogCard = view.findViewById(R.id.layDialogCard);
        ImageView layDialogImgTexture = view.findViewById(R.id.layDialogImgTexture);
        TextView title = view.findViewById(R.id.title);
        RadioButton rbSystemDefaultDecoder = view.findViewById(R.id.rbSystemDefaultDecoder);
        RadioButton rbSoftwareDecoder = view.findViewById(R.id.rbSoftwareDecoder);
        RadioButton rbHardwareDecoder = view.findViewById(R.id.rbHardwareDecoder);
        Button dialogSelect = view.findViewById(R.id.dialogSelect);
        Button dialogCancel = view.findViewById(R.id.dialogCancel);

        // Custom colours and font sizes apply only when the splash screen's style model and its
        // dialog style are both loaded; otherwise the layout's own look stays. Color.parseColor
        // throws IllegalArgumentException on a malformed style colour.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getStyleDialog() != null) {
            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();
            context.setDialogBackgrounds(layDialogCard, layDialogImgTexture);
            title.setTextColor(Color.parseColor(styleDialog.getTitleColor()));
            context.getCustomFontSize(title, styleDialog.getTitleFontSize());
            rbSystemDefaultDecoder.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            context.getCustomFontSize(rbSystemDefaultDecoder, styleDialog.getMessageFontSize());
            context.setNormalDialogButtonStyle(dialogSelect);
            context.setNormalDialogButtonStyle(dialogCancel);
            rbHardwareDecoder.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            context.getCustomFontSize(rbHardwareDecoder, styleDialog.getMessageFontSize());
            rbSoftwareDecoder.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            context.getCustomFontSize(rbSoftwareDecoder, styleDialog.getMessageFontSize());
        }

        RadioGroup radioGroup = view.findViewById(R.id.rgDecoder);
        // Trimmed so a stored value of only spaces counts as empty.
        String selectedDecoder = AppPreferences.getPrefs(context, Constants.MEDIA_DECODER).trim();
        // Blank selects system default, a case-insensitive match with entry 1 selects software,
        // and any other value, entry 0 included, selects hardware; so a stored entry 0 opens with
        // the hardware button checked.
        radioGroup.check(selectedDecoder.isEmpty() ? R.id.rbSystemDefaultDecoder : selectedDecoder.equalsIgnoreCase(context.getResources().getStringArray(R.array.listDecoder)[1]) ? R.id.rbSoftwareDecoder : R.id.rbHardwareDecoder);
        builder.setCancelable(true);
        // show() creates and displays the dialog; the listeners are attached afterwards through
        // the dialog, which finds views in the inflated layout.
        Dialog dialog = builder.show();
        dialog.findViewById(R.id.dialogSelect).setOnClickListener(v -> {
            // -1 is the RadioGroup value for nothing checked; then no listener method runs, but
            // the dialog still closes.
            if (radioGroup.getCheckedRadioButtonId() != -1) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbSoftwareDecoder) {
                    listener.onSoftwareDecoderSelected();
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbHardwareDecoder) {
                    listener.onHardwareDecoderSelected();
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbSystemDefaultDecoder) {
                    listener.onDefaultDecoderSelected();
                }
            }
            dialog.dismiss();
        });
        // Cancel only dismisses, so no listener method runs and the stored decoder is unchanged.
        dialog.findViewById(R.id.dialogCancel).setOnClickListener(view1 -> {
            dialog.dismiss();
        });
        // The cast to Button holds because this listener is attached only to the Select and Cancel
        // buttons.
        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
            Button button = (Button) v;
            if (hasFocus) {
                context.setFocusDialogButtonStyle(button);
            } else {
                context.setNormalDialogButtonStyle(button);
            }
        };
        dialog.findViewById(R.id.dialogCancel).setOnFocusChangeListener(onFocusChangeListener);
        dialog.findViewById(R.id.dialogSelect).setOnFocusChangeListener(onFocusChangeListener);
        // Focus first goes to the group, then moves to the checked button below; since one button
        // is always checked above, focus starts on the stored choice.
        dialog.findViewById(R.id.rgDecoder).requestFocus();
        // Clears the window background so only the inflated card layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (radioGroup.getCheckedRadioButtonId()!=-1){
            dialog.findViewById(radioGroup.getCheckedRadioButtonId()).requestFocus();
        }
        return dialog;
    }

    /**
     * One method runs per Select press; none runs on Cancel or when the cancelable dialog is
     * closed by Back or an outside touch.
     */
    public interface DecoderChoiceListener {
        public void onSoftwareDecoderSelected();

        public void onHardwareDecoderSelected();

        public void onDefaultDecoderSelected();
    }


}
