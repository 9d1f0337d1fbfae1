/*
 * Receives Firebase Cloud Messaging callbacks for the app. A new device token is saved to
 * preferences and, when a user name is stored, passed to FcmToken.sendToServer. An incoming
 * message with a data payload has its "id", "event" and "data" entries handed to
 * PushHelper.parsePushData, together with the database manager and the source label "FCM". A
 * notification payload is only logged.
 */
package net.brivonor.dial.fcm

import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.brivonor.dial.App
import net.brivonor.dial.helpers.PushHelper

class FcmMessageService : FirebaseMessagingService() {
    private var databaseManager: DatabaseManager? = null

    override fun onNewToken(deviceToken: String) {
        super.onNewToken(deviceToken)
        Lg.d(TAG, "New token:  $deviceToken")
        setFCMDeviceTokenInSharedPref(deviceToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // The manager is fetched on every message rather than at creation, so the field stays null
        // until the first message arrives; no other method here reads it.
        databaseManager = DatabaseManager.getInstance(App.getContext())
        Lg.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Lg.d(TAG, "Message data payload: " + remoteMessage.data)
            // Any of these keys may be missing, in which case null is passed on to parsePushData.
            val id = remoteMessage.data["id"]
            val event = remoteMessage.data["event"]
            val data = remoteMessage.data["data"]
            Lg.d(TAG, "ID: $id EVENT: $event DATA$data")

            PushHelper.parsePushData(
                    id,
                    event,
                    data,
                    this, databaseManager, "FCM")
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Lg.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    /**
     * Stores the token locally and sends it to the server when a user is logged in.
     */
    private fun setFCMDeviceTokenInSharedPref(deviceToken: String) {
        P.setFCMDeviceToken(this, deviceToken)
        Lg.d(TAG, "FCM Device Token set in SharedPreference")
        val user = P.getUserName(this)
        // An empty user name means no one is logged in, so the token is only saved;
        // FcmToken.checkFcmTokenAndSend reads that saved value and sends it later.
        if (user != "") {
            FcmToken.sendToServer(this, user, deviceToken)
        }
    }

    companion object {
        private val TAG = FcmMessageService::class.java.simpleName
    }
}
