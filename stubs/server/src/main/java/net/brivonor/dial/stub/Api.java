// Stand-in for the app's backend REST API (/api/v1/..., /test/login), the signed upload target and
// the file host. Every answer comes from the Hub's state or is computed from the request.
package net.brivonor.dial.stub;

import static net.brivonor.dial.stub.Hub.digits;
import static net.brivonor.dial.stub.Hub.iso;
import static net.brivonor.dial.stub.Hub.jo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    record Req(String[] p, Map<String, String> q, Map<String, String> form, JSONObject json, byte[] body, String user, String sid) {
        String q(String k, String def) { return q.getOrDefault(k, def); }
        int qi(String k, int def) {
            try { return Integer.parseInt(q.get(k)); } catch (RuntimeException e) { return def; }
        }
    }
    record Resp(int status, JSONObject json, byte[] bytes, String mime, String setCookie) {}
    interface H { Resp h(Req r) throws Exception; }
    record Route(String method, Pattern pattern, boolean auth, boolean me, H h) {}

    static final Set<String> FILE_FIELDS = Set.of("proPic", "nidPhotoFront", "nidPhotoBack", "photo", "picture");
    static final DateTimeFormatter CDR_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    final List<Route> routes = new ArrayList<>();
    final Hub hub;

    static Resp ok(Object data) { return new Resp(200, jo("data", data), null, null, null); }
    static Resp err(int status, String msg) { return new Resp(status, jo("message", msg, "data", jo("message", msg)), null, null, null); }
    static Resp withCookie(Resp r, String cookie) { return new Resp(r.status, r.json, null, null, cookie); }
    static String cookie(String sid) { return "sid=" + sid + "; Path=/; HttpOnly"; }
    static String money(double v) { return String.format("%.2f", v); }

    void add(String method, String path, boolean auth, H h) {
        routes.add(new Route(method, Pattern.compile(path.replace("{me}", "([^/]+)").replaceAll("\\{[a-z]+\\}", "([^/]+)")),
                auth, path.contains("{me}"), h));
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    Resp handle(String method, String path, String query, String contentType, String cookieHeader, byte[] body) {
        for (Route rt : routes) {
            Matcher m = rt.pattern.matcher(path);
            if (!rt.method.equals(method) || !m.matches()) continue;
            String[] p = new String[m.groupCount()];
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
            String ct = contentType == null ? "" : contentType, text = new String(body, StandardCharsets.UTF_8);
            try {
                JSONObject json = new JSONObject();
                if (ct.contains("json") && text.trim().startsWith("{")) json = new JSONObject(text);
                Map<String, String> form = ct.startsWith("application/x-www-form-urlencoded") ? parse(text) : Map.of();
                synchronized (hub) {
                    String sid = Hub.sid(cookieHeader), user = sid == null ? null : hub.sessions.get(sid);
                    if (rt.auth && user == null) return err(403, "not signed in");
                    if (rt.me && !p[0].equals(user)) return err(403, "not your account");
                    return rt.h.h(new Req(p, parse(query), form, json, body, user, sid));
                }
            } catch (Exception e) {
                return err(400, "bad request: " + e.getMessage());
            }
        }
        return err(404, "no route for " + method + " " + path);
    }

    Hub.Thread memberThread(String id, String user) {
        Hub.Thread t = hub.threads.get(id);
        return t != null && t.members.contains(user) ? t : null;
    }

    static String hash(String password) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean phoneOk(String phone) { return phone.length() >= 8 && phone.length() <= 15; }

    Api(Hub hub) {
        this.hub = hub;
        // ---- sign-in
        add("POST", "/api/v1/auth/enter", false, r -> {
            String phone = digits(r.form.get("username"));
            if (!phoneOk(phone)) return new Resp(400, jo("message", "invalid phone number", "data", jo("smsSent", false)), null, null, null);
            hub.issueCode(phone);
            return ok(jo("smsSent", true, "username", phone));
        });
        add("GET", "/api/v1/auth/{phone}/resend-code", false, r -> {
            String phone = digits(r.p[0]);
            if (!phoneOk(phone)) return err(400, "invalid phone number");
            hub.issueCode(phone);
            return ok(jo("smsSent", true, "username", phone));
        });
        H verify = r -> {
            String phone = digits(r.p[0]), code = r.form.getOrDefault("token", r.form.get("code"));
            Hub.User before = hub.users.get(phone);
            boolean first = before == null || before.joinedAt == 0;
            String sid = hub.verify(phone, code);
            if (sid == null) return err(401, "invalid or expired code");
            if (r.q.containsKey("sipOperatorId")) hub.users.get(phone).operatorId = r.q.get("sipOperatorId");
            return withCookie(ok(jo("loggedIn", true, "firstLogin", first, "username", phone)), cookie(sid));
        };
        add("POST", "/api/v1/auth/{phone}/verify-otp", false, verify);
        add("POST", "/api/v1/auth/{phone}/verify", false, verify);
        add("POST", "/api/v1/auth/signup", false, r -> {
            String phone = digits(r.form.get("username")), pw = r.form.getOrDefault("password", "");
            if (!phoneOk(phone) || pw.length() < 4) return err(400, "invalid phone number or password");
            Hub.User u = hub.user(phone);
            if (u.password != null) return err(409, "already signed up");
            u.password = hash(pw);
            hub.issueCode(phone);
            return ok(jo("smsSent", true, "username", phone));
        });
        add("POST", "/test/login", false, r -> {
            Hub.User u = hub.users.get(digits(r.form.get("username")));
            if (u == null || u.password == null || !u.password.equals(hash(r.form.getOrDefault("password", ""))))
                return err(401, "invalid phone number or password");
            hub.register(u.username);
            return withCookie(ok(jo("loggedIn", true, "username", u.username)), cookie(hub.newSession(u.username)));
        });
        add("POST", "/api/v1/auth/account-kit-login", false, r ->
                new Resp(401, jo("message", "account kit code " + r.json.optString("fbAuthorizationCode") + " cannot be verified",
                        "data", jo("loggedIn", false)), null, null, null));
        add("GET", "/api/v1/auth/is-logged-in", false, r -> ok(jo("loggedIn", r.user != null, "username", r.user)));
        add("GET", "/api/v1/auth/logout", false, r -> {
            if (r.sid != null) hub.logout(r.sid);
            return withCookie(ok(jo("loggedIn", false)), "sid=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        });
        add("GET", "/api/v1/version/android", false, r -> ok(jo("version", jo("value", hub.appVersion, "platform", "android"))));
        add("GET", "/api/v1/dependency", true, r -> ok(jo("s3bucket", hub.bucket, "switchHost", hub.base)));
        add("POST", "/api/v1/user/{me}/push-token", true, r -> {
            String type = r.form.getOrDefault("tokenType", "default"), token = r.form.getOrDefault("pushToken", "");
            if (token.isEmpty()) return err(400, "pushToken missing");
            hub.users.get(r.user).pushTokens.put(type, token);
            return ok(jo("message", "success", "tokenType", type));
        });

        // ---- threads and messages
        add("GET", "/api/v1/user/{me}/threads", true, this::threadList);
        add("GET", "/api/v1/thread/dm/{me}/{target}", true, r -> {
            String target = digits(r.p[1]);
            if (!phoneOk(target) || target.equals(r.user)) return err(400, "invalid target " + r.p[1]);
            return ok(jo("threadId", hub.dm(r.user, target).id));
        });
        add("GET", "/api/v1/thread/{id}", true, r -> {
            Hub.Thread t = memberThread(r.p[0], r.user);
            if (t == null) return err(404, "thread not found");
            JSONArray users = new JSONArray();
            for (String m : t.members) users.put(hub.userJson(hub.users.get(m)));
            return ok(jo("thread", jo("threadId", t.id, "type", t.type, "name", t.name, "picture", hub.fileUrl(t.picture),
                    "users", new JSONArray(t.members), "muted", hub.users.get(r.user).muted.contains(t.id),
                    "canPostMessage", hub.canPost(t, r.user), "activeCall", t.activeCall == null ? "" : t.activeCall), "users", users));
        });
        add("GET", "/api/v1/thread/{id}/messages", true, this::messages);
        for (String act : List.of("mute", "unmute"))
            add("PATCH", "/api/v1/thread/{id}/" + act, true, r -> {
                Hub.Thread t = memberThread(r.p[0], r.user);
                if (t == null) return err(404, "thread not found");
                Set<String> muted = hub.users.get(r.user).muted;
                if (act.equals("mute")) muted.add(t.id); else muted.remove(t.id);
                return ok(jo("threadId", t.id, "muted", muted.contains(t.id)));
            });
        add("DELETE", "/api/v1/message/{t}/{time}/{sender}/{seq}", true, r -> changeMessage(r, null));
        add("PATCH", "/api/v1/message/{t}/{time}/{sender}/{seq}", true, r -> changeMessage(r, r.json.optString("newContent")));
        add("GET", "/api/v1/call/{id}/is-active", true, r -> {
            Calls.Call c = hub.calls.calls.get(r.p[0]);
            boolean member = c != null && hub.threads.get(c.threadId).members.contains(r.user);
            return ok(jo("callId", r.p[0], "active", member && !c.ended, "threadId", member ? c.threadId : null));
        });

        // ---- groups
        add("POST", "/api/v1/group", true, r -> {
            Set<String> members = new LinkedHashSet<>(List.of(r.user));
            JSONArray users = r.json.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                String u = digits(users.optString(i));
                if (phoneOk(u)) members.add(hub.user(u).username);
            }
            if (members.size() < 2) return err(400, "a group needs members");
            Hub.Thread t = hub.newThread("group", members);
            t.name = r.json.optString("name");
            hub.system(t, r.user, "groupCreate", jo("creator", r.user, "name", t.name).toString());
            return ok(jo("thread", jo("threadId", t.id, "type", t.type, "name", t.name, "users", new JSONArray(t.members))));
        });
        add("PATCH", "/api/v1/group/{id}", true, r -> {
            Hub.Thread t = memberThread(r.p[0], r.user);
            if (t == null || !"group".equals(t.type)) return err(404, "group not found");
            String name = r.json.optString("name").trim(), pic = r.json.optString("picture", null);
            if (name.isEmpty() && pic == null) return err(400, "nothing to update");
            if (pic != null && !pic.isEmpty() && !ownFile(pic, r.user)) return err(400, "unknown file key " + pic);
            if (pic != null) t.picture = pic;
            if (!name.isEmpty() && !name.equals(t.name)) {
                hub.system(t, r.user, "groupRename", jo("oldName", t.name, "newName", name, "user", r.user).toString());
                t.name = name;
            }
            return ok(jo("threadId", t.id, "name", t.name, "picture", hub.fileUrl(t.picture)));
        });
        add("POST", "/api/v1/group/{id}/user", true, r -> {
            Hub.Thread t = memberThread(r.p[0], r.user);
            if (t == null || !"group".equals(t.type)) return err(404, "group not found");
            JSONArray users = r.json.optJSONArray("users"), added = new JSONArray();
            if (users == null || users.length() == 0) return err(400, "no users given");
            for (int i = 0; i < users.length(); i++) {
                String u = digits(users.optString(i));
                if (!phoneOk(u) || !t.members.add(hub.user(u).username)) continue;
                added.put(u);
                hub.system(t, r.user, "addToGroup", jo("user", r.user, "added", new JSONArray().put(u)).toString());
            }
            return ok(jo("threadId", t.id, "users", new JSONArray(t.members), "added", added));
        });
        add("DELETE", "/api/v1/group/{id}/user/{u}", true, r -> {
            Hub.Thread t = memberThread(r.p[0], r.user);
            String u = digits(r.p[1]);
            if (t == null || !"group".equals(t.type) || !t.members.contains(u)) return err(404, "group member not found");
            hub.system(t, r.user, "leaveGroup", jo("user", u).toString());
            Calls.Call c = t.activeCall == null ? null : hub.calls.calls.get(t.activeCall);
            if (c != null) hub.calls.leave(c, u, null);
            t.members.remove(u);
            return ok(jo("threadId", t.id, "users", new JSONArray(t.members)));
        });

        // ---- blocking
        add("POST", "/api/v1/user/{me}/blocked-numbers", true, r -> {
            JSONArray list = r.json.optJSONArray("blockedNumbers");
            if (list == null || list.length() == 0) return err(400, "blockedNumbers missing");
            Hub.User me = hub.users.get(r.user);
            for (int i = 0; i < list.length(); i++) {
                String u = digits(list.optString(i));
                if (phoneOk(u) && !u.equals(r.user)) me.blocked.add(hub.user(u).username);
            }
            return ok(jo("blockedNumbers", new JSONArray(me.blocked)));
        });
        add("DELETE", "/api/v1/user/{me}/blocked-numbers/{u}", true, r -> {
            if (!hub.users.get(r.user).blocked.remove(digits(r.p[1]))) return err(404, "number not blocked");
            return ok(jo("unblocked", digits(r.p[1])));
        });
        add("GET", "/api/v1/user/{me}/block-status/{u}", true, r -> {
            Hub.User other = hub.users.get(digits(r.p[1]));
            return ok(jo("username", digits(r.p[1]), "blocked", hub.users.get(r.user).blocked.contains(digits(r.p[1])),
                    "blockedBy", other != null && other.blocked.contains(r.user)));
        });
        add("GET", "/api/v1/user/{me}/blocked-numbers", true, r -> {
            List<String> all = new ArrayList<>(hub.users.get(r.user).blocked);
            int from = all.indexOf(r.q("after", "")) + 1, limit = Math.max(1, r.qi("limit", 20));
            return ok(new JSONArray(all.subList(from, Math.min(all.size(), from + limit))));
        });

        // ---- presence and contacts
        add("GET", "/api/v1/presence/users", true, r -> {
            JSONObject data = new JSONObject();
            for (String u : hub.related(r.user)) data.put(u, hub.presenceJson(hub.users.get(u)));
            return ok(data);
        });
        add("GET", "/api/v1/presence", true, r -> {
            Hub.User u = hub.users.get(r.user);
            u.lastPing = u.lastSeen = Hub.now();
            hub.presence(u);
            return ok(jo("username", u.username, "status", hub.status(u), "lastSeen", iso(u.lastSeen)));
        });
        add("POST", "/api/v1/user/{me}/contacts", true, r -> {
            JSONArray list = r.json.optJSONArray("contacts");
            JSONObject names = r.json.optJSONObject("names");
            if (list == null) return err(400, "contacts missing");
            Hub.User me = hub.users.get(r.user);
            int n = 0;
            for (int i = 0; i < list.length(); i++) {
                String raw = list.optString(i), num = digits(raw);
                if (!phoneOk(num)) continue;
                me.contacts.put(num, names == null ? "" : names.optString(raw, names.optString(num)));
                n++;
            }
            return ok(jo("received", n, "contacts", me.contacts.size()));
        });
        add("GET", "/api/v1/user/{me}/registered-contacts", true, r -> {
            long after = r.q.containsKey("afterTime") ? Instant.parse(r.q.get("afterTime")).toEpochMilli() : 0;
            List<Hub.User> found = new ArrayList<>();
            Map<String, String> contacts = hub.users.get(r.user).contacts;
            contacts.forEach((num, name) -> {
                Hub.User u = hub.users.get(num);
                if (u != null && u.joinedAt > after && !num.equals(r.user)) found.add(u);
            });
            found.sort(Comparator.comparingLong(u -> u.joinedAt));
            JSONArray arr = new JSONArray();
            for (Hub.User u : found) arr.put(hub.userJson(u).put("contactName", contacts.get(u.username)));
            return ok(jo("registeredContatcs", arr));
        });

        // ---- stickers and files
        add("GET", "/api/v1/sticker", true, r -> {
            JSONArray arr = new JSONArray();
            hub.packs.forEach((id, p) -> arr.put(jo("id", id, "name", p[0], "icon", hub.fileUrl(p[1]), "banner", hub.fileUrl(p[2]),
                    "count", hub.stickers.get(id).size())));
            return ok(jo("stickerPacks", arr));
        });
        add("GET", "/api/v1/sticker/{id}", true, r -> {
            List<String> stems = hub.stickers.get(r.p[0]);
            if (stems == null) return err(404, "sticker pack not found");
            JSONArray arr = new JSONArray();
            for (String s : stems)
                arr.put(jo("stickerId", s.substring(s.lastIndexOf('/') + 1), "packId", r.p[0], "smallFile", hub.fileUrl(s + "-s.png"),
                        "largeFile", hub.fileUrl(s + ".png")));
            return ok(jo("stickerPack", arr));
        });
        add("GET", "/api/v1/file/signed-request", true, r -> {
            String mime = r.q("mimeType", "");
            if (!mime.matches("[\\w.+-]+/[\\w.+-]+")) return err(400, "invalid mimeType");
            String ext = mime.substring(mime.indexOf('/') + 1).replaceAll("[^a-z0-9]", "");
            String key = "uploads/" + r.user + "/" + hub.hex(8) + "." + ext, token = hub.hex(16);
            hub.uploads.put(token, new String[]{key, mime, r.user});
            return ok(jo("signedUrl", hub.base + "/upload/" + token, "key", key));
        });
        add("PUT", "/upload/{token}", false, r -> {
            String[] up = hub.uploads.get(r.p[0]);
            if (up == null) return err(404, "upload url unknown or used");
            if (!up[0].equals(r.q("key", ""))) return err(400, "key does not match the signed url");
            hub.uploads.remove(r.p[0]);
            hub.files.put(up[0], new Hub.FileObj(up[1], up[2], r.body));
            return ok(jo("key", up[0], "size", r.body.length));
        });
        add("GET", "/" + hub.bucket + "/(.+)", false, r -> {
            Hub.FileObj f = hub.files.get(r.p[0]);
            return f == null ? err(404, "no such file") : new Resp(200, null, f.bytes(), f.mime(), null);
        });

        // ---- profile
        add("GET", "/api/v1/user/{me}/profile", true, r -> ok(profile(hub.users.get(r.user))));
        add("GET", "/api/v1/user/{me}/info", true, r -> {
            Hub.User u = hub.users.get(r.user);
            return ok(jo("fullName", u.fullName, "dateOfBirth", u.dob, "address", u.address, "nid", u.nid, "nidPhotoFront", u.nidFront,
                    "nidPhotoBack", u.nidBack, "photo", u.photo, "latitude", u.lat, "longitude", u.lng, "nidVerificationStatus", u.nidStatus));
        });
        add("PATCH", "/api/v1/user/{me}/profile", true, r -> update(r, Set.of("name", "proPic")));
        add("PATCH", "/api/v1/user/{me}/info", true, r -> update(r, Set.of("fullName", "dateOfBirth", "address", "nid",
                "nidPhotoFront", "nidPhotoBack", "photo", "latitude", "longitude")));

        // ---- SIP account, billing, call records
        add("GET", "/api/v1/sip/packages", true, r -> {
            JSONArray arr = new JSONArray();
            for (Hub.Pkg p : hub.pkgs.values()) {
                int price = (int) Double.parseDouble(p.minTopup()), mins = (int) (price / Double.parseDouble(p.rpm()));
                arr.put(Hub.pkgJson(p).put("price", price).put("mins", mins).put("duration", p.validityDays() + " days")
                        .put("rate_string", mins + " mins at " + p.rpm() + " Tk/min"));
            }
            return ok(jo("packages", arr));
        });
        add("POST", "/api/v1/sip/invoice", true, r -> {
            Hub.Pkg p = hub.pkgs.get(Integer.parseInt(r.form.getOrDefault("target_package_id", "0")));
            int amount = Integer.parseInt(r.form.getOrDefault("amount", "0"));
            if (p == null) return err(404, "package not found");
            if (amount < Double.parseDouble(p.minTopup())) return err(400, "minimum top-up for " + p.name() + " is " + p.minTopup());
            Hub.Invoice inv = new Hub.Invoice(hub.nextInvoice++, r.user, p.id(), amount);
            hub.invoices.put(inv.id(), inv);
            // The payment request that the checkout page takes, with the address it posts it to.
            return ok(jo("invoiceId", inv.id(), "amount", amount, "package", Hub.pkgJson(p), "paymentID", "PAY" + inv.id(),
                    "merchantInvoiceNumber", inv.id(), "currency", "BDT", "intent", "sale", "createTime", Instant.now().toString(),
                    "transactionStatus", "Initiated", "checkoutURL", hub.base + "/bkash/checkout"));
        });
        add("POST", "/api/v1/sip/bkash-transaction", true, r -> {
            Hub.Invoice inv = hub.invoices.get(Integer.parseInt(r.form.getOrDefault("t_id", "0")));
            String trx = r.form.getOrDefault("trx_id", "");
            if (inv == null || !inv.user().equals(r.user)) return err(404, "invoice not found");
            return new Resp(402, jo("message", "Payment " + trx + " for invoice " + inv.id() + " has not been received",
                    "data", jo("invoiceId", inv.id(), "trxId", trx, "paid", false, "amount", inv.amount())), null, null, null);
        });
        add("GET", "/api/v1/user/{me}/last-sip-call", true, r -> {
            Hub.User u = hub.users.get(r.user);
            for (int i = hub.cdrs.size() - 1; i >= 0; i--) {
                Hub.Cdr c = hub.cdrs.get(i);
                if (c.caller().equals(u.sipNumber))
                    return ok(cdrJson(c).put("debit", money(c.debit())).put("balance", money(u.balance)));
            }
            return err(404, "no calls yet");
        });
        add("GET", "/api/v1/user/{me}/missed-calls", true, r -> {
            Hub.User u = hub.users.get(r.user);
            long after = r.qi("after", 0), before = Long.parseLong(r.q("before", String.valueOf(Long.MAX_VALUE / 1000)));
            JSONArray arr = new JSONArray();
            for (Hub.Cdr c : hub.cdrs)
                if (to(c, u) && c.billSeconds() == 0 && c.start() / 1000 >= after && c.start() / 1000 <= before && arr.length() < r.qi("limit", 100))
                    arr.put(cdrJson(c));
            return ok(jo("data", arr, "count", arr.length()));
        });
        add("GET", "/api/v1/user/{me}/sip-call-history", true, r -> {
            Hub.User u = hub.users.get(r.user);
            long before = Long.parseLong(r.q("before", String.valueOf(Long.MAX_VALUE / 1000)));
            JSONArray arr = new JSONArray();
            for (int i = hub.cdrs.size() - 1; i >= 0 && arr.length() < r.qi("limit", 100); i--) {
                Hub.Cdr c = hub.cdrs.get(i);
                if ((to(c, u) || c.caller().equals(u.sipNumber)) && c.start() / 1000 < before) arr.put(cdrJson(c));
            }
            return ok(jo("data", arr, "count", arr.length()));
        });
    }

    static boolean to(Hub.Cdr c, Hub.User u) { return c.callee().equals(u.sipNumber) || c.callee().equals(u.username); }

    static JSONObject cdrJson(Hub.Cdr c) {
        return jo("call_id", c.callId(), "callerid", c.caller() + " <" + c.caller() + ">", "callstart", CDR_TIME.format(Instant.ofEpochMilli(c.start())),
                "callstart_millis", String.valueOf(c.start()), "billseconds", String.valueOf(c.billSeconds()), "disposition", c.disposition(),
                "destination", c.callee());
    }

    boolean ownFile(String key, String user) {
        Hub.FileObj f = hub.files.get(key);
        return f != null && f.owner().equals(user);
    }

    JSONObject profile(Hub.User u) {
        JSONObject sip = jo("host", "127.0.0.1", "protocol", "sip", "balance", money(u.balance), "expiry", Hub.day(u.expiry),
                "package", Hub.pkgJson(hub.pkgs.get(u.pkgId)));
        if ("verified".equals(u.nidStatus)) sip.put("number", u.sipNumber).put("password", u.sipPassword);
        JSONObject j = jo("username", u.username, "nidVerificationStatus", u.nidStatus, "sipData", sip);
        String[][] opt = {{"name", u.name}, {"proPicLarge", hub.fileUrl(u.proPic)}, {"proPicSmall", hub.fileUrl(u.proPic)},
                {"fullName", u.fullName}, {"nid", u.nid}, {"nidPhotoFront", u.nidFront}, {"nidPhotoBack", u.nidBack},
                {"address", u.address}, {"photo", u.photo}, {"dateOfBirth", u.dob}};
        for (String[] kv : opt) if (!kv[1].isEmpty()) j.put(kv[0], kv[1]);
        return j;
    }

    Resp update(Req r, Set<String> allowed) {
        Hub.User u = hub.users.get(r.user);
        if (r.form.isEmpty()) return err(400, "nothing to update");
        for (Map.Entry<String, String> e : r.form.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (!allowed.contains(k)) return err(400, "unknown field " + k);
            if (FILE_FIELDS.contains(k) && !v.isEmpty() && !ownFile(v, r.user)) return err(400, "unknown file key " + v);
            if (k.equals("dateOfBirth")) LocalDate.parse(v);
            if (k.equals("latitude") && Math.abs(Double.parseDouble(v)) > 90 || k.equals("longitude") && Math.abs(Double.parseDouble(v)) > 180)
                return err(400, k + " out of range");
        }
        JSONObject data = jo("message", "success");
        r.form.forEach((k, v) -> {
            data.put(k, v);
            switch (k) {
                case "name" -> u.name = v;
                case "proPic" -> u.proPic = v;
                case "fullName" -> u.fullName = v;
                case "dateOfBirth" -> u.dob = v;
                case "address" -> u.address = v;
                case "nid" -> u.nid = v;
                case "nidPhotoFront" -> u.nidFront = v;
                case "nidPhotoBack" -> u.nidBack = v;
                case "photo" -> u.photo = v;
                case "latitude" -> u.lat = v;
                default -> u.lng = v;
            }
        });
        u.updatedAt = Hub.now();
        boolean complete = !u.nid.isEmpty() && !u.nidFront.isEmpty() && !u.nidBack.isEmpty();
        if (complete && (u.nidStatus.equals("unverified") || u.nidStatus.equals("rejected"))
                && (r.form.containsKey("nid") || r.form.containsKey("nidPhotoFront") || r.form.containsKey("nidPhotoBack")))
            hub.setField(u.username, "nidVerificationStatus", "pending");
        return ok(data);
    }

    Resp threadList(Req r) {
        boolean groups = "group".equals(r.q("filter", ""));
        int limit = Math.max(1, Math.min(100, r.qi("limit", 10)));
        String cursor = r.q.getOrDefault("after", r.q.get("before"));
        boolean after = r.q.containsKey("after");
        long ct = cursor == null ? 0 : Long.parseLong(cursor.substring(0, cursor.indexOf(':') < 0 ? cursor.length() : cursor.indexOf(':')));
        String cid = cursor == null || cursor.indexOf(':') < 0 ? "" : cursor.substring(cursor.indexOf(':') + 1);
        Comparator<Hub.Thread> newestFirst = Comparator.comparingLong((Hub.Thread t) -> hub.activity(t)).thenComparing(t -> t.id).reversed();
        List<Hub.Thread> list = new ArrayList<>();
        for (Hub.Thread t : hub.threads.values()) {
            if (!t.members.contains(r.user) || groups && !"group".equals(t.type) || t.msgs.isEmpty()) continue;
            int cmp = cursor == null ? 0 : Long.compare(hub.activity(t), ct) != 0 ? Long.compare(hub.activity(t), ct) : t.id.compareTo(cid);
            if (cursor == null || after && cmp > 0 || !after && cmp < 0) list.add(t);
        }
        list.sort(newestFirst);
        if (list.size() > limit) list = after ? list.subList(list.size() - limit, list.size()) : list.subList(0, limit);
        JSONArray threads = new JSONArray();
        JSONObject users = new JSONObject();
        for (Hub.Thread t : list) {
            threads.put(hub.threadListItem(t, r.user));
            for (String m : t.members) {
                JSONObject u = hub.userJson(hub.users.get(m));
                users.put(m, jo("username", m, "name", u.get("name"), "proPicLarge", u.get("proPicLarge"), "proPicSmall", u.get("proPicSmall")));
            }
        }
        return ok(jo("threads", threads, "users", users));
    }

    Resp messages(Req r) {
        Hub.Thread t = memberThread(r.p[0], r.user);
        if (t == null) return err(404, "thread not found");
        String after = r.q.get("after"), before = r.q.get("before"), cursor = after != null ? after : before;
        long ct = 0, cseq = 0;
        if (cursor != null) {
            String[] c = cursor.split(":");
            ct = Long.parseLong(c[0]);
            cseq = Long.parseLong(c[c.length - 1]);
        }
        List<Hub.Msg> page = new ArrayList<>();
        for (Hub.Msg m : t.msgs) {
            int cmp = m.time != ct ? Long.compare(m.time, ct) : Long.compare(m.seq, cseq);
            if (cursor == null || after != null && cmp > 0 || after == null && cmp < 0) page.add(m);
        }
        int limit = after != null ? 100 : Math.max(1, Math.min(100, r.qi("limit", 20)));
        if (page.size() > limit) page = after != null ? page.subList(0, limit) : page.subList(page.size() - limit, page.size());
        JSONArray msgs = new JSONArray();
        for (int i = page.size() - 1; i >= 0; i--) msgs.put(Hub.msgJson(page.get(i))); // newest first, as the app reverses each page
        JSONObject seen = new JSONObject();
        for (String m : t.members) {
            long[] s = t.seen.get(m);
            seen.put(m, jo("lastSeenMessageTime", s == null ? null : s[0], "lastSeenAt", s == null ? null : iso(s[1])));
        }
        return ok(jo("threadId", t.id, "messages", msgs, "seenTime", seen));
    }

    Resp changeMessage(Req r, String newContent) {
        Hub.Thread t = memberThread(r.p[0], r.user);
        Hub.Msg m = t == null ? null : hub.find(t, Long.parseLong(r.p[1]), r.p[2], Long.parseLong(r.p[3]));
        if (m == null) return err(404, "message not found");
        if (!m.sender.equals(r.user)) return err(403, "only the sender may change a message");
        if (m.deleted) return err(409, "message was deleted");
        JSONObject data = jo("threadId", t.id, "time", m.time, "sender", m.sender, "sequenceId", m.seq);
        if (newContent == null) {
            m.deleted = true;
            m.content = "";
            m.deletedAt = Hub.now();
            data.put("deleted", true).put("deletedAt", iso(m.deletedAt));
        } else {
            if (!"text".equals(m.type) || newContent.isEmpty()) return err(400, "only text messages can be edited, with new content");
            m.content = newContent;
            m.edited = true;
            m.editedAt = Hub.now();
            data.put("content", m.content).put("edited", true).put("editedAt", iso(m.editedAt));
        }
        hub.emitToOthers(t, r.user, newContent == null ? "deleteMessage" : "editMessage", data);
        return ok(data);
    }
}
