package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.utils.P;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.brivonor.dial.activity.NavigationActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Job tests around the hub: other users act through the server stand-in's REST API and socket, as their phones would. */
public abstract class HubJobTest extends JobTest {
    protected static final String ME = "8801711000001";
    private final List<Peer> peers = new java.util.ArrayList<>();
    private final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** The app keeps its caches and database in statics, which outlive one test's application. */
    @Before
    public void freshAppState() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CacheManager.clearAllCache();
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
    }

    @After
    public void closePeers() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        for (Peer p : peers) p.close();
    }

    /** Another user, signed in by its own REST calls; its socket connects on the first send. */
    protected final class Peer {
        final String phone;
        final String cookie;
        private final OkHttpClient http = new OkHttpClient();
        private Socket socket;

        Peer(String phone) throws Exception {
            this.phone = phone;
            call("POST", "/api/v1/auth/enter", "username=" + phone);
            Response r = raw("POST", "/api/v1/auth/" + phone + "/verify-otp", "token=" + server.lastCode(phone), null);
            String set = r.header("Set-Cookie");
            r.close();
            assertNotNull("no session for " + phone, set);
            cookie = set.substring(0, set.indexOf(';'));
            peers.add(this);
        }

        private Response raw(String method, String path, String form, String json) throws Exception {
            RequestBody body = form != null ? RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)
                    : json != null ? RequestBody.create(MediaType.parse("application/json"), json) : null;
            Request.Builder b = new Request.Builder().url(server.baseUrl() + path).method(method, body);
            if (cookie != null) b.header("Cookie", cookie);
            return http.newCall(b.build()).execute();
        }

        JSONObject call(String method, String path, String form) throws Exception {
            try (Response r = raw(method, path, form, null)) {
                return new JSONObject(r.body().string());
            }
        }

        JSONObject json(String method, String path, String json) throws Exception {
            try (Response r = raw(method, path, null, json)) {
                return new JSONObject(r.body().string());
            }
        }

        String dmWith(String other) throws Exception {
            return call("GET", "/api/v1/thread/dm/" + phone + "/" + other, null).getJSONObject("data").getString("threadId");
        }

        /** Another user's state as this one's presence REST call reports it. */
        String statusOf(String other) throws Exception {
            JSONObject data = call("GET", "/api/v1/presence/users", null).getJSONObject("data");
            return data.has(other) ? data.getJSONObject(other).getString("status") : "";
        }

        String group(String name, String... members) throws Exception {
            return json("POST", "/api/v1/group", new JSONObject().put("name", name)
                    .put("users", new org.json.JSONArray(members)).toString())
                    .getJSONObject("data").getJSONObject("thread").getString("threadId");
        }

        Socket socket() throws Exception {
            if (socket != null) return socket;
            IO.Options o = new IO.Options();
            o.forceNew = true;
            o.transports = new String[]{"websocket"};
            socket = IO.socket(server.baseUrl(), o);
            socket.io().on("transport", a -> ((Transport) a[0]).on(Transport.EVENT_REQUEST_HEADERS, h -> {
                @SuppressWarnings("unchecked") Map<String, List<String>> headers = (Map<String, List<String>>) h[0];
                headers.put("Cookie", Collections.singletonList(cookie));
            }));
            CompletableFuture<Boolean> up = new CompletableFuture<>();
            socket.on(Socket.EVENT_CONNECT, a -> up.complete(true));
            socket.connect();
            up.get(10, TimeUnit.SECONDS);
            return socket;
        }

        /** Sends a chat message on the socket and waits for the server's acknowledgement. */
        JSONObject send(String threadId, String text) throws Exception {
            CompletableFuture<JSONObject> ack = new CompletableFuture<>();
            socket().emit("message", new Object[]{new JSONObject().put("threadId", threadId).put("type", "text").put("content", text)},
                    a -> ack.complete((JSONObject) a[0]));
            return ack.get(10, TimeUnit.SECONDS);
        }

        void close() {
            if (socket != null) socket.close();
        }
    }

    protected void grantAll() {
        Application app = (Application) context;
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
    }

    /** Opens the hub for the signed-in user as the splash screen does. */
    protected ActivityController<NavigationActivity> openHub() {
        grantAll();
        shadowOf((Application) context).clearNextStartedActivities();
        // the push service's token, as FirebaseMessagingService.onNewToken stores it
        P.setFCMDeviceToken(context, "token-of-this-phone");
        ActivityController<NavigationActivity> c = start(NavigationActivity.class,
                new Intent(context, NavigationActivity.class).putExtra("navigation_init", true));
        opened.add(c);
        pump(1_500);
        return c;
    }

    /** Waits until the app's socket is up, as a peer who shares a thread with ME sees it. */
    protected void waitForSocket(Peer watcher) throws Exception {
        watcher.dmWith(ME);
        waitUntil("app socket connected", 30_000, () -> {
            try {
                return "inApp".equals(watcher.statusOf(ME));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    protected static <T extends android.view.View> T view(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    /** The rows a RecyclerView shows now, laid out. */
    protected static androidx.recyclerview.widget.RecyclerView laidOut(androidx.recyclerview.widget.RecyclerView rv) {
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    protected static String text(android.view.View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
