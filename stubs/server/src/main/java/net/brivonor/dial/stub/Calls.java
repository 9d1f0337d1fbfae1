// Stand-in for the server's call signalling and the media gateway behind it: relays call set-up
// between the members of a call and answers SDP offers with plain SDP computed from them.
// Every method runs under the Hub's monitor.
package net.brivonor.dial.stub;

import static net.brivonor.dial.stub.Hub.jo;

import io.socket.socketio.server.SocketIoSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks calls per thread and rings the other thread members. It gives each joiner a random
 * session id. On a publisher's offer it answers that offer and pushes a derived offer for the feed
 * to the call's other participants. It removes feeds as members leave, and ends the call when too
 * few remain or when nobody has connected within RING_MS. All SDP it sends is rewritten from the
 * publisher's own sections, and it carries no media itself.
 */
final class Calls {
    static final long RING_MS = 60_000;

    static final class Part {
        final String user, sessionId, ref;
        final SocketIoSocket socket;
        long feedId;
        String offer;
        int substream = 2, temporal = 2, candidates;
        final Map<Long, String> answers = new HashMap<>();
        final Set<Long> announced = new HashSet<>();
        Part(String user, String sessionId, String ref, SocketIoSocket socket) {
            this.user = user;
            this.ref = ref;
            this.sessionId = sessionId;
            this.socket = socket;
        }
    }

    static final class Call {
        String id, threadId, type, caller;
        boolean video, connected, ended;
        long connectedAt;
        final Map<String, Part> parts = new LinkedHashMap<>();
        final Set<String> ringing = new LinkedHashSet<>();
    }

    final Hub hub;
    final ScheduledExecutorService timer;
    final Map<String, Call> calls = new HashMap<>();
    private final byte[] turnSecret;

    Calls(Hub hub, ScheduledExecutorService timer) {
        this.hub = hub;
        this.timer = timer;
        this.turnSecret = hub.hex(16).getBytes(StandardCharsets.UTF_8);
    }

    boolean busy(String user) {
        for (Call c : calls.values()) if (c.parts.containsKey(user)) return true;
        return false;
    }

