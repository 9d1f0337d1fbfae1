/*
 * Tests background work. Sending the app to the background schedules a ping alarm more than 100
 * seconds ahead, and its intent starts AlarmedPingService. Running that service makes the server
 * report ME as reachable and sends a socket restart broadcast. Other cases cover SIP
 * re-registration on a network change, boot scheduling an alarm and resetting the GSM state, phone
 * state broadcasts mapping to GSM states, and a ping with no answer being tried twice.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jalrilin.ducommcore.manager.DuRtcManager;
import com.jalrilin.ducommcore.service.AlarmedPingService;
import com.jalrilin.ducommcore.sip.service.LinphoneService;
import com.jalrilin.ducommcore.utils.P;

import java.time.Duration;

import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.receiver.DeviceBootReceiver;
import net.brivonor.dial.receiver.NetConnUpdateReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class BackgroundTest extends JobTest {
    static final String ME = "8801711000041";

    ShadowAlarmManager alarms() {
        // Returns the shadow of the app's AlarmManager, whose scheduled alarms the tests read and
        // drain.
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    boolean broadcast(String action) {
        // True when any broadcast the application has sent so far has the given action.
        return shadowOf((Application) context).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void inTheBackgroundAPingAlarmKeepsTheUserReachableAndRestartsTheSocket() {
        signIn(ME);
        ((App) context).onAppBackground();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The trigger must be more than 100 seconds past now, so the ping is not due at once.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 100_000);
        Intent ping = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmedPingService.class.getName(), ping.getComponent().getClassName());
        // Because the default is true, a missing extra fails the check; the saved intent must mark
        // the app as not in the foreground.
        assertFalse(ping.getBooleanExtra("is_app_fg", true));

        // Before the ping runs, the server lists ME as offline.
        assertEquals("offline", server.presence(ME));
        // An RTC manager is initialised before the service starts; the test then expects the
        // restart broadcast.
        new DuRtcManager(context).init("", true);
        Robolectric.buildService(AlarmedPingService.class, ping).create().startCommand(0, 1);
        waitUntil("ping on the server", 5_000, () -> "reachable".equals(server.presence(ME)));
        waitUntil("socket restart asked", 5_000, () -> broadcast("com.ducomm.INIT_APP"));
    }

    @Test
    public void networkChangeReRegistersSipAndInTheBackgroundSchedulesAPingAsBootDoes() {
        signIn(ME);
        server.setUserField(ME, "nidVerificationStatus", "verified");
        P.setFCMDeviceToken(context, "token-" + ME);
        ActivityController<NavigationActivity> hub = start(NavigationActivity.class, new Intent(context, NavigationActivity.class));
        pump(2_000);
        // With the app marked as background and the SIP number cleared, a non-empty number
        // afterwards can only come from the network change handling.
        App.isAppInFg = false;
        P.setSipNumber(context, "");
        while (alarms().getNextScheduledAlarm() != null) ;
        // No SIP service left running by earlier tests: re-registering then fetches the SIP account.
        Robolectric.buildService(LinphoneService.class).create().destroy();
        // App registers the receiver once per process; each test here has a new Application.
        new NetConnUpdateReceiver().onReceive(context, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The number was cleared above, so it filling again shows the SIP account was fetched
        // after the network change.
        waitUntil("SIP account fetched again", 5_000, () -> !P.getSipNumber(context).isEmpty());
        // getNextScheduledAlarm removes what it returns, so the loop above emptied the queue, and
        // this alarm is one scheduled since.
        assertNotNull(alarms().getNextScheduledAlarm());

        // The boot receiver must be enabled as a component by this point.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, DeviceBootReceiver.class)));
        hub.pause().stop().destroy();
        // A running GSM state is set so that the boot handling can be seen resetting it to
        // gsmIdle.
        P.setGsmCallState(context, "gsmRunning");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump(100);
        assertNotNull(alarms().getNextScheduledAlarm());
        assertEquals("gsmIdle", P.getGsmCallState(context));
    }

    @Test
    public void phoneCallStateSetsTheGsmStateCallsCheck() {
        // Each phone state maps to one value: ringing to gsmRinging, off hook to gsmRunning, idle
        // to gsmIdle, and a new outgoing call to gsmOutgoing.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        pump(100);
        assertEquals("gsmRinging", P.getGsmCallState(context));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        pump(100);
        assertEquals("gsmRunning", P.getGsmCallState(context));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        pump(100);
        assertEquals("gsmIdle", P.getGsmCallState(context));
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "01711000000"));
        pump(100);
        assertEquals("gsmOutgoing", P.getGsmCallState(context));
    }

    @Test
    public void aPingTheServerDoesNotAnswerIsRetriedOnceOnly() throws Exception {
        signIn(ME);
        // With the server stopped, every ping attempt fails.
        server.stop();
        Robolectric.buildService(AlarmedPingService.class, new Intent(context, AlarmedPingService.class)).create().startCommand(0, 1);
        // Three rounds of one second of pumping plus ten seconds of main looper time leave room
        // for any delayed retry to fire.
        for (int i = 0; i < 3; i++) {
            pump(1_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        pump(1_000);
        // Exactly two failure logs under the Rester tag: the first ping and one retry, and no
        // third attempt.
        assertEquals("ping attempts", 2, ShadowLog.getLogsForTag("Rester").stream().filter(l -> l.msg.contains("PING Failure")).count());
    }
}
