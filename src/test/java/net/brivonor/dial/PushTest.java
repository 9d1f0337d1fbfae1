/*
 * Tests FcmMessageService as Firebase would drive it: whether new push tokens reach the server,
 * how data pushes are handled by their event name, and how incoming-call pushes are checked
 * against the server. push builds a fresh service for each message and gives it a unique id from
 * the event name and System.nanoTime. Notifications are read back as "title: text" strings from
 * the shadow NotificationManager. The Room database is cleared after each test, and closeAppSocket
 * tears down the app's call service where a test opened sockets.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jalrilin.ducommcore.CallService;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.P;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import kotlin.Unit;
import net.brivonor.dial.fcm.FcmMessageService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends JobTest {
    static final String ME = "8801711000031", BOB = "8801711000032";

    /** Delivers a data push as the Firebase service would, built from the test's input. */
    void push(String event, JSONObject data) {
        // Each push gets its own service instance, created through Robolectric's service
        // lifecycle.
        FcmMessageService service = Robolectric.buildService(FcmMessageService.class).create().get();
        // The payload goes under "data" as a JSON string, next to the "event" name that selects
        // the handler.
        service.onMessageReceived(new RemoteMessage.Builder("dial@fcm.googleapis.com")
                .addData("id", event + System.nanoTime()).addData("event", event).addData("data", data.toString()).build());
    }

    List<String> notifications() {
        List<String> out = new ArrayList<>();
        // A notification without a title or text shows "null" in that part of the string.
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return out;
    }

    boolean notified(String text) {
        return notifications().stream().anyMatch(s -> s.contains(text));
    }

    /**
     * Asks the server for the thread between ME and other through the app's REST client. The
     * one-element array lets the callback hand its result out of the lambda.
     */
    String threadWith(String other) {
        String[] id = {null};
        Rester.INSTANCE.execute(context, Rester.API.GET_THREAD_ID, new Object[]{ME, other},
                new Rester.ResterPack(context, (st, json, h) -> {
                    // optString gives "" when threadId is missing, which still ends the wait
                    // below.
                    id[0] = json.optJSONObject("data").optString("threadId");
                    return Unit.INSTANCE;
                }));
        waitUntil("thread id", 5_000, () -> id[0] != null);
        return id[0];
    }

    /** The Room database outlives each test's Application: leave no threads or calls behind. */
    @After
    public void clearDatabase() {
        AppDatabase.getDatabase(context).clearAllTables();
    }

    /** Closes the app's socket as sign-out does (the App object outlives each test's Application). */
    static void closeAppSocket() {
        // Any exception from getting or clearing the call service is swallowed, so this can run in
        // finally blocks without hiding the test's own result.
        try {
            CallService.getInstance().clearCallService();
        } catch (Exception ignored) {
        }
    }

    @Test
    public void newTokenIsSentToTheServerOnlyWhenSignedIn() {
        FcmMessageService service = Robolectric.buildService(FcmMessageService.class).create().get();
        // Before sign-in the token is only stored locally, and the sent token stays "".
        service.onNewToken("token-before-sign-in");
        pump(1_000);
        assertEquals("token-before-sign-in", P.getFCMDeviceToken(context));
        assertEquals("", P.getSentFCMDeviceToken(context));

        signIn(ME);
        // Once signed in, a new token is sent and recorded as sent after the server accepts it.
        service.onNewToken("token-1");
        waitUntil("token accepted", 5_000, () -> "token-1".equals(P.getSentFCMDeviceToken(context)));
    }

    @Test
    public void dataPushesAreHandledByEvent() throws Exception {
        signIn(ME);
        String thread = threadWith(BOB);
        // Bob's server record gets a name before the message push arrives.
        server.setUserField(BOB, "name", "Bob");
        push("message", new JSONObject().put("type", "text").put("sender", BOB).put("content", "hello from push")
                .put("threadId", thread).put("time", System.currentTimeMillis()).put("sequenceId", 1));
        waitUntil("message notification", 5_000, () -> notified("hello from push"));
        // The pushed message is also stored in the local message table for that thread.
        assertTrue(DatabaseManager.getInstance(context).loadAllMessage(thread).stream()
                .anyMatch(m -> "hello from push".equals(m.getContent())));

        push("registered", new JSONObject().put("username", BOB));
        // The "joined" notification names the new user by phone number.
        waitUntil("joined notification", 5_000, () -> notified(BOB + " registered in Dial."));

        push("nidVerification", new JSONObject().put("status", "pending"));
        // These two are asserted straight after push with no wait, so the NID status is stored and
        // notified within onMessageReceived.
        assertEquals("pending", P.getNidVerificationStatus(context));
        assertTrue(notified("Your NID verification status: pending"));

        push("recharge", new JSONObject().put("recharge", "100").put("balance", "150.00").put("expiry", "2027-01-31")
                .put("package", new JSONObject().put("id", 2).put("name", "Regular").put("rpm", "0.45")));
        // The recharge push updates balance and expiry at once and starts an activity whose extras
        // carry the dialog title.
        assertEquals("150.00", P.getBalance(context));
        assertEquals("2027-01-31", P.getExpiryDate(context));
        assertEquals("Dial : Account Recharged",
                shadowOf((Application) context).getNextStartedActivity().getStringExtra("dialogTitle"));
    }

    @Test
    public void incomingCallTheServerNoLongerHasBecomesAMissedCall() throws Exception {
        signIn(ME);
        // A fresh call id the server never created, so the app treats the call as already over and
        // records it as missed.
        String callId = "call-" + System.nanoTime();
        push("incomingCall", new JSONObject().put("caller", new JSONObject().put("name", "Bob").put("username", BOB))
                .put("callId", callId).put("callees", new JSONArray().put(new JSONObject().put("username", ME)))
                .put("isVideoCall", false)
                .put("thread", new JSONObject().put("threadId", "t-" + callId).put("threadType", "oneToOne").put("name", JSONObject.NULL)));
        waitUntil("missed call notification", 5_000, () -> notified("You missed a call"));
        // The call history holds an entry for that id with status "missedCall".
        assertEquals("missedCall", AppDatabase.getDatabase(context).callHistoryDao().entriesWithCallId(callId).get(0).getCallStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void incomingCallStillActiveOnTheServerRings() throws Exception {
        // Signing in as BOB first captures his session cookie; clearing it and signing in as ME
        // leaves the app as ME while the test keeps Bob's cookie.
        signIn(BOB);
        String bobCookie = SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL);
        SessionCookieManager.Companion.getInstance().clearCookie();
        signIn(ME);
        String thread = threadWith(BOB);
        closeAppSocket();

        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        // Bob's own socket: forceNew keeps it apart from the app's connection, and every transport
        // request carries Bob's cookie.
        Socket bob = IO.socket(server.baseUrl(), options);
        bob.io().on(Manager.EVENT_TRANSPORT, a -> ((Transport) a[0]).on(Transport.EVENT_REQUEST_HEADERS,
                h -> ((Map<String, List<String>>) h[0]).put("Cookie", List.of(bobCookie))));
        bob.connect();
        try {
            waitUntil("caller connected", 5_000, bob::connected);
            String[] callId = {null};
            // The server's acknowledgement carries the id of the call it created.
            bob.emit("createCallRequest", new JSONObject().put("threadId", thread).put("referenceId", "ref-1").put("isVideoCall", false),
                    (Ack) a -> callId[0] = ((JSONObject) a[0]).optString("callId"));
            waitUntil("call created", 5_000, () -> callId[0] != null);

            // This push uses the live call id, so the server still has the call when the app
            // checks it.
            push("incomingCall", new JSONObject().put("caller", new JSONObject().put("name", "Bob").put("username", BOB))
                    .put("callId", callId[0]).put("callees", new JSONArray().put(new JSONObject().put("username", ME)))
                    .put("isVideoCall", false)
                    .put("thread", new JSONObject().put("threadId", thread).put("threadType", "oneToOne").put("name", JSONObject.NULL)));
            Intent[] ring = {null};
            waitUntil("ringing screen", 5_000, () -> {
                // Every started activity is drained, and the last one with the incoming-call
                // action is kept.
                for (Intent i; (i = shadowOf((Application) context).getNextStartedActivity()) != null; )
                    if ("net.brivonor.dial.activity.IncomingActivity.IN_CALL".equals(i.getAction())) ring[0] = i;
                return ring[0] != null;
            });
            assertEquals(callId[0], ring[0].getStringExtra("callId"));
            assertEquals(BOB, ring[0].getStringExtra("callerUsername"));
        } finally {
            // Both sockets are closed even if an assertion fails, so no connection leaks into
            // later tests.
            bob.disconnect();
            closeAppSocket();
        }
    }
}