    JSONArray turn(String user) {
        String name = (System.currentTimeMillis() / 1000 + 86_400) + ":" + user;
        String cred;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            cred = Base64.getEncoder().encodeToString(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONArray().put(jo("urls", "stun:127.0.0.1:3478"))
                .put(jo("urls", "turn:127.0.0.1:3478?transport=udp", "username", name, "credential", cred));
    }

    Part addPart(Call c, String user, String ref, SocketIoSocket s) {
        Part old = c.parts.remove(user);
        if (old != null && old.feedId != 0)
            for (Part o : c.parts.values()) o.socket.send("feedRemoved", jo("callId", c.id, "feedId", String.valueOf(old.feedId)));
        Part p = new Part(user, String.valueOf(1_000_000_000_000L + hub.rnd.nextLong(9_000_000_000_000L)), ref, s);
        c.parts.put(user, p);
        c.ringing.remove(user);
        if (c.parts.size() >= 2 && !c.connected) {
            c.connected = true;
            c.connectedAt = Hub.now();
        }
        return p;
    }

    void onCreate(String user, SocketIoSocket s, JSONObject d, Consumer<JSONObject> ack) {
        String ref = d.optString("referenceId");
        Hub.Thread t = hub.threads.get(d.optString("threadId"));
        if (t == null || !hub.canPost(t, user) || busy(user)) {
            s.send("createCallError", jo("referenceId", ref));
            ack.accept(Hub.failure(t == null ? 404 : 403, t == null ? "thread not found" : "call not allowed"));
            return;
        }
        Call c = t.activeCall == null ? null : calls.get(t.activeCall);
        boolean fresh = c == null;
        if (fresh) {
            c = new Call();
            c.id = hub.hex(12);
            c.threadId = t.id;
            c.type = t.type;
            c.caller = user;
            c.video = d.optBoolean("isVideoCall");
            for (String m : t.members) if (!m.equals(user)) c.ringing.add(m);
            calls.put(c.id, c);
            t.activeCall = c.id;
            Call call = c;
            timer.schedule(() -> { synchronized (hub) { ringTimeout(call); } }, RING_MS, TimeUnit.MILLISECONDS);
        }
        Part p = addPart(c, user, ref, s);
        s.send("createCallSuccess", jo("referenceId", ref, "callId", c.id, "sessionId", p.sessionId, "turnCredentials", turn(user)));
        ack.accept(jo("callId", c.id, "referenceId", ref));
        if (fresh) ring(c, t, s);
        else announceTo(c, p);
    }

    private void ring(Call c, Hub.Thread t, SocketIoSocket callerSocket) {
        JSONArray callees = new JSONArray();
        for (String m : c.ringing) callees.put(hub.userJson(hub.users.get(m)));
        JSONObject caller = hub.userJson(hub.users.get(c.caller)).put("threadId", t.id);
        JSONObject incoming = jo("callId", c.id, "isVideoCall", c.video, "caller", caller, "callees", callees,
                "thread", jo("threadId", t.id, "threadType", t.type, "name", "group".equals(t.type) ? t.name : null));
        for (String m : new ArrayList<>(c.ringing)) {
            if (busy(m)) {
                c.ringing.remove(m);
                callerSocket.send("busy", jo("callId", c.id, "username", m));
            } else hub.emitTo(m, "incomingCall", incoming);
        }
        if (c.ringing.isEmpty() && c.parts.size() < 2) end(c, callerSocket);
    }

    private void ringTimeout(Call c) {
        if (c.ended || c.ringing.isEmpty()) return;
        if (!c.connected) {
            c.ringing.clear();
            end(c, null);
            return;
        }
        for (String m : c.ringing) hub.emitTo(m, "endCall", jo("callId", c.id));
        c.ringing.clear();
    }

    void onJoin(String user, SocketIoSocket s, JSONObject d, Consumer<JSONObject> ack) {
        String ref = d.optString("referenceId");
        Call c = calls.get(d.optString("callId"));
        Hub.Thread t = c == null ? null : hub.threads.get(c.threadId);
        if (t == null || !t.members.contains(user)) {
            s.send("joinCallError", jo("referenceId", ref, "callId", d.optString("callId")));
            ack.accept(Hub.failure(404, "call not active"));
            return;
        }
        Part p = addPart(c, user, ref, s);
        s.send("joinCallSuccess", jo("callId", c.id, "sessionId", p.sessionId, "referenceId", ref, "turnCredentials", turn(user)));
        for (SocketIoSocket other : hub.users.get(user).sockets)
            if (other != s) other.send("joinedSomewhere", jo("callId", c.id));
        ack.accept(jo("callId", c.id, "referenceId", ref));
        announceTo(c, p);
    }

    void onReceived(String user, JSONObject d, Consumer<JSONObject> ack) {
        Call c = calls.get(d.optString("callId"));
        if (c == null || !c.ringing.contains(user)) {
            ack.accept(Hub.failure(404, "no ringing call"));
            return;
        }
        for (Part p : c.parts.values()) p.socket.send("deliveredCall", jo("callId", c.id, "username", user));
        ack.accept(jo("callId", c.id));
    }

    private Part part(JSONObject d, String user) {
        Call c = calls.get(d.optString("callId"));
        Part p = c == null ? null : c.parts.get(user);
        return p != null && p.sessionId.equals(d.optString("sessionId")) ? p : null;
    }

    void onLocalSdp(String user, JSONObject d, Consumer<JSONObject> ack) {
        Part p = part(d, user);
        JSONObject jsep = d.optJSONObject("jsep");
        String sdp = jsep == null ? "" : jsep.optString("sdp"), type = jsep == null ? "" : jsep.optString("type");
        if (p == null || sections(sdp).size() < 2) {
            ack.accept(Hub.failure(p == null ? 404 : 400, p == null ? "no such session" : "no media in sdp"));
            return;
        }
        Call c = calls.get(d.optString("callId"));
        if ("publisher".equals(d.optString("handleType")) && "offer".equals(type)) {
            p.offer = sdp;
            if (p.feedId == 0) p.feedId = 1 + hub.rnd.nextLong(1L << 52);
            p.socket.send("publisherRemoteSdp", jo("callId", c.id, "sessionId", p.sessionId,
                    "data", jo("jsep", jo("type", "answer", "sdp", answer(sdp, p.sessionId, hub.port)))));
            for (Part o : c.parts.values()) if (o != p) announce(c, o, p);
        } else if ("subscriber".equals(d.optString("handleType")) && "answer".equals(type) && feed(c, d.optLong("handleId")) != null) {
            p.answers.put(d.optLong("handleId"), sdp);
        } else {
            ack.accept(Hub.failure(400, "unexpected " + type + " for " + d.optString("handleType")));
            return;
        }
        ack.accept(jo("callId", c.id, "handleType", d.optString("handleType")));
    }

    private Part feed(Call c, long feedId) {
        for (Part p : c.parts.values()) if (p.feedId == feedId && feedId != 0) return p;
        return null;
    }

    /** Tells viewer about every published feed it has not heard of. */
    private void announceTo(Call c, Part viewer) {
        for (Part o : c.parts.values()) if (o != viewer) announce(c, viewer, o);
    }

    private void announce(Call c, Part viewer, Part pub) {
        if (pub.offer == null || !viewer.announced.add(pub.feedId)) return;
        viewer.socket.send("newFeed", jo("callId", c.id, "sessionId", viewer.sessionId, "data", jo("feedId", String.valueOf(pub.feedId),
                "username", pub.user, "jsep", jo("type", "offer", "sdp", feedOffer(pub, viewer.sessionId, hub.port)))));
    }

    void onIce(String user, JSONObject d, Consumer<JSONObject> ack) {
        Part p = part(d, user);
        if (p == null) {
            ack.accept(Hub.failure(404, "no such session"));
            return;
        }
        // Candidates are only counted here and are never handed to an ICE agent, whereas a real
        // WebRTC gateway adds trickled candidates to its connectivity checks.
        p.candidates++;
        ack.accept(jo("callId", d.optString("callId"), "candidates", p.candidates));
    }

    void onSimulcast(String user, JSONObject d, Consumer<JSONObject> ack) {
        int n = 0;
        for (Call c : calls.values()) {
            Part p = c.parts.get(user);
            if (p == null) continue;
            p.substream = Math.max(0, Math.min(2, d.optInt("substream", p.substream)));
            p.temporal = Math.max(0, Math.min(2, d.optInt("temporal", p.temporal)));
            n++;
        }
        ack.accept(jo("calls", n, "substream", d.optInt("substream"), "temporal", d.optInt("temporal")));
    }

    void onEnd(String user, SocketIoSocket s, JSONObject d, Consumer<JSONObject> ack) {
        Call c = null;
        if (d.has("callId")) c = calls.get(d.optString("callId"));
        else for (Call x : calls.values()) if (x.parts.containsKey(user) && x.parts.get(user).ref.equals(d.optString("referenceId"))) c = x;
        Hub.Thread t = c == null ? null : hub.threads.get(c.threadId);
        if (t == null || !t.members.contains(user)) {
            ack.accept(Hub.failure(404, "call not found"));
            return;
        }
        ack.accept(jo("callId", c.id));
        leave(c, user, s);
    }

    void leave(Call c, String user, SocketIoSocket skip) {
        Part p = c.parts.remove(user);
        c.ringing.remove(user);
        if (p != null && p.feedId != 0)
            for (Part o : c.parts.values()) o.socket.send("feedRemoved", jo("callId", c.id, "feedId", String.valueOf(p.feedId)));
        if ("oneToOne".equals(c.type) || c.parts.isEmpty() || (c.parts.size() == 1 && c.ringing.isEmpty())) end(c, skip);
    }

    void end(Call c, SocketIoSocket skip) {
        if (c.ended) return;
        c.ended = true;
        calls.remove(c.id);
        Hub.Thread t = hub.threads.get(c.threadId);
        if (c.id.equals(t.activeCall)) t.activeCall = null;
        JSONObject j = jo("callId", c.id);
        for (String m : t.members) {
            Part p = c.parts.get(m);
            for (SocketIoSocket s : new ArrayList<>(hub.users.get(m).sockets))
                if (p != null && p.socket == s) s.send("endSession", j);
                else if (s != skip) s.send("endCall", j);
        }
        hub.system(t, c.caller, "endCall", jo("caller", c.caller, "didConnect", c.connected, "callId", c.id,
                "isVideoCall", c.video, "duration", c.connected ? (Hub.now() - c.connectedAt) / 1000 : 0).toString());
    }

    void socketGone(String user, SocketIoSocket s) {
        for (Call c : new ArrayList<>(calls.values())) {
            Part p = c.parts.get(user);
            if (p != null && p.socket == s) leave(c, user, s);
        }
    }

    // ---- SDP computed from the offers
    static List<List<String>> sections(String sdp) {
        List<List<String>> out = new ArrayList<>();
        out.add(new ArrayList<>());
        for (String line : sdp.split("\r?\n")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("m=")) out.add(new ArrayList<>());
            out.get(out.size() - 1).add(line);
        }
        return out;
    }

