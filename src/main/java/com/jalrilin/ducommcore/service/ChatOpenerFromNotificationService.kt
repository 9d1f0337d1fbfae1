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

        // Absent extras are read as null and forwarded unchanged to the chat intent.
        val threadId = intent.getStringExtra("threadId")
        val threadType = intent.getStringExtra("threadType")
        val threadTitle = intent.getStringExtra("threadTitle")
        val threadSubTitle = intent.getStringExtra("threadSubtitle")
        val jaUserStr = intent.getStringExtra("users_str")
        val calleeDisplayName = intent.getStringExtra("callee_username")


        Lg.d(TAG, "onStart threadId: $threadId threadType: $threadType threadTitle: ${threadTitle}ThreadSubTitle: $threadSubTitle jaUserStr: $jaUserStr CalleeDisplayName: $calleeDisplayName")


        // Any open chat is closed before the chat for the pushed thread is launched.
        EventBus.getDefault().post(ChatActivityEvent(C.ChatActivityEventType.CLOSE_CHAT_ACTIVITY, -1, false))

        val intentC = Intent()
        intentC.action = "net.brivonor.dial.activity.ChatActivity.PENDING_CHAT"
        intentC.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intentC.putExtra("openChatActivityFromPush", true)
        intentC.putExtra("threadTitle", threadTitle)
        intentC.putExtra("threadSubtitle", threadSubTitle)
        intentC.putExtra("callee_username", calleeDisplayName)
        // call_IO is always "call_OUT", whatever the incoming extras hold.
        intentC.putExtra("call_IO", "call_OUT")
        intentC.putExtra("threadId", threadId)
        intentC.putExtra("users_str", jaUserStr)
        intentC.putExtra("threadType", threadType)

        // The 1000 ms delay separates the launch from the close event posted above.
        val h = Handler()
        h.postDelayed({
            startActivity(intentC)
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
