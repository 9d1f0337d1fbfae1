/*
 * Checks how the app handles a chat message that arrives while no chat screen is open: a
 * notification showing the text, a queue of unread lines that dismissing the notification empties,
 * silence while the thread is muted, and a tap that passes through
 * ChatOpenerFromNotificationService to open the thread in ChatActivity. The single test runs these
 * stages in order on one thread, so each stage starts from the state the one before left.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.service.ChatOpenerFromNotificationService;

import java.util.List;

import net.brivonor.dial.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChatNotificationTest extends ChatJobTest {
    /**
     * Every notification the NotificationManager shadow holds, including ones posted earlier in
     * the test.
     */
    private List<Notification> shown() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * How many unread lines the database keeps as messageNotification entries for the thread;
     * dismissing, muting and replying are each checked against this count.
     */
    private int queued(String thread) {
        return DatabaseManager.getInstance(context).loadUnclearNotification(thread, "messageNotification").size();
    }

    @Test
    public void messageForAClosedChatNotifiesUnlessMutedDismissClearsTheQueueAndATapOpensTheChat() throws Exception {
        twoUsers();
        String thread = peer.dmWith(ME);
        peer.send(thread, "text", "are you there?");
        // The hub is open but no chat is, so the first message is expected to post exactly one
        // notification.
        waitUntil("notification", 5_000, () -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        peer.send(thread, "text", "hello?");
        // The second line is checked through the queue rather than the notification list: after
        // two messages the queue holds 2.
        waitUntil("second line queued", 5_000, () -> queued(thread) == 2);

        // Fires the notification's deleteIntent as the system does when the user swipes it away,
        // and pump gives the receiver time to run before the queue is read.
        context.sendBroadcast(shadowOf(shown().get(0).deleteIntent).getSavedIntent());
        pump(300);
        assertEquals("dismiss clears the queue", 0, queued(thread));

        // A one-element array, so the anonymous callback can set the flag and the waitUntil lambda
        // can read it.
        boolean[] muted = {false};
        ThreadApis.INSTANCE.muteThread(context, thread, new GenericCallbacks() {
            @Override public void onSuccess(Object... o) { muted[0] = true; }
            @Override public void onError(String e) { }
        });
        waitUntil("muted", 5_000, () -> muted[0]);
        // Counted before the muted message, so the later check shows that no new notification was
        // posted.
        int before = shown().size();
        peer.send(thread, "text", "muted line");
        // Waits until the muted message is stored as the third one, so the missing notification is
        // checked only after the app has handled that message.
        waitUntil("stored", 5_000, () -> DatabaseManager.getInstance(context).loadAllMessage(thread).size() == 3);
        pump(500);
        assertEquals("no notification for a muted thread", before, shown().size());
        assertEquals(0, queued(thread));

        ThreadApis.INSTANCE.unmuteThread(context, thread, new GenericCallbacks() {
            @Override public void onSuccess(Object... o) { muted[0] = false; }
            @Override public void onError(String e) { }
        });
        waitUntil("unmuted", 5_000, () -> !muted[0]);
        peer.send(thread, "text", "open me");
        // After unmuting, the queue is back to one line: the dismiss emptied it and the muted
        // message was never queued.
        waitUntil("notification again", 5_000, () -> queued(thread) == 1);
        Notification last = null;
        // Picks the notification that shows this text, and if several match, the last one in the
        // list.
        for (Notification x : shown()) if ("open me".equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))) last = x;
        Intent tap = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(ChatOpenerFromNotificationService.class.getName(), tap.getComponent().getClassName());
        // Runs the service that the tap's PendingIntent targets, then pumps so that the service
        // can start the chat screen.
        Robolectric.buildService(ChatOpenerFromNotificationService.class, tap).create().startCommand(0, 1);
        pump(1_200);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (open != null && open.getAction() == null) open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("net.brivonor.dial.activity.ChatActivity.PENDING_CHAT", open.getAction());
        assertEquals(PEER, open.getStringExtra("callee_username"));
        assertEquals(PEER, open.getStringExtra("threadSubtitle"));
        // The implicit PENDING_CHAT action has to resolve to ChatActivity through the manifest,
        // which is what a real tap depends on.
        assertTrue(context.getPackageManager().resolveActivity(open, 0).activityInfo.name.endsWith(".ChatActivity"));

        // Robolectric needs an explicit class to build the activity, so the component is set only
        // after the resolution check.
        ChatActivity chat = start(ChatActivity.class, open.setClassName(context, ChatActivity.class.getName())).get();
        assertFalse(chat.isFinishing());
        // Four messages: the first two lines, the muted one and "open me".
        waitUntil("chat shows the thread", 10_000, () -> chat.getChatList() != null && chat.getChatList().size() == 4);
        assertEquals("open me", chat.getChatList().get(3).content);
        ((android.widget.EditText) chat.findViewById(R.id.etEnterMsg)).setText("on my way");
        chat.findViewById(R.id.ivSendMsg).performClick();
        waitUntil("reply reaches the sender of the notification", 5_000, () -> !peer.got("message", "on my way").isEmpty());
        // Replying from the opened chat is expected to leave no queued lines for the thread.
        assertEquals(0, queued(thread));
    }
}
