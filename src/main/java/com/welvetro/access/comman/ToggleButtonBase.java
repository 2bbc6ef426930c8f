/*
 * Builds a vertical icon-and-label view in code, then after inflation swaps in any ImageView or
 * TextView written as its children in the layout. The disabled flag and the click counter only
 * change how the view looks (alpha and a label suffix); acting on them is left to callers. The
 * label field keeps the plain text, so the counter suffix is rebuilt from it each time instead of
 * being appended to text that already carries a suffix.
 */
package com.welvetro.access.comman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A player control: an icon above a label, focusable and clickable as one view. The icon and the
 * label come from android:src and android:text in the layout (or from an ImageView and a TextView
 * placed inside it). A disabled button stays focusable but shows dimmed; the screens check
 * isDisabled() before acting. The click counter counts repeated steps (e.g. three rewind presses)
 * and is shown after the label until it is reset.
 */
public class ToggleButtonBase extends LinearLayout {

    private static final float DISABLED_ALPHA = 0.4f;
    /**
     * Order matters: the src drawable is read at index 0 and the text at index 1.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    public ImageView mImageButton;
    public TextView mDescView;
    private boolean disabled = false;
    private int clickCounter = 0;
    private CharSequence label = "";

    public ToggleButtonBase(Context context) {
        this(context, null);
    }

    public ToggleButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setFocusable(true);
        setClickable(true);
        mImageButton = new ImageView(context);
        mDescView = new TextView(context);
        mDescView.setGravity(Gravity.CENTER);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            Drawable icon = a.getDrawable(0);
            CharSequence text = a.getText(1);
            // The TypedArray is recycled right after both values are read, before they are used.
            a.recycle();
            if (icon != null) {
                mImageButton.setImageDrawable(icon);
            }
            if (text != null) {
                label = text;
                mDescView.setText(text);
            }
        }
        addView(mImageButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mDescView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** An ImageView or TextView written inside the button in the layout takes the place of the built ones. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each swap removes a view, which shifts the later children down one index, so the scan
        // restarts at index 0 by setting i to -1. A child equal to the current field is skipped,
        // which lets the scan end.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mImageButton && child instanceof ImageView && mImageButton.getParent() == this) {
                removeView(mImageButton);
                mImageButton = (ImageView) child;
                i = -1;
            } else if (child != mDescView && child instanceof TextView && mDescView.getParent() == this) {
                removeView(mDescView);
                mDescView = (TextView) child;
                label = mDescView.getText();
                i = -1;
            }
        }
        // The icon and label take the button's focused and pressed states, so state-list drawables
        // and colours on them follow the focus of the whole button.
        mImageButton.setDuplicateParentStateEnabled(true);
        mDescView.setDuplicateParentStateEnabled(true);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void enable() {
        disabled = false;
        setAlpha(1f);
    }

    /**
     * Only the flag and the alpha change: the view stays focusable and clickable.
     */
    public void disable() {
        disabled = true;
        setAlpha(DISABLED_ALPHA);
    }

    public void increaseClickCounter() {
        clickCounter++;
        showCounter();
    }

    public void resetClickCounter() {
        clickCounter = 0;
        showCounter();
    }

    private void showCounter() {
        // When no label was captured from the layout, the current text is taken as the label on
        // first use.
        if (label == null || label.length() == 0) {
            label = mDescView.getText();
        }
        // With label "Rewind" and counter 3 this shows "Rewind x3"; a counter of 0 or 1 shows the
        // plain label.
        mDescView.setText(clickCounter > 1 ? label + " x" + clickCounter : label);
    }
}
