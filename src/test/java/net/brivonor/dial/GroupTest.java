/*
 * Tests group creation and management against the server. Creation covers picking contacts in
 * CreateGroupActivity, the too-few-members toast, dropping a picked contact, and setting the name
 * and picture in GroupFinalizeActivity before the chat opens. A further test checks that a double
 * tap makes only one group. On an existing group it covers the title the server reports, the
 * members dialog, renaming, adding and removing members, and leaving. openTrail sets the shared
 * threadId field that members reads, so members only works after openTrail.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.DatabaseManager;

import java.io.File;
import java.io.FileOutputStream;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.CreateGroupActivity;
import net.brivonor.dial.activity.GroupFinalizeActivity;
import net.brivonor.dial.activity.NavigationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GroupTest extends PeerJobTest {

    /** Clicks the row of the picker list that shows this number. */
    static void pick(RecyclerView rv, String phone) {
        // The pump lets the picker bind its rows. Only children currently attached are scanned, so
        // a number in a row outside the laid-out area ends in the AssertionError below.
        pump(200);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Picker rows are matched on the text of msg_time_you, which here holds the contact's
            // number.
            if (phone.equals(((TextView) row.findViewById(R.id.msg_time_you)).getText().toString())) {
                row.performClick();
                pump(200);
                return;
            }
        }
        throw new AssertionError("no row for " + phone);
    }

    @Test
    public void createPicksMembersNamesTheGroupWithAPictureAndOpensItsChat() throws Exception {
        signIn(ME);
        // Users are signed up on the server and then placed in the device's contacts, which the
        // picker lists.
        Peer ann = Peer.signUp(server, ANN, "Ann"), bob = Peer.signUp(server, BOB, "Bob"), cat = Peer.signUp(server, CAT, "Cat");
        Peer.inContacts(context, ann, bob, cat);
        NavigationActivity hub = hub();
        ((ViewPager) hub.findViewById(R.id.viewpager)).setCurrentItem(3);
        pump(300);
        hub.findViewById(R.id.fabCreateGroup).performClick();
        CreateGroupActivity create = start(CreateGroupActivity.class, nextStarted(hub)).get();
        RecyclerView all = create.findViewById(R.id.rvAllContactsGroupCreate);
        pick(all, ANN);
        drain();
        create.findViewById(R.id.btnCreateGroupCreate).performClick();
        pump(300);
        // With only ANN picked, create is refused with the not_enough_user toast and no activity
        // starts.
        assertEquals(context.getString(R.string.not_enough_user), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(create).getNextStartedActivity() == null);
        pick(all, BOB);
        pick(all, CAT);
        RecyclerView added = create.findViewById(R.id.rvAddedContactsGroupCreate);
        pump(200);
        // Three contacts picked; closing the third added row (CAT) leaves two.
        assertEquals(3, added.getAdapter().getItemCount());
        added.getChildAt(2).findViewById(R.id.ivCloseAddedGroupContact).performClick();
        pump(200);
        assertEquals(2, added.getAdapter().getItemCount());
        create.findViewById(R.id.btnCreateGroupCreate).performClick();
        Intent fin = waitForStart(create);
        assertEquals(GroupFinalizeActivity.class.getName(), fin.getComponent().getClassName());
        String threadId = fin.getStringExtra("threadId");
        // users_str lists ME first, then the picks in order: ME, ANN, BOB. CAT is absent because
        // it was removed.
        assertEquals(new JSONArray().put(ME).put(ANN).put(BOB).toString(), fin.getStringExtra("users_str"));

        GroupFinalizeActivity finalize = start(GroupFinalizeActivity.class, fin).get();
        // An 8×8 PNG in the cache dir serves as the chosen group photo.
        File pic = new File(context.getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        finalize.findViewById(R.id.ivPhotoFinalizeGroup).performClick();
        // The photo tap starts a picker. receiveResult answers it with RESULT_OK and
        // TEMP_PIC_PATH, as that picker would, and the pump below gives the picture time to be
        // handled.
        shadowOf(finalize).receiveResult(shadowOf(finalize).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("TEMP_PIC_PATH", pic.getAbsolutePath()));
        pump(1_500);
        ((EditText) finalize.findViewById(R.id.etNameFinalizeGroup)).setText("Hikers");
        finalize.findViewById(R.id.btnSaveFinalizeGroup).performClick();
        Intent chat = waitForStart(finalize);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Hikers", chat.getStringExtra("threadTitle"));

        // Name and picture are checked as ANN sees them over REST, not from local state.
        JSONObject seen = ann.json("GET", "/api/v1/thread/" + threadId, null).getJSONObject("data").getJSONObject("thread");
        assertEquals("Hikers", seen.getString("name"));
        assertTrue(seen.getString("picture").endsWith(".png"));
        ChatActivity open = start(ChatActivity.class, chat).get();
        pump(1_000);
        assertEquals("Hikers", open.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aDoubleTapOnCreateMakesOneGroup() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann"), bob = Peer.signUp(server, BOB, "Bob");
        Peer.inContacts(context, ann, bob);
        hub();
        CreateGroupActivity create = start(CreateGroupActivity.class, new Intent(context, CreateGroupActivity.class)).get();
        RecyclerView all = create.findViewById(R.id.rvAllContactsGroupCreate);
        pick(all, ANN);
        pick(all, BOB);
        drain();
        View btn = create.findViewById(R.id.btnCreateGroupCreate);
        btn.performClick();
        if (btn.isEnabled()) btn.performClick(); // the second tap, before the reply; a disabled button ignores it
        assertEquals(GroupFinalizeActivity.class.getName(), waitForStart(create).getComponent().getClassName());
        pump(1_500);
        // ANN belongs to exactly one group, which shows the possible second tap made no second
        // group.
        assertEquals(1, ann.json("GET", "/api/v1/user/" + ANN + "/threads?filter=group", null)
                .getJSONObject("data").getJSONArray("threads").length());
    }

    /** Ann's group "Trip" with me and Bob, renamed "Trail" by Ann; my chat opens it from the Groups list's (older) row. */
    private ChatActivity openTrail(Peer ann) throws Exception {
        // ANN creates "Trip" with ME and BOB, then renames it "Trail". The chat is opened with the
        // old title "Trip", so the wait below shows the chat takes its title from the server.
        JSONObject body = new JSONObject().put("users", new JSONArray().put(ME).put(BOB)).put("name", "Trip");
        threadId = ann.json("POST", "/api/v1/group", body).getJSONObject("data").getJSONObject("thread").getString("threadId");
        ann.json("PATCH", "/api/v1/group/" + threadId, new JSONObject().put("name", "Trail"));
        ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("threadId", threadId)
                .putExtra("threadType", "group").putExtra("threadTitle", "Trip").putExtra("call_IO", "call_OUT")
                .putExtra("users_str", new JSONArray().put(ANN).put(ME).put(BOB).toString())).get();
        waitUntil("server title", 5_000, () -> "Trail".equals(String.valueOf(chat.getSupportActionBar().getTitle())));
        drain();
        return chat;
    }

    /**
     * Set by openTrail and read by members and the tests.
     */
    private String threadId;

    private JSONArray members(Peer p) throws Exception {
        // The thread's users array as p's GET returns it.
        return p.json("GET", "/api/v1/thread/" + threadId, null).getJSONObject("data").getJSONObject("thread").getJSONArray("users");
    }

    @Test
    public void chatShowsTheServersTitleListsMembersAndRenames() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann");
        Peer.signUp(server, BOB, "Bob");
        ChatActivity chat = openTrail(ann);

        shadowOf(chat).clickMenuItem(R.id.chat_activity_option_members);
        waitUntil("members dialog", 5_000, () -> dialog() != null && dialog().isShowing());
        // Three members: ANN, ME and BOB.
        assertEquals(3, dialog().getRecyclerView().getAdapter().getItemCount());
        dialog().dismiss();

        // The new name is typed into the rename dialog's custom view; the wait below polls the
        // server until it reports it.
        shadowOf(chat).clickMenuItem(R.id.chat_activity_option_rename_group);
        ((EditText) dialog().getCustomView().findViewById(R.id.newGroupName)).setText("Summit");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("renamed on the server", 5_000, () -> {
            try {
                return "Summit".equals(ann.json("GET", "/api/v1/thread/" + threadId, null).getJSONObject("data").getJSONObject("thread").getString("name"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void addMemberOffersOnlyNonMembersAndARemovedMemberIsGone() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann"), bob = Peer.signUp(server, BOB, "Bob"), cat = Peer.signUp(server, CAT, "Cat");
        Peer.inContacts(context, ann, bob, cat);
        ChatActivity chat = openTrail(ann);

        shadowOf(chat).clickMenuItem(R.id.chat_activity_option_add);
        Intent add = waitForStart(chat);
        // The add screen receives exactly the server's current member list as users_str.
        assertEquals(members(ann).toString(), add.getStringExtra("users_str"));
        CreateGroupActivity picker = start(CreateGroupActivity.class, add).get();
        RecyclerView all = picker.findViewById(R.id.rvAllContactsGroupCreate);
        pump(200);
        // Of the contacts ANN, BOB and CAT, only CAT is offered, because ANN and BOB are already
        // members.
        assertEquals(1, all.getAdapter().getItemCount());
        pick(all, CAT);
        picker.findViewById(R.id.btnCreateGroupCreate).performClick();
        waitUntil("added", 5_000, picker::isFinishing);
        assertEquals("Members Added Successfully", ShadowToast.getTextOfLatestToast());
        // CAT can now read the thread and finds itself among its users.
        assertTrue(members(cat).toString().contains(CAT));

        // A one-slot array lets the anonymous callback hand back "ok" or the error text; null
        // means no answer yet.
        String[] result = {null};
        GenericCallbacks cb = new GenericCallbacks() {
            @Override public void onSuccess(Object... args) { result[0] = "ok"; }
            @Override public void onError(String error) { result[0] = error; }
        };
        ThreadApis.removeGroupMember(context, threadId, BOB, cb);
        waitUntil("removed", 5_000, () -> result[0] != null);
        assertEquals("ok", result[0]);
        // With BOB removed, the server lists ANN, ME and CAT in that order.
        assertEquals(new JSONArray().put(ANN).put(ME).put(CAT).toString(), members(ann).toString());
        result[0] = null;
        // Removing BOB a second time must fail, reaching onError as "Error: 404".
        ThreadApis.removeGroupMember(context, threadId, BOB, cb);
        waitUntil("refused", 5_000, () -> result[0] != null);
        assertEquals("Error: 404", result[0]);
    }

    @Test
    public void leavingTheGroupClosesTheChatAndDropsItHere() throws Exception {
        signIn(ME);
        Peer ann = Peer.signUp(server, ANN, "Ann");
        Peer.signUp(server, BOB, "Bob");
        ChatActivity chat = openTrail(ann);

        shadowOf(chat).clickMenuItem(R.id.chat_activity_option_leave);
        // Leaving finishes the chat, shows the toast, and leaves ANN and BOB as members. It also
        // removes the thread from the local database, so getMessageThread returns null.
        waitUntil("left", 5_000, chat::isFinishing);
        assertEquals("Group leave success", ShadowToast.getTextOfLatestToast());
        assertEquals(new JSONArray().put(ANN).put(BOB).toString(), members(ann).toString());
        assertNull(DatabaseManager.getInstance(context).getMessageThread(threadId));
    }
}
