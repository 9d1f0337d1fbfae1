/*
 * Bridges a payment web page and the app: the page reads the payment request from the BKashPayment
 * object and reports its outcome back, which is turned into one success or error call on the
 * listener. Methods marked with @JavascriptInterface are callable from the page's JavaScript once
 * an instance is added to a WebView. They run on the WebView's bridge thread, not the UI thread.
 */
package net.brivonor.dial.paymentgateway;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.jalrilin.ducommcore.utils.D;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.U;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    private Context mContext;
    private PaymentGatewayWebViewActivity.Companion.BKashListener callback;
    private BKashPayment bKashPayment;

    /**
     * Instantiate the interface and set the context
     */
    public JavaScriptInterface(Context c, BKashPayment bKashPayment,
            PaymentGatewayWebViewActivity.Companion.BKashListener bKashListener) {
        mContext = c;
        callback = bKashListener;
        this.bKashPayment = bKashPayment;
    }

    /**
     * Return the payment request to the web page
     */
    @JavascriptInterface
    public String getPayRequest() {
        // The page pulls the request body as a string instead of having it pushed in.
        return bKashPayment.getJoStr();
    }

    @JavascriptInterface
    public void notifyStatus(boolean success, String result) {
        // With no listener, the page's report is dropped.
        if (callback == null) {
            return;
        }

        // On failure, result is expected to be a JSON object whose statusText is read first and
        // whose responseText holds a second JSON object with the final message.
        if (!success) {
            String errorMessage = null;
            try {
                JSONObject responseJo = new JSONObject(result);
                errorMessage = U.getStringJ(responseJo, "statusText", "bKash Payment Gateway cannot be loaded now.");
                String responseText = U.getStringJ(responseJo, "responseText", "");
                // Strips escaping so a value like {\"message\":\"x\"} parses as {"message":"x"};
                // strings of two characters or fewer are left as they are.
                if (responseText.length() > 2) {
                    responseText = responseText.replace("\\", "");
                }
                // An empty responseText throws here, so the catch reports the message taken from
                // statusText.
                JSONObject responseTextJo = new JSONObject(responseText);
                errorMessage = U.getStringJ(responseTextJo, "message",
                    "bKash Payment Gateway cannot be loaded now.");
                callback.onError(errorMessage, null);
            } catch (JSONException ex) {
                ex.printStackTrace();
                // errorMessage is still null only when result itself was not valid JSON.
                callback.onError(errorMessage == null ? "Invalid Response" : errorMessage, null);
            }
            return;
        }

        // A success report with a null or empty result is treated as an error below.
        if (result != null && !result.isEmpty()) {
            callback.onSuccess(result);
            return;
        }

        callback.onError("bKash Payment Gateway cannot be loaded now.", null);

    }

    /**
     * View Log from WebView.
     */
    @JavascriptInterface
    public void log(String log) {
        Lg.d(TAG, "WebView Called Log: " + log);
    }

    /**
     * Switch Activity.
     */
    @JavascriptInterface
    public void switchActivity() {
        D.showToastLong(mContext, "Meh!! Teka die dila? :D");
        Intent intent = new Intent(mContext, BalanceActivityDemo.class);
        // CLEAR_TOP removes any activities above an existing BalanceActivityDemo in the task, so
        // the user returns to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

}
