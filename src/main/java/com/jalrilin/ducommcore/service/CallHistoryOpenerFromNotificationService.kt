/*
 * Runs when started from a missed-call notification. It posts a NEW_MISSED_CALL navigation event
 * on the default EventBus. If preferences say the navigation activity is not live, it also
 * launches that activity by action, with an extra asking it to open call history. START_NOT_STICKY
 * means the system does not restart it after it is killed.
 */
package com.jalrilin.ducommcore.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import org.greenrobot.eventbus.EventBus

class CallHistoryOpenerFromNotificationService : Service() {

    override fun onCreate() {
        super.onCreate()

    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        Lg.d(TAG, "CallHistoryOpenerFromNotificationService  start")

        // Posted on every start, so a navigation screen that is already live can react without a
        // new launch.
        EventBus.getDefault().post(NavigationActivityEvent(C.NavigationActivityEventType.NEW_MISSED_CALL, "true"))

        val navigationIntent = Intent()
        navigationIntent.action = "net.brivonor.dial.activity.NavigationActivity.OPEN"
        // Needed because the activity is started from a service context rather than an activity.
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        navigationIntent.putExtra("openCallHistoryFromNoti", true)

        // When the activity is reported live, only the event above is sent and nothing is
        // launched.
        if (!P.getIsNavigationActivityLive(this)) {
            Handler().postDelayed({
                startActivity(navigationIntent)

            }, 10)
        }
        return Service.START_NOT_STICKY

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {

        val TAG = CallHistoryOpenerFromNotificationService::class.java.simpleName
    }

}
