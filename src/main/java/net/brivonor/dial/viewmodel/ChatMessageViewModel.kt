/*
 * Keeps each chat thread's message cache in step with REST page fetches, send acknowledgements and
 * seen receipts, and posts events on the default EventBus so the chat and thread-list screens
 * redraw. Each fetch method calls startProgressBar, hands an anonymous callback to a ChatApis
 * call, and in that callback stores users' seen times in the database, prunes and refills the
 * cache and database, then calls stopProgressBar. Insertions keep the cached list in ascending
 * timeStamp order, and the seen, read and pruning code walks it from the end on that basis. The
 * constructor stores itself in a static field that getInstance returns, so getInstance throws
 * until one view model has been built.
 */
package net.brivonor.dial.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel

import com.jalrilin.ducommcore.MessageService
import com.jalrilin.ducommcore.apis.ChatApis
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.ChatMessage
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.db.Seen
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent
import com.jalrilin.ducommcore.eventbus.GroupThreadListEvent
import com.jalrilin.ducommcore.eventbus.MessageThreadListEvent
import com.jalrilin.ducommcore.helpers.ChatHelper
import com.jalrilin.ducommcore.model.LastSeenItem
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.App
import net.brivonor.dial.activity.ChatActivity

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Every cache lookup goes through CacheManager by thread id, so the lists edited here are the same
 * lists other holders of that cache see.
 */
class ChatMessageViewModel : ViewModel() {
    /**
     * Set true by startProgressBar and cleared as the last step of stopProgressBar.
     */
    private var isLoading = false
    /**
     * Assigned in init and later dereferenced with !!, so it is non-null for any constructed
     * instance.
     */
    private var databaseManager: DatabaseManager? = null

    init {
        // A later construction replaces this, so getInstance returns the most recently built view
        // model.
        instance = this
        databaseManager = DatabaseManager.getInstance(App.getContext())
    }

