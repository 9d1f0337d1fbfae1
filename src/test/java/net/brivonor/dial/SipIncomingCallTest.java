/*
 * Drives incoming SIP calls through the FarEnd engine double; each INVITE from CALLER must open
 * the ring screen from the application context. The first test accepts the call and expects the
 * call screen to show one second of talk time with the call connected, then to close when the far
 * end hangs up. The second sends the ring screen to the background and runs the ring notification
 * service from the intent it started. It then reopens the ring screen from the notification's
 * content intent with the formatted number, and rejects, expecting the call released and none
 * current.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.content.Intent;
import android.widget.TextView;

import com.jalrilin.ducommcore.service.SipIncomingNotificationService;
import com.jalrilin.ducommcore.sip.DuLinphone;
import com.jalrilin.ducommcore.utils.U;

import java.lang.reflect.Field;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import net.brivonor.dial.activity.SipIncomingActivity;
import net.brivonor.dial.activity.SipRtcActivity;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SipIncomingCallTest extends SipJobTest {
    /**
     * The second test compares against this number after U.parsePhoneNumberForOii formats it.
     */
    private static final String CALLER = "01711000032";

    /** The engine's INVITE from CALLER opens the ring screen; the device has a default ringtone at ring volume. */
    private SipIncomingActivity ring(String callId) {
        // Robolectric's media player needs media info for a data source before it can play it; a
        // 60 s entry for the default ringtone and a non-zero ring volume let the ringtone start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Taken from the application because the ring screen is started outside any test activity;
        // it is resolved through the package manager rather than read from getComponent.
        Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no ring screen started", in);
        assertEquals(SipIncomingActivity.class.getName(),
                context.getPackageManager().resolveActivity(in, 0).activityInfo.name);
        assertEquals(callId, in.getStringExtra("callId"));
        return open(SipIncomingActivity.class, in);
    }

    @Test
    public void inviteRingsWithTheCallersNumberAndAcceptOpensTheConnectedCall() throws Exception {
        registeredHub("8801711000031");
        sipServiceReady();
        grantCallPermissions();
        LinphoneCall invite = FarEnd.incomingCall(CALLER);
        SipIncomingActivity ring = ring(invite.getCallLog().getCallId());
        assertEquals(CALLER, ((TextView) ring.findViewById(R.id.tvCallerUsername)).getText().toString());
        // The ringtone is a private field, read by reflection to check that it is playing.
        Field ringtone = SipIncomingActivity.class.getDeclaredField("ringtone");
        ringtone.setAccessible(true);
        assertTrue(((Ringtone) ringtone.get(ring)).isPlaying());

        ring.findViewById(R.id.fabAcceptInCall).performClick();
        Intent toCall = started(ring, SipRtcActivity.class);
        assertEquals("sipIncoming", toCall.getStringExtra("sipInOrOut"));
        SipRtcActivity call = open(SipRtcActivity.class, toCall);
        TextView status = call.findViewById(R.id.tvConnectionStatusSip);
        // U.getTalkTimeInString(1) is the text for one second of talk, so the wait ends once the
        // timer has ticked after connecting.
        waitUntil("talk time running", 5_000, () -> status.getText().toString().equals(U.getTalkTimeInString(1)));
        assertEquals(LinphoneCall.State.Connected, invite.getState());

        FarEnd.hangUp();
        waitUntil("call screen closed", 5_000, call::isFinishing);
    }

    @Test
    public void inTheBackgroundTheNotificationRelaunchesTheRingScreenWithTheCallersNumberAndRejectHangsUp() {
        registeredHub("8801711000033");
        LinphoneCall invite = FarEnd.incomingCall(CALLER);
        SipIncomingActivity ring = ring(invite.getCallLog().getCallId());
        ring.onBackPressed();
        Intent toService;
        // Skips any other services the ring screen started, stopping at the notification service
        // or at null.
        do {
            toService = shadowOf(ring).getNextStartedService();
        } while (toService != null && !toService.getComponent().getClassName().equals(SipIncomingNotificationService.class.getName()));
        assertNotNull("ring notification not started", toService);

        SipIncomingNotificationService service = Robolectric.buildService(SipIncomingNotificationService.class, toService)
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The PendingIntent shadow hands back the intent the notification would launch on a tap.
        Intent relaunch = shadowOf(shown.contentIntent).getSavedIntent();
        String number = U.parsePhoneNumberForOii(PhoneNumberUtil.createInstance(context), CALLER);
        assertEquals(number, relaunch.getStringExtra("username"));
        SipIncomingActivity again = open(SipIncomingActivity.class, relaunch);
        assertEquals(number, ((TextView) again.findViewById(R.id.tvCallerUsername)).getText().toString());

        again.findViewById(R.id.fabRejectInCall).performClick();
        // Rejecting must release the call and leave the engine with no current call.
        assertEquals(LinphoneCall.State.Released, invite.getState());
        assertNull(DuLinphone.getLC().getCurrentCall());
        assertTrue(again.isFinishing());
    }
}
