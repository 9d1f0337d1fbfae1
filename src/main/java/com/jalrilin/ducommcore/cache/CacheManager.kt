/*
 * Keeps in-memory caches, keyed by username or thread id, for user profiles, thread details,
 * message-thread and group-thread lists, per-thread chat messages, last-pull markers and call
 * status. Callers store and read entries through static accessors. Some writes merge into the
 * entry already cached instead of replacing it. Thread-detail entries are built from a positional
 * argument list and later patched by option name; when none is cached, a server request is made
 * instead. clearAllCache empties every map except the call-status map, and only updateOiiUserCache
 * is synchronized.
 */
package com.jalrilin.ducommcore.cache

import android.content.Context
import com.jalrilin.ducommcore.apis.ThreadApis
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.ChatMessage
import com.jalrilin.ducommcore.db.GroupThread
import com.jalrilin.ducommcore.db.MessageThread
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.model.SipRtcPutExtra
import com.jalrilin.ducommcore.model.UserItem
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U
import kotlin.jvm.JvmStatic
import org.json.JSONArray

object CacheManager {

    var TAG = CacheManager::class.java.simpleName

    /**
     * Profiles keyed by username; an existing entry is kept and its name and picture fields are
     * overwritten in place.
     */
    private val oiiUserCache: HashMap<String, OiiUser> = HashMap<String, OiiUser>()
    private val userCache: HashMap<String, UserItem> = HashMap<String, UserItem>()
    private val threadDetailsCache: HashMap<String, MessageThread> = HashMap<String, MessageThread>()
    private val msgThreadListCache: HashMap<String, MessageThread> = HashMap<String, MessageThread>()
    private val groupThreadListCache: HashMap<String, GroupThread> = HashMap<String, GroupThread>()
    @JvmStatic
    var chatMessageCache: MutableMap<String, java.util.ArrayList<ChatMessage>> = HashMap<String, java.util.ArrayList<ChatMessage>>()
    /**
     * Holds the latest ChatMessage per thread id rather than a timestamp value.
     */
    var lastPullTimeCache: HashMap<String, ChatMessage> = HashMap<String, ChatMessage>()
    private val sipCallStatusHash: HashMap<String, SipRtcPutExtra> = HashMap<String, SipRtcPutExtra>()

    @JvmStatic
    @Synchronized
    fun updateOiiUserCache(username: String, oiiUser: OiiUser) {
        // The existing object stays in the map and only its name and two picture URLs are copied
        // over. Fields such as onlineStatus and lastSeen keep their cached values, so a profile
        // update does not reset presence.
        val cacheOiiUser = oiiUserCache[username]
        if (cacheOiiUser != null) {
            cacheOiiUser.oiiName = oiiUser.oiiName
            cacheOiiUser.ppUrlLarge = oiiUser.ppUrlLarge
            cacheOiiUser.ppUrlSmall = oiiUser.ppUrlSmall
        } else {
            oiiUserCache[username] = oiiUser
        }
    }

    @JvmStatic
    fun getOiiUser(username: String): OiiUser? {
        return oiiUserCache!![username]
    }

    @JvmStatic
    fun getUserFromUserCache(userName: String): UserItem? {
        return userCache!![userName]
    }

    @JvmStatic
    fun putUserInUserCache(userName: String, user: UserItem) {

        // A known user is merged through updateNonNull on the cached object. An unknown user is
        // stored as the given instance.
        if (getUserFromUserCache(userName) != null) {
            userCache[userName]!!.updateNonNull(user)

        } else {
            userCache!![userName] = user
        }

    }

    @JvmStatic
    fun getThreadDetailFromCache(threadId: String): MessageThread? {
        return threadDetailsCache!![threadId]
    }

    @JvmStatic
    fun putThreadDetailCache(threadId: String, cacheMessageThread: MessageThread) {
        // Overwrites any previous entry for the id without merging.
        threadDetailsCache!![threadId] = cacheMessageThread
    }

    @JvmStatic
    fun clearAllCache() {
        oiiUserCache!!.clear()
        userCache!!.clear()
        threadDetailsCache!!.clear()
        msgThreadListCache!!.clear()
        groupThreadListCache!!.clear()
        chatMessageCache!!.clear()
        lastPullTimeCache!!.clear()
    }

    @JvmStatic
    fun setMsgThreadCache(threadId: String, messageThread: MessageThread) {
        msgThreadListCache!![threadId] = messageThread
    }

    @JvmStatic
    fun getMsgThreadCache(threadId: String): MessageThread? {
        return msgThreadListCache!!.get(threadId)
    }

    @JvmStatic
    fun checkMsgThreadListIsEmpty(): Boolean {
        return msgThreadListCache!!.isEmpty()
    }

    @JvmStatic
    fun checkMsgThreadListIsNotNull() : Boolean {
        return msgThreadListCache != null
    }

    @JvmStatic
    fun getMessageThreadList(): HashMap<String, MessageThread> {
        // Returns the live map itself, so callers that add or remove entries change the cache
        // directly.
        return msgThreadListCache!!
    }

    @JvmStatic
    fun setGroupThreadListCache(threadId: String, groupThread: GroupThread) {
        groupThreadListCache!![threadId] = groupThread
    }

    @JvmStatic
    fun getGroupThreadCache(threadId: String): GroupThread? {
        return groupThreadListCache!![threadId]
    }

