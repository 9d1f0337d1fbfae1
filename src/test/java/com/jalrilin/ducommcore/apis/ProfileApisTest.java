/*
 * Tests profile calls against the server. A display name update is checked first on the label it
 * fills. The local copy is then cleared and the name is read back from the profile fetch, along
 * with the user name, a zero balance and an expiry date. A second case shows the SIP number stays
 * empty until the server marks the NID verified. It also shows that a picture key the server does
 * not know brings an error toast and leaves the stored key unchanged.
 */
package com.jalrilin.ducommcore.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrilin.ducommcore.ApiTest;
import com.jalrilin.ducommcore.utils.P;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileApisTest extends ApiTest {
    static final String ME = "8801711000001";

    @Test
    public void displayNameUpdateIsReadBackWithTheProfile() {
        signIn(ME);
        TextView label = new TextView(context);
        ProfileApis.INSTANCE.updateDisplayName("Rahim", null, context, new ProgressBar(context), label);
        waitUntil("name shown", 10_000, () -> "Rahim".contentEquals(label.getText()));

        // Clearing the local name first proves that the value read afterwards comes from the
        // profile fetch, not from the earlier update.
        P.setDisplayName(context, "");
        success(cb -> ProfileApis.INSTANCE.getMyProfileDetailsStoreSharePref(context, cb));
        assertEquals("Rahim", P.getDisplayName(context));
        assertEquals(ME, P.getUserName(context));
        assertEquals("0.00", P.getBalance(context));
        assertFalse(P.getExpiryDate(context).isEmpty());
    }

    @Test
    public void sipCredentialsComeOnlyWithAVerifiedNidAndAnUnknownPictureKeyIsRefused() {
        signIn(ME);
        // host, number, password, protocol
        Object[] sip = success(cb -> ProfileApis.getSipCredentialAndLogin(context, cb));
        assertEquals("127.0.0.1", sip[0]);
        // Before verification the host still comes back, but the number is empty.
        assertEquals("", sip[1]);

        server.setUserField(ME, "nidVerificationStatus", "verified");
        sip = success(cb -> ProfileApis.getSipCredentialAndLogin(context, cb));
        assertTrue(((String) sip[1]).startsWith("0960"));
        assertFalse(((String) sip[2]).isEmpty());
        assertEquals("verified", P.getNidVerificationStatus(context));

        // Counting toasts before the call lets the wait see a new toast rather than one shown
        // earlier.
        int toasts = ShadowToast.shownToastCount();
        ProfileApis.INSTANCE.updateProfilePicture("uploads/" + ME + "/none.png", context, new ProgressBar(context));
        waitUntil("refusal shown", 10_000, () -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!"));
        assertNotEquals("uploads/" + ME + "/none.png", P.getProfilePicKey(context));
    }
}
