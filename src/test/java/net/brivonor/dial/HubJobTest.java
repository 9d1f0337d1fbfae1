package net.brivonor.dial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.utils.P;

import java.util.List;

import net.brivonor.dial.activity.NavigationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Job tests around the hub: other users act through the server stand-in's REST API and socket, as their phones would. */
public abstract class HubJobTest extends JobTest {
    protected static final String ME = "8801711000001";
    private final List<ChatPeer> peers = new java.util.ArrayList<>();
    private final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** The app keeps its caches and database in statics, which outlive one test's application. */
    @Before
    public void freshAppState() {
        CacheManager.clearAllCache();
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
    }

    @After
    public void closePeers() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        for (ChatPeer p : peers) p.close();
    }

    /** Another user with a display name: signed in by its own REST calls, its socket connected. */
    protected ChatPeer peer(String phone, String name) throws Exception {
        ChatPeer p = ChatPeer.signIn(server, phone);
        if (name != null) server.setUserField(phone, "name", name);
        p.connect();
        peers.add(p);
        return p;
    }

    /** A group that owner creates with the members, as its phone does. */
    protected String group(String owner, String name, String... members) throws Exception {
        return Peer.signUp(server, owner, owner).json("POST", "/api/v1/group", new JSONObject().put("name", name)
                .put("users", new JSONArray(members))).getJSONObject("data").getJSONObject("thread").getString("threadId");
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

    /** Waits until the app's socket is up, as the server sees it. */
    protected void waitForSocket() {
        waitUntil("app socket connected", 30_000, () -> "inApp".equals(server.presence(ME)));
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
