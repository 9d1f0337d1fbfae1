/*
 * Runs a recharge screen with two ways to settle a payment: the user types a transaction id that
 * is checked through a REST call, or opens an embedded checkout page in a WebView. The payment
 * record arrives as the "bkash" intent extra. Its invoice id feeds the transaction-id request, and
 * its JSON string is handed to CheckoutWebViewClient, which pushes it into each loaded page. A
 * JavaScript bridge named "AndroidNative" reports checkout errors back. The progress dialog and
 * the back-button flag live on the companion, so they are shared by every instance of the
 * activity.
 */
package net.brivonor.dial.paymentgateway

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import kotlinx.android.synthetic.main.activity_payment_gateway_web_view.*

import net.brivonor.dial.R
import net.brivonor.dial.activity.BaseActivity
import net.brivonor.dial.activity.ZoomableImageActivity

import okhttp3.Headers

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Shows the pay-options card first, and reveals the WebView only when the user picks the gateway
 * or a request reports it is offline.
 */
class PaymentGatewayWebViewActivity : BaseActivity() {

    /**
     * Values here are static, so a second instance of the activity sees and overwrites the same
     * dialog and back flag.
     */
    companion object {
        const val TAG: String = "PaymentGatewayWebViewActivity"
        var dialog: AlertDialog? = null
        val TIME_OUT: Long = (5000).toLong()
        /**
         * Read by onBackPressed, and set back to true once a transaction-id response has been
         * handled.
         */
        var isBackEnabled: Boolean = true

        /**
         * Callback contract passed to JavaScriptInterface; onError may get a null or empty
         * message, which the activity then replaces with a default text.
         */
        interface BKashListener {
            fun onSuccess(joResponse: String)
            fun onError(message: String?, exception: java.lang.Exception? = null)
        }
    }

    /**
     * Fallback kept when the launching intent has no "bkash" extra, so onCreate leaves this field
     * non-null.
     */
    var bKashPayment: BKashPayment? = BKashPayment("", 0, 0, null, null, null)

