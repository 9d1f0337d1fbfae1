/*
 * Dialog action that cancels the given dialog, the same as CancelDialogActor.
 */
package net.brivonor.dial.activity

import android.app.Dialog

import com.jalrilin.ducommcore.utils.D

class SecondCancelDialogActor : D.DialogActor {
    override fun onAction(dialog: Dialog) {
        dialog.cancel()
    }
}
