/*
 * Verifies a phone number with a one-time code on a full-width screen pinned to the bottom. The
 * Google SMS Retriever can fill the six-digit field from an incoming message, and a countdown
 * gates the resend button. A complete code goes to the VERIFY_OTP endpoint; on status 200 with a
 * Set-Cookie header, the cookie is saved and persisted and the user moves to the intro or
 * navigation screen. A resend calls ENTER and, when the reply reports smsSent, rebuilds the code
 * view and restarts the retriever and countdown. Network calls toggle inputs through enableUi,
 * which reads the countdown flag that waitForSms keeps.
 */
package net.brivonor.dial.otp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.gms.auth.api.phone.SmsRetriever

import kotlinx.android.synthetic.main.activity_otp.*

import net.brivonor.dial.App
import net.brivonor.dial.R
import net.brivonor.dial.activity.AppIntroActivity
import net.brivonor.dial.activity.NavigationActivity
import net.brivonor.dial.analytics.EventLogger

import okhttp3.Headers

import org.json.JSONObject

class VerificationActivity : Activity() {
    private val cookieManager = SessionCookieManager.instance
    /**
     * Holds the receiver registered by the latest successful retriever start, or null when none is
     * registered. It is unregistered before a replacement, on entering the app, and in onDestroy.
     */
    var smsBroadcastReceiver: SMSBroadcastReceiver? = null
    private var isVerifyUIOpen = false
    /**
     * True while waitForSms counts down from a positive value, so enableUi leaves the resend timer
     * button disabled until the countdown reaches zero.
     */
    private var resendCountdownRunning = false
    /**
     * A leading "+" is stripped in place before each request, so after the first request this
     * field holds the number without it.
     */
    var phoneNo = ""
    private lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, hence before setContentView
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.fab_in, R.anim.fade_out)
        setContentView(R.layout.activity_otp)
        setFinishOnTouchOutside(false)
        context = this

        phoneNo = intent.getStringExtra("phoneNo") ?: "8801234567891"
        setOTPView()
        startGoogleSmsVerification()
        // The resend timer button starts disabled and becomes usable only after the 60-second
        // countdown ends.
        waitForSms(RESEND_INTERVAL_SECS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Show the dialog-like activity at the bottom of the screen, full width
        val decorView = window.decorView
        // The decor view's params are the window's layout params, so updateViewLayout applies the
        // new gravity and width to the whole window.
        val wl = decorView.layoutParams as WindowManager.LayoutParams
        wl.gravity = Gravity.BOTTOM
        wl.width = U.getScreenWidth(this)
        windowManager.updateViewLayout(decorView, wl)
    }

    private fun startGoogleSmsVerification() {
        isVerifyUIOpen = true

        // Get an instance of SmsRetriever and start listening
        val client = SmsRetriever.getClient(this)
        // If starting fails, no receiver is registered and the user must type the code by hand.
        val task = client.startSmsRetriever()
        task.addOnSuccessListener {
            Lg.d("Task", "successful")
            // A resend starts the retriever again; the receiver of the earlier start goes.
            smsBroadcastReceiver?.let { unregisterReceiver(it) }
            smsBroadcastReceiver = SMSBroadcastReceiver()
            smsBroadcastReceiver?.onSMSListener = (object : SMSBroadcastReceiver.OnSMSListener {
                override fun onRetrieve(message: String) {
                    // Auto-retrieved text completes the OTP view, whose listener verifies it
                    // straight away, without waiting for the Verify button.
                    otp_view.setText(message)
                }
            })
            // Start listening for SMS messages
            val filter = IntentFilter()
            filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
            registerReceiver(smsBroadcastReceiver, filter)
        }
        task.addOnFailureListener {
            // Failed to start SMS listener
            D.showSnackMsg(cordLayoutVerify,
                "Failed to retrieve the OTP automatically. Please type the code."
            )
        }
    }

    private fun setOTPView() {
        //Title
        tvTitleVerify.text = "Input Dial Verification Code"

        //OTP view
        otp_view.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
        otp_view.requestFocus()
        // Captured by both the Verify click listener and the completion listener; each setOTPView
        // call (again after a resend) creates a fresh empty value and replaces the listeners.
        var typedCode = ""

        //Verify button
        btnVerify.isEnabled = false
        // Only a six-character code is submitted; Verify stays disabled until the completion
        // listener has fired once.
        btnVerify.setOnClickListener {
            if (typedCode.length == 6) verifyCode(
                typedCode
            ) else D.showSnackMsg(
                cordLayoutVerify,
                "Please type the verification code."
            )
        }
        tvInstructionOtp.text = "Please type the verification code sent to: " + phoneNo

        //Resend Button
        btnResendTimerVerify.setOnClickListener {
            // Guards against clicks that arrive while the countdown keeps the button disabled.
            if (!btnResendTimerVerify.isEnabled) return@setOnClickListener
            otp_view!!.setText(null)
            resendCode()
        }
        // Fires for both auto-filled and typed codes and submits at once when six characters
        // arrive, so pressing Verify is only a fallback.
        otp_view.setOtpCompletionListener { otp ->
            typedCode = otp
            btnVerify.isEnabled = true
            if (typedCode.length == 6) {
                verifyCode(typedCode)
            }
        }
    }

    private fun resendCode() {
        // The endpoints receive the number without "+": "+8801…" becomes "8801…".
        if (phoneNo.startsWith("+")) phoneNo = phoneNo.substring(1)
        U.hideKeyboard(this)

        // Hit Enter API to resend the code
        Rester.execute(context,
            Rester.API.ENTER, arrayOf(phoneNo),
            Rester.ResterPack(
                context,
                { st: Int, json: JSONObject?, headers: Headers? ->
                    enableUi(true)
                    // Both conditions must hold: a 200 reply whose data.smsSent is false still
                    // goes to the failure branch, and the toast then reads "Status: 200".
                    if (st == 200 && U.getBooleanJ(
                            U.getJSONObjectJ(json, "data"),
                            "smsSent"
                        )
                    ) {
                        btnResend.isEnabled = true
                        pbVerify.visibility = View.GONE
                        notify("Verification SMS sent to $phoneNo", 1)

                        // Render set otp
                        setOTPView()
                        startGoogleSmsVerification()
                        // Restarts the 60-second countdown, so another resend is blocked for a
                        // further minute.
                        waitForSms(RESEND_INTERVAL_SECS)
                    } else {
                        D.showToastLong(
                            this,
                            "Sorry, OTP cannot be resent now. Status: $st"
                        )
                        // An error notice stays expanded for 7000 ms instead of the default 3000
                        // ms.
                        notify("Failed to send verification SMS", -1, 7000L)
                    }
                },
                { aBoolean: Boolean ->
                    enableUi(!aBoolean)
                }))

    }

    fun verifyCode(code: String) {
        if (phoneNo.startsWith("+")) phoneNo = phoneNo.substring(1)

        // Verify OTP
        Rester.execute(this,
            Rester.API.VERIFY_OTP, arrayOf(phoneNo, code), Rester.ResterPack(context,
            { st: Int, json: JSONObject?, headers: Headers? ->

                enableUi(true)
                // On 200 without a Set-Cookie header, the success messages show but the user stays
                // on this screen with no further step.
                if (st == 200) {
                    notify("Account Verified", 1)
                    D.showSnackMsg(cordLayoutVerify,
                        "Account is verified. Welcome to Dial."
                    )
                    Lg.d(TAG, "Verify Api Response: $json")
                    val cookieString = headers?.get("Set-Cookie")
                    if (cookieString != null) {
                        // The cookie is stored against the server URL first, then written out so
                        // the session survives a restart.
                        cookieManager?.saveCookie(C.SERVER_URL, cookieString)
                        cookieManager?.persistCookie(App.getContext())
                        // enterIntoApp finishes this activity, so nothing after this branch should
                        // touch the views.
                        enterIntoApp(phoneNo)
                        EventLogger(context).signUpSuccess("googleSms")
                    }
                } else {
                    notify("Failed to verify", -1)
                    D.showSnackMsg(cordLayoutVerify,
                        "Failed to verify the OTP, please try again."
                    )
                    EventLogger(context).signUpFailed("googleSms")
                    // Resets the form for another try: the field is cleared, and resend and Verify
                    // are enabled again.
                    pbVerify.visibility = View.GONE
                    otp_view!!.setText(null)
                    btnResend.isEnabled = true
                    btnVerify.isEnabled = true
                }
            },
            { aBoolean: Boolean ->
                enableUi(!aBoolean)
            }))
    }

    private fun notify(msg: String, type: Int = 2, duration: Long = 3000L) {
        tvNoticeVerify.text = msg
        // -1 uses the error colour, 0 the warning colour, 1 article_title, 2 (the default)
        // colorPrimaryDark, and any other value black.
        val bg = when (type) {
            -1 -> R.color.error_color
            0 -> R.color.warning_color
            1 -> R.color.article_title
            2 -> R.color.colorPrimaryDark
            else -> R.color.black
        }
        tvNoticeVerify!!.setBackgroundResource(bg)
        U.expand(tvNoticeVerify)
        // Cancels a pending collapse so the newest notice keeps its full duration. A 3000 ms
        // notice at t=0 followed by a 7000 ms one at t=2000 collapses at t=9000, not t=3000.
        tvNoticeVerify.removeCallbacks(collapseNotice)
        tvNoticeVerify.postDelayed(collapseNotice, duration)
    }

    /**
     * A property initializer, so it exists from construction even though it is declared after
     * notify.
     */
    private val collapseNotice = Runnable { U.collapse(tvNoticeVerify) }

    private fun waitForSms(timeSec: Int) {
        // Set before the branch so enableUi sees the current state: true for 60 down to 1, false
        // at 0.
        resendCountdownRunning = timeSec > 0
        if (timeSec > 0) {
            if (btnResendTimerVerify!!.isEnabled) btnResendTimerVerify.isEnabled = false
            btnResendTimerVerify.text = String.format(
                getString(R.string.resend_code_after_seconds),
                timeSec
            )
            btnResendTimerVerify.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black_54_percent
                )
            )
        } else {
            btnResendTimerVerify.text = getString(R.string.resend_code)
            val color = ContextCompat.getColor(this, R.color.colorPrimary)
            btnResendTimerVerify.setTextColor(color)
            Lg.d(
                TAG,
                "Primary color: " + color + ", cur. color: " + btnResendTimerVerify.currentTextColor
            )

            if (!btnResendTimerVerify.isEnabled) btnResendTimerVerify.isEnabled = true
        }
        // Each tick calls itself one second later with one less. Starting at 60, the label counts
        // 60 down to 1, then the zero call restores the resend label and colour and enables the
        // button about 60 s in; the zero call's posted task does nothing.
        btnResendTimerVerify.postDelayed({
            if (timeSec > 0) waitForSms(
                timeSec - 1
            )
        }, 1000)
    }

    // Don't keep signup/verify activity running after ending verification
    private fun enterIntoApp(phoneNo: String) {
        P.setUserName(this, phoneNo)
        // The intro screen is shown only while the intro-launched preference is unset; otherwise
        // navigation opens with navigation_init set.
        if (P.getIsAppIntroLuchedOnce(this)) {
            val intent = Intent(this, NavigationActivity::class.java)
            intent.putExtra("navigation_init", true)
            // NEW_TASK with CLEAR_TASK starts the target in a fresh task, so this activity and
            // those beneath it leave the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            val intent = Intent(this, AppIntroActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        // Nulling the field after unregistering keeps onDestroy from unregistering the same
        // receiver a second time.
        if (smsBroadcastReceiver != null) unregisterReceiver(smsBroadcastReceiver)
        smsBroadcastReceiver = null
        finish()
    }

    override fun onDestroy() {
        // Unregisters whatever receiver is still held when the activity goes without entering the
        // app.
        smsBroadcastReceiver?.let { unregisterReceiver(it) }
        smsBroadcastReceiver = null
        super.onDestroy()
    }

    /**
     * Applies to all inputs at once, except that the resend timer button stays disabled while its
     * countdown runs. The progress bar is visible exactly when input is disabled.
     */
    private fun enableUi(toEnable: Boolean) {
        otp_view.isEnabled = toEnable
        btnVerify.isEnabled = toEnable
        // Re-enabling all inputs after a request must not undercut the countdown, so this button
        // also needs the countdown to have ended.
        btnResendTimerVerify.isEnabled = toEnable && !resendCountdownRunning
        btnResend.isEnabled = toEnable
        pbVerify.visibility = if (toEnable) View.GONE else View.VISIBLE
    } // enableUi

    companion object {
        private const val TAG = "VerificationActivity"
        /**
         * Seconds between a code being sent and a resend being allowed; waitForSms takes one
         * second off per tick.
         */
        private const val RESEND_INTERVAL_SECS = 60
    }
}
