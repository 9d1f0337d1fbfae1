package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.RtcActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OutgoingCallTest extends CallJobTest {

    private UserProfileActivity profile() {
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(context, UserProfileActivity.class)
                .putExtra("callee_username", PEER).putExtra("_is_app_user", true).putExtra("name", "Peer Two")
                .putExtra("users_str", "[\"" + PEER + "\"]")).get();
        pump(1_000);
        return profile;
    }

    private static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voiceCallFromProfileRingsConnectsAndHangsUpOnBothSides() throws Exception {
        twoUsers();
        UserProfileActivity profile = profile();
        profile.findViewById(R.id.btnAudioCallPui).performClick();
        Intent out = awaitStarted(RtcActivity.class.getName());
        assertEquals("call_OUT", out.getStringExtra("call_IO"));
        RtcActivity rtc = start(RtcActivity.class, out).get();
        TextView status = rtc.findViewById(R.id.tvConnectionStatusRtc);

        JSONObject ring = peer.await("incomingCall", ME);
        String callId = ring.getString("callId");
        assertEquals(false, ring.getBoolean("isVideoCall"));
        peer.emit("receivedCall", "callId", callId);
        waitUntil("ringing", 5_000, () -> status.getText().toString().startsWith("Ringing"));

        peer.join(callId);
        peer.await("newFeed", ME); // the app's publisher offer was answered and its feed announced
        waitUntil("connected timer", 5_000, () -> status.getText().toString().equals("00:02"));

        View mic = rtc.findViewById(R.id.ivMicMuteRtc);
        mic.performClick();
        assertEquals(R.drawable.ic_mic_mute, icon(mic));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(false, audio.isSpeakerphoneOn());
        rtc.findViewById(R.id.ivAddToConference).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        pump(1_000);
        rtc.findViewById(R.id.ibEndCall).performClick();
        assertTrue(finished(rtc));
        peer.await("endSession", callId);
        waitUntil("talk time stored", 5_000, () -> historyRow(PEER) != null && historyRow(PEER).talkTime >= 3);
        CallHistory row = historyRow(PEER);
        assertEquals("outGoingCall", row.status);
        assertEquals(false, row.isVideoCall);
    }

    @Test
    public void callIsRefusedWhileTheGsmLineIsBusy() throws Exception {
        twoUsers();
        P.setGsmCallState(context, "gsmRunning");
        UserProfileActivity profile = profile();
        profile.findViewById(R.id.btnVideoCallPui).performClick();
        pump(500);
        assertEquals(false, started(RtcActivity.class.getName()));
        assertNull(peer.got("incomingCall", ME));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("gsmIdle", P.getGsmCallState(context));
        profile.findViewById(R.id.btnVideoCallPui).performClick();
        assertEquals(true, awaitStarted(RtcActivity.class.getName()).getBooleanExtra("isVideoCall", false));
    }
}
