/*
 * Runs under Robolectric with a bare Application and checks the shared cookie manager on its own,
 * without the test server.
 */
package com.jalrilin.ducommcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionCookieManagerTest {
    @Test
    public void sessionCookieIsKeptForTheServerAndClearedOnSignOut() {
        SessionCookieManager cookies = SessionCookieManager.Companion.getInstance();
        cookies.saveCookie("http://127.0.0.1:8090", "connect.sid=abc");
        // A cookie saved for the server's base URL is returned for a path under it.
        assertEquals("connect.sid=abc", cookies.getCookie("http://127.0.0.1:8090/api/v1/auth/is-logged-in"));
        cookies.clearCookie();
        String left = cookies.getCookie("http://127.0.0.1:8090");
        // After clearing, either no cookie or an empty one counts as cleared.
        assertTrue(left == null || left.isEmpty());
    }
}
