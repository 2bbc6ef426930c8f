/*
 * Buffers remote digit keys into one channel number and passes it to the subclass's searchChannel.
 * onDigitKey appends a digit, echoes the buffer in the optional TextView, and then either commits
 * at once when the length limit is reached or re-arms a delayed commit on a main-thread Handler.
 * handleOKForChannelSearch cancels that timer and commits early. commit empties the buffer before
 * calling searchChannel, so a digit typed after that starts a new number.
 */
package com.welvetro.access.comman;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Collects the digits typed on the remote and shows them in the channel-changer text. The number
 * is handed to {@link #searchChannel(int)} when OK is pressed, when MAX_LENGTH_CHANNEL_NUMBER
 * digits are in, or CHANNEL_NUMBER_INPUT_DELAY ms after the last digit.
 */
public abstract class SearchChannelNumberHelper {

    private final StringBuilder digits = new StringBuilder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel the posted commit;
     * a new lambda on each call would never match the one already posted.
     */
    private final Runnable commitTask = this::commit;
    private TextView mTxtChannelChanger;

    public abstract void searchChannel(int channelNumber);

    public static boolean isChannelNumberInput(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    public void setmTxtChannelChanger(TextView view) {
        mTxtChannelChanger = view;
    }

    /** Takes one digit key; returns false for any other key. */
    public boolean onDigitKey(int keyCode) {
        if (!isChannelNumberInput(keyCode)) {
            return false;
        }
        // Numpad key codes lie above the top-row ones, so the digit is the key code minus the
        // first code of its own range, e.g. KEYCODE_5 minus KEYCODE_0 gives 5.
        int digit = keyCode >= KeyEvent.KEYCODE_NUMPAD_0 ? keyCode - KeyEvent.KEYCODE_NUMPAD_0 : keyCode - KeyEvent.KEYCODE_0;
        digits.append(digit);
        if (mTxtChannelChanger != null) {
            // Any running animation is stopped and full opacity restored, so the echo shows
            // plainly even if the view was mid-fade or hidden.
            mTxtChannelChanger.animate().cancel();
            mTxtChannelChanger.setAlpha(1f);
            mTxtChannelChanger.setVisibility(View.VISIBLE);
            mTxtChannelChanger.setText(digits.toString());
        }
        // Removing the pending commit before re-posting makes the delay count from the last digit,
        // not the first.
        handler.removeCallbacks(commitTask);
        if (digits.length() >= Constants.MAX_LENGTH_CHANNEL_NUMBER) {
            commit();
        } else {
            handler.postDelayed(commitTask, Constants.CHANNEL_NUMBER_INPUT_DELAY);
        }
        return true;
    }

    /** OK key: searches at once when digits are pending. True when the key was used for that. */
    public boolean handleOKForChannelSearch() {
        if (digits.length() == 0) {
            return false;
        }
        handler.removeCallbacks(commitTask);
        commit();
        return true;
    }

    private void commit() {
        if (digits.length() == 0) {
            return;
        }
        // Leading zeros vanish in the parse, e.g. "007" searches channel 7.
        int number = Integer.parseInt(digits.toString());
        // Cleared before searchChannel runs, so the callback sees an empty buffer and a later OK
        // press returns false.
        digits.setLength(0);
        searchChannel(number);
    }
}
