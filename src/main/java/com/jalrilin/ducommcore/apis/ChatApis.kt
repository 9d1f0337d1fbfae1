/*
 * Wraps the chat-message REST calls. Each method passes an API id and an ordered parameter array
 * to Rester.execute, wrapped in a ResterPack whose lambda handles the response, and reports back
 * through the GenericCallbacks it was given. The four fetch methods follow one path: on status 200
 * they read the "data" object, take its "seenTime" object and "messages" array, build a
 * ChatMessage list with Gson and call onSuccess(list, seenTime). Delete and edit instead pull
 * single fields out of "data" and pass them to onSuccess in a fixed order. The object holds no
 * mutable state; only the log tag and the JSON media type are shared.
 */
package com.jalrilin.ducommcore.apis

import android.content.Context
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.ChatMessage
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

object ChatApis {
    /**
     * Log tag used by every method, taken from the class's simple name.
     */
    private val TAG = ChatApis::class.java.simpleName


    /** Get last chat message from server
     *
     * @param context
     * @param threadId
     * @param callBack
     * */
    @JvmStatic
    fun getLatestChatMessage(context: Context, threadId: String, callBack: GenericCallbacks) {

        // No cursor or limit is sent here; the parameter array holds only the thread id.
        val api = Rester.API.GET_CHAT_MASSAGE
        Rester.execute(context, api, arrayOf(threadId), Rester.ResterPack(context, { status, obj: JSONObject?, _ ->
            if (status == 200) {
                Lg.d(TAG, "Get Last Chat Message Api: $api Response: $obj")
                val jData = U.getJSONObjectJ(obj, "data")
                // seenTime is read as a JSON object rather than a number, and is handed to
                // onSuccess exactly as U.getJSONObjectJ returns it.
                val seenTime = U.getJSONObjectJ(jData, "seenTime")

                Lg.d(TAG, "Seen Time: $seenTime")

                val messageArray = U.getJSONArrayJ(jData, "messages")

                val gson = Gson()
                // The anonymous TypeToken subclass keeps the generic List<ChatMessage> type at
                // runtime, so Gson builds ChatMessage items instead of maps. The array is turned
                // back into a string first because Gson parses text here.
                val list: MutableList<ChatMessage> = gson.fromJson(messageArray.toString(), object : TypeToken<List<ChatMessage>>() {}.type)
                // Callers receive the message list as the first argument and seenTime as the
                // second.
                callBack.onSuccess(list, seenTime)

            } else {
                Lg.e(TAG, "Get Last Chat Message Api: $api Status: $status")
                callBack.onError("Error: $status")
            }
        }, null, true, C.SERVER_URL))
    }

    /** Get Complete Chat Message based on params
     *
     * @param context
     * @param api
     * @param params api params according to api
     * @param callBack result
     * */
    @JvmStatic
    fun getChatMessage(context: Context, api: Rester.API, params: Array<Any>?, callBack: GenericCallbacks) {

        // Here the caller picks the endpoint and builds the parameters, so the array must match
        // what that API expects; params may be null and is handed to Rester unchanged.
        Rester.execute(context, api, params, Rester.ResterPack(context, { status, obj: JSONObject?, _ ->
            if (status == 200) {
                Lg.d(TAG, "Get Chat Message Api: $api Response: $obj")
                val jData = U.getJSONObjectJ(obj, "data")
                val seenTime = U.getJSONObjectJ(jData, "seenTime")

                Lg.d(TAG, "Seen Time: $seenTime")

                val messageArray = U.getJSONArrayJ(jData, "messages")
                Lg.d(TAG, "Messages: $messageArray")

                val chatMessageList = ArrayList<ChatMessage>()
                for (i in 0 until messageArray.length()) {
                    val joMessage = messageArray[i] as JSONObject
                    val threadId = U.getStringJ(joMessage, "threadId")
                    val time = U.getLongJ(joMessage, "time")
                    val sender = U.getStringJ(joMessage, "sender")
                    val sequenceId = U.getLongJ(joMessage, "sequenceId")
                    val content = U.getStringJ(joMessage, "content")
                    val isDelete = U.getBooleanJ(joMessage, "deleted")
                    val deletedAt = U.getBooleanJ(joMessage, "deleted")
                    val deletedString = U.getBooleanJ(joMessage, "deletedAt")
                    val isEdited = U.getBooleanJ(joMessage, "edited")
                    val type = U.getStringJ(joMessage, "type")

                    val message = ChatMessage(threadId, time, sender, content, sequenceId, "null", -1, type, null, false, true)
                    message.edited = isEdited
                    message.deleted = isDelete
                    message.status = 6
                    chatMessageList += message
                }

                val gson = Gson()
                // As in the other fetch methods, the list sent to onSuccess comes straight from
                // Gson parsing the raw messages array.
                val list: MutableList<ChatMessage> = gson.fromJson(messageArray.toString(), object : TypeToken<List<ChatMessage>>() {}.type)
                callBack.onSuccess(list, seenTime)
            } else {
                Lg.e(TAG, "Get Chat Message Api: $api Status: $status")
                callBack.onError("Error: $status")
            }
        }, null, true, C.SERVER_URL))
    }


