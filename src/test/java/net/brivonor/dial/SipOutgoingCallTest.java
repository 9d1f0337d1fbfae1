/*
 * Drives outgoing SIP calls through the UI. One test signs in with a registered SIP account and
 * types a number on the dial pad, which filters the seeded contacts. It then places the call, has
 * the far end answer, sends DTMF, toggles mute and speaker, and hangs up. Finally it checks the
 * call history row stored under the call's SIP call id. The other test signs in a user whose SIP
 * account does not register and checks that both the dial button and the dial pad refuse to call.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrilin.ducommcore.db.AppDatabase;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.PhoneContact;
import com.jalrilin.ducommcore.sip.DuLinphone;
import com.jalrilin.ducommcore.sip.S;
import com.jalrilin.ducommcore.sip.SipStatus;
import com.jalrilin.ducommcore.utils.U;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.activity.DialActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.SipRtcActivity;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SipOutgoingCallTest extends SipJobTest {
    /**
     * Typed digit by digit on the dial pad; these digits appear inside Bob's seeded number
     * 8801711000022 but not inside Carol's, which is what narrows the search to one row.
     */
    private static final String CALLEE = "01711000022";

    @Test
    public void dialPadCallsANumberAndTheTalkTimeIsStoredUnderTheSipCallId() {
        NavigationActivity hub = registeredHub("8801711000021");
        sipServiceReady();
        grantCallPermissions();
        contact("c1", "Bob", "8801711000022");
        contact("c2", "Carol", "8801811000044");
        hub.findViewById(R.id.fabDial).performClick();
        DialActivity dial = open(DialActivity.class, started(hub, DialActivity.class));
        ListView contacts = dial.findViewById(android.R.id.list);
        // At least two, since both seeded contacts must be listed before any digit is typed; other
        // contacts may also be present.
        assertTrue(contacts.getAdapter().getCount() >= 2);
        for (char c : CALLEE.toCharArray()) {
            // Each digit button is looked up by the resource name "button" plus the character, so
            // pressing '0' uses the id button0.
            dial.findViewById(dial.getResources().getIdentifier("button" + c, "id", dial.getPackageName())).performClick();
        }
        assertEquals(CALLEE, ((EditText) dial.findViewById(R.id.tvPhoneDial)).getText().toString());
        // Only Bob's number contains the typed digits, so the contact search has to shrink the
        // list to exactly one row.
        waitUntil("contact search by the digits", 5_000, () -> contacts.getAdapter().getCount() == 1);
        dial.findViewById(R.id.fabCallDial).performClick();
        Intent toCall = started(dial, SipRtcActivity.class);
        assertEquals("outgoing", toCall.getStringExtra("sipInOrOut"));

        SipRtcActivity call = open(SipRtcActivity.class, toCall);
        TextView status = call.findViewById(R.id.tvConnectionStatusSip);
        waitUntil("ringing", 5_000, () -> status.getText().toString().equals(call.getString(R.string.ringing)));
        // Read while the call is still up, because after hangup getCurrentCall returns null; this
        // id is the key the history row is looked up under.
        String callId = DuLinphone.getLC().getCurrentCall().getCallLog().getCallId();
        FarEnd.answer();
        // U.getTalkTimeInString(2) is the text the timer shows at two seconds, so this waits until
        // at least two seconds of talk time have run.
        waitUntil("talk time running", 5_000, () -> status.getText().toString().equals(U.getTalkTimeInString(2)));

        // Keypad presses during a call are sent as DTMF, so the far end must have received 5 and
        // then #, in that order.
        call.findViewById(R.id.ll5Dial).performClick();
        call.findViewById(R.id.tvHashDial).performClick();
        assertEquals("5#", FarEnd.receivedDtmf());
        call.findViewById(R.id.ivMicMuteSip).performClick();
        assertTrue(DuLinphone.getLC().isMicMuted());
        call.findViewById(R.id.ivSpeakerSip).performClick();
        assertTrue(DuLinphone.getLC().isSpeakerEnabled());

        call.findViewById(R.id.fabDisconnectRtc).performClick();
        assertNull(DuLinphone.getLC().getCurrentCall());
        assertTrue(call.isFinishing());
        // The history row is written after the call ends, so it is polled: there must be exactly
        // one row for the call id, its talk time must be at least the two seconds seen on the
        // timer, and its type must be sipCall.
        waitUntil("history row under the SIP call id with its talk time", 5_000, () -> {
            List<CallHistory> rows = AppDatabase.getDatabase(context).callHistoryDao().entriesWithCallId(callId);
            return rows.size() == 1 && rows.get(0).talkTime >= 2 && "sipCall".equals(rows.get(0).callType);
        });
    }

    /**
     * Seeds one contact as a phone contact row and an OiiUser row that share the same id. The
     * number fills both of the first two OiiUser fields. Each list is wrapped in an ArrayList
     * because List.of returns an immutable list that is not an ArrayList.
     */
    private void contact(String id, String name, String number) {
        DatabaseManager.getInstance(context);
        DatabaseManager.insertInPhoneContact(new ArrayList<>(List.of(new PhoneContact(id, name, ""))));
        DatabaseManager.insertInOiiUser(new ArrayList<>(List.of(
                new OiiUser(number, number, null, name, id, "", "", "", "", "", "no"))));
    }

    @Test
    public void withoutAVerifiedNidNoSipAccountRegistersSoTheFabAsksForTheNidAndTheDialPadRefuses() {
        signIn("8801711000023");
        NavigationActivity hub = openHub();
        // Gives registration two seconds to run; afterwards the status must still not be OK.
        pump(2_000);
        assertNotEquals(SipStatus.OK, S.sipStatus);
        // The dialog shown on resume is kept so the later check can prove that the FAB shows a new
        // dialog rather than leaving the old one on top.
        Dialog onResume = ShadowDialog.getLatestDialog();
        hub.findViewById(R.id.fabDial).performClick();
        assertNotStarted(hub, DialActivity.class);
        assertNotSame(onResume, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The dial pad is opened directly with a prefilled username, bypassing the FAB, to show
        // that it refuses the call on its own; the toast text is compared exactly.
        DialActivity dial = open(DialActivity.class, new Intent(context, DialActivity.class).putExtra("username", CALLEE));
        dial.findViewById(R.id.fabCallDial).performClick();
        assertEquals("Can't established", ShadowToast.getTextOfLatestToast());
        assertNotStarted(dial, SipRtcActivity.class);
    }
}
