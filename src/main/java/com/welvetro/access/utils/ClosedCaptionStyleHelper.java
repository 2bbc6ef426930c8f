/*
 * Styles the captions of a player screen and runs a small panel that changes that style. The
 * constructor applies the saved style at once, and applyCustomCues only passes cues on to the
 * view. On first open the panel builds one row of buttons per setting. A click saves the value to
 * preferences and calls applyStyle again, so the captions change while the panel is still open.
 * Done or Back hides the panel, and the listener restores the controller.
 */
package com.welvetro.access.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.text.CueGroup;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.preference.AppPreferences;

/**
 * Draws the captions in the player screen's own SubtitleView, in the size and colours the user
 * chose, and runs the caption-style panel (linearSubtitle) that changes them. The choice is kept
 * in KEY_CLOSED_CAPTION_SIZE ("small", "medium", "large") and KEY_CLOSED_CAPTION_STYLE
 * ("&lt;text colour&gt;|&lt;background colour&gt;"), so every player shows captions the same way.
 */
public class ClosedCaptionStyleHelper {

    /**
     * Called only from hidePanel, after the panel has been hidden and focus has gone back to the
     * player view.
     */
    public interface OnCallBackListener {
        /** The panel was closed (Done or Back): the screen shows its controller again. */
        void hideClosedCaptionStyleController();
    }

    static final String SIZE_SMALL = "small";
    static final String SIZE_MEDIUM = "medium";
    static final String SIZE_LARGE = "large";
    /**
     * Each value array pairs by index with its label array: row shows labels[i] and saves
     * values[i], so both arrays must keep the same length and order.
     */
    private static final String[] SIZES = {SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE};
    private static final int[] SIZE_LABELS = {R.string.cc_size_small, R.string.cc_size_medium, R.string.cc_size_large};
    private static final String[] COLORS = {"#FFFFFF", "#FFFF00", "#00FF00", "#00FFFF"};
    private static final int[] COLOR_LABELS = {R.string.cc_color_white, R.string.cc_color_yellow, R.string.cc_color_green, R.string.cc_color_cyan};
    private static final String[] BACKGROUNDS = {"#00000000", "#CC000000"};
    private static final int[] BACKGROUND_LABELS = {R.string.cc_background_none, R.string.cc_background_black};

    private final PlayerView playerView;
    private final SubtitleView subtitleView;
    private final View linearSubtitle;
    private final View controller;
    private final View fullScreenEPGController;
    private final OnCallBackListener listener;
    private final Context context;
    /**
     * Stays null until buildPanel has run on a ViewGroup panel, and
     * showClosedCaptionStyleController uses it as the built-once marker.
     */
    private Button doneButton;

    public ClosedCaptionStyleHelper(PlayerView playerView, SubtitleView subtitleView, View linearSubtitle, View controller,
                                    View fullScreenEPGController, OnCallBackListener listener) {
        this.playerView = playerView;
        this.subtitleView = subtitleView;
        this.linearSubtitle = linearSubtitle;
        this.controller = controller;
        this.fullScreenEPGController = fullScreenEPGController;
        this.listener = listener;
        // The context comes from the caption view. applyStyle runs here so captions are styled
        // before the panel is ever opened.
        this.context = subtitleView.getContext();
        applyStyle();
    }

    /** Shows the cues of the playing stream in the styled view. */
    public void applyCustomCues(CueGroup cueGroup) {
        subtitleView.setCues(cueGroup.cues);
    }

    /** Opens the style panel in place of the controller, with focus on Done. */
    public void showClosedCaptionStyleController() {
        // If linearSubtitle is not a ViewGroup, buildPanel leaves doneButton null, so every call
        // retries the build and the focus step below is skipped.
        if (doneButton == null) {
            buildPanel();
        }
        controller.setVisibility(View.GONE);
        fullScreenEPGController.setVisibility(View.GONE);
        linearSubtitle.setVisibility(View.VISIBLE);
        if (doneButton != null) {
            doneButton.requestFocus();
        }
    }

    private void hidePanel() {
        // Only the panel is hidden here, and showing the controller again is left to the listener.
        // Focus goes back to the player view so that key presses reach it.
        linearSubtitle.setVisibility(View.GONE);
        playerView.requestFocus();
        listener.hideClosedCaptionStyleController();
    }

    static String savedSize(Context context) {
        String size = AppPreferences.getPrefs(context, Constants.KEY_CLOSED_CAPTION_SIZE);
        // An empty saved value means nothing has been chosen yet and reads as medium.
        return size.isEmpty() ? SIZE_MEDIUM : size;
    }

