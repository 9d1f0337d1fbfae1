/*
 * Wraps the platform WebView cookie store in one shared instance that saves, reads and wipes
 * cookies by URL. Callers follow a save with persistCookie so the cookie reaches disk.
 */
package com.jalrilin.ducommcore

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

class SessionCookieManager private constructor() {
    private val cookieManager: CookieManager = CookieManager.getInstance()

    fun saveCookie(url: String, cookie: String?) {
        cookieManager.setCookie(url, cookie)
    }

    fun getCookie(url: String): String? {
        return cookieManager.getCookie(url)
    }

    fun clearCookie() {
        cookieManager.removeAllCookie()
    }

    fun persistCookie(context: Context) {
        // Below API 21 the legacy sync manager has to be created before its instance can sync.
        // Newer releases flush the store directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context)
            CookieSyncManager.getInstance().sync()
        } else {
            cookieManager.flush()
        }
    }

    companion object {
        val instance = SessionCookieManager()
    }
}
