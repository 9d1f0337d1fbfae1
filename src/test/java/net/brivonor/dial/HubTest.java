/*
 * Drives the signed-in hub screen against the test server: one test covers the drawer header, the
 * live balance item, the tab titles and which floating button each tab shows; one covers the NID
 * reminder dialog and when the balance item opens; one covers search filtering of the thread list
 * and the stored suggestion. Every test signs in before opening the hub, and waits pump the main
 * looper until a condition holds, because profile, balance and thread data reach the views
 * asynchronously.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.CreateGroupActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.OwnProfileActivity;
import net.brivonor.dial.paymentgateway.BalanceActivityDemo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HubTest extends HubJobTest {

    @Test
    public void drawerShowsProfileAndLiveBalanceTabsAndFabsFollowThePage() throws Exception {
        signIn(ME);
        // Set before the hub opens, so the profile it loads carries this name; the next wait
        // checks that the name reached local preferences.
        server.setUserField(ME, "name", "Alice Ahmed");
        NavigationActivity hub = openHub().get();
        waitUntil("profile stored", 10_000, () -> "Alice Ahmed".equals(P.getDisplayName(context)));
        // Changing the balance only after this wait means the drawer can show 125.50 only through
        // a live update, not from the profile read at start.
        waitForSocket();
        server.setUserField(ME, "balance", "125.5");
        NavigationView nav = view(hub, R.id.nav_view);
        TextView balance = (TextView) nav.getMenu().findItem(R.id.nav_my_balance).getActionView();
        // Matched by suffix: the stored 125.5 is shown with two decimals, after whatever prefix
        // the item adds.
        waitUntil("balance in the drawer", 10_000, () -> balance.getText().toString().endsWith("125.50"));
        View header = nav.getHeaderView(0);
        assertEquals("Alice Ahmed", text(header, R.id.tvUserNameDrawer));
        assertEquals(ME, text(header, R.id.tvDetailsDrawer));

        TabLayout tabs = view(hub, R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = text(tabs.getTabAt(i).getCustomView(), R.id.tvTitleTab);
        // Order matters: index 3, selected below, is Groups.
        org.junit.Assert.assertArrayEquals(new String[]{"Messages", "History", "Contacts", "Groups"}, titles);
        FloatingActionButton dial = view(hub, R.id.fabDial), create = view(hub, R.id.fabCreateGroup);
        // On the first tab, Messages, the dial button shows and the create-group button does not;
        // selecting Groups swaps them.
        assertEquals(View.VISIBLE, dial.getVisibility());
        assertNotEquals(View.VISIBLE, create.getVisibility());
        tabs.getTabAt(3).select();
        // Half a second of looper time lets the tab change and its button changes finish before
        // visibility is read.
        pump(500);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertNotEquals(View.VISIBLE, dial.getVisibility());
        create.performClick();
        android.content.Intent next = nextStarted(hub);
        assertEquals(CreateGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(hub.getString(R.string.group_create_str), next.getStringExtra("title"));
    }

    @Test
    public void nidDialogShowsWhileTheProfileIsUnverifiedAndBalanceOpensOnlyWhenVerifiedOrPending() throws Exception {
        signIn(ME);
        ActivityController<NavigationActivity> c = openHub();
        NavigationActivity hub = c.get();
        // A new user's profile reports unverified; waiting until that is stored makes the dialog
        // check below depend on it.
        waitUntil("profile stored", 10_000, () -> "unverified".equals(P.getNidVerificationStatus(context)));
        // The dialog is checked after a pause and resume, so it follows the status stored at
        // resume time.
        c.pause().resume();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(hub.getString(R.string.nid_update_dialog_title_str), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(OwnProfileActivity.class.getName(), nextStarted(hub).getComponent().getClassName());

        NavigationView nav = view(hub, R.id.nav_view);
        // While unverified, the balance item starts no activity, and a dialog other than the NID
        // one becomes the latest shown.
        nav.getMenu().performIdentifierAction(R.id.nav_my_balance, 0);
        assertNotEquals(dialog, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(hub).getNextStartedActivity());

        server.setUserField(ME, "nidVerificationStatus", "pending");
        // the hub re-reads the profile on its API_REQUEST event, as when the socket reconnects
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.jalrilin.ducommcore.eventbus.NavigationActivityEvent(
                com.jalrilin.ducommcore.utils.C.NavigationActivityEventType.API_REQUEST, "test"));
        waitUntil("pending stored", 10_000, () -> "pending".equals(P.getNidVerificationStatus(context)));
        Dialog before = ShadowDialog.getLatestDialog();
        c.pause().resume();
        // Once the status is pending, resuming shows no new dialog: the latest one is the same
        // object as before.
        assertEquals(before, ShadowDialog.getLatestDialog());
        nav.getMenu().performIdentifierAction(R.id.nav_my_balance, 0);
        assertEquals(BalanceActivityDemo.class.getName(), nextStarted(hub).getComponent().getClassName());
    }

    @Test
    public void searchFiltersTheCurrentTabAndKeepsTheQueryAsASuggestion() throws Exception {
        signIn(ME);
        // Each peer sends one direct message, giving the thread list exactly two rows.
        ChatPeer bob = peer("8801711000002", "Bob"), carol = peer("8801711000003", "Carol");
        bob.send(bob.dmWith(ME), "text", "hi from bob");
        carol.send(carol.dmWith(ME), "text", "hi from carol");
        NavigationActivity hub = openHub().get();
        RecyclerView list = view(hub, R.id.message_thread_recycler_view);
        waitUntil("two threads", 10_000, () -> list.getAdapter().getItemCount() == 2);

        Toolbar toolbar = view(hub, R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting (second argument true) filters the Messages list; car matches only Carol.
        search.setQuery("car", true);
        waitUntil("filtered", 5_000, () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Carol", text(laidOut(list).getChildAt(0), R.id.threadName));
        // Gives the submitted query time to be saved as a recent suggestion before the provider is
        // read.
        pump(500);
        // The prefix ca goes in selectionArgs; the saved query car comes back with the tab it was
        // made on, Messages, as its second line.
        Cursor s = hub.getContentResolver().query(Uri.parse("content://net.brivonor.dial.providers.OiiSearchSuggestionProvider/search_suggest_query"),
                null, null, new String[]{"ca"}, null);
        assertTrue(s.moveToFirst());
        assertEquals("car", s.getString(s.getColumnIndex("suggest_text_1")));
        assertEquals("Messages", s.getString(s.getColumnIndex("suggest_text_2")));
        s.close();

        // Back closes the search and the list returns to both threads.
        hub.onBackPressed();
        waitUntil("filter cleared", 5_000, () -> list.getAdapter().getItemCount() == 2);
    }
}