    /** Text colour and background colour; white on none when nothing is saved or it is unreadable. */
    static String[] savedColors(Context context) {
        // split drops trailing empty parts. An empty value gives [""], so white on BACKGROUNDS[0].
        // Both "#FFFF00|" and "#FFFF00" give one part, so yellow on BACKGROUNDS[0].
        String[] parts = AppPreferences.getPrefs(context, Constants.KEY_CLOSED_CAPTION_STYLE).split("\\|");
        String text = parts.length > 0 && !parts[0].isEmpty() ? parts[0] : COLORS[0];
        String background = parts.length > 1 ? parts[1] : BACKGROUNDS[0];
        return new String[]{text, background};
    }

    /** Applies the saved size and colours to the caption view. */
    void applyStyle() {
        String[] colors = savedColors(context);
        int text;
        int background;
        try {
            text = Color.parseColor(colors[0]);
            background = Color.parseColor(colors[1]);
        } catch (IllegalArgumentException e) {
            text = Color.WHITE;
            background = Color.TRANSPARENT;
        }
        // Embedded styles are switched off so the stream's own cue colours cannot override the
        // user's choice. The black outline keeps the text readable on either background.
        subtitleView.setApplyEmbeddedStyles(false);
        subtitleView.setStyle(new CaptionStyleCompat(text, background, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, Typeface.DEFAULT));
        float factor;
        // For example, "large" sets 1.5 times the library's default fraction and "small" sets 0.75
        // times. "medium" and any unknown value keep 1x.
        switch (savedSize(context)) {
            case SIZE_SMALL:
                factor = 0.75f;
                break;
            case SIZE_LARGE:
                factor = 1.5f;
                break;
            default:
                factor = 1f;
        }
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * factor);
    }

    /** One row per setting (size, text colour, background) and a Done button. */
    private void buildPanel() {
        if (!(linearSubtitle instanceof ViewGroup)) {
            return;
        }
        ViewGroup panel = (ViewGroup) linearSubtitle;
        panel.removeAllViews();
        if (panel instanceof LinearLayout) {
            ((LinearLayout) panel).setOrientation(LinearLayout.VERTICAL);
        }
        TextView title = new TextView(context);
        title.setText(R.string.cc_style_title);
        title.setTextColor(Color.WHITE);
        panel.addView(title);
        panel.addView(row(R.string.cc_size, SIZES, SIZE_LABELS, value -> AppPreferences.savePrefs(context, Constants.KEY_CLOSED_CAPTION_SIZE, value)));
        // Each colour row rewrites the whole style value and takes the other half from what is
        // saved. With "#FFFFFF|#CC000000" saved, picking yellow stores "#FFFF00|#CC000000".
        panel.addView(row(R.string.cc_color, COLORS, COLOR_LABELS,
                value -> AppPreferences.savePrefs(context, Constants.KEY_CLOSED_CAPTION_STYLE, value + "|" + savedColors(context)[1])));
        panel.addView(row(R.string.cc_background, BACKGROUNDS, BACKGROUND_LABELS,
                value -> AppPreferences.savePrefs(context, Constants.KEY_CLOSED_CAPTION_STYLE, savedColors(context)[0] + "|" + value)));
        doneButton = new Button(context);
        doneButton.setText(R.string.cc_done);
        doneButton.setOnClickListener(v -> hidePanel());
        doneButton.setOnKeyListener(backCloses);
        panel.addView(doneButton);
    }

    private interface Choice {
        void save(String value);
    }

    /** Back on any control of the panel closes it instead of leaving the player. */
    private final View.OnKeyListener backCloses = (v, keyCode, event) -> {
        // Both key down and key up of Back are consumed, so the screen never sees them. The panel
        // closes only on key up, so one press closes it once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hidePanel();
            }
            return true;
        }
        return false;
    };

    /**
     * Builds a label followed by one button per value. Each click saves that value through choice,
     * then reapplies the style so the captions change at once.
     */
    private LinearLayout row(int label, String[] values, int[] labels, Choice choice) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = new TextView(context);
        name.setText(label);
        name.setTextColor(Color.WHITE);
        row.addView(name);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            Button option = new Button(context);
            option.setText(labels[i]);
            option.setOnKeyListener(backCloses);
            option.setOnClickListener(v -> {
                choice.save(value);
                applyStyle();
            });
            row.addView(option);
        }
        return row;
    }
}
