/*
 * Checks that the app's socket turns a contact's arrival and departure into online-status changes
 * in the user cache, and that the presence API agrees while the contact is connected.
 */
package com.jalrilin.ducommcore;

import static org.junit.Assert.assertEquals;

import com.jalrilin.ducommcore.apis.ThreadApis;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.model.OiiUser;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Test;

public class PresenceServiceTest extends ApiTest {
    static final String ME = "8801711000001", B = "8801711000002";

    @Test
    public void contactComingIntoTheAppAndLeavingIsShownInTheUserCache() throws Exception {
        signIn(ME);
        success(cb -> ThreadApis.getThreadId(context, ME, B, cb));
        String peerCookie = sessionOf(B);
        // The cache is emptied and given one entry for the contact, whose online status the waits
        // below read.
        CacheManager.clearAllCache();
        CacheManager.updateOiiUserCache(B, new OiiUser(B, B, "c1"));
        connectApp();

        // The peer connects only after the app's socket is up, so the app sees it arrive.
        Socket peer = socketOf(peerCookie);
        waitUntil("inApp event", 5_000, () -> CacheManager.getOiiUser(B).getOnlineStatus() == OiiUser.OnlineStatus.IN_APP);
        JSONObject present = (JSONObject) success(cb -> ThreadApis.getPresentUsersFromApi(context, cb))[0];
        assertEquals("inApp", present.getJSONObject("data").getJSONObject(B).getString("status"));

        peer.close();
        waitUntil("offline event", 5_000, () -> CacheManager.getOiiUser(B).getOnlineStatus() == OiiUser.OnlineStatus.OFFLINE);
    }
}
