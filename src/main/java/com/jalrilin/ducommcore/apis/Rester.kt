/*
 * Sends the app's HTTP requests through one entry point. execute takes an API constant and a
 * positional params array, builds a Retrofit call from one of the private service interfaces, and
 * enqueues it. Before sending, it checks connectivity, reports the result to ResterPack.netConnCb,
 * and can offer a retry dialog. Afterwards it hands the status code, the body parsed as a
 * JSONObject, and the headers to ResterPack.apiCb. The session cookie lives in the shared
 * SessionCookieManager: each request reads it under C.SERVER_URL, and any Set-Cookie response
 * header overwrites and persists it.
 */
package com.jalrilin.ducommcore.apis

import android.content.Context
import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Kotlin runs this object's property initializers in order when it is first accessed,
 * cookieManager last, and finishes before any caller can reach execute, so the cookie manager is
 * always set when a request reads it.
 */
object Rester {
    /**
     * Log tag for every Lg call in this object; simpleName yields "Rester".
     */
    val TAG = Rester::class.java.simpleName

    /**
     * Called from anywhere all api requests goes to this function
     *
     * @param context : App Context
     * @param api : API for which endpoint to call
     * @param params : Request Parameters for respective API (String, Int, Long, RequestBody)
     * @param pack : ResterPack for Rester Execution
     */
    @JvmStatic
    fun execute(context: Context, api: API, params: Array<Any>?, pack: ResterPack) {
        // Connectivity is checked with pack.context, not the context argument. When offline,
        // netConnCb gets false and no request is built. If isToPromptNet is true, the lambda given
        // to the dialog calls execute again with the same four arguments, so the whole check runs
        // again each time D invokes it.
        if (U.isNetConnected(pack.context).not()) {
            pack.netConnCb?.invoke(false)
            if (pack.isToPromptNet) D.showNoInternetDialog(pack.context) { execute(context, api, params, pack) }
            return
        }
        // This fires before the request is built, so true only means a connection was found, not
        // that the call will succeed.
        pack.netConnCb?.invoke(true)

        // A fresh Retrofit is built for every request, so each pack can target its own apiUrl. The
        // client flag is false only for PUT_FILE. No converter factory is added, so only
        // Retrofit's built-in types cross the boundary: RequestBody for @Body, strings via
        // toString for path, query and field values, and ResponseBody for results. Retrofit
        // rejects a base URL whose path does not end in a slash.
        val retrofit = Retrofit.Builder()
            .client(
                SelfSigningClientBuilder.createClient(
                    pack.context,
                    api != API.PUT_FILE
                )
            )
            .baseUrl(pack.apiUrl)
            .build()

        // The cookie is always looked up under C.SERVER_URL, even when pack.apiUrl points
        // elsewhere. It reaches the server only through the explicit @Header("Cookie") parameter
        // of the service methods that declare one.
        val sessionCookie: String = cookieManager.getCookie(C.SERVER_URL).toString()

        // If api matched no branch below, call would stay null, every later call?. step including
        // enqueue would be skipped, and apiCb would never run.
        var call: Call<ResponseBody?>? = null

        // Each branch casts params by position, so callers must pass exactly the types shown, in
        // order. A missing element or a wrong type, such as 42 (an Int) in a Long slot, throws
        // from execute before anything is sent, and no callback fires. After the first cast
        // succeeds, params is smart-cast to non-null for the later indexes.
        when (api) {
            // The branches from here through RESEND_CODE pass no sessionCookie, since they run
            // before a session exists. A session they create comes back through the Set-Cookie
            // handling in onResponse.
            API.ENTER_FB_ACCOUNT_KIT -> call = retrofit.create(AuthService::class.java).enterFBAccountKit(params?.get(0) as RequestBody)
            API.ENTER -> call = retrofit.create(AuthService::class.java).enter(params?.get(0) as String)
            // params: [username, password], sent as form fields.
            API.LOG_IN -> call = retrofit.create(AuthService::class.java).logIn(params?.get(0) as String, params[1] as String)
            API.LOG_OUT -> call = retrofit.create(AuthService::class.java).logOut(sessionCookie)
            API.IS_LOGGED_IN -> call = retrofit.create(AuthService::class.java).isLoggedInOtp(sessionCookie)
            API.SIGN_UP -> call = retrofit.create(AuthService::class.java).signUp(params?.get(0) as String, params[1] as String)
            API.VERIFY -> call = retrofit.create(AuthService::class.java).verify(params?.get(0) as String, params[1] as String)
            API.VERIFY_OTP -> call = retrofit.create(AuthService::class.java).verifyOtp(params?.get(0) as String, params[1] as String)
            // params: [phone, token, operatorId Int]. For example, [p, t, 3] becomes POST
            // /api/v1/auth/p/verify-otp?sipOperatorId=3 with token=t in the form body.
            API.VERIFY_OTP_OPERATOR_ID -> call = retrofit.create(AuthService::class.java).verifyOtpWithOperatorId(params?.get(0) as String, params[1] as String, params[2] as Int)
            API.RESEND_CODE -> call = retrofit.create(AuthService::class.java).resendCode(params?.get(0) as String)
            // POST_DEVICE_TOKEN and POST_FCM_DEVICE_TOKEN hit the same URL. The FCM variant takes
            // a third element, sent as the tokenType field.
            API.POST_DEVICE_TOKEN -> call = retrofit.create(AuthService::class.java).sendDeviceToken(sessionCookie, params?.get(0) as String, params[1] as String)
            API.POST_FCM_DEVICE_TOKEN -> call = retrofit.create(AuthService::class.java).sendFCMDeviceToken(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as String)
            // The three getChatMessage overloads share one URL and are picked by argument count:
            // no query here, after in the next branch, and before plus limit in the one after
            // that.
            API.GET_CHAT_MASSAGE -> call = retrofit.create(ChatMessageService::class.java).getChatMessage(sessionCookie, params?.get(0) as String)
            API.GET_CHAT_MESSAGE_AFTER -> call = retrofit.create(ChatMessageService::class.java).getChatMessage(sessionCookie, params?.get(0) as String, params[1] as String)
            API.GET_CHAT_MESSAGE_BEFORE -> call = retrofit.create(ChatMessageService::class.java).getChatMessage(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as Int)

            // params: [threadId, time Long, sender, sequenceId Long], all turned into path
            // segments. For example, [t, 42L, s, 7L] gives DELETE /api/v1/message/t/42/s/7.
            // EDIT_CHAT_MESSAGE adds a RequestBody as the fifth element, sent with PATCH to the
            // same path.
            API.DELETE_CHAT_MESSAGE -> call = retrofit.create(ChatMessageService::class.java).deleteChatMessage(sessionCookie, params?.get(0) as String, params[1] as Long, params[2] as String, params[3] as Long)
            API.EDIT_CHAT_MESSAGE -> call = retrofit.create(ChatMessageService::class.java).updateChatMessage(sessionCookie, params?.get(0) as String, params[1] as Long, params[2] as String, params[3] as Long, params[4] as RequestBody)

            API.GET_THREAD_ID -> call = retrofit.create(ThreadService::class.java).getThreadId(sessionCookie, params?.get(0) as String, params[1] as String)
            API.GET_THREAD_DETAILS -> call = retrofit.create(ThreadService::class.java).getThreadDetails(sessionCookie, params?.get(0) as String)
            // Both block lookups go through ProfileService. The list variant takes [username,
            // after cursor, limit Int].
            API.GET_BLOCK_DETAILS -> call = retrofit.create(ProfileService::class.java).getBlockDetails(sessionCookie, params?.get(0) as String,  params[1] as String)
            API.GET_BLOCK_DETAILS_LIST -> call = retrofit.create(ProfileService::class.java).getBlockDetailsList(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as Int)

            // The thread list calls take [username, (cursor,) limit Int]. The AFTER and BEFORE
            // variants put the cursor string at index 1.
            API.GET_MESSAGE_THREAD_LIST -> call = retrofit.create(ThreadService::class.java).getThreadList(sessionCookie, params?.get(0) as String, params[1] as Int)
            API.GET_MESSAGE_THREAD_LIST_AFTER -> call = retrofit.create(ThreadService::class.java).getThreadListAfter(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as Int)
            API.GET_MESSAGE_THREAD_LIST_BEFORE -> call = retrofit.create(ThreadService::class.java).getThreadListBefore(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as Int)
            API.CREATE_GROUP -> call = retrofit.create(ThreadService::class.java).createGroup(sessionCookie, params?.get(0) as RequestBody)
            // Group variants add a filter string at index 1 ahead of any cursor, for example [u,
            // f, 20] or [u, f, c, 20].
            API.GET_GROUP_THREAD_LIST -> call = retrofit.create(ThreadService::class.java).getGroupThreadList(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as Int)
            API.GET_GROUP_THREAD_LIST_AFTER -> call = retrofit.create(ThreadService::class.java).getGroupThreadListAfter(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as String, params[3] as Int)
            API.GET_GROUP_THREAD_LIST_BEFORE -> call = retrofit.create(ThreadService::class.java).getGroupThreadListBefore(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as String, params[3] as Int)

            API.IS_CALL_ACTIVE -> call = retrofit.create(ThreadService::class.java).getIsCallActive(sessionCookie, params?.get(0) as String)
            API.MUTE_THREAD -> call = retrofit.create(ThreadService::class.java).muteThread(sessionCookie, params?.get(0) as String)
            API.UN_MUTE_THREAD -> call = retrofit.create(ThreadService::class.java).unMuteThread(sessionCookie, params?.get(0) as String)
            // Blocking POSTs a RequestBody for the user's phone path, while unblocking sends a
            // DELETE naming one username in the path.
            API.BLOCKED_NUMBERS -> call = retrofit.create(ThreadService::class.java).blockThread(sessionCookie, params?.get(0) as String, params[1] as RequestBody)
            API.UNBLOCKED_NUMBERS -> call = retrofit.create(ThreadService::class.java).unBlockThread(sessionCookie, params?.get(0) as String, params[1] as String)
            API.REMOVE_GROUP_MEMBER -> call = retrofit.create(ThreadService::class.java).removeGroupMember(sessionCookie, params?.get(0) as String, params[1] as String)
            API.ADD_GROUP_MEMBER -> call = retrofit.create(ThreadService::class.java).addGroupMember(sessionCookie, params?.get(0) as String, params[1] as RequestBody)

            API.GET_STICKER_PACKS -> call = retrofit.create(StickerService::class.java).getPacks(sessionCookie)
            API.GET_STICKERS -> call = retrofit.create(StickerService::class.java).getStickers(sessionCookie, params?.get(0) as String)

            // Both GET_CONTACTS constants use overloads of getContacts; the LAST_JOIN_AT one adds
            // the afterTime query from index 1.
            API.GET_CONTACTS -> call = retrofit.create(ContactService::class.java).getContacts(
                sessionCookie,
                params?.get(0) as String
            )
            API.GET_CONTACTS_LAST_JOIN_AT -> call = retrofit.create(ContactService::class.java).getContacts(
                sessionCookie,
                params?.get(0) as String,
                params[1] as String
            )
            API.POST_CONTACTS -> call = retrofit.create(ContactService::class.java).postContacts(
                sessionCookie,
                params?.get(0) as String,
                params[1] as RequestBody
            )

            // GET_SIGNED_URL takes only a mimeType query string.
            API.GET_SIGNED_URL -> call = retrofit.create(FileUploadService::class.java).getSignedUrl(sessionCookie, params?.get(0) as String)
            // params: [url, key, mimeType, length Long, body]. Because of @Url, an absolute url
            // replaces pack.apiUrl for this request. mimeType and length are sent as the
            // Content-Type and Content-Length headers.
            API.PUT_FILE -> call = retrofit.create(FileUploadService::class.java).upload(
                sessionCookie,
                params?.get(0) as String,
                params[1] as String,
                params[2] as String,
                params[3] as Long,
                params[4] as RequestBody
            )

            // Each UPDATE_OWN_* branch takes [userName, value] and PATCHes one form field, so
            // changing several fields takes one request per field.
            API.GET_PROFILE -> call = retrofit.create(ProfileService::class.java).get(sessionCookie, params?.get(0) as String)
            API.GET_PROFILE_INFO -> call = retrofit.create(ProfileService::class.java).getProfileInfo(sessionCookie, params?.get(0) as String)
            API.UPDATE_OWN_DISPLAY_NAME -> call = retrofit.create(ProfileService::class.java).updateDisplayName(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_FULL_NAME -> call = retrofit.create(ProfileService::class.java).updateFullName(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_DOB -> call = retrofit.create(ProfileService::class.java).updateDob(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_ADDRESS -> call = retrofit.create(ProfileService::class.java).updateAddress(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_NID_NO -> call = retrofit.create(ProfileService::class.java).updateNidNo(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_PROFILE_PICTURE -> call = retrofit.create(ProfileService::class.java).updateProfilePicture(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_NID_PICTURE_FRONT -> call = retrofit.create(ProfileService::class.java).updateNidPictureFront(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_NID_PICTURE_BACK -> call = retrofit.create(ProfileService::class.java).updateNidPictureBack(sessionCookie, params?.get(0) as String, params[1] as String)
            API.UPDATE_OWN_PASSPORT_PICTURE -> call = retrofit.create(ProfileService::class.java).updatePassportSizePicture(sessionCookie, params?.get(0) as String, params[1] as String)
            // params: [userName, latitude, longitude], all strings.
            API.UPDATE_LOCATION -> call = retrofit.create(ProfileService::class.java).updateLocation(sessionCookie, params?.get(0) as String, params[1] as String, params[2] as String)
            // RENAME_GROUP and UPDATE_GROUP both take [threadId, RequestBody] and call the same
            // URL; getPUTBody can build that body.
            API.RENAME_GROUP -> call = retrofit.create(ProfileService::class.java).renameGroup(sessionCookie, params?.get(0) as String, params[1] as RequestBody)
            API.UPDATE_GROUP -> call = retrofit.create(ProfileService::class.java).updateGroup(sessionCookie, params?.get(0) as String, params[1] as RequestBody)
            API.GET_PRESENT_USER -> call = retrofit.create(PresenceService::class.java).get(sessionCookie)
            API.PING -> call = retrofit.create(PresenceService::class.java).getPing(sessionCookie)

            // params: [packageId Int, amount Int], both sent as decimal form fields.
            API.INVOICE -> call = retrofit.create(PaymentService::class.java).invoice(sessionCookie, params?.get(0) as Int, params[1] as Int)
            API.TRACK_LAST_CALL -> call = retrofit.create(LastCallTrackService::class.java).getLastCallInfo(sessionCookie, params?.get(0) as String)
            // params: [tId Int, trxId String].
            API.BKASH_TRXID_STATUS_UPDATE -> call = retrofit.create(PaymentService::class.java).updateBKashTrxStatus(sessionCookie, params?.get(0) as Int, params[1] as String)
            API.GET_PACKAGES -> call = retrofit.create(PaymentService::class.java).getPackages(sessionCookie)

            // The only call outside the auth group that sends no Cookie header.
            API.SYNC_APP_VERSION -> call = retrofit.create(UtilsApis::class.java).syncAppVersion()

            API.SYNC_DEPENDENCIES -> call = retrofit.create(UtilsApis::class.java).syncDependencies(sessionCookie)

            // FETCH_SIP_MISSED_CALLS takes [userName, after Long, before Long, limit Int].
            API.FETCH_SIP_MISSED_CALLS -> call = retrofit.create(CallHistoryService::class.java).getMissedCalls(
                cookie = sessionCookie,
                userName = params?.get(0) as String,
                afterTimeStamp = params[1] as Long,
                beforeTimeStamp = params[2] as Long,
                limit = params[3] as Int
            )
            // This branch reads indexes 0, 1 and 3 and never reads index 2. The array therefore
            // needs at least four elements, with the limit at index 3.
            API.FETCH_SIP_CALL_HISTORY -> call = retrofit.create(CallHistoryService::class.java).getCallHistory(
                cookie = sessionCookie,
                userName = params?.get(0) as String,
                beforeTimeStamp = params[1] as Long,
                limit = params[3] as Int
            )
        } // exhausted

        // OkHttp's Request.toString prints the method and URL, so path and query values appear in
        // the log.
        Lg.d(TAG, "\nAPI $api Request -> ${call?.request()?.toString()}")
        // Only the body's hashCode is logged, or 0 when there is no body; the body contents are
        // never written here.
        Lg.d(TAG, "\nAPI $api Request-Body-Hash -> $api : ${call?.request()?.body()?.hashCode() ?: 0}")
        // These are the headers Retrofit built from @Header parameters. Headers the OkHttp client
        // adds later are not listed.
        call?.request()?.headers()?.let { headers ->
            headers.names().forEach { key ->
                // session cookie values are not written to the log
                val value = if (key.equals("Cookie", ignoreCase = true)) "<redacted>" else headers[key]
                Lg.d(TAG, "API $api Request -> Header (${key}, ${value})")
            }
        }

        // enqueue returns at once. On Android, Retrofit runs these callbacks on the main thread by
        // default, so apiCb runs there too.
        call?.enqueue(
            object : Callback<ResponseBody?> {
                // Transport failures with no HTTP response land here. A timeout is reported as 408
                // and anything else as 500, both with null body and null headers. A real server
                // 500 reaches onResponse with non-null headers, which tells the two apart.
                override fun onFailure(call: Call<ResponseBody?>?, t: Throwable) {
                    Lg.e(TAG, "\nRester $api Failure: ${call?.request()?.toString()}", Exception("Retrofit onFailure", t))
                    if (t is SocketTimeoutException) {
                        Lg.e(TAG, "Socket timed-out")
                        pack.apiCb?.invoke(408, null, null)
                    }
                    else pack.apiCb?.invoke(500, null, null)
                }

                // The code falls back to 500 only if response is null.
                override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>?) {
                    Lg.d(TAG, "API $api Response -> Response: $response")
                    val code: Int = response?.code() ?: 500
                    // OkHttp's Headers.get returns only the last value, so with several Set-Cookie
                    // headers just the last one is stored.
                    val cookie: String? = response?.headers()?.get("Set-Cookie")
                    Lg.d(TAG, "API $api Response -> Cookie from $api : ${if (cookie != null) "<redacted>" else null}")
                    // The cookie is saved under C.SERVER_URL whatever apiUrl was used, then
                    // persisted with the context argument. Both happen before apiCb, so a request
                    // started inside apiCb already reads the new cookie.
                    if (cookie != null) {
                        cookieManager.saveCookie(C.SERVER_URL, cookie)
                        cookieManager.persistCookie(context)
                    }
                    // For a 2xx status the success body is read, otherwise the error body; a 404,
                    // for example, reads errorBody. Retrofit buffers both in memory for
                    // non-streaming calls, so string() here does not touch the network.
                    val responseBody: ResponseBody? = if (code in 200..299) response?.body() else response?.errorBody()
                    // With no body, "{}" yields an empty JSONObject. An empty string, a JSON array
                    // or plain text throws JSONException and yields null. string() consumes the
                    // body, so it can be read only once.
                    val body: JSONObject? = try { JSONObject(responseBody?.string() ?: "{}") } catch (e: JSONException) { Lg.e(TAG, "API $api Response parsing error", e); null }
                    Lg.d(TAG, "API $api Response -> Body: ${body?.toString()}")
                    // A 403 from any API other than IS_LOGGED_IN fires a separate IS_LOGGED_IN
                    // request before apiCb runs. That request
                    // is not awaited, and its result does not change what this callback receives.
                    if (code == 403 && api != API.IS_LOGGED_IN) recheckLogIn(context, pack)
                    // apiCb gets the raw response headers, including Set-Cookie, and a null body
                    // whenever parsing failed.
                    pack.apiCb?.invoke(code, body, response?.headers())
                    // The body was already consumed by string(); closing it after apiCb returns
                    // releases the response.
                    responseBody?.close()
                }
            })
    }

    /**
     * Sends IS_LOGGED_IN through execute with a pack whose apiCb ignores its arguments, with no
     * netConnCb, and with isToPromptNet false, so no dialog appears when offline. It uses the
     * default apiUrl, C.SERVER_URL, not the caller's apiUrl. Any Set-Cookie in its reply is still
     * stored by onResponse.
     */
    private fun recheckLogIn(context: Context, pack: ResterPack) {
        execute(
            context,
            API.IS_LOGGED_IN,
            null,
            ResterPack(pack.context, { _, _, _ -> }, null, false)
        )
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8. A null request yields an
     * empty string, and an IOException yields the fixed text.
     */
    private fun bodyToString(request: RequestBody?): String {
        return try {
            val buffer = Buffer()
            request?.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            "did not work"
        }
    }

    /**
     * Builds a JSON body with Content-Type application/json; charset=utf-8 from a map; for
     * example, mapOf("name" to "x") gives {"name":"x"}. It fits any RequestBody slot in params,
     * such as index 4 of EDIT_CHAT_MESSAGE.
     */
    fun getPUTBody(map: Map<String, *>): RequestBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(map).toString())

    data class ResterPack @JvmOverloads constructor(
        val context: Context,
        val apiCb: ((Int, JSONObject?, Headers?) -> Unit)? = null,
        val netConnCb: ((Boolean) -> Unit)? = null,
        val isToPromptNet: Boolean = true,
        val apiUrl: String = C.SERVER_URL
    )

    /**
     * List of all ApiServices
     */
    private interface AuthService {
        // A path starting with a slash resolves from the host root of pack.apiUrl and drops any
        // path the base URL has. @Field is only allowed on @FormUrlEncoded methods, which send
        // form bodies.
        @POST("/test/login")
        @FormUrlEncoded
        fun logIn(
            @Field("username") userName: String, @Field("password") password: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/auth/signup")
        @FormUrlEncoded
        fun signUp(
            @Field("username") userName: String, @Field("password") password: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/auth/{phone}/verify-otp")
        @FormUrlEncoded
        fun verifyOtp(@Path("phone") phone: String, @Field("token") token: String): Call<ResponseBody?>?

        @POST("/api/v1/auth/{phone}/verify-otp")
        @FormUrlEncoded
        fun verifyOtpWithOperatorId(@Path("phone") phone: String, @Field("token") token: String, @Query("sipOperatorId") operatorId: Int): Call<ResponseBody?>?

        @GET("/api/v1/auth/{phone}/resend-code")
        fun resendCode(@Path("phone") phoneNumber: String): Call<ResponseBody?>?

        @POST("/api/v1/auth/{phone}/verify")
        @FormUrlEncoded
        fun verify(
            @Path("phone") phoneNumber: String,
            @Field("code") code: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/auth/enter")
        @FormUrlEncoded
        fun enter(@Field("username") userName: String): Call<ResponseBody?>?

        @POST("/api/v1/auth/account-kit-login")
        fun enterFBAccountKit(@Body body: RequestBody): Call<ResponseBody?>?

        @GET("/api/v1/auth/logout")
        fun logOut(@Header("Cookie") cookie: String): Call<ResponseBody?>?

        @POST("/api/v1/user/{username}/push-token")
        @FormUrlEncoded
        fun sendDeviceToken(
            @Header("Cookie") cookie: String,
            @Path("username") userName: String,
            @Field("pushToken") pushToken: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/user/{username}/push-token")
        @FormUrlEncoded
        fun sendFCMDeviceToken(
            @Header("Cookie") cookie: String,
            @Path("username") userName: String,
            @Field("pushToken") pushToken: String,
            @Field("tokenType") tokenType: String,
        ): Call<ResponseBody?>?

        // is-logged-in Request
        @GET("/api/v1/auth/is-logged-in")
        fun isLoggedInOtp(@Header("Cookie") cookie: String): Call<ResponseBody?>?


        @GET("/api/account/user")
        fun getSipCredentialRoot(@Header("x-auth-token") cookie: String, @Query("username") username: String): Call<ResponseBody?>?
    }

    /**
     * All methods but the delete and edit ones share one URL. Overloads differ only in the after
     * or before and limit queries they add.
     */
    private interface ChatMessageService {
        @GET("/api/v1/thread/{threadId}/messages")
        fun getChatMessage(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/thread/{threadId}/messages")
        fun getChatMessage(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Query("after")  timeStamp: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/thread/{threadId}/messages")
        fun getChatMessage(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Query("before")  msgIdentity: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @DELETE("/api/v1/message/{threadId}/{time}/{sender}/{sequenceId}")
        fun deleteChatMessage(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Path("time") time: Long,
            @Path("sender") sender: String,
            @Path("sequenceId") sequenceId: Long
        ): Call<ResponseBody?>?

        @PATCH("/api/v1/message/{threadId}/{time}/{sender}/{sequenceId}")
        fun updateChatMessage(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Path("time") time: Long,
            @Path("sender") sender: String,
            @Path("sequenceId") sequenceId: Long,
            @Body body: RequestBody
        ): Call<ResponseBody?>?
    }

    /**
     * Six list methods share one URL. Queries are appended in parameter order; for example,
     * getGroupThreadListAfter(c, u, f, t, 20) requests
     * /api/v1/user/u/threads?filter=f&after=t&limit=20.
     */
    private interface ThreadService {
        @GET("/api/v1/user/{username}/threads")
        fun getThreadList(
            @Header("Cookie") cookie: String,
            @Path("username") myUserName: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/threads")
        fun getThreadListAfter(
            @Header("Cookie") cookie: String,
            @Path("username") myUserName: String,
            @Query("after")  after: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/threads")
        fun getThreadListBefore(
            @Header("Cookie") cookie: String,
            @Path("username") myUserName: String,
            @Query("before")  before: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/threads")
        fun getGroupThreadList(
            @Header("Cookie") cookie: String,
            @Path("username") myUserName: String,
            @Query("filter")  filter: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?
        @GET("/api/v1/user/{username}/threads")
        fun getGroupThreadListAfter(
            @Header("Cookie") cookie: String,
            @Path("username") myUserName: String,
            @Query("filter")  filter: String,
            @Query("after")  after: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/threads")
        fun getGroupThreadListBefore(
            @Header("Cookie") cookie: String,
            @Path("username") myUserName: String,
            @Query("filter")  filter: String,
            @Query("before")  beforeTime: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @GET("/api/v1/thread/{threadId}")
        fun getThreadDetails(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/call/{callId}/is-active")
        fun getIsCallActive(
            @Header("Cookie") cookie: String,
            @Path("callId") callId: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/thread/dm/{myPhone}/{targetUserPhone}")
        fun getThreadId(
            @Header("Cookie") cookie: String,
            @Path("myPhone") myPhoneNo: String,
            @Path("targetUserPhone") targetPhone: String
        ): Call<ResponseBody?>?

        @PATCH("/api/v1/thread/{threadId}/mute")
        fun muteThread(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String
        ): Call<ResponseBody?>?

        @PATCH("/api/v1/thread/{threadId}/unmute")
        fun unMuteThread(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/user/{myPhone}/blocked-numbers")
        fun blockThread(
            @Header("Cookie") cookie: String,
            @Path("myPhone") myPhoneNo: String,
            @Body contacts: RequestBody
        ): Call<ResponseBody?>?

        @DELETE("/api/v1/user/{myPhone}/blocked-numbers/{username}")
        fun unBlockThread(
            @Header("Cookie") cookie: String,
            @Path("myPhone") myPhoneNo: String,
            @Path("username") username: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/group")
        fun createGroup(
            @Header("Cookie") cookie: String,
            @Body body: RequestBody
        ): Call<ResponseBody?>?

        @POST("/api/v1/group/{threadId}/user")
        fun addGroupMember(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Body contacts: RequestBody
        ): Call<ResponseBody?>?

        @DELETE("/api/v1/group/{id}/user/{username}")
        fun removeGroupMember(
            @Header("Cookie") cookie: String,
            @Path("id") id: String,
            @Path("username") username: String
        ): Call<ResponseBody?>?
    }

    /**
     * The two getContacts overloads differ only by the afterTime query. postContacts sends its
     * RequestBody to a different path.
     */
    private interface ContactService {
        @GET("/api/v1/user/{myPhone}/registered-contacts")
        fun getContacts(
            @Header("Cookie") cookie: String,
            @Path("myPhone") myPhoneNo: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{myPhone}/registered-contacts")
        fun getContacts(
            @Header("Cookie") cookie: String,
            @Path("myPhone") myPhoneNo: String,
            @Query("afterTime")  afterTime: String
        ): Call<ResponseBody?>?

        @POST("/api/v1/user/{myPhone}/contacts")
        fun postContacts(
            @Header("Cookie") cookie: String,
            @Path("myPhone") myPhoneNo: String,
            @Body contacts: RequestBody
        ): Call<ResponseBody?>?
    }

    /**
     * getPacks needs only the cookie, and getStickers adds the pack id as a path segment.
     */
    private interface StickerService {
        @GET("/api/v1/sticker")
        fun getPacks(
            @Header("Cookie") cookie: String,
        ): Call<ResponseBody?>?

        @GET("/api/v1/sticker/{packId}")
        fun getStickers(
            @Header("Cookie") cookie: String,
            @Path("packId") packId: String
        ): Call<ResponseBody?>?
    }

    private interface FileUploadService {
        @GET("/api/v1/file/signed-request")
        fun getSignedUrl(
            @Header("Cookie") cookie: String,
            @Query("mimeType")  mimeType: String
        ): Call<ResponseBody?>?

        @PUT
        fun upload(
            @Header("Cookie") cookie: String,
            @Url signedUrl: String,
            @Query("key") key: String,
            @Header("Content-Type") mimeType: String,
            @Header("Content-Length") length: Long,
            @Body body: RequestBody
        ): Call<ResponseBody?>?
    }

    /**
     * The update methods each PATCH one form field, several of them on the same /info path.
     * renameGroup and updateGroup use paths without a leading slash, which resolve relative to the
     * base URL's path rather than the host root.
     */
    private interface ProfileService {
        @GET("/api/v1/user/{userName}/profile")
        fun get(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String
        ): Call<ResponseBody?>?


        @GET("/api/v1/user/{userName}/info")
        fun getProfileInfo(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/block-status/{block_username}")
        fun getBlockDetails(
            @Header("Cookie") cookie: String,
            @Path("username") username: String,
            @Path("block_username") block_username: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/blocked-numbers")
        fun getBlockDetailsList(
            @Header("Cookie") cookie: String,
            @Path("username") username: String,
            @Query("after")  after: String,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/profile")
        fun updateDisplayName(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("name") name: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateFullName(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("fullName") fullName: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateDob(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("dateOfBirth") dob: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateAddress(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("address") address: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateNidNo(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("nid") nidNo: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/profile")
        fun updateProfilePicture(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("proPic") proPicKey: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateNidPictureFront(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("nidPhotoFront") nidPicKey: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateNidPictureBack(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("nidPhotoBack") nidPicKey: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updatePassportSizePicture(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("photo") passportPic: String
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @PATCH("/api/v1/user/{userName}/info")
        fun updateLocation(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
            @Field("latitude") latitude: String,
            @Field("longitude") longitude: String,
        ): Call<ResponseBody?>?

        @PATCH("api/v1/group/{threadId}")
        fun renameGroup(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Body body: RequestBody
        ): Call<ResponseBody?>?

        @PATCH("api/v1/group/{threadId}")
        fun updateGroup(
            @Header("Cookie") cookie: String,
            @Path("threadId") threadId: String,
            @Body body: RequestBody
        ): Call<ResponseBody?>?
    }

    /**
     * Both methods send only the cookie. get asks /presence/users, while getPing asks /presence.
     */
    private interface PresenceService {
        @GET("/api/v1/presence/users")
        fun get(
            @Header("Cookie") cookie: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/presence")
        fun getPing(
            @Header("Cookie") cookie: String
        ): Call<ResponseBody?>?
    }

    /**
     * Long timestamps become decimal query strings; for example, before=1000 and limit=20 produce
     * ?before=1000&limit=20.
     */
    private interface CallHistoryService {
        @GET("/api/v1/user/{username}/sip-call-history")
        fun getCallHistory(
            @Header("Cookie") cookie: String,
            @Path("username") userName: String,
            @Query("before")  beforeTimeStamp: Long,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?

        @GET("/api/v1/user/{username}/missed-calls")
        fun getMissedCalls(
            @Header("Cookie") cookie: String,
            @Path("username") userName: String,
            @Query("after")  afterTimeStamp: Long,
            @Query("before")  beforeTimeStamp: Long,
            @Query("limit")  limit: Int
        ): Call<ResponseBody?>?
    }

    /**
     * Int fields are sent as decimal form values alongside the cookie header.
     */
    private interface PaymentService {
        @FormUrlEncoded
        @POST("/api/v1/sip/invoice")
        fun invoice(
            @Header("Cookie") cookie: String,
            @Field("target_package_id") packId: Int,
            @Field("amount") itemAmount: Int
        ): Call<ResponseBody?>?

        @FormUrlEncoded
        @POST("/api/v1/sip/bkash-transaction")
        fun updateBKashTrxStatus(
            @Header("Cookie") cookie: String,
            @Field("t_id") tId: Int,
            @Field("trx_id") bKashTrxId: String
        ): Call<ResponseBody?>?

        @GET("/api/v1/sip/packages")
        fun getPackages(
            @Header("Cookie") cookie: String
        ): Call<ResponseBody?>?
    }

    private interface LastCallTrackService {

        /**
         * Reached through TRACK_LAST_CALL with [userName].
         */
        @GET("/api/v1/user/{userName}/last-sip-call")
        fun getLastCallInfo(
            @Header("Cookie") cookie: String,
            @Path("userName") userName: String,
        ): Call<ResponseBody?>?
    }

    private interface UtilsApis {
        /**
         * syncAppVersion sends no cookie, so it works before login.
         */
        @GET("/api/v1/version/android")
        fun syncAppVersion(
        ): Call<ResponseBody?>?

        @GET("/api/v1/dependency")
        fun syncDependencies(
            @Header("Cookie") cookie: String,
        ): Call<ResponseBody?>?
    }

    /**
     * Each constant has one branch in execute, which fixes the params layout it expects. A new
     * constant needs both a branch there and a service method.
     */
    enum class API {
        LOG_IN,
        LOG_OUT,
        ENTER_FB_ACCOUNT_KIT,
        ENTER,
        SIGN_UP,
        VERIFY,
        VERIFY_OTP,
        VERIFY_OTP_OPERATOR_ID,
        RESEND_CODE,
        /**
         * Excluded from the 403 recheck, and the request recheckLogIn itself sends.
         */
        IS_LOGGED_IN,
        GET_CHAT_MASSAGE,
        GET_CHAT_MESSAGE_AFTER,
        GET_CHAT_MESSAGE_BEFORE,
        DELETE_CHAT_MESSAGE,
        EDIT_CHAT_MESSAGE,
        GET_THREAD_ID,
        POST_DEVICE_TOKEN,
        POST_FCM_DEVICE_TOKEN,

        GET_THREAD_DETAILS,
        IS_CALL_ACTIVE,
        CREATE_GROUP,

        GET_MESSAGE_THREAD_LIST,
        GET_MESSAGE_THREAD_LIST_AFTER,
        GET_MESSAGE_THREAD_LIST_BEFORE,

        GET_GROUP_THREAD_LIST,
        GET_GROUP_THREAD_LIST_AFTER,
        GET_GROUP_THREAD_LIST_BEFORE,

        GET_STICKER_PACKS,
        GET_STICKERS,

        GET_PRESENT_USER,

        BLOCKED_NUMBERS,
        UNBLOCKED_NUMBERS,
        GET_BLOCK_DETAILS,
        GET_BLOCK_DETAILS_LIST,

        GET_CONTACTS,
        GET_CONTACTS_LAST_JOIN_AT,
        POST_CONTACTS,

        /**
         * The only constant for which execute passes false to createClient.
         */
        PUT_FILE,
        GET_SIGNED_URL,
        UPDATE_OWN_DISPLAY_NAME,
        UPDATE_OWN_FULL_NAME,
        UPDATE_OWN_DOB,
        UPDATE_OWN_ADDRESS,
        UPDATE_OWN_NID_NO,
        UPDATE_OWN_PROFILE_PICTURE,
        UPDATE_OWN_PASSPORT_PICTURE,
        UPDATE_OWN_NID_PICTURE_FRONT,
        UPDATE_OWN_NID_PICTURE_BACK,
        UPDATE_LOCATION,

        GET_PROFILE,
        GET_PROFILE_INFO,

        MUTE_THREAD,
        UN_MUTE_THREAD,

        RENAME_GROUP,
        ADD_GROUP_MEMBER,
        REMOVE_GROUP_MEMBER,
        UPDATE_GROUP,

        PING,

        INVOICE,
        TRACK_LAST_CALL,
        BKASH_TRXID_STATUS_UPDATE,
        GET_PACKAGES,

        SYNC_APP_VERSION,
        SYNC_DEPENDENCIES,

        FETCH_SIP_MISSED_CALLS,
        FETCH_SIP_CALL_HISTORY,
   }

    /**
     * The shared cookie store: execute reads it before every request, and onResponse writes and
     * persists it whenever a Set-Cookie header arrives.
     */
    private val cookieManager: SessionCookieManager = SessionCookieManager.instance

}
