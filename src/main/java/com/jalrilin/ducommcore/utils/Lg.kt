/*
 * Forwards each call unchanged to android.util.Log at the matching level, so callers such as D's
 * no-internet dialog log through this one object.
 */
package com.jalrilin.ducommcore.utils

import android.util.Log

/**
 * Utility for writing logs
 */
object Lg {

	@JvmStatic
	fun d(tag: String, message: String?) {
		Log.d(tag, message)
	}

	@JvmStatic
	fun i(tag: String, message: String?) {
		Log.i(tag, message)
	}

	/**
	 * Logs at info level under the fixed tag "Dial", for callers that have no tag of their own.
	 */
	@JvmStatic
	fun i(message: String?) {
		i("Dial", message)
	}

	@JvmStatic
	fun w(tag: String, message: String?) {
		Log.w(tag, message)
	}

	@JvmStatic
	fun v(tag: String, message: String?) {
		Log.v(tag, message)
	}

	@JvmStatic
	fun e(tag: String, message: String?) {
		Log.e(tag, message)
	}

	@JvmStatic
	fun e(tag: String, message: String?, exception: Throwable?) {
		Log.e(tag, message, exception)
	}
}
