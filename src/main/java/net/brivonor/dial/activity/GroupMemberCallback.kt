/*
 * Dismisses a shared dialog when the callback fires. The dialog comes through a mutable reference,
 * so it can be assigned after this object is built.
 */
package net.brivonor.dial.activity

import com.afollestad.materialdialogs.MaterialDialog
import com.jalrilin.ducommcore.interfaces.SimpleCallback

import kotlin.jvm.internal.Ref

class GroupMemberCallback(private val dialogRef: Ref.ObjectRef<MaterialDialog>) : SimpleCallback<Any> {
    override fun callback(`object`: Any) {
        // The argument must be a Number, which is converted to Int.
        callback((`object` as Number).toInt())
    }

    fun callback(obj: Int) {
        // The reference may still be empty when the callback fires; in that case nothing happens.
        if (dialogRef.element != null) {
            dialogRef.element!!.dismiss()
        }
    }
}
