package com.jalrilin.ducommcore.helpers

import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.db.ChatMessage
import com.jalrilin.ducommcore.db.Seen
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ChatHelper {
    var TAG = ChatHelper::class.java.simpleName

    /**
     * Holds the text "null" until setChatActivityThreadId is called. updateMessageSeen compares it
     * with the incoming threadId.
     */
    private var openedChatActivityThreadId = "null"

    @JvmStatic
    fun getChatActivityThreadId(): String {
        return openedChatActivityThreadId
    }

    fun setChatActivityThreadId(threadId: String) {
        openedChatActivityThreadId = threadId
    }

    // on message delivered acknowledgement update the message status in the cached chat list.
    @JvmStatic
    fun chatMsgDelivered(response: JSONObject) {
        // If threadId, time or sender is missing, JSONException is thrown: nothing is updated and
        // no event is posted.
        try {
            //Check what is this message about
            val threadId = response.getString("threadId")
            val timeStamp = response.getLong("time")
            val sender = response.getString("sender")
            updateMessageDeliveredStatus(threadId, timeStamp, sender)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun updateMessageDeliveredStatus(threadId: String, timeStamp: Long, sender: String) {
        Lg.d(TAG,"Delivered request Get ")
        //get the cached chat message array list
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList == null) {
            Lg.d(TAG,"chatList is null")
            return
        }
        if (chatList.isNotEmpty()) {
            // Searches from the newest message back. Only the first match on time, thread and
            // sender is changed.
            for (i in chatList.indices.reversed()) {
                val message = chatList[i]
                val time = message.timeStamp
                val chatId = message.threadId
                val msgSender = message.sender

                if (time == timeStamp && chatId == threadId && msgSender == sender) {
                    message.status = 2
                    chatList[i] = message
                    break
                }
            }
        }
        // Posted even when the cache has no matching message.
        EventBus.getDefault().post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, false))
    }

    @JvmStatic
    fun chatMsgSeen(response: JSONObject, myUserName: String) {
        val lastSeenBy: MutableList<Seen> = ArrayList()
        try {
            //Check what is this message about
            val threadId = response.getString("threadId")
            val timeStamp = response.getLong("time")
            val seenByUser = response.getString("user")
            //if parsed user name is not equal to mine then update the UI
            if (seenByUser != myUserName) {
                lastSeenBy.add(Seen(threadId, seenByUser, timeStamp, "null"))
                updateMessageSeen(threadId, lastSeenBy, myUserName, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Lg.d(TAG,"Seen: $response")
    }

    /**
     * Update the status of my messages that an opponent user has seen
     *
     * @param threadId     the chat id
     * @param lastSeenList the aggregation of last seen messages
     * @param myUsername   my username
     */
    fun updateMessageSeen(
        threadId: String,
        lastSeenList: List<Seen>,
        myUsername: String,
        isScrollToLast: Boolean
    ) {
        //get the cached chat message array list
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList == null) {
            Lg.d(TAG,"chatList is null")
            return
        }
        var parsedSeenTime: Long = 0
        var parsedSeenBy = "null"
        //filter the list the determine the last seen message
        val filterList = getLastSeenOpponent(lastSeenList, myUsername)
        if (filterList.isNotEmpty()) {
            // The last element is treated as the seen point. This relies on the list order, not
            // the largest time.
            val seen = filterList[filterList.size - 1]
            parsedSeenTime = seen.time
            parsedSeenBy = seen.username
        }

        // Runs before the status pass and uses every opponent's receipt, not only the last one.
        updateMsgSeenBy(chatList, filterList, myUsername) //update the seen-by list of each chat message item
        //update the last seen Status
        if (chatList.isNotEmpty()) {
            // Only the newest of my messages at or before the seen time gets status 3 and
            // lastSeenBy. Older ones get status 6 unless they are 4 or 5. Example: my messages at
            // 100, 200 and 300 with a seen time of 250 give 200 status 3, 100 status 6, and 300 is
            // left unchanged.
            var flag = true
            for (i in chatList.size - 1 downTo 0) {
                val message = chatList[i]
                val chatId = message.threadId
                val from = message.sender
                val time = message.timeStamp
                /*for my messages up to the seen time:
                 the latest one is set to Seen with the user who saw it,
                 the older ones are set to status 6 unless their status is 4 or 5
                 */
                if (1 <= time && parsedSeenTime >= time) {
                    if (chatId == threadId && from == myUsername) {
                        if (time == parsedSeenTime) {
                            message.status = 3
                            message.lastSeenBy = parsedSeenBy
                            flag = false
                        } else if (time < parsedSeenTime) {
                            if (flag) {
                                message.status = 3
                                message.lastSeenBy = parsedSeenBy
                                flag = false
                            } else {
                                val status = message.status
                                if (status != 4 && status != 5) message.status = 6
                            }
                        }
                        chatList[i] = message
                    }
                }
            }
        }
        //if it is in the chat screen the notify item changed
        if (isScrollToLast && U.notEmpty(getChatActivityThreadId()) && getChatActivityThreadId() == threadId) EventBus.getDefault().post(
            ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, true)
        )
    }

    /**
     * update the seen-by usernames on each message item
     */
    private fun updateMsgSeenBy(
        chatList: ArrayList<ChatMessage>,
        lastSeenList: List<Seen>,
        myUsername: String
    ) {
        //update the last seen by array
        if (chatList.isNotEmpty()) {
            // Every message at or before an opponent's seen time gets that opponent's username,
            // whoever sent the message.
            for (i in chatList.indices.reversed()) {
                val message = chatList[i]
                val time = message.timeStamp
                for (seen in lastSeenList) {
                    val seenBy = seen.username
                    val tStamp = seen.time
                    //if the item time stamp is less than or equal to the seen time stamp
                    if (1 <= time && tStamp >= time) {
                        if (time == tStamp || time < tStamp) {
                            var jaLastSeenUsername: JSONArray
                            if (U.isEmpty(message.lastSeenByCache)) {
                                jaLastSeenUsername = JSONArray()
                                jaLastSeenUsername.put(seenBy)
                            } else {
                                // A malformed lastSeenByCache string throws JSONException here.
                                // chatMsgSeen catches it, but other callers must handle it.
                                jaLastSeenUsername = JSONArray(message.lastSeenByCache)
                                // Each username is stored once per message, so repeated receipts
                                // don't grow the array.
                                if (!isUserNameAlreadyAddedInJasonArray(seenBy, jaLastSeenUsername))
                                    jaLastSeenUsername.put(seenBy)
                            }
                            message.lastSeenByCache = jaLastSeenUsername.toString()
                        }
                        chatList[i] = message
                    }
                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun isUserNameAlreadyAddedInJasonArray(username: String, jaLastSeenUsername: JSONArray): Boolean {
        var flag = false
        for (i in 0 until jaLastSeenUsername.length()) {
            // The cast expects every array element to be a String. Any other element throws
            // ClassCastException.
            val `object` = jaLastSeenUsername[i] as String
            if (username == `object`) {
                flag = true
            }
        }
        return flag
    }

    //on message deleted
    @JvmStatic
    fun deleteMessageContent(
        threadId: String,
        time: Long,
        sender: String,
        deletedContent: String,
        deleted: Boolean,
        deletedAt: String
    ) {
        Lg.d(TAG,"Delivered request Get ")
        //get the cached chat message array list
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList == null) {
            Lg.d(TAG,"chatList is null")
            return
        }
        if (chatList.isNotEmpty()) {
            // Matching works as in updateMessageDeliveredStatus: newest first, and only the first
            // match on time, thread and sender.
            for (i in chatList.indices.reversed()) {
                val message = chatList[i]
                val timeStamp = message.timeStamp
                val chatId = message.threadId
                val msgSender = message.sender
                if (timeStamp == time && chatId == threadId && msgSender == sender) {
                    message.content = deletedContent
                    message.setIsDeleted(deleted)
                    message.deletedAt = deletedAt
                    chatList[i] = message
                    break
                }
            }
        }
        EventBus.getDefault().post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, false))
    }

    //on message edited
    @JvmStatic
    fun updateMessageContent(
        threadId: String,
        time: Long,
        sender: String,
        newContent: String,
        edited: Boolean,
        editedAt: String
    ) {
        Lg.d(TAG,"Delivered request Get ")
        //get the cached chat message array list
        val chatList = CacheManager.getChatMessageCache(threadId)
        if (chatList == null) {
            Lg.d(TAG,"chatList is null")
            return
        }
        if (chatList.isNotEmpty()) {
            // Matching works as in updateMessageDeliveredStatus: newest first, and only the first
            // match on time, thread and sender.
            for (i in chatList.indices.reversed()) {
                val message = chatList[i]
                val timeStamp = message.timeStamp
                val chatId = message.threadId
                val msgSender = message.sender
                if (timeStamp == time && chatId == threadId && msgSender == sender) {
                    message.content = newContent
                    message.edited = edited
                    message.editedAt = editedAt
                    chatList[i] = message
                    break
                }
            }
        }
        EventBus.getDefault().post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, false))
    }

    //on message received
    @JvmStatic
    fun msgReceived(messageReceived: ChatMessage) {
        Lg.d(TAG,"message received")
        setMessageOnListByTime(messageReceived)
    }

    /**
     * set the received message or the outgoing message on the list in ascending order according to time
     *
     * @param message the message to place
     */
    private fun setMessageOnListByTime(message: ChatMessage?) {
        if (message == null) return
        val threadId = message.threadId
        val chatList = CacheManager.getChatMessageCache(threadId)
        // If no list is cached for the thread, the message is not stored and no event is posted.
        if (chatList != null) {
            val lastTime = message.timeStamp
            if (chatList.isNotEmpty()) {
                val lastPosition = chatList.size - 1
                var insertedPosition = -1
                for (k in chatList.indices.reversed()) {
                    val `object` = chatList[k]
                    val time = `object`.timeStamp

                    //skip the messages that are not older than the new one
                    if (time >= lastTime) {
                        continue
                    }
                    if (k == lastPosition) {
                        // When the newest cached message is older, the new one is appended. The
                        // event position k + 1 equals the new last index.
                        chatList.add(message)
                        insertedPosition = k + 1
                    } else {
                        chatList.add(k + 1, message)
                        insertedPosition = k + 1
                    }
                    break
                }
                // If no cached message is older, the message is placed at the start of the list.
                if (insertedPosition < 0) {
                    chatList.add(0, message)
                    insertedPosition = 0
                }
                if (insertedPosition >= 0) EventBus.getDefault()
                    .post(ChatActivityEvent(C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, insertedPosition, true))
                return
            }
            // An empty cached list just takes the message as its first entry.
            chatList.add(message)
            val event = ChatActivityEvent(
                C.ChatActivityEventType.ON_NOTIFY_ITEM_CHANGE, true
            )
            EventBus.getDefault().post(event)
        }
    }

    /**
     * This function is to filter the last seen users other than my username
     *
     * @param seenList   the seen list
     * @param myUserName my username
     * @return List of Opponent last seen user
     */
    private fun getLastSeenOpponent(seenList: List<Seen>, myUserName: String): List<Seen> {
        val opponentLastSeen: MutableList<Seen> = ArrayList()
        for (seen in seenList) {
            if (seen.username != myUserName) {
                opponentLastSeen.add(seen)
            }
        }
        return opponentLastSeen
    }
}
