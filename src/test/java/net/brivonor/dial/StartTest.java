/*
 * Tests app start-up and the foreground hook. The launch helper starts whichever activity the
 * manifest marks as the launcher. The splash screen shows the server's version and then routes to
 * sign-in, or to the hub when a session exists. A newer server version holds routing behind an
 * update dialog until the user postpones it. The foreground hook on the application checks the
 * session: a known one connects the message socket, and an unknown one posts the event that closes
 * the hub.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrilin.ducommcore.CallService;
import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.PresenceService;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent;
import com.jalrilin.ducommcore.utils.C;

import java.lang.reflect.Field;

import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.SplashActivity;

import org.junit.Test;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends JobTest {
    private Activity launch() throws Exception {
        // Resolves the launcher component through the package manager and loads its class by name,
        // so the test runs the real launch entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
    }

    @Test
    public void splashShowsTheServersVersionAndRoutesToSignInWithoutSession() throws Exception {
        Activity splash = launch();
        // The version text comes from the server; only that it contains 1.0 is checked.
        waitUntil("version from server", 5_000,
                () -> ((TextView) splash.findViewById(R.id.tvVersionSplash)).getText().toString().contains("1.0"));
        // Time is advanced before reading the next started activity so that routing which runs
        // later on the splash has happened.
        pump(1_000);
        assertEquals(Access2ActivityWithGoogle.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashRoutesASignedInUserToTheHub() throws Exception {
        signIn("8801711000001");
        assertEquals("8801711000001", P.getUserName(context));
        Activity splash = launch();
        pump(1_000);
        Intent next = nextStarted(splash);
        // The splash may start other activities before the hub, so started intents are drained
        // until the hub's appears or none are left.
        while (next != null && !next.getComponent().getClassName().equals(NavigationActivity.class.getName())) {
            next = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(next != null);
    }

    @Test
    public void aNewerServerVersionHoldsTheRoutingUntilTheUpdateIsPostponed() throws Exception {
        // Reporting 1.1.0 from the server makes the splash show the update dialog.
        server.setAppVersion("1.1.0");
        Activity splash = launch();
        try {
            waitUntil("update dialog", 5_000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            pump(1_000);
            // Even after a second of pumping no activity has started: routing waits for the
            // dialog.
            assertNull(org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity());
            assertEquals(View.VISIBLE, splash.findViewById(R.id.tvUpdateSplash).getVisibility());
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
            assertEquals(Access2ActivityWithGoogle.class.getName(), nextStarted(splash).getComponent().getClassName());
        } finally {
            // isVersionFlawed is static on SplashActivity and outlives the activity, so it is
            // reset through reflection in finally; otherwise later tests would start with routing
            // held.
            Field flawed = SplashActivity.class.getDeclaredField("isVersionFlawed");
            flawed.setAccessible(true);
            flawed.setBoolean(null, false);
        }
    }

    @Test
    public void aSecondLaunchAfterLaterAsksAgainAndRoutes() throws Exception {
        server.setAppVersion("1.1.0");
        try {
            Activity first = launch();
            waitUntil("update dialog", 5_000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            MaterialDialog postponed = (MaterialDialog) ShadowDialog.getLatestDialog();
            postponed.getActionButton(DialogAction.NEGATIVE).performClick();
            nextStarted(first);
            Activity second = launch();
            // The second launch must show a fresh dialog, so the test waits for any dialog other
            // than the postponed one; postponing once does not silence later prompts.
            waitUntil("update dialog on the second launch", 5_000, () -> ShadowDialog.getLatestDialog() != postponed);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
            assertEquals(Access2ActivityWithGoogle.class.getName(), nextStarted(second).getComponent().getClassName());
        } finally {
            Field flawed = SplashActivity.class.getDeclaredField("isVersionFlawed");
            flawed.setAccessible(true);
            flawed.setBoolean(null, false);
        }
    }

    @Test
    public void theForegroundHookChecksTheSessionThenConnectsTheServices() throws Exception {
        signIn("8801711000003");
        ((App) context).onAppForeground();
        waitUntil("socket connected", 10_000, () -> {
            try {
                // Any exception while asking counts as not yet connected, and polling goes on
                // until the timeout.
                return MessageService.getInstance().isSocketConnected();
            } catch (Exception e) {
                return false;
            }
        });
        // These only check that both services can be obtained once the socket is up; their results
        // are not inspected.
        CallService.getInstance();
        PresenceService.getInstance();
    }

    /**
     * Records whether the close event for the hub was posted. The flag is volatile because
     * EventBus may deliver on a thread other than the polling test's.
     */
    public static class HubEvents {
        volatile boolean closed;

        @Subscribe
        public void on(NavigationActivityEvent e) {
            if (e.getType() == C.NavigationActivityEventType.CLOSE_NAVIGATION_ACTIVITY) closed = true;
        }
    }

    @Test
    public void theForegroundHookSendsAnUnknownSessionBackToSignIn() {
        // Stores a session cookie the server does not recognise, so the hook's session check
        // fails.
        SessionCookieManager.Companion.getInstance().saveCookie(C.SERVER_URL, "sid=0123456789abcdef");
        HubEvents events = new HubEvents();
        EventBus.getDefault().register(events);
        try {
            ((App) context).onAppForeground();
            waitUntil("hub closed", 10_000, () -> events.closed);
        } finally {
            // Unregistered in finally so the subscriber does not stay on the shared default bus
            // for later tests.
            EventBus.getDefault().unregister(events);
        }
    }
}
