/*
 * Handles connectivity broadcasts by checking whether the network is connected and scheduling the
 * next ping only when connected with the app in the background. Every broadcast also posts a
 * NetworkUpdatedEvent carrying the connection state on the default EventBus, so subscribers hear
 * about disconnects as well as connects.
 */
package net.brivonor.dial.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.jalrilin.ducommcore.eventbus.NetworkUpdatedEvent
import com.jalrilin.ducommcore.helpers.PingHelper
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.App

import org.greenrobot.eventbus.EventBus

class NetConnUpdateReceiver : BroadcastReceiver() {
    companion object {
        // flag to track whether this receiver is registered or not:
        @JvmStatic
        var isRegistered = false

        private const val TAG = "NetConnUpdateReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val isConn = U.isNetConnected(context)

        Lg.d(
            TAG, "onReceive -> isConn=$isConn, received intent = $intent"
        )

        if (isConn && context != null && !App.isAppInFg) {
            PingHelper.scheduleNextPing(context, App.isAppInFg)
        }

        // This is posted on every broadcast, connected or not, and even when the context is null.
        EventBus.getDefault().post(
            NetworkUpdatedEvent(
                C.NetworkUpdatedEventType.NET_CONNECTION_UPDATED, isConn
            )
        )
    }
}
