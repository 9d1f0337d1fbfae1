/*
 * Checks the server-address dialog behind the sign-in screen's logo against two stub servers. A
 * blank entry must be refused with the empty-field error and leave the stored address alone. A new
 * address must be saved in preferences, copied into C.SERVER_URL, and read back when the App's
 * onCreate runs again. An OTP request and a sign-in then show that REST calls and the message
 * socket follow the new address. The inherited server field points at the second stub during
 * sign-in and is restored in finally, where that stub is stopped.
 */
package net.brivonor.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.P;

import net.brivonor.dial.activity.Access2ActivityWithGoogle;
import net.brivonor.dial.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ServerUrlTest extends JobTest {
    /**
     * Opens the dialog by tapping the logo, types url and confirms, then pumps 100 ms so the
     * result settles; the field is returned so a caller can read its validation error.
     */
    private static EditText enterUrl(Access2ActivityWithGoogle access, String url) {
        access.findViewById(R.id.ivLogoAccess).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.serverEditText);
        field.setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        return field;
    }

    @Test
    public void theLogoSetsTheServerUrlThatRestAndSocketUse() throws Exception {
        // first is the stub the base class set up; other is a second stub whose base URL differs
        // from it.
        StubServer first = server, other = StubServer.start(0);
        try {
            Access2ActivityWithGoogle access = start(Access2ActivityWithGoogle.class, new Intent()).get();
            EditText field = enterUrl(access, " ");
            assertEquals(context.getString(R.string.validation_empty), String.valueOf(field.getError()));
            assertEquals(first.baseUrl(), P.getServerUrl(context));

            enterUrl(access, other.baseUrl());
            assertEquals(other.baseUrl(), P.getServerUrl(context));
            assertEquals(other.baseUrl(), C.SERVER_URL);
            // C.SERVER_URL is reset to its default first, so the assertion after onCreate can only
            // pass if onCreate reloaded the saved address.
            C.SERVER_URL = C.DEFAULT_SERVER_URL;
            ((App) context).onCreate(); // as the next process start reads the setting
            assertEquals(other.baseUrl(), C.SERVER_URL);

            ((EditText) access.findViewById(R.id.etPhoneAccess)).setText("1711000004");
            access.findViewById(R.id.btnSendOtpAccess).performClick();
            // The request for this 880-prefixed number must reach only the new server; the old one
            // must hold no code for it.
            waitUntil("code sent", 10_000, () -> other.lastCode("8801711000004") != null);
            assertNull(first.lastCode("8801711000004"));

            // signIn talks to whatever server holds, so it is pointed at the new stub for the rest
            // of the test.
            server = other;
            signIn("8801711000004");
            ((App) context).onAppForeground();
            waitUntil("socket on the new server", 10_000, () -> {
                try {
                    return MessageService.getInstance().isSocketConnected();
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            server = first;
            other.stop();
        }
    }
}
