/*
 * Tests the hub's message and group thread lists against a test server, with ChatPeer clients
 * sending messages. The thread with the latest message is on top, and each row shows its last
 * message and an unread count. Once the socket is connected, rows update and move without
 * reopening. Tapping a row opens the chat with that thread's extras, and a text sent from the chat
 * replaces a received sticker as the row's last message. The group tab loads ten groups first and
 * pages in older ones on refresh.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.utils.U;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.fragment.GroupThreadFragment;

import org.junit.Test;

public class ThreadTabsTest extends HubJobTest {

    @Test
    public void messagesTabShowsThreadsWithUnreadAndLastMessageUpdatesLiveAndOpensTheChat() throws Exception {
        signIn(ME);
        ChatPeer bob = peer("8801711000002", "Bob"), carol = peer("8801711000003", "Carol");
        String bobThread = bob.dmWith(ME);
        bob.send(bobThread, "text", "first from bob");
        bob.send(bobThread, "text", "second from bob");
        carol.send(carol.dmWith(ME), "text", "hi from carol");
        NavigationActivity hub = openHub().get();
        RecyclerView list = view(hub, R.id.message_thread_recycler_view);
        waitUntil("two threads", 10_000, () -> list.getAdapter().getItemCount() == 2);

        // Rows exist only after laidOut; Carol is on top because her message was sent last, with
        // one unread against Bob's two.
        View top = laidOut(list).getChildAt(0), second = list.getChildAt(1);
        assertEquals("Carol", text(top, R.id.threadName));
        // Counts are compared through the app's own formatter, so the test does not depend on how
        // it renders a number.
        assertEquals(U.get2LetterFormattedCount(1), text(top, R.id.unread));
        assertEquals("Bob", text(second, R.id.threadName));
        assertEquals("second from bob", text(second, R.id.msgContent));
        assertEquals(U.get2LetterFormattedCount(2), text(second, R.id.unread));
        assertEquals(View.GONE, view(hub, R.id.tvNoMsgThread).getVisibility());

        // Waits for the socket so the next message can reach the list live.
        waitForSocket();
        bob.send(bobThread, "text", "third from bob");
        // Bob's third message moves his thread above Carol's, shows as his last message and raises
        // his unread count from 2 to 3.
        waitUntil("bob's thread on top", 10_000, () -> "Bob".equals(text(laidOut(list).getChildAt(0), R.id.threadName)));
        top = list.getChildAt(0);
        assertEquals("third from bob", text(top, R.id.msgContent));
        assertEquals(U.get2LetterFormattedCount(3), text(top, R.id.unread));

        top.performClick();
        Intent chat = nextStarted(hub);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bobThread, chat.getStringExtra("threadId"));
        assertEquals("oneToOne", chat.getStringExtra("threadType"));
        // The chat intent carries the thread id, the oneToOne type and Bob's phone as the callee.
        assertEquals(bob.phone, chat.getStringExtra("callee_username"));
    }

    @Test
    public void aTextISendAfterAReceivedStickerShowsAsTextInTheThreadRow() throws Exception {
        signIn(ME);
        ChatPeer bob = peer("8801711000002", "Bob");
        String bobThread = bob.dmWith(ME);
        // The sticker content is a JSON string naming a pack and a sticker.
        bob.send(bobThread, "sticker", "{\"packId\":\"pack1\",\"stickerId\":\"1\"}");
        NavigationActivity hub = openHub().get();
        RecyclerView list = view(hub, R.id.message_thread_recycler_view);
        waitUntil("bob's thread", 10_000, () -> list.getAdapter().getItemCount() == 1);
        waitForSocket();

        laidOut(list).getChildAt(0).performClick();
        ChatActivity chat = start(ChatActivity.class, nextStarted(hub)).get();
        waitUntil("chat list", 10_000, () -> chat.getMsgAdapter() != null);
        ((EditText) chat.findViewById(R.id.etEnterMsg)).setText("hello bob");
        chat.findViewById(R.id.ivSendMsg).performClick();
        // The thread row reads its last message from the thread cache, so the test waits until the
        // cache holds the sent text before checking the row.
        waitUntil("sent text cached for the row", 10_000, () -> "hello bob".equals(CacheManager.getMsgThreadCache(bobThread).getContent()));
        pump(300);
        assertEquals("hello bob", text(laidOut(list).getChildAt(0), R.id.msgContent));
    }

    @Test
    public void groupsTabPagesOlderGroupsOnPullToRefreshAndMovesAGroupUpOnANewMessage() throws Exception {
        signIn(ME);
        ChatPeer bob = peer("8801711000002", "Bob");
        // Twelve groups, each with one message, are more than the first page of ten, so two of
        // them must come from paging.
        String[] groups = new String[12];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = group(bob.phone, "Team " + i, ME, "8801711000003");
            bob.send(groups[i], "text", "hello team " + i);
        }
        NavigationActivity hub = openHub().get();
        RecyclerView list = view(hub, R.id.group_recycler_view);
        waitUntil("first page of groups", 10_000, () -> list.getAdapter().getItemCount() == 10);
        // Team 11 got the last message, so it is on top.
        assertEquals("Team 11", text(laidOut(list).getChildAt(0), R.id.threadName));

        GroupThreadFragment tab = null;
        // Finds the group tab among the hub's fragments and calls onRefresh directly, as a pull to
        // refresh would.
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) if (f instanceof GroupThreadFragment) tab = (GroupThreadFragment) f;
        tab.onRefresh();
        waitUntil("older groups", 10_000, () -> list.getAdapter().getItemCount() == 12);
        // After paging, the oldest group, Team 0, is last at index 11.
        assertEquals("Team 0", text(laidOut(list).getChildAt(11), R.id.threadName));

        waitForSocket();
        bob.send(groups[0], "text", "news for team 0");
        waitUntil("team 0 on top", 10_000, () -> "Team 0".equals(text(laidOut(list).getChildAt(0), R.id.threadName)));
        // the server counted the group's creation notice and the first message; the new one adds to that
        assertEquals(U.get2LetterFormattedCount(3), text(list.getChildAt(0), R.id.unread));
        // Moving Team 0 to the top adds no row: the count stays at 12.
        assertEquals(12, list.getAdapter().getItemCount());
    }
}
