/*
 * Handles the SMS Retriever result broadcast: it reads the status and message text, takes the
 * first six-digit run from the message and passes it to the listener. The listener must be set
 * through setListener before the broadcast arrives, otherwise the code is only logged.
 */
package net.brivonor.dial.otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrilin.ducommcore.utils.Lg;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {
    public OnSMSListener onSMSListener;

    public void setListener(OnSMSListener onSMSListener) {
        this.onSMSListener = onSMSListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Lg.d("SMSRETRIEVER", "inside it");
        // Any other action is ignored, so work only happens for the SMS Retriever result.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = null;
            // Without extras, status stays null and the check below skips all work.
            if (extras != null) {
                status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            }

            if (status != null) {
                // Any status other than SUCCESS, such as a timeout, ends here without calling the
                // listener.
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // Extract the one-time code from the message and hand it to the listener
                    String digits = extractDigits(message);
                    Lg.d("SMSRETRIEVER", "code " + digits);
                    if (null != onSMSListener) {
                        onSMSListener.onRetrieve(digits);
                    }
                }
            }
        }
    }

    /**
     * Returns the first six consecutive digits, or an empty string when there are none; for "code
     * 1234567" the result is "123456", because a longer run still matches on its first six.
     */
    public static String extractDigits(String in) {
        // Compile regex
        Pattern pattern = Pattern.compile("(\\d{6})");
        // Match regex against input
        Matcher matcher = pattern.matcher(in);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    public interface OnSMSListener {
        void onRetrieve(String code);
    }
}
