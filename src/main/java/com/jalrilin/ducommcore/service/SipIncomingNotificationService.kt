/*
 * Foreground service for an incoming SIP call. On start it plays the ringtone and shows a
 * notification with the caller's display name. Tapping the notification opens the SIP
 * incoming-call activity with username and callId. onDestroy stops the ringtone, and
 * START_NOT_STICKY keeps the system from restarting it after it is killed.
 */
package com.jalrilin.ducommcore.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.Ringtone
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jalrilin.ducommcore.R
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.NotificationUtils
import com.jalrilin.ducommcore.utils.U

class SipIncomingNotificationService : Service() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Lg.d(TAG, "onStartCommand SipIncomingNotificationService")

        // The ringtone starts before the notification is built, and the notification itself
        // carries no sound.
        playRingTone()

        // A missing username, callId or displayName becomes an empty string, so createNotification
        // never gets null.
        val username = intent.getStringExtra("username") ?: ""
        val callId = intent.getStringExtra("callId") ?: ""

        val displayName = intent.getStringExtra("displayName") ?: ""

        // Notification id 1, while RtcIncomingNotificationService uses 3, so the two services post
        // separate notifications.
        startForeground(1, createNotification(displayName, username, callId))

        return Service.START_NOT_STICKY

    }

    override fun onDestroy() {
        stopRingTone()
        super.onDestroy()
    }

    private fun createNotification(callerDisplayName: String, username: String, callId: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same channel id as RtcIncomingNotificationService but a different title resource.
            // Channels are created only from Android O.
            val CHANNEL_ID = "ForegroundServiceChannel"
            val channelAlert = resources.getString(R.string.noti_channel_chat_and_call_title)
            NotificationUtils.createNotificationChannel(this, CHANNEL_ID, channelAlert, NotificationManager.IMPORTANCE_LOW)
        }

        var notificationText = ""
        var notificationTitle = ""
        val notificationIntent = Intent()
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        notificationIntent.action = "net.brivonor.dial.activity.SIPIncomingActivity.IN_CALL"
        notificationIntent.setPackage(packageName)
        notificationTitle = "Incoming Call"
        notificationText = callerDisplayName
        notificationIntent.putExtra("fromNotification", true)
        notificationIntent.putExtra("username", username)
        notificationIntent.putExtra("callId", callId)

        // Request code 0 with FLAG_UPDATE_CURRENT: a later notification with the same action
        // reuses the pending intent and overwrites its username and callId.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "ForegroundServiceChannel")
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.app_dark)
                .setContentIntent(pendingIntent)

        val notification = builder.build()
        notification.sound = null
        notification.vibrate = null
        // Sound and vibration are masked out of the defaults, so the notification stays silent
        // beside the ringtone.
        notification.defaults = notification.defaults and Notification.DEFAULT_SOUND.inv()
        notification.defaults = notification.defaults and Notification.DEFAULT_VIBRATE.inv()
        return notification

    }

    /**
     * Assigned only in playRingTone, which onStartCommand calls first. stopRingTone before that
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var ringtone: Ringtone
    private fun playRingTone() {
        ringtone = U.getRingTone(this)
        ringtone.play()
    }

    private fun stopRingTone() {
        // Stopped only while playing. A ringtone that has finished is left as is.
        if (ringtone.isPlaying) {
            ringtone.stop()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {

        val TAG = "SipIncomingNotificationService"
    }

}
