/*
 * Checks the caller side of calls: a voice call from a profile screen, a voice call carried on in
 * its notification, a video call from the chat menu with its camera controls and a rejoin after a
 * failed connection, and calls refused because the peer blocked ME or a GSM call is running. Each
 * test starts the call screen from the intent the app recorded, drives the peer over the socket,
 * and reads back the peer's received events, the status text and the stored call-history row.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.service.WebRtcNotificationService;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.RtcActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.PeerConnection;

public class OutgoingCallTest extends CallJobTest {

    /**
     * Opens PEER's profile as an app user with a one-user users_str and lets it load for a second
     * before a call button is tapped.
     */
    private UserProfileActivity profile() {
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(context, UserProfileActivity.class)
                .putExtra("callee_username", PEER).putExtra("_is_app_user", true).putExtra("name", "Peer Two")
                .putExtra("users_str", "[\"" + PEER + "\"]")).get();
        pump(1_000);
        return profile;
    }

    /**
     * Resource id the image view's current drawable was created from; tells which icon a toggle
     * shows.
     */
    private static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voiceCallFromProfileRingsConnectsAndHangsUpOnBothSides() throws Exception {
        twoUsers();
        UserProfileActivity profile = profile();
        profile.findViewById(R.id.btnAudioCallPui).performClick();
        Intent out = awaitStarted(RtcActivity.class.getName());
        // call_OUT marks the direction; the incoming tests see call_IN.
        assertEquals("call_OUT", out.getStringExtra("call_IO"));
        RtcActivity rtc = start(RtcActivity.class, out).get();
        TextView status = rtc.findViewById(R.id.tvConnectionStatusRtc);

        // The peer gets incomingCall for ME carrying the call id, and isVideoCall false for a
        // voice call.
        JSONObject ring = peer.await("incomingCall", ME);
        String callId = ring.getString("callId");
        assertEquals(false, ring.getBoolean("isVideoCall"));
        // After the peer acknowledges with receivedCall, the status text begins with Ringing.
        peer.emit("receivedCall", "callId", callId);
        waitUntil("ringing", 5_000, () -> status.getText().toString().startsWith("Ringing"));

        peer.join(callId);
        peer.await("newFeed", ME); // the app's publisher offer was answered and its feed announced
        // 00:02 means the connection is up and its timer has run two seconds.
        waitUntil("connected timer", 5_000, () -> status.getText().toString().equals("00:02"));

        View mic = rtc.findViewById(R.id.ivMicMuteRtc);
        mic.performClick();
        assertEquals(R.drawable.ic_mic_mute, icon(mic));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(false, audio.isSpeakerphoneOn());
        // This button toggles the speakerphone here: off before the click, on after.
        rtc.findViewById(R.id.ivAddToConference).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // One more second makes the stored talk time at least 3: two seconds at the check above
        // plus this one.
        pump(1_000);
        rtc.findViewById(R.id.ibEndCall).performClick();
        assertTrue(finished(rtc));
        peer.await("endSession", callId);
        // historyRow can be null until the row is written, so it is checked first.
        waitUntil("talk time stored", 5_000, () -> historyRow(PEER) != null && historyRow(PEER).talkTime >= 3);
        CallHistory row = historyRow(PEER);
        assertEquals("outGoingCall", row.status);
        assertEquals(false, row.isVideoCall);
    }

    @Test
    public void voiceCallLeftWithBackGoesOnInItsNotificationAndComesBackFromIt() throws Exception {
        twoUsers();
        profile().findViewById(R.id.btnAudioCallPui).performClick();
        ActivityController<RtcActivity> first = start(RtcActivity.class, awaitStarted(RtcActivity.class.getName()));
        String callId = peer.await("incomingCall", ME).getString("callId");
        peer.join(callId);
        TextView status = first.get().findViewById(R.id.tvConnectionStatusRtc);
        waitUntil("connected timer", 5_000, () -> status.getText().toString().equals("00:01"));
        // Back leaves the screen while the call continues; destroying it must not end the call.
        first.get().onBackPressed();
        first.pause().stop().destroy();

        Intent service = startedService(WebRtcNotificationService.class);
        Notification n = shadowOf(Robolectric.buildService(WebRtcNotificationService.class, service).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        assertEquals("Peer Two", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's saved intent reopens the call screen, which stays open for a second
        // with no endSession sent to the peer.
        RtcActivity back = start(RtcActivity.class, shadowOf(n.contentIntent).getSavedIntent()).get();
        pump(1_000);
        assertEquals(false, finished(back));
        assertNull(peer.got("endSession", callId));
        back.findViewById(R.id.ibEndCall).performClick();
        peer.await("endSession", callId);
    }

    /** The chat with PEER as the thread list opens it. */
    private ChatActivity chat() throws Exception {
        // Opened with the extras the thread list passes: thread id, type, callee, name and users.
        ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("threadId", peer.dmWith(ME))
                .putExtra("threadType", "oneToOne").putExtra("callee_username", PEER).putExtra("name", "Peer Two")
                .putExtra("users_str", "[\"" + PEER + "\"]")).get();
        pump(1_000);
        return chat;
    }

    @Test
    public void videoCallFromChatKeepsItsCameraControlsRejoinsAfterANetworkDropAndEndsWhenThePeerHangsUp() throws Exception {
        twoUsers();
        shadowOf(chat()).clickMenuItem(R.id.action_video_call);
        RtcActivity rtc = start(RtcActivity.class, awaitStarted(RtcActivity.class.getName())).get();
        String callId = peer.await("incomingCall", ME).getString("callId");
        peer.join(callId);
        TextView status = rtc.findViewById(R.id.tvConnectionStatusRtc);
        waitUntil("connected timer", 5_000, () -> status.getText().toString().equals("00:01"));

        View switchCamera = rtc.findViewById(R.id.ivSwitchCameraRtc), camera = rtc.findViewById(R.id.ivToggleVideo);
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        switchCamera.performClick();
        camera.performClick();
        // Turning the camera off shows the audio-only layout and the videocam-off icon; the next
        // click restores the video-call icon.
        assertEquals(View.VISIBLE, rtc.findViewById(R.id.audioUi).getVisibility());
        assertEquals(R.drawable.ic_videocam_off_primary_24dp, icon(camera));
        camera.performClick();
        assertEquals(R.drawable.ic_video_call, icon(camera));

        // Fails the ICE state of every peer connection from another thread, as a network drop
        // would; the app then removes its old feed and publishes again, so the peer sees a second
        // newFeed within twenty seconds.
        new Thread(() -> PeerConnection.changeIceStateOfAll(PeerConnection.IceConnectionState.FAILED)).start();
        peer.await("feedRemoved", "feedId"); // the app left with its old session and joins again
        waitUntil("feed of the new session", 20_000, () -> peer.events.stream().filter(e -> e[0].equals("newFeed")).count() == 2);

        peer.emit("endCall", "callId", callId);
        waitUntil("call screen closed", 5_000, () -> finished(rtc));
    }

    @Test
    public void callToAUserWhoBlockedMeIsRefusedByTheServer() throws Exception {
        twoUsers();
        peer.block(ME);
        UserProfileActivity profile = profile();
        profile.findViewById(R.id.btnAudioCallPui).performClick();
        RtcActivity rtc = start(RtcActivity.class, awaitStarted(RtcActivity.class.getName())).get();
        waitUntil("call screen closed", 5_000, () -> finished(rtc));
        // The server's refusal closes the call screen with this toast, and the peer never gets
        // incomingCall.
        assertEquals("Call can't established \n Try again", ShadowToast.getTextOfLatestToast());
        assertNull(peer.got("incomingCall", ME));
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
        // Instead of calling, the app shows a dialog; its positive action sets the GSM state back
        // to gsmIdle, after which the same button starts a video call.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("gsmIdle", P.getGsmCallState(context));
        profile.findViewById(R.id.btnVideoCallPui).performClick();
        assertEquals(true, awaitStarted(RtcActivity.class.getName()).getBooleanExtra("isVideoCall", false));
    }
}
