/*
 * Wraps a Context and forwards a background-socket flag to P: init passes isSocketRunInBackground
 * to P.setIsBgSocketServiceEnabled, and isSocketBgEnabled returns P.getIsBgSocketServiceEnabled
 * for that same context.
 */
package com.jalrilin.ducommcore.manager

import android.content.Context
import android.os.Bundle
import com.jalrilin.ducommcore.model.SingletonHolder
import com.jalrilin.ducommcore.utils.P

class DuRtcManager(val context: Context) {

    companion object {
        @JvmField
        val holder = SingletonHolder<DuRtcManager, Context>(::DuRtcManager)
    }

    fun init(authToken: String, isSocketRunInBackground: Boolean) {
        P.setIsBgSocketServiceEnabled(context, isSocketRunInBackground)
    }

    fun isSocketBgEnabled(): Boolean {
        return P.getIsBgSocketServiceEnabled(context)
    }

    private fun postEvent(name: String, params: Bundle? = null) {

    }
}
