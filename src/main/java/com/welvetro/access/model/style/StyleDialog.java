/*
 * Holds a dialog's colours, texture, font sizes and border settings as text, filled in by Gson
 * from JSON whose keys are named in the @SerializedName annotations. Each getter passes its field
 * through MasterActivity.checkStringIsNull before returning it, while each setter stores its
 * argument unchanged. Callers therefore read the helper's result, but the raw value is what is
 * kept. Instances arrive as the dialog entry of StyleGlobal and travel inside it when that object
 * is parcelled.
 */
package com.welvetro.access.model.style;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.io.Serializable;

/**
 * Implements Serializable rather than Parcelable, so when StyleGlobal hands an instance to
 * Parcel.writeValue, Android writes it with Java serialization. Every field must stay serializable
 * for that to keep working.
 */
public class StyleDialog implements Serializable {

    @SerializedName("bg_color")
    @Expose
    private String bgColor;
    @SerializedName("bg_texture")
    @Expose
    private String bgTexture;
    @SerializedName("button_normal_color")
    @Expose
    private String buttonNormalColor;
    @SerializedName("button_focus_color")
    @Expose
    private String buttonFocusColor;
    @SerializedName("title_color")
    @Expose
    private String titleColor;
    @SerializedName("message_color")
    @Expose
    private String messageColor;
    /**
     * Font sizes, and the border width further down, are kept as strings, so whoever applies them
     * must parse the text into a number first.
     */
    @SerializedName("title_font_size")
    @Expose
    private String titleFontSize;
    @SerializedName("message_font_size")
    @Expose
    private String messageFontSize;
    @SerializedName("button_font_size")
    @Expose
    private String buttonFontSize;
    @SerializedName("button_text_color")
    @Expose
    private String buttonTextColor;
    @SerializedName("button_border_width")
    @Expose
    private String buttonBorderWidth;
    /**
     * This key and the next are spelled with a hyphen ("border-color", "focus_border-color")
     * unlike the underscored keys above. Changing them to underscores would stop Gson from filling
     * these two fields from the same JSON.
     */
    @SerializedName("border-color")
    @Expose
    private String borderColor;
    @SerializedName("focus_border-color")
    @Expose
    private String focusBorderColor;

    /**
     * Returns the field after MasterActivity.checkStringIsNull, so callers get that helper's
     * result rather than the raw value. The getters below follow the same pattern.
     */
    public String getBgColor() {
        return MasterActivity.checkStringIsNull(bgColor);
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getBgTexture() {
        return MasterActivity.checkStringIsNull(bgTexture);
    }

    public void setBgTexture(String bgTexture) {
        this.bgTexture = bgTexture;
    }

    public String getButtonNormalColor() {
        return MasterActivity.checkStringIsNull(buttonNormalColor);
    }

    public void setButtonNormalColor(String buttonNormalColor) {
        this.buttonNormalColor = buttonNormalColor;
    }

    public String getButtonFocusColor() {
        return MasterActivity.checkStringIsNull(buttonFocusColor);
    }

    public void setButtonFocusColor(String buttonFocusColor) {
        this.buttonFocusColor = buttonFocusColor;
    }

    public String getTitleColor() {
        return MasterActivity.checkStringIsNull(titleColor);
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getMessageColor() {
        return MasterActivity.checkStringIsNull(messageColor);
    }

    public void setMessageColor(String messageColor) {
        this.messageColor = messageColor;
    }

    public String getTitleFontSize() {
        return MasterActivity.checkStringIsNull(titleFontSize);
    }

    public void setTitleFontSize(String titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public String getMessageFontSize() {
        return MasterActivity.checkStringIsNull(messageFontSize);
    }

    public void setMessageFontSize(String messageFontSize) {
        this.messageFontSize = messageFontSize;
    }

    public String getButtonFontSize() {
        return MasterActivity.checkStringIsNull(buttonFontSize);
    }

    public void setButtonFontSize(String buttonFontSize) {
        this.buttonFontSize = buttonFontSize;
    }

    public String getButtonTextColor() {
        return MasterActivity.checkStringIsNull(buttonTextColor);
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public String getButtonBorderWidth() {
        return MasterActivity.checkStringIsNull(buttonBorderWidth);
    }

    public void setButtonBorderWidth(String buttonBorderWidth) {
        this.buttonBorderWidth = buttonBorderWidth;
    }

    public String getBorderColor() {
        return MasterActivity.checkStringIsNull(borderColor);
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getFocusBorderColor() {
        return MasterActivity.checkStringIsNull(focusBorderColor);
    }

    public void setFocusBorderColor(String focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
    }

}
