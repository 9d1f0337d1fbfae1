/*
 * Sends the FCM device token to the server, at most once for each distinct token value.
 * checkFcmTokenAndSend uses the token saved in preferences, or asks Firebase Instance ID for one
 * when nothing usable is stored, saving and sending the result. sendToServer compares the token
 * with the last one the server accepted and posts only when they differ. The sent token is
 * recorded only after a 200 response, so a failed post is retried on the next call.
 */
package net.brivonor.dial.fcm

import android.app.Activity
import android.content.Context

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

object FcmToken {
    private val TAG = FcmToken::class.java.simpleName

    @JvmStatic
    fun checkFcmTokenAndSend(context: Context, activity: Activity) {
        val fcmToken = P.getFCMDeviceToken(context)
        // Only logged here; the real comparison with the sent token happens in sendToServer.
        val token_sent = P.getSentFCMDeviceToken(context)

        Lg.d(TAG, "FCM: $fcmToken sent token: $token_sent")
        // A stored value of "empty" counts as no token, so one is requested from Firebase instead.
        if (fcmToken != "empty") {
            sendToServer(context, P.getUserName(context), fcmToken)
        } else {
            getTokenFromFcm(context, activity)
        }
    }

    private fun getTokenFromFcm(context: Context, activity: Activity) {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()

        // Passing the activity ties the listener to its lifecycle, so the callback is dropped if
        // the activity stops before the task completes; only success is handled, and a failure
        // leaves nothing saved.
        firebaseInstanceId.instanceId
                .addOnSuccessListener(activity, OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                    val token = instanceIdResult.token
                    // Saved before sending, so a later checkFcmTokenAndSend takes the stored-token
                    // branch even if this post fails.
                    P.setFCMDeviceToken(context, token)
                    sendToServer(context, P.getUserName(context), token)
                    Lg.e("getFCMToken", token)
                })
    }

    @JvmStatic
    fun sendToServer(context: Context, username: String, deviceToken: String) {
        val token_sent = P.getSentFCMDeviceToken(context)
        // If the server last accepted "abc" and deviceToken is "abc", no request is made; a new
        // token "xyz" differs and is posted.
        if (token_sent != deviceToken) {
            try {
                Rester.execute(context, Rester.API.POST_FCM_DEVICE_TOKEN,
                        arrayOf(username, deviceToken, "fcm"),
                        Rester.ResterPack(
                                context,
                                { status, data, headers  ->
                                    if (status == 200) {
                                        Lg.d("fcmTokenSend", "Response: push token $data")
                                        // Recording only on status 200 leaves the previous value
                                        // in place for any other status, so the same token is
                                        // posted again on the next call.
                                        P.setSentFCMDeviceToken(context, deviceToken);
                                    } else {
                                        Lg.d("fcmTokenSend", "Fcm token send status: $status")
                                    }
                                },
                                {}, //negative; ignore
                                true,
                                C.SERVER_URL
                        ))
            } catch (e: Exception) {
                // Exceptions thrown while starting the request are only printed; the sent token is
                // unchanged, so a later call retries.
                e.printStackTrace()
            }
        }
    }
}
