/*
 * Tests the contacts sync. PhoneBook is registered as the contacts provider, so the app reads the
 * people a test puts in it, and it records the raw contacts the app writes under its own account
 * type. The test signs in, opens the hub, runs the sync adapter on its own thread as the system
 * sync manager does, then checks the contact list's order, letter headers and app-user marks,
 * search filtering, opening a profile, and ContactWatchService picking up a contact added after a
 * change notification. PhoneBook's lists are static, so they outlive a test and the test clears
 * them first.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalrilin.ducommcore.apis.contacts.SyncAdapter;
import com.jalrilin.ducommcore.apis.contacts.SyncService;
import com.jalrilin.ducommcore.service.ContactWatchService;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class ContactsTest extends HubJobTest {
    private static final String BOB = "8801711000002", CAROL = "8801711000003", EVE = "8801711000005";

    /** The device's phone book, holding the people a test puts in it. */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> people = new ArrayList<>(); // id, name, number
        static final List<String> appAccountUsers = new ArrayList<>(); // raw contacts the app writes for its account

        @Override public boolean onCreate() { return true; }

        /**
         * Paths under /contacts get one row per person; any other path gets number rows, all of
         * them when args is null or only the person whose id equals args[0].
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "photo_thumb_uri", "has_phone_number"});
                // Each person gets lookup key "lk" plus the id, no photo, and has_phone_number set
                // to 1.
                for (String[] p : people) c.addRow(new Object[]{Long.parseLong(p[0]), "lk" + p[0], p[1], null, 1});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "data1", "display_name", "photo_thumb_uri"});
            for (String[] p : people) if (args == null || p[0].equals(args[0])) c.addRow(new Object[]{p[0], p[2], p[1], null});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Only raw contacts inserted with the app's account type are recorded, keeping their
            // sync1 value, which the test compares with the registered users' numbers.
            if (uri.getPath().startsWith("/raw_contacts") && "net.brivonor.dial".equals(values.getAsString("account_type")))
                appAccountUsers.add(values.getAsString("sync1"));
            // The id grows with the number of recorded users: the first recorded insert returns
            // 101.
            return android.content.ContentUris.withAppendedId(uri, 100 + appAccountUsers.size());
        }
        /**
         * Delete and update change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A ListView creates its row views only after measure and layout, so this pass at 1080 by 4000
     * pixels lets getChildAt find the rows.
     */
    private static ListView laidOutList(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((com.jalrilin.ducommcore.model.UserItem) list.getAdapter().getItem(i)).getContact().getDisplayName());
        return names;
    }

    @Test
    public void phoneBookSyncJoinsRegisteredUsersThenTheObserverAddsANewContact() throws Exception {
        PhoneBook.people.clear();
        PhoneBook.appAccountUsers.clear();
        // The numbers come in different formats, one with a +880 prefix and separators and others
        // with a leading 0; Bob's and Carol's are expected to match BOB and CAROL.
        PhoneBook.people.add(new String[]{"1", "Bob Builder", "+880 1711-000002"});
        PhoneBook.people.add(new String[]{"2", "Dave", "01711000009"});
        PhoneBook.people.add(new String[]{"3", "Carol", "01711000003"});
        PhoneBook.people.add(new String[]{"4", "Zed", "12345"}); // not a valid number: skipped by the sync
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        signIn(ME);
        peer(BOB, null);
        peer(CAROL, null);
        NavigationActivity hub = openHub().get();

        // The first service started after the hub opens has to be ContactWatchService.
        assertEquals(ContactWatchService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        Account[] accounts = AccountManager.get(context).getAccountsByType("net.brivonor.dial");
        assertEquals(1, accounts.length);
        assertEquals("Dial", accounts[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        // Exactly one sync request has been made for the account and the contacts authority.
        assertEquals(1, ShadowContentResolver.getStatus(accounts[0], ContactsContract.AUTHORITY).syncRequests);
        View syncing = hub.findViewById(R.id.llSync);
        // The sync indicator shows while the sync is running and is expected to become GONE when
        // it ends.
        assertEquals(View.VISIBLE, syncing.getVisibility());

        // the system's sync manager binds the app's sync service and runs its adapter off the main thread
        assertNotNull(Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // The adapter runs on its own thread and the test joins it, so its provider and network
        // work happens off the main looper while the test waits.
        Thread sync = new Thread(() -> new SyncAdapter(context, true).onPerformSync(accounts[0], new Bundle(), ContactsContract.AUTHORITY,
                context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY), new SyncResult()));
        sync.start();
        sync.join();
        ListView list = hub.findViewById(android.R.id.list);
        // Three entries: Zed's invalid number is dropped and the other three people remain.
        waitUntil("sync finished", 10_000, () -> syncing.getVisibility() == View.GONE && list.getAdapter() != null
                && list.getAdapter().getCount() == 3);
        waitUntil("app users marked", 10_000, () -> laidOutList(list).getChildAt(0).findViewById(R.id.ivOiiContactItem).getVisibility() == View.VISIBLE);
        // Sorted by name, so Dave, who is not registered, comes after Carol.
        assertEquals(List.of("Bob Builder", "Carol", "Dave"), names(list));
        // Only the registered users are written to the phone book under the app's account, in the
        // order BOB then CAROL.
        waitUntil("app users written to the phone book", 5_000, () -> PhoneBook.appAccountUsers.equals(List.of(BOB, CAROL)));
        // The letter header shows on the first row of each group: "B" above Bob Builder and "D"
        // above Dave at index 2.
        assertEquals("B", text(laidOutList(list).getChildAt(0), R.id.header_text));
        assertEquals("D", text(list.getChildAt(2), R.id.header_text));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivOiiContactItem).getVisibility());
        // Dave is not registered, so his row shows an invite button and no app-user mark.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.btnInviteContact).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.ivOiiContactItem).getVisibility());

        ((com.google.android.material.tabs.TabLayout) hub.findViewById(R.id.tabs)).getTabAt(2).select();
        SearchView search = (SearchView) ((Toolbar) hub.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // "car" is expected to list only Carol, so the filter matches her name despite the capital
        // C.
        search.setQuery("car", true);
        waitUntil("search", 5_000, () -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Carol"), names(list));
        search.setQuery("", false);
        waitUntil("search cleared", 5_000, () -> list.getAdapter().getCount() == 3);

        // Tapping Bob's row starts UserProfileActivity with his number and marks him as an app
        // user.
        list.performItemClick(laidOutList(list).getChildAt(0), 0, 0);
        Intent profile = nextStarted(hub);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BOB, profile.getStringExtra("callee_username"));
        assertTrue(profile.getBooleanExtra("_is_app_user", false));

        peer(EVE, null);
        // EVE is registered first, then the watch service is created, so its observer is in place
        // before the change notification fires.
        Robolectric.buildService(ContactWatchService.class).create();
        PhoneBook.people.add(new String[]{"5", "Eve", "01711000005"});
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The change notification is expected to bring the list to four, with Eve marked as an app
        // user.
        waitUntil("new contact listed", 10_000, () -> list.getAdapter().getCount() == 4);
        waitUntil("new contact marked as app user", 10_000, () -> {
            List<String> n = names(list);
            return n.indexOf("Eve") >= 0 && laidOutList(list).getChildAt(n.indexOf("Eve")).findViewById(R.id.ivOiiContactItem).getVisibility() == View.VISIBLE;
        });
    }
}
