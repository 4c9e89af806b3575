// Stand-in for the app's backend (its real server can't be had): the IM server the app's RongCloud
// stand-in (stubs/android/io/rong/imlib/WebSocketTransport) talks to; not RongCloud's own server.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The IM relay, on the hall socket's port at /im (ws://127.0.0.1:PORT+1/im). Every frame is a JSON
 * object with "op"; the app's requests carry an "id" and are answered {"op":"reply","id","code"}
 * (code 0, or a RongCloud error value: 31004 wrong token, 30001 not connected, 33003 bad request).
 * <ul>
 * <li>connect {token}: the rc_token of the account's last login; answered with "userId" and
 * "history": every message of the user's conversations ({"message": wire form, "read": bool}).</li>
 * <li>send {message}: stores the message and hands it to its target ({"op":"message","message"}).</li>
 * <li>upload {ext, data (base64)}: answered with "url" (served at /files/ of the API).</li>
 * <li>expansion {uId, update}: merged into the stored message and handed to the other side
 * ({"op":"expansion","uId","update"}).</li>
 * <li>read {targetId, time}: the messages from targetId sent up to time are read.</li>
 * <li>delete {uIds}: the user no longer sees these messages.</li>
 * <li>insert {messages}: messages the app put in its local store (wire form, as sent), kept as the
 * user's history only.</li>
 * </ul>
 * The wire form of a message is io.rong.imlib.RongWire's. Console commands stand in for the other
 * phone (send, send_image, send_voice, send_cmd, send_raw) and show the state (history, unread).
 * <p>
 * The same socket also serves as the Hyphenate IM server of accounts whose channel is 0 (the app's
 * Hyphenate native stand-in, stubs/shadows/shadows/EaseNative): ease_connect {user, password}
 * (password md5(uid + the app's login secret); answered with "history" as above), ease_send
 * {message}, ease_read {msgId} (the sender gets {"op":"ease_read","msgId"}), ease_seen {msgIds} (read
 * on the device, no receipt), ease_delete {msgIds},
 * ease_import {messages} (kept as the client's local history, not relayed); incoming messages come as
 * {"op":"ease_message","message"}. An Ease message is {msgId, from, to, time, content (as RongWire's),
 * attrs}. Console messages go to the net of the receiver's channel (to a Hyphenate account with
 * the content's extra as the attributes).
 */
public class ImRelay {

    /** A relayed message as the server keeps it. */
    private static final class Rec {
        final JsonObject message;
        final int from;
        final int to;
        final boolean ease;
        boolean read;
        final Set<Integer> deletedFor = new HashSet<>();

        Rec(JsonObject message, int from, int to, boolean ease) {
            this.message = message;
            this.from = from;
            this.to = to;
            this.ease = ease;
        }
    }

    private final Backend backend;
    private final Map<WebSocket, Integer> sockets = new LinkedHashMap<>();
    private final Set<WebSocket> opened = new HashSet<>();
    private final Set<WebSocket> easeSockets = new HashSet<>();
    /** The secret the app signs its Hyphenate log-in with (EaseIM, release build). */
    private static final String EASE_LOGIN_SECRET = "YOUR_RELEASE_LOGIN_SECRET";
    private final List<Rec> records = new ArrayList<>();

    private ImRelay(Backend backend) {
        this.backend = backend;
    }

    static ImRelay register(Backend b) {
        ImRelay r = new ImRelay(b);
        b.command("send", "send FROM TO TEXT  a text message from FROM to TO (the other phone)",
                args -> r.sendFromConsole(args, content("text", "content", join(args, 3), null)));
        b.command("send_image", "send_image FROM TO FILE  an image message (FILE uploaded)", args -> {
            String url = b.saveFile(Files.readAllBytes(Paths.get(args[3])), ext(args[3]));
            JsonObject c = content("image", "remoteUri", url, null);
            c.addProperty("thumUri", url);
            c.addProperty("full", true);
            return r.sendFromConsole(args, c);
        });
        b.command("send_voice", "send_voice FROM TO FILE SECONDS  a voice note (type 33, as the app sends it)", args -> {
            String url = b.saveFile(Files.readAllBytes(Paths.get(args[3])), ext(args[3]));
            JsonObject c = content("hqvoice", "fileUrl", url, "{\"type\":33,\"safe_mode_attribute\":false}");
            c.addProperty("duration", Integer.parseInt(args[4]));
            return r.sendFromConsole(args, c);
        });
        b.command("send_cmd", "send_cmd FROM TO NAME [JSON]  a command message (name, data)", args -> {
            JsonObject c = content("command", "name", args[3], null);
            c.addProperty("data", args.length > 4 ? join(args, 4) : null);
            return r.sendFromConsole(args, c);
        });
        b.command("send_raw", "send_raw FROM TO CONTENT_JSON  a message with this content (wire form, e.g. "
                + "{\"type\":\"text\",\"content\":\"hi\",\"extra\":\"{\\\"type\\\":29}\"})",
                args -> r.sendFromConsole(args, JsonParser.parseString(join(args, 3)).getAsJsonObject()));
        b.command("im_drop", "im_drop UID  cut the account's RongCloud IM connection, as a network loss would", args -> {
            int uid = b.accountArg(args[1]).uid;
            List<WebSocket> cut = new ArrayList<>();
            synchronized (r) {
                r.sockets.forEach((ws, u) -> {
                    if (u == uid && !r.easeSockets.contains(ws)) cut.add(ws);
                });
            }
            cut.forEach(ws -> ws.closeConnection(1006, "connection lost"));
            return cut.size() + " connection(s) cut";
        });
        b.command("history", "history A B  the IM messages between A and B, oldest first", args -> {
            int a = b.accountArg(args[1]).uid;
            int c = b.accountArg(args[2]).uid;
            StringBuilder sb = new StringBuilder();
            synchronized (r) {
                for (Rec rec : r.records) {
                    if ((rec.from == a && rec.to == c) || (rec.from == c && rec.to == a)) {
                        sb.append(rec.from).append(" -> ").append(rec.to).append(' ')
                                .append(describe(rec.message.getAsJsonObject("content")))
                                .append(rec.read ? " read" : " unread").append(rec.ease ? " (Hyphenate)" : "").append('\n');
                    }
                }
            }
            return sb.length() == 0 ? "no messages" : sb.toString().trim();
        });
        b.command("unread", "unread UID  the account's unread IM messages per sender", args -> {
            int uid = b.accountArg(args[1]).uid;
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            synchronized (r) {
                for (Rec rec : r.records) {
                    if (rec.to == uid && !rec.read && !rec.deletedFor.contains(uid)) counts.merge(rec.from, 1, Integer::sum);
                }
            }
            return counts.isEmpty() ? "no unread messages" : counts.toString();
        });
        return r;
    }

    // ---- the socket (HallSocket hands over the connections opened at /im) ----

    synchronized void open(WebSocket ws) {
        opened.add(ws);
    }

    synchronized boolean owns(WebSocket ws) {
        return opened.contains(ws);
    }

    synchronized void close(WebSocket ws) {
        opened.remove(ws);
        easeSockets.remove(ws);
        Integer uid = sockets.remove(ws);
        if (uid != null) backend.log("im: uid " + uid + " disconnected");
    }

    synchronized void onMessage(WebSocket ws, String text) {
        JsonObject req;
        try {
            req = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("op", "reply");
        reply.add("id", req.get("id"));
        reply.addProperty("code", 0);
        String op = req.has("op") ? req.get("op").getAsString() : "";
        Integer uid = sockets.get(ws);
        try {
            if (op.equals("connect")) {
                Account a = accountOf(str(req, "token"));
                if (a == null) {
                    reply.addProperty("code", 31004);
                } else {
                    sockets.put(ws, a.uid);
                    reply.addProperty("userId", String.valueOf(a.uid));
                    reply.add("history", historyOf(a.uid, false));
                    backend.log("im: uid " + a.uid + " connected");
                }
            } else if (op.equals("ease_connect")) {
                Account a = backend.store().account(Integer.parseInt(str(req, "user")));
                if (a == null || !md5(a.uid + EASE_LOGIN_SECRET).equals(str(req, "password"))) {
                    reply.addProperty("code", 202);
                } else {
                    sockets.put(ws, a.uid);
                    easeSockets.add(ws);
                    reply.addProperty("userId", String.valueOf(a.uid));
                    reply.add("history", historyOf(a.uid, true));
                    backend.log("im: uid " + a.uid + " connected to Hyphenate");
                }
            } else if (uid == null) {
                reply.addProperty("code", 30001);
            } else if (op.equals("send")) {
                JsonObject m = req.getAsJsonObject("message");
                m.addProperty("senderUserId", String.valueOf(uid));
                relay(m, uid, Integer.parseInt(str(m, "targetId")));
            } else if (op.equals("ease_send")) {
                JsonObject m = req.getAsJsonObject("message");
                m.addProperty("from", String.valueOf(uid));
                relay(m, uid, Integer.parseInt(str(m, "to")), true);
            } else if (op.equals("ease_read")) {
                Rec rec = byMsgId(str(req, "msgId"));
                if (rec != null && rec.to == uid) {
                    rec.read = true;
                    JsonObject out = new JsonObject();
                    out.addProperty("op", "ease_read");
                    out.addProperty("msgId", str(req, "msgId"));
                    push(rec.from, out, true);
                }
            } else if (op.equals("ease_seen")) {
                for (JsonElement e : req.getAsJsonArray("msgIds")) {
                    Rec rec = byMsgId(e.getAsString());
                    if (rec != null && rec.to == uid) rec.read = true;
                }
            } else if (op.equals("ease_delete")) {
                for (JsonElement e : req.getAsJsonArray("msgIds")) {
                    Rec rec = byMsgId(e.getAsString());
                    if (rec != null) rec.deletedFor.add(uid);
                }
            } else if (op.equals("ease_import") || op.equals("insert")) {
                boolean ease = op.equals("ease_import");
                for (JsonElement e : req.getAsJsonArray("messages")) {
                    JsonObject m = e.getAsJsonObject();
                    Rec rec = new Rec(m, Integer.parseInt(str(m, ease ? "from" : "senderUserId")),
                            Integer.parseInt(str(m, ease ? "to" : "targetId")), ease);
                    rec.read = true;
                    rec.deletedFor.add(rec.from == uid ? rec.to : rec.from);
                    records.add(rec);
                }
            } else if (op.equals("upload")) {
                reply.addProperty("url", backend.saveFile(Base64.getDecoder().decode(str(req, "data")), str(req, "ext")));
            } else if (op.equals("expansion")) {
                Rec rec = byUid(str(req, "uId"));
                if (rec != null && (rec.from == uid || rec.to == uid)) {
                    JsonObject update = req.getAsJsonObject("update");
                    JsonObject exp = rec.message.has("expansion") ? rec.message.getAsJsonObject("expansion") : new JsonObject();
                    for (Map.Entry<String, JsonElement> e : update.entrySet()) exp.add(e.getKey(), e.getValue());
                    rec.message.add("expansion", exp);
                    JsonObject out = new JsonObject();
                    out.addProperty("op", "expansion");
                    out.addProperty("uId", str(req, "uId"));
                    out.add("update", update);
                    push(rec.from == uid ? rec.to : rec.from, out, false);
                }
            } else if (op.equals("read")) {
                int peer = Integer.parseInt(str(req, "targetId"));
                long time = req.get("time").getAsLong();
                for (Rec rec : records) {
                    if (rec.to == uid && rec.from == peer && rec.message.get("sentTime").getAsLong() <= time) rec.read = true;
                }
            } else if (op.equals("delete")) {
                for (JsonElement e : req.getAsJsonArray("uIds")) {
                    Rec rec = byUid(e.getAsString());
                    if (rec != null) rec.deletedFor.add(uid);
                }
            } else {
                reply.addProperty("code", 33003);
            }
        } catch (Exception e) {
            reply.addProperty("code", 33003);
            reply.addProperty("message", String.valueOf(e));
        }
        if (ws.isOpen()) ws.send(reply.toString());
    }

    // ---- state ----

    private Account accountOf(String token) {
        if (token == null || token.indexOf(':') <= 0) return null;
        try {
            Account a = backend.store().account(Integer.parseInt(token.substring(0, token.lastIndexOf(':'))));
            return a != null && token.equals(a.rcToken) ? a : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonArray historyOf(int uid, boolean ease) {
        JsonArray list = new JsonArray();
        for (Rec rec : records) {
            if (rec.ease == ease && (rec.from == uid || rec.to == uid) && !rec.deletedFor.contains(uid)) {
                JsonObject o = new JsonObject();
                o.add("message", rec.message);
                o.addProperty("read", rec.read);
                list.add(o);
            }
        }
        return list;
    }

    private Rec byMsgId(String msgId) {
        for (Rec rec : records) {
            if (rec.ease && msgId != null && msgId.equals(str(rec.message, "msgId"))) return rec;
        }
        return null;
    }

    private static String md5(String text) throws java.security.NoSuchAlgorithmException {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Rec byUid(String uId) {
        for (Rec rec : records) {
            if (uId != null && uId.equals(str(rec.message, "uId"))) return rec;
        }
        return null;
    }

    /** Keeps the message and hands it to its target's sockets. */
    private void relay(JsonObject message, int from, int to) {
        relay(message, from, to, false);
    }

    private void relay(JsonObject message, int from, int to, boolean ease) {
        records.add(new Rec(message, from, to, ease));
        JsonObject out = new JsonObject();
        out.addProperty("op", ease ? "ease_message" : "message");
        out.add("message", message);
        int n = push(to, out, ease);
        backend.log("im: " + from + " -> " + to + " " + describe(message.getAsJsonObject("content"))
                + (n == 0 ? " (kept for later)" : ""));
    }

    private int push(int uid, JsonObject frame, boolean ease) {
        int n = 0;
        for (Map.Entry<WebSocket, Integer> e : sockets.entrySet()) {
            if (e.getValue() == uid && easeSockets.contains(e.getKey()) == ease && e.getKey().isOpen()) {
                e.getKey().send(frame.toString());
                n++;
            }
        }
        return n;
    }

    private synchronized String sendFromConsole(String[] args, JsonObject content) throws ApiError {
        int from = backend.accountArg(args[1]).uid;
        int to = backend.accountArg(args[2]).uid;
        JsonObject m = new JsonObject();
        if (backend.accountArg(args[2]).im == 0) {
            m.addProperty("msgId", UUID.randomUUID().toString());
            m.addProperty("from", String.valueOf(from));
            m.addProperty("to", String.valueOf(to));
            m.addProperty("time", System.currentTimeMillis());
            m.add("content", content);
            // the extra's values travel as the message's attributes, where the app's Ease layer reads them
            m.add("attrs", str(content, "extra") == null ? new JsonObject() : JsonParser.parseString(str(content, "extra")).getAsJsonObject());
            relay(m, from, to, true);
            return "sent " + describe(content) + " from " + from + " to " + to + " over Hyphenate";
        }
        m.addProperty("conversationType", "PRIVATE");
        m.addProperty("targetId", String.valueOf(to));
        m.addProperty("senderUserId", String.valueOf(from));
        m.addProperty("uId", UUID.randomUUID().toString());
        m.addProperty("sentTime", System.currentTimeMillis());
        m.addProperty("canIncludeExpansion", true);
        m.add("content", content);
        relay(m, from, to);
        return "sent " + describe(content) + " from " + from + " to " + to
                + (isOnline(to) ? "" : " (kept until " + to + " connects)");
    }

    private boolean isOnline(int uid) {
        return sockets.containsValue(uid);
    }

    // ---- helpers ----

    private static JsonObject content(String type, String key, String value, String extra) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty(key, value);
        if (extra != null) c.addProperty("extra", extra);
        return c;
    }

    private static String describe(JsonObject c) {
        String type = str(c, "type");
        if ("text".equals(type)) return "text \"" + str(c, "content") + "\"" + (str(c, "extra") != null ? " " + str(c, "extra") : "");
        if ("image".equals(type)) return "image " + str(c, "remoteUri");
        if ("hqvoice".equals(type)) return "voice " + str(c, "fileUrl") + " " + c.get("duration") + "s";
        if ("command".equals(type)) return "command " + str(c, "name") + " " + str(c, "data");
        return String.valueOf(type);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String join(String[] args, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(args, from, args.length));
    }

    private static String ext(String file) {
        int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }
}
