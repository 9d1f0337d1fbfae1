/*
 * Covers thread calls: one-to-one thread creation, thread details, thread list paging and
 * blocking. dm makes or finds the thread between ME and another number. threads runs a list
 * request for the given API and returns the map keyed by thread id. Paging depends on message
 * order: each new thread gets one message from ME's own socket, so threads created later sort as
 * newer.
 */
package com.jalrilin.ducommcore.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrilin.ducommcore.ApiTest;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.db.MessageThread;
import com.jalrilin.ducommcore.utils.C;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ThreadApisTest extends ApiTest {
    static final String ME = "8801711000001", B = "8801711000002";

    /**
     * Asking twice for the same pair gives back the same id, which the first test checks.
     */
    private String dm(String other) {
        return (String) success(cb -> ThreadApis.getThreadId(context, ME, other, cb))[0];
    }

    @SuppressWarnings("unchecked")
    private Map<String, MessageThread> threads(Rester.API api, Object... params) {
        // params is passed straight through, so its shape must match the API: user and limit for
        // the first page, or user, cursor and limit for before or after.
        return (Map<String, MessageThread>) success(cb -> ThreadApis.INSTANCE.messageThreadListRequest(context, api, params, ME, cb))[0];
    }

    @Test
    public void oneToOneThreadIsCreatedOnceAndItsDetailsRead() {
        signIn(ME);
        String id = dm(B);
        // A second request for the same pair returns the existing thread rather than creating
        // another.
        assertEquals(id, dm(B));
        // threadId, name, type, usernames, members, muted, canPostMessage, activeCall
        Object[] d = success(cb -> ThreadApis.pullThreadDetailsFromServer(context, id, cb));
        assertEquals(id, d[0]);
        assertEquals("oneToOne", d[2]);
        // Usernames come back as a JSON array string in the order ME, B.
        assertEquals(new JSONArray(List.of(ME, B)).toString(), d[3]);
        assertEquals(false, d[5]);
        assertEquals(true, d[6]);

        // A thread with oneself is refused with 400, and details of an unknown id with 404.
        assertEquals("400", error(cb -> ThreadApis.getThreadId(context, ME, ME, cb)));
        assertEquals("404", error(cb -> ThreadApis.pullThreadDetailsFromServer(context, "no-such-thread", cb)));
    }

    @Test
    public void threadListPagesNewestFirstWithTheTimeAndThreadCursor() throws Exception {
        signIn(ME);
        // ME's socket is found by its session cookie for the server URL, so the messages below are
        // sent as ME.
        Socket mine = socketOf(SessionCookieManager.Companion.getInstance().getCookie(C.SERVER_URL));
        List<String> ids = new ArrayList<>();
        for (String other : List.of(B, "8801711000003", "8801711000004")) {
            ids.add(dm(other));
            emit(mine, "message", new JSONObject().put("threadId", ids.get(ids.size() - 1)).put("type", "text").put("content", "hi " + other));
        }

        // With a limit of 2, the first page holds the two newest threads (those with the numbers
        // ending 3 and 4) and leaves out B's.
        Map<String, MessageThread> first = threads(Rester.API.GET_MESSAGE_THREAD_LIST, ME, 2);
        assertEquals(Set.of(ids.get(2), ids.get(1)), first.keySet());
        assertEquals("hi 8801711000004", first.get(ids.get(2)).getContent());
        // the next page starts before the oldest thread shown, cursor "time:threadId" as NavigationViewModel builds it
        String cursor = first.get(ids.get(1)).timeStamp + ":" + ids.get(1);
        // Before the cursor on the second thread, only B's oldest thread remains; after it, only
        // the newest; the cursor thread is in neither.
        assertEquals(Set.of(ids.get(0)), threads(Rester.API.GET_MESSAGE_THREAD_LIST_BEFORE, ME, cursor, 10).keySet());
        assertEquals(Set.of(ids.get(2)), threads(Rester.API.GET_MESSAGE_THREAD_LIST_AFTER, ME, cursor, 10).keySet());
    }

    @Test
    public void blockedNumberShowsInBlockStatusAndStopsPostingUntilUnblocked() throws Exception {
        signIn(ME);
        String id = dm(B);
        // Blocking B also turns off posting in their shared thread, which is read as detail index
        // 6.
        success(cb -> ThreadApis.INSTANCE.blockNumbers(context, ME, new ArrayList<>(List.of(B)), cb));
        assertTrue(((JSONObject) success(cb -> ThreadApis.getBlockDetails(context, ME, B, cb))[0]).getBoolean("blocked"));
        assertEquals(false, success(cb -> ThreadApis.pullThreadDetailsFromServer(context, id, cb))[6]);

        success(cb -> ThreadApis.INSTANCE.unBlockNumbers(context, ME, B, cb));
        assertFalse(((JSONObject) success(cb -> ThreadApis.getBlockDetails(context, ME, B, cb))[0]).getBoolean("blocked"));
        // Unblocking a number that is no longer blocked fails with 404.
        assertEquals("Error: 404", error(cb -> ThreadApis.INSTANCE.unBlockNumbers(context, ME, B, cb)));
    }
}
