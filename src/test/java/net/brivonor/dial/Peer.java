package net.brivonor.dial;

import static org.junit.Assert.assertEquals;

import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.PhoneContact;

import android.content.Context;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import net.brivonor.dial.stub.StubServer;

import org.json.JSONObject;

/** Another user of the server stand-in, signed in by phone code and driven over REST from the test with its own cookie. */
final class Peer {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    final String phone;
    private final String base;
    private String cookie;

    private Peer(String base, String phone) {
        this.base = base;
        this.phone = phone;
    }

    /** Signs phone up on the server and gives it a display name. */
    static Peer signUp(StubServer server, String phone, String name) throws Exception {
        Peer p = new Peer(server.baseUrl(), phone);
        p.form("POST", "/api/v1/auth/enter", "username=" + phone);
        p.form("POST", "/api/v1/auth/" + phone + "/verify-otp", "token=" + server.lastCode(phone));
        assertEquals(200, p.form("PATCH", "/api/v1/user/" + phone + "/profile", "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).getInt("status"));
        return p;
    }

    /** The app's own signed-in user, for the test to read its server-side state with the app's cookie. */
    static Peer asApp(StubServer server, String phone) {
        Peer p = new Peer(server.baseUrl(), phone);
        p.cookie = SessionCookieManager.Companion.getInstance().getCookie(server.baseUrl());
        return p;
    }

    /** Opens this user's socket (in the app, as the server sees it). */
    Socket connect() throws Exception {
        IO.Options o = new IO.Options();
        o.forceNew = true;
        o.transports = new String[]{"websocket"};
        Socket s = IO.socket(base, o);
        s.io().on("transport", a -> ((Transport) a[0]).on(Transport.EVENT_REQUEST_HEADERS,
                h -> ((Map<String, List<String>>) h[0]).put("Cookie", List.of(cookie))));
        s.connect();
        return s;
    }

    /** Uploads a picture through the signed-URL flow and makes it this user's profile picture. */
    void profilePicture(byte[] png) throws Exception {
        JSONObject signed = json("GET", "/api/v1/file/signed-request?mimeType=image/png", null).getJSONObject("data");
        HTTP.send(HttpRequest.newBuilder(URI.create(signed.getString("signedUrl") + "?key=" + signed.getString("key")))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(png)).build(), HttpResponse.BodyHandlers.ofString());
        form("PATCH", "/api/v1/user/" + phone + "/profile", "proPic=" + URLEncoder.encode(signed.getString("key"), StandardCharsets.UTF_8));
    }

    /** The status and parsed JSON body of a REST call with a JSON body (or none). */
    JSONObject json(String method, String path, JSONObject body) throws Exception {
        return send(method, path, "application/json", body == null ? "" : body.toString());
    }

    JSONObject form(String method, String path, String body) throws Exception {
        return send(method, path, "application/x-www-form-urlencoded", body);
    }

    private JSONObject send(String method, String path, String type, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type)
                .method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) b.header("Cookie", cookie);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        r.headers().firstValue("Set-Cookie").ifPresent(c -> cookie = c.substring(0, c.indexOf(';')));
        return new JSONObject(r.body()).put("status", r.statusCode());
    }

    /** Puts these peers into the app's local contact book as registered users (what the contact sync leaves behind). */
    static void inContacts(Context context, Peer... peers) throws Exception {
        DatabaseManager.getInstance(context);
        List<PhoneContact> contacts = new ArrayList<>();
        List<OiiUser> users = new ArrayList<>();
        for (Peer p : peers) {
            JSONObject u = p.json("GET", "/api/v1/user/" + p.phone + "/profile", null).getJSONObject("data");
            contacts.add(new PhoneContact(p.phone, u.getString("name"), null));
            users.add(new OiiUser(new JSONObject().put("username", p.phone).put("id", p.phone).put("name", u.getString("name"))));
        }
        DatabaseManager.insertInPhoneContact(new ArrayList<>(contacts));
        DatabaseManager.insertInOiiUser(new ArrayList<>(users));
    }
}
