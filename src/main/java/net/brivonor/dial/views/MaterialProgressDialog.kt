package net.brivonor.dial.views

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import com.afollestad.materialdialogs.MaterialDialog

/**
 * A progress dialog built from the given builder, showing the message and, when given, the
 * preview image as its icon.
 */
class MaterialProgressDialog(message: String, preview: Bitmap?, builder: MaterialDialog.Builder) {

    private val dialog: MaterialDialog = builder.content(message).apply {
        if (preview != null) icon(BitmapDrawable(builder.context.resources, preview))
    }.build()

    val isShowing: Boolean
        get() = dialog.isShowing

    fun setMessage(message: CharSequence) = dialog.setContent(message)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun cancel() = dialog.cancel()
}
