// Stand-in for the app's backend server: one Jetty port on 127.0.0.1 serving the REST API and
// socket.io (Engine.IO 3 over websocket, session cookie in the handshake) for the chat, presence
// and call-signalling events. Start with main(port) or in-process with start(port).
package net.brivonor.dial.stub;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONObject;

/**
 * start builds a Hub and its Calls, registers the socket.io connection handler, mounts the socket,
 * bkash and catch-all REST servlets, and starts Jetty. It then writes the bound port and base URL
 * into the hub and schedules a presence sweep every 30 seconds on a daemon timer. A WebSocket
 * upgrade is accepted only when the Cookie header maps to a session, and onConnection reads the
 * username from WsBridge.CONNECTING_USER. Each event goes through on(), which takes the first JSON
 * argument or an empty object and runs the handler under the Hub's monitor. REST requests are
 * passed whole to Api.handle, and the result is written back as raw bytes or as JSON.
 */
public final class StubServer {
    private final Hub hub = new Hub();
    private final Api api = new Api(hub);
    private final EngineIoServer engine = new EngineIoServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-server-timer");
        t.setDaemon(true);
        return t;
    });
    private Server jetty;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("[stub-server] listening on " + s.baseUrl());
        s.jetty.join();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer();
        s.hub.calls = new Calls(s.hub, s.timer);
        new SocketIoServer(s.engine).namespace("/").on("connection", args -> s.onConnection((SocketIoSocket) args[0]));
        s.jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/");
        ctx.addServlet(new ServletHolder(s.new SocketServlet()), "/socket.io/*");
        ctx.addServlet(new ServletHolder(new BKashCheckout()), "/bkash/*");
        ctx.addServlet(new ServletHolder(s.new RestServlet()), "/");
        s.jetty.setHandler(ctx);
        s.jetty.start();
        synchronized (s.hub) {
            s.hub.port = s.port();
            s.hub.base = "http://127.0.0.1:" + s.hub.port;
        }
        s.timer.scheduleAtFixedRate(() -> { synchronized (s.hub) { s.hub.sweep(); } }, 30, 30, TimeUnit.SECONDS);
        return s;
    }

    /** Closes the open sockets first, as a server going down does, then stops. */
    public void stop() throws Exception {
        List<SocketIoSocket> open = new ArrayList<>();
        synchronized (hub) { for (Hub.User u : hub.users.values()) open.addAll(u.sockets); }
        for (SocketIoSocket s : open) s.disconnect(true);
        timer.shutdownNow();
        jetty.stop();
    }

    public int port() { return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** A user's presence as the server reports it: inApp, reachable or offline. */
    public String presence(String username) {
        synchronized (hub) { return hub.status(hub.users.get(username)); }
    }

    /** The last one-time code issued for a phone number (the SMS gateway is not available). */
    public String lastCode(String phone) {
        synchronized (hub) { return hub.lastCodes.get(Hub.digits(phone)); }
    }

    /** Sets nidVerificationStatus, balance, expiry (yyyy-MM-dd), package (id) or name of a signed-up user. */
    public void setUserField(String username, String field, String value) {
        synchronized (hub) { hub.setField(username, field, value); }
    }

    /** Records a SIP call as the SIP switch's call record would (numbers, start in ms, billed seconds). */
    public void recordSipCall(String callerNumber, String calleeNumber, long startMillis, int billSeconds, String disposition) {
        synchronized (hub) { hub.recordSipCall(callerNumber, calleeNumber, startMillis, billSeconds, disposition); }
    }

    /** The latest Android app version the server announces. */
    public void setAppVersion(String version) {
        synchronized (hub) { hub.appVersion = version; }
    }

    private void onConnection(SocketIoSocket s) {
        String user = WsBridge.CONNECTING_USER.get();
        synchronized (hub) {
            if (user == null || !hub.users.containsKey(user)) {
                s.disconnect(true);
                return;
            }
            hub.connected(user, s);
        }
        Calls c = hub.calls;
        on(s, "message", (d, ack) -> hub.onMessage(user, d, ack));
        on(s, "received", (d, ack) -> hub.onReceived(user, d, ack));
        on(s, "seen", (d, ack) -> hub.onSeen(user, d, ack));
        on(s, "inApp", (d, ack) -> hub.onInApp(user, ack));
        on(s, "createCallRequest", (d, ack) -> c.onCreate(user, s, d, ack));
        on(s, "joinCallRequest", (d, ack) -> c.onJoin(user, s, d, ack));
        on(s, "receivedCall", (d, ack) -> c.onReceived(user, d, ack));
        on(s, "localSdp", (d, ack) -> c.onLocalSdp(user, d, ack));
        on(s, "iceCandidate", (d, ack) -> c.onIce(user, d, ack));
        on(s, "simulcastRequest", (d, ack) -> c.onSimulcast(user, d, ack));
        on(s, "endCall", (d, ack) -> c.onEnd(user, s, d, ack));
        on(s, "disconnect", (d, ack) -> hub.disconnected(s));
    }

    private void on(SocketIoSocket s, String event, BiConsumer<JSONObject, Consumer<JSONObject>> handler) {
        s.on(event, args -> {
            Object last = args.length > 0 ? args[args.length - 1] : null;
            SocketIoSocket.ReceivedByLocalAcknowledgementCallback cb = last instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback a ? a : null;
            JSONObject d = args.length > 0 && args[0] instanceof JSONObject j ? j : new JSONObject();
            synchronized (hub) {
                try {
                    handler.accept(d, reply -> { if (cb != null) cb.sendAcknowledgement(reply); });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private final class SocketServlet extends WebSocketServlet {
        @Override public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(120_000);
            factory.getPolicy().setMaxTextMessageSize(1 << 20);
            factory.setCreator((req, resp) -> {
                String user;
                synchronized (hub) { user = hub.userForCookie(req.getHeader("Cookie")); }
                if (user != null) return new WsBridge(engine, user);
                try {
                    resp.sendForbidden("no session");
                } catch (IOException ignored) {
                }
                return null;
            });
        }
    }

    private final class RestServlet extends HttpServlet {
        @Override protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Api.Resp r = api.handle(req.getMethod(), req.getRequestURI(), req.getQueryString(), req.getContentType(),
                    req.getHeader("Cookie"), req.getInputStream().readAllBytes());
            System.out.println("[stub-server] " + req.getMethod() + " " + req.getRequestURI() + " -> " + r.status());
            resp.setStatus(r.status());
            if (r.setCookie() != null) resp.addHeader("Set-Cookie", r.setCookie());
            if (r.bytes() != null) {
                resp.setContentType(r.mime());
                resp.getOutputStream().write(r.bytes());
            } else {
                resp.setContentType("application/json; charset=utf-8");
                resp.getOutputStream().write(r.json().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
    }
}
