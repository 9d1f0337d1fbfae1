package com.jalrilin.ducommcore.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.DialogTitle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.jalrilin.ducommcore.R
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject

object D {
	/**
	 * Tag used when logging failures of the no-internet dialog.
	 */
	private val TAG = D::class.java.simpleName

	/**
	 * A simple utility for a Material Dialog
	 *
	 * @param context      context in which this dialog is shown
	 * @param msg          the message to be shown in a dialog
	 * @param okListener   called when the OK button is clicked
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		msg: String,
		okListener: DialogActor
	) {
		showDialog(context, SpannableStringBuilder(msg), okListener)
	}

	/**
	 * A simple utility for a Material Dialog
	 *
	 * @param context      context in which this dialog is shown
	 * @param msg          the message to be shown in a dialog
	 * @param okListener   called when the OK button is clicked
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		msg: SpannableStringBuilder,
		okListener: DialogActor
	) {
		// Uses an empty title, "OK" as the positive label and a null cancel text, with autoCancel
		// and cancelable both true.
		showDialog(
			context,
			SpannableString(""),
			SpannableString(msg),
			null,
			SpannableString("OK"),
			null,
			okListener,
			null
		)
	}

	/**
	 * A simple utility for a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param msg          The message to be shown
	 * @param okText       OK text
	 * @param okListener   Called when the OK button is clicked
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		msg: String,
		okText: String,
		okListener: DialogActor,
	) {
		// Passes an empty title and cancel text and no custom view.
		showDialog(context, "", msg, null, okText, "", okListener, null, true, true)
	}

	/**
	 * A simple utility for a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param title        Title of the dialog
	 * @param message      Message to be shown in dialog
	 * @param customView   The custom view to be shown instead of message. If you provide this view the message provided in `message` field will be completely ignored
	 * @param okText       Positive button (OK) Text
	 * @param cancelText   Negative button (cancel) text
	 * @param okListener   On OK button click
	 * @param cancelListener   On cancel button click
	 */
	@JvmStatic
	@JvmOverloads
	fun showDialog(
		context: Context,
		title: String,
		message: String,
		customView: View? = null,
		okText: String? = null,
		cancelText: String = "CLOSE",
		okListener: DialogActor? = null,
		cancelListener: DialogActor? = null,
		autoCancel: Boolean = true
	) {
		showDialog(
			context, SpannableString(title), SpannableString(message), customView,
			SpannableString(okText ?: ""), SpannableString(cancelText), okListener,
			cancelListener, autoCancel, true
		)
	}

	/**
	 * A simple utility for showing a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param title        Title of the dialog
	 * @param message      Message to be shown in dialog
	 * @param customView   The custom view to be shown instead of message. If you provide this view the message provided in `message` field will be completely ignored
	 * @param okText       Positive button (OK) Text
	 * @param cancelText   Negative button (cancel) text
	 * @param okListener   On OK button click
	 * @param cancelListener   On cancel button click
	 */
	@JvmStatic
	@JvmOverloads
	fun showDialog(
		context: Context,
		title: String,
		message: String,
		customView: View?,
		okText: String?,
		cancelText: SpannableString?,
		okListener: DialogActor?,
		cancelListener: DialogActor?,
		autoCancel: Boolean = true
	) {
		showDialog(
			context, SpannableString(title), SpannableString(message), customView,
			SpannableString(okText ?: ""), cancelText, okListener,
			cancelListener, autoCancel, true
		)
	}

