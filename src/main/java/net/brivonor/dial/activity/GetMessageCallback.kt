/*
 * Callback for a thread-details request that only logs success or failure. The result values and
 * the error text are ignored.
 */
package net.brivonor.dial.activity

import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.Lg

class GetMessageCallback : GenericCallbacks {

    override fun onSuccess(vararg args: Any?) {
        Lg.d(ChatActivity.TAG, "Get Thread Details Successfully")
    }

    override fun onError(s: String?) {
        Lg.d(ChatActivity.TAG, "Get thread Details Error")

    }

}
