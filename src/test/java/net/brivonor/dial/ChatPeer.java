/*
 * Acts as the other chat user for the app tests. It logs in over REST, keeping the session cookie
 * from the Set-Cookie header, then opens a socket.io client that sends that cookie in its
 * handshake and records the chosen events into events. send and emit push socket events, got
 * filters what has been recorded, and rest and get make HTTP calls that carry the cookie and
 * assert a 200 status. signIn has to come before connect, because connect needs the cookie.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.brivonor.dial.stub.StubServer;

import org.json.JSONObject;

/** The other chat user: signed in by REST, connected by a plain socket.io client with its session cookie. */
final class ChatPeer {
    final String phone;
    private final String base;
    /**
     * Only the name=value part of the last Set-Cookie header seen; it is sent on every later
     * request and in the socket handshake.
     */
    private String cookie;
    /**
     * Null until connect, which is why close checks it.
     */
    Socket socket;
    /** Every event received, as {event name, payload}. */
    final List<Object[]> events = new CopyOnWriteArrayList<>();

    private ChatPeer(String base, String phone) {
        this.base = base;
        this.phone = phone;
    }

    static ChatPeer signIn(StubServer server, String phone) throws Exception {
        ChatPeer p = new ChatPeer(server.baseUrl(), phone);
        // Two-step login: enter the phone number, then verify with the code the server last issued
        // for it. rest keeps any Set-Cookie it sees, and the assert requires that one was set.
        p.rest("POST", "/api/v1/auth/enter", "username=" + phone);
        p.rest("POST", "/api/v1/auth/" + phone + "/verify-otp", "token=" + server.lastCode(phone));
        assertNotNull("peer has no session", p.cookie);
        return p;
    }

    void connect() throws Exception {
        // The events a chat test reads: new messages, delivery and seen marks, edits and deletes.
        connect("message", "delivered", "seen", "editMessage", "deleteMessage");
    }

    void connect(String... names) throws Exception {
        socket = connected(base, cookie, events, names);
    }

    /** A plain socket.io client, connected with the session cookie in its handshake, recording the named events. */
    static Socket connected(String base, String cookie, List<Object[]> events, String... names) throws Exception {
        IO.Options o = new IO.Options();
        // forceNew gives each peer its own socket.io Manager, so two peers on the same URL do not
        // share one connection or one cookie.
        o.forceNew = true;
        // Websocket only, so the header hook below applies to the single transport used.
        o.transports = new String[]{"websocket"};
        Socket socket = IO.socket(base, o);
        // Puts the session cookie into the request headers of each transport the Manager creates,
        // so the handshake carries the login.
        socket.io().on(Manager.EVENT_TRANSPORT, a -> ((Transport) a[0]).on(Transport.EVENT_REQUEST_HEADERS, h -> {
            @SuppressWarnings("unchecked") Map<String, List<String>> headers = (Map<String, List<String>>) h[0];
            headers.put("Cookie", Collections.singletonList(cookie));
        }));
        // Listeners are added before connect, so events sent right after the connection opens are
        // recorded; only the first argument of each event is kept.
        for (String e : names) socket.on(e, a -> events.add(new Object[]{e, a[0]}));
        LinkedBlockingQueue<Boolean> up = new LinkedBlockingQueue<>();
        socket.on(Socket.EVENT_CONNECT, a -> up.offer(true));
        socket.connect();
        // Fails the test if the connect event has not arrived within 10 seconds.
        assertNotNull("peer socket did not connect", up.poll(10, TimeUnit.SECONDS));
        return socket;
    }

    void close() {
        if (socket != null) socket.close();
    }

    /** Emits a chat message and returns the server's ack. */
    JSONObject send(String threadId, String type, String content) throws Exception {
        LinkedBlockingQueue<JSONObject> ack = new LinkedBlockingQueue<>();
        JSONObject m = new JSONObject().put("threadId", threadId).put("sender", phone).put("type", type).put("content", content);
        // The server's ack arrives on the socket thread and is handed over through the queue,
        // which waits up to 10 seconds.
        socket.emit("message", m, (Ack) a -> ack.offer((JSONObject) a[0]));
        JSONObject r = ack.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ack", r);
        return r;
    }

    void emit(String event, JSONObject payload) {
        // An ack callback is passed, but its reply is dropped and nothing waits for it.
        socket.emit(event, payload, (Ack) a -> { });
    }

    String dmWith(String other) throws Exception {
        return get("/api/v1/thread/dm/" + phone + "/" + other).getJSONObject("data").getString("threadId");
    }

    /** Payloads of the received events with this name whose JSON text contains the given text. */
    List<JSONObject> got(String event, String contains) {
        // A new list of matches, in arrival order and empty if none match, so callers can test
        // isEmpty or take get(0).
        List<JSONObject> r = new CopyOnWriteArrayList<>();
        for (Object[] e : events)
            if (e[0].equals(event) && e[1].toString().contains(contains)) r.add((JSONObject) e[1]);
        return r;
    }

    String cookieHeader() {
        return cookie;
    }

    JSONObject get(String path) throws Exception {
        return rest("GET", path, null);
    }

    JSONObject rest(String method, String path, String form) throws Exception {
        return rest(method, path, "application/x-www-form-urlencoded", form);
    }

    JSONObject rest(String method, String path, String type, String body) throws Exception {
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
        // Keeps only the text before the first semicolon, so "sid=abc; Path=/" is stored as
        // "sid=abc".
        if (set != null) cookie = set.substring(0, set.indexOf(';'));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A status of 400 or more has its body on the error stream, so the body is read either way
        // and shown in the failed assertion.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(b);
        }
        // Any status other than 200 fails the test, including other 2xx codes.
        assertEquals(method + " " + path + ": " + b, 200, code);
        return new JSONObject(b.toString(StandardCharsets.UTF_8));
    }

    static String enc(String s) throws Exception {
        // URL-encodes a value in UTF-8 for a form body.
        return URLEncoder.encode(s, "UTF-8");
    }
}