	/**
	 * A simple utility for showing a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param title        Title of the dialog
	 * @param message      Message to be shown in dialog
	 * @param customView   The custom view to be shown instead of message. If you provide this view the message provided in `message` field will be completely ignored
	 * @param okText       Positive button (OK) Text
	 * @param cancelText   Negative button (cancel) text
	 * @param okListener   On OK button click
	 * @param cancelListener   On cancel button click
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		title: String,
		message: String,
		customView: View?,
		okText: String,
		cancelText: String,
		okListener: DialogActor?,
		cancelListener: DialogActor?,
		autoCancel: Boolean = true,
		cancelable: Boolean = true
	) {
		showDialog(
			context, SpannableString(title),
			SpannableString(message), customView, SpannableString(okText),
			SpannableString(cancelText), okListener, cancelListener, autoCancel, cancelable
		)
	}

	/**
	 * A simple utility for showing a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param title        Title of the dialog
	 * @param message      Message to be shown in dialog
	 * @param customView   The custom view to be shown instead of message. If you provide this view the message provided in `message` field will be completely ignored
	 * @param okText       Positive button (OK) Text
	 * @param cancelText   Negative button (cancel) text
	 * @param okListener   On OK button click
	 * @param cancelListener   On cancel button click
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		title: SpannableString,
		message: SpannableString,
		customView: View?,
		okText: SpannableString?,
		cancelText: SpannableString?,
		okListener: DialogActor?,
		cancelListener: DialogActor?,
	) {
		showDialog(
			context, title, message, customView, okText,
			cancelText, okListener, cancelListener, true, true
		)
	}

	/**
	 * A simple utility for showing a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param title        Title of the dialog
	 * @param message      Message to be shown in dialog
	 * @param customView   The custom view to be shown instead of message. If you provide this view the message provided in `message` field will be completely ignored
	 * @param okText       Positive button (OK) Text
	 * @param cancelText   Negative button (cancel) text
	 * @param okListener   On OK button click
	 * @param cancelListener   On cancel button click
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		title: SpannableString,
		message: SpannableString,
		customView: View?,
		okText: SpannableString?,
		cancelText: SpannableString?,
		okListener: DialogActor?,
		cancelListener: DialogActor?,
		autoCancel: Boolean
	) {
		showDialog(
			context, title, message, customView, okText,
			cancelText, okListener, cancelListener, autoCancel, true
		)
	}

	/**
	 * A simple utility for showing a Material Dialog
	 *
	 * @param context      Context in which this dialog is shown
	 * @param title        Title of the dialog
	 * @param message      Message to be shown in dialog
	 * @param customView   The custom view to be shown instead of message. If you provide this view the message provided in `message` field will be completely ignored
	 * @param okText       Positive button (OK) Text
	 * @param cancelText   Negative button (cancel) text
	 * @param okListener   On OK button click
	 * @param cancelListener   On cancel button click
	 */
	@JvmStatic
	fun showDialog(
		context: Context,
		title: SpannableString,
		message: SpannableString,
		customView: View?,
		okText: SpannableString?,
		cancelText: SpannableString?,
		okListener: DialogActor?,
		cancelListener: DialogActor?,
		autoCancel: Boolean = true,
		cancelable: Boolean = true
	) {
		val builder = MaterialDialog.Builder(context)
			.theme(Theme.LIGHT)
			.title(title)
			.cancelable(cancelable)
			.autoDismiss(autoCancel)
			.onNegative { dialog, _ ->
				cancelListener?.onAction(dialog)
				// Closes the dialog after the cancel listener even when autoDismiss is off; the
				// check skips a dialog that is already closed.
				if (dialog.isShowing) dialog.dismiss()
			}
		// Without okText no positive button is added, and okListener then has nothing to attach
		// to.
		if (okText != null) builder.positiveText(okText)
		if (okListener != null) {
			// OK has no explicit dismiss, so with autoCancel false the listener has to close the
			// dialog itself.
			builder.onPositive { dialog, _ -> okListener.onAction(dialog) }
		}
		if (!U.isEmpty(cancelText)) {
			builder.negativeText(cancelText?.toString() ?: "")
		}
		// A custom view replaces the message entirely; true wraps it in a scroll view.
		if (customView != null) builder.customView(customView, true)
		else builder.content(message)
		builder.show()
	}

