/*
 * Schedules one wake-up alarm that starts AlarmedPingService two minutes ahead, and cancels it.
 * Both methods build the PendingIntent from the same request code and service class, so
 * cancelPings matches what scheduleNextPing last set, and a new schedule replaces the pending
 * alarm instead of adding another. Nothing repeats by itself, and exceptions are only printed, so
 * callers get no sign of failure.
 */
package com.jalrilin.ducommcore.helpers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.jalrilin.ducommcore.service.AlarmedPingService
import com.jalrilin.ducommcore.utils.Lg
import java.util.Calendar

object PingHelper {
    private const val TAG: String = "PingHelper"
    private const val PING_INTERVAL_SECONDS = 120
    private const val PING_REQ_CODE = 43
    const val MAX_RETRY_COUNT: Int = 2

    @JvmStatic
    fun scheduleNextPing(context: Context, isAppInFg: Boolean) {

        try {
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for this service and overwrites its
            // is_app_fg extra with the latest value.
            val pingIntent = PendingIntent.getService(
                context, PING_REQ_CODE, Intent(
                    context,
                    AlarmedPingService::class.java
                ).putExtra("is_app_fg", isAppInFg), PendingIntent.FLAG_UPDATE_CURRENT
            )

            val calender = Calendar.getInstance()
            // Fires 120 * 1000 = 120000 ms after the current wall-clock time, which matches the
            // RTC_WAKEUP clock used below.
            calender.setTimeInMillis(calender.getTimeInMillis() + (1000 * PING_INTERVAL_SECONDS))
            Lg.e(TAG, "scheduleNextPing : time -> " + calender.timeInMillis)
            Lg.e(TAG, "scheduleNextPing : calendar -> " + calender)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(calender.timeInMillis, null),
                    pingIntent
                )
            }
            // A later set call with the same PendingIntent replaces the alarm registered above,
            // since AlarmManager keeps one alarm per matching intent; from M on it may fire while
            // the device is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calender.getTimeInMillis(), pingIntent
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calender.getTimeInMillis(), pingIntent
                )
            } else {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    calender.getTimeInMillis(), pingIntent
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun cancelPings(context: Context) {
        try {
            // Built without the is_app_fg extra; extras are ignored when PendingIntents are
            // matched, so this still finds the scheduled alarm.
            val pingIntent = PendingIntent.getService(
                context, PING_REQ_CODE, Intent(
                    context,
                    AlarmedPingService::class.java
                ), PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pingIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
