/*
 * Logs a user in by posting an authorization code as JSON to the server, then keeping the session
 * cookie the server sends back. Control passes from enter through Rester.execute to the response
 * lambda. On a 200 response, the lambda saves the Set-Cookie header for the server URL in the
 * shared cookie manager and persists it before it reports success. A non-200 code or a missing
 * cookie goes to onError instead.
 */
package com.jalrilin.ducommcore.apis

import android.content.Context

import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

object AuthApis {

    private val TAG = AuthApis::class.java.simpleName
    val JSON = MediaType.parse("application/json; charset=utf-8")
    private val cookieManager = SessionCookieManager.instance

    @JvmStatic
    fun enter(context: Context, authorizationCode: String, callbacks: GenericCallbacks) { // Logs in the user

        val json = JSONObject()
        try {
            json.put("fbAuthorizationCode", authorizationCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val body = RequestBody.create(JSON, json.toString())

        Rester.execute(context,
                Rester.API.ENTER_FB_ACCOUNT_KIT,
                arrayOf(body),
                Rester.ResterPack(context,
                        { code: Int, response: JSONObject?, headers: Headers? ->
                            if (code == 200) {
                                Lg.d(TAG, "Json Response: $response")
                                // OkHttp's Headers.get returns only the last value for a name, so
                                // only one Set-Cookie header is stored.
                                val cookie = headers?.get("Set-Cookie")
                                if (cookie != null) {
                                    cookieManager.saveCookie(C.SERVER_URL, cookie)
                                    // The cookie is written to disk before the success callback
                                    // runs, so callers find the session already persisted.
                                    cookieManager.persistCookie(context)
                                    callbacks.onSuccess(response)
                                } else {
                                    callbacks.onError("raw cookies null")
                                }
                            } else {
                                callbacks.onError("error: $code")
                            }
                        }, {}))
    }
}