    static String attr(List<String> sec, String name) {
        for (String l : sec) if (l.startsWith("a=" + name + ":")) return l.substring(name.length() + 3);
        return null;
    }

    static String direction(List<String> sec) {
        for (String l : sec)
            if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")) return l.substring(2);
        return "sendrecv";
    }

    static String fingerprint(String seed) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringJoiner j = new StringJoiner(":");
            for (byte b : h) j.add(String.format("%02X", b));
            return j.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One media section: the first codec offered, its lines, and the gateway's transport. */
    static void media(StringBuilder b, List<String> sec, String dir, String setup, String seed, int port) {
        String[] m = sec.get(0).substring(2).split(" ");
        String pt = m.length > 3 ? m[3] : "0", mid = attr(sec, "mid");
        boolean off = "0".equals(m[1]) || dir == null;
        b.append("m=").append(m[0]).append(off ? " 0 " : " 9 ").append(m[2]).append(' ').append(pt).append("\r\n");
        b.append("c=IN IP4 127.0.0.1\r\n");
        if (mid != null) b.append("a=mid:").append(mid).append("\r\n");
        if (off) return;
        b.append("a=").append(dir).append("\r\n");
        b.append("a=ice-ufrag:").append(fingerprint(seed).replace(":", "").substring(0, 8)).append("\r\n");
        b.append("a=ice-pwd:").append(fingerprint(seed + "pwd").replace(":", "").substring(0, 24)).append("\r\n");
        // This DTLS fingerprint is a SHA-256 of a seed string rather than of any certificate,
        // unlike a real WebRTC endpoint, whose a=fingerprint must be the hash of the certificate
        // it presents in the DTLS handshake.
        b.append("a=fingerprint:sha-256 ").append(fingerprint(seed + "dtls")).append("\r\n");
        b.append("a=setup:").append(setup).append("\r\n");
        for (String l : sec)
            if (l.equals("a=rtcp-mux") || l.startsWith("a=sctp-port:") || l.startsWith("a=rtpmap:" + pt + " ")
                    || l.startsWith("a=fmtp:" + pt + " ") || l.startsWith("a=rtcp-fb:" + pt + " ")) b.append(l).append("\r\n");
        b.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(port).append(" typ host\r\n");
        b.append("a=end-of-candidates\r\n");
    }

