package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import net.brivonor.dial.stub.StubServer;

import org.json.JSONObject;

/** The other party of a call: signed in by REST, signalling over a plain socket.io client with its session cookie. */
final class CallPeer {
    static final String[] EVENTS = {"incomingCall", "createCallSuccess", "createCallError", "joinCallSuccess", "joinCallError",
            "publisherRemoteSdp", "newFeed", "feedRemoved", "deliveredCall", "endCall", "endSession", "busy", "message"};
    /** A publisher's offer as a phone sends it: audio and video, send only. */
    static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";
    final String phone;
    private final String base;
    private String cookie;
    private Socket socket;
    final List<Object[]> events = new CopyOnWriteArrayList<>();

    private CallPeer(String base, String phone) {
        this.base = base;
        this.phone = phone;
    }

    static CallPeer signIn(StubServer server, String phone) throws Exception {
        CallPeer p = new CallPeer(server.baseUrl(), phone);
        p.rest("POST", "/api/v1/auth/enter", "application/x-www-form-urlencoded", "username=" + phone);
        p.rest("POST", "/api/v1/auth/" + phone + "/verify-otp", "application/x-www-form-urlencoded", "token=" + server.lastCode(phone));
        assertNotNull("peer has no session", p.cookie);
        p.socket = ChatPeer.connected(p.base, p.cookie, p.events, EVENTS);
        return p;
    }

    void close() {
        socket.close();
    }

    /** The first received event with this name whose JSON text contains the text, or null. */
    JSONObject got(String event, String contains) {
        for (Object[] e : events)
            if (e[0].equals(event) && e[1].toString().contains(contains)) return (JSONObject) e[1];
        return null;
    }

    JSONObject await(String event, String contains) throws InterruptedException {
        for (int i = 0; i < 200 && got(event, contains) == null; i++) Thread.sleep(50);
        JSONObject j = got(event, contains);
        assertNotNull(phone + " got no " + event + " with " + contains, j);
        return j;
    }

    JSONObject emit(String event, Object... kv) throws Exception {
        JSONObject d = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], kv[i + 1]);
        SynchronousQueue<JSONObject> ack = new SynchronousQueue<>();
        socket.emit(event, d, (Ack) a -> ack.offer((JSONObject) a[0]));
        JSONObject r = ack.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ack for " + event, r);
        return r;
    }

    /** Starts a call in the thread and publishes; returns the call id. */
    String call(String threadId, String type, String callee, boolean video) throws Exception {
        String ref = "cr-" + phone + System.nanoTime();
        emit("createCallRequest", "threadId", threadId, "referenceId", ref, "threadType", type, "isVideoCall", video, "callee", callee);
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
        JSONObject r = emit("localSdp", "callId", session.getString("callId"), "sessionId", session.getString("sessionId"),
                "handleType", "publisher", "jsep", new JSONObject().put("type", "offer").put("sdp", OFFER));
        assertEquals("publisher", r.optString("handleType"));
    }

    String dmWith(String other) throws Exception {
        return rest("GET", "/api/v1/thread/dm/" + phone + "/" + other, null, null).getJSONObject("data").getString("threadId");
    }

    String group(String name, String... members) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("users", new org.json.JSONArray(members));
        return rest("POST", "/api/v1/group", "application/json", body.toString())
                .getJSONObject("data").getJSONObject("thread").getString("threadId");
    }

    void block(String other) throws Exception {
        rest("POST", "/api/v1/user/" + phone + "/blocked-numbers", "application/json",
                new JSONObject().put("blockedNumbers", new org.json.JSONArray().put(other)).toString());
    }

    private JSONObject rest(String method, String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) cookie = set.substring(0, set.indexOf(';'));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(b);
        }
        assertEquals(method + " " + path + ": " + b, 200, code);
        return new JSONObject(b.toString(StandardCharsets.UTF_8));
    }
}
