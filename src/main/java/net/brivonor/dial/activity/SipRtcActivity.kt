/*
 * Runs the in-call screen for one SIP audio call, placed from this device or answered here, and
 * keeps it in step with call events posted on EventBus. onCreate reads the call details from the
 * launching intent. When the screen is reopened from the notification, it reads them instead
 * through P getters named after the values that startStickyNotificationService hands to P setters.
 * onStart registers for events and starts the outgoing or incoming flow, which passes a permission
 * check before DuLinphone places or accepts the call. SipEvent handlers move sipCallState between
 * outgoing, running and idle, start a per-second talk-time timer on connect and close the screen
 * on end. A second per-second runnable samples the app's traffic counters to total data use and
 * set a signal-quality icon, and talk time plus data are written to call history once per call id.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.text.Editable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.GsmEvent
import com.jalrilin.ducommcore.eventbus.SipEvent
import com.jalrilin.ducommcore.helpers.CallHistoryDatabaseHelper
import com.jalrilin.ducommcore.helpers.LocationServiceHelper
import com.jalrilin.ducommcore.helpers.SipHelper
import com.jalrilin.ducommcore.service.SipRtcNotificationService
import com.jalrilin.ducommcore.sip.DuLinphone
import com.jalrilin.ducommcore.sip.S
import com.jalrilin.ducommcore.sip.SipStatus
import com.jalrilin.ducommcore.sip.service.LinphoneService
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.lang.reflect.Field
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_sip_rtc.*

import net.brivonor.dial.R
import net.brivonor.dial.helpers.PermissionManager
import net.brivonor.dial.helpers.ThreadHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pl.bclogic.pulsator4droid.library.PulsatorLayout

/**
 * All call state lives in plain fields shared by lifecycle callbacks, the EventBus handlers and
 * two runnables on the main-thread handler. The String fields start as the literal text "null"
 * rather than a Kotlin null.
 */
