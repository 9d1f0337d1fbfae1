/*
 * Checks DatabaseManager on a fresh Room database for each test. It covers duplicate message
 * inserts, soft deletion, call history moving from a reference id to a call id, unique
 * notification keys, and a thread id stored in the user table. Setup clears both cached instances
 * before reopening. LiveData queries are read through a helper that drives the main looper until a
 * value arrives.
 */
package com.jalrilin.ducommcore.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Room database the jobs write through DatabaseManager, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseManagerTest {
    private DatabaseManager db;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        // Both cached values are cleared, so the following getInstance starts from neither.
        AppDatabase.destroyInstance();
        DatabaseManager.databaseManager = null;
        db = DatabaseManager.getInstance(context);
    }

    /** The first value Room's LiveData delivers on the main looper. */
    private static <T> T read(LiveData<T> live) throws InterruptedException {
        // observeForever collects every emission. The loop waits up to 100 rounds of 20 ms, about
        // two seconds, and idles the main looper each round so Room's delivery can run.
        List<T> got = new ArrayList<>();
        live.observeForever(got::add);
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrived in time, get(0) throws IndexOutOfBoundsException and the test fails
        // here.
        return got.get(0);
    }

    @Test
    public void softDeletedMessageKeepsItsRowWithDeletedContentFlagAndTime() {
        ChatMessage msg = new ChatMessage("t1", 1000L, "8801711000002", "hello", 1, "null", -1, "text", null, false, false);
        // A positive row id means the first insert stored a row.
        assertTrue(db.insertChatMessage(msg) > 0);
        // a redelivered message is not stored twice (MessageService relies on the -1)
        assertEquals(-1L, (long) db.insertChatMessage(msg));

        // The 1 is the count of rows changed. The row stays, with its content replaced and the
        // deleted flag and time set.
        assertEquals(1, db.softDeleteSingleMessage("t1", 1000L, "8801711000002", "Message deleted", true, "2026-12-17T17:00:00.000Z"));
        List<ChatMessage> rows = db.loadAllMessage("t1");
        assertEquals(1, rows.size());
        assertEquals("Message deleted", rows.get(0).getContent());
        assertTrue(rows.get(0).getIsDeleted());
        assertEquals("2026-12-17T17:00:00.000Z", rows.get(0).getDeletedAt());
    }

    @Test
    public void callHistoryRowMovesFromItsReferenceToTheCallIdAndIsUpdatedByIt() throws Exception {
        CallHistory call = new CallHistory("Rahim", "null", "8801711000002", "t1", "oneToOne", "webrtcCall",
                false, "outGoingCall", 1000L, 0, 0, "[\"8801711000002\"]");
        // The call is first stored under a reference id; later updates find it by the id it is
        // moved to.
        call.setCallId("cr-reference0001");
        db.addCallHistory(call);
        db.addCallHistory(call); // a repeated report of one call adds no second row

        // After the move to call-1, the talk time and status updates find the row by that id, as
        // the read below confirms.
        db.updateRefIdWithCall("cr-reference0001", "call-1");
        db.updateCallHistoryTalkTime("call-1", 42);
        db.updateCallHistoryStatus("call-1", "receivedCall");

        // Rows are read by the peer's number through LiveData, so the helper waits for the first
        // emission.
        List<CallHistory> rows = read(db.getCallHistory("8801711000002"));
        assertEquals(1, rows.size());
        assertEquals("call-1", rows.get(0).callId);
        assertEquals(42, rows.get(0).talkTime);
        assertEquals("receivedCall", rows.get(0).status);
        assertFalse(db.isEmptyCallHistoryTable());
    }

    @Test
    public void uniqueNotificationKeyIsRefusedTheSecondTime() {
        // The insert reports true for a new key and false for one already stored; a different key
        // is accepted again.
        assertTrue(DatabaseManager.insertUniqueNotification(new UniqueNotification("call-1incomingCall")));
        assertFalse(DatabaseManager.insertUniqueNotification(new UniqueNotification("call-1incomingCall")));
        assertTrue(DatabaseManager.insertUniqueNotification(new UniqueNotification("call-2incomingCall")));
    }

    @Test
    public void threadIdIsReadBackFromTheUserTableByPhone() {
        // A phone with no row yet gives null.
        assertNull(db.isThreadInUserTable("8801711000002"));
        db.setThreadIdInUserTable("8801711000002", "Rahim", "thread-42");
        assertEquals("thread-42", db.isThreadInUserTable("8801711000002"));
    }
}
