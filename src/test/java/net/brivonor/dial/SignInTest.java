/*
 * Signs in through the phone-number and verification screens against the stub server, which
 * records the last code it issued for each number. The first test picks Great Britain in the
 * country dialog and checks that a number invalid there is refused before any request. It then
 * sends a valid number, enters a wrong code and then the right one, and expects a session cookie,
 * the stored user name and the app intro. The second test shadows SmsRetriever so its retriever
 * starts at once, requests a code through Rester, resends it after the countdown, and delivers the
 * new code as an SMS_RETRIEVED broadcast.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.model.Country;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.P;

import java.time.Duration;

import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.activity.AppIntroActivity;
import net.brivonor.dial.otp.VerificationActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends JobTest {
    private static String cookie() {
        // Null means no session is stored for the current server address.
        return SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL);
    }

    private static void pickCountry(Access2ActivityWithGoogle access, String iso) {
        access.findViewById(R.id.vCountrySelector).performClick();
        RecyclerView rv = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The index is found in Country's full list, so this relies on the dialog listing
        // countries in that same order; an unknown iso runs off the end of the list and throws.
        int pos = 0;
        while (!iso.equals(Country.Companion.getAllCountryList().get(pos).getCountryCode())) pos++;
        // RecyclerView only binds holders for rows on screen, so the row is scrolled in and laid
        // out before its holder is looked up.
        rv.scrollToPosition(pos);
        pump(100);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    @Test
    public void signsInWithTheCountryNumberAndSmsCode() {
        Access2ActivityWithGoogle access = start(Access2ActivityWithGoogle.class, new Intent()).get();
        pickCountry(access, "gb");
        assertEquals("44", ((TextView) access.findViewById(R.id.tvCountryCodeAccess)).getText().toString());

        // A Bangladeshi number is no valid British one: the buttons stay off and the FAB is refused.
        EditText phone = access.findViewById(R.id.etPhoneAccess);
        phone.setText("1711000001");
        assertFalse(access.findViewById(R.id.btnSendOtpAccess).isEnabled());
        access.findViewById(R.id.fabCheckPhoneAccess).performClick();
        assertEquals("Invalid Phone Number", String.valueOf(phone.getError()));
        pump(300);
        // No code was stored for the 44-prefixed number, so the refused FAB never reached the
        // server.
        assertNull(server.lastCode("441711000001"));

        phone.setText("7400123456");
        assertTrue(access.findViewById(R.id.btnSendOtpAccess).isEnabled());
        access.findViewById(R.id.btnSendOtpAccess).performClick();
        waitUntil("verification screen", 10_000, () -> shadowOf(access).peekNextStartedActivity() != null);
        Intent toVerify = nextStarted(access);
        assertEquals(VerificationActivity.class.getName(), toVerify.getComponent().getClassName());
        // The number handed on is country code 44 followed by the national number, with no plus
        // sign.
        assertEquals("447400123456", toVerify.getStringExtra("phoneNo"));
        String code = server.lastCode("447400123456");

        VerificationActivity verify = start(VerificationActivity.class, toVerify).get();
        EditText otp = verify.findViewById(R.id.otp_view);
        // Chooses a code that surely differs from the real one: 000001 when the real code is
        // 000000, otherwise 000000.
        otp.setText(code.equals("000000") ? "000001" : "000000");
        TextView notice = verify.findViewById(R.id.tvNoticeVerify);
        waitUntil("wrong code refused", 10_000, () -> "Failed to verify".contentEquals(notice.getText()));
        assertNull(cookie());

        otp.setText(code);
        waitUntil("session cookie", 10_000, () -> cookie() != null);
        assertEquals("447400123456", P.getUserName(context));
        // After verification the screen starts AppIntroActivity and finishes itself.
        assertEquals(AppIntroActivity.class.getName(), nextStarted(verify).getComponent().getClassName());
        assertTrue(verify.isFinishing());
    }

    /** The host's Play services: the SMS Retriever starts at once; its SMS then comes as the SMS_RETRIEVED broadcast. */
    @Implements(SmsRetriever.class)
    public static class PlayServicesSmsRetriever {
        @Implementation
        protected static SmsRetrieverClient getClient(Activity activity) {
            return new SmsRetrieverClient(activity.getApplicationContext()) {
                @Override
                public Task<Void> startSmsRetriever() {
                    return Tasks.forResult(null);
                }
            };
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Play services phone-auth package, so
     * the shadow can replace SmsRetriever.getClient.
     */
    @Test
    @Config(shadows = PlayServicesSmsRetriever.class, instrumentedPackages = "com.google.android.gms.auth.api.phone")
    public void takesTheResentCodeFromTheSmsRetrieverBroadcast() {
        // Asks for a code through the ENTER API directly, skipping the phone screen, so the
        // verification screen starts with a code already issued.
        Rester.INSTANCE.execute(context, Rester.API.ENTER, new Object[]{"8801711000002"}, new Rester.ResterPack(context));
        waitUntil("code sent", 10_000, () -> server.lastCode("8801711000002") != null);
        VerificationActivity verify = start(VerificationActivity.class,
                new Intent(context, VerificationActivity.class).putExtra("phoneNo", "8801711000002")).get();
        pump(300);
        // After the countdown the code is sent again, and the retriever listens for the new SMS.
        String first = server.lastCode("8801711000002");
        // Moves the main looper 61 seconds ahead so the resend timer has run out before the button
        // is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        verify.findViewById(R.id.btnResendTimerVerify).performClick();
        // Waits until the stored code differs from the first one, which shows a new code was
        // issued.
        waitUntil("code resent", 10_000, () -> !first.equals(server.lastCode("8801711000002")));
        pump(300);
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Dial code is " + server.lastCode("8801711000002") + "\nFA+9qCX9VSu");
        // The broadcast carries SUCCESS status and a message with the current code, as the Play
        // services retriever would deliver it.
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        waitUntil("session cookie", 10_000, () -> cookie() != null);
        assertEquals("8801711000002", P.getUserName(context));
        // The code is verified once: no second, refused attempt with the used code.
        pump(1_500);
        assertEquals("Account Verified", ((TextView) verify.findViewById(R.id.tvNoticeVerify)).getText().toString());
    }
}
