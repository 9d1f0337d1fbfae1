/*
 * Shows the incoming SIP call screen: it wakes the display over the lock screen, stops the
 * incoming-call notification service, shows the caller, plays a ringtone and starts a timer that
 * closes the screen after about 60 seconds. Reject hangs up through DuLinphone and closes the
 * screen. Accept first checks the RECORD_AUDIO permission and then opens SipRtcActivity only when
 * S.sipStatus is OK. Between onStart and onStop the activity is subscribed to EventBus, so an end
 * or release of this callId, a FAILED status or a ringing GSM call closes it. The flags
 * permissionRequested, permissionGranted and callEnded hold the state across the permission
 * dialog, so that onResume and onRequestPermissionsResult can accept the call or finish once the
 * dialog is gone.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.eventbus.GsmEvent
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.helpers.UserNameHelper
import com.jalrilin.ducommcore.service.SipIncomingNotificationService
import com.jalrilin.ducommcore.sip.DuLinphone
import com.jalrilin.ducommcore.sip.S
import com.jalrilin.ducommcore.sip.SipStatus
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import net.brivonor.dial.R
import net.brivonor.dial.helpers.PermissionManager
import net.brivonor.dial.helpers.ThreadHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.linphone.core.LinphoneCore

class SipIncomingActivity : AppCompatActivity() {

    val TAG: String = SipIncomingActivity::class.java.simpleName
    /**
     * Compared with each SIP event's call log id, so that end and release events for other calls
     * are ignored.
     */
    private var callId: String? = null
    /**
     * Holds the number after U.parsePhoneNumberForOii; this form is what SipRtcActivity and the
     * notification service receive.
     */
    private var username: String? = null
    private var threadName: String? = null
    private var displayName: String? = null
    private lateinit var phoneUtils: PhoneNumberUtil

    /**
     * Set only when the audio permission result is granted; onResume then calls acceptCall again.
     */
    private var permissionGranted: Boolean = false
    /**
     * Set true by the permission helper's onSuccess callback and cleared by onError or by the
     * permission result; while it is true, an ended call leaves the screen open so the pending
     * result still has a live activity.
     */
    private var permissionRequested: Boolean = false
    /**
     * Set when this call ends; it stops onResume from accepting and lets the screen finish once no
     * permission request is pending.
     */
    private var callEnded: Boolean = false

    // ringtone and timer related
    private lateinit var ringtone: Ringtone
    /**
     * Counts one tick per second of ringing; read only by runnableTimer.
     */
    private var countTime: Long = 0
    private var isTimerRunning: Boolean = false
    /**
     * Created while the activity is constructed on the main thread, so each posted tick runs
     * there.
     */
    private val handler: Handler = Handler()
    /**
     * Runs right away and then once a second: the runs see countTime as 0, 1, …, 60, so finish()
     * comes on the 61st run, about 60 seconds after the start. Posting goes on until onDestroy
     * calls stopTimer.
     */
    private var runnableTimer: Runnable = object : Runnable {
        override fun run() {
            if (countTime >= 60) {
                finish()
            }
            countTime++
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sip_incoming)
        // Must be set before the username parsing below and before getShowAbleName, because
        // phoneUtils is lateinit.
        phoneUtils = PhoneNumberUtil.createInstance(this)

        // turn screen on and show over the lock screen
        this.window.addFlags(
            LayoutParams.FLAG_TURN_SCREEN_ON or
                    LayoutParams.FLAG_KEEP_SCREEN_ON or
                    LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        intent.getBooleanExtra("fromNotification", false)
        this.callId = intent.getStringExtra("callId")
        // A missing extra is parsed as an empty string, so username holds the parsed result rather
        // than null.
        this.username = U.parsePhoneNumberForOii(
            phoneUtils,
            intent.getStringExtra("username") ?: ""
        )
        getShowAbleName(username + "")

        // Stops SipIncomingNotificationService, the foreground service that onBackPressed starts
        // with this call's details, because this screen now shows the call.
        stopService()

        startTimerForTerminateIncomingCall()
        setIncomingUI()
        // Assigns the lateinit ringtone; stopRingTone, which runs on CALL_END and in onDestroy,
        // needs this assignment to have happened.
        playRingTone()
    }

    /**
     * MAIN_ORDERED queues delivery onto the main thread, so the view changes below already run on
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: SipEvent) {
        Lg.d(TAG, " Event Got: ${ev.type}")
        when (ev.type) {
            // Stores the new registration state in S and closes the screen when S.sipStatus reads
            // FAILED.
            C.SipEventType.REG_STATE -> {
                val regState: LinphoneCore.RegistrationState = ev.regState
                S.registrationState = regState
                when (S.sipStatus) {
                    SipStatus.FAILED -> finish()
                    else -> {}
                }
            }
            C.SipEventType.CALL_END -> {
                Lg.d(TAG, "Call End got")
                // Marks the screen as canceled and hides both buttons, so the user can't accept a
                // call that has already ended.
                if (this.callId == ev.linphoneCall.callLog.callId) {
                    stopRingTone()
                    runOnUiThread {
                        findViewById<TextView>(R.id.tvIsVideoCall).text = "The call is canceled"
                        findViewById<TextView>(R.id.tvIsVideoCall).setBackgroundColor(resources.getColor(R.color.red))
                        findViewById<FloatingActionButton>(R.id.fabAcceptInCall).visibility = View.GONE
                        findViewById<FloatingActionButton>(R.id.fabRejectInCall).visibility = View.GONE
                    }
                    callEnded = true
                    // While a permission dialog is pending, the screen stays open and finishing is
                    // left to onRequestPermissionsResult, onError or onResume.
                    if (!permissionRequested) {
                        finish()
                        Lg.d(TAG, "Call End finish()")
                    }
                }
            }

            C.SipEventType.CALL_RELEASED -> {
                Lg.d(TAG, "Call Released")
                // Finishes for this call only, and only when no permission request is pending.
                if (this.callId == ev.linphoneCall.callLog.callId && !permissionRequested) {
                    finish()
                    Lg.d(TAG, "Call Release finish()")
                }
            }
            else -> {}
        }
    }

    /**
     * BACKGROUND mode never delivers on the main thread. A ringing GSM call hangs up the SIP call
     * and closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(ev: GsmEvent) {
        Lg.d(TAG, " Event Got: ${ev.type}")
        when (ev.type) {
            "gsmRinging" -> {
                rejectCall()
                finish()
            }

            "gsmOutgoing" -> {

            }

            "gsmRunning" -> {

            }

            "gsmIdle" -> {

            }
        }
    }

    private fun setIncomingUI() {
        val intent = intent
        // Reads callId and the display name again from the launch intent. The caller line shows
        // the raw username extra, while displayName adds the saved name when there is one.
        this.callId = intent.getStringExtra("callId")
        this.threadName = intent.getStringExtra("displayName")
        val username = intent.getStringExtra("username") ?: ""
        findViewById<ImageView>(R.id.ivUserCallerIncoming).setImageResource(R.drawable.user)
        this.displayName = getShowAbleName(username)
        findViewById<TextView>(R.id.tvCallerName).text = displayName
        findViewById<TextView>(R.id.tvCallerUsername).text = username
        findViewById<TextView>(R.id.tvIsVideoCall).setText(R.string.audio_call)

        findViewById<FloatingActionButton>(R.id.fabAcceptInCall).setOnClickListener { acceptCall() }
        // Rejecting hangs up and then closes the screen; nothing else follows on this screen.
        findViewById<FloatingActionButton>(R.id.fabRejectInCall).setOnClickListener {
            rejectCall()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when the same subscriber registers twice, so registration happens only
        // when the subscriber isn't registered yet.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            Lg.d(TAG, "Event Registered")
        } else {
            Lg.d(TAG, "Event not Registered")
        }
    }

    override fun onResume() {
        super.onResume()
        // Trace: accept is tapped with no permission, so the dialog opens; the result sets
        // permissionGranted, and the resume that follows calls acceptCall again, which now passes
        // the check.
        if (permissionGranted && !callEnded) {
            acceptCall()
        }
        if (!permissionRequested && callEnded) {
            finish()
        }
    }

    override fun onBackPressed() {
        Lg.d(TAG, "Incoming")
        // Hands the ringing call to the foreground notification service before the screen goes
        // away.
        startStickyNotificationService()
        super.onBackPressed()
        finish()
    }

    private fun startTimerForTerminateIncomingCall() {
        // The flag keeps a single chain of timer posts running, even if this is called more than
        // once.
        if (!isTimerRunning) {
            isTimerRunning = true
            handler.post(runnableTimer)
        }
    }

    private fun stopTimer() {
        handler.removeCallbacks(runnableTimer)
        isTimerRunning = false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart, so no events reach a stopped screen.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Removes pending timer ticks before destruction, so runnableTimer doesn't keep posting
        // after the activity is gone.
        stopTimer()
        stopRingTone()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Clears the pending flag first, so the ended-call checks elsewhere can now finish the
        // screen; a grant is acted on later, in onResume.
        if (requestCode == REQ_CODE_AUDIO_PEMISSION) {
            permissionRequested = false
            if (callEnded) {
                finish()
            }
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true
            }
        }
    }

    private fun rejectCall() {
        DuLinphone.hangUp()
    }

    private fun acceptCall() {
        // When the permission check fails, acceptCall stops here and onResume retries it after a
        // grant.
        if (!checkCallPermissions()) {
            return
        }
        // Opens SipRtcActivity only for SipStatus.OK; any other status shows a toast and closes
        // the screen.
        when (S.sipStatus) {
            SipStatus.OK -> {
                openSipRtcActivity()
            }

            else -> {
                D.showToastShort(this, "Can't established")
                finish()
            }
        }
    }

    private fun openSipRtcActivity() {
        val username: String? = intent.getStringExtra("callerUsername")
        if (U.isEmpty(intent.getStringExtra("caller_name"))) {
            UserNameHelper.getDisplayName(username)
        }
        // This local intent shadows the activity's launch intent. It carries "sipIncoming", the
        // parsed username and this callId.
        val intent = Intent(this, SipRtcActivity::class.java)
        intent.putExtra("sipInOrOut", "sipIncoming")
        intent.putExtra("username", this.username)
        intent.putExtra("callId", this.callId)
        intent.putExtra("fromNotification", false)
        startActivity(intent)
        // Closes the incoming screen so it doesn't stay under the call screen.
        finish()
    }

    /**
     * Asks for RECORD_AUDIO with a reason text, using request code 1011, which
     * onRequestPermissionsResult matches on. The callbacks update permissionRequested and finish
     * the screen if the call has already ended.
     */
    private fun checkCallPermissions(): Boolean {
        val permissionsList = ArrayList<Pair<String, String>>()
        permissionsList.add(
            Pair.create(
                Manifest.permission.RECORD_AUDIO,
                "audio-recorder to send your voice"
            )
        )
        return PermissionManager.requestMultiPermissionWithDialogCallback(
            this, permissionsList, REQ_CODE_AUDIO_PEMISSION,
            object : GenericCallbacks {
                override fun onSuccess(vararg args: Any) {
                    permissionRequested = true
                }

                override fun onError(error: String) {
                    permissionRequested = false
                    if (callEnded) {
                        finish()
                    }
                }
            })
    }

    private fun playRingTone() {
        ringtone = U.getRingTone(this)
        ringtone.play()
    }

    private fun getDefaultRingtone(): Ringtone {
        val noti =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM
            )
        return RingtoneManager.getRingtone(applicationContext, noti)
    }

    private fun stopRingTone() {
        // Stops playback only when the ringtone is still playing.
        if (ringtone.isPlaying) {
            ringtone.stop()
        }
    }

    /**
     * Looks up a saved name for the parsed number. When the lookup returns something other than
     * that number, the result is the name, a newline and the raw phoneNo; otherwise it is just
     * phoneNo. For example, a lookup giving "Front Desk" yields "Front Desk\n" followed by the
     * number.
     */
    private fun getShowAbleName(phoneNo: String?): String? {
        val oiiNo = U.parsePhoneNumberForOii(phoneUtils, phoneNo ?: "")
        var nameOfCaller: String? = ThreadHelper.getUserDisplayName(oiiNo, phoneUtils)
        if (!nameOfCaller.equals(oiiNo)) {
            nameOfCaller += "\n" + phoneNo
        } else {
            nameOfCaller = phoneNo
        }
        return nameOfCaller
    }

    private fun startStickyNotificationService() {
        // Passes callId, the parsed username and displayName, so the service can show this call
        // after the screen closes.
        val intent = Intent(this, SipIncomingNotificationService::class.java)
        intent.putExtra("callId", callId)
        intent.putExtra("username", username)
        intent.putExtra("displayName", displayName)
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopService() {
        this.stopService(Intent(this, SipIncomingNotificationService::class.java))
    }

    companion object {
        /**
         * Shared by the permission request in checkCallPermissions and the result check in
         * onRequestPermissionsResult.
         */
        private const val REQ_CODE_AUDIO_PEMISSION = 1011
    }
}
