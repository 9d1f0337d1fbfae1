/*
 * Follows one contact's presence as the app shows it in two places, the thread-list row and the
 * chat header. The contact moves through four states in order: online while his socket is open,
 * offline once it closes, recently seen after a background presence ping, and online again on
 * reconnect. Each step is a timed wait rather than an immediate assertion, because the updates
 * arrive asynchronously from the server.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;

import org.junit.Test;

public class PresenceTest extends HubJobTest {
    private static final String BOB = "8801711000002";

    @Test
    public void othersOnlineStateFollowsPresenceInTheThreadListAndTheChatHeader() throws Exception {
        signIn(ME);
        ChatPeer bob = peer(BOB, null);
        // Bob opens a direct thread with ME and sends a message, so ME's thread list has exactly
        // one row to watch.
        String thread = bob.dmWith(ME);
        bob.send(thread, "text", "hi");
        NavigationActivity hub = openHub().get();
        RecyclerView list = view(hub, R.id.message_thread_recycler_view);
        // the presence REST call after the thread list tells the app Bob is in the app
        waitUntil("bob online", 10_000, () -> list.getAdapter().getItemCount() == 1
                && laidOut(list).getChildAt(0).findViewById(R.id.isOnline).getVisibility() == View.VISIBLE);

        // The started intent is captured and the chat is started by the test, since Robolectric
        // does not launch it by itself.
        laidOut(list).getChildAt(0).performClick();
        Intent intent = nextStarted(hub);
        assertEquals(BOB, intent.getStringExtra("threadSubtitle"));
        ChatActivity chat = start(ChatActivity.class, intent).get();
        pump(1_000);

        bob.close();
        waitUntil("bob offline in the chat header", 10_000, () -> "Offline".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
        waitUntil("bob offline in the list", 10_000,
                () -> laidOut(list).getChildAt(0).findViewById(R.id.isOnline).getVisibility() == View.GONE);

        bob.get("/api/v1/presence"); // Bob's phone pings from the background
        // After the ping, the row shows the "ago" label while the online dot stays hidden.
        waitUntil("bob reachable in the list", 10_000, () -> {
            View row = laidOut(list).getChildAt(0);
            return row.findViewById(R.id.onlineAgo).getVisibility() == View.VISIBLE && row.findViewById(R.id.isOnline).getVisibility() == View.GONE;
        });
        waitUntil("bob last seen in the chat header", 10_000,
                () -> !"Offline".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));

        // Reopening Bob's socket turns the header back to "Online".
        bob.connect();
        waitUntil("bob online in the chat header", 10_000, () -> "Online".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
    }
}
