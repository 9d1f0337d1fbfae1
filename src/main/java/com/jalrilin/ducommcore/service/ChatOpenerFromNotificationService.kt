/*
 * Opens a chat from a push notification. It copies the thread extras from the start intent into an
 * intent for the pending-chat activity action. Before that, it posts CLOSE_CHAT_ACTIVITY so any
 * chat screen subscribed to the bus can close. The new activity is started 1000 ms later on the
 * main looper. START_NOT_STICKY keeps the system from restarting it with a null intent.
 */
package com.jalrilin.ducommcore.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import org.greenrobot.eventbus.EventBus

class ChatOpenerFromNotificationService : Service() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Lg.d(TAG, "ChatActivity Opener Service start")

        // Any missing extra is null and is passed on as null.
        val threadId = intent.getStringExtra("threadId")
        val threadType = intent.getStringExtra("threadType")
        val threadTitle = intent.getStringExtra("threadTitle")
        val threadSubTitle = intent.getStringExtra("threadSubtitle")
        val jaUserStr = intent.getStringExtra("users_str")
        val calleeUsername = intent.getStringExtra("callee_username")


        Lg.d(TAG, "onStart threadId: $threadId threadType: $threadType threadTitle: ${threadTitle}ThreadSubTitle: $threadSubTitle jaUserStr: $jaUserStr CalleeDisplayName: $calleeUsername")


        // The close event goes out before the delayed start, so subscribers handle it before the
        // new chat activity is launched.
        EventBus.getDefault().post(ChatActivityEvent(C.ChatActivityEventType.CLOSE_CHAT_ACTIVITY, -1, false))

        val chatIntent = Intent()
        chatIntent.action = "net.brivonor.dial.activity.ChatActivity.PENDING_CHAT"
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        chatIntent.putExtra("openChatActivityFromPush", true)
        chatIntent.putExtra("threadTitle", threadTitle)
        chatIntent.putExtra("threadSubtitle", threadSubTitle)
        chatIntent.putExtra("callee_username", calleeUsername)
        // Fixed to "call_OUT", whatever the incoming intent held.
        chatIntent.putExtra("call_IO", "call_OUT")
        chatIntent.putExtra("threadId", threadId)
        chatIntent.putExtra("users_str", jaUserStr)
        chatIntent.putExtra("threadType", threadType)

        // The one-second delay separates the close event from the new launch.
        Handler().postDelayed({
            startActivity(chatIntent)
        }, 1000)

        return Service.START_NOT_STICKY

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        val TAG = ChatOpenerFromNotificationService::class.java.simpleName
    }

}
