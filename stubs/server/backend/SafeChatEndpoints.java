// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService user/chat_info, user/chat_safe_mode, chat/*; ChatActivity, CvUserManager,
// RequestSafeModeViewHolder, app/net/model/ChatPermission); not the server's own source.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Safe chat (private mode) between two contacts, and who may write to whom.
 *
 * <p>Safe-mode level of a pair (both see the same): 0 off, 1 on after an agreed request, 2 on by
 * a direct switch. A man (sex 1) asks for it (chat/apply_safe); the other side agrees or refuses
 * (chat/reply_safe: reply 2 agree, 1 refuse); the applicant may cancel (chat/cancel_apply). Anyone
 * else switches it on directly, and either side switches it off (user/chat_safe_mode). The other
 * side hears each change of the level by IM (type 28).
 *
 * <p>Writing (user/chat_info): can_chat = we are contacts and (I am not a man, or the peer is a
 * man, or the peer has opened the chat to me: agreed to / switched on safe mode, called me or
 * answered my call, or the console's "chatted"); otherwise a contact may send one greeting
 * (can_greet). The app's own IM traffic does not pass through this server.
 *
 * <p>Codes: 20133 a request of mine is already waiting, 20134 request limit (settings
 * safe_apply_daily_limit requests a day to one user), 20135/20136/20137 the request was already
 * cancelled/agreed/refused, 20129 a man switching on directly (the app asks instead; the app
 * shows nothing), {@link SocialEndpoints#NOT_CONTACT} not a contact, {@link #NO_REQUEST} no such
 * request, 20001 no such user.
 */
final class SafeChatEndpoints {
    /** The stand-in's own code: no request with that uuid between these users. */
    static final int NO_REQUEST = 10021;

    static final int REQUESTING = 0;
    static final int REFUSED = 1;
    static final int AGREED = 2;
    static final int CANCELLED = 3;

    private SafeChatEndpoints() {
    }

    /** One safe-mode request (the app's RequestSafeModeViewHolder.Status ids). */
    static final class Apply {
        final String uuid;
        final int from;
        final int to;
        final long at;
        int status = REQUESTING;

        Apply(String uuid, int from, int to, long at) {
            this.uuid = uuid;
            this.from = from;
            this.to = to;
            this.at = at;
        }

        @Override
        public String toString() {
            return uuid + " " + from + " -> " + to + " "
                    + new String[]{"requesting", "refused", "agreed", "cancelled"}[status];
        }
    }

    /** Safe-mode levels, requests and opened chats of one server. */
    static final class State {
        private static final Map<Store, State> ALL = new WeakHashMap<>();
        /** "low:high" → level. */
        private final Map<String, Integer> levels = new HashMap<>();
        private final List<Apply> applies = new ArrayList<>();
        /** "from>to": from has opened the chat to to. */
        private final Set<String> opened = new HashSet<>();

        static synchronized State of(Store store) {
            return ALL.computeIfAbsent(store, s -> new State());
        }

        private static String pair(int a, int b) {
            return Math.min(a, b) + ":" + Math.max(a, b);
        }

        synchronized int level(int a, int b) {
            return levels.getOrDefault(pair(a, b), 0);
        }

        synchronized void setLevel(int a, int b, int level) {
            if (level == 0) levels.remove(pair(a, b));
            else levels.put(pair(a, b), level);
        }

        synchronized void open(int from, int to) {
            opened.add(from + ">" + to);
        }

        synchronized boolean opened(int from, int to) {
            return opened.contains(from + ">" + to);
        }

        synchronized Apply add(int from, int to, String uuid, long now) {
            Apply a = new Apply(uuid, from, to, now);
            applies.add(a);
            return a;
        }

        /** The request from → to with that uuid, or (uuid null/empty) the latest one. */
        synchronized Apply find(int from, int to, String uuid) {
            for (int i = applies.size() - 1; i >= 0; i--) {
                Apply a = applies.get(i);
                if (a.from == from && a.to == to && (uuid == null || uuid.isEmpty() || uuid.equals(a.uuid))) return a;
            }
            return null;
        }

        synchronized Apply waiting(int from, int to) {
            for (Apply a : applies) if (a.from == from && a.to == to && a.status == REQUESTING) return a;
            return null;
        }

        synchronized int countSince(int from, int to, long since) {
            int n = 0;
            for (Apply a : applies) if (a.from == from && a.to == to && a.at >= since) n++;
            return n;
        }

        synchronized List<Apply> applies() {
            return new ArrayList<>(applies);
        }
    }

    /** The pair's safe-mode level (Contact.chat_mode, ChatPermission.safe_mode). */
    static int levelOf(Store store, int a, int b) {
        return State.of(store).level(a, b);
    }

    /** from has opened the chat to to (to may then write freely); also Contact.chat_ts. */
    static void opened(Store store, int from, int to) {
        State.of(store).open(from, to);
        Relations.of(store).touchChat(from, to);
    }

    static void register(Backend b) {
        Store s = b.store();

        // chat_info(to_uid): {"safe_mode", "can_chat", "can_greet"}; always data.
        b.on("user/chat_info", req -> {
            Account me = req.user();
            Account peer = SocialEndpoints.other(req, me, "to_uid");
            boolean contacts = Relations.of(s).areFriends(me.uid, peer.uid);
            boolean canChat = contacts && (me.sex != 1 || peer.sex == 1 || State.of(s).opened(peer.uid, me.uid));
            JsonObject data = new JsonObject();
            data.addProperty("safe_mode", State.of(s).level(me.uid, peer.uid));
            data.addProperty("can_chat", canChat);
            data.addProperty("can_greet", contacts && !canChat);
            return data;
        });

        // chat_safe_mode(to_uid, mode): 1 on (level 2), 0 off.
        b.on("user/chat_safe_mode", req -> {
            Account me = req.user();
            Account peer = SocialEndpoints.other(req, me, "to_uid");
            int mode = req.intField("mode");
            setMode(b, me, peer, mode);
            return null;
        });

        // apply_safe(to_uid, uuid): a request to the peer.
        b.on("chat/apply_safe", req -> {
            Account me = req.user();
            Account peer = SocialEndpoints.other(req, me, "to_uid");
            apply(b, me, peer, req.requireField("uuid"));
            return null;
        });

        // cancel_apply(to_uid, uuid): the applicant takes the request back.
        b.on("chat/cancel_apply", req -> {
            Account me = req.user();
            Account peer = SocialEndpoints.other(req, me, "to_uid");
            status(b, cancel(s, me, peer, req.field("uuid")));
            return null;
        });

        // reply_safe(to_uid = applicant, reply 2 agree / 1 refuse, uuid).
        b.on("chat/reply_safe", req -> {
            Account me = req.user();
            Account applicant = SocialEndpoints.other(req, me, "to_uid");
            int reply = req.intField("reply");
            if (reply != AGREED && reply != REFUSED) throw ApiError.badParam("reply");
            status(b, reply(s, me, applicant, reply == AGREED, req.field("uuid")));
            return null;
        });

        // ---- the other phone ----
        b.command("apply_safe", "apply_safe FROM TO  FROM asks TO for safe mode (prints the request uuid)", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            String uuid = UUID.randomUUID().toString();
            apply(b, from, to, uuid);
            return "request " + uuid + " from uid " + from.uid + " to uid " + to.uid;
        });
        b.command("reply_safe", "reply_safe FROM TO agree|refuse [UUID]  FROM answers TO's (latest) safe-mode request", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            boolean agree;
            if (args[3].equals("agree")) agree = true;
            else if (args[3].equals("refuse")) agree = false;
            else throw new NumberFormatException(args[3]);
            status(b, reply(s, from, to, agree, args.length > 4 ? args[4] : null));
            return "uid " + from.uid + (agree ? " agreed: safe mode on" : " refused");
        });
        b.command("cancel_apply", "cancel_apply FROM TO [UUID]  FROM takes back its (latest) request to TO", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            status(b, cancel(s, from, to, args.length > 3 ? args[3] : null));
            return "request cancelled";
        });
        b.command("safe_mode", "safe_mode FROM TO 1|0  FROM switches safe mode with TO on or off", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            setMode(b, from, to, Integer.parseInt(args[3]));
            return "safe mode level " + levelOf(s, from.uid, to.uid);
        });
        b.command("chatted", "chatted FROM TO  FROM has written to TO (TO may then chat freely, not just greet)", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            opened(s, from.uid, to.uid);
            return "uid " + from.uid + " opened the chat to uid " + to.uid;
        });
        b.command("safe", "safe  list the safe-mode requests", args -> {
            StringBuilder sb = new StringBuilder();
            for (Apply a : State.of(s).applies()) {
                sb.append(a).append(" (level ").append(levelOf(s, a.from, a.to)).append(")\n");
            }
            return sb.length() == 0 ? "no requests" : sb.toString().trim();
        });
    }

    private static void requireContacts(Store s, Account a, Account b) throws ApiError {
        if (!Relations.of(s).areFriends(a.uid, b.uid)) throw new ApiError(SocialEndpoints.NOT_CONTACT);
    }

    static void setMode(Backend b, Account me, Account peer, int mode) throws ApiError {
        Store s = b.store();
        requireContacts(s, me, peer);
        State st = State.of(s);
        int was = st.level(me.uid, peer.uid);
        if (mode == 0) {
            st.setLevel(me.uid, peer.uid, 0);
        } else if (mode == 1) {
            if (me.sex == 1) throw new ApiError(20129);
            if (st.level(me.uid, peer.uid) == 0) st.setLevel(me.uid, peer.uid, 2);
            opened(s, me.uid, peer.uid);
        } else {
            throw ApiError.badParam("mode");
        }
        if (st.level(me.uid, peer.uid) != was) modeChanged(b, me.uid, peer.uid, true);
    }

    static void apply(Backend b, Account me, Account peer, String uuid) throws ApiError {
        Store s = b.store();
        requireContacts(s, me, peer);
        State st = State.of(s);
        if (st.waiting(me.uid, peer.uid) != null) throw new ApiError(20133);
        if (st.level(me.uid, peer.uid) != 0) throw new ApiError(20136);
        long now = s.now();
        int limit = b.setting("safe_apply_daily_limit", 3);
        if (st.countSince(me.uid, peer.uid, now - 24L * 3600 * 1000) >= limit) throw new ApiError(20134);
        st.add(me.uid, peer.uid, uuid, now);
    }

    /** An existing request's final state as its code; 0 if it still waits. */
    private static Apply waitingOrThrow(State st, int from, int to, String uuid) throws ApiError {
        Apply a = st.find(from, to, uuid);
        if (a == null) throw new ApiError(NO_REQUEST);
        switch (a.status) {
            case CANCELLED: throw new ApiError(20135);
            case AGREED: throw new ApiError(20136);
            case REFUSED: throw new ApiError(20137);
            default: return a;
        }
    }

    static Apply cancel(Store s, Account me, Account peer, String uuid) throws ApiError {
        State st = State.of(s);
        synchronized (st) {
            Apply a = waitingOrThrow(st, me.uid, peer.uid, uuid);
            a.status = CANCELLED;
            return a;
        }
    }

    /**
     * The request's new status goes by IM to the side that did not answer (type 1002 with the
     * request's uuid, which RequestSafeModeViewHolder matches): the applicant hears the reply,
     * the asked side hears a cancel. An agreement also changes the mode ({@link #modeChanged}).
     */
    static void status(Backend b, Apply a) {
        int from = a.status == CANCELLED ? a.from : a.to;
        int to = a.status == CANCELLED ? a.to : a.from;
        JsonObject extra = new JsonObject();
        extra.addProperty("type", 1002);
        extra.addProperty("uuid", a.uuid);
        extra.addProperty("status", a.status);
        send(b, from, to, extra);
        if (a.status == AGREED) modeChanged(b, a.to, a.from, false);
    }

    /**
     * The pair's new level goes by IM from the side that changed it to the other (type 28 with
     * "safe_mode", which ChatActivity and CvUserManager read: an open chat switches at once) and
     * "need_popup" when that side switched it directly (the app then shows its private-mode
     * notice if the mode is now off).
     */
    static void modeChanged(Backend b, int from, int to, boolean popup) {
        JsonObject extra = new JsonObject();
        extra.addProperty("type", 28);
        extra.addProperty("safe_mode", levelOf(b.store(), from, to));
        extra.addProperty("need_popup", popup);
        send(b, from, to, extra);
    }

    /** An empty text message with this extra, from the console's side of the relay. */
    private static void send(Backend b, int from, int to, JsonObject extra) {
        JsonObject content = new JsonObject();
        content.addProperty("type", "text");
        content.addProperty("content", "");
        content.addProperty("extra", extra.toString());
        b.exec("send_raw " + from + " " + to + " " + content);
    }

    static Apply reply(Store s, Account me, Account applicant, boolean agree, String uuid) throws ApiError {
        State st = State.of(s);
        synchronized (st) {
            Apply a = waitingOrThrow(st, applicant.uid, me.uid, uuid);
            if (agree) {
                requireContacts(s, me, applicant);
                a.status = AGREED;
                st.setLevel(me.uid, applicant.uid, 1);
                opened(s, me.uid, applicant.uid);
            } else {
                a.status = REFUSED;
            }
            return a;
        }
    }
}
