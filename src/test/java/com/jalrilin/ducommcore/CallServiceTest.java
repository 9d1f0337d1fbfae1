/*
 * Two call tests run against the test server. Each signs the app in, gets the thread between the
 * app user and a second user, and connects that second user's plain socket before the app's own,
 * so listeners registered on it catch every event. One test has the peer start a call and checks
 * what the app relays back and the ring screen it opens. The other has the app start a call and
 * checks what the peer receives.
 */
package com.jalrilin.ducommcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalrilin.ducommcore.apis.ThreadApis;

import io.socket.client.Socket;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.EglBase;

public class CallServiceTest extends ApiTest {
    static final String ME = "8801711000001", B = "8801711000002";

    @Test
    public void peerCallRingsTheAppWhichTellsTheCallerItArrived() throws Exception {
        signIn(ME);
        String id = (String) success(cb -> ThreadApis.getThreadId(context, ME, B, cb))[0];
        Socket peer = socketOf(sessionOf(B));
        List<JSONObject> delivered = events(peer, "deliveredCall");
        connectApp();

        JSONObject created = emit(peer, "createCallRequest", new JSONObject().put("threadId", id).put("referenceId", "cr-peer")
                .put("threadType", "oneToOne").put("isVideoCall", false).put("callee", ME));
        waitUntil("receivedCall relayed to the caller", 5_000, () -> !delivered.isEmpty());
        assertEquals(ME, delivered.get(0).getString("username"));

        // Earlier started activities are drained until one has the incoming-call action; running
        // out yields null, which fails the assertion below.
        Intent ring;
        do ring = shadowOf((Application) context).getNextStartedActivity();
        while (ring != null && !"net.brivonor.dial.activity.IncomingActivity.IN_CALL".equals(ring.getAction()));
        assertNotNull("ring screen not started", ring);
        assertEquals(created.getString("callId"), ring.getStringExtra("callId"));
        assertEquals(B, ring.getStringExtra("callerUsername"));
    }

    @Test
    public void appCallRequestReachesTheCalleeAsIncomingCall() throws Exception {
        signIn(ME);
        String id = (String) success(cb -> ThreadApis.getThreadId(context, ME, B, cb))[0];
        Socket peer = socketOf(sessionOf(B));
        List<JSONObject> incoming = events(peer, "incomingCall");
        connectApp();

        // The app places the call itself through CallService, after connectApp has its socket
        // connected.
        CallService.getInstance().createCall(id, "oneToOne", "null", false, EglBase.create(), context, B, "[]").start(false);
        waitUntil("incomingCall at the callee", 5_000, () -> !incoming.isEmpty());
        assertEquals(ME, incoming.get(0).getJSONObject("caller").getString("username"));
        assertEquals(id, incoming.get(0).getJSONObject("thread").getString("threadId"));
    }
}
