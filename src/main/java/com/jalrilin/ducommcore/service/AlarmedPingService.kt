/*
 * Pings the server when a session cookie exists for C.SERVER_URL, then checks the message socket.
 * onHandleIntent resets retryCount and calls callPingApi, which sends Rester.API.PING. A non-200
 * reply posts another callPingApi with a longer delay until PingHelper.MAX_RETRY_COUNT, and every
 * attempt shares retryCount. After each request is issued, checkSocketService asks MessageService
 * whether its socket is connected. If it is not, and DuRtcManager reports the background socket
 * enabled, it broadcasts an init action.
 */
package com.jalrilin.ducommcore.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.jalrilin.ducommcore.MessageService
import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.helpers.PingHelper
import com.jalrilin.ducommcore.manager.DuRtcManager
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P

class AlarmedPingService : IntentService("OnlinePing") {
    /**
     * Shared by the first call and all delayed retries. It sets both the retry delay and the
     * stopping point.
     */
    internal var retryCount = 0
    private val cookieManager = SessionCookieManager.instance

    override fun onHandleIntent(intent: Intent?) {
        if (cookieManager != null) {
            val authCookie = cookieManager!!.getCookie(C.SERVER_URL)

            if (authCookie != null) {
                Lg.d(TAG, "Ping for user: " + P.getUserName(this) + "")
                // False when the intent is null, lacks the extra, or carries false.
                val mIsAppInFg = intent != null && intent.hasExtra(KEY_APP_FG) && intent.getBooleanExtra(KEY_APP_FG, false)
                retryCount = 0
                callPingApi(mIsAppInFg)
            }
        }
    }

    fun callPingApi(isAppInFg: Boolean) {
        val mContext = this
        if (isAppInFg)
            P.setIsAutoStartEnabled(mContext, true)
        try {
            // A fresh ping starts the counter at 1; the delayed retry keeps its count.
            if (retryCount == 0) retryCount = 1
            Rester.execute(mContext, Rester.API.PING, null, Rester.ResterPack(mContext, { code, json, headers ->
                try {
                    // Any non-200 code retries, as long as the counter is below the limit.
                    if (code != 200 && retryCount < PingHelper.MAX_RETRY_COUNT) {
                        // The delay uses the count before the increment. First failure: count 1,
                        // retry in 10 s, count becomes 2. Second failure: retry in 20 s, count
                        // becomes 3. This goes on until the count reaches MAX_RETRY_COUNT.
                        Handler().postDelayed({ callPingApi(isAppInFg) }, retryCount.toLong() * 10 * 1000)
                        retryCount++
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, null, false))

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs right after the request is issued, whatever its result, and again on each retry.
        checkSocketService(mContext)

    }

    private fun checkSocketService(context: Context) {
        var socketConnected = false
        try {
            // getInstance can throw before the service is set up. The catch leaves socketConnected
            // false, so that case is handled as disconnected.
            socketConnected = MessageService.getInstance().isSocketConnected
        } catch (e: Exception) {
            Lg.d(TAG, "Message Service not initialized")
        }

        Lg.d(TAG, "Socket Connection Status: $socketConnected")
        if (!socketConnected) {
            // Not Connected to socket

            Lg.d(TAG, "Try to connect socket ")
            val mManager = DuRtcManager(context)
            // With the background socket disabled, a dropped socket is only logged.
            if (mManager.isSocketBgEnabled()) {
                // used BG service
                Lg.d(TAG, "Bg_Socket_Service enabled")
                broadcastToInitApp()
            } else {
                Lg.d(TAG, "Bg_Socket_Service disabled")
            }
        }
    }

    private fun broadcastToInitApp() {
        val intent = Intent()
        // An implicit broadcast with only this action set; any registered receiver for it gets it.
        intent.action = "com.ducomm.INIT_APP"
        sendBroadcast(intent)
    }

    companion object {
        private val TAG = AlarmedPingService::class.java.simpleName
        const val KEY_APP_FG = "is_app_fg"
    }
}
