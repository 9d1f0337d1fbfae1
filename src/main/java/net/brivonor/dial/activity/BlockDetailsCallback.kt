/*
 * Reads the "blocked" flag from the JSON result, stores it, and when it is true switches the chat
 * screen to a read-only state on the UI thread. In that state posting is turned off, the send icon
 * turns gray, the options icon is hidden and the blocked notice and icon are shown. Errors are
 * only logged.
 */
package net.brivonor.dial.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import org.json.JSONObject

import net.brivonor.dial.R

class BlockDetailsCallback(private val activity: ChatActivity) : GenericCallbacks {

    override fun onSuccess(vararg args: Any) {
        // args[0] must be a JSONObject, or the cast throws before anything is recorded.
        val isBlocked = U.getBooleanJ(args[0] as JSONObject, "blocked")
        activity.run { this@BlockDetailsCallback.isBlockedCb = isBlocked }
        Lg.d(ChatActivity.TAG, "IsBlocked: $isBlocked")
        if (isBlocked) {
            // A false result leaves the views and canPostMsgFlag as they were, so nothing here
            // re-enables posting.
            activity.runOnUiThread {
                activity.canPostMsgFlag = false
                // Post Disable BC User Blocked
                activity.findViewById<ImageView>(R.id.ivSendMsg)
                    .setImageResource(R.drawable.ic_send_gray_24dp)
                activity.findViewById<ImageView>(R.id.ivOptionsMsg).visibility = View.GONE
                activity.findViewById<TextView>(R.id.tvUserBlocked).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.ivUserBlocked).visibility = View.VISIBLE
            }

        }
    }

    override fun onError(error: String) {
        Lg.d(ChatActivity.TAG, "IsBlocked Error: $error")
    }
}
