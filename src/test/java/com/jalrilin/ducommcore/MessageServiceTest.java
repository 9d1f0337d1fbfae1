/*
 * Exercises the app's message socket against the test server, with a second user's plain socket as
 * the other party. send wraps MessageService.sendMessage with a text payload, a fixed recipient
 * and ids built from the reference id, and turns any thrown exception into a test failure. The
 * tests cover a sent message that is acked and relayed, a received one that is stored and reported
 * delivered, one that is still stored when REST lookups fail, and a send to an unknown thread that
 * ends in onError.
 */
package com.jalrilin.ducommcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.MessageThread;
import com.jalrilin.ducommcore.utils.C;

import io.socket.client.Socket;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MessageServiceTest extends ApiTest {
    static final String ME = "8801711000001", B = "8801711000002";

    private static void send(String threadId, String text, String referenceId, GenericCallbacks cb) {
        try {
            // The message time is the current clock, and the second id is the reference id with a
            // msg- prefix, so ref-1 becomes msg-ref-1.
            MessageService.getInstance().sendMessage(B, new JSONObject().put("threadId", threadId).put("type", "text")
                    .put("content", text), System.currentTimeMillis(), referenceId, "msg-" + referenceId, cb);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sentMessageIsAckedAndReceivedOneIsStoredAndReportedDelivered() throws Exception {
        signIn(ME);
        String id = (String) success(cb -> ThreadApis.getThreadId(context, ME, B, cb))[0];
        Socket peer = socketOf(sessionOf(B));
        // Both listeners are registered before connectApp, so nothing the app emits once it
        // connects is lost.
        List<JSONObject> atPeer = events(peer, "message"), delivered = events(peer, "delivered");
        connectApp();

        JSONObject ack = (JSONObject) success(cb -> send(id, "hello B", "ref-1", cb))[0];
        assertEquals("ref-1", ack.getString("referenceId"));
        assertEquals(ME, ack.getString("sender"));
        waitUntil("message at the peer", 5_000, () -> !atPeer.isEmpty());
        assertEquals("hello B", atPeer.get(0).getString("content"));

        JSONObject sent = emit(peer, "message", new JSONObject().put("threadId", id).put("type", "text").put("content", "hello A"));
        waitUntil("delivered back to the sender", 5_000, () -> !delivered.isEmpty());
        // The delivered report must carry the same time as the one in the ack to the peer's
        // message.
        assertEquals(sent.getLong("time"), delivered.get(0).getLong("time"));
        DatabaseManager db = DatabaseManager.getInstance(context);
        waitUntil("message stored", 5_000, () -> !db.loadAllMessage(id).isEmpty());
        ChatMessage stored = db.loadAllMessage(id).get(0);
        assertEquals("hello A", stored.getContent());
        assertEquals(B, stored.sender);
        // no chat open on that thread: the thread row counts it unread, with its content and time
        MessageThread thread = db.getMessageThread(id);
        assertEquals(1, thread.unreadCount);
        assertEquals("hello A", thread.getContent());
        assertEquals(sent.getLong("time"), thread.timeStamp);
    }

    @Test
    public void aMessageWhoseThreadLookupFailsIsStoredFromTheCachedThreadDetails() throws Exception {
        signIn(ME);
        String id = (String) success(cb -> ThreadApis.getThreadId(context, ME, B, cb))[0];
        Socket peer = socketOf(sessionOf(B));
        connectApp();
        DatabaseManager db = DatabaseManager.getInstance(context);
        emit(peer, "message", new JSONObject().put("threadId", id).put("type", "text").put("content", "first"));
        // Waiting for exactly one stored message means the later wait for two counts only the new
        // message.
        waitUntil("first message stored", 5_000, () -> db.loadAllMessage(id).size() == 1);

        C.SERVER_URL = "http://127.0.0.1:1"; // REST calls fail from here on; the socket stays connected
        emit(peer, "message", new JSONObject().put("threadId", id).put("type", "text").put("content", "second"));
        waitUntil("second message stored", 5_000, () -> db.loadAllMessage(id).size() == 2);
        // An unread count of 2 shows the second message also updated the thread row, not just the
        // message table.
        assertEquals(2, db.getMessageThread(id).unreadCount);
    }

    @Test
    public void messageToAThreadTheServerRefusesReportsAnError() throws Exception {
        signIn(ME);
        connectApp();
        String error = error(cb -> send("no-such-thread", "lost", "ref-2", cb));
        // The error text ends with the server's status, 404, for a thread id the server does not
        // know.
        assertTrue(error, error.endsWith(": 404"));
    }
}
