/*
 * A second call participant for the app tests: it logs in through ChatPeer's REST sign-in, opens a
 * socket.io connection that records the signalling events named in EVENTS, and drives calls by
 * emitting requests and waiting for the replies it recorded. call and join each send a request
 * tagged with a unique reference id, wait for the success event that carries that id, then publish
 * a fixed send-only offer on the session it returned. dmWith, group and block use REST on the same
 * login to set up threads and block lists.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.socket.client.Ack;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.brivonor.dial.stub.StubServer;

import org.json.JSONObject;

/** The other party of a call: signed in by REST, signalling over a plain socket.io client with its session cookie. */
final class CallPeer {
    /**
     * Only events with these names are recorded, so a reply the server sends under any other name
     * is never seen by got or await and must be added here first.
     */
    static final String[] EVENTS = {"incomingCall", "createCallSuccess", "createCallError", "joinCallSuccess", "joinCallError",
            "publisherRemoteSdp", "newFeed", "feedRemoved", "deliveredCall", "endCall", "endSession", "busy", "message"};
    /** A publisher's offer as a phone sends it: audio and video, send only. */
    static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";
    final String phone;
    private final ChatPeer user;
    /**
     * The same list object as the ChatPeer's, not a copy, so events its socket records after
     * construction show up here too.
     */
    final List<Object[]> events;

    private CallPeer(ChatPeer user) {
        this.user = user;
        this.phone = user.phone;
        this.events = user.events;
    }

    /**
     * The socket is opened with the cookie that the REST sign-in stored, so connect has to follow
     * ChatPeer.signIn.
     */
    static CallPeer signIn(StubServer server, String phone) throws Exception {
        ChatPeer user = ChatPeer.signIn(server, phone);
        user.connect(EVENTS);
        return new CallPeer(user);
    }

    void close() {
        user.close();
    }

    /** The first received event with this name whose JSON text contains the text, or null. */
    JSONObject got(String event, String contains) {
        // Scans in arrival order and matches against the payload's whole JSON text, so contains
        // can be a reference id or any field value.
        for (Object[] e : events)
            if (e[0].equals(event) && e[1].toString().contains(contains)) return (JSONObject) e[1];
        return null;
    }

    JSONObject await(String event, String contains) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, then looks once more so an
        // event that arrives during the last sleep still counts.
        for (int i = 0; i < 200 && got(event, contains) == null; i++) Thread.sleep(50);
        JSONObject j = got(event, contains);
        assertNotNull(phone + " got no " + event + " with " + contains, j);
        return j;
    }

    JSONObject emit(String event, Object... kv) throws Exception {
        JSONObject d = new JSONObject();
        // kv is read as alternating key and value, so emit("x", "a", 1, "b", 2) sends
        // {"a":1,"b":2}.
        for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], kv[i + 1]);
        LinkedBlockingQueue<JSONObject> ack = new LinkedBlockingQueue<>();
        user.socket.emit(event, d, (Ack) a -> ack.offer((JSONObject) a[0]));
        // The ack callback runs on the socket's own thread, so the blocking queue hands its
        // payload to this thread, which waits up to 10 seconds.
        JSONObject r = ack.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ack for " + event, r);
        return r;
    }

    /** Starts a call in the thread and publishes; returns the call id. */
    String call(String threadId, String type, String callee, boolean video) throws Exception {
        // The nanoTime suffix makes each reference unique, so await picks the createCallSuccess
        // for this request and not one left from an earlier call by the same peer.
        String ref = "cr-" + phone + System.nanoTime();
        emit("createCallRequest", "threadId", threadId, "referenceId", ref, "threadType", type, "isVideoCall", video, "callee", callee);
        // The success payload supplies the callId and sessionId that publish sends its offer on.
        JSONObject ok = await("createCallSuccess", ref);
        publish(ok);
        return ok.getString("callId");
    }

    /** Joins a running call and publishes, as an accepted ring does. */
    void join(String callId) throws Exception {
        String ref = "jo-" + phone + System.nanoTime();
        emit("joinCallRequest", "callId", callId, "referenceId", ref);
        publish(await("joinCallSuccess", ref));
    }

    private void publish(JSONObject session) throws Exception {
        // Sends OFFER as the publisher handle of that session, and the ack has to echo handleType
        // publisher.
        JSONObject r = emit("localSdp", "callId", session.getString("callId"), "sessionId", session.getString("sessionId"),
                "handleType", "publisher", "jsep", new JSONObject().put("type", "offer").put("sdp", OFFER));
        assertEquals("publisher", r.optString("handleType"));
    }

    String dmWith(String other) throws Exception {
        // Reads the one-to-one thread between this peer and other from the data.threadId field of
        // the GET reply.
        return user.rest("GET", "/api/v1/thread/dm/" + phone + "/" + other, null, null).getJSONObject("data").getString("threadId");
    }

    String group(String name, String... members) throws Exception {
        // The members go in the body's users array, and the new id is read from
        // data.thread.threadId.
        JSONObject body = new JSONObject().put("name", name).put("users", new org.json.JSONArray(members));
        return user.rest("POST", "/api/v1/group", "application/json", body.toString())
                .getJSONObject("data").getJSONObject("thread").getString("threadId");
    }

    void block(String other) throws Exception {
        // Adds other to this peer's blocked numbers, sent as a one-element JSON array.
        user.rest("POST", "/api/v1/user/" + phone + "/blocked-numbers", "application/json",
                new JSONObject().put("blockedNumbers", new org.json.JSONArray().put(other)).toString());
    }
}