    /** Get before Chat Message from server
     *
     * @param context
     * @param threadId
     * @param lastTime
     * @param sender
     * @param sequenceId
     * @param limit
     * @param callBack
     * */
    @JvmStatic
    fun getBeforeChatMessage(context: Context, threadId: String, lastTime: Long, sender: String, sequenceId: Long, limit: Int, callBack: GenericCallbacks) {

        val api = Rester.API.GET_CHAT_MESSAGE_BEFORE
        // The second parameter is a cursor made by joining time, sender and sequence id with
        // colons. For example, time 1700, sender "ann" and sequence 4 give "1700:ann:4". The limit
        // follows as the third entry.
        Rester.execute(context, api, arrayOf(threadId, "$lastTime:$sender:$sequenceId", limit), Rester.ResterPack(context, { status, obj: JSONObject?, _ ->
            if (status == 200) {
                Lg.d(TAG, "Get Before Chat Message Api: $api Response: $obj")
                val jData = U.getJSONObjectJ(obj, "data")
                val seenTime = U.getJSONObjectJ(jData, "seenTime")
                Lg.d(TAG, "Seen time: $seenTime")

                val messageArray = U.getJSONArrayJ(jData, "messages")
                val gson = Gson()
                val list: MutableList<ChatMessage> = gson.fromJson(messageArray.toString(), object : TypeToken<List<ChatMessage>>() {}.type)
                callBack.onSuccess(list, seenTime)

            } else {
                Lg.e(TAG, "Get Before Chat Message Api: $api Status: $status")
                callBack.onError("Error: $status")
            }
        }, null, true, C.SERVER_URL))
    }

    /** Get after Chat Message from server
     *
     * @param context
     * @param threadId
     * @param lastMsgTime
     * @param lastMsgSender
     * @param lastMsgSequenceId
     * @param callBack
     * */
    fun getAfterChatMessage(context: Context, threadId: String, lastMsgTime: Long, lastMsgSender: String, lastMsgSequenceId: Long, callBack: GenericCallbacks) {

        // This method lacks @JvmStatic, so Java callers must go through ChatApis.INSTANCE. It uses
        // the same colon-joined cursor as getBeforeChatMessage but sends no limit.
        val api = Rester.API.GET_CHAT_MESSAGE_AFTER
        Rester.execute(context, api, arrayOf(threadId, "$lastMsgTime:$lastMsgSender:$lastMsgSequenceId"), Rester.ResterPack(context, { status, obj: JSONObject?, _ ->
            if (status == 200) {
                Lg.d(TAG, "Get After Chat Message Api: $api Response: $obj")
                val jData = U.getJSONObjectJ(obj, "data")
                val seenTime = U.getJSONObjectJ(jData, "seenTime")
                Lg.d(TAG, "Seen time: $seenTime")
                val messageArray = U.getJSONArrayJ(jData, "messages")

                val gson = Gson()
                val list: MutableList<ChatMessage> = gson.fromJson(messageArray.toString(), object : TypeToken<List<ChatMessage>>() {}.type)

                callBack.onSuccess(list, seenTime)
            } else {
                // Failure is reported as "Error: <status>", matching the other fetch methods.
                callBack.onError("Error: $status")
            }
        }, null, true, C.SERVER_URL))
    }

