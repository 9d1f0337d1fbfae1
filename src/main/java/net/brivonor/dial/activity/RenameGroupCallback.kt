/*
 * Applies a successful group rename in three steps. It updates the chat title on the UI thread,
 * writes the new name into both cached thread records for threadId, and posts a navigation refresh
 * event on the default EventBus. A failure only shows a toast.
 */
package net.brivonor.dial.activity

import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.GroupThread
import com.jalrilin.ducommcore.db.MessageThread
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D

import org.greenrobot.eventbus.EventBus

class RenameGroupCallback(
    private val activity: ChatActivity,
    private val threadId: String
) : GenericCallbacks {

    override fun onSuccess(vararg args: Any?) {
        // args[0] must be the new title as a String.
        val newThreadTitle: String = args[0] as String
        activity.runOnUiThread {
            activity.setThreadTitle(newThreadTitle)
        }

        val msgThreadCache: MessageThread? = CacheManager.getMsgThreadCache(threadId)
        // Either cache may not hold this thread; a null entry is skipped.
        msgThreadCache?.threadName = newThreadTitle

        val groupThreadCache: GroupThread? =
            CacheManager.getGroupThreadCache(threadId)
        groupThreadCache?.threadName = newThreadTitle

        // Posted after both caches are updated, so a subscriber that reads them sees the new name.
        EventBus.getDefault().post(
            NavigationActivityEvent(
                C.NavigationActivityEventType.REFRESH_AFTER_UPDATE_OII_USER,
                "ChatActivity"
            )
        )
    }

    override fun onError(s: String?) {
        D.showToastShort(activity, "Can't not rename group")
    }

}
