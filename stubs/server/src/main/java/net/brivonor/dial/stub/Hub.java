// Stand-in for the app's backend server: the in-memory state (users, sessions, one-time codes,
// threads, messages, files, stickers, billing records) and the chat and presence socket events.
// Every method runs under the Hub's monitor; callers synchronize on the Hub.
package net.brivonor.dial.stub;

import io.socket.socketio.server.SocketIoSocket;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

final class Hub {
    static final long INAPP_MS = 90_000, PING_MS = 15 * 60_000, CODE_MS = 10 * 60_000;
    static final Set<String> CHAT_TYPES = Set.of("text", "sticker", "image", "file", "location");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static final class User {
        final String username;
        String name = "", fullName = "", dob = "", address = "", nid = "", nidFront = "", nidBack = "", photo = "", proPic = "";
        String lat = "", lng = "", nidStatus = "unverified", password, sipNumber, sipPassword, operatorId = "", shownStatus = "offline";
        double balance;
        int pkgId = 1;
        long expiry, joinedAt, updatedAt, lastSeen, lastInApp, lastPing;
        final Set<String> blocked = new LinkedHashSet<>(), muted = new HashSet<>();
        final Map<String, String> contacts = new LinkedHashMap<>(), pushTokens = new HashMap<>();
        final Set<SocketIoSocket> sockets = new LinkedHashSet<>();
        User(String username) { this.username = username; }
    }

    static final class Msg {
        String threadId, sender, type, content;
        long time, seq, deletedAt, editedAt;
        boolean deleted, edited;
        final Set<String> deliveredTo = new HashSet<>();
    }

    static final class Thread {
        final String id, type;
        String name = "", picture = "", activeCall;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, long[]> seen = new HashMap<>(); // user -> {last seen message time, seen at}
        long seq, lastTime;
        Thread(String id, String type) { this.id = id; this.type = type; }
    }

    record FileObj(String mime, String owner, byte[] bytes) {}
    record Pkg(int id, String name, String minTopup, String rpm, int validityDays) {}
    record Invoice(int id, String user, int pkgId, int amount) {}
    record Cdr(String callId, String caller, String callee, long start, int billSeconds, String disposition, double debit) {}

    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> users = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();       // sid -> username
    final Map<String, Object[]> codes = new HashMap<>();        // phone -> {code, issuedAt, attempts}
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, Thread> threads = new LinkedHashMap<>();
    final Map<String, String> dms = new HashMap<>();
    final Map<String, FileObj> files = new HashMap<>();
    final Map<String, String[]> uploads = new HashMap<>();      // token -> {key, mime, user}
    final Map<String, String[]> packs = new LinkedHashMap<>();  // packId -> {name, icon key, banner key}
    final Map<String, List<String>> stickers = new HashMap<>(); // packId -> sticker key stems
    final Map<Integer, Pkg> pkgs = new LinkedHashMap<>();
    final Map<Integer, Invoice> invoices = new HashMap<>();
    final List<Cdr> cdrs = new ArrayList<>();
    final Map<SocketIoSocket, String> socketUser = new HashMap<>();
    String appVersion = "1.0.12", bucket = "files", base = "";
    int port;
    int nextSip = 1, nextInvoice = 1000;
    Calls calls;

