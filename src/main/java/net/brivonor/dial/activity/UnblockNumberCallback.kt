/*
 * Handles the outcome of an unblock request for a ChatActivity. On success it allows posting
 * again, restores the send icon and options button, and hides the blocked notices. Errors are only
 * logged.
 */
package net.brivonor.dial.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.Lg

import net.brivonor.dial.R

class UnblockNumberCallback internal constructor(private val activity: ChatActivity) :
    GenericCallbacks {
    override fun onSuccess(vararg args: Any?) {
        activity.canPostMsgFlag = true
        // The flag is set at once, while view changes are posted to the UI thread, since onSuccess
        // is not assumed to run there.
        activity.runOnUiThread {
            activity.findViewById<ImageView>(R.id.ivSendMsg).setImageResource(R.drawable.ic_send_24dp)
            activity.findViewById<ImageView>(R.id.ivOptionsMsg).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.tvUserBlocked).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.ivUserBlocked).visibility = View.GONE
        }
    }

    override fun onError(error: String?) {
        Lg.d(ChatActivity.TAG, error.toString())
    }
}
