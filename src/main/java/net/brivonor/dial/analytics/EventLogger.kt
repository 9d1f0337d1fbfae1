/*
 * Sends named analytics events to Firebase Analytics. Each public method except signOut builds a
 * Bundle with one string parameter and passes it, with a fixed event name, to postEvent. That
 * parameter is stored under the key type, or hash for sendOtpHash. signOut sends its event with no
 * parameters. A shared instance is reached through the companion's Logger, which wraps the
 * EventLogger constructor in a SingletonHolder.
 */
package net.brivonor.dial.analytics

import android.content.Context
import android.os.Bundle

import com.jalrilin.ducommcore.model.SingletonHolder
import com.google.firebase.analytics.FirebaseAnalytics

class EventLogger(val context: Context) {

    // Obtain the FirebaseAnalytics instance.
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)

    companion object {

        // Passes the constructor reference, so the holder builds the EventLogger from a Context.
        val Logger = SingletonHolder<EventLogger, Context>(::EventLogger)
    }

    /**
     * data defaults to null, which lets signOut post an event without any parameters.
     */
    private fun postEvent (name: String, data: Bundle? = null) {

        // logEvent() signature logEvent(name: String, parameters: Bundle?)
        firebaseAnalytics.logEvent(name, data)
    }

    fun signUpSuccess (type: String?) {

        val data = Bundle()
        // A null type is still put into the Bundle, as a null value under the key type.
        data.putString("type", type)

        postEvent("SignUpSuccess", data)
    }

    fun signUpFailed (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("SignUpFailed", data)
    }

    fun sendOtpSuccess (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("SendOtpSuccess", data)
    }

    fun sendOtpFailed (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("SendOtpFailed", data)
    }

    /**
     * Unlike the other methods, this stores its argument under the key hash rather than type.
     */
    fun sendOtpHash (hash: String?) {

        val data = Bundle()
        data.putString("hash", hash)

        postEvent("SendOtpHash", data)
    }

    fun createCallSuccess (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("CreateCallSuccess", data)
    }

    fun joinCallSuccess (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("JoinCallSuccess", data)
    }

    fun createCallError (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("CreateCallError", data)
    }

    fun joinCallError (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("JoinCallError", data)
    }

    fun sipRegSuccess (type: String?) {

        val data = Bundle()
        data.putString("type", type)

        postEvent("SipRegSuccess", data)
    }

    fun signOut () {

        postEvent("SignOut")
    }
}
