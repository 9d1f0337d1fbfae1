package net.brivonor.dial;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.jalrilin.ducommcore.sip.S;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.sip.SipStatus;
import com.jalrilin.ducommcore.sip.linphone.LinphoneManager;
import com.jalrilin.ducommcore.sip.service.LinphoneService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.activity.NavigationActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Helpers of the SIP job tests: a signed-in hub whose SIP account has registered, and a clean engine per test. */
public abstract class SipJobTest extends JobTest {
    private final List<Activity> opened = new ArrayList<>();
    private ServiceController<LinphoneService> linphoneService;

    /** A fresh event bus (a main-thread delivery left queued when an earlier test ended would hold all later ones) and engine. */
    @Before
    public void freshEventBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        LinphoneManager.destroy();
        S.setRegistrationState(LinphoneCore.RegistrationState.RegistrationNone);
    }

    @After
    public void stopSipEngine() {
        for (Activity a : opened) {
            if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
        }
        if (linphoneService != null) linphoneService.destroy();
        LinphoneManager.destroy();
        S.setRegistrationState(LinphoneCore.RegistrationState.RegistrationNone);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = start(type, intent).get();
        opened.add(a);
        return a;
    }

    /** Signs phone in with a verified NID, opens the hub and waits until its SIP account has registered. */
    protected NavigationActivity registeredHub(String phone) {
        signIn(phone);
        server.setUserField(phone, "nidVerificationStatus", "verified");
        NavigationActivity hub = openHub();
        waitUntil("SIP registration", 10_000, () -> S.sipStatus == SipStatus.OK);
        return hub;
    }

    /** Opens the hub for the signed-in user as after sign-in; a stored push token keeps Firebase (not configured here) out. */
    protected NavigationActivity openHub() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        P.setFCMDeviceToken(context, "token-of-this-phone");
        return open(NavigationActivity.class, new Intent(context, NavigationActivity.class).putExtra("navigation_init", true));
    }

    /** The SIP service as running (Robolectric does not create services from startService). */
    protected void sipServiceReady() {
        linphoneService = Robolectric.buildService(LinphoneService.class).create();
    }

    protected void grantCallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static void assertNotStarted(Activity from, Class<?> type) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            assertNotEquals(type.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    /** The next activity of the given class that from started, skipping others; fails if none. */
    protected static Intent started(Activity from, Class<?> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())));
        assertNotNull(type.getSimpleName() + " not started", next);
        return next;
    }
}
