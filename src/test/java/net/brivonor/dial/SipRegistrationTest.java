/*
 * Checks SIP registration as the UI shows it. The first test follows the profile account that
 * registers at sign-in. While registered, the hub's status dot and dial button colour show it and
 * the button opens the dial pad; after logout they switch and the button does nothing. The second
 * test uses the manual login screen: a malformed server address fails, a valid one registers and
 * closes the screen, and reopening shows the stored account with a logout that clears the status.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrilin.ducommcore.sip.DuLinphone;
import com.jalrilin.ducommcore.sip.S;
import com.jalrilin.ducommcore.sip.SipStatus;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.DialActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.SipLoginActivity;

import org.junit.Test;

public class SipRegistrationTest extends SipJobTest {

    @Test
    public void profileSipAccountRegistersAfterSignInAndTheHubsDotAndDialFabFollow() {
        NavigationActivity hub = registeredHub("8801711000011");
        // The SIP number comes from the profile at sign-in, not from typed input; only its prefix
        // is checked.
        assertTrue(P.getSipNumber(context).startsWith("0960"));
        waitUntil("green status dot", 2_000, () -> shadowOf(((ImageView) hub.findViewById(R.id.onlineStatus)).getDrawable())
                .getCreatedFromResId() == R.drawable.led_connected);
        FloatingActionButton fab = hub.findViewById(R.id.fabDial);
        assertEquals(hub.getColor(R.color.colorPrimary), fab.getBackgroundTintList().getDefaultColor());
        fab.performClick();
        // With no number given, the dial pad intent carries the literal text "null" as its
        // username, not a missing extra.
        assertEquals("null", started(hub, DialActivity.class).getStringExtra("username"));

        // Logging out directly, not through the UI, shows that the dot and the FAB follow
        // registration changes while the hub stays open.
        DuLinphone.logout();
        waitUntil("grey status dot", 2_000, () -> shadowOf(((ImageView) hub.findViewById(R.id.onlineStatus)).getDrawable())
                .getCreatedFromResId() == R.drawable.led_disconnected);
        assertEquals(hub.getColor(R.color.base), fab.getBackgroundTintList().getDefaultColor());
        fab.performClick();
        assertNotStarted(hub, DialActivity.class);
    }

    @Test
    public void sipLoginRefusesAMalformedHostRegistersTypedCredentialsAndLogsOut() {
        SipLoginActivity login = open(SipLoginActivity.class, new Intent(context, SipLoginActivity.class));
        ((EditText) login.findViewById(R.id.sip_account)).setText("09600000077");
        ((EditText) login.findViewById(R.id.sip_password)).setText("secret");
        ((EditText) login.findViewById(R.id.sip_server)).setText("sip:bad host");
        // The space in the host makes the address invalid, so registration fails and the screen
        // stays open for another attempt.
        login.findViewById(R.id.press_login).performClick();
        TextView state = login.findViewById(R.id.isRegistered);
        waitUntil("refused", 5_000, () -> state.getText().toString().equals("RegistrationFailed"));
        assertEquals(SipStatus.FAILED, S.sipStatus);
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.sip_server)).setText("sip:127.0.0.1:5060");
        login.findViewById(R.id.press_login).performClick();
        waitUntil("registered and closed", 5_000, login::isFinishing);
        assertEquals(SipStatus.OK, S.sipStatus);
        // The stored host drops the sip: scheme and keeps host and port.
        assertEquals("127.0.0.1:5060", P.getSipHostUrl(context));

        sipServiceReady();
        SipLoginActivity again = open(SipLoginActivity.class, new Intent(context, SipLoginActivity.class));
        // A reopened screen shows the current status and the saved account, and offers logout
        // instead of login.
        assertEquals("SIP STATUS : OK", ((TextView) again.findViewById(R.id.isRegistered)).getText().toString());
        assertEquals("09600000077", ((EditText) again.findViewById(R.id.sip_account)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.press_logout).getVisibility());
        again.findViewById(R.id.press_logout).performClick();
        // Logout ends in CLEARED, which is distinct from FAILED, and the login button becomes
        // visible again.
        waitUntil("logged out", 5_000, () -> S.sipStatus == SipStatus.CLEARED);
        assertEquals(View.VISIBLE, again.findViewById(R.id.press_login).getVisibility());
    }
}
