/*
 * Keeps other users' presence up to date over a Socket.IO socket as a singleton. Each of the
 * inApp, reachable and offline listeners writes the user's status and last-seen value into
 * CacheManager, posts a navigation refresh event, and sends the response, tagged with its status,
 * to the chat screen. Construction also starts a Handler loop that emits an empty "inApp" event
 * every 40 seconds. init must run before getInstance.
 */
package com.jalrilin.ducommcore;

import android.os.Handler;

import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.eventbus.ChatActivityEvent;
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceService {
    private Socket socket;
    private static String TAG = PresenceService.class.getSimpleName();
    /**
     * Set only by init; getInstance throws until then.
     */
    private static PresenceService presenceInstance;

    /**
     * Field initializers run before this body, so handler and runnableTimer already exist when
     * startPingTimer is called at the end.
     */
    private PresenceService(Socket socket) {
        this.socket = socket;

        Emitter.Listener onConnect = args -> Lg.d(TAG, "Connected");

        Emitter.Listener onDisconnect = args -> Lg.d(TAG, "Disconnected");

        Emitter.Listener onReconnect = args -> Lg.d(TAG, "Reconnect");

        // A missing username or lastSeen makes getString throw; the catch then skips both the
        // cache update and the events.
        Emitter.Listener onInApp = args -> {
            JSONObject response = (JSONObject) args[0];
            Lg.d(TAG, "inApp: " + response.toString());

            try {
                String oiiUserName = response.getString("username");
                CacheManager.setOnlineStatusOnOiiUserCache(oiiUserName, "inApp", response.getString("lastSeen"));

                NavigationActivityEvent event = new NavigationActivityEvent(C.NavigationActivityEventType.REFRESH_AFTER_UPDATE_OII_USER, "PresenceService");
                EventBus.getDefault().post(event);

                // Send event to ChatActivity
                response.put("status", "inApp");
                EventBus.getDefault().post(new ChatActivityEvent(C.ChatActivityEventType.ONLINE_STATUS, response));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        Emitter.Listener onReachable = args -> {
            JSONObject response = (JSONObject) args[0];
            Lg.d(TAG, "reachable: " + response.toString());

            try {
                String oiiUserName = response.getString("username");
                CacheManager.setOnlineStatusOnOiiUserCache(oiiUserName, "reachable", response.getString("lastSeen"));

                NavigationActivityEvent event = new NavigationActivityEvent(C.NavigationActivityEventType.REFRESH_AFTER_UPDATE_OII_USER, "PresenceService");
                EventBus.getDefault().post(event);

                // Send event to ChatActivity
                response.put("status", "reachable");
                EventBus.getDefault().post(new ChatActivityEvent(C.ChatActivityEventType.ONLINE_STATUS, response));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        // lastSeen is not read here; the cache gets the literal "null" instead.
        Emitter.Listener onOffline = args -> {
            JSONObject response = (JSONObject) args[0];
            Lg.d(TAG, "offline: " + response.toString());

            try {
                String oiiUserName = response.getString("username");
                CacheManager.setOnlineStatusOnOiiUserCache(oiiUserName, "offline", "null");

                NavigationActivityEvent event = new NavigationActivityEvent(C.NavigationActivityEventType.REFRESH_AFTER_UPDATE_OII_USER, "PresenceService");
                EventBus.getDefault().post(event);

                // Send event to ChatActivity
                response.put("status", "offline");
                EventBus.getDefault().post(new ChatActivityEvent(C.ChatActivityEventType.ONLINE_STATUS, response));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        // Connection
        socket.on(Socket.EVENT_CONNECT, onConnect);
        socket.on(Socket.EVENT_RECONNECT, onReconnect);
        socket.on(Socket.EVENT_DISCONNECT, onDisconnect);

        // Channel
        socket.on("inApp", onInApp);
        socket.on("reachable", onReachable);
        socket.on("offline", onOffline);

        // Timer start
        startPingTimer();
    }


    /**
     * init PresenceService
     *
     * @param socket - io.socket.client.Socket
     */
    public static void init(Socket socket) {
        // Each call constructs a new instance, which registers its listeners and starts its own
        // timer.
        presenceInstance = new PresenceService(socket);
    }

    /**
     * get the PresenceService instance
     *
     * @return - presenceService
     */
    public static PresenceService getInstance() throws Exception {
        if (presenceInstance == null) {
            throw new Exception();
        } else {
            return presenceInstance;
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates this instance, so the
     * timer runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Emits an empty inApp object and reposts itself after 40000 ms (40 s), so the loop repeats
     * until its callbacks are removed.
     */
    private Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            Lg.d(TAG, "Timer Executed");

            JSONObject joInApp = new JSONObject();
            // The ack data is cast but not used.
            socket.emit("inApp", joInApp, (Ack) args -> {
                final JSONObject joData = (JSONObject) args[0];
            });

            handler.postDelayed(this, 40000);
        }
    };

    private void startPingTimer() {
        // The first emit happens 40 seconds after construction, not at once.
        handler.postDelayed(runnableTimer, 40000);
    }

    private void stopPingTimer() {
        // Removes the pending post; because rescheduling happens only inside run, this ends the
        // loop.
        handler.removeCallbacks(runnableTimer);
    }
}
