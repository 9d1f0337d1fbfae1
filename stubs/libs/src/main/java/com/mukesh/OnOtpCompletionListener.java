// Stand-in for the OTP view library (android-otpview-pinview): told the code once all its boxes are filled.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
