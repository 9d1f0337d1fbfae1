/*
 * Reacts to the boot-completed broadcast: when the app is not in the foreground, it schedules the
 * next ping through PingHelper and resets the stored GSM call state to idle.
 */
package net.brivonor.dial.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.jalrilin.ducommcore.helpers.PingHelper
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P

import net.brivonor.dial.App

class DeviceBootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "NetConnUpdateReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val isAppInBg = !App.isAppInFg // considering, App is in BG when received

        Lg.d(TAG, "onReceive -> isAppInBg = $isAppInBg, received intent = $intent")

        if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
            // A context and background state are both required; if the app is already in the
            // foreground at boot, nothing is scheduled or reset here.
            if (context != null && isAppInBg) {
                PingHelper.scheduleNextPing(context, App.isAppInFg)
                P.setGsmCallState(context, "gsmIdle")  // reset
            }
        }
    }
}
