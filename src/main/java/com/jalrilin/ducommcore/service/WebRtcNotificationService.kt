/*
 * Each start command rebuilds the notification and calls startForeground with it under the same
 * id, so a second start only updates the text. Subclasses override just the activity class name
 * and the notification id, which also serves as the PendingIntent request code.
 */
package com.jalrilin.ducommcore.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jalrilin.ducommcore.R
import com.jalrilin.ducommcore.utils.NotificationUtils

/**
 * Foreground notification of a WebRTC voice call running in the background. Tapping it reopens
 * the call screen with "fromNotification", which restores the call from the saved state.
 */
open class WebRtcNotificationService : Service() {
    protected open val callScreen = "net.brivonor.dial.activity.RtcActivity"
    // Ids 1 and 3 belong to the incoming-call services.
    protected open val notificationId = 2

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives an empty text.
        val displayName = intent?.getStringExtra("displayName") ?: ""
        startForeground(notificationId, createNotification(displayName))
        // The system does not recreate the service after a kill.
        return Service.START_NOT_STICKY
    }

    private fun createNotification(displayName: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = resources.getString(R.string.noti_channel_chat_and_call_title)
            // Required before posting on CHANNEL_ID on Android 8 and later; creating an existing
            // channel again does no harm.
            NotificationUtils.createNotificationChannel(this, CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
        }
        val notificationIntent = Intent().setClassName(this, callScreen)
        // SINGLE_TOP reuses the call screen if it is already on top instead of stacking another.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        notificationIntent.putExtra("fromNotification", true)
        // Distinct request codes, 2 here and 4 in the SIP subclass, keep the two pending intents
        // apart; FLAG_UPDATE_CURRENT refreshes the extras.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Ongoing Call")
                .setContentText(displayName)
                .setSmallIcon(R.drawable.app_dark)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private const val CHANNEL_ID = "ForegroundServiceChannel"
    }
}
