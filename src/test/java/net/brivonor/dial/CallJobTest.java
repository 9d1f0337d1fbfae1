package net.brivonor.dial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalrilin.ducommcore.CallService;
import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The app signed in as ME with its hub open and its socket up; the other parties are CallPeers. */
public abstract class CallJobTest extends JobTest {
    static final String ME = "8801711000001", PEER = "8801711000002", PEER2 = "8801711000003";
    protected CallPeer peer, peer2;

    /** The app keeps its caches, database and call service in statics, which outlive one test's application. */
    @Before
    public void freshAppState() {
        CacheManager.clearAllCache();
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @After
    public void hangUpAll() throws Exception {
        if (peer != null) peer.close();
        if (peer2 != null) peer2.close();
        try {
            CallService.getInstance().clearCallService();
        } catch (Exception ignored) {
        }
    }

    /** Signs ME in, opens the hub and waits for the app's socket; PEER (named "Peer Two") is signed in and connected. */
    protected void twoUsers() throws Exception {
        signIn(ME);
        peer = CallPeer.signIn(server, PEER);
        server.setUserField(PEER, "name", "Peer Two");
        P.setFCMDeviceToken(context, "token-of-this-phone");
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        start(NavigationActivity.class, new Intent(context, NavigationActivity.class).putExtra("navigation_init", true));
        waitUntil("app socket", 10_000, () -> {
            try {
                return MessageService.getInstance().isSocketConnected();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The history rows stored for the other party (or thread member) phone. */
    protected CallHistory historyRow(String phone) {
        for (CallHistory h : AppDatabase.getDatabase(context).callHistoryDao().getAllCallHistory())
            if (phone.equals(h.phone)) return h;
        return null;
    }

    /** Whether the app has started an activity of the class or action named since last asked (drains the record). */
    protected boolean started(String classOrAction) {
        boolean seen = false;
        for (Intent i; (i = shadowOf((Application) context).getNextStartedActivity()) != null; )
            seen |= classOrAction.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(classOrAction);
        return seen;
    }

    /** Waits for the app to start an activity of the class or implicit action named (skipping others). */
    protected Intent awaitStarted(String classOrAction) {
        Intent[] found = {null};
        waitUntil("start of " + classOrAction, 10_000, () -> {
            for (Intent i; found[0] == null && (i = shadowOf((Application) context).getNextStartedActivity()) != null; )
                if (classOrAction.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(classOrAction))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The last start request of the service the app made (drains the record), or null. */
    protected Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent i; (i = shadowOf((Application) context).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName())) found = i;
        return found;
    }

    protected static boolean finished(Activity a) {
        return a.isFinishing() || a.isDestroyed();
    }
}
