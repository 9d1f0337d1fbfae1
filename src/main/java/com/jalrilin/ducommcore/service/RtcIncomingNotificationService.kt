/*
 * Foreground service for an incoming call. On start it plays a ringtone, stores callId and
 * threadId, and starts a one-second tick counter seeded from "timeOutCount". It also shows a
 * notification that opens the incoming-call activity. When the counter reaches 60, the call is
 * rejected through CallService and the service stops itself. onDestroy then stops the timer and
 * the ringtone. startTimer, stopTimer and the runnable share the counter and the isTimerRunning
 * flag.
 */
package com.jalrilin.ducommcore.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jalrilin.ducommcore.CallService
import com.jalrilin.ducommcore.R
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.NotificationUtils
import com.jalrilin.ducommcore.utils.U

class RtcIncomingNotificationService : Service() {

    /**
     * Seconds counted toward auto-reject. Seeded from the start intent: with timeOutCount 45, the
     * ticks run 45 to 60 at t=0..14 s, and the rejection fires at t=15 s.
     */
    private var countAutoRejectTime: Long = 0

    /**
     * Keeps the runnable from being posted twice when onStartCommand runs again while ticking.
     */
    private var isTimerRunning = false
    private val handler = Handler()
    // rejects the call automatically after 60 seconds
    private val runnableTimer: Runnable = object : Runnable {
        override fun run() {

            if (countAutoRejectTime >= 60) {
                // Reads the fields as they stand when the timer fires, so a later start's callId
                // and threadId are used.
                acceptOrReject(threadId, callId, false)
                // Stops the service; its onDestroy stops the timer and the ringtone.
                stopSelf()
                return
            }
            countAutoRejectTime++
            handler.postDelayed(this, 1000) // run every 1 second
        }
    }

    private fun startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true
            handler.post(runnableTimer)
        }
    }

    /**
     * Resetting the count and the flag lets a later startTimer post the runnable again.
     */
    private fun stopTimer() {
        handler.removeCallbacks(runnableTimer)
        countAutoRejectTime = 0
        isTimerRunning = false
    }


    private var callId: String? = null
    private var threadId: String? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Each start overwrites the counter, even while the timer is already running. A missing
        // extra gives 0, i.e. a full 60 seconds.
        countAutoRejectTime = intent.getLongExtra("timeOutCount", 0)
        Lg.d("countAutoRejectTime", countAutoRejectTime.toString())
        // A repeated start does not post a second runnable; only the counter above changes.
        startTimer()

        playRingTone()

        callId = intent.getStringExtra("callId")
        threadId = intent.getStringExtra("threadId")

        // Uses notification id 3. A later start with the same id replaces the shown notification.
        startForeground(3, createNotification(intent))


        return Service.START_NOT_STICKY

    }

    override fun onDestroy() {
        stopTimer()
        stopRingTone()
        super.onDestroy()
    }

    private fun createNotification(intent: Intent): Notification {
        // Channels exist only from Android O. The sound and vibration of the built notification
        // are cleared below, so the audio comes from playRingTone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "ForegroundServiceChannel"
            val channelAlert = resources.getString(R.string.noti_channel_background_service_title)
            NotificationUtils.createNotificationChannel(this, CHANNEL_ID, channelAlert, NotificationManager.IMPORTANCE_LOW)
        }

        var notificationTitle = ""
        val notificationIntent = Intent()
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notificationIntent.setPackage(packageName)
        notificationIntent.putExtra("fromNotification", true)

        val inOrOut = intent.getStringExtra("InOrOut")
        val callerName = intent.getStringExtra("displayName")
        intent.getStringExtra("caller_name")

        // Only "sipIncoming" sets an action and a title. "outgoing" and any other value leave the
        // action unset and the title empty.
        when (inOrOut) {

            "outgoing" -> {

            }

            "sipIncoming" -> {
                // set the pendingIntent action
                notificationIntent.action = "net.brivonor.dial.activity.IncomingActivity.IN_CALL"
                notificationTitle = "Incoming Call "

            }

            else -> {

            }
        }

        // Copies every extra of the start intent, such as callId, threadId and timeOutCount, so
        // the opened activity gets the same data.
        notificationIntent.putExtras(intent)
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent. FLAG_IMMUTABLE
        // stops receivers from altering it. The request code comes from U.randomNumber(5).
        val pendingIntent = PendingIntent.getActivity(this, U.randomNumber(5), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "ForegroundServiceChannel")
                .setContentTitle(notificationTitle)
                .setContentText(callerName)
                .setSmallIcon(R.drawable.app_dark)
                .setContentIntent(pendingIntent)
        val notification = builder.build()
        notification.sound = null
        notification.vibrate = null
        // Clearing the bits with an AND of the inverted mask leaves the other defaults untouched.
        notification.defaults = notification.defaults and Notification.DEFAULT_SOUND.inv()
        notification.defaults = notification.defaults and Notification.DEFAULT_VIBRATE.inv()
        return notification

    }

    /**
     * accept true accepts and false rejects. Exceptions from CallService are swallowed.
     */
    private fun acceptOrReject(threadId: String?, callId: String?, accept: Boolean) {
        // Stopped before calling CallService, so ringing ends even if the call throws.
        stopRingTone()
        try {
            if (accept) {
                CallService.getInstance().acceptCall(threadId, callId)

            } else {
                CallService.getInstance().rejectCall(threadId, callId)

            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }


    }

    /**
     * Set only by playRingTone. stopRingTone before any play would throw
     * UninitializedPropertyAccessException, so onStartCommand must run before onDestroy or
     * acceptOrReject reach it.
     */
    private lateinit var ringtone: Ringtone
    private fun playRingTone() {
        ringtone = U.getRingTone(this)
        ringtone.play()
    }

    private fun getDefaultRingtone(): Ringtone {
        // Falls back to the default alarm sound when no default ringtone URI exists.
        var soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        }
        return RingtoneManager.getRingtone(applicationContext, soundUri)
    }

    private fun stopRingTone() {
        // Checking isPlaying first means a ringtone that has already finished is not stopped
        // again.
        if (ringtone.isPlaying) {
            ringtone.stop()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {

        val TAG = "RtcIncomingNotificationService"
    }

}
