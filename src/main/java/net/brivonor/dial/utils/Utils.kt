/*
 * Holds UI helpers: it resolves a drawable id by name through reflection, opens the dialer and
 * builds a progress dialog. dialToCall and showCallChooser work as a pair, since a comma-separated
 * number list opens a chooser and picking an entry calls dialToCall again with that single number.
 */
package net.brivonor.dial.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.jalrilin.ducommcore.utils.Lg

import java.util.Locale
import java.util.StringTokenizer

import net.brivonor.dial.R

object Utils {
    @JvmStatic
    fun getResId(drawableName: String): Int {
        return try {
            R.drawable::class.java.getField(drawableName).getInt(null)
        } catch (e: Exception) {
            Lg.e("COUNTRYPICKER", "Failure to get drawable id.", e)
            -1
        }
    }

    @JvmStatic
    private fun showCallChooser(context: Context, phoneNumber: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setTitle("Select to Dial:")
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_item)
        // For example, "555-0101, ext:12, 555-0199" gives two entries, because tokens starting
        // with ext: in any letter case are dropped.
        val st = StringTokenizer(phoneNumber, ",")
        while (st.hasMoreTokens()) {
            val token = st.nextToken().trim { it <= ' ' }
            if (!token.lowercase(Locale.getDefault()).startsWith("ext:")) {
                arrayAdapter.add(token)
            }
        }
        builder.setAdapter(arrayAdapter) { _: DialogInterface?, which: Int ->
            // dial the selected number
            dialToCall(context, arrayAdapter.getItem(which)!!)
        }
        builder.show()
    }

    @JvmStatic
    fun dialToCall(context: Context, phoneNumber: String) {
        if (phoneNumber.contains(",")) { // check if there are multiple Numbers:
            showCallChooser(context, phoneNumber)
        } else {
            val uri = Uri.parse("tel:$phoneNumber")
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            val intent = Intent(Intent.ACTION_DIAL, uri)
            context.startActivity(intent)
        }
    }

    /**
     * Lays out an indeterminate spinner beside the given text and returns the dialog already
     * showing and cancelable, so the caller only has to dismiss it.
     */
    fun setProgressDialog(
        context: Context, progressText: String
    ): androidx.appcompat.app.AlertDialog {
        // make a horizontal parent-linear-layout
        val llPadding = 30
        val llParent = LinearLayout(context)
        llParent.orientation = LinearLayout.HORIZONTAL
        llParent.setPadding(llPadding, llPadding, llPadding, llPadding)
        llParent.gravity = Gravity.CENTER
        var llParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        llParent.layoutParams = llParam

        // the progressbar
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        // The right padding keeps a gap between the spinner and the text.
        progressBar.setPadding(0, 0, llPadding, 0)
        progressBar.layoutParams = llParam

        // the loading-text
        llParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(context)
        tvText.text = progressText
        tvText.layoutParams = llParam

        // add views to the parent-layout
        llParent.addView(progressBar)
        llParent.addView(tvText)

        // set-up the window/dialog obj
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setCancelable(true)
        builder.setView(llParent)
        val dialog = builder.create()
        dialog.show()
        // The window attributes are changed after show() so the dialog shrinks to wrap its
        // content.
        if (dialog.window != null) {
            // make this dialog a bit smaller:
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window!!.attributes)
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window!!.attributes = layoutParams
        }
        return dialog
    }

    private val TAG = Utils::class.java.simpleName
}
