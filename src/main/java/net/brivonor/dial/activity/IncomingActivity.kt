/*
 * Shows an incoming call over the lock screen, rings, and lets the user accept or reject the call
 * named by the launching intent's callId and threadId. onCreate stops the incoming-call
 * notification service, starts the ringtone, fills the UI from intent extras and starts a
 * once-a-second timer that rejects the call when its count reaches 60. Accepting passes a camera
 * and microphone permission check, then calls CallService.acceptCall and hands off to RtcActivity.
 * Rejecting, a GSM ringing event or the timer calls CallService.rejectCall. The callEnded and
 * permissionRequested flags make a cancel event wait for a pending permission dialog before the
 * screen closes.
 */
package net.brivonor.dial.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.CallService
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.eventbus.GsmEvent
import com.jalrilin.ducommcore.eventbus.IncomingActivityEvent
import com.jalrilin.ducommcore.helpers.UserNameHelper
import com.jalrilin.ducommcore.service.RtcIncomingNotificationService
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.cameraview.CameraView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import net.brivonor.dial.R
import net.brivonor.dial.helpers.PermissionManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IncomingActivity : AppCompatActivity() {
    val TAG: String = IncomingActivity::class.java.simpleName
    private var threadId: String? = null
    /**
     * Both ids go to every CallService accept or reject call; callId also filters the cancel
     * events handled in onEvent.
     */
    private var callId: String? = null
    /**
     * Assigned in playRingTone during onCreate and read by stopRingTone, so stopRingTone must not
     * run before onCreate has played it.
     */
    private lateinit var ringtone: Ringtone
    /**
     * Set only in onRequestPermissionsResult; onResume uses it to retry receiveCall after the
     * permission dialog returns.
     */
    private var permissionGranted: Boolean = false
    /**
     * True while the dialog from checkCallPermissions is pending; while set, a cancel event leaves
     * the screen open so the permission result can close it.
     */
    private var permissionRequested: Boolean = false
    /**
     * Set by a matching cancel event; the permission callbacks then finish the activity, and
     * onResume finishes when no request is pending.
     */
    private var callEnded: Boolean = false
    private var threadType: String? = null
    private var threadName: String? = null
    var callerPicUrl: String = "null"
    internal var isVideoCall = false
    /**
     * Built with the no-argument constructor while the activity is constructed, so the timer
     * runnable runs on the main thread's looper.
     */
    private val handler = Handler()
    private lateinit var phoneUtils: PhoneNumberUtil
    private var displayName: String? = null
    /**
     * Seconds counted toward auto-reject; seeded in setIncomingUI and incremented once per timer
     * tick.
     */
    private var countAutoRejectTime: Long = 0
    /**
     * Guards startTimer so the runnable is never posted twice.
     */
    private var isTimerRunning = false
    var callerName: String = ""
    var callerUsername: String = ""

    companion object {
        /**
         * The first code drives the accept flow; the second is only handled for the camera preview
         * branch of onRequestPermissionsResult.
         */
        private const val REQ_CODE_AUDIO_VIDEO_PEMISSION = 1011
        private const val REQ_CODE_AUDIO_VIDEO_PEMISSION_DEMO = 1012
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming)

        phoneUtils = PhoneNumberUtil.createInstance(this)


        //showing activity above lock screen, turning screen on and stay on during a call
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or      // Show the window above the keyguard (If the keyguard is displayed and isn't protected, make the window completely translucent).
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or        // Turn the screen on when the window is first added.
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or        // Keep the screen on as long as the window is visible.
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD         // Dismiss the keyguard when the window is added.
        )

        // Stops any RtcIncomingNotificationService that onBackPressed started for an earlier
        // hand-off of this call.
        stopRtcIncomingNotificationService()
        playRingTone()

        setIncomingUI()

        // Must follow setIncomingUI, which seeds countAutoRejectTime from the intent before the
        // first tick runs.
        startTimer()
    }

    private fun setIncomingUI() {
        val context = this

        val intent = intent

        callId = intent.getStringExtra("callId")
        threadId = intent.getStringExtra("threadId")
        threadType = intent.getStringExtra("threadType")
        threadName = intent.getStringExtra("name")

        // Elapsed seconds since currMills plus the carried timeOutCount. For example, currMills
        // 20000 ms ago and timeOutCount 15 give 20 + 15 = 35. A missing currMills defaults to now,
        // so only timeOutCount counts.
        countAutoRejectTime =
            (System.currentTimeMillis() - intent.getLongExtra("currMills", System.currentTimeMillis())) / 1000 + intent.getLongExtra(
                "timeOutCount",
                0L
            )
        Lg.d("countAutoRejectTime currentmillis calculation", "${System.currentTimeMillis()} - ${intent.getLongExtra("currMills", System.currentTimeMillis())}")
        Lg.d("countAutoRejectTime", countAutoRejectTime.toString())

        intent.getStringExtra("callees")
        Lg.d(TAG, "intent info : $intent")
        Lg.d(TAG, "intent info : $threadId")

        callerName = intent.getStringExtra("caller_name") ?: ""
        callerUsername = intent.getStringExtra("callerUsername") ?: ""
        // Empty when absent, so the branch below shows the default user drawable.
        callerPicUrl = intent.getStringExtra("caller_pic_key") ?: ""

        if (U.notEmpty(callerPicUrl)) {
            // A bare key rather than a full URL is joined onto C.DEF_BUCKET_HEAD, and the
            // resulting URL is also forwarded to RtcActivity.
            if (!U.isValidUrl(callerPicUrl)) callerPicUrl =
                U.concatForUrl(C.DEF_BUCKET_HEAD, callerPicUrl)
            Glide.with(this)
                .load(callerPicUrl)
                .apply(
                    RequestOptions.circleCropTransform()
                        .error(R.drawable.user)
                        .placeholder(R.drawable.user)
                )
                .into(findViewById<ImageView>(R.id.ivUserCallerIncoming))
        } else {
            findViewById<ImageView>(R.id.ivUserCallerIncoming).setImageResource(R.drawable.user)
        }
        // Defaults to the field's current value, false, when the extra is absent; it also sets the
        // preview visibility and the call-type label.
        isVideoCall = intent.getBooleanExtra("isVideoCall", isVideoCall)
        findViewById<FrameLayout>(R.id.flCameraPreview).visibility =
            if (isVideoCall) View.VISIBLE else View.GONE


        val databaseManager = DatabaseManager.getInstance(context)
        // An empty caller_name falls back to a database lookup by username; the result is kept in
        // the field for the notification hand-off.
        var displayName = if (U.isEmpty(callerName)) {
            UserNameHelper.getDisplayNameDb(callerUsername, databaseManager)
        } else callerName
        this.displayName = displayName
        findViewById<TextView>(R.id.tvCallerName).setText(displayName)
        findViewById<TextView>(R.id.tvCallerUsername).setText(callerUsername)
        // Only a thread type of exactly group adds the thread name on a new line under the
        // username.
        if (U.notEmpty(threadType) && threadType == "group")
            findViewById<TextView>(R.id.tvCallerUsername).append("\nGroup Call: " + threadName)
        findViewById<TextView>(R.id.tvIsVideoCall).setText(if (isVideoCall) R.string.video_call else R.string.audio_call)

        findViewById<FloatingActionButton>(R.id.fabAcceptInCall).setOnClickListener {
            receiveCall()
        }
        // Reject stops the ringtone, tells CallService and closes; accept instead goes through the
        // permission check in receiveCall.
        findViewById<FloatingActionButton>(R.id.fabRejectInCall).setOnClickListener {
            acceptOrReject(threadId, callId, false)
            finish()
        }
    }

    /**
     * Delivered on the main thread, where the view updates below must run; events for other
     * callIds are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: IncomingActivityEvent) {
        if (event.type === C.IncomingActivityEventType.CLOSE_INCOMING_ACTIVITY &&
            callId == event.callId
        ) {
            callEnded = true
            stopRingTone()
            findViewById<TextView>(R.id.tvIsVideoCall).setText("The call is canceled")
            findViewById<TextView>(R.id.tvIsVideoCall).setBackgroundColor(getResources().getColor(R.color.red))
            findViewById<FloatingActionButton>(R.id.fabAcceptInCall).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRejectInCall).visibility = View.GONE
            // With a permission dialog pending, the screen stays open in its canceled state, and
            // the permission result or error callback finishes it.
            if (!permissionRequested) {
                finish()
            }
        }
    }

    /**
     * Runs off the main thread; a ringing GSM call rejects this call and closes the screen, and
     * every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: GsmEvent) {
        Lg.d(TAG, " Event Got: " + event.type)

        if (event.type != null) {
            when (event.type) {
                "gsmRinging" -> {
                    acceptOrReject(threadId, callId, false)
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
    }

    /**
     * Stops the ringtone first in both branches; an exception from CallService is only printed,
     * and the callers still finish.
     */
    private fun acceptOrReject(threadId: String?, callId: String?, accept: Boolean) {
        stopRingTone()
        try {
            if (accept) {
                CallService.getInstance().acceptCall(threadId, callId)
                // Volume keys then adjust the system stream for the accepted call.
                setVolumeControlStream(AudioManager.STREAM_SYSTEM)
            } else {
                CallService.getInstance().rejectCall(threadId, callId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so cancel and GSM events posted while the
        // screen is stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Also runs on return from the permission dialog: once permissionGranted is set, video
        // calls start the preview and receiveCall retries the accept. A call that ended with no
        // request pending closes the screen.
        if (permissionRequested || !callEnded) {
            if (permissionGranted) {
                if (isVideoCall) {
                    try {
                        findViewById<CameraView>(R.id.cameraInCall).start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                receiveCall()
            }
        } else {
            finish()
        }

    }

    private fun startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true
            // post runs the first tick at once rather than after a second.
            handler.post(runnableTimeOutTimer)
        }
    }

    private fun stopTimer() {
        // Removing the callbacks ends the runnable, which otherwise reposts itself every second.
        handler.removeCallbacks(runnableTimeOutTimer)
        isTimerRunning = false
    }


    override fun onPause() {
        // Stops the preview started in onResume or by the demo permission branch.
        findViewById<CameraView>(R.id.cameraInCall).stop()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        stopRingTone()
        stopTimer()
        findViewById<CameraView>(R.id.cameraInCall).destroyDrawingCache()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Clears the pending flag first so a later cancel event finishes the screen directly.
        if (REQ_CODE_AUDIO_VIDEO_PEMISSION == requestCode) {
            permissionRequested = false
            // finish only schedules closing, so the grant check below still runs.
            if (callEnded) {
                finish()
            }
            // Every requested permission, CAMERA and RECORD_AUDIO, must be granted.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                permissionGranted = true
            }
        } else if (REQ_CODE_AUDIO_VIDEO_PEMISSION_DEMO == requestCode) {
            // Only the first result is checked here, then the preview starts at once.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true
                findViewById<CameraView>(R.id.cameraInCall).start()
            }
        }
    }

    //region Call Management
    private fun receiveCall() {
        // A false result stops here; after a grant, onResume calls receiveCall again.
        if (!checkCallPermissions()) return


        acceptOrReject(threadId, callId, true)
        if (U.isEmpty(callerName)) {
            // Fills callerName so RtcActivity gets a name even when the intent carried none.
            callerName = UserNameHelper.getDisplayName(callerUsername)
        }
        val intent = Intent(this, RtcActivity::class.java)
        intent.putExtra("callerUsername", callerUsername)
        intent.putExtra("threadId", threadId)
        intent.putExtra("name", threadName)
        intent.putExtra("threadType", threadType)
        intent.putExtra("callId", callId)
        intent.putExtra("call_IO", "call_IN")
        intent.putExtra("caller_name", callerName)
        intent.putExtra("isVideoCall", isVideoCall)
        intent.putExtra("caller_pic_key", callerPicUrl)
        startActivity(intent)
        // Finishing leads to onDestroy, which stops the auto-reject timer before it can reject the
        // accepted call.
        finish()
    }

    private fun checkCallPermissions(): Boolean {
        // Each pair holds a permission and the rationale text shown for it.
        val permissionMap: MutableList<Pair<String, String>> =
            ArrayList()
        permissionMap.add(
            Pair.create(
                Manifest.permission.CAMERA,
                "camera to capture your video"
            )
        )
        permissionMap.add(
            Pair.create(
                Manifest.permission.RECORD_AUDIO,
                "audio-recorder to send your voice"
            )
        )
        // Uses the accept request code, so the result arrives in the first branch of
        // onRequestPermissionsResult. onSuccess marks the request pending; onError clears it and
        // closes the screen if the call was canceled meanwhile.
        return PermissionManager.requestMultiPermissionWithDialogCallback(
            this, permissionMap,
            REQ_CODE_AUDIO_VIDEO_PEMISSION, object : GenericCallbacks {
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
    //endregion


    //region Timer

    private val runnableTimeOutTimer: Runnable = object : Runnable {
        override fun run() {
            // Starting from 35, the check fails at 35 through 59, and the tick that sees 60, about
            // 25 seconds later, rejects and finishes.
            if (countAutoRejectTime >= 60) {
                acceptOrReject(threadId, callId, false)
                finish()
            }
            countAutoRejectTime++
            handler.postDelayed(this, 1000)
        }
    }
    //endregion


    private fun checkVideoPermissionsForDemoCamera(): Boolean {
        val permissionMap: MutableList<Pair<String, String>> =
            ArrayList()
        permissionMap.add(
            Pair.create(
                Manifest.permission.CAMERA,
                "camera to capture your video"
            )
        )
        permissionMap.add(
            Pair.create(
                Manifest.permission.RECORD_AUDIO,
                "audio-recorder to send your voice"
            )
        )
        // Returns the PermissionManager result without a dialog callback, so permissionRequested
        // is never set here.
        return PermissionManager.requestMultiPermission(
            this,
            permissionMap,
            REQ_CODE_AUDIO_VIDEO_PEMISSION
        )
    }

    //region Ringtone
    private fun playRingTone() {
        // A stored preference URI takes priority; an empty preference, or an exception while
        // parsing or loading it, falls back to the device default.
        val ringtoneUricString = P.getRingtoneSettingsPref(this)
        if (U.notEmpty(ringtoneUricString)) {
            Lg.d(TAG, "Ringtone: $ringtoneUricString")
            ringtone = try {
                val ringtoneURI = Uri.parse(ringtoneUricString)
                RingtoneManager.getRingtone(
                    applicationContext,
                    ringtoneURI
                )
            } catch (e: Exception) {
                Lg.d(TAG, "exception got: $e")
                getDefaultRingtone()
            }
        } else {
            Lg.d(TAG, "Ringtone: empty :$ringtoneUricString")
            ringtone = getDefaultRingtone()
        }
        ringtone.play()
    }

    private fun getDefaultRingtone(): Ringtone {
        // Falls back to the default alarm sound when no default ringtone URI is set.
        var defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        if (defaultNotificationUri == null) {
            defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        }
        return RingtoneManager.getRingtone(applicationContext, defaultNotificationUri)
    }

    private fun stopRingTone() {
        // The isPlaying check lets reject, cancel and onDestroy all call this without stopping
        // twice.
        if (ringtone.isPlaying) {
            ringtone.stop()
        }
    }
    //endregion


    private fun startRtcIncomingNotificationService() {
        // Silences this screen before the service takes over the call.
        stopRingTone()
        ContextCompat.startForegroundService(
            this,
            Intent(this, RtcIncomingNotificationService::class.java).apply {
                putExtra("inputExtra", "Incoming call from  \nphone: ")
                // Copies every extra of the launching intent; the lines below then overwrite
                // selected keys.
                putExtras(intent)
                putExtra("callId", callId)
                putExtra("username", callerUsername)
                putExtra("fromNotification", false)
                putExtra("InOrOut", "sipIncoming")
                putExtra("displayName", displayName)
                putExtra("caller_name", callerName)
                // timeOutCount and currMills are the keys setIncomingUI reads, so a screen
                // relaunched with them continues the count. For example, 35 plus 10 seconds in the
                // notification gives 45.
                putExtra("timeOutCount", countAutoRejectTime)
                putExtra("currMills", System.currentTimeMillis())
            }
        )
        finish()
    }

    private fun stopRtcIncomingNotificationService() {
        stopService(Intent(this, RtcIncomingNotificationService::class.java))
    }

    public override fun onBackPressed() {
        Lg.d(TAG, "Incoming")
        // Back hands the call to the notification service instead of rejecting it, and the screen
        // closes with the call still unanswered.
        startRtcIncomingNotificationService()
        super.onBackPressed()
        finish()
    }
}
