/*
 * Callback contract through which OtpView hands over the code once it is fully entered.
 */
package com.welvetro.access.otp_view;

/** Called once every box of an OtpView is filled. */
public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
