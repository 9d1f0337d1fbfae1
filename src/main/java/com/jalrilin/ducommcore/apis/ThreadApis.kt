/*
 * Wraps the server's thread, group, mute, block and membership endpoints as fire-and-forget calls
 * that report back through a GenericCallbacks. Every method hands Rester.execute an API constant,
 * a positional parameter array and a ResterPack whose first lambda receives the HTTP status, the
 * response and the headers. Only status 200 leads to onSuccess, and every other status is passed
 * to onError as text. The list methods turn each thread JSON object into a MessageThread or
 * GroupThread keyed by thread id. getThreadDetails puts CacheManager in front of
 * pullThreadDetailsFromServer and writes to the cache before it forwards a server result.
 */
package com.jalrilin.ducommcore.apis

import android.content.Context
import androidx.collection.ArrayMap
import com.jalrilin.ducommcore.apis.Rester.API
import com.jalrilin.ducommcore.apis.Rester.ResterPack
import com.jalrilin.ducommcore.cache.CacheManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.db.GroupThread
import com.jalrilin.ducommcore.db.MessageThread
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U
import java.net.HttpURLConnection
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.annotations.NotNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless singleton: each request builds its own maps and bodies inside its own call, so
 * concurrent calls share nothing here except TAG and JSON.
 */
object ThreadApis {
    /**
     * Resolves to "ThreadApis" and is used as the tag in the Lg calls below.
     */
    private val TAG = ThreadApis::class.java.simpleName

    /**
     * Content type for request bodies built directly with RequestBody.create; only renameGroup
     * uses it, while the other body-carrying calls go through Rester.getPUTBody.
     */
    private val JSON = MediaType.parse("application/json; charset=utf-8")


