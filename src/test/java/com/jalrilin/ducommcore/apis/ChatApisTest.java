/*
 * Checks paging of a thread's message history against the server. B sends three text messages over
 * its socket into B's one-to-one thread with ME. The test then compares the latest page, the page
 * before the newest message and the page after the oldest one by their contents. An unknown thread
 * id must fail with a 404 error.
 */
package com.jalrilin.ducommcore.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrilin.ducommcore.ApiTest;
import com.jalrilin.ducommcore.db.ChatMessage;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ChatApisTest extends ApiTest {
    static final String ME = "8801711000001", B = "8801711000002";

    @SuppressWarnings("unchecked")
    private static List<String> contents(Object[] answer) {
        // Casts the first callback value to a list of ChatMessage and keeps each content in the
        // given order, so pages compare as plain string lists.
        List<String> out = new ArrayList<>();
        for (ChatMessage m : (List<ChatMessage>) answer[0]) out.add(m.getContent());
        return out;
    }

    @Test
    public void historyPagesBackAndForwardFromAMessageCursor() throws Exception {
        signIn(ME);
        String id = (String) success(cb -> ThreadApis.getThreadId(context, ME, B, cb))[0];
        Socket peer = socketOf(sessionOf(B));
        for (String text : List.of("m1", "m2", "m3"))
            emit(peer, "message", new JSONObject().put("threadId", id).put("type", "text").put("content", text));

        // pages come newest first (the app reverses each page)
        Object[] latest = success(cb -> ChatApis.getLatestChatMessage(context, id, cb));
        assertEquals(List.of("m3", "m2", "m1"), contents(latest));
        assertTrue(((JSONObject) latest[1]).has(B));
        @SuppressWarnings("unchecked") List<ChatMessage> all = (List<ChatMessage>) latest[0];
        // Index 0 is the newest message, m3, and index 2 the oldest, m1, because pages come newest
        // first.
        ChatMessage last = all.get(0), first = all.get(2);
        assertEquals(B, last.sender);

        // Paging before m3 with a limit of 1 gives only m2, so the cursor message itself is left
        // out.
        assertEquals(List.of("m2"), contents(success(cb ->
                ChatApis.getBeforeChatMessage(context, id, last.time, last.sender, last.sequenceId, 1, cb))));
        // After m1 gives m3 then m2: still newest first, without m1, and with no limit passed.
        assertEquals(List.of("m3", "m2"), contents(success(cb ->
                ChatApis.INSTANCE.getAfterChatMessage(context, id, first.time, first.sender, first.sequenceId, cb))));
        assertEquals("Error: 404", error(cb -> ChatApis.getLatestChatMessage(context, "no-such-thread", cb)));
    }
}
