/*
 * Dialog action that cancels the dialog it is handed.
 */
package net.brivonor.dial.activity

import android.app.Dialog

import com.jalrilin.ducommcore.utils.D

class CancelDialogActor : D.DialogActor {
    override fun onAction(dialog: Dialog) {
        dialog.cancel()
    }
}