    /** Delete a chat message
     *
     * @param context
     * @param threadId
     * @param time
     * @param sender
     * @param sequenceId
     * @param callBack
     * */
    @JvmStatic
    fun deleteChatMessage(context: Context, threadId: String, time: Long, sender: String, sequenceId: Long, callBack: GenericCallbacks) {

        // The message key is sent as four separate parameters (thread id, time, sender, sequence
        // id), not as a colon-joined cursor.
        Rester.execute(context, Rester.API.DELETE_CHAT_MESSAGE, arrayOf(threadId, time, sender, sequenceId), Rester.ResterPack(context, { status, obj: JSONObject?, _ ->
            if (status == 200) {
                Lg.d(TAG, "Response delete chat message: $obj")
                val jData = U.getJSONObjectJ(obj, "data")
                // These locals shadow the method parameters, so the values passed to the callback
                // come from the server response rather than the request.
                val threadId = U.getStringJ(jData, "threadId")
                val messageTime = U.getLongJ(jData, "time")
                val sender = U.getStringJ(jData, "sender")
                val isDeleted = U.getBooleanJ(jData, "deleted")
                val deletedAt = U.getStringJ(jData, "deletedAt")

                // Callers must read the arguments positionally: thread id, time, deleted flag
                // after sender, then the deletedAt string.
                callBack.onSuccess(threadId, messageTime, sender, isDeleted, deletedAt)
            } else {
                // Unlike the fetch methods, the error carries only the bare status code, with no
                // "Error: " prefix.
                callBack.onError(status.toString())
            }
        }, null, true, C.SERVER_URL))
    }

    /**
     * Content type for JSON request bodies, built once and reused by editChatMessage.
     */
    private val JSON = MediaType.parse("application/json; charset=utf-8")

    /** edit and update it into server
     *
     * @param context
     * @param threadId
     * @param time
     * @param sender
     * @param sequenceId
     * @param newContent
     * @param callBack
     * */
    @JvmStatic
    fun editChatMessage(context: Context, threadId: String, time: Long, sender: String, sequenceId: Long, newContent: String, callBack: GenericCallbacks) {
        val jParam = JSONObject()
        // If put throws, the stack trace is printed and the request still goes out with whatever
        // jParam holds.
        try {
            jParam.put("newContent", newContent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The body is a JSON object whose only key is "newContent".
        val body = RequestBody.create(JSON, jParam.toString())


        // The request body goes last in the parameter array, after the four parts of the message
        // key.
        Rester.execute(context, Rester.API.EDIT_CHAT_MESSAGE, arrayOf(threadId, time, sender, sequenceId, body), Rester.ResterPack(context, { status, obj: JSONObject?, _ ->
            if (status == 200) {
                Lg.d(TAG, "edit Message API Response: $obj")
                val jData = U.getJSONObjectJ(obj, "data")
                val threadId = U.getStringJ(jData, "threadId")
                val messageTime = U.getLongJ(jData, "time")
                val sender = U.getStringJ(jData, "sender")
                val content = U.getStringJ(jData, "content")
                val isEdited = U.getBooleanJ(jData, "edited")
                val editedAt = U.getStringJ(jData, "editedAt")

                // The arguments arrive in this order: thread id, time, sender, updated content,
                // edited flag, and the editedAt string.
                callBack.onSuccess(threadId, messageTime, sender, content, isEdited, editedAt)
            } else {
                Lg.d(TAG, "Error $status")
                // As in deleteChatMessage, the error carries only the bare status code.
                callBack.onError(status.toString())
            }
        }, null, true, C.SERVER_URL))
    }
}
