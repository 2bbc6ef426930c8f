/*
 * A numeric EditText that takes at most ITEM_COUNT digits and draws one underline per digit slot
 * under its own text. The constructor fixes the input type, the length cap and the letter spacing,
 * and registers a watcher that passes the whole text to the completion listener whenever it
 * reaches ITEM_COUNT characters. The setters for line width and colour only store the value and
 * redraw; onDraw reads them on every pass.
 */
package com.welvetro.access.otp_view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A code entry of ITEM_COUNT boxes drawn as lines under the digits. The completion listener
 * gets the code once the last box is filled.
 */
public class OtpView extends AppCompatEditText {

    /**
     * Sets both the input length cap and the number of underlines, so the two always agree.
     */
    private static final int ITEM_COUNT = 5;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Until setLineColor is called, every state resolves to this one grey, so the current slot
     * looks like the others.
     */
    private ColorStateList lineColor = ColorStateList.valueOf(0xFFEEEEEE);
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Because of this cap, s.length() in the watcher never goes above ITEM_COUNT, and the
        // equality test there marks the full code.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(ITEM_COUNT)});
        setLetterSpacing(1.2f);
        linePaint.setStrokeWidth(2);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires on every edit that leaves exactly ITEM_COUNT characters. Deleting the
                // last digit and typing it again calls the listener a second time, and a listener
                // set after the code is full hears nothing until the text changes.
                if (listener != null && s.length() == ITEM_COUNT) {
                    listener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    public void setLineWidth(int width) {
        linePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setLineColor(ColorStateList colors) {
        lineColor = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each slot gets an equal share of the space inside the padding. For example, a width of
        // 500 with 25 padding on each side gives 450 / 5 = 90 per slot.
        float itemWidth = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / ITEM_COUNT;
        // Raised by one stroke width above the bottom padding so that the thick lines are not
        // clipped at the edge.
        float y = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
        for (int i = 0; i < ITEM_COUNT; i++) {
            // The slot for the next digit is index length(), held at the last slot once the code
            // is full. With 2 digits typed, slot 2 is current; with 5, slot 4 stays current. No
            // slot is current while the view has no focus.
            boolean current = isFocused() && i == Math.min(length(), ITEM_COUNT - 1);
            // The current slot takes the list's state_selected colour and the others take the
            // colour for the empty state. Either falls back to the default colour when the list
            // defines no match.
            linePaint.setColor(lineColor.getColorForState(current ? new int[]{android.R.attr.state_selected} : new int[]{}, lineColor.getDefaultColor()));
            float left = getPaddingLeft() + i * itemWidth + itemWidth * 0.15f;
            canvas.drawLine(left, y, left + itemWidth * 0.7f, y, linePaint);
        }
    }
}