    /**
     * Keeps the thread cache sorted by ascending timeStamp. Example: cached [10, 20, 30] and a
     * message at 25 give [10, 20, 25, 30], with position 2 posted. If every cached item is at
     * least as new as the message, the message is added at the front.
     */
    private fun setMessageOnListByTime(message: ChatMessage?) {
        if (message == null) return
        val threadID = message.threadId
        // With no cache for the thread, the message is dropped and no event is posted.
        val chatList = CacheManager.getChatMessageCache(threadID) ?: return
        val timeStamp = message.timeStamp
        if (chatList.isNotEmpty()) {
            val index: Int
            index = chatList.size - 1
            var inserted = false

            // Insert right after the newest message that is older than the given one
            for (i in index downTo 0) {
                val item = chatList[i]
                // Items with an equal timeStamp are passed over, so a newcomer lands before them.
                // Example: cached [10, 20, 20] and a message at 20 give [10, 20(new), 20, 20].
                if (!(item.timeStamp >= timeStamp)) {
                    // When the newest cached item is already older, the message is appended; both
                    // branches report position i + 1.
                    if (i == index) {
                        chatList.add(message)
                        EventBus.getDefault().post(
                            ChatActivityEvent(
                                C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE,
                                i + 1,
                                true
                            )
                        )
                    } else {
                        chatList.add(i + 1, message)
                        EventBus.getDefault().post(
                            ChatActivityEvent(
                                C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE,
                                i + 1,
                                true
                            )
                        )
                    }
                    inserted = true
                    break
                }
            }
            if (!inserted) {
                chatList.add(0, message)
                EventBus.getDefault().post(
                    ChatActivityEvent(
                        C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE,
                        0,
                        true
                    )
                )
            }
        } else {
            // An empty list gets the message as its only item, and the event carries no position.
            chatList.add(message)
            EventBus.getDefault()
                .post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, true))
        }
    }

    /**
     * Walks mine-only messages newest to oldest with timeStamp in 1..lastSeenTime. The newest such
     * message and any exactly at lastSeenTime get status 3 and lastSeenBy; older ones get status 6
     * unless already 4 or 5. Example: my messages at 10, 20, 30 with lastSeenTime 25 leave 30
     * untouched, set 20 to 3 and 10 to 6.
     */
    fun updateMessageSeen(
        threadId: String,
        lastSeenTime: Long,
        lastSeenUsername: String,
        myUsername: String?,
        isScrollToLast: Boolean
    ) {
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList == null) {
            Lg.d(TAG, "chatList is null")
            return
        }
        if (chatList.isNotEmpty()) {
            var isLatest = true
            for (i in chatList.size - 1 downTo 0) {
                val item: ChatMessage = chatList[i]
                val localThreadId = item.threadId
                val sender = item.sender
                val timeStamp: Long = item.timeStamp
                // Timestamps below 1 are never marked.
                if (1L <= timeStamp && (lastSeenTime >= timeStamp)) {
                    if (localThreadId == threadId && sender == myUsername) {
                        if (timeStamp == lastSeenTime) {
                            item.status = 3 // seen
                            item.lastSeenBy = lastSeenUsername
                        } else if (timeStamp < lastSeenTime) {
                            if (isLatest) {
                                item.status = 3
                                item.lastSeenBy = lastSeenUsername
                            } else {
                                if (item.status != 4 && item.status != 5) {
                                    item.status = 6
                                }
                            }
                        }
                        // Cleared only after a matching message, so messages from other senders
                        // don't use up the "newest" slot.
                        isLatest = false
                        chatList[i] = item
                    }
                }
            }
        }
        // The redraw is posted only when the chat screen's current thread is this one, and it is
        // posted even if the list was empty.
        if (isScrollToLast) {
            if (!U.isEmpty(ChatHelper.getChatActivityThreadId()) && ChatHelper.getChatActivityThreadId() == threadId) {
                EventBus.getDefault()
                    .post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, true))
            }
        }
    }

    /**
     * Uses the last cached item, the newest under ascending order, as the read marker; any
     * exception is printed and swallowed.
     */
    fun updateReadMessage(threadId: String) {
        // Read messages also for messages list screen
        val messageList = CacheManager.getChatMessageCache(threadId)
        if (messageList != null && messageList.isNotEmpty()) {
            try {
                val message = messageList[messageList.size - 1]
                updateReadMessageThreadAndGroupThread(message)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            Lg.d(TAG, "updateReadMessage() chatList Is Empty")
        }
    }

    /**
     * Posts the same message to both the message-thread list and the group-thread list, so
     * whichever screen is listening can mark the thread read.
     */
    private fun updateReadMessageThreadAndGroupThread(message: ChatMessage) {
        Lg.d(TAG, "updateReadMessageThreadAndGroupThread in UI by Event Bus")
        EventBus.getDefault().post(
            MessageThreadListEvent(
                C.MsgThreadListEventType.ON_MSG_READ, message
            )
        )
        EventBus.getDefault().post(
            GroupThreadListEvent(
                C.GroupThreadListEventType.ON_MSG_READ, message
            )
        )
    }

    /**
     * Expects one JSON object per username key and yields a Seen for each entry whose
     * lastSeenMessageTime is present and non-null; entries that fail to parse are skipped, so the
     * result may be shorter than the key count.
     */
    private fun getUserSeenList(threadId: String, joUsers: JSONObject): List<Seen> {
        val chatSeenList = ArrayList<Seen>()
        val keys: Iterator<*> = joUsers.keys()
        while (keys.hasNext()) {
            val username = keys.next().toString()
            val joData = U.getJSONObjectJ(joUsers, username)
            Lg.d(TAG, "UpdateUserSeen: $joData")
            try {
                if (!joData.isNull("lastSeenMessageTime")) {
                    val seenTime = joData.getLong("lastSeenMessageTime")
                    val seenAt = joData.getString("lastSeenAt")
                    Lg.d(
                        TAG,
                        "Individual:- threadID: $threadId username: $username seen msg time: $seenTime seenAt: $seenAt"
                    )
                    chatSeenList.add(
                        Seen(
                            threadId,
                            username,
                            seenTime,
                            seenAt
                        )
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return chatSeenList
    }

    /**
     * Writes a last-seen row for every user with a non-null lastSeenMessageTime. The result holds
     * the last other user's name and time met during iteration, with "null" and -1 when no other
     * user qualifies, plus the lastSeenAt of the last qualifying key of any user.
     */
    private fun updateUserSeenInDb(
        threadId: String,
        joUsers: JSONObject,
        myUsername: String
    ): LastSeenItem {
        var username: String
        var seenTime: Long
        var seenAt: String
        var oppoUsername = "null"
        var oppoSeenTime = -1L
        var lastSeenAt = "null"

        val keys: Iterator<*> = joUsers.keys()
        while (keys.hasNext()) {
            username = keys.next().toString()
            val joData = U.getJSONObjectJ(joUsers, username)
            Lg.d(TAG, "UpdateUserSeen: $joData")

            try {
                // A null time or a parse failure skips the user before anything is written, and
                // leaves the previous user's values in the result.
                if (joData.isNull("lastSeenMessageTime")) continue
                seenTime = joData.getLong("lastSeenMessageTime")
                seenAt = joData.getString("lastSeenAt")
            } catch (e: JSONException) {
                e.printStackTrace()
                continue
            }

            try {
                Lg.d(
                    TAG,
                    "Individual:- threadID: $threadId username: $username seen msg time: $seenTime seenAt: $seenAt"
                )
                if (username != myUsername) {
                    oppoUsername = username
                    oppoSeenTime = seenTime
                }
                databaseManager!!.insertLastSeen(threadId, username, seenTime, seenAt)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            lastSeenAt = seenAt
        }
        return LastSeenItem(oppoUsername, oppoSeenTime, lastSeenAt)
    }

    /**
     * Drops every cached message with timeStamp in 1..time so a freshly fetched page can replace
     * them. Example: time 20 on [10, 20, 30] leaves [30]. Walking from the end keeps unvisited
     * indices stable as items go. The thread's cache must exist, or the !! throws.
     */
    private fun removeOldMessageFromListByTime(time: Long, threadId: String) {
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList!!.isNotEmpty()) {
            for (i in chatList.size - 1 downTo 0) {
                val item = chatList[i]
                val timeStamp = item.timeStamp
                if (1L <= timeStamp && time >= timeStamp) {
                    chatList.remove(item)
                }
            }
        }
    }

    /**
     * Drops every cached message at or after time, ignoring timestamps of 0 or less. Example: time
     * 30 on [10, 20, 30, 40] leaves [10, 20]. The cache must exist, or the !! throws.
     */
    private fun removeNewMessageFromListByTime(time: Long, threadId: String) {
        val chatList = CacheManager.getChatMessageCache(threadId)
        Lg.d(TAG, "Last Msg Time: $time")
        if (chatList!!.isNotEmpty()) {
            for (i in chatList.size - 1 downTo 0) {
                val item = chatList[i]
                val timeStamp = item.timeStamp
                Lg.d(TAG, "msg Time: $timeStamp")
                if (time <= timeStamp && timeStamp > 0) {
                    Lg.d(TAG, "Msg Removed " + item.content)
                    chatList.remove(item)
                }
            }
        }
    }

    /**
     * Removes only the newest cached item whose non-null referenceId matches, then reinserts the
     * acknowledged message by its own timeStamp, so it can move if its time differs from the
     * pending copy. With no match the message is just inserted.
     */
    fun updateMessageWhenGetAck(message: ChatMessage, threadId: String) {
        val referenceId = message.referenceId
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList == null) {
            Lg.d(TAG, "chatList is null")
            return
        }
        if (chatList.isNotEmpty()) {
            for (i in chatList.size - 1 downTo 0) {
                val item = chatList[i]
                val uuid = item.referenceId
                Lg.d(TAG, "ReferenceId : $uuid")
                if (uuid != null && uuid == referenceId) {
                    chatList.removeAt(i)
                    Lg.d(TAG, "ReferenceId removed : $uuid")
                    break
                }
            }
        }
        setMessageOnListByTime(message)
    }

    /**
     * A negative position appends and 0 prepends. Example: a list of 5 with position -1 calls
     * addAll(5, page). The cache must exist.
     */
    private fun addChatListFromRest(chatMessageList: List<ChatMessage>, threadId: String, position: Int) {
        val chatList = CacheManager.getChatMessageCache(threadId)
        val pos = if (position < 0) chatList!!.size else position
        chatList!!.addAll(pos, chatMessageList)
    }

    // use event bus for replace progress bar visibility
    private fun startProgressBar(threadId: String) {
        // Sets this instance's flag and ChatActivity's static flag before telling the screen that
        // loading started.
        isLoading = true
        ChatActivity.setIsLoading(true)
        EventBus.getDefault()
            .post(ChatActivityEvent(C.ChatActivityEventType.ON_LOADING, true, threadId))
    }

    // use event bus for replace progress bar visibility
    private fun stopProgressBar(threadId: String) {
        // Clears the screen's flag and posts the stop event before this instance's own flag is
        // cleared.
        ChatActivity.setIsLoading(false)
        EventBus.getDefault()
            .post(ChatActivityEvent(C.ChatActivityEventType.ON_LOADING, false, threadId))
        isLoading = false
    }

    /**
     * Fetches the newest page for the thread. The page is reversed before insertion, so the
     * ascending cache order holds only if the API returns it newest first. If the page's first
     * item has the same time as the stored last pull, the call is logged as a duplicate and
     * nothing changes. Example: cache [5, 10, 15] and page [30, 25, 20] clear everything up to 30,
     * then prepend [20, 25, 30].
     */
    fun getMessageByLast20(
        threadId: String,
        myUsername: String,
        context: Context,
        callbacks: GenericCallbacks
    ) {
        Lg.d(TAG, "Api Request for latest 20 msg")
        startProgressBar(threadId)

        val genericCallbacks = object : GenericCallbacks {
            override fun onSuccess(vararg t: Any?) {
                try {
                    val chatList = t[0] as List<ChatMessage>
                    // args[0] is the message page and args[1] is the JSON of users' seen data,
                    // keyed by username.
                    val joLatestSeen = t[1] as JSONObject
                    for (chatMessage in chatList) {
                        Lg.d(TAG, "ChatMessage: $chatMessage")
                    }
                    Lg.d(TAG, "Get Message from rest Api and SeenTime: $joLatestSeen")
                    val seenList = getUserSeenList(threadId, joLatestSeen)
                    // Seen times reach the database before the cache is touched, even for an empty
                    // or duplicate page.
                    updateUserSeenInDb(threadId, joLatestSeen, myUsername)
                    if (chatList.isNotEmpty()) {
                        val chatMsg1 = chatList[0]
                        val firstMsgTime = chatMsg1.timeStamp
                        val chatMessage = CacheManager.getLastPullTime(threadId)
                        val msgTime = chatMessage?.timeStamp
                        if (msgTime == null || (msgTime != firstMsgTime)) {
                            // Records the page's first message as the last pull, which the
                            // duplicate check on the next call compares against.
                            CacheManager.setLastPullTime(threadId, chatMsg1)
                            databaseManager!!.deleteOldMessage(threadId, firstMsgTime)
                            removeOldMessageFromListByTime(firstMsgTime, threadId)
                            val reverseChatList: List<ChatMessage> = chatList.reversed()
                            databaseManager!!.updateWithNewMsg(reverseChatList)
                            addChatListFromRest(reverseChatList, threadId, 0)
                            ChatHelper.updateMessageSeen(threadId, seenList, myUsername, true)
                            try {
                                // A failure while sending the seen request is printed and does not
                                // stop the caller's onSuccess.
                                val message = MessageService.getInstance()
                                message.sendSeenRequest(chatMsg1)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        } else {
                            Lg.d(TAG, "Duplicate Last20 API call")
                        }
                    }
                    // Called only when no JSONException occurs. The error path invokes the
                    // caller's onError instead.
                    callbacks.onSuccess()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    callbacks.onError(ex.message)
                }
                // Runs after the caller's onSuccess or onError, so the loading flags are still set
                // while those run.
                stopProgressBar(threadId)
            }

            override fun onError(message: String?) {
                Lg.d(TAG, "Rest Call Error")
                // Even when the fetch fails, list screens get a read event for the cache's newest
                // message.
                updateReadMessage(threadId)
                stopProgressBar(threadId)
                callbacks.onError(message)
            }

        }
        ChatApis.getLatestChatMessage(context, threadId, genericCallbacks)
    }

    /**
     * Fetches an older page and prepends it reversed, with no duplicate check and no database
     * write. This method takes no caller callback, so callers learn of completion only through the
     * loading events.
     */
    fun getMessageByBeforeTime(
        threadId: String, lastTime: Long, sender: String, sequenceId: Long, limit: Int,
        context: Context, myUserName: String
    ) {
        startProgressBar(threadId)

        val genericCallbacks = object : GenericCallbacks {
            override fun onSuccess(vararg args: Any?) {
                try {
                    val chatList = args[0] as List<ChatMessage>
                    for (chatMessage in chatList) {
                        Lg.d(TAG, "ChatMessage: $chatMessage")
                    }
                    val joLatestSeen = args[1] as JSONObject
                    val seenList = getUserSeenList(threadId, joLatestSeen)
                    updateUserSeenInDb(threadId, joLatestSeen, myUserName)
                    if (chatList.isNotEmpty()) {
                        val reverseChatList: List<ChatMessage> = chatList.reversed()
                        addChatListFromRest(reverseChatList, threadId, 0)
                        ChatHelper.updateMessageSeen(threadId, seenList, myUserName, false)
                        // The false flag here differs from the true used after latest and newer
                        // fetches.
                        EventBus.getDefault().post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, false))
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                stopProgressBar(threadId)
            }

            override fun onError(message: String?) {
                Lg.d(TAG, message!!)
                stopProgressBar(threadId)
            }

        }
        ChatApis.getBeforeChatMessage(
            context,
            threadId,
            lastTime,
            sender,
            sequenceId,
            limit,
            genericCallbacks
        )
    }

    /**
     * Fetches messages newer than the given one. The cache is pruned from the page's last item's
     * time, while the database is pruned from its first item's time, before the reversed page is
     * appended. Example: cache [10, 20, 30] and page [40, 35, 30] leave [10, 20], then append [30,
     * 35, 40]. A page whose first time equals the stored last pull is treated as a duplicate.
     */
    fun getMessageByAfterTime(
        threadId: String,
        lastMsgTime: Long,
        lastMsgSender: String,
        sequenceId: Long,
        context: Context,
        myUserName: String
    ) {
        startProgressBar(threadId)

        val genericCallbacks = object : GenericCallbacks {
            override fun onSuccess(vararg args: Any?) {
                // Unlike the other two fetches, this callback has no JSONException handler around
                // the parsing.
                val chatList = args[0] as List<ChatMessage>
                for (chatMessage in chatList) {
                    Lg.d(TAG, "ChatMessage: $chatMessage")
                }
                val joLatestSeen = args[1] as JSONObject
                val seenList = getUserSeenList(threadId, joLatestSeen)
                updateUserSeenInDb(threadId, joLatestSeen, myUserName)
                if (chatList.isNotEmpty()) {
                    val lastMessage = chatList[chatList.size - 1]
                    val lastMsgTime = lastMessage.timeStamp
                    val chatMsg = chatList[0]
                    val bottomFirstMsgTime = chatMsg.timeStamp

                    val chatMessage = CacheManager.getLastPullTime(threadId)
                    val msgTime = chatMessage?.timeStamp
                    if (msgTime == null || (msgTime != bottomFirstMsgTime)) {
                        CacheManager.setLastPullTime(threadId, chatMsg)
                        databaseManager!!.deleteNewMessage(threadId, bottomFirstMsgTime)
                        removeNewMessageFromListByTime(lastMsgTime, threadId)
                        val reverseChatList: List<ChatMessage> = chatList.reversed()
                        databaseManager!!.updateWithNewMsg(reverseChatList)
                        addChatListFromRest(reverseChatList, threadId, -1)
                        ChatHelper.updateMessageSeen(threadId, seenList, myUserName, true)
                        try {
                            val message = MessageService.getInstance()
                            // The seen request is sent for the reversed page's last element, which
                            // is the page's first one, chatList[0].
                            message.sendSeenRequest(reverseChatList[reverseChatList.size - 1])
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else {
                        Lg.d(TAG, "Duplicate AfterMsg API call")
                    }
                }
                stopProgressBar(threadId)
            }

            override fun onError(message: String?) {
                Lg.d(TAG, message.toString())
                // On failure, list screens still get a read event, and no caller callback exists
                // to notify.
                updateReadMessage(threadId)
                stopProgressBar(threadId)
            }
        }

        ChatApis.getAfterChatMessage(
            context,
            threadId,
            lastMsgTime,
            lastMsgSender,
            sequenceId,
            genericCallbacks
        )
    }

    companion object {
        private val TAG = ChatMessageViewModel::class.java.simpleName

        /**
         * Filled only by the init block; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance : ChatMessageViewModel
        fun getInstance() : ChatMessageViewModel {
            Lg.d(TAG, "user Data Loaded")
            return instance
        }
    }

}
