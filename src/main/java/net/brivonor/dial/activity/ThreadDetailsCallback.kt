/*
 * Unpacks the thread-details result and applies its mute, post-permission and active-call state to
 * ChatActivity. It then passes only the caller's mobile number on to the wrapped callback. Errors
 * go straight through to that callback.
 */
package net.brivonor.dial.activity

import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import org.json.JSONArray

class ThreadDetailsCallback(
    private val activity: ChatActivity,
    private val callbacks: GenericCallbacks
) : GenericCallbacks {
    override fun onSuccess(vararg args: Any?) {
        // Expects at least eight args in this fixed order. A missing or mistyped one throws before
        // any activity state changes.
        val oiiDp: String = args[0] as String
        val oiiTitle: String = args[1] as String
        val oiiId: String = args[2] as String
        val callerMobile: String = args[3] as String
        val members: JSONArray = args[4] as JSONArray
        val isMuted = args[5] as Boolean
        val canPostMsg = args[6] as Boolean
        val activeCallStr = args[7] as String

        Lg.d(ChatActivity.TAG, "activeCall: $activeCallStr")

        Lg.d(
            ChatActivity.TAG,
            "Can Post Msg: $canPostMsg  Muted: $isMuted"
        )

        activity.isMuted = isMuted
        // Rebuilds the options menu so it shows the new mute state.
        activity.invalidateOptionsMenu()

        // A true value leaves canPostMsgFlag unchanged, so a restriction set elsewhere, such as by
        // BlockDetailsCallback, is not undone.
        if (!canPostMsg) {
            // Disable sending message, you can only read messages
            activity.canPostMsgFlag = false
        }

        // A non-empty activeCallStr shows the active call bar on the UI thread with that string.
        if (!U.isEmpty(activeCallStr)) {
            Lg.d(ChatActivity.TAG, "Visible the Active Call Button")
            activity.runOnUiThread {
                activity.showActiveCallBar(activeCallStr)
            }

        }

        // Called only after the activity state above has been set.
        callbacks.onSuccess(callerMobile)
    }

    override fun onError(error: String) {
        callbacks.onError(error)
    }
}
