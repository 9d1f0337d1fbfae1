/*
 * Checks the callee side of one-to-one calls: the peer calls ME, the app starts its ringing screen
 * with the caller's name and number, and each test then accepts, rejects, leaves the call ringing
 * in the background, or has it arrive during a busy GSM line. Outcomes are read from the events
 * the peer receives, the activities and services the app starts, posted notifications and the
 * call-history row for the peer.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalrilin.ducommcore.service.RtcIncomingNotificationService;
import com.jalrilin.ducommcore.utils.P;

import java.time.Duration;

import net.brivonor.dial.activity.IncomingActivity;
import net.brivonor.dial.activity.RtcActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class IncomingCallTest extends CallJobTest {
    /**
     * Action of the intent that starts the ringing screen; the notification's content intent
     * carries it too.
     */
    static final String RING = "net.brivonor.dial.activity.IncomingActivity.IN_CALL";

    /** PEER calls ME in their chat; the app rings and IncomingActivity comes up with the caller's name. */
    private ActivityController<IncomingActivity> ring(String[] callId, boolean video) throws Exception {
        twoUsers();
        // callId is a one-slot array so the id of the peer's call reaches the test beside the
        // returned controller.
        callId[0] = peer.call(peer.dmWith(ME), "oneToOne", ME, video);
        // The screen is built from the intent the app itself started, so it gets the same extras.
        ActivityController<IncomingActivity> ringing = start(IncomingActivity.class, awaitStarted(RING));
        IncomingActivity in = ringing.get();
        assertEquals("Peer Two", ((TextView) in.findViewById(R.id.tvCallerName)).getText().toString());
        assertEquals(PEER, ((TextView) in.findViewById(R.id.tvCallerUsername)).getText().toString());
        // The peer must see deliveredCall for ME before any test acts on the ringing screen.
        peer.await("deliveredCall", ME);
        return ringing;
    }

    private boolean notified(String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a notification without text into the string null instead of
        // throwing.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) return true;
        return false;
    }

    @Test
    public void acceptJoinsTheCallAndTheCallersHangUpEndsIt() throws Exception {
        String[] callId = {null};
        IncomingActivity in = ring(callId, true).get();
        in.findViewById(R.id.fabAcceptInCall).performClick();
        assertTrue(finished(in));
        Intent join = awaitStarted(RtcActivity.class.getName());
        assertEquals("call_IN", join.getStringExtra("call_IO"));
        RtcActivity rtc = start(RtcActivity.class, join).get();
        TextView status = rtc.findViewById(R.id.tvConnectionStatusRtc);
        // The timer reaching 00:02 shows the call connected and ran two seconds, which the
        // talk-time check at the end relies on.
        waitUntil("connected timer", 5_000, () -> status.getText().toString().equals("00:02"));
        peer.await("newFeed", ME);
        assertEquals("receivedCall", historyRow(PEER).status);

        // The caller hanging up closes the call screen and stores at least those two seconds.
        peer.emit("endCall", "callId", callId[0]);
        waitUntil("call screen closed", 5_000, () -> finished(rtc));
        waitUntil("talk time stored", 5_000, () -> historyRow(PEER).talkTime >= 2);
    }

    @Test
    public void rejectTellsTheServer() throws Exception {
        String[] callId = {null};
        IncomingActivity in = ring(callId, false).get();
        // Rejecting finishes the screen, sends endSession for this call and records it as
        // missedCall.
        in.findViewById(R.id.fabRejectInCall).performClick();
        assertTrue(finished(in));
        peer.await("endSession", callId[0]);
        assertEquals("missedCall", historyRow(PEER).status);
    }

    @Test
    public void inTheBackgroundTheNotificationRingsAndAnUnansweredCallIsMissed() throws Exception {
        String[] callId = {null};
        ActivityController<IncomingActivity> in = ring(callId, false);
        in.get().onBackPressed();
        // With the screen gone the call keeps ringing through a started service, which is run by
        // hand here.
        in.pause().stop().destroy();
        Intent service = startedService(RtcIncomingNotificationService.class);
        assertNotNull(service);
        RtcIncomingNotificationService ringing = Robolectric.buildService(RtcIncomingNotificationService.class, service)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(ringing).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Peer Two", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification returns to the ringing screen for the same call id.
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RING, back.getAction());
        assertEquals(callId[0], back.getStringExtra("callId"));

        // Sixty-one seconds of looper time pass the ring timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // nobody answers
        assertTrue("the ringing service stops itself", shadowOf(ringing).isStoppedBySelf());
        peer.await("endSession", callId[0]);
        waitUntil("missed-call notification", 5_000, () -> notified("You missed a call"));
        assertEquals("missedCall", historyRow(PEER).status);
    }

    @Test
    public void aCallIsNotRungWhileTheGsmLineIsBusyButIsStoredAsMissed() throws Exception {
        twoUsers();
        // A running GSM call is stored before the call arrives, so the app does not start ringing
        // yet still writes a missedCall row.
        P.setGsmCallState(context, "gsmRunning");
        peer.call(peer.dmWith(ME), "oneToOne", ME, false);
        waitUntil("missed-call row", 5_000, () -> historyRow(PEER) != null);
        assertEquals("missedCall", historyRow(PEER).status);
        assertEquals(false, started(RING));
    }
}
