/*
 * Dialog action that closes the dialog it is handed by dismissing it.
 */
package net.brivonor.dial.activity

import android.app.Dialog

import com.jalrilin.ducommcore.utils.D

class DismissDialogActor : D.DialogActor {
    override fun onAction(dialog: Dialog) {
        dialog.dismiss()
    }
}
