/*
 * Tests the balance page reached from the hub's drawer. balanceFromHub opens NavigationActivity
 * and selects My Balance. It then scans the activities started for BalanceActivityDemo, returning
 * null if none started, which is how an unverified user is shown to get no page. A verified user's
 * page refreshes its amount from the server profile and stores it. With the server stopped, the
 * page keeps the stored balance and expiry.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.paymentgateway.BalanceActivityDemo;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class BalanceTest extends JobTest {
    static final String ME = "8801711000011";

    /** Opens the hub, picks "My Balance" in its drawer and returns the activity it started, if any. */
    Intent balanceFromHub() {
        P.setFCMDeviceToken(context, "token-" + ME);
        ActivityController<NavigationActivity> controller = start(NavigationActivity.class, new Intent(context, NavigationActivity.class));
        NavigationActivity hub = controller.get();
        pump(2_000);
        hub.onNavigationItemSelected(((NavigationView) hub.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_my_balance));
        Intent next, page = null;
        // Every started activity is drained and the last one naming BalanceActivityDemo is kept;
        // any with no component, or another class, is ignored.
        while ((next = Shadows.shadowOf(hub).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(BalanceActivityDemo.class.getName())) page = next;
        // The hub is torn down before returning, so it does not outlive the check.
        controller.pause().stop().destroy();
        return page;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void verifiedUserOpensTheBalancePageWhichRefreshesFromTheProfile() {
        signIn(ME);
        server.setUserField(ME, "nidVerificationStatus", "verified");
        server.setUserField(ME, "balance", "123.45");
        // Verification is set both on the server and in the local store before the drawer is used.
        P.setNidVerificationStatus(context, "verified");
        BalanceActivityDemo balance = start(BalanceActivityDemo.class, balanceFromHub()).get();
        waitUntil("balance from the profile", 5_000,
                () -> text(balance, R.id.tvCurrentBalanceAmountMyBalance).equals("\u09F3 123.45"));
        assertEquals("123.45", P.getBalance(context));
        assertEquals("Expires on " + P.getExpiryDate(context), text(balance, R.id.tvCurrentExpiryDate));
    }

    @Test
    public void storedBalanceStaysWhenTheProfileCannotBeFetched() throws Exception {
        signIn(ME);
        P.setBalance(context, "5");
        P.setExpiryDate(context, "2020-01-01");
        server.stop();
        BalanceActivityDemo balance = start(BalanceActivityDemo.class, new Intent(context, BalanceActivityDemo.class)).get();
        pump(2_000);
        // The stored balance 5 is shown with two decimals as 5.00, and the expiry is the stored
        // value as it was set.
        assertEquals("\u09F3 5.00", text(balance, R.id.tvCurrentBalanceAmountMyBalance));
        assertEquals("Expires on 2020-01-01", text(balance, R.id.tvCurrentExpiryDate));
    }

    @Test
    public void unverifiedUserGetsNoBalancePage() {
        signIn(ME);
        P.setNidVerificationStatus(context, "unverified");
        assertNull(balanceFromHub());
    }
}
