/*
 * Exercises contact upload through ContactSyncApis. Numbers are stored as OiiUser rows, posted
 * inside a UserItem, and each row's sent flag is polled until the background write lands. In the
 * first case B already has a session before ME signs in, so the fetch of registered contacts
 * returns B alone. In the second case only a user name is set and there is no sign-in, so the post
 * fails and the row is marked not sent.
 */
package com.jalrilin.ducommcore.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalrilin.ducommcore.ApiTest;
import com.jalrilin.ducommcore.apis.contacts.ContactSyncApis;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.PhoneContact;
import com.jalrilin.ducommcore.model.UserItem;
import com.jalrilin.ducommcore.utils.P;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ContactSyncApisTest extends ApiTest {
    static final String ME = "8801711000001", B = "8801711000002", C = "8801711000003";

    @Test
    public void postedNumbersAreMarkedSentAndOnlySignedUpOnesComeBackRegistered() throws Exception {
        // Giving B a session first is what makes B count as signed up; C never gets one.
        sessionOf(B);
        signIn(ME);
        DatabaseManager db = DatabaseManager.getInstance(context);
        ArrayList<OiiUser> users = new ArrayList<>(List.of(new OiiUser(B, B, "c1"), new OiiUser(C, C, "c2")));
        DatabaseManager.insertInOiiUser(users);
        ContactSyncApis sync = new ContactSyncApis(context);

        success(cb -> sync.post(List.of(new UserItem(new PhoneContact("c1", "Rahim", null), users)), cb));
        // The sent flag is written asynchronously, so it is polled for up to five seconds rather
        // than read at once.
        waitUntil("numbers marked sent", 5_000, () -> "contact_sent".equals(db.getOiiUser(C).getSentToServer()));

        assertEquals(List.of(B), success(cb -> sync.get(false, cb))[0]);
        // The fetch must also leave a non-empty last contact join value behind.
        assertFalse(P.getLastContactJoinAt(context).isEmpty());
    }

    @Test
    public void postRefusedForWantOfASessionMarksTheNumbersNotSent() {
        // The user name is set but there is no sign-in, so the post carries no session and the
        // error text is the bare "Error".
        P.setUserName(context, ME);
        DatabaseManager db = DatabaseManager.getInstance(context);
        ArrayList<OiiUser> users = new ArrayList<>(List.of(new OiiUser(B, B, "c1")));
        DatabaseManager.insertInOiiUser(users);
        ContactSyncApis sync = new ContactSyncApis(context);

        assertEquals("Error", error(cb -> sync.post(List.of(new UserItem(new PhoneContact("c1", "Rahim", null), users)), cb)));
        waitUntil("number marked not sent", 5_000, () -> "contact_not_sent".equals(db.getOiiUser(B).getSentToServer()));
    }
}
