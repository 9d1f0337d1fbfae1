/*
 * Keeps track of whether the app process is in the foreground, opens a Socket.IO connection to the
 * configured server and passes it to the call, message and presence services once the login is
 * accepted. onCreate sets up the server URL, the singleton, a cache directory and a network-change
 * receiver. Process lifecycle callbacks update isAppInFg and store it in preferences; going to the
 * foreground runs initApp(false), and going to the background schedules pings. initApp builds the
 * socket and checks the session cookie against the server, and onTransport adds that cookie to
 * every handshake. incomingCall forces initApp(true), then drops calls whose callId was already
 * recorded.
 */
package net.brivonor.dial;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.CookieSyncManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.jalrilin.ducommcore.CallService;
import com.jalrilin.ducommcore.MessageService;
import com.jalrilin.ducommcore.PresenceService;
import com.jalrilin.ducommcore.SessionCookieManager;
import com.jalrilin.ducommcore.apis.Rester;
import com.jalrilin.ducommcore.apis.SelfSigningClientBuilder;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.db.UniqueNotification;
import com.jalrilin.ducommcore.eventbus.NavigationActivityEvent;
import com.jalrilin.ducommcore.helpers.PingHelper;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import net.brivonor.dial.receiver.NetConnUpdateReceiver;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application implements LifecycleObserver {

    public static final String TAG = App.class.getSimpleName();
    /**
     * Holds the first instance created by onCreate, so getInstance returns null until onCreate has
     * run.
     */
    private static App appInstance;
    private static Context mContext;
    /**
     * Written by every lifecycle callback below and mirrored into preferences each time.
     */
    public static boolean isAppInFg = false;
    private Socket mSocket;
    /** The socket the services were last given; closed when initServices hands them a new one. */
    private Socket mServicesSocket;
    /**
     * Once true, initApp still builds a new socket whenever the current one is null or not
     * connected; it only returns early for a connected socket.
     */
    private boolean isAppInit = false;
    /**
     * Assigned in initApp; getCookie depends on it, so it must not be called before initApp has
     * run.
     */
    private SessionCookieManager cookieManager;

    public static App getInstance() {
        return appInstance;
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Read first, because initApp, the cookie lookups and the handshake listener all use
        // C.SERVER_URL.
        C.SERVER_URL = P.getServerUrl(this);

        if (appInstance == null) appInstance = this;
        // Subscribes this object to process-wide lifecycle events, which drive the annotated
        // methods below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


        App.mContext = getApplicationContext();

        // A failure here is only printed, so startup continues without the directory.
        try {

            C.APP_DIRECTORY = new File(getExternalCacheDir(), "Dial");
            if (!C.APP_DIRECTORY.exists()) {
                Lg.d(TAG, "App directory newly created: " + C.APP_DIRECTORY.mkdirs());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The static flag stops a second receiver from being registered for the same actions.
        if (!NetConnUpdateReceiver.isRegistered()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(new NetConnUpdateReceiver(), intentFilter);
            NetConnUpdateReceiver.setRegistered(true);
        }
    }

    /**
     * It called if there is any event of the app lifecycle
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onStateChanged() {
        // ON_ANY fires for every event; STARTED or RESUMED counts as foreground, and CREATED or
        // earlier counts as background.
        Lifecycle.State currentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        isAppInFg = currentState.isAtLeast(Lifecycle.State.STARTED);
        P.setIsAppForegroundPref(getApplicationContext(), isAppInFg);

        Lg.d(TAG, "App state has changed: current = " + currentState);
    }

    /**
     * It called on app foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {

        Lg.d(TAG, "onAppForeground");

        isAppInFg = true;
        P.setIsAppForegroundPref(getApplicationContext(), isAppInFg);



        initApp(false);

        // Pings are cancelled while the app is visible; onAppBackground schedules them again.
        PingHelper.cancelPings(getApplicationContext());
    }

    /**
     * It called on app background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {

        Lg.d(TAG, "onAppBackground");

        isAppInFg = false;
        P.setIsAppForegroundPref(getApplicationContext(), isAppInFg);

        // isAppInFg was just set to false, so false is always passed here.
        PingHelper.scheduleNextPing(getApplicationContext(), isAppInFg);
    }

    /**
     * It called when app is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroyed() {
        Lg.d(TAG, "onAppDestroyed");
        isAppInFg = false;
        P.setIsAppForegroundPref(getApplicationContext(), isAppInFg);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load by the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Lg.d(TAG, "On Terminate");
    }


    public void initApp(boolean isFromIncomingCall) {

        // The early return needs both conditions: when already initialised but the socket is null
        // or disconnected, the method continues and replaces it.
        if (isAppInit) {
            Lg.d(TAG,"App already init now return");
            if (mSocket != null && mSocket.connected()) {

                Lg.d(TAG, "Socket Connected");

                EventBus.getDefault().post(new NavigationActivityEvent(
                        C.NavigationActivityEventType.API_REQUEST, "Socket Connected and Services Running in APP.java"));

                return;
            }
        }
        isAppInit = true;

        IO.Options options = new IO.Options();
        // forceNew gives this socket its own manager; websocket-only transport with upgrade off
        // means no polling is attempted.
        options.forceNew = true;
        options.reconnection = true;
        options.transports = new String[]{"websocket"};
        options.upgrade = false;
        // The same client serves both the HTTP calls and the websocket, so both share its
        // settings.
        OkHttpClient okHttpClient = SelfSigningClientBuilder.createClient(getContext(), true);
        options.callFactory = okHttpClient;
        options.webSocketFactory = okHttpClient;

        try {
            // On URISyntaxException the error is only printed and mSocket keeps whatever value it
            // had before.
            mSocket = IO.socket(C.SERVER_URL, options);
            // The transport listener is attached before connect, so it sees the very first
            // handshake.
            mSocket.io().on("transport", onTransport);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        cookieManager = SessionCookieManager.Companion.getInstance();

        // The incoming-call path skips the cookie and login check and starts the services
        // directly.
        if (!isFromIncomingCall) {
            // CookieSyncManager is only set up on API levels below 21.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().startSync();
            }


            String cookie = cookieManager.getCookie(C.SERVER_URL);
            Lg.d(TAG, "Cookie present: " + (cookie != null));

            // With a cookie and a network, the login is confirmed on a background thread; with a
            // cookie but no network, services start on the cookie alone; with no cookie, the
            // navigation activity is told to close.
            if (cookie != null) {
                if (U.isNetConnected(this)) {

                    new Thread(() -> Rester.execute(mContext, Rester.API.IS_LOGGED_IN, null,
                            new Rester.ResterPack(this, (status, response, headers) -> {

                                // Example: status 200 with data.loggedIn true starts the services;
                                // 200 with false closes navigation; any other status, such as 401,
                                // is only logged.
                                if (status == 200) {

                                    Lg.d(TAG, "Response: " + response);

                                    JSONObject jData = U.getJSONObjectJ(response, "data");
                                    if (U.getBooleanJ(jData, "loggedIn")) {

                                        EventBus.getDefault().post(new NavigationActivityEvent(
                                                C.NavigationActivityEventType.API_REQUEST, "isLoggedIn is successful in APP.java"));
                                        initServices();
                                    } else {

                                        EventBus.getDefault().post(new NavigationActivityEvent(
                                                C.NavigationActivityEventType.CLOSE_NAVIGATION_ACTIVITY, "is logged is false in APP.java"));
                                    }

                                }

                                Lg.d(TAG, " isLoggedInsStatus: " + status);
                                return Unit.INSTANCE;
                            }, failure -> null, true, C.SERVER_URL))).start();

                } else {
                    initServices();
                }
            } else {

                EventBus.getDefault().post(new NavigationActivityEvent(
                        C.NavigationActivityEventType.CLOSE_NAVIGATION_ACTIVITY, "is logged is failed  in APP.java"));
            }

        } else {
            initServices();
        }


    }

    public void incomingCall(JSONObject data) {

        // Runs initApp(true), which builds a socket if needed and starts the services without a
        // login check, before the payload is read.
        App.getInstance().initApp(true);

        try {
            JSONObject caller = data.getJSONObject("caller"); // It include all key value pairs of user.
            String callId = data.getString("callId");
            JSONArray callees = data.getJSONArray("callees");
            boolean isVideoCall = data.getBoolean("isVideoCall");

            JSONObject thread = data.getJSONObject("thread");
            String threadId = thread.getString("threadId");
            String threadType = thread.getString("threadType");

            String threadName ;

            // A JSON null name becomes the literal string "null" rather than throwing from
            // getString.
            if(thread.isNull("name")){
                threadName = "null";
            } else {
                threadName =  thread.getString("name");
            }

            // A group thread with an empty name gets a fixed display name.
            if (threadType.equals("group") && U.isEmpty(threadName)) {
                threadName = "Dial Group";
            }

            // The insert returns false when the key callId + "incomingCall" already exists, so the
            // same call delivered more than once is handled only once.
            if (!DatabaseManager.insertUniqueNotification(new UniqueNotification(callId + "incomingCall"))) {
                Lg.d(TAG, " Incoming Call Already Exist ");
                return;
            }

            CallService.getInstance().incomingCall(callId, threadId, threadType, threadName, new OiiUser(caller), isVideoCall, callees);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The manager emits "transport" for each transport it creates, so reconnects also get the
     * cookie header.
     */
    private Emitter.Listener onTransport = args -> {
        final Transport transport = (Transport) args[0];

        transport.on(Transport.EVENT_REQUEST_HEADERS, args1 -> {
            @SuppressWarnings("unchecked")
            Map<String, List<String>> headers = (Map<String, List<String>>) args1[0];

            // Attach the session cookie to the socket handshake
            if (getCookie(C.SERVER_URL) != null) {
                // The header is replaced with a single value, so any existing Cookie entry in the
                // map is overwritten.
                headers.put("Cookie", Collections.singletonList(getCookie(C.SERVER_URL)));
                Lg.d(TAG, "Cookie header added");
            }

        }).on(Transport.EVENT_RESPONSE_HEADERS, args1 -> {
            @SuppressWarnings("unchecked")
            Map<String, List<String>> headers = (Map<String, List<String>>) args1[0];

        });
    };

    private String getCookie(String siteName) {
        return cookieManager.getCookie(siteName);
    }


    public void initServices() {

        // Uses the stored user name when no name is supplied.
        initServices(P.getUserName(App.getContext()));
    }

    public void initServices(String currentUser) {

        Lg.d(TAG, "initServices");
        // Closes a socket the services were given earlier only when a different socket replaces
        // it, so the socket in use is never closed.
        if (mServicesSocket != null && mServicesSocket != mSocket) mServicesSocket.close();
        mServicesSocket = mSocket;
        CallService.init(mContext, mSocket);
        MessageService.init(mContext, mSocket);
        PresenceService.init(mSocket);
        // connect is called last, after all three services have been given the socket.
        mSocket.connect();
    }
}