    Hub() {
        for (Pkg p : List.of(new Pkg(1, "Starter", "50", "0.50", 30), new Pkg(2, "Regular", "100", "0.45", 30),
                new Pkg(3, "Premium", "500", "0.40", 90))) pkgs.put(p.id, p);
        String[] packNames = {"Smiles", "Animals"};
        for (int p = 0; p < packNames.length; p++) {
            String pid = "pack" + (p + 1), dir = "stickers/" + pid + "/";
            packs.put(pid, new String[]{packNames[p], dir + "icon.png", dir + "banner.png"});
            files.put(dir + "icon.png", new FileObj("image/png", "", png(32, 32, p * 97)));
            files.put(dir + "banner.png", new FileObj("image/png", "", png(96, 32, p * 97 + 40)));
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= 4 + 2 * p; i++) {
                files.put(dir + i + "-s.png", new FileObj("image/png", "", png(32, 32, p * 97 + i * 31)));
                files.put(dir + i + ".png", new FileObj("image/png", "", png(96, 96, p * 97 + i * 31)));
                names.add(dir + i);
            }
            stickers.put(pid, names);
        }
    }

    // ---- helpers
    static long now() { return System.currentTimeMillis(); }
    static String iso(long ms) { return ms <= 0 ? "" : ISO.format(Instant.ofEpochMilli(ms)); }
    static String day(long ms) { return DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms)); }
    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }
    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    static JSONObject jo(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return j;
    }
    String fileUrl(String key) { return key == null || key.isEmpty() ? "" : base + "/" + bucket + "/" + key; }

    User user(String name) { return users.computeIfAbsent(name, User::new); }

    User register(String phone) {
        User u = user(phone);
        if (u.joinedAt == 0) {
            u.joinedAt = u.updatedAt = now();
            u.sipNumber = String.format("0960%07d", nextSip++);
            u.sipPassword = hex(8);
            u.expiry = u.joinedAt + pkgs.get(u.pkgId).validityDays * 86_400_000L;
        }
        return u;
    }

    // ---- sign-in
    String issueCode(String phone) {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(phone, new Object[]{code, now(), 0});
        lastCodes.put(phone, code);
        System.out.println("[stub-server] one-time code for " + phone + ": " + code);
        return code;
    }

    /** Returns the new session id, or null when the code is wrong, used up or expired. */
    String verify(String phone, String code) {
        Object[] c = codes.get(phone);
        if (c == null || now() - (Long) c[1] > CODE_MS || (Integer) c[2] >= 5) return null;
        if (!c[0].equals(code)) {
            c[2] = (Integer) c[2] + 1;
            return null;
        }
        codes.remove(phone);
        return newSession(register(phone).username);
    }

    String newSession(String username) {
        String sid = hex(16);
        sessions.put(sid, username);
        return sid;
    }

    static String sid(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String p = part.trim();
            if (p.startsWith("sid=")) return p.substring(4);
        }
        return null;
    }

    String userForCookie(String cookieHeader) {
        String sid = sid(cookieHeader);
        return sid == null ? null : sessions.get(sid);
    }

    void logout(String sid) {
        String u = sessions.remove(sid);
        if (u != null && !sessions.containsValue(u))
            for (SocketIoSocket s : new ArrayList<>(users.get(u).sockets)) calls.timer.execute(() -> s.disconnect(true));
    }

    // ---- users, threads, messages as JSON
    JSONObject userJson(User u) {
        String pic = fileUrl(u.proPic);
        return jo("username", u.username, "id", u.username, "name", u.name, "proPicSmall", pic, "proPicMedium", pic,
                "proPicLarge", pic, "lastOnlineAt", iso(u.lastSeen), "lastSeen", iso(u.lastSeen),
                "joinedAt", iso(u.joinedAt), "updatedAt", iso(u.updatedAt));
    }

    static JSONObject msgJson(Msg m) {
        JSONObject j = jo("threadId", m.threadId, "time", m.time, "sender", m.sender, "type", m.type,
                "content", m.content, "sequenceId", m.seq, "deleted", m.deleted, "edited", m.edited,
                "delivered", !m.deliveredTo.isEmpty());
        if (m.deleted) j.put("deletedAt", iso(m.deletedAt));
        if (m.edited) j.put("editedAt", iso(m.editedAt));
        return j;
    }

    long activity(Thread t) { return t.msgs.isEmpty() ? t.lastTime : t.msgs.get(t.msgs.size() - 1).time; }

    int unread(Thread t, String user) {
        long seenTime = t.seen.getOrDefault(user, new long[]{0, 0})[0];
        int n = 0;
        for (int i = t.msgs.size() - 1; i >= 0 && t.msgs.get(i).time > seenTime; i--)
            if (!t.msgs.get(i).sender.equals(user) && !t.msgs.get(i).deleted) n++;
        return n;
    }

    JSONObject threadListItem(Thread t, String user) {
        Msg last = t.msgs.isEmpty() ? null : t.msgs.get(t.msgs.size() - 1);
        JSONObject lm = last == null ? new JSONObject() : jo("content", last.content, "type", last.type,
                "sequenceId", last.seq, "deleted", last.deleted, "time", last.time, "sender", last.sender);
        return jo("threadId", t.id, "name", t.name, "threadType", t.type, "users", new JSONArray(t.members),
                "unreadCount", unread(t, user), "lastMessage", lm, "picture", t.picture);
    }

    boolean blockedBetween(String a, String b) {
        return users.get(a).blocked.contains(b) || users.get(b).blocked.contains(a);
    }

    boolean canPost(Thread t, String user) {
        if (!t.members.contains(user)) return false;
        if (!"oneToOne".equals(t.type)) return true;
        for (String m : t.members) if (!m.equals(user) && blockedBetween(user, m)) return false;
        return true;
    }

    Thread dm(String a, String b) {
        String key = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        String id = dms.get(key);
        if (id != null) return threads.get(id);
        user(b);
        Thread t = newThread("oneToOne", List.of(a, b));
        dms.put(key, t.id);
        return t;
    }

    Thread newThread(String type, Collection<String> members) {
        Thread t = new Thread(hex(12), type);
        t.members.addAll(members);
        t.lastTime = now();
        threads.put(t.id, t);
        return t;
    }

    Msg post(Thread t, String sender, String type, String content) {
        Msg m = new Msg();
        m.threadId = t.id;
        m.sender = sender;
        m.type = type;
        m.content = content;
        m.seq = ++t.seq;
        m.time = Math.max(now(), t.lastTime + 1);
        t.lastTime = m.time;
        t.msgs.add(m);
        return m;
    }

    /** Sends a stored message to the members' sockets (all but skip), flagged muted per receiver. */
    void fanOut(Thread t, Msg m, String skip) {
        for (String member : t.members) {
            if (member.equals(skip)) continue;
            JSONObject j = msgJson(m);
            j.put("muted", users.get(member).muted.contains(t.id));
            emitTo(member, "message", j);
        }
    }

    void system(Thread t, String actor, String type, String content) { fanOut(t, post(t, actor, type, content), null); }

    Msg find(Thread t, long time, String sender, long seq) {
        for (int i = t.msgs.size() - 1; i >= 0; i--) {
            Msg m = t.msgs.get(i);
            if (m.time == time && m.seq == seq && m.sender.equals(sender)) return m;
        }
        return null;
    }

    void emitTo(String username, String event, JSONObject payload) {
        User u = users.get(username);
        if (u != null) for (SocketIoSocket s : new ArrayList<>(u.sockets)) s.send(event, payload);
    }

    void emitToOthers(Thread t, String skip, String event, JSONObject payload) {
        for (String m : t.members) if (!m.equals(skip)) emitTo(m, event, payload);
    }

    // ---- socket events: chat
    static JSONObject failure(int status, String error) { return jo("status", status, "error", error); }

    void onMessage(String user, JSONObject d, Consumer<JSONObject> ack) {
        Thread t = threads.get(d.optString("threadId"));
        String type = d.optString("type", "text");
        if (t == null) ack.accept(failure(404, "thread not found"));
        else if (!canPost(t, user)) ack.accept(failure(403, t.members.contains(user) ? "blocked" : "not a member"));
        else if (!CHAT_TYPES.contains(type)) ack.accept(failure(400, "unsupported type " + type));
        else {
            Msg m = post(t, user, type, d.optString("content"));
            t.seen.put(user, new long[]{m.time, now()});
            JSONObject a = jo("threadId", m.threadId, "time", m.time, "sender", m.sender, "type", m.type,
                    "content", m.content, "sequenceId", m.seq);
            ack.accept(a);
            fanOut(t, m, user);
        }
    }

    void onReceived(String user, JSONObject d, Consumer<JSONObject> ack) {
        Thread t = threads.get(d.optString("threadId"));
        Msg m = t == null || !t.members.contains(user) ? null
                : find(t, d.optLong("time"), d.optString("sender"), d.optLong("sequenceId"));
        if (m == null || m.sender.equals(user)) {
            ack.accept(failure(404, "message not found"));
            return;
        }
        boolean first = m.deliveredTo.isEmpty();
        m.deliveredTo.add(user);
        if (first) emitTo(m.sender, "delivered", jo("threadId", t.id, "time", m.time, "sender", m.sender,
                "sequenceId", m.seq, "delivered", true));
        ack.accept(jo("threadId", t.id, "time", m.time, "delivered", true));
    }

    void onSeen(String user, JSONObject d, Consumer<JSONObject> ack) {
        Thread t = threads.get(d.optString("threadId"));
        if (t == null || !t.members.contains(user)) {
            ack.accept(failure(404, "thread not found"));
            return;
        }
        long time = Math.min(d.optLong("time"), activity(t));
        long[] prev = t.seen.getOrDefault(user, new long[]{0, 0});
        t.seen.put(user, new long[]{Math.max(prev[0], time), now()});
        for (Msg m : t.msgs) if (m.time <= time && !m.sender.equals(user)) m.deliveredTo.add(user);
        emitToOthers(t, user, "seen", jo("threadId", t.id, "user", user, "time", time));
        ack.accept(jo("threadId", t.id, "user", user, "time", time));
    }

    // ---- presence
    String status(User u) {
        long n = now();
        if (!u.sockets.isEmpty() && n - u.lastInApp < INAPP_MS) return "inApp";
        if (!u.sockets.isEmpty() || n - u.lastPing < PING_MS) return "reachable";
        return "offline";
    }

    Set<String> related(String user) {
        Set<String> r = new TreeSet<>();
        for (Thread t : threads.values()) if (t.members.contains(user)) r.addAll(t.members);
        for (User u : users.values()) if (u.contacts.containsKey(user)) r.add(u.username);
        for (String c : users.get(user).contacts.keySet()) if (users.containsKey(c) && users.get(c).joinedAt > 0) r.add(c);
        r.remove(user);
        return r;
    }

    void presence(User u) {
        String s = status(u);
        if (s.equals(u.shownStatus)) return;
        u.shownStatus = s;
        JSONObject j = jo("username", u.username, "lastSeen", iso(u.lastSeen));
        for (String r : related(u.username)) emitTo(r, s, j);
    }

    JSONObject presenceJson(User u) { return jo("status", status(u), "lastSeen", iso(u.lastSeen)); }

    void onInApp(String user, Consumer<JSONObject> ack) {
        User u = users.get(user);
        u.lastInApp = u.lastSeen = now();
        presence(u);
        ack.accept(jo("username", user, "status", status(u), "lastSeen", iso(u.lastSeen)));
    }

    void connected(String user, SocketIoSocket s) {
        User u = users.get(user);
        u.sockets.add(s);
        socketUser.put(s, user);
        u.lastInApp = u.lastSeen = now();
        presence(u);
    }

    void disconnected(SocketIoSocket s) {
        String user = socketUser.remove(s);
        if (user == null) return;
        User u = users.get(user);
        u.sockets.remove(s);
        u.lastSeen = now();
        calls.socketGone(user, s);
        presence(u);
    }

    void sweep() { for (User u : users.values()) presence(u); }

    // ---- in-process settings
    void setField(String username, String field, String value) {
        User u = users.get(username);
        if (u == null) throw new IllegalArgumentException("unknown user " + username);
        switch (field) {
            case "nidVerificationStatus" -> {
                u.nidStatus = value;
                emitTo(username, "nidVerification", jo("status", value));
            }
            case "balance" -> {
                double old = u.balance;
                u.balance = Double.parseDouble(value);
                Pkg p = pkgs.get(u.pkgId);
                emitTo(username, "message", jo("type", "recharge", "message", String.format(
                        "Your balance changed from %.2f to %.2f BDT", old, u.balance), "recharge", String.format("%.2f", u.balance - old),
                        "balance", String.format("%.2f", u.balance), "old", String.format("%.2f", old), "expiry", day(u.expiry),
                        "package", pkgJson(p)));
            }
            case "expiry" -> u.expiry = java.time.LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            case "package" -> u.pkgId = pkgs.get(Integer.parseInt(value)).id;
            case "name" -> u.name = value;
            default -> throw new IllegalArgumentException("unsupported field " + field);
        }
        u.updatedAt = now();
    }

    static JSONObject pkgJson(Pkg p) {
        return jo("id", p.id, "name", p.name, "min_topup", p.minTopup, "rpm", p.rpm, "validity", p.validityDays);
    }

    void recordSipCall(String callerNumber, String calleeNumber, long start, int billSeconds, String disposition) {
        double debit = 0;
        for (User u : users.values())
            if (callerNumber.equals(u.sipNumber)) {
                debit = Math.ceil(billSeconds / 60.0) * Double.parseDouble(pkgs.get(u.pkgId).rpm);
                u.balance = Math.max(0, u.balance - debit);
            }
        cdrs.add(new Cdr(hex(8), callerNumber, calleeNumber, start, billSeconds, disposition, debit));
    }

    // ---- tiny generated PNG (solid colour from a hue, with a lighter border)
    static byte[] png(int w, int h, int hue) {
        try {
            int rgb = (110 + hue * 53 % 140) << 16 | (110 + hue * 97 % 140) << 8 | (110 + hue * 29 % 140);
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0, i = 0; y < h; y++) {
                raw[i++] = 0;
                for (int x = 0; x < w; x++) {
                    boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                    int c = edge ? 0xFFFFFF : rgb;
                    raw[i++] = (byte) (c >> 16);
                    raw[i++] = (byte) (c >> 8);
                    raw[i++] = (byte) c;
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream dh = new DataOutputStream(ihdr);
            dh.writeInt(w);
            dh.writeInt(h);
            dh.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes();
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
