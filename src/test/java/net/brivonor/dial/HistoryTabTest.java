/*
 * Tests the hub's call-history list. Two WebRTC calls are written to the local call-history table
 * and three SIP calls are recorded on the server; the hub is then expected to show exactly three
 * rows and to post a "2 missed calls" notification. The row for BOB's two unanswered SIP calls
 * shows "(2)". Its click opens UserProfileActivity with callee_username set. The one-to-one row
 * opens the profile with its threadId, and the group row opens ChatActivity with its threadId and
 * the openChatActivityFromCallHistory flag.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.helpers.CallHistoryDatabaseHelper;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HistoryTabTest extends HubJobTest {
    private static final String BOB = "8801711000002", CAROL = "8801711000003";

    /** Writes a call row as the call screens do when a WebRTC call starts or is missed. */
    private void record(JSONObject call) {
        // The insert runs as an AsyncTask, so the row may not exist when this returns; the wait at
        // the end of the setup covers that.
        new CallHistoryDatabaseHelper.AsyncCallHistoryDatabaseInsert().execute(DatabaseManager.getInstance(context), call);
    }

    /**
     * Lays the list out first so its children reflect the current rows, then returns the first row
     * whose display name matches, or null.
     */
    private View row(RecyclerView list, String name) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.tvDisplayNameCallHistory).equals(name)) return list.getChildAt(i);
        return null;
    }

    @Test
    public void historyListsRecordedCallsAndTheServersSipMissedCallsAndOpensProfileOrGroupChat() throws Exception {
        signIn(ME);
        ChatPeer carol = peer(CAROL, "Carol");
        String carolThread = carol.dmWith(ME), team = group(BOB, "Team", ME, CAROL);
        record(new JSONObject().put("status", "outGoingCall").put("callType", "webrtcCall").put("callId", "cr-1")
                .put("threadId", carolThread).put("threadType", "oneToOne").put("name", "Carol").put("callee_username", CAROL)
                .put("users_str", new JSONArray().put(ME).put(CAROL).toString()).put("isVideoCall", false));
        record(new JSONObject().put("status", "missedCall").put("callType", "webrtcCall").put("callId", "call-2")
                .put("threadId", team).put("threadType", "group").put("name", "Team").put("username", BOB)
                .put("users_str", new JSONArray().put(BOB).put(ME).put(CAROL).toString()).put("isVideoCall", true));
        // This only waits until the table is non-empty, that is, until at least one row is
        // written.
        waitUntil("rows written", 5_000, () -> !DatabaseManager.getInstance(context).isEmptyCallHistoryTable());
        long now = System.currentTimeMillis();
        // The SIP calls are placed 120, 60 and 30 seconds ago. The two from BOB end unanswered
        // (NO_ANSWER, ORIGINATOR_CANCEL), and CAROL's is ANSWERED with a duration of 42.
        server.recordSipCall(BOB, ME, now - 120_000, 0, "NO_ANSWER");
        server.recordSipCall(BOB, ME, now - 60_000, 0, "ORIGINATOR_CANCEL");
        server.recordSipCall(CAROL, ME, now - 30_000, 42, "ANSWERED");

        NavigationActivity hub = openHub().get();
        // The list is reached through the root view of tvNoCallHistory and looked up there by the
        // recycler_view id.
        RecyclerView list = hub.findViewById(R.id.tvNoCallHistory).getRootView().findViewById(R.id.recycler_view);
        waitUntil("three history rows", 10_000, () -> list.getAdapter().getItemCount() == 3);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean told = false;
        // Every posted notification is checked, and told becomes true if any has the expected
        // text.
        for (Notification n : shadowOf(nm).getAllNotifications())
            told |= "2 missed calls".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue("missed-call notification", told);

        View sip = null;
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = text(list.getChildAt(i), R.id.tvDisplayNameCallHistory);
            // The SIP row is whichever row is named neither Carol nor Team; if several qualify,
            // the last one is kept.
            if (!name.equals("Carol") && !name.equals("Team")) sip = list.getChildAt(i);
        }
        // "(2)" matches BOB's two unanswered SIP calls grouped into one row.
        assertEquals("(2)", text(sip, R.id.tvCallCount));
        sip.performClick();
        Intent profile = nextStarted(hub);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BOB, profile.getStringExtra("callee_username"));

        row(list, "Carol").performClick();
        profile = nextStarted(hub);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(carolThread, profile.getStringExtra("threadId"));

        row(list, "Team").performClick();
        Intent chat = nextStarted(hub);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(team, chat.getStringExtra("threadId"));
        // The group row opens the chat directly, with a flag saying it came from the call history.
        assertTrue(chat.getBooleanExtra("openChatActivityFromCallHistory", false));
    }
}