    /**
     * The params array is passed to Rester.execute as given, so its order must match what the API
     * constant expects. On success the callback gets two arguments: a map from thread id to
     * MessageThread, and the raw users object from the response.
     */
    fun messageThreadListRequest(
        context: Context,
        api: API,
        params: Array<Any>,
        myUsername: String,
        @NotNull callbacks: GenericCallbacks,
    ) {
        // A new map is made on each call and captured by the response lambda, so results from
        // separate calls never mix.
        var threadMap: HashMap<String, Any?> = HashMap()
        Rester.execute(
            context, api, params, ResterPack(
                context,
                { status, response, headers ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Message Thread List api: $api Response: $response")
                        val data = U.getJSONObjectJ(response, "data")
                        val userList = U.getJSONObjectJ(data, "users")
                        Lg.d(TAG, "USERS: $userList")
                        val threads = U.getJSONArrayJ(data, "threads")
                        Lg.d(TAG, "Thread List : $threads")

                        // An empty threads array still reaches onSuccess, with an empty map.
                        for (index in 0 until threads.length()) {
                            // The cast assumes every array element is a JSON object; any other
                            // element would throw here, inside the response lambda.
                            val joThread = threads[index] as JSONObject
                            val threadId = U.getStringJ(joThread, "threadId")
                            val name = U.getStringJ(joThread, "name")
                            val threadType = U.getStringJ(joThread, "threadType")
                            val participants = U.getJSONArrayJ(joThread, "users")
                            val unreadCount = U.getIntJ(joThread, "unreadCount")
                            val lastMessage = U.getJSONObjectJ(joThread, "lastMessage")

                            val lastMessageText = U.getStringJ(lastMessage, "content")
                            val lastMessageType = U.getStringJ(lastMessage, "type")
                            val lastMessageSequenceId = U.getLongJ(lastMessage, "sequenceId")
                            val lastMessageDeleted = U.getBooleanJ(lastMessage, "deleted")
                            val lastMessageTimeStamp = U.getLongJ(lastMessage, "time")

                            val avatar = "null"
                            val userSize = participants.length()
                            // Threads whose users array has fewer than two entries are dropped
                            // from the map. For example, a thread listing only one username is
                            // logged and skipped, and the rest of the loop goes on.
                            if (userSize < 2) {
                                Lg.e(TAG, "Blank User ")
                            } else {
                                // The participants array is stored as its JSON text, for example
                                // ["a","b"], not as a parsed list. The final argument is always
                                // null here.
                                val thread = MessageThread(
                                    threadId,
                                    name,
                                    avatar,
                                    lastMessageText,
                                    lastMessageType,
                                    lastMessageSequenceId,
                                    lastMessageDeleted,
                                    lastMessageTimeStamp,
                                    unreadCount,
                                    threadType,
                                    participants.toString(),

                                    null
                                )
                                // If two threads share an id, the later one in the array replaces
                                // the earlier one.
                                threadMap[threadId] = thread
                            }
                        }

                        // Both arguments are passed positionally, so a receiver must read args[0]
                        // as the thread map and args[1] as the users JSON.
                        callbacks.onSuccess(threadMap, userList)
                    } else {
                        Lg.d(TAG, "Message Thread List Api: $api call $status")
                        // Adding an empty string only turns the status into text, so a 404 reaches
                        // onError as "404".
                        callbacks.onError(status.toString() + "")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * Works like messageThreadListRequest but builds GroupThread objects. It has no threadType
     * field and does not filter on participant count, so groups of any size, even empty ones, end
     * up in the map.
     */
    fun groupThreadListRequest(
        context: Context,
        api: API,
        params: Array<Any>,
        myUsername: String,
        @NotNull callbacks: GenericCallbacks,
    ) {
        Rester.execute(
            context, api, params, ResterPack(
                context,
                { status, response, headers ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Group ThreadList Api: $api Response: $response")
                        // Unlike the message list, the map is created inside the success branch,
                        // so a new one is allocated only when the status is 200.
                        val groupMap: HashMap<String, Any?> = HashMap()
                        val data = U.getJSONObjectJ(response, "data")
                        val userList = U.getJSONObjectJ(data, "users")
                        Lg.d(TAG, "GROUP USERS: $userList")
                        val threads = U.getJSONArrayJ(data, "threads")
                        for (index in 0 until threads.length()) {
                            val joThread = threads[index] as JSONObject
                            val threadId = U.getStringJ(joThread, "threadId")
                            val name = U.getStringJ(joThread, "name")
                            val participants = U.getJSONArrayJ(joThread, "users")
                            val unreadCount = U.getIntJ(joThread, "unreadCount")
                            val lastMessage = U.getJSONObjectJ(joThread, "lastMessage")
                            val lastMessageText = U.getStringJ(lastMessage, "content")
                            val lastMessageType = U.getStringJ(lastMessage, "type")
                            val lastMessageSequenceId = U.getLongJ(lastMessage, "sequenceId")
                            val msgTimeStamp = U.getLongJ(lastMessage, "time")
                            var msgIsDeleted = U.getBooleanJ(lastMessage, "deleted")

                            val avatar = "null"
                            // Participants are again kept as JSON text; the order of the arguments
                            // must match the GroupThread constructor.
                            val thread = GroupThread(
                                threadId,
                                name,
                                avatar,
                                lastMessageText,
                                lastMessageType,
                                lastMessageSequenceId,
                                msgIsDeleted,
                                msgTimeStamp,
                                unreadCount,
                                participants.toString(),
                            )
                            // A duplicate threadId replaces the earlier entry, so the last one in
                            // the response wins.
                            groupMap[threadId] = thread
                        }
                        // Same two-argument shape as the message list: the thread map first, then
                        // the raw users object.
                        callbacks.onSuccess(groupMap, userList)
                    } else {
                        Lg.d(TAG, "Group Thread List Api: $api call $status ")
                        callbacks.onError("$status")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    // Reports the thread details only when the returned thread id matches the requested one.
    @JvmStatic
    fun pullThreadDetailsFromServer(
        context: Context,
        threadId: String,
        @NotNull callbacks: GenericCallbacks,
    ) {
        // The only parameter sent is the requested thread id; the response is later checked
        // against it.
        val api = API.GET_THREAD_DETAILS
        Rester.execute(
            context, api, arrayOf(threadId), ResterPack(
                context,
                { status, response, headers ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Thread Details Api: ${API.GET_THREAD_DETAILS} Response: $response")

                        val data = U.getJSONObjectJ(response, "data")
                        val thread = U.getJSONObjectJ(data, "thread")

                        val returnedThreadId = U.getStringJ(thread, "threadId")
                        val threadType = U.getStringJ(thread, "type")
                        val threadName = U.getStringJ(thread, "name")

                        // Participants come from data.users, a sibling of data.thread, not from
                        // inside the thread object.
                        val participants = U.getJSONArrayJ(data, "users")
                        val muted = U.getBooleanJ(thread, "muted")
                        val canPostMessage = U.getBooleanJ(thread, "canPostMessage")
                        val activeCallID = U.getStringJ(thread, "activeCall")


                        val jsonArray = JSONArray()

                        // Builds a plain list of usernames from the participant objects. For
                        // example, [{"username":"a"},{"username":"b"}] becomes ["a","b"].
                        // org.json's getString throws JSONException if an entry has no username.
                        for (i in 0 until participants.length()) {
                            jsonArray.put(participants.getJSONObject(i).getString("username"))

                        }
                        val userStr = jsonArray.toString()
                        Lg.d(TAG, "UserStr: $userStr")

                        // Argument order is id, name, type, username list text, full participant
                        // array, muted, canPostMessage, active call id; getThreadDetails reads
                        // args[5] to args[7] by these positions.
                        if(threadId == returnedThreadId) {
                            callbacks.onSuccess(returnedThreadId, threadName, threadType, userStr, participants,muted,canPostMessage,activeCallID)
                        }
                    } else {
                        Lg.d(TAG, "Pull Thread Details Api: $api Status: $status ")
                        callbacks.onError("$status")
                    }

                }, null, false, C.SERVER_URL
            )
        )
    }

    /**
     * Asks the server for the thread that links myUsername and targetPhone, sent in that order,
     * and passes onSuccess the single threadId string.
     */
    @JvmStatic
    fun getThreadId(
        context: Context,myUsername: String,targetPhone: String,
        @NotNull callBack: GenericCallbacks,
    ) {
        val api = API.GET_THREAD_ID
        Rester.execute(
            context, api, arrayOf(myUsername, targetPhone), ResterPack(context,
                { status, response, _ ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Get ThreadId Api: $api Response: $response")
                        val data = U.getJSONObjectJ(response, "data")
                        val threadID = U.getStringJ(data, "threadId")
                        Lg.d(TAG, "ThreadId get: $threadID")
                        callBack.onSuccess(threadID)
                    } else {
                        Lg.d(TAG, "Get Thread Id Api: $api Status: $status ")
                        callBack.onError("$status")
                    }
                }, {
                    // This second lambda gets a boolean. Only a false value produces an error
                    // callback, with the fixed text "isNetOn false"; true is just logged.
                    Lg.e("ThreadId get request", "is-Net-On: $it")
                    if (!it) callBack.onError("isNetOn false")
                }, true, C.SERVER_URL
            )
        )
    }

    /**
     * Sends the thread id to MUTE_THREAD; success carries no arguments, and an error such as 500
     * arrives as "Error: 500".
     */
    @JvmStatic
    fun muteThread(context: Context, threadId: String, @NotNull callbacks: GenericCallbacks) {
        val api = API.MUTE_THREAD
        Rester.execute(
            context, api, arrayOf(threadId), ResterPack(context,
                { status, response, _ ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Muted Success: $response")
                        callbacks.onSuccess()
                    } else {
                        Lg.d(TAG, "Mute Thread Api: $api Status: $status ")
                        callbacks.onError("Error: $status")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * Mirror of muteThread for UN_MUTE_THREAD. On a 200, onSuccess runs before the response is
     * logged.
     */
    @JvmStatic
    fun unmuteThread(context: Context, threadId: String, @NotNull callbacks: GenericCallbacks) {
        val api = API.UN_MUTE_THREAD
        Rester.execute(
            context, api, arrayOf(threadId), ResterPack(context,
                { status, response, _ ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        callbacks.onSuccess()
                        Lg.d(TAG, "UnMuted Success: $response")
                    } else {
                        Lg.d(TAG, "UnMute Thread Api: $api Status: $status ")
                        callbacks.onError("Error: $status")
                    }
                    Lg.d(TAG, "Rest Call Error")
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * Sends every number in contactList in one request, as a blockedNumbers array in the body; the
     * body goes after myUsername in the params array.
     */
    fun blockNumbers(
        context: Context, myUsername: String,
        contactList: ArrayList<String>,
        @NotNull callbacks: GenericCallbacks,
    ) {
        // Copies the numbers in list order; an empty list sends an empty array.
        val contactArray = JSONArray()
        for (contact in contactList) {
            contactArray.put(contact)
        }
        val map = ArrayMap<String, Any>()
        map["blockedNumbers"] = contactArray

        // The map is turned into the request body before execute, so later changes to contactList
        // do not affect what is sent.
        val putBody = Rester.getPUTBody(map)

        Lg.d(TAG, "Post: $contactArray")

        val api = API.BLOCKED_NUMBERS

        // Here the ResterPack gets no server URL argument, unlike most calls in this object. The
        // second lambda only logs, so a false value produces no callback.
        Rester.execute(
            context, api, arrayOf(myUsername, putBody), ResterPack(context,
                { status, response, header ->
                    Lg.e(TAG, "POST API Response: $status, \n$response, \n$header")
                    if (status == HttpURLConnection.HTTP_OK) {
                        callbacks.onSuccess()
                        Lg.d(TAG, "Blocked Success: $response")
                    } else {
                        Lg.d(TAG, "Block Numbers Api: $api Status: $status")
                        callbacks.onError("Error: $status")
                    }
                }, {
                    Lg.e(TAG, "is-Net-On: $it")
                }, false
            )
        )
    }

    /**
     * Unblocks a single number, which is passed as a plain parameter rather than in a body, after
     * myUsername.
     */
    fun unBlockNumbers(
        context: Context, myUsername: String,
        unBlockNumber: String,
        @NotNull callbacks: GenericCallbacks,
    ) {

        Lg.d(TAG, "UnBlocked Number: $unBlockNumber")

        val api = API.UNBLOCKED_NUMBERS

        // As in blockNumbers, a false value in the second lambda is only logged and no callback
        // runs.
        Rester.execute(
            context, api, arrayOf(myUsername, unBlockNumber), ResterPack(context,
                { status, response, header ->
                    Lg.e(
                        TAG,
                        "UnBlock Api: $api \nStatus: $status \nHeader: $header \nResponse: $response"
                    )
                    if (status == HttpURLConnection.HTTP_OK) {
                        callbacks.onSuccess()
                        Lg.d(TAG, "UnMuted Success: $response")
                    } else {
                        Lg.d(TAG, "UnBlock Numbers Api: $api Status: $status")
                        callbacks.onError("Error: $status")
                    }
                }, {
                    Lg.e(TAG, "is-Net-On: $it")
                }, false
            )
        )
    }

    /**
     * Takes no parameters (null is passed) and gives onSuccess the whole response, not just its
     * data object.
     */
    @JvmStatic
    fun getPresentUsersFromApi(context: Context,@NotNull callbacks: GenericCallbacks) {
        val api = API.GET_PRESENT_USER
        Rester.execute(
            context, api, null, ResterPack(context,
                { status, response, header ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Get Present users: Api: $api Status: $status \nResponse: $response")
                        callbacks.onSuccess(response)
                    } else {
                        Lg.e(TAG, "Get Present users: Api: $api Status: $status")
                        callbacks.onError("Error $status")
                    }
            },
                {

                }, true, C.SERVER_URL
            )
        )
    }

    /**
     * Uses the cached details unless none are cached or fromDirectServer is true, in which case it
     * asks the server.
     */
    @JvmStatic
    fun getThreadDetails(context: Context, threadId: String, fromDirectServer: Boolean,@NotNull callbacks: GenericCallbacks)
    {
        val threadDetails = CacheManager.getThreadDetailFromCache(threadId)
        // A cache hit answers at once on the calling thread and makes no request.
        if(threadDetails!=null && !fromDirectServer)
        {
            Lg.d(TAG, "Get Thread Details from cache muted: ${threadDetails.muted} canPostMsg: ${threadDetails.canPostMessage} ")
            // The cached path reports seven values, without the active call id, while the server
            // path below forwards eight.
            callbacks.onSuccess(threadId,threadDetails.threadName,threadDetails.threadType,threadDetails.jaUserNamesStr,threadDetails.jaUserDetails,threadDetails.muted,threadDetails.canPostMessage)
        }
        else{
            // Wraps the caller's callbacks so that a server result is cached first and then
            // forwarded unchanged.
            pullThreadDetailsFromServer(context,threadId, object : GenericCallbacks{
                override fun onSuccess(vararg args: Any?) {
                    // The indices follow the argument order set in pullThreadDetailsFromServer: 5
                    // is muted, 6 is canPostMessage, 7 is the active call id.
                    Lg.d(TAG, "Get Thread Details from server muted: ${args[5]} canPostMsg: ${args[6]}  activeCallID: ${args[7]}")
                    // Runs before the caller's onSuccess, so the cache already holds the new
                    // details when the caller reacts. If the returned id does not match, nothing
                    // reaches this wrapper, so nothing is cached.
                    CacheManager.storeThreadDetailsInCache(*args)
                    callbacks.onSuccess(*args)
                }

                override fun onError(error: String) {
                    Lg.e(TAG,"Thread Details Error $error")
                    callbacks.onError(error)
                }

            })
        }
    }

    /**
     * Sends myUsername, then blockUsername. On a 200, onSuccess gets the data object from the
     * response.
     */
    @JvmStatic
    fun getBlockDetails(context: Context, myUsername: String, blockUsername: String, @NotNull callbacks: GenericCallbacks)
    {
        val api = API.GET_BLOCK_DETAILS

        Rester.execute(
            context, api, arrayOf(myUsername, blockUsername), ResterPack(
                context,
                {status, response, _ ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Rename Group Api: BLOCK_DETAILS Status: $status \nResponse: $response")
                        // Here data is read as an object, while getBlockDetailsList reads it as an
                        // array.
                        val data = U.getJSONObjectJ(response, "data")
                        callbacks.onSuccess(data)
                    } else {
                        Lg.d(TAG, "Error $status")
                        callbacks.onError("Error $status")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * The params array holds myUsername, after and limit, in that order, with limit passed as an
     * Int.
     */
    @JvmStatic
    fun getBlockDetailsList(context: Context, myUsername: String, after: String, limit: Int, @NotNull callbacks: GenericCallbacks)
    {
        val api = API.GET_BLOCK_DETAILS_LIST

        Rester.execute(
            context, api, arrayOf(myUsername, after, limit), ResterPack(
                context,
                {status, response, _ ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Rename Group Api: BLOCK_DETAILS Status: $status \nResponse: $response")
                        // A 200 with a null response goes to onError with "Empty Json" instead of
                        // onSuccess.
                        if (response != null) {
                            val data = U.getJSONArrayJ(response, "data")
                            callbacks.onSuccess(data)
                        } else {
                            callbacks.onError("Empty Json")
                        }
                    } else {
                        Lg.d(TAG, "Error $status")
                        callbacks.onError("Error $status")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * Sends the new name in a JSON body. onSuccess receives the name the server returns, not the
     * newGroupName that was requested.
     */
    @JvmStatic
    fun renameGroup(context: Context, threadId: String, newGroupName:String, @NotNull callbacks: GenericCallbacks)
    {
        Lg.d(TAG,"RenameGroup Api Called: threadId: $threadId, newGroupName: $newGroupName")

        // Produces a body such as {"name":"Team"}. If put throws, the stack trace is printed and
        // an empty object is sent.
        val body = JSONObject()
        try {
            body.put("name", newGroupName)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The body is made as application/json with UTF-8 from the field above, and is passed
        // after threadId in the params array.
        val put = RequestBody.create(JSON, body.toString())
        val api = API.RENAME_GROUP

        Rester.execute(
            context, api, arrayOf(threadId, put), ResterPack(
                context,
                { status, response, _ ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.d(TAG, "Rename Group Api: $api Status: $status \nResponse: $response")
                        val data = U.getJSONObjectJ(response, "data")
                        val newName = U.getStringJ(data, "name")
                        callbacks.onSuccess(newName)
                    } else {
                        Lg.d(TAG, "Error $status")
                        callbacks.onError("Error $status")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * Sends only the userName of each OiiUser, as a users array. An empty list sends an empty
     * array.
     */
    @JvmStatic
    fun addGroupMember(context: Context, threadId: String, contactList: ArrayList<OiiUser>, @NotNull callbacks: GenericCallbacks)
    {
        Lg.d(TAG, "Add Group Member Api called")
        val participants = JSONArray()
        for (user in contactList) {
            participants.put(user.userName)
            Lg.d(TAG, "User: ${user.userName}")
        }
        val map = ArrayMap<String, Any>()
        map["users"] = participants

        // Built with the same Rester helper as blockNumbers, so both calls share the same body
        // format.
        val putBody = Rester.getPUTBody(map)

        val api = API.ADD_GROUP_MEMBER

        Rester.execute(
            context, api, arrayOf(threadId, putBody), ResterPack(context,
                { status, response, header ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        try {

                            val data = U.getJSONObjectJ(response,"data")
                            Lg.d(TAG, "Add Group Member Api: $api \nResponse: $response")
                            // Success gives no arguments; the caller has to fetch the group again
                            // to see the new members.
                            callbacks.onSuccess()

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        Lg.e(TAG, "Add Group Member Api: $api Status: $status")
                        callbacks.onError("Error $status")
                    }
                }, null, true, C.SERVER_URL
            )
        )
    }

    /**
     * Removes a single member by username, passed after threadId, with no request body.
     */
    @JvmStatic
    fun removeGroupMember(context: Context, threadId: String, username: String, @NotNull callbacks: GenericCallbacks)
    {
        Lg.d(TAG," remove Group Member username: $username")

        val api = API.REMOVE_GROUP_MEMBER

        // Has no server URL argument. A false value in the second lambda is only logged, so the
        // caller gets no callback for it.
        Rester.execute(
            context, api, arrayOf(threadId, username), ResterPack(context,
                { status, response, header ->
                    if (status == HttpURLConnection.HTTP_OK) {
                        Lg.e(
                            TAG,
                            "Remove Group Member Api: $api Status: $status \nHeader: $header \nResponse$response"
                        )
                        callbacks.onSuccess()
                    } else {
                        Lg.e(TAG, "Remove Group Member Api: $api Status: $status")
                        callbacks.onError("Error: $status")
                    }
                }, {
                    Lg.e(TAG, "is-Net-On: $it")
                }, false
            )
        )
    }
}