    @JvmStatic
    fun checkGroupThreadListIsEmpty(): Boolean {
        return groupThreadListCache!!.isEmpty()
    }

    @JvmStatic
    fun checkGroupThreadListIsNotNull() : Boolean {
        return groupThreadListCache != null
    }

    @JvmStatic
    fun getGroupThreadList(): HashMap<String, GroupThread> {
        return groupThreadListCache
    }


    @JvmStatic
    fun setOnlineStatusOnOiiUserCache(username: String, statusString: String, lastSeen: String) {
        val onlineStatus: OiiUser.OnlineStatus
        // Only the exact strings "inApp" and "reachable" map to an online state. Any other value,
        // for example "away", becomes OFFLINE.
        when (statusString) {
            "inApp" -> onlineStatus = OiiUser.OnlineStatus.IN_APP
            "reachable" -> onlineStatus = OiiUser.OnlineStatus.REACHABLE
            else -> onlineStatus = OiiUser.OnlineStatus.OFFLINE
        }
        val oiiUser: OiiUser? = CacheManager.getOiiUser(username)
        if (oiiUser != null) {
            // A lastSeen that U.isEmpty accepts is stored as an empty string.
            oiiUser.lastSeen = if (U.isEmpty(lastSeen)) "" else lastSeen
            oiiUser.onlineStatus = onlineStatus
            // oiiUser is the cached instance, so this call copies its own fields onto itself; the
            // status changes above are already in the cache.
            CacheManager.updateOiiUserCache(username, oiiUser)
            Lg.d(TAG, "username: $username statusStr: $statusString lastSeen: $lastSeen")
        } else {
            Lg.d(TAG, "oii- nullusername: $username statusStr: $statusString lastSeen: $lastSeen")
        }
    }

    /**
     * This method helps to store args[] data into cache.
     */

    @JvmStatic
    fun storeThreadDetailsInCache(vararg args: Any?) {
        // Expects at least seven arguments in this fixed order: id, name, type, jaUser,
        // user-details JSONArray, muted, canPostMsg. A shorter list or a wrong type throws at the
        // matching index or cast.
        val threadId = args[0] as String
        // An empty name is stored as the literal text "null".
        val threadName = (args[1] as String).let { if (U.isEmpty(it)) "null" else it }
        val threadType = args[2] as String
        val jaUser = args[3] as String
        val userDetails = args[4] as JSONArray
        val muted = args[5] as Boolean
        val canPostMsg = args[6] as Boolean
        Lg.d(TAG, "ThreadDetails threadId: $threadId threadName: $threadName threadType: $threadType jaUser " +
                "$jaUser  userDetails $userDetails muted: $muted canPostMsg: $canPostMsg")

        // Fields not supplied by the arguments get fixed placeholder values. Any earlier entry for
        // the id is replaced, not merged.
        val cacheMessageThread = MessageThread(threadId, threadName, "null", "", "", 0, false, 0, 0, threadType, jaUser, null)
        cacheMessageThread.muted = muted
        cacheMessageThread.canPostMessage = canPostMsg
        cacheMessageThread.jaUserDetails = userDetails
        CacheManager.putThreadDetailCache(threadId, cacheMessageThread)

    }


    /**
     * This method helps to update the muted status or canPostMessage status in a saved cache.
     */
    fun updateThreadDetailsCache(context: Context, threadId: String, detailsOptionChangeRequired: String, value: Boolean) {
        // The cached object is changed in place, so the put that follows stores the same reference
        // again.
        val cacheMessageThread = CacheManager.getThreadDetailFromCache(threadId)
        if (cacheMessageThread != null) {
            // Option names other than "muted" and "canPostMessage" change nothing and return
            // quietly.
            when (detailsOptionChangeRequired) {
                "muted" -> {
                    cacheMessageThread.muted = value
                    putThreadDetailCache(threadId, cacheMessageThread)

                }
                "canPostMessage" -> {
                    cacheMessageThread.canPostMessage = value
                    putThreadDetailCache(threadId, cacheMessageThread)
                }

            }


        } else {
            // With no cached entry, the value is not applied here. The thread details are
            // requested from the server instead, and both callbacks only log.
            ThreadApis.getThreadDetails(context, threadId, false, object : GenericCallbacks {
                override fun onSuccess(vararg args: Any) {
                    Lg.d(TAG, "ThreadDetails Update from server")
                }

                override fun onError(error: String) {
                    Lg.d(TAG, "ThreadDetails error from server")
                }
            })
        }
    }

    fun getChatMessageCache(threadId: String): java.util.ArrayList<ChatMessage>? {
        return chatMessageCache!![threadId]
    }

    fun setChatMessageCache(threadId: String, messageList: java.util.ArrayList<ChatMessage>) {
        chatMessageCache!![threadId] = messageList
    }

    /**
     * Returns null when nothing has been recorded for the thread.
     */
    fun getLastPullTime(threadId: String): ChatMessage? {
        return lastPullTimeCache!![threadId]
    }

    fun setLastPullTime(threadId: String, latestChatMessage: ChatMessage) {
        lastPullTimeCache!![threadId] = latestChatMessage
    }

    /**
     * Removing an id that is not cached has no effect.
     */
    fun removeThreadFromThreadListCache(threadId: String) {
        msgThreadListCache!!.remove(threadId)
    }

    fun removeGroupFromThreadListCache(threadId: String) {
        groupThreadListCache!!.remove(threadId)
    }

}
