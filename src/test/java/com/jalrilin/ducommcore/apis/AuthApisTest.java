/*
 * Tests sign-in state through Rester and AuthApis: a signed-in session reports loggedIn until
 * LOG_OUT, and a failed verification leaves no session cookie.
 */
package com.jalrilin.ducommcore.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrilin.ducommcore.ApiTest;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.utils.C;

import org.junit.Test;

public class AuthApisTest extends ApiTest {
    /**
     * Reads the stored cookie for the current SERVER_URL, which stays null while no session has
     * been granted.
     */
    private static String cookie() {
        return SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL);
    }

    @Test
    public void signedInSessionIsLoggedInUntilLogOut() throws Exception {
        signIn("8801711000001");
        Reply in = rest(Rester.API.IS_LOGGED_IN);
        assertEquals(200, in.status);
        assertTrue(in.body.getJSONObject("data").getBoolean("loggedIn"));

        assertEquals(200, rest(Rester.API.LOG_OUT).status);
        Reply out = rest(Rester.API.IS_LOGGED_IN);
        assertEquals(200, out.status);
        assertFalse(out.body.getJSONObject("data").getBoolean("loggedIn"));
    }

    @Test
    public void wrongCodeAndUnverifiableAccountKitCodeGiveNoSession() throws Exception {
        assertTrue(rest(Rester.API.ENTER, "8801711000003").body.getJSONObject("data").getBoolean("smsSent"));
        // Picks a code that must differ from the one the server last issued: 111111 if that was
        // 000000, otherwise 000000.
        String wrong = "000000".equals(server.lastCode("8801711000003")) ? "111111" : "000000";
        assertNotEquals(200, rest(Rester.API.VERIFY_OTP, "8801711000003", wrong).status);
        assertNull(cookie());

        // An enter call with a code the server cannot verify reaches onError with text starting
        // with "error: ".
        assertTrue(error(cb -> AuthApis.enter(context, "account-kit-code", cb)).startsWith("error: "));
        assertNull(cookie());
    }
}