@Suppress("DEPRECATION")
class SipRtcActivity : BaseActivity() {
    /**
     * Set when the call is running, either on CALL_CONNECTED or when restoring a "sipRunning"
     * notification state. onPause uses it to decide whether to start the notification service, and
     * onResume uses it to restore the connected UI.
     */
    private var isConnected = false
    /**
     * Makes sure the incoming accept flow starts once, either from onCreate (if the bus is already
     * registered) or from onStart on first registration.
     */
    private var isIncomingInit = false
    /**
     * Guards startTimer. Posting runnableTimer twice would leave two chains running, each adding a
     * second every second.
     */
    private var isTimerRunning = false
    /**
     * Created in configProximitySensor during onCreate. Being lateinit, acquire and release must
     * not run before that.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Tracks whether this activity acquired wakeLock, so acquire and release each take effect once
     * per pair of calls.
     */
    private var isProximityEnabled = false
    private var isPaused = false
    private lateinit var phoneUtils: PhoneNumberUtil
    /**
     * Controls the dial-pad bottom sheet. It is assigned in onCreate before any listener can use
     * it with !!.
     */
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    private var isDialPadOn = false
    private var mPulsator: PulsatorLayout? = null
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * "outgoing" or "sipIncoming" selects the flow in onCreate and the call_IO label in
     * updateTalkTimeAndData. Any other value matches neither branch.
     */
    private var inOrOutCallStatus = "null"
    private var username = ""
    private var fromNotification = false
    private var callId = "null"
    /**
     * Number handed to DuLinphone.callTo for outgoing calls. It is set only in onCreate's
     * "outgoing" branch when not opened from the notification.
     */
    private var destinationPhoneNo = "null"
    /**
     * Short random id written as the callId of the new history row before the SIP call id exists.
     * It is later paired with the real id through storeOutgoingRefIdWithCallIdInDb.
     */
    private var referenceIdForOutCall = "null"
    private var displayName = "null"
    /**
     * Reset in onResume and checked in startStickyNotificationService, which finishes the activity
     * when it is true.
     */
    private var isBackPressed = false
    /**
     * Takes the values "sipIdle", "sipOutgoing", "sipConnecting" and "sipRunning". It is handed on
     * when the notification service starts and matched again in onCreate's fromNotification
     * branch.
     */
    private var sipCallState = "sipIdle"
    /**
     * Trails talkTime by one, because the timer assigns it before incrementing. stopTimer resets
     * talkTime but keeps duration, so duration is what gets recorded.
     */
    var duration: Long = 0L //Call duration in second
    var talkTime: Long = 0L //Call duration in second
    /**
     * 14,400,000 ms is four hours. It is passed to acquire as the longest time the proximity wake
     * lock can stay held.
     */
    private val WAKE_LOCK_TIMEOUT = 14400000
    /**
     * Last call id written by updateTalkTimeAndData. A second call with the same id returns early,
     * so hangUp, CALL_END and onDestroy produce one talk-time update per call.
     */
    private var callIdCache = "null"
    /**
     * Previous counter samples in bytes. A zero means no sample yet, so the first tick adds no
     * delta and reports zero speed.
     */
    private var previousTotalData = 0L // bytes
    private var previousDataSent = 0L // bytes
    private var previousDataReceived = 0L // bytes
    /**
     * Bytes moved by the app's uid while this screen runs, summed from per-second deltas. Recorded
     * with the talk time.
     */
    private var totalDataUsesInSingleCall = 0L // bytes
    /**
     * Sum of the per-second speeds since the last quality check. networkObserver divides it by 20
     * and then clears it.
     */
    private var totalNetSpeedOfTenSecond = 0f // KBps
    private var currentNetSpeed = 0f // KBps
    /**
     * Counts sampling ticks from 0 to 20. A quality check runs when it reads 0 or 20.
     */
    private var simulcastTimeInterVal = 0 // interval time in Second
    private var simulcastLevel = 0
    /**
     * Shows the current talkTime in the status text, then advances it, and reposts itself every
     * 1000 ms until stopTimer removes it from handler.
     */
    private var runnableTimer = object : Runnable {
        override fun run() {
            val formattedTalkTime = U.getTalkTimeInString(talkTime)
            runOnUiThread {
                tvConnectionStatusSip?.text = formattedTalkTime
            }
            // Post-increment: with talkTime 5, duration becomes 5 and talkTime becomes 6, so after
            // three ticks from zero duration is 2 and talkTime is 3.
            duration = talkTime++
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Posted once at the end of onCreate and removed only in onDestroy, so traffic is sampled
     * every second for the whole life of the screen.
     */
    private var runnableNetChecker = object : Runnable {
        override fun run() {
            networkObserver()
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * The no-argument Handler binds to the looper of the constructing thread. The activity is
     * constructed on the main thread, so both runnables run there.
     */
    val handler: Handler = Handler()

    companion object {
        private val TAG = SipRtcActivity::class.java.simpleName
    }

    override fun getEntryAnimId(): Int {
        return R.anim.fade_in
    }

    override fun getExitAnimId(): Int {
        return R.anim.fade_out
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_sip_rtc
    }

    /**
     * phoneUtils must exist before any SipHelper or U call that takes it, and
     * configProximitySensor must create wakeLock before anything can acquire it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phoneUtils = PhoneNumberUtil.createInstance(this)
        configProximitySensor()
        // The synthetic bottom_sheet view is cast to LinearLayout so the behavior can be attached
        // to it.
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet as LinearLayout)

        // The dial field only receives digits from the on-screen pad, so the system keyboard is
        // kept hidden at start.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, focusing the field no longer opens the soft keyboard. Older
            // versions only make the text selectable.
            tvPhoneDial.showSoftInputOnFocus = false
        } else {
            tvPhoneDial.setTextIsSelectable(true)
        }

        mPulsator = findViewById(R.id.pulsatorSip)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        sheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })


        // True when the notification service relaunched this screen for a call that is already in
        // progress.
        fromNotification = intent.getBooleanExtra("fromNotification", false)
        if (fromNotification) {
            // The screen now shows the call again, so the foreground notification service is
            // stopped before the stored state is read.
            stopService()
            inOrOutCallStatus = P.getSipInOrOutWhenNotificationStarted(this)
            callId = P.getCallIdWhenNotificationStarted(this)
            username = P.getUsernameWhenNotificationStarted(this)
            sipCallState = P.getSipConnectionStatusWhenNotificationStarted(this)
            displayName = SipHelper.getShowAbleName(phoneUtils, username)
            tvUserNameOutCallSip.text = displayName
            val nowMillis = System.currentTimeMillis()
            // Snapshot time and talk time taken when the notification service started. They are
            // used to rebuild the elapsed call time.
            val lastRecordedMillis = P.getSystmCurrWhenNotificationStarted(this,nowMillis)
            val lastRecordedTime = P.getDurationWhenNotificationStarted(this, 0L)
            // Restores the status line for the state that was current when the notification
            // started. "sipIdle" and any other value leave the UI untouched.
            when (sipCallState) {
                "sipOutgoing" -> {
                    tvConnectionStatusSip.text = getString(R.string.outgoing)
                    if(!isConnected){
                        // The pulsing animation marks a call that is still dialing. CALL_CONNECTED
                        // and onResume stop it once connected.
                        mPulsator?.start()
                    }
                }
                "sipConnecting" -> {
                    tvConnectionStatusSip.text = getString(R.string.connecting)
                }
                "sipRunning" -> {
                    // Talk time resumes from the snapshot plus the whole seconds spent away.
                    // Example: saved at 1,000,000 ms with 30 s, reopened at 1,045,500 ms gives 45
                    // + 30 = 75 s.
                    talkTime = ((nowMillis - lastRecordedMillis) / 1000) + lastRecordedTime
                    Lg.d(TAG, "talkTime $talkTime ,currentMillis $nowMillis, lastRecordedMillis $lastRecordedMillis lastRecordedTime $lastRecordedTime")
                    startTimer()
                    isConnected = true
                }
            }
        } else {
            // A fresh launch takes the direction and remote user from the intent. A missing extra
            // becomes an empty string, which matches neither branch below.
            inOrOutCallStatus = intent.getStringExtra("sipInOrOut") ?: ""
            intent.getStringExtra("displayName")
            username = intent.getStringExtra("username") ?: ""
            displayName = SipHelper.getShowAbleName(phoneUtils, username)
        }
        // Sets up direction-specific state. The outgoing call itself is placed later, in onStart,
        // once the EventBus subscription exists.
        when (inOrOutCallStatus) {
            "outgoing" -> if (!fromNotification) {
                // A number that SipHelper accepts is converted to local form before dialing.
                // Anything else, such as a SIP user name, is dialed as given.
                destinationPhoneNo = if (SipHelper.isSipNumberIsValid(phoneUtils, username)) {
                    U.parseToLocalNumber(phoneUtils, username)
                } else {
                    username
                }
                mPulsator?.start()
            }
            "sipIncoming" -> {
                // The caller's name is shown in both the fresh and the notification case.
                tvUserNameOutCallSip.text = SipHelper.getShowAbleName(phoneUtils, username)
                if (!fromNotification) {
                    // Marks the answered call as connecting, so a notification started before
                    // CALL_CONNECTED restores "sipConnecting".
                    sipCallState = "sipConnecting"
                    callId = intent.getStringExtra("callId") ?: ""
                    // The accept flow only starts if events can already be received. Otherwise
                    // onStart starts it after registering, using isIncomingInit to run it once.
                    if (EventBus.getDefault().isRegistered(this)) {
                        isIncomingInit = true
                        sipIncomingRequest(callId)
                    } else {
                        isIncomingInit = false
                    }
                }
            }
        }
        configProfileData()
        dialPadKey()
        controlButtonListener()
        // Starts the traffic sampler. Its first tick runs a quality check right away.
        handler.post(runnableNetChecker)
    }

    /**
     * Registration happens once per instance. The first registration also starts the call flow, so
     * events such as CALL_CONNECTED find a subscriber.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            // Incoming call not yet accepted in onCreate: read the call id again and run the
            // accept flow now.
            if (!isIncomingInit && inOrOutCallStatus.equals("sipIncoming") && !fromNotification) {
                callId = intent.getStringExtra("callId") ?: ""
                sipIncomingRequest(callId)
                isIncomingInit = true
            } else if (!fromNotification) {
                // Any other fresh launch takes the outgoing path with destinationPhoneNo as
                // resolved in onCreate.
                sipOutGoingRequest(destinationPhoneNo)
            }
            Lg.d(TAG, "Event Registered")
        } else {
            Lg.d(TAG, "Event already Registered")
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the posting thread never blocks
     * and UI work here runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: SipEvent) {
        Lg.d(TAG, " Event Got: " + event.type)
        event.type?.let {
            when (it) {
                C.SipEventType.REG_STATE -> {
                    val state = event.regState
                    S.registrationState = state
                }
                // Only the status text changes here. The call id is stored from the progress or
                // early-media events that follow.
                C.SipEventType.OUTGOING_INIT -> {
                    val call = event.linphoneCall
                    val callLog = call.callLog
                    val callId = callLog.callId
                    Lg.d(TAG, "OutGoingInit CallId: $callId")
                    runOnUiThread {
                        tvConnectionStatusSip.text = getString(R.string.dialing)
                    }
                    sipCallState = "sipOutgoing"
                }
                C.SipEventType.OUTGOING_PROGRESS -> {
                    val call = event.linphoneCall
                    val callLog = call.callLog
                    val callId = callLog.callId
                    Lg.d(TAG, "OutGoingProgress CallId: $callId")
                    // Both OUTGOING_PROGRESS and OUTGOING_EARLYMEDIA store the real call id and
                    // pair it with the reference id of the history row. A call that reports both
                    // writes the same pair twice.
                    this.callId = callId
                    sipCallState = "sipOutgoing"
                    storeOutgoingRefIdWithCallIdInDb(referenceIdForOutCall, this.callId)
                }
                C.SipEventType.OUTGOING_EARLYMEDIA -> {
                    val call = event.linphoneCall
                    val callLog = call.callLog
                    val callId = callLog.callId
                    Lg.d(TAG, "OutGoingEarlyMedia CallId: $callId")
                    this.callId = callId
                    sipCallState = "sipOutgoing"
                    storeOutgoingRefIdWithCallIdInDb(referenceIdForOutCall, this.callId)
                }
                C.SipEventType.OUTGOING_RINGING -> {
                    runOnUiThread {
                        tvConnectionStatusSip.text = getString(R.string.ringing)
                    }
                }
                C.SipEventType.CALL_CONNECTED -> {
                    val call = event.linphoneCall
                    val callLog = call.callLog
                    val callId = callLog.callId
                    Lg.d(TAG, "CallConnected : $callId")
                    // Events for another call are ignored. When no id is known yet, the first
                    // connected call is taken as this one.
                    if (U.isEmpty(this.callId) || this.callId == callId) {
                        isConnected = true
                        runOnUiThread {
                            tvConnectionStatusSip.text = getString(R.string.connected)
                        }
                        startTimer()
                        sipCallState = "sipRunning"
                        DuLinphone.toggleMicro(false)
                        // Stops the dialing animation once the call is live.
                        if (mPulsator != null) {
                            if (mPulsator!!.isStarted) {
                                runOnUiThread {
                                    mPulsator!!.stop()
                                }
                            }
                        }
                    } else {
                        return
                    }
                }
                C.SipEventType.CALL_END -> {
                    val call = event.linphoneCall
                    val callLog = call.callLog
                    val callId = callLog.callId
                    Lg.d(TAG, "Call Connected: CallId: $callId")
                    // Only the tracked call, or any call when no id is known, ends this screen.
                    if (U.isEmpty(this.callId) || this.callId == callId) {
                        stopTimer()
                        // The talk time is recorded before finish. The later write from onDestroy
                        // then stops at the callIdCache check.
                        updateTalkTimeAndData(callId, duration, totalDataUsesInSingleCall)
                        runOnUiThread {
                            tvConnectionStatusSip.text = getString(R.string.disconnected)
                        }
                        sipCallState = "sipIdle"
                        isConnected = false
                        Lg.d(TAG, "C.SipEventType.CALL_END")
                        finish()
                    } else {
                        return
                    }
                }
                C.SipEventType.CALL_RELEASED -> {
                    val call = event.linphoneCall
                    // Skips the release of an unrelated call. For this call the screen finishes,
                    // and onDestroy stops the timer and records talk time.
                    if (!U.isEmpty(this.callId) && this.callId != call.callLog.callId) {
                        return
                    } else {
                        runOnUiThread {
                            tvConnectionStatusSip.text = getString(R.string.disconnected)
                        }
                        sipCallState = "sipIdle"
                        isConnected = false
                        Lg.d(TAG, "C.SipEventType.CALL_RELEASED")
                        finish()
                    }
                }
                C.SipEventType.CLOSE_DIAL_ACTIVITY -> {
                    Lg.d(TAG, "C.SipEventType.CLOSE_DIAL_ACTIVITY")
                    finish()
                }
                else -> {
                }
            }
        }
    }

    /**
     * BACKGROUND delivery is off the main thread, so hang-up and finish are moved to the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: GsmEvent) {
        Lg.d(TAG, " Event Got: " + event.type)
        event.type?.let {
            when (it) {
                "gsmIdle" -> {

                }
                "gsmOutgoing" -> {

                }
                "gsmRinging" -> {

                }
                "gsmRunning" -> {
                    // A cellular call going active ends the SIP call and closes this screen. The
                    // other GSM states are ignored.
                    runOnUiThread {
                        hangUp()
                        finish()
                    }
                }
            }
        }
    }


    /**
     * Posts the first tick at once, so the status text switches to the formatted time without
     * waiting a second.
     */
    private fun startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true
            handler.post(runnableTimer)
        }

    }

    /**
     * Removing the callbacks stops the chain. talkTime is zeroed, but duration keeps the last
     * value for recording.
     */
    private fun stopTimer() {
        handler.removeCallbacks(runnableTimer)
        talkTime = 0L
        isTimerRunning = false
    }

    /**
     * While a call is connecting or running, the proximity wake lock lets the sensor control the
     * screen.
     */
    private fun sipCallConnectingUiShow() {
        acquireProximitySensor()
    }

    /**
     * Backing out keeps the call alive in the foreground notification service and plays the fade
     * transition on exit.
     */
    override fun onBackPressed() {
        Lg.d(TAG, "onBackPressed")
        startStickyNotificationService()
        super.onBackPressed()
        overridePendingTransition(getEntryAnimId(), getExitAnimId())
        finish()
    }

    /**
     * The timer stops first so that duration is final. The record is written before
     * DuLinphone.hangUp, so the CALL_END that follows for the same id is skipped by callIdCache.
     */
    private fun hangUp() {
        stopTimer()
        updateTalkTimeAndData(callId, duration, totalDataUsesInSingleCall)
        DuLinphone.hangUp()
    }

    /**
     * On an accept error the screen closes, because no call is left to show.
     */
    private fun acceptCall() {
        DuLinphone.acceptCall(object : GenericCallbacks {
            override fun onSuccess(vararg args: Any?) {
                Lg.d(TAG, "Call Accepted successfully")
            }

            override fun onError(error: String?) {
                Lg.e(TAG, "Call accept error linphoneManager is empty")
                finish()
            }
        })
    }

    /**
     * Tones are played locally and sent on the call only when S.sipStatus equals SipStatus.OK.
     * Otherwise a key press only updates the display.
     */
    private fun sendDTMF(c: Char) {
        val sipStatus = S.sipStatus
        when (sipStatus) {
            SipStatus.OK -> {
                DuLinphone.getLC().playDtmf(c, 1);
                DuLinphone.getLC().sendDtmf(c)
            }
            else -> {
            }
        }
    }

    /**
     * The wake-lock level starts at 32 and is replaced by the reflected
     * PROXIMITY_SCREEN_OFF_WAKE_LOCK field when the lookup succeeds. Any Throwable from the lookup
     * keeps 32.
     */
    private fun configProximitySensor() {
        val field: Field
        var proximityScreenOffWakeLock = 32
        try {
            field = PowerManager::class.java.javaClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK")
            proximityScreenOffWakeLock = field.getInt(null)
        } catch (ignore: Throwable) {
        }
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // localClassName serves as the wake-lock tag.
        wakeLock = pm.newWakeLock(proximityScreenOffWakeLock, localClassName)
    }

    /**
     * Acquires only when this activity has not already done so and the lock is free. The timeout
     * bounds how long it can stay held.
     */
    private fun acquireProximitySensor() {
        if (!isProximityEnabled) {
            if (!wakeLock.isHeld) {
                isProximityEnabled = true
                wakeLock.acquire(WAKE_LOCK_TIMEOUT.toLong())
            }
        }
    }

    /**
     * Releases only a lock this activity acquired that is still held. Once the timeout has
     * expired, isHeld is false and the flag stays set.
     */
    private fun releaseProximitySensor() {
        if (isProximityEnabled) {
            if (wakeLock.isHeld) {
                isProximityEnabled = false
                wakeLock.release()
            }
        }
    }


    /**
     * Leaving the screen frees the proximity lock. A connected call is handed to the foreground
     * notification service along with a snapshot of its state.
     */
    override fun onPause() {
        super.onPause()
        Lg.d(TAG, "onPause")
        releaseProximitySensor()
        isPaused = true
        if (isConnected) {
            startStickyNotificationService()
        }

    }

    /**
     * Returning to the screen reacquires the proximity lock and, for a connected call, restores
     * the connected UI and the timer. startTimer does nothing if the timer already runs.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        isBackPressed = false
        acquireProximitySensor()
        if (isConnected) {
            runOnUiThread {
                tvConnectionStatusSip.text = getString(R.string.connected)
            }
            startTimer()
            sipCallState = "sipRunning"
            DuLinphone.toggleMicro(false)
            if (mPulsator != null) {
                if (mPulsator!!.isStarted) {
                    runOnUiThread {
                        mPulsator!!.stop()
                    }
                }
            }
        }
    }

    /**
     * Stops both runnables so none fire after destruction, writes talk time (a no-op if this call
     * id was already recorded), and unregisters from the bus.
     */
    override fun onDestroy() {
        super.onDestroy()
        Lg.d(TAG, "onDestroy")
        stopTimer()
        handler.removeCallbacks(runnableNetChecker)
        updateTalkTimeAndData(callId, duration, totalDataUsesInSingleCall)
        EventBus.getDefault().unregister(this)
        releaseProximitySensor()
    }


    /**
     * Each key appends its character to the display and sends the matching DTMF tone.
     */
    private fun dialPadKey() {
        ll1Dial.setOnClickListener {
            tvPhoneDial.append("1")
            sendDTMF('1')
        }
        ll2Dial.setOnClickListener {
            tvPhoneDial.append("2")
            sendDTMF('2')
        }
        ll3Dial.setOnClickListener {
            tvPhoneDial.append("3")
            sendDTMF('3')
        }
        ll4Dial.setOnClickListener {
            tvPhoneDial.append("4")
            sendDTMF('4')
        }
        ll5Dial.setOnClickListener {
            tvPhoneDial.append("5")
            sendDTMF('5')
        }
        ll6Dial.setOnClickListener {
            tvPhoneDial.append("6")
            sendDTMF('6')
        }
        ll7Dial.setOnClickListener {
            tvPhoneDial.append("7")
            sendDTMF('7')
        }
        ll8Dial.setOnClickListener {
            tvPhoneDial.append("8")
            sendDTMF('8')
        }
        ll9Dial.setOnClickListener {
            tvPhoneDial.append("9")
            sendDTMF('9')
        }
        ll0Dial.setOnClickListener {
            tvPhoneDial.append("0")
            sendDTMF('0')
        }
        // Long-pressing 0 adds "+" for international numbers without sending a tone. Returning
        // true consumes the press.
        ll0Dial.setOnLongClickListener {
            tvPhoneDial.append("+")
            true
        }
        tvHashDial.setOnClickListener {
            tvPhoneDial.append("#")
            sendDTMF('#')
        }
        tvStarDial.setOnClickListener {
            tvPhoneDial.append("*")
            sendDTMF('*')
        }
    }

    /**
     * Wires the dial pad, mic, speaker and hang-up controls. The core handle lc is read once here,
     * so the mic and speaker clicks do nothing if it was null at setup.
     */
    private fun controlButtonListener() {
        ivBackSpaceDial.setOnClickListener {
            val dialingNum = tvPhoneDial.text.toString()
            if (U.notEmpty(dialingNum)) {
                // Drops the last character, for example "123" becomes "12". An empty field is left
                // alone.
                tvPhoneDial.text = Editable.Factory.getInstance().newEditable(dialingNum.substring(0, dialingNum.length - 1))
            }
        }
        ivBackSpaceDial.setOnLongClickListener {
            backSpaceLongClick()
        }

        ivCloseDialPad.setOnClickListener {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        // Every tap expands the sheet. isDialPadOn only toggles.
        dialPadEnableBtn.setOnClickListener {
            isDialPadOn = !isDialPadOn
            sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        }
        // Restore mic and speaker button states when reopened from the notification
        val lc = DuLinphone.getLcIfManagerNotDestroyedOrNull()
        if (fromNotification && lc!=null ) {
            if (DuLinphone.getLC().isMicMuted) {
                ivMicMuteSip.setImageResource(R.drawable.ic_mic_off_white_24dp)
                ivMicMuteSip.setBackgroundResource(R.color.transparent)
            } else {
                ivMicMuteSip.setImageResource(R.drawable.ic_mic)
                ivMicMuteSip.setBackgroundResource(R.drawable.circle_white)
            }
            if (DuLinphone.getLC().isSpeakerEnabled) {
                ivSpeakerSip.setImageResource(R.drawable.ic_speaker)
                ivSpeakerSip.setBackgroundResource(R.color.transparent)
            } else {
                ivSpeakerSip.setImageResource(R.drawable.ic_volume_full)
                ivSpeakerSip.setBackgroundResource(R.drawable.circle_white)
            }
        }

        // The icon follows the mute state read back after the toggle, not the requested one.
        ivMicMuteSip.setOnClickListener {
            Lg.d(TAG, "mic button pressed and lc: $lc")
            lc?.let { lc ->
                val isMuted = lc.isMicMuted
                lc.muteMic(!isMuted)
                if (lc.isMicMuted) {
                    ivMicMuteSip.setImageResource(R.drawable.ic_mic_off_white_24dp)
                    ivMicMuteSip.setBackgroundResource(R.color.transparent)
                    Lg.d(TAG, "Mic is muted")
                } else {
                    ivMicMuteSip.setImageResource(R.drawable.ic_mic)
                    ivMicMuteSip.setBackgroundResource(R.drawable.circle_white)
                    Lg.d(TAG, "Mic is un muted")
                }
            }
        }

        // Same pattern as mic: toggle, then set the icon from the state read back.
        ivSpeakerSip.setOnClickListener {
            Lg.d(TAG, "speaker button pressed and lc: $lc")
            lc?.let {
                Lg.d(TAG, "Lc not null")
                Lg.d(TAG, "is speakerEnabled: ${lc.isSpeakerEnabled}")
                val isSpeakerEnable = lc.isSpeakerEnabled
                lc.enableSpeaker(!isSpeakerEnable)
                if (lc.isSpeakerEnabled) {
                    ivSpeakerSip.setImageResource(R.drawable.ic_speaker)
                    ivSpeakerSip.setBackgroundResource(R.color.transparent)
                    Lg.d(TAG, "SpeakerIs Enabled")
                } else {
                    ivSpeakerSip.setImageResource(R.drawable.ic_volume_full)
                    ivSpeakerSip.setBackgroundResource(R.drawable.circle_white)
                    Lg.d(TAG, "SpeakerIs not enabled")
                }
            }
        }
        // Ends the call, stops any notification service and closes the screen.
        fabDisconnectRtc.setOnClickListener {
            hangUp()
            stopService()
            finish()
        }

        sendDtmfSenderStatusIcon(P.getDtmfEnabledStatus(this))
    }

    /**
     * Clears the whole field. Returning true consumes the long press so no click follows.
     */
    private fun backSpaceLongClick(): Boolean {
        if (U.notEmpty(tvPhoneDial.text.toString())) {
            tvPhoneDial.text = Editable.Factory.getInstance().newEditable("")
        }
        return true
    }


    /**
     * Asks for audio and fine location under request code 101 (outgoing) or 120 (incoming). If
     * requestMultiPermission returns true, the call proceeds at once. Otherwise
     * onRequestPermissionsResult continues under the same code, and the listener passed in
     * finishes the activity when its dialog is clicked.
     */
    private fun checkMicrophonePermission(phone: String, callStatus: String) {
        val permissions = ArrayList<Pair<String, String>>()
        permissions.add(Pair.create(Manifest.permission.RECORD_AUDIO, "audio-recorder to send your voice"))
        permissions.add(Pair.create(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_permission_str)))

        when (callStatus) {
            "outGoingCall" -> {
                if (PermissionManager.requestMultiPermission(this, permissions, 101, DialogInterface.OnClickListener { _, _ -> finish() })) {
                    sipOutGoingInit(phone)
                } else {
                    return
                }
            }
            "incomingCall" -> {
                if (PermissionManager.requestMultiPermission(this, permissions, 120, DialogInterface.OnClickListener { _, _ -> finish() })) {
                    sipIncomingInit()
                } else {
                    return
                }
            }
            else -> {
                Lg.e(TAG, "Call Status Unknown")
            }
        }
    }

    /**
     * The UI shows the callee before permissions are checked. The phone argument is only passed
     * through to sipOutGoingInit.
     */
    private fun sipOutGoingRequest(phone: String) {
        outGoingCallUIUpdate(phone)
        checkMicrophonePermission(phone, "outGoingCall")
    }

    private fun sipIncomingRequest(phone: String) {
        checkMicrophonePermission(phone, "incomingCall")
    }

    /**
     * Order: speaker off, accept, mark the history row as received, then take the proximity lock.
     */
    private fun sipIncomingInit() {
        turnSpeakerPhoneOffUseDefault()
        acceptCall()
        updateReceivedCallInDatabase(callId)
        sipCallConnectingUiShow()
    }

    /**
     * The call is placed only when LinphoneService reports ready. Otherwise a toast is shown and
     * the screen stays open.
     */
    private fun sipOutGoingInit(phone: String) {
        if (LinphoneService.isReady()) {
            turnSpeakerPhoneOffUseDefault()
            sipAudioCall(phone)
            storeOutgoingCallInCallHistoryDb(phone)
            // The last known location is fetched and passed on with each outgoing call.
            LocationServiceHelper.getLastLocationAndSend(this, this, mFusedLocationClient, false)
        } else {
            D.showToastShort(this, getString(R.string.not_ready_yet))
        }
    }

    private fun turnSpeakerPhoneOffUseDefault() {
        DuLinphone.toggleSpeaker(false)
    }

    private fun sipAudioCall(phone: String) {
        DuLinphone.callTo(phone, false)
    }

    private fun outGoingCallUIUpdate(phone: String) {
        runOnUiThread {
            sipCallConnectingUiShow()
            tvUserNameOutCallSip.text = SipHelper.getShowAbleName(phoneUtils, phone)
        }
    }


    /**
     * Loads the contact image for username into the round avatar and the backdrop. A value that is
     * not a full URL is joined to C.DEF_BUCKET_HEAD first, and an empty one leaves the default
     * icon.
     */
    private fun configProfileData() {
        var threadImageUrl: String? = ThreadHelper.getRealThreadImage(username, "null")
        val profileImage = ivCallerOutCall
        val backDropImage = ivUserBackDropOutCall
        if (U.notEmpty(threadImageUrl)) {
            if (!U.isValidUrl(threadImageUrl)) {
                threadImageUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, threadImageUrl!!)
            }
            setImageOnView(threadImageUrl, profileImage, R.drawable.ic_user_100dp, true)
            setImageOnView(threadImageUrl, backDropImage, R.drawable.ic_user_100dp, false)
        } else {
            profileImage.setImageResource(R.drawable.ic_user_100dp)
            backDropImage.setImageResource(R.drawable.ic_user_100dp)
        }
    }

    /**
     * isGranted ends up false if any entry was denied. An empty result, as from a cancelled
     * request, also finishes the screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Lg.d(TAG, "onRequestPermissionsResult: ")
        var isGranted = true
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                Lg.d(TAG, "Read  isGranted: $result")
            } else {
                isGranted = false
            }
        }
        when (requestCode) {
            101 -> {
                // Request 101 continues the outgoing call with the number stored in onCreate.
                if (grantResults.isNotEmpty() && isGranted && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sipOutGoingInit(destinationPhoneNo)
                } else {
                    finish()
                }
            }
            120 -> {
                if (grantResults.isNotEmpty() && isGranted && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sipIncomingInit()
                } else {
                    finish()
                }
            }
        }
    }

    private fun readWhichPermissionGranted(permission: String, grantResult: Int) {
        val isGranted = grantResult == PackageManager.PERMISSION_GRANTED
        Lg.d(TAG, "$permission Read  isGranted: $isGranted")
    }


    /**
     * Inserts an outgoing history row keyed by a fresh reference id, because the SIP call id is
     * not known until OUTGOING_PROGRESS or EARLYMEDIA. A JSONException skips the insert.
     */
    private fun storeOutgoingCallInCallHistoryDb(dialNum: String) {
        try {
            var formattedNum = dialNum
            if (SipHelper.isSipNumberIsValid(phoneUtils, dialNum)) {
                formattedNum = U.parsePhoneNumberForOii(phoneUtils, dialNum)
            }
            Lg.d(TAG, "Formatted number: $formattedNum")
            val jsonArray = JSONArray()
            jsonArray.put(formattedNum)
            val jsonObj = JSONObject()
            jsonObj.put("callType", "sipCall")
            jsonObj.put("status", "outGoingCall")
            // The value from U.randomString(5) is kept in referenceIdForOutCall so later updates
            // can find this row.
            referenceIdForOutCall = U.randomString(5)
            jsonObj.put("callId", referenceIdForOutCall)
            jsonObj.put("threadId", "")
            jsonObj.put("threadType", "sipAudio")
            jsonObj.put("name", "null")
            jsonObj.put("username", formattedNum)
            jsonObj.put("users_str", jsonArray.toString())
            jsonObj.put("isVideoCall", false)
            CallHistoryDatabaseHelper.AsyncCallHistoryDatabaseInsert().execute(DatabaseManager.getInstance(this), jsonObj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes talk time in seconds and data used in bytes for callId, at most once per distinct id
     * in a row.
     */
    private fun updateTalkTimeAndData(callId: String, duration: Long, totalDataUsesInSingleCall: Long) {

        if (callIdCache == callId) {
            Lg.d(TAG, "Call Already Ended")
            return
        }
        callIdCache = callId
        val jsonObj = JSONObject()
        try {
            jsonObj.put("callId", callId)
            // Outgoing rows are looked up by referenceId, which falls back to the random reference
            // id when callId passes U.isEmpty. Incoming rows carry call_IN only.
            when (inOrOutCallStatus) {
                "outgoing" -> {
                    jsonObj.put("call_IO", "call_OUT")
                    if (U.isEmpty(callId)) {
                        jsonObj.put("referenceId", referenceIdForOutCall)
                    } else {
                        jsonObj.put("referenceId", callId)
                    }
                }
                "sipIncoming" -> jsonObj.put("call_IO", "call_IN")
            }
            jsonObj.put("talkTime", duration)
            jsonObj.put("dataUsed", totalDataUsesInSingleCall)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        CallHistoryDatabaseHelper.AsyncTalkTimeUpdateInDatabase().execute(DatabaseManager.getInstance(this), jsonObj)
    }


    /**
     * Marks the incoming history row for callId as received, through an async task.
     */
    private fun updateReceivedCallInDatabase(callId: String) {
        val jsonObj = JSONObject()
        try {
            jsonObj.put("callId", callId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        CallHistoryDatabaseHelper.AsyncCallReceivedUpdateDatabase().execute(DatabaseManager.getInstance(this), jsonObj)
    }


    /**
     * Pairs the random reference id with the real SIP call id in the history table.
     */
    private fun storeOutgoingRefIdWithCallIdInDb(referenceId: String, callId: String) {
        try {
            val jsonObj = JSONObject()
            jsonObj.put("callId", callId)
            jsonObj.put("referenceId", referenceId)
            CallHistoryDatabaseHelper.AsyncUpdateRefIdWithCallIdInDb().execute(DatabaseManager.getInstance(this), jsonObj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Stores the call state through P setters before starting the service. On reopening,
     * onCreate's fromNotification branch reads the matching getters to restore the direction, id,
     * state and elapsed time.
     */
    private fun startStickyNotificationService() {
        val nowMillis = System.currentTimeMillis()
        Lg.d(TAG, "start foreground service millis $nowMillis")
        val intent = Intent(this, SipRtcNotificationService::class.java)
        intent.putExtra("username", username)
        intent.putExtra("displayName", displayName)
        P.setUsernameWhenNotificationStarted(this, username)
        P.setSipInOrOutWhenNotificationStarted(this, inOrOutCallStatus)
        P.setCallIdWhenNotificationStarted(this, callId)
        P.setSystmCurrWhenNotificationStarted(this, nowMillis)
        P.setDurationWhenNotificationStarted(this, talkTime)
        P.setSipConnectionStatusWhenNotificationStarted(this, sipCallState)
        // ContextCompat uses startForegroundService from Oreo on and startService before that.
        ContextCompat.startForegroundService(this, intent)
        if (isBackPressed) {
            finish()
        }
    }

    private fun stopService() {
        Lg.d(TAG, "Stop SipRtcNotificationService")
        stopService(Intent(this, SipRtcNotificationService::class.java))
    }

    /**
     * The avatar is circle-cropped. The backdrop uses the full image with disk caching of all
     * variants. Both show the given drawable while loading and on error.
     */
    private fun setImageOnView(url: String?, callImageView: ImageView, drawable: Int, isCircleSet: Boolean) {
        if (isCircleSet == true) {
            Glide.with(this)
                    .load(url)
                    .apply(RequestOptions.circleCropTransform().error(drawable).placeholder(drawable))
                    .into(callImageView)
        } else {
            Glide.with(this).load(url)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).error(drawable).placeholder(drawable)).into(callImageView)
        }
    }

    private fun networkObserver() {
        bandWidthMeasure()
        // Quality is judged on the first tick, while the counter is still 0, and then whenever it
        // reaches 20. Between two checks the per-second speeds are summed and the sum is divided
        // by 20. For example, a sum of 6,000 KBps gives 300 KBps, which is MODERATE.
        if (simulcastTimeInterVal == 20 || simulcastTimeInterVal == 0) {
            simulcastTimeInterVal = 0
            var dataSpeed = totalNetSpeedOfTenSecond / 20 // KBps
            // On the first tick the sum is still zero, so the current one-second speed is used
            // instead. That is also zero before a second sample exists, which gives POOR.
            if (totalNetSpeedOfTenSecond <= 0) {
                dataSpeed = currentNetSpeed
            }
            val quality = checkConnectionQuality(dataSpeed)
            updateSignalStrengthInUi(quality)
            Lg.d(TAG, "Data Details Quality:$quality")
            totalNetSpeedOfTenSecond = 0f
        }
        simulcastTimeInterVal++
    }


    /**
     * TrafficStats counts bytes for the whole app uid, not only this call. Deltas between
     * one-second samples give both the data total and the speed.
     */
    private fun bandWidthMeasure() {
        val uid = applicationInfo.uid
        val download = TrafficStats.getUidRxBytes(uid) // bytes
        val upload = TrafficStats.getUidTxBytes(uid) // bytes
        val totalData = download + upload
        Lg.d(TAG, "Data Details downloaded: " + download + "KB" + " uploaded: " + upload + "KB " + "Total: " + totalData)
        // Skipped on the first sample, so the bytes counted before the screen opened are not
        // added.
        if (previousTotalData > 0) {
            totalDataUsesInSingleCall += totalData - previousTotalData
        }
        previousTotalData = totalData
        var downloadSpeed = 0f // KBps

        if (previousDataReceived > 0) {
            // Example: 5,000,000 bytes, then 5,300,000 a second later, gives 300 KBps.
            downloadSpeed = (download - previousDataReceived) / 1000f // KBps in 1sec
        }
        previousDataReceived = download
        var uploadSpeed = 0f

        if (previousDataSent > 0) {
            uploadSpeed = (upload - previousDataSent) / 1000f // KBps in 1second
        }
        previousDataSent = upload
        currentNetSpeed = downloadSpeed + uploadSpeed // KBps
        totalNetSpeedOfTenSecond += currentNetSpeed
        Lg.d(TAG, "Data Details Speed upload speed: " + uploadSpeed + "KBps download speed: " + downloadSpeed + "KBps Current speed: " + currentNetSpeed)
    }

    /**
     * Bands: below 150 KBps is POOR, below 550 MODERATE, below 2000 GOOD, and above 2000
     * EXCELLENT.
     */
    private fun checkConnectionQuality(downSpeed: Float): ConnectionQuality? {
        var connectionQuality: ConnectionQuality? = ConnectionQuality.UNKNOWN
        if (downSpeed < 150.00) {
            connectionQuality = ConnectionQuality.POOR
        } else if (downSpeed < 550.00) {
            connectionQuality = ConnectionQuality.MODERATE
        } else if (downSpeed < 2000.00) {
            connectionQuality = ConnectionQuality.GOOD
        } else if (downSpeed > 2000.00) {
            connectionQuality = ConnectionQuality.EXCELLENT
        }
        return connectionQuality
    }

    enum class ConnectionQuality {
        POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN
    }

    /**
     * Maps the quality to the signal icon. UNKNOWN and null both show the unknown icon.
     */
    private fun updateSignalStrengthInUi(connectionQuality: ConnectionQuality?) {
        runOnUiThread {
            when (connectionQuality) {
                ConnectionQuality.EXCELLENT -> {
                    ivSimulcastRequestSipRtcBtn.setImageResource(R.drawable.ic_signal_excellent_24dp)
                }
                ConnectionQuality.GOOD -> {
                    ivSimulcastRequestSipRtcBtn.setImageResource(R.drawable.ic_signal_good_24dp)
                }
                ConnectionQuality.MODERATE -> {
                    ivSimulcastRequestSipRtcBtn.setImageResource(R.drawable.ic_signal_moderate_24dp)
                }
                ConnectionQuality.POOR -> {
                    ivSimulcastRequestSipRtcBtn.setImageResource(R.drawable.ic_signal_poor_24dp)
                }
                ConnectionQuality.UNKNOWN -> {
                    ivSimulcastRequestSipRtcBtn.setImageResource(R.drawable.ic_signal_unknown_24dp)
                }
                else -> {
                    ivSimulcastRequestSipRtcBtn.setImageResource(R.drawable.ic_signal_unknown_24dp)
                }
            }
        }
    }

    private fun sendDtmfSenderStatusIcon(isDtmfEnabled: Boolean) {
    }

}
