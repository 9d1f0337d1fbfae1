/*
 * Tests per-thread settings reached from the chat and profile screens against a test server. Peer
 * clients set up users and data and read back the server's state. Group mute is toggled from the
 * chat's options menu and checked in the menu and on the server, also after reopening. Blocking
 * from the profile is checked on the server, in the chat's banner and in a refused send. A block
 * list set on the server is stored by the hub, and unblocking from the chat removes one entry both
 * there and locally.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.sellaro.library.EmoEditText;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class ThreadSettingsTest extends PeerJobTest {
    /**
     * Starts the chat with the given extras and gives it 1.5 seconds to load before returning it.
     */
    private ChatActivity openChat(Intent extras) {
        ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtras(extras)).get();
        pump(1_500);
        return chat;
    }

    /**
     * Builds a fresh menu on each call, so the answer reflects the chat's state now and not a menu
     * built earlier.
     */
    private static boolean offers(ChatActivity chat, int item) {
        RoboMenu menu = new RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        return menu.findItem(item) != null;
    }

    /**
     * Presses the positive button of the latest dialog, then waits a second for the confirmed
     * action to finish.
     */
    private static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        pump(1_000);
    }

    @Test
    public void groupMuteFromTheChatMenuHoldsOnReopenAndUnmutes() throws Exception {
        signIn(ME);
        // Ann is a second account; me is a Peer for the signed-in user ME, used to query the
        // server on that user's behalf.
        Peer ann = Peer.signUp(server, ANN, "Ann"), me = Peer.asApp(server, ME);
        hub();
        // Ann creates the group with ME as a member, and the returned thread id goes into the chat
        // extras.
        String threadId = ann.json("POST", "/api/v1/group", new JSONObject().put("users", new JSONArray().put(ME)))
                .getJSONObject("data").getJSONObject("thread").getString("threadId");
        Intent group = new Intent().putExtra("threadId", threadId).putExtra("threadType", "group").putExtra("threadTitle", "G")
                .putExtra("users_str", new JSONArray().put(ANN).put(ME).toString());

        ChatActivity chat = openChat(group);
        assertTrue(offers(chat, R.id.thread_mute));
        // Muting swaps the menu entry to unmute and sets the thread's muted flag on the server.
        shadowOf(chat).clickMenuItem(R.id.thread_mute);
        confirm();
        assertTrue(offers(chat, R.id.thread_unmute));
        assertTrue(muted(me, threadId));
        chat.finish();

        // A new chat activity on the same group must still offer unmute, so the mute holds across
        // reopening.
        ChatActivity again = openChat(group);
        assertTrue(offers(again, R.id.thread_unmute));
        shadowOf(again).clickMenuItem(R.id.thread_unmute);
        confirm();
        assertFalse(muted(me, threadId));
        assertTrue(offers(again, R.id.thread_mute));
    }

    private static boolean muted(Peer me, String threadId) throws Exception {
        // Reads the thread's muted flag as the server reports it for ME.
        return me.json("GET", "/api/v1/thread/" + threadId, null).getJSONObject("data").getJSONObject("thread").getBoolean("muted");
    }

    /** The chat with a contact, opened from the profile's message button. */
    private ChatActivity chatFrom(UserProfileActivity profile) {
        profile.findViewById(R.id.btnMsgPui).performClick();
        ChatActivity chat = start(ChatActivity.class, nextStarted(profile)).get();
        pump(1_500);
        return chat;
    }

    private static JSONArray blocked(Peer me) throws Exception {
        return me.json("GET", "/api/v1/user/" + ME + "/blocked-numbers", null).getJSONArray("data");
    }

    @Test
    public void blockInTheProfileShowsInTheChatByServerStatusAndRefusesSending() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann"), me = Peer.asApp(server, ME);
        hub();
        UserProfileActivity profile = start(UserProfileActivity.class, profileOf(ann)).get();
        pump(1_500);
        shadowOf(profile).clickMenuItem(R.id.action_block);
        confirm();
        assertEquals(new JSONArray().put(ANN).toString(), blocked(me).toString());
        // The server lists Ann as blocked while the local lookup still returns null, so the chat's
        // banner below can only come from the server's status.
        assertNull(DatabaseManager.getInstance(context).isUsernameIsBlocked(ANN));

        ChatActivity chat = chatFrom(profile);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvUserBlocked).getVisibility());
        ((EmoEditText) chat.findViewById(R.id.etEnterMsg)).setText("hi");
        chat.findViewById(R.id.ivSendMsg).performClick();
        pump(500);
        assertEquals("UNBLOCK", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        String dm = ann.json("GET", "/api/v1/thread/dm/" + ANN + "/" + ME, null).getJSONObject("data").getString("threadId");
        // Ann's direct thread has no messages, so the blocked send was stopped and never reached
        // the server.
        assertEquals(0, ann.json("GET", "/api/v1/thread/" + dm + "/messages", null).getJSONObject("data").getJSONArray("messages").length());
    }

    @Test
    public void hubStoresTheBlockedListAndUnblockingInTheChatClearsIt() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann"), me = Peer.asApp(server, ME);
        Peer.signUp(server, BOB, "Bob");
        // Both users are blocked on the server before the hub opens, so the local list can only be
        // filled by the hub.
        me.json("POST", "/api/v1/user/" + ME + "/blocked-numbers", new JSONObject().put("blockedNumbers", new JSONArray().put(ANN).put(BOB)));

        hub();
        DatabaseManager db = DatabaseManager.getInstance(context);
        waitUntil("blocked list stored", 10_000, () -> db.getBlockedUsernameList().size() == 2);

        UserProfileActivity profile = start(UserProfileActivity.class, profileOf(ann)).get();
        pump(1_000);
        ChatActivity chat = chatFrom(profile);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvUserBlocked).getVisibility());
        // Tapping the blocked banner's icon opens a confirm dialog for unblocking.
        chat.findViewById(R.id.ivUserBlocked).performClick();
        pump(300);
        confirm();
        assertEquals(View.GONE, chat.findViewById(R.id.tvUserBlocked).getVisibility());
        // Only Bob stays blocked, both on the server and in the local database.
        assertEquals(new JSONArray().put(BOB).toString(), blocked(me).toString());
        assertNull(db.isUsernameIsBlocked(ANN));
        assertNotNull(db.isUsernameIsBlocked(BOB));
        chat.finish();

        // A new chat from the same profile shows no banner, so the unblock held.
        assertEquals(View.GONE, chatFrom(profile).findViewById(R.id.tvUserBlocked).getVisibility());
    }
}
