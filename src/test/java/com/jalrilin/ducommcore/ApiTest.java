package com.jalrilin.ducommcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kotlin.Unit;
import net.brivonor.dial.App;
import net.brivonor.dial.JobTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Helpers for driving the app's API classes and a second user's plain socket against the server stand-in. */
public abstract class ApiTest extends JobTest {
    private final List<Socket> peers = new CopyOnWriteArrayList<>();

    @Before
    public void freshDatabase() {
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
    }

    @After
    public void closePeers() {
        for (Socket s : peers) s.close();
    }

    /** What one GenericCallbacks call delivered: the success arguments, or the error text. */
    protected static final class Answer {
        volatile Object[] args;
        volatile String error;
    }

    private static Answer await(Consumer<GenericCallbacks> call) {
        Answer a = new Answer();
        call.accept(new GenericCallbacks() {
            @Override public void onSuccess(Object... object) { a.args = object; }
            @Override public void onError(String errorDetail) { a.error = errorDetail; }
        });
        waitUntil("API answer", 10_000, () -> a.args != null || a.error != null);
        return a;
    }

    /** Runs an API call and returns its onSuccess arguments; fails on onError. */
    protected static Object[] success(Consumer<GenericCallbacks> call) {
        Answer a = await(call);
        assertNull("unexpected error", a.error);
        return a.args;
    }

    /** Runs an API call and returns its onError text; fails on onSuccess. */
    protected static String error(Consumer<GenericCallbacks> call) {
        Answer a = await(call);
        assertNull("unexpected success", a.args);
        return a.error;
    }

    /** A Rester call's status and body. */
    protected static final class Reply {
        public volatile int status;
        public volatile JSONObject body;
    }

    protected Reply rest(Rester.API api, Object... params) {
        Reply r = new Reply();
        Rester.INSTANCE.execute(context, api, params.length == 0 ? null : params, new Rester.ResterPack(context, (st, json, h) -> {
            r.body = json;
            r.status = st;
            return Unit.INSTANCE;
        }));
        waitUntil(api + " answer", 10_000, () -> r.status != 0);
        return r;
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie");
        return cookie == null ? null : cookie.split(";")[0];
    }

    /** Signs a second user in outside the app and returns that user's session cookie. */
    protected String sessionOf(String phone) throws Exception {
        post("/api/v1/auth/enter", "username=" + phone);
        String cookie = post("/api/v1/auth/" + phone + "/verify-otp", "token=" + server.lastCode(phone));
        assertNotNull(cookie);
        return cookie;
    }

    /** A plain socket.io client connected with the given session cookie, closed after the test. */
    protected Socket socketOf(String cookie) {
        IO.Options o = new IO.Options();
        o.forceNew = true;
        o.reconnection = false;
        o.transports = new String[]{"websocket"};
        Socket s;
        try {
            s = IO.socket(server.baseUrl(), o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        s.io().on(Manager.EVENT_TRANSPORT, args -> ((Transport) args[0]).on(Transport.EVENT_REQUEST_HEADERS, h -> {
            @SuppressWarnings("unchecked") Map<String, List<String>> headers = (Map<String, List<String>>) h[0];
            headers.put("Cookie", Collections.singletonList(cookie));
        }));
        peers.add(s);
        s.connect();
        waitUntil("peer socket connected", 10_000, s::connected);
        return s;
    }

    /** Connects the app's own socket as App.initApp does after sign-in; waits until MessageService has it connected. */
    protected void connectApp() {
        MessageService before = service();
        ((App) context).initApp(false);
        waitUntil("app socket connected", 10_000, () -> service() != before && service().isSocketConnected());
    }

    private static MessageService service() {
        try {
            return MessageService.getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /** Collects every payload of one event on a socket. */
    protected static List<JSONObject> events(Socket s, String event) {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        s.on(event, args -> got.add((JSONObject) args[0]));
        return got;
    }

    /** Emits an event with an ack and returns the ack's payload. */
    protected static JSONObject emit(Socket s, String event, JSONObject payload) {
        JSONObject[] ack = new JSONObject[1];
        s.emit(event, payload, (io.socket.client.Ack) args -> ack[0] = (JSONObject) args[0]);
        waitUntil(event + " ack", 10_000, () -> ack[0] != null);
        assertTrue(ack[0].toString(), ack[0].isNull("status"));
        return ack[0];
    }
}
