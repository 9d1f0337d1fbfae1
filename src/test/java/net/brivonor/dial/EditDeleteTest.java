/*
 * Drives the chat screen end to end for editing and deleting messages in a direct thread between
 * the app user and a peer. The user sends two messages, then narrows the list with the adapter's
 * search filter so that the target message sits at row 0 before it is long-pressed. Edits and
 * deletes go through the contextual bar's menu and a MaterialDialog. The test then waits for the
 * peer's socket to receive editMessage or deleteMessage events whose time matches the local
 * message. Finally it checks that the peer's own message offers no edit item, and that an edit the
 * peer makes with a REST PATCH reaches the open chat marked as edited.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrilin.ducommcore.db.ChatMessage;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.adapter.MsgAdapter;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EditDeleteTest extends ChatJobTest {
    /**
     * Scans the activity's chat list in order for an exact content match and returns the first
     * one, or null when none matches.
     */
    private static ChatMessage find(ChatActivity chat, String content) {
        for (ChatMessage m : chat.getChatList()) if (content.equals(m.content)) return m;
        return null;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etEnterMsg)).setText(text);
        chat.findViewById(R.id.ivSendMsg).performClick();
        // Blocks for up to 5 seconds until the text is in the list with status 1, which the wait
        // calls its ack. Because of this, the second send starts only after the first is in place,
        // and the two messages keep their order.
        waitUntil("ack of " + text, 5_000, () -> find(chat, text) != null && find(chat, text).status == 1);
    }

    private static void filter(ChatActivity chat, String query) {
        // Filter.filter publishes its result through the calling thread's looper, so pump gives it
        // time to land before rows are read.
        chat.getMsgAdapter().getFilter().filter(query);
        pump(300);
    }

    /** Long-presses the text of the row at pos and returns the contextual bar it opened. */
    private static ActionMode longPress(ChatActivity chat, int pos, int textId) throws Exception {
        ((TextView) row(chat, pos).findViewById(textId)).performLongClick();
        // The long press keeps the bar in MsgAdapter's private actionMode field instead of
        // returning it, so the field is read by reflection. A rename of that field makes
        // getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field f = MsgAdapter.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(chat.getMsgAdapter());
    }

    @Test
    public void ownMessagesAreEditedAndDeletedFromTheLongPressBarUnderASearchFilterAndThePeerSeesIt() throws Exception {
        twoUsers();
        String thread = peer.dmWith(ME);
        ChatActivity chat = openChatFromProfile();
        JSONObject fromPeer = peer.send(thread, "text", "from peer");
        waitUntil("peer message", 5_000, () -> find(chat, "from peer") != null);
        send(chat, "my first");
        send(chat, "my second");

        // Filtering on "second" leaves only "my second" on screen, so row 0 is the message to edit
        // even though it was sent last.
        filter(chat, "second");
        assertEquals("my second", ((TextView) row(chat, 0).findViewById(R.id.name_me)).getText().toString());
        ActionMode bar = longPress(chat, 0, R.id.name_me);
        bar.getMenu().performIdentifierAction(R.id.editMsg, 0);
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        edit.getInputEditText().setText("my second, edited");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // The edit is confirmed first on the peer's socket, then in the local list; each wait has
        // its own 5-second limit.
        waitUntil("peer sees the edit", 5_000, () -> !peer.got("editMessage", "my second, edited").isEmpty());
        waitUntil("edit shown", 5_000, () -> find(chat, "my second, edited") != null);
        ChatMessage second = find(chat, "my second, edited");
        assertTrue(second.edited);
        // The time in the peer's editMessage event must equal the local message's time, which ties
        // the event to this message.
        assertEquals(second.time, peer.got("editMessage", "edited").get(0).getLong("time"));

        filter(chat, "first");
        // The time is read before deleting, because find returns null once the message is gone.
        long firstTime = find(chat, "my first").time;
        bar = longPress(chat, 0, R.id.name_me);
        bar.getMenu().performIdentifierAction(R.id.deleteMsg, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("peer sees the delete", 5_000, () -> !peer.got("deleteMessage", thread).isEmpty());
        assertEquals(firstTime, peer.got("deleteMessage", thread).get(0).getLong("time"));
        waitUntil("delete shown", 5_000, () -> find(chat, "my first") == null);
        // Once "my first" is deleted, the peer's message, which arrived before both sends, is the
        // first entry of the chat list.
        assertEquals("from peer", chat.getChatList().get(0).content);

        filter(chat, "");
        // Clearing the filter puts the peer's message back at row 0. Its text is in R.id.name, not
        // name_me, which holds own messages.
        bar = longPress(chat, 0, R.id.name);
        assertNull("no edit on the other user's message", bar.getMenu().findItem(R.id.editMsg));
        // The bar is closed so it does not stay open while the peer's edit arrives.
        bar.finish();

        // The PATCH path identifies the peer's message by thread, time, sender and sequenceId, all
        // taken from the reply to the peer's send.
        String path = "/api/v1/message/" + thread + "/" + fromPeer.getLong("time") + "/" + PEER + "/" + fromPeer.getLong("sequenceId");
        String cookie = peer.cookieHeader();
        // The peer's session cookie makes the server treat the edit as the peer's. The response is
        // closed at once to release its connection.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).header("Cookie", cookie)
                .patch(RequestBody.create(MediaType.parse("application/json"), "{\"newContent\":\"from peer, edited\"}")).build()).execute().close();
        waitUntil("app sees the peer's edit", 5_000, () -> find(chat, "from peer, edited") != null);
        assertTrue(find(chat, "from peer, edited").edited);
    }
}
