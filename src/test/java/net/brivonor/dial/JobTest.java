package net.brivonor.dial;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.google.firebase.FirebaseApp;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.P;
import com.mukesh.OtpView;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import net.brivonor.dial.otp.VerificationActivity;
import net.brivonor.dial.stub.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the job tests: a fresh server stand-in per test, the app pointed at it, and helpers that run the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    static {
        // As on a device, Retrofit then hands its callbacks to the main thread (it tells Android by the VM's name).
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        freshAppState(context);
        server = StubServer.start(0);
        P.setServerUrl(context, server.baseUrl());
        C.SERVER_URL = server.baseUrl();
        C.DEF_BUCKET_HEAD = server.baseUrl() + "/files/";
        // What the manifest's FirebaseInitProvider does on a device, from the project settings in res/values/firebase.xml.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
    }

    /**
     * The app keeps itself, its socket, caches, database and event bus in statics, which outlive one test's
     * application: the earlier test's socket is closed, as at a process end, and the rest starts anew.
     */
    private static void freshAppState(Context app) throws Exception {
        if (App.getInstance() != null && App.getInstance() != app) {
            Field socket = App.class.getDeclaredField("mSocket");
            socket.setAccessible(true);
            if (socket.get(App.getInstance()) != null) ((Socket) socket.get(App.getInstance())).close();
        }
        Field instance = App.class.getDeclaredField("appInstance");
        instance.setAccessible(true);
        instance.set(null, app);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        CacheManager.clearAllCache();
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
    }

    @After
    public void stopServer() throws Exception {
        SessionCookieManager.Companion.getInstance().clearCookie();
        server.stop();
    }

    /** Runs the main looper (and its delayed tasks) for about ms milliseconds of real and looper time. */
    protected static void pump(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Pumps the main looper until done holds, or fails after timeoutMs. */
    protected static void waitUntil(String what, long timeoutMs, BooleanSupplier done) {
        for (long t = 0; t < timeoutMs; t += 50) {
            if (done.getAsBoolean()) return;
            pump(50);
        }
        if (!done.getAsBoolean()) fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The next activity the given one started, or fails. */
    protected static Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    /** Signs a phone number in as the app does: the server sends a code, VerificationActivity takes it. */
    protected void signIn(String phone) {
        String digits = phone.startsWith("+") ? phone.substring(1) : phone;
        int[] status = {0};
        Rester.INSTANCE.execute(context, Rester.API.ENTER, new Object[]{digits},
                new Rester.ResterPack(context, (st, json, headers) -> {
                    status[0] = st;
                    return Unit.INSTANCE;
                }));
        waitUntil("code sent", 10_000, () -> status[0] != 0);
        String code = server.lastCode(digits);
        assertNotNull("no code for " + digits, code);
        VerificationActivity verify = start(VerificationActivity.class,
                new Intent(context, VerificationActivity.class).putExtra("phoneNo", digits)).get();
        ((OtpView) verify.findViewById(R.id.otp_view)).setText(code);
        waitUntil("session cookie", 10_000,
                () -> SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL) != null);
    }
}
