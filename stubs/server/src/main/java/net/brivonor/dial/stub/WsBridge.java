// Stand-in server plumbing: carries one Jetty 9.4 websocket into engine.io-server and hands the
// session user taken from the handshake's Cookie header to the socket.io connection handler.
package net.brivonor.dial.stub;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.parseqs.ParseQS;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

final class WsBridge extends EngineIoWebSocket implements WebSocketListener {
    static final ThreadLocal<String> CONNECTING_USER = new ThreadLocal<>();
    private final EngineIoServer engine;
    private final String user;
    private Session session;
    private Map<String, String> query;

    WsBridge(EngineIoServer engine, String user) {
        this.engine = engine;
        this.user = user;
    }

    @Override public Map<String, String> getQuery() { return query; }

    @Override public synchronized void write(String message) throws IOException {
        session.getRemote().sendString(message);
    }

    @Override public synchronized void write(byte[] message) throws IOException {
        session.getRemote().sendBytes(ByteBuffer.wrap(message));
    }

    @Override public void close() { if (session != null) session.close(); }

    @Override public void onWebSocketConnect(Session s) {
        session = s;
        String qs = s.getUpgradeRequest().getQueryString();
        query = ParseQS.decode(qs == null ? "" : qs);
        CONNECTING_USER.set(user);
        try {
            engine.handleWebSocket(this);
        } finally {
            CONNECTING_USER.remove();
        }
    }

    @Override public void onWebSocketClose(int code, String reason) { emit("close"); }

    @Override public void onWebSocketError(Throwable t) { emit("error", "write error", t.getMessage()); }

    @Override public void onWebSocketBinary(byte[] payload, int offset, int len) {
        emit("message", (Object) Arrays.copyOfRange(payload, offset, offset + len));
    }

    @Override public void onWebSocketText(String message) { emit("message", message); }
}
