/*
 * Tests group video calls started from a group chat. groupChat signs in ME, PEER and PEER2, has
 * PEER create a group, and opens its chat with the extras the group list passes. One test starts a
 * call from the chat menu and counts tiles in RtcActivity's remote-video list as each member joins
 * and one leaves. The other has PEER start the call first and joins it through the chat's
 * active-call bar, which must hide once both peers end the call. Tiles are counted from the
 * adapter's item count, not from laid-out views.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.RtcActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GroupCallTest extends CallJobTest {
    /**
     * Thread id of the group PEER creates. groupChat sets it, and the second test sets it itself
     * before use.
     */
    private String group;

    /** ME, PEER and PEER2 in PEER's group "Team"; the app opens its chat as the Groups list does. */
    private ChatActivity groupChat() throws Exception {
        twoUsers();
        // PEER2 signs in as a second call peer and is kept in the inherited peer2 field so the
        // tests can await its events.
        peer2 = CallPeer.signIn(server, PEER2);
        group = peer.group("Team", ME, PEER2);
        // users_str lists PEER, ME and PEER2 as a JSON array, alongside the thread id, the "group"
        // type and the title.
        ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("threadId", group)
                .putExtra("threadType", "group").putExtra("threadTitle", "Team")
                .putExtra("users_str", new JSONArray().put(PEER).put(ME).put(PEER2).toString())).get();
        // Gives the freshly started chat time to load before the call menu is used.
        pump(1_000);
        return chat;
    }

    private static int tiles(RtcActivity rtc) {
        return ((RecyclerView) rtc.findViewById(R.id.recycler_remote_video)).getAdapter().getItemCount();
    }

    @Test
    public void groupVideoCallShowsEachMemberWhoJoinsAsATile() throws Exception {
        ChatActivity chat = groupChat();
        // The menu click only asks for RtcActivity to start; awaitStarted returns that intent and
        // start launches it.
        shadowOf(chat).clickMenuItem(R.id.action_video_call);
        RtcActivity rtc = start(RtcActivity.class, awaitStarted(RtcActivity.class.getName())).get();
        // PEER's ring is matched by the group id and carries the callId; PEER2's ring is then
        // matched by that callId.
        JSONObject ring = peer.await("incomingCall", group);
        String callId = ring.getString("callId");
        peer2.await("incomingCall", callId);
        // Before anyone joins there is exactly one tile, the user's own.
        waitUntil("my own tile", 5_000, () -> tiles(rtc) == 1);

        peer.join(callId);
        waitUntil("first member's tile", 5_000, () -> tiles(rtc) == 2);
        peer2.join(callId);
        waitUntil("second member's tile", 5_000, () -> tiles(rtc) == 3);
        // PEER2 leaving with endCall takes the count from 3 back to 2.
        peer2.emit("endCall", "callId", callId);
        waitUntil("tile of the member who left removed", 5_000, () -> tiles(rtc) == 2);

        rtc.findViewById(R.id.ibEndCall).performClick();
        assertTrue(finished(rtc));
        peer.await("endSession", callId);
    }

    @Test
    public void activeCallBarJoinsTheRunningCall() throws Exception {
        twoUsers();
        peer2 = CallPeer.signIn(server, PEER2);
        group = peer.group("Team", ME, PEER2);
        // PEER starts the call before the chat opens, so the chat must find it already running.
        String callId = peer.call(group, "group", null, true);
        ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("threadId", group)
                .putExtra("threadType", "group").putExtra("threadTitle", "Team")
                .putExtra("users_str", new JSONArray().put(PEER).put(ME).put(PEER2).toString())).get();
        View bar = chat.findViewById(R.id.flActiveCall);
        // The bar view is looked up once, and only its visibility is polled.
        waitUntil("active-call bar", 5_000, () -> bar.getVisibility() == View.VISIBLE);

        chat.findViewById(R.id.btnActiveCallJoin).performClick();
        Intent join = awaitStarted(RtcActivity.class.getName());
        // The join intent must carry the id of the call PEER started, not a new one.
        assertEquals(callId, join.getStringExtra("callId"));
        RtcActivity rtc = start(RtcActivity.class, join).get();
        // Two tiles: the user's own plus the caller's.
        waitUntil("caller's tile", 5_000, () -> tiles(rtc) == 2);
        peer.await("newFeed", ME);

        // Both remaining participants end the call; only then is the bar expected to become GONE.
        peer.emit("endCall", "callId", callId);
        peer2.emit("endCall", "callId", callId);
        waitUntil("bar hidden once the call ends", 5_000, () -> bar.getVisibility() == View.GONE);
    }
}