	/**
	 * Shows a warning-colored snack bar with the given message
	 *
	 * @param col parent coordinator layout of an activity
	 * @param message Message to be shown in the notification
	 */
	@JvmStatic
	fun showWarningSnackBar(col: CoordinatorLayout, message: String) {
		// Any exception while building or showing the snack bar is printed and swallowed, so
		// nothing is shown.
		try {
			Snackbar.make(col, message, Snackbar.LENGTH_LONG)
				.setActionTextColor(ContextCompat.getColor(col.context, R.color.white))
				.apply {
					view.setBackgroundColor(
						ContextCompat.getColor(
							col.context,
							R.color.warning_color
						)
					)
				}
				.show()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Shows an error-colored snack bar with the given message
	 *
	 * @param col parent coordinator layout of an activity
	 * @param message Message to be shown in the notification
	 */
	@JvmStatic
	fun showErrorSnackBar(col: CoordinatorLayout, message: String) {
		try {
			Snackbar.make(col, message, Snackbar.LENGTH_LONG)
				.setActionTextColor(U.getColor(col.context, R.color.white))
				.apply {
					view.setBackgroundColor(ContextCompat.getColor(col.context, R.color.error_color))
				}
				.show()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/***
	 * Shows a plain snack bar which is non interactive
	 *
	 * @param col                      the coordinator layout used as base
	 * @param message                     the string to be show
	 */
	@JvmStatic
	fun showSnackMsg(
		col: CoordinatorLayout,
		message: String
	) {
		try {
			Snackbar.make(col, message, Snackbar.LENGTH_LONG).show()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * On API 29 and lower, centres the toast text by reaching into its default view; a failure
	 * there is logged and the toast is still shown.
	 */
	@JvmStatic
	fun showToastShort(ctx: Context, message: String) {
		val toastMsg = Toast.makeText(ctx, message, Toast.LENGTH_SHORT)
		try {
			// From API 30 on, a text toast has no view to adjust, so the centring is limited to
			// older releases.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				toastMsg.view?.findViewById<TextView>(android.R.id.message)?.gravity =
					Gravity.CENTER
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		// Called outside the try so a failed centring never stops the toast from appearing.
		toastMsg.show()
	}

	@JvmStatic
	fun showToastLong(ctx: Context, message: String) {
		val toastMsg = Toast.makeText(ctx, message, Toast.LENGTH_LONG)
		try {
			// Unlike the short toast this has no API check; the safe calls make it do nothing when
			// the toast has no view.
			toastMsg.view?.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
		} catch (e: Exception) {
			e.printStackTrace()
		}
		toastMsg.show()
	}

	fun showApiErrorMessage(ctx: Context, jo: JSONObject?) {
		// The fallback text is used when jo is null and is also given to U.getStringJ for the
		// "msg" lookup.
		showToastLong(
			ctx,
			if (jo != null) U.getStringJ(
				jo,
				"msg",
				"Network Error! Try again later."
			) else "Network Error! Try again later."
		)
	}

	/**
	 * Holds the last dialog built, even one whose show failed; that one is not showing, so it does
	 * not block the next call.
	 */
	private var noNetDialog: AlertDialog? = null
	fun showNoInternetDialog(context: Context, retryNoNet: (() -> Unit)?) {
		// Only one no-internet dialog is shown at a time; repeat calls while it is up are ignored.
		if (noNetDialog?.isShowing == true) return
		try {
			val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
			builder.setMessage("No internet! Please connect to internet ...")
			builder.setNegativeButton(
				"Settings"
			) { dialog, _ ->
				dialog.dismiss()
				context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
			}
			// The Retry button exists only when a callback is given; otherwise Settings is the
			// only button.
			if (retryNoNet != null) {
				builder.setPositiveButton(
					"Retry"
				) { dialog, _ ->
					dialog.dismiss()
					retryNoNet()
				}
			}
			noNetDialog = builder.create()
			// Window size, dim and animation are applied before show so the first frame already
			// uses them.
			noNetDialog.setDialogThemes()
			val shownDialog = noNetDialog!!
			// The reference is dropped once the dialog's window goes away, including when its
			// activity is destroyed.
			shownDialog.window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
				override fun onViewAttachedToWindow(v: View) {}
				override fun onViewDetachedFromWindow(v: View) {
					if (noNetDialog === shownDialog) noNetDialog = null
				}
			})
			noNetDialog!!.show()
		} catch (exp: java.lang.Exception) {
			Lg.e(TAG, "Exception during showing the No-Internet-Dialog.", exp)
		}
	}

	@JvmStatic
	@JvmOverloads
	fun Dialog?.setDialogThemes(
		dimPercentage: Float = 0.7f,
		gravity: Int = Gravity.CENTER, // allow setting gravity
		themeResId: Int = R.style.DialogAnimation_BottomMiddle
	) {
		try {
			// A null receiver throws here and is caught below, so calling this on a null dialog
			// only prints a stack trace.
			this!!.setCanceledOnTouchOutside(true)
			val window = this.window!!
			window.setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
			window.setGravity(gravity)

			val attributes = window.attributes
			attributes.dimAmount = dimPercentage
			// Replaces the window flags with FLAG_DIM_BEHIND alone rather than adding it to the
			// existing flags.
			attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
			attributes.windowAnimations = themeResId
			window.attributes = attributes

			if (this is AlertDialog) {
				// The content is built first so the appcompat title view exists; if no view is found
				// the colour change is skipped, and a found view is assumed to be a DialogTitle.
				this.create()
				this.findViewById<View>(androidx.appcompat.R.id.alertTitle)?.let {
					(it as DialogTitle).setTextColor(ContextCompat.getColor(this.context, R.color.black_87_percent))
				}
			}
		} catch (exp: Exception) {
			exp.printStackTrace()
		}
	}

	/**
	 * Declared as a fun interface so Kotlin callers can pass a lambda.
	 */
	fun interface DialogActor {
		fun onAction(dialog: Dialog)
	}

	/**
	 * Colours are packed ARGB ints passed straight to setBackgroundColor, not colour resource ids.
	 */
	object ColoredSnackBar {
		private val red = -0x0bbcca
		private val green = -0xb350b0
		private val blue = -0xde6a0d
		private val orange = -0x3ef9

		private fun getSnackBarLayout(snackbar: Snackbar?): View? {
			return snackbar?.view
		}

		/**
		 * A null snack bar or view leaves nothing to colour, so the call does nothing.
		 */
		private fun colorSnackBar(snackbar: Snackbar?, color: Int) {
			getSnackBarLayout(snackbar)?.setBackgroundColor(color)
		}

		fun info(snackbar: Snackbar) {
			colorSnackBar(snackbar, blue)
		}

		fun warning(snackbar: Snackbar) {
			colorSnackBar(snackbar, orange)
		}

		fun error(snackbar: Snackbar) {
			colorSnackBar(snackbar, red)
		}

		fun confirm(snackbar: Snackbar) {
			colorSnackBar(snackbar, green)
		}
	}
}
