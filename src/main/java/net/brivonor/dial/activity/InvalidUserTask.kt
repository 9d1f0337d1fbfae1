/*
 * Runnable that shows a short toast saying the chat partner is invalid. Unless the screen is
 * recovering, it then offers a dialog after 500 ms to invite that user. Both dialog buttons finish
 * ChatActivity, and INVITE first dismisses the dialog and opens the app share flow.
 */
package net.brivonor.dial.activity

import android.app.Dialog
import android.os.Handler

import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R

internal class InvalidUserTask(private val activity: ChatActivity, private val isRecovering: Boolean) :
    Runnable {

    override fun run() {
        D.showToastShort(activity, "Invalid User!\nPlease restart the app & try again.")

        if (!isRecovering) {
            // Handler() binds to the Looper of the calling thread, so run must be called on a
            // thread that has one, such as the main thread.
            Handler().postDelayed({
                // Skips the dialog if the activity is no longer alive when the delay ends.
                if (ChatActivity.isActivityAlive) {
                    D.showDialog(
                        activity,
                        "Unregistered User",
                        "Do you want to invite this user(" + activity.calleeUsername + ") to " + activity.getString(R.string.app_name) + "?",
                        null,
                        "INVITE",
                        "LATER",
                        object : D.DialogActor {
                            override fun onAction(dialog: Dialog) {
                                dialog.dismiss()
                                U.shareApp(activity)
                                activity.finish()
                            }
                        },
                        object : D.DialogActor {
                            override fun onAction(dialog: Dialog) {
                                activity.finish()
                            }
                        }, true, false
                    )
                }
            }, 500)
        }
    }
}
