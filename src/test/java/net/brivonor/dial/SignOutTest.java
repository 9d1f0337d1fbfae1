/*
 * Signs in through the stub server, marks the app intro as seen and stores a unique notification,
 * then signs out from the hub's drawer menu. It expects the server session to end, and the cookie,
 * user name, intro flag and notification row to be cleared locally. The server address must be
 * kept, and the hub must start the sign-in screen with FLAG_ACTIVITY_CLEAR_TASK and finish. signIn
 * and hub come from PeerJobTest.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.UniqueNotification;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.P;

import java.net.HttpURLConnection;
import java.net.URL;

import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.activity.NavigationActivity;

import org.junit.Test;

public class SignOutTest extends PeerJobTest {
    private boolean signedInOnServer(String cookie) throws Exception {
        // Asks the stub's is-logged-in endpoint with the given cookie; true only when the response
        // body contains "loggedIn":true.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/auth/is-logged-in").openConnection();
        c.setRequestProperty("Cookie", cookie);
        return new String(c.getInputStream().readAllBytes()).contains("\"loggedIn\":true");
    }

    @Test
    public void signingOutFromTheDrawerClearsSessionDataAndPreferences() throws Exception {
        signIn("8801711000006");
        String cookie = SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL);
        assertTrue(signedInOnServer(cookie));
        P.setIsAppIntroLunchedOnce(context, true);
        // DatabaseManager is created with the context before its static insert is called.
        DatabaseManager.getInstance(context);
        DatabaseManager.insertUniqueNotification(new UniqueNotification("n1"));

        NavigationActivity hub = hub();
        ((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
        // The notification row disappearing is the signal that local data was wiped; the further
        // 500 ms lets the server-side sign-out finish.
        waitUntil("local data cleared", 5_000,
                () -> AppDatabase.getDatabase(context).uniqueNotificationDao().isSameNotificationId("n1") == null);
        pump(500);
        assertFalse(signedInOnServer(cookie));
        assertNull(SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL));
        assertEquals("", P.getUserName(context));
        assertFalse(P.getIsAppIntroLaunchedOnce(context));
        // Sign-out keeps the chosen server address while clearing the other preferences.
        assertEquals(server.baseUrl(), P.getServerUrl(context));
        Intent next = nextStarted(hub);
        assertEquals(Access2ActivityWithGoogle.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(hub.isFinishing());
    }
}
