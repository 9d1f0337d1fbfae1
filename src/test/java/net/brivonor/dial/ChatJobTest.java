package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;

import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.junit.After;
import org.junit.Before;

/** Two users on the stand-in: the app signed in as ME (hub open), and PEER driven by a plain socket.io client. */
public abstract class ChatJobTest extends JobTest {
    static final String ME = "8801711000001", PEER = "8801711000002";
    protected ChatPeer peer;

    /** The app keeps its caches and database in statics, which outlive one test's application. */
    @Before
    public void freshAppState() throws Exception {
        // The app object outlives one test too; its socket to an earlier test's server is closed, as at a process end.
        if (App.getInstance() != null) {
            java.lang.reflect.Field f = App.class.getDeclaredField("mSocket");
            f.setAccessible(true);
            if (f.get(App.getInstance()) != null) ((io.socket.client.Socket) f.get(App.getInstance())).close();
        }
        CacheManager.clearAllCache();
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
    }

    @After
    public void closePeer() {
        if (peer != null) peer.close();
    }

    /** Signs both users in, connects the peer, opens the hub and waits for the app's socket. */
    protected void twoUsers() throws Exception {
        signIn(ME);
        peer = ChatPeer.signIn(server, PEER);
        peer.connect();
        // the push service's token, as FirebaseMessagingService.onNewToken stores it
        P.setFCMDeviceToken(context, "token-of-this-phone");
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        MessageService before = messageService();
        start(NavigationActivity.class, new Intent(context, NavigationActivity.class).putExtra("navigation_init", true));
        waitUntil("app socket", 10_000, () -> messageService() != before && messageService().isSocketConnected());
    }

    private static MessageService messageService() {
        try {
            return MessageService.getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the peer's profile as the contact list does (ContactStickyFragment's extras), waits for the thread lookup and taps its message button. */
    protected ChatActivity openChatFromProfile() {
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(context, UserProfileActivity.class)
                .putExtra("callee_username", PEER).putExtra("_is_app_user", true).putExtra("threadType", "oneToOne")
                .putExtra("name", "Peer").putExtra("threadTitle", "Peer").putExtra("threadSubtitle", PEER)
                .putExtra("users_str", "[\"" + PEER + "\"]")).get();
        pump(1_000);
        profile.findViewById(R.id.btnMsgPui).performClick();
        ChatActivity chat = start(ChatActivity.class, nextStarted(profile)).get();
        waitUntil("chat list", 10_000, () -> chat.getMsgAdapter() != null);
        return chat;
    }

    protected static RecyclerView list(ChatActivity chat) {
        return chat.findViewById(R.id.rvMsg);
    }

    /** The bound row view at adapter position pos (after a layout pass). */
    protected static View row(ChatActivity chat, int pos) {
        RecyclerView rv = list(chat);
        rv.scrollToPosition(pos);
        pump(100);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertEquals("row " + pos + " bound", true, h != null);
        return h.itemView;
    }
}