    /**
     * Hides the WebView and progress bar and wires three click paths: the help image, the
     * transaction-id check, and opening the gateway.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_clear
            )
        )
        // AlertDialog Builder
        var builder = AlertDialog.Builder(this)
        builder.setView(R.layout.progress_dialog)
        dialog = builder.create()

        wvPaymentGateway.visibility = View.GONE
        pbWebViewBKash.visibility = View.GONE
        cardPayOptionsBKash.visibility = View.VISIBLE

        // The extra replaces the default only when present, so a missing extra keeps the
        // placeholder payment.
        val i = intent.getParcelableExtra<BKashPayment>("bkash")
        this.bKashPayment = if (i != null) {
            i
        } else {
            this.bKashPayment
        }

        tvTrxIdHowToGetBKash.setOnClickListener {
            startActivity(
                Intent(
                    this@PaymentGatewayWebViewActivity,
                    ZoomableImageActivity::class.java
                ).putExtra("_url", R.drawable.bkash_prompt)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        btnCheckTrxIdBKash.setOnClickListener {
            // Null text becomes empty, which then fails the length check below.
            val _txId = etTrxIdBKash.text?.toString() ?: ""
            // Ids shorter than five characters are rejected in place: "AB12" gets the field error,
            // while "AB123" goes on to the request.
            if (_txId.length < 5) {
                etTrxIdBKash.error = "Invalid Trx-Id"
            } else {
                if (bKashPayment != null) {
                    // Inputs are disabled before the request so the user cannot resubmit or open
                    // the gateway while it is pending; the response handler re-enables them.
                    enableUI(false)
                    callTrxIdUpdateAPI(
                        this@PaymentGatewayWebViewActivity,
                        this.bKashPayment!!.invoiceId,
                        _txId
                    )
                } else {
                    D.showToastLong(
                        this@PaymentGatewayWebViewActivity,
                        "Invalid transaction information"
                    )
                    finish()
                }
            }
        }

        // Collapses the options card and switches to the embedded checkout.
        clPayGwHolderBKash.setOnClickListener {
            U.collapse(cardPayOptionsBKash)
            loadPaymentGateway(this@PaymentGatewayWebViewActivity)
        }
    }

    /**
     * Called with no argument, it re-enables every control.
     */
    private fun enableUI(toEnable: Boolean = true) {
        btnCheckTrxIdBKash.isEnabled = toEnable
        tilTrxIdBKash.isEnabled = toEnable
        etTrxIdBKash.isEnabled = toEnable
        tvTrxIdHowToGetBKash.isEnabled = toEnable
        // The holder gets both isEnabled and isClickable set, so neither state allows a tap while
        // disabled.
        clPayGwHolderBKash.isEnabled = toEnable
        clPayGwHolderBKash.isClickable = toEnable
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun loadPaymentGateway(context: Context) {
        if (wvPaymentGateway.visibility != View.VISIBLE) {
            wvPaymentGateway.visibility = View.VISIBLE
        }

        wvPaymentGateway.settings.javaScriptEnabled = true
        wvPaymentGateway.isClickable = true
        wvPaymentGateway.settings.domStorageEnabled = true
        // No-cache mode plus a cleared cache makes each opening fetch the checkout content fresh.
        wvPaymentGateway.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wvPaymentGateway.clearCache(true)

        wvPaymentGateway.settings.allowFileAccessFromFileURLs = false
        // checkout.html, a file page, posts the payment request to the checkout's own origin, so
        // universal access stays on. File access is off; file:///android_asset still loads.
        wvPaymentGateway.settings.allowUniversalAccessFromFileURLs = true
        wvPaymentGateway.settings.allowFileAccess = false
        // turn on debugging for debuggable builds
        WebView.setWebContentsDebuggingEnabled(
            0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        )

        //Set the Checkout Call back event listener to receive feed back from WebView
        wvPaymentGateway.addJavascriptInterface(
            JavaScriptInterface(
                this,
                bKashPayment,
                object :
                    BKashListener {
                    override fun onSuccess(joResponse: String) {
                        Lg.d(TAG, "joResponse: $joResponse")
                    }

                    override fun onError(message: String?, exception: Exception?) {
                        Lg.e(TAG, "payment onError: $message", exception)
                        var msg = message
                        // An empty or null error message falls back to the fixed gateway text, so
                        // the failure dialog never shows a blank body.
                        if (msg.isNullOrEmpty()) {
                            msg = "bKash Payment Gateway cannot be loaded now."
                        }
                        Lg.d(TAG, "Msg: $msg")
                        //Active Dialog Request to Failed
                        Intent().apply {
                            action = "net.brivonor.dial.activity.DialogActivity.OPEN"
                            putExtra("dialogTitle", "Recharge Failed")
                            putExtra("dialogMsg", msg)
                            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
                        }.also { intent ->
                            context.startActivity(intent)
                        }

                        // This screen closes right after the failure dialog is requested.
                        finish()
                    }
                }
            ), "AndroidNative"
        )

        //By Default Load the checkout.html from assets
        wvPaymentGateway.loadUrl("file:///android_asset/www/checkout.html")

        // The client takes a snapshot of the request JSON string now; a missing payment or joStr
        // is passed as an empty string.
        wvPaymentGateway.webViewClient = CheckoutWebViewClient(
            this,
            this.bKashPayment?.joStr ?: "",
            wvPaymentGateway,
            pbWebViewBKash
        )
    }

    /**
     * Sends the invoice id and typed transaction id, then updates the UI from one of two callbacks
     * depending on how the request went.
     */
    private fun callTrxIdUpdateAPI(context: Context, tId: Int, trxId: String) {
        Lg.d(TAG, "payment inside  BKASH_TRXID_STATUS_UPDATE ")

        //success_onRESTer, error_onRESTer
        val onSuccess: (statusCode: Int, response: JSONObject?, headers: Headers?) -> Unit =
            { statusCode, response, headers ->
                enableUI(true)
                pbWebViewBKash.visibility = View.GONE
                val message = U.getStringJ(response, "message", "")
                if (statusCode <= 299) {
                    Lg.d(TAG, "payment BKASH_TRXID_STATUS_UPDATE  success $message")
                    val data = U.getJSONObjectJ(response, "data")
                    val balance = U.getStringJ(data, "balance")
                    val expDate = U.getStringJ(data, "expiry")
                    // Only a balance that compares above zero leads to storing the new balance,
                    // expiry and package values and posting a BALANCE_UPDATE event; otherwise the
                    // server message, or a processing notice when it is empty, is shown instead.
                    if (U.parseDouble(balance, .0) > 0.0) {
                        P.setBalance(context, balance)
                        P.setExpiryDate(context, expDate)
                        val joPkg = U.getJSONObjectJ(data, "package")
                        P.setCurrPkgName(context, U.getStringJ(joPkg, "name"))
                        P.setCurrPkgId(context, U.getIntJ(joPkg, "id"))
                        P.setCurrPkgRpm(context, U.getStringJ(joPkg, "rpm"))
                        EventBus.getDefault().post(SipEvent(C.SipEventType.BALANCE_UPDATE))
                        D.showToastLong(
                            context,
                            "Congratulations!\nNew Balance: $balance BDT\nNew Expiration Date: $expDate"
                        )
                    } else {
                        Lg.d(TAG, "payment BKASH_TRXID_STATUS_UPDATE   $message")
                        D.showToastLong(
                            context, if (message.isEmpty()) {
                                "Transaction is being processed."
                            } else {
                                message
                            }
                        )
                    }
                    // The screen closes after any accepted response, whether or not the balance
                    // changed.
                    finish()
                } else {
                    // On a rejected status the screen stays open with inputs re-enabled, so
                    // another id can be tried.
                    Lg.d(TAG, "payment BKASH_TRXID_STATUS_UPDATE  error $message")
                    D.showToastLong(
                        context, if (message.isEmpty()) {
                            "Invalid transaction information"
                        } else {
                            message
                        }
                    )
                }
                setDialog(false)
                isBackEnabled = true
            }
        // Rester's network callback: true as the request starts, false when offline.
        val onFailure: (connected: Boolean) -> Unit = { connected ->
            enableUI(!connected)
            pbWebViewBKash.visibility = if (connected) {
                View.VISIBLE
            } else {
                View.GONE
            }
            if (!connected && wvPaymentGateway.visibility != View.VISIBLE) {
                wvPaymentGateway.visibility = View.VISIBLE
            }
        }

        Rester.execute(
            context, Rester.API.BKASH_TRXID_STATUS_UPDATE, arrayOf(tId, trxId),
            Rester.ResterPack(
                context, onSuccess, onFailure
            )
        )
    }

    /**
     * Back presses are swallowed while isBackEnabled is false.
     */
    override fun onBackPressed() {
        if (isBackEnabled) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the shared reference is dropped, so the companion does
        // not keep a dialog tied to this destroyed activity.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    /**
     * Showing is skipped when the dialog is already up; the == false comparison also skips it when
     * the dialog is null.
     */
    private fun setDialog(show: Boolean) {
        if (!show)
            dialog?.dismiss()
        else {
            if (dialog?.isShowing == false) {
                dialog?.show()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_payment_gateway_web_view
    }

    override fun getDisplayHomeAsUpEnabled(): Boolean {
        return true
    }

    override fun getPageTitle(): String {
        return "Dial - Recharge Account"
    }


    //Used to Send the payment info to the checkout.html
    private class CheckoutWebViewClient(
        val activity: Activity,
        val requestJsonString: String,
        val webView: WebView,
        val pbWebViewBKash: ProgressBar
    ) :
        WebViewClient() {

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // the default implementation cancels the load
            super.onReceivedSslError(view, handler, error)
        }

        /**
         * Only the terms-and-conditions link is handed to an external viewer and reported as
         * handled; every other URL goes to the default handling.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.url
            return if (url != null && url.toString()
                    .startsWith("https://www.bkash.com/terms-and-conditions")
            ) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                activity.startActivity(browserIntent)
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        /**
         * The progress bar appears on every page start and is hidden again in onPageFinished.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Lg.d(TAG, "Loading: $url")
            pbWebViewBKash.visibility = View.VISIBLE
        }

        /**
         * Runs after every page load, not only the first, so the request is re-sent and the pay
         * button re-clicked on each page, including the success page.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            Lg.d(TAG, "Loaded: $url")
            val request = try {
                // The string is parsed as any JSON value and wrapped, so '{"amount":"100"}'
                // becomes {"paymentRequest":{"amount":"100"}} before being placed into the script
                // call.
                JSONObject().put("paymentRequest", JSONTokener(requestJsonString).nextValue())
            } catch (e: JSONException) {
                Lg.d(TAG, "Invalid payment request: ${e.message}")
                null
            }
            // When parsing fails, the reconfigure call is skipped but the pay button is still
            // clicked.
            if (request != null) {
                webView.evaluateJavascript("callReconfigure($request)", null)
            }
            webView.loadUrl("javascript:clickPayButton()")
            pbWebViewBKash.visibility = View.GONE
            // The success page is matched case-insensitively; the activity then closes 1.5 seconds
            // later unless it is already finishing.
            if (url != null && url.startsWith("file:///android_asset/www/checkoutSuccess.html", true)) {
                // The no-argument Handler posts to the current thread's looper, which here is the
                // main thread running the page callback.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        if (!activity.isFinishing) {
                            activity.finish()
                        }
                    }
                }, 1500)
            }
        }
    }

}
