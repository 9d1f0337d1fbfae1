/*
 * Drives ChatActivity against a peer on a real socket. The first test loads and pages a one-to-one
 * thread, sends and receives messages, and follows an outgoing message's status as it becomes 1 on
 * the server's ack, 2 when the peer reports it received and 3 when the peer reports it seen. The
 * second test checks ordering when the peer's message is listed after the app's own unsent one.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalrilin.ducommcore.db.ChatMessage;

import java.util.List;

import net.brivonor.dial.activity.ChatActivity;

import org.json.JSONObject;
import org.junit.Test;

public class ChatTest extends ChatJobTest {
    /**
     * The first message in the shown list whose content matches exactly, or null.
     */
    private static ChatMessage find(ChatActivity chat, String content) {
        for (ChatMessage m : chat.getChatList()) if (content.equals(m.content)) return m;
        return null;
    }

    @Test
    public void oneToOneChatFromProfileLoadsAndPagesHistorySendsReceivesWithDeliveredAndSeen() throws Exception {
        twoUsers();
        String thread = peer.dmWith(ME);
        // Twenty-five messages, so a first page of 20 leaves 5 to load by paging.
        for (int i = 1; i <= 25; i++) peer.send(thread, "text", "old " + i);

        ChatActivity chat = openChatFromProfile();
        waitUntil("latest 20", 10_000, () -> chat.getChatList().size() == 20);
        List<ChatMessage> list = chat.getChatList();
        // The first page holds the newest 20 in oldest-first order, so it runs from "old 6" to
        // "old 25".
        assertEquals("old 6", list.get(0).content);
        assertEquals("old 25", list.get(19).content);
        // Just opening the chat is expected to send the peer a seen event for the thread.
        waitUntil("peer hears its messages were seen", 5_000, () -> !peer.got("seen", thread).isEmpty());

        // Scrolling far past the top loads the older page, bringing the list to all 25 with "old
        // 1" first.
        list(chat).scrollBy(0, -20_000);
        waitUntil("older page", 10_000, () -> chat.getChatList().size() == 25);
        assertEquals("old 1", chat.getChatList().get(0).content);

        ((EditText) chat.findViewById(R.id.etEnterMsg)).setText("  hello peer ");
        chat.findViewById(R.id.ivSendMsg).performClick();
        // The text is set with spaces around it, so the peer side is matched with a contains
        // check.
        waitUntil("peer receives", 5_000, () -> !peer.got("message", "hello peer").isEmpty());
        waitUntil("ack", 5_000, () -> find(chat, "hello peer") != null && find(chat, "hello peer").status == 1);
        JSONObject sent = peer.got("message", "hello peer").get(0);
        assertEquals(ME, sent.getString("sender"));

        // The peer sends the message back as received to mark delivery, then sends seen carrying
        // the message's time.
        peer.emit("received", sent);
        waitUntil("delivered mark", 5_000, () -> find(chat, "hello peer").status == 2);
        peer.emit("seen", new JSONObject().put("threadId", thread).put("time", sent.getLong("time")));
        waitUntil("seen mark", 5_000, () -> find(chat, "hello peer").status == 3);

        // Counted first, so the wait below needs a new seen event for the live reply and not the
        // one sent when the chat opened.
        int seenBefore = peer.got("seen", thread).size();
        peer.send(thread, "text", "live reply");
        waitUntil("live message shown", 5_000, () -> find(chat, "live reply") != null);
        waitUntil("app tells it was seen", 5_000, () -> peer.got("seen", thread).size() > seenBefore);
        assertEquals(PEER, find(chat, "live reply").sender);

        ((EditText) chat.findViewById(R.id.etEnterMsg)).setText("   ");
        int before = chat.getChatList().size();
        chat.findViewById(R.id.ivSendMsg).performClick();
        pump(500);
        // Spaces alone are not sent: the list length stays the same and the peer gets no such
        // message.
        assertEquals("blank text is not sent", before, chat.getChatList().size());
        assertTrue(peer.got("message", "\"content\":\"   \"").isEmpty());
    }

    @Test
    public void aMessageTheServerTimedBeforeTheAppsOwnUnsentOneIsShownAheadOfIt() throws Exception {
        twoUsers();
        String thread = peer.dmWith(ME);
        ChatActivity chat = openChatFromProfile();
        pump(1_000);
        // The app takes the peer's message in on the main looper, after its own message is already listed.
        peer.send(thread, "text", "from peer");
        ((EditText) chat.findViewById(R.id.etEnterMsg)).setText("from me");
        chat.findViewById(R.id.ivSendMsg).performClick();
        waitUntil("peer's message shown", 5_000, () -> find(chat, "from peer") != null);
        // The peer's message sorts to index 0 even though it is listed after the app's own,
        // because the server timed it before the app's unsent message.
        assertEquals("from peer", chat.getChatList().get(0).content);
        assertEquals("from me", chat.getChatList().get(1).content);
    }
}