    static StringBuilder head(List<String> session, String seed, String name) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(Long.toUnsignedString(seed.hashCode() & 0xffffffffL))
                .append(" 2 IN IP4 127.0.0.1\r\ns=").append(name).append("\r\nt=0 0\r\n");
        for (String l : session) if (l.startsWith("a=group:BUNDLE")) b.append(l).append("\r\n");
        return b;
    }

    /** The gateway's answer to a publisher's offer: it receives what the publisher sends. */
    static String answer(String offer, String seed, int port) {
        List<List<String>> secs = sections(offer);
        StringBuilder b = head(secs.get(0), seed, "-");
        for (int i = 1; i < secs.size(); i++) {
            List<String> sec = secs.get(i);
            String dir = switch (direction(sec)) {
                case "sendrecv", "sendonly" -> "recvonly";
                case "recvonly" -> "sendonly";
                default -> "inactive";
            };
            String setup = "active".equals(attr(sec, "setup")) ? "passive" : "active";
            media(b, sec, dir, setup, seed + i, port);
        }
        return b.toString();
    }

    /** The gateway's offer to a viewer: the sections the publisher sends, now sent by the gateway. */
    static String feedOffer(Part pub, String viewerSession, int port) {
        List<List<String>> secs = sections(pub.offer);
        String seed = viewerSession + "/" + pub.feedId;
        StringBuilder b = head(secs.get(0), seed, pub.user);
        for (int i = 1; i < secs.size(); i++) {
            List<String> sec = secs.get(i);
            String d = direction(sec);
            boolean sends = d.equals("sendrecv") || d.equals("sendonly");
            media(b, sec, sends ? "sendonly" : null, "actpass", seed + i, port);
            if (sends && !sec.get(0).startsWith("m=application")) {
                long ssrc = (pub.feedId * 31 + i) & 0xffffffffL;
                b.append("a=msid:feed").append(pub.feedId).append(' ').append(sec.get(0).substring(2, sec.get(0).indexOf(' '))).append(pub.feedId).append("\r\n");
                b.append("a=ssrc:").append(ssrc).append(" cname:").append(pub.user).append("\r\n");
            }
        }
        return b.toString();
    }
}
