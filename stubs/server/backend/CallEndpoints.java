// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService user/call_phone, answer_phone, refuse_phone; PhoneCallManager, app/net/model/ChannelToken);
// not the server's own source.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Voice calls between contacts. A call gets one RTC channel name that both sides join
 * ({"channel", "token"}, the app's ChannelToken; each side gets its own token for that channel).
 *
 * <p>A call rings for settings call_ring_seconds (default 30; the app's invite is valid for
 * 28 s) until the callee answers (answer_phone) or refuses (refuse_phone), or the caller cancels
 * (its app closes the waiting call_phone request). The server does not see
 * a hang-up (that goes through RTC and IM), so an answered call counts as going on until either
 * side places, answers or refuses another call, its session ends, or the console's "hangup".
 *
 * <p>call_phone answers when the call is answered: the channel (the app then joins it); result 0
 * without data when the callee refuses, doesn't answer in time or can't be reached now (not logged
 * in, or shut out; the app then leaves a missed-call message); 20096 at once when the callee is in
 * another call; {@link SocialEndpoints#NOT_CONTACT} not a contact; 20001 no such user.
 * answer_phone: the same channel, or 20095 when that call is no longer ringing.
 *
 * <p>The server sends the callee the invitation as an IM command message (type 21 with "ts", the
 * call's start in seconds). A caller that the console plays leaves the messages the app leaves:
 * "[call miss]" (type 22) when its call ends unanswered, "[call finish]" (type 23, "duration" in
 * seconds) when its answered call ends.
 *
 * <p>rtc/join, rtc/members, rtc/leave (channel, uid; join also the token) stand in for Agora's
 * channel servers, asked by the engine's shadow (stubs/shadows ShadowRtcEngineImpl): each answers
 * the uids in the channel. A side that the console plays (the "other phone": {@code call},
 * {@code answer}) is in the channel while the call is talking; it hangs up when the other side
 * leaves the channel.
 */
final class CallEndpoints {
    static final int RINGING = 0;
    static final int TALKING = 1;
    static final int ENDED = 2;

    private CallEndpoints() {
    }

    static final class Call {
        final int caller;
        final int callee;
        final String channel;
        final long startedAt;
        long talkingAt;
        int state = RINGING;
        String endReason = "";
        /** call_phone's answer, while it waits (null for a call placed on the console). */
        CompletableFuture<Object> waiting;
        boolean consoleCaller;
        boolean consoleCallee;

        Call(int caller, int callee, String channel, long startedAt) {
            this.caller = caller;
            this.callee = callee;
            this.channel = channel;
            this.startedAt = startedAt;
        }

        boolean involves(int uid) {
            return caller == uid || callee == uid;
        }

        @Override
        public String toString() {
            return channel + " " + caller + " -> " + callee + " "
                    + (state == RINGING ? "ringing" : state == TALKING ? "talking" : "ended " + endReason);
        }
    }

    /** The calls of one server (the latest kept for the console). */
    static final class Calls {
        private static final Map<Store, Calls> ALL = new WeakHashMap<>();
        private final Backend backend;
        private final Store store;
        private final long ringMillis;
        private final List<Call> calls = new ArrayList<>();
        private final Map<String, Set<Integer>> channels = new HashMap<>();
        private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backend-calls");
            t.setDaemon(true);
            return t;
        });

        private Calls(Backend backend, long ringMillis) {
            this.backend = backend;
            this.store = backend.store();
            this.ringMillis = ringMillis;
        }

        static synchronized Calls of(Backend b) {
            return ALL.computeIfAbsent(b.store(), s -> {
                Calls c = new Calls(b, b.setting("call_ring_seconds", 30) * 1000L);
                s.onSessionEnd((uid, key) -> c.endAll(uid, "logged out"));
                return c;
            });
        }

        /** Ends a ringing call that nobody answered in time. */
        private void expire() {
            long now = store.now();
            for (Call c : calls) {
                if (c.state == RINGING && now - c.startedAt > ringMillis) {
                    end(c, "missed");
                }
            }
            while (calls.size() > 100) calls.remove(0);
        }

        /** The uid's live call (ringing or talking), or null. */
        synchronized Call live(int uid) {
            expire();
            for (int i = calls.size() - 1; i >= 0; i--) {
                Call c = calls.get(i);
                if (c.state != ENDED && c.involves(uid)) return c;
            }
            return null;
        }

        /** The call ringing from caller to callee, or null. */
        synchronized Call ringing(int caller, int callee) {
            expire();
            for (int i = calls.size() - 1; i >= 0; i--) {
                Call c = calls.get(i);
                if (c.state == RINGING && c.caller == caller && c.callee == callee) return c;
            }
            return null;
        }

        /** Ends every live call of uid, except keep (may be null). */
        synchronized void endAll(int uid, String reason, Call keep) {
            for (Call c : calls) {
                if (c != keep && c.state != ENDED && c.involves(uid)) {
                    end(c, reason);
                }
            }
        }

        void endAll(int uid, String reason) {
            endAll(uid, reason, null);
        }

        synchronized Call start(int caller, int callee) {
            Call c = new Call(caller, callee, "call_" + caller + "_" + callee + "_" + store.randomHex(6), store.now());
            calls.add(c);
            TIMER.schedule(this::all, ringMillis + 100, TimeUnit.MILLISECONDS); // ends it if unanswered
            return c;
        }

        /** Ends the call: a waiting call_phone answers without a channel; the console's side hangs up. */
        synchronized void end(Call c, String reason) {
            int was = c.state;
            c.state = ENDED;
            c.endReason = reason;
            if (c.consoleCaller && was == RINGING) { // the other phone leaves its missed-call message
                message(c, "text", "content", "[call miss]", "{\"type\":22,\"safe_mode_attribute\":false}");
            } else if (c.consoleCaller) { // and its call-finish message
                message(c, "text", "content", "[call finish]", "{\"duration\":" + (store.now() - c.talkingAt) / 1000
                        + ",\"type\":23,\"safe_mode_attribute\":false}");
            }
            if (c.waiting != null) c.waiting.complete(null);
            if (c.consoleCaller) members(c.channel).remove(c.caller);
            if (c.consoleCallee) members(c.channel).remove(c.callee);
        }

        /** The caller gave up while it rang (PhoneCallManager.cancelCall drops its call_phone). */
        synchronized void cancel(Call c) {
            if (c.state == RINGING) end(c, "cancelled");
        }

        /** The answered call: the console's side joins its channel; a waiting call_phone gets it. */
        synchronized void talk(Call c) {
            c.state = TALKING;
            c.talkingAt = store.now();
            if (c.consoleCaller) members(c.channel).add(c.caller);
            if (c.consoleCallee) members(c.channel).add(c.callee);
            if (c.waiting != null) c.waiting.complete(token(store, c, c.caller));
        }

        /** An IM message from the caller to the callee, through the relay (content {type, key: value, extra}). */
        void message(Call c, String type, String key, String value, String extra) {
            JsonObject content = new JsonObject();
            content.addProperty("type", type);
            content.addProperty(key, value);
            content.addProperty(type.equals("command") ? "data" : "extra", extra);
            backend.exec("send_raw " + c.caller + " " + c.callee + " " + content);
        }

        synchronized Set<Integer> members(String channel) {
            return channels.computeIfAbsent(channel, k -> new LinkedHashSet<>());
        }

        /** uid leaves the channel; its call ends. */
        synchronized void leave(String channel, int uid) {
            members(channel).remove(uid);
            for (Call c : calls) {
                if (c.channel.equals(channel) && c.state != ENDED) end(c, "hung up by " + uid);
            }
        }

        synchronized List<Call> all() {
            expire();
            return new ArrayList<>(calls);
        }
    }

    /** {"channel", "token"} for uid in the call. */
    static JsonObject token(Store s, Call c, int uid) {
        JsonObject t = new JsonObject();
        t.addProperty("channel", c.channel);
        t.addProperty("token", uid + ":" + c.channel + ":" + s.randomHex(12));
        return t;
    }

    static void register(Backend b) {
        Store s = b.store();

        // call_phone(to_uid): place a call.
        b.on("user/call_phone", req -> {
            Account me = req.user();
            Account peer = SocialEndpoints.other(req, me, "to_uid");
            Call c = call(b, me, peer);
            if (c == null) return null;
            c.waiting = new CompletableFuture<>(); // answered when the call is
            c.waiting.whenComplete((d, e) -> {
                if (c.waiting.isCancelled()) Calls.of(b).cancel(c); // the caller's app cancelled its request
            });
            return c.waiting;
        });

        // answer_phone(to_uid = caller).
        b.on("user/answer_phone", req -> {
            Account me = req.user();
            Account caller = SocialEndpoints.other(req, me, "to_uid");
            return token(s, answer(b, me, caller), me.uid);
        });

        // refuse_phone(to_uid = caller): a call that no longer rings is refused as well.
        b.on("user/refuse_phone", req -> {
            Account me = req.user();
            Account caller = SocialEndpoints.other(req, me, "to_uid");
            refuse(b, me, caller);
            return null;
        });

        // ---- Agora's channel servers (the engine's shadow) ----
        b.on("rtc/join", req -> {
            String channel = req.requireField("channel");
            int uid = req.intField("uid");
            if (!req.requireField("token").startsWith(uid + ":" + channel + ":")) throw new ApiError(110, "invalid token");
            Calls calls = Calls.of(b);
            synchronized (calls) {
                calls.members(channel).add(uid);
                return new ArrayList<>(calls.members(channel));
            }
        });
        b.on("rtc/members", req -> {
            Calls calls = Calls.of(b);
            synchronized (calls) {
                return new ArrayList<>(calls.members(req.requireField("channel")));
            }
        });
        b.on("rtc/leave", req -> {
            Calls calls = Calls.of(b);
            String channel = req.requireField("channel");
            calls.leave(channel, req.intField("uid"));
            synchronized (calls) {
                return new ArrayList<>(calls.members(channel));
            }
        });

        // ---- the other phone ----
        b.command("call", "call FROM TO  FROM calls TO (prints the channel; the app's invite comes by IM)", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            Call c = call(b, from, to);
            if (c == null) return "uid " + to.uid + " can't be reached now (missed call)";
            c.consoleCaller = true;
            return "ringing: " + c + " token " + token(s, c, from.uid).get("token").getAsString();
        });
        b.command("answer", "answer UID  UID answers the call ringing to it", args -> {
            Account a = b.accountArg(args[1]);
            Call c = ringingTo(b, a.uid);
            if (c == null) return "no call is ringing to uid " + a.uid;
            c.consoleCallee = true;
            answer(b, a, s.account(c.caller));
            return "talking: " + c + " token " + token(s, c, a.uid).get("token").getAsString();
        });
        b.command("refuse", "refuse UID  UID refuses the call ringing to it", args -> {
            Account a = b.accountArg(args[1]);
            Call c = ringingTo(b, a.uid);
            if (c == null) return "no call is ringing to uid " + a.uid;
            refuse(b, a, s.account(c.caller));
            return "refused: " + c;
        });
        b.command("hangup", "hangup UID  end UID's call", args -> {
            Account a = b.accountArg(args[1]);
            Call c = Calls.of(b).live(a.uid);
            if (c == null) return "uid " + a.uid + " is not in a call";
            Calls.of(b).endAll(a.uid, "hung up by " + a.uid);
            return "ended: " + c;
        });
        b.command("calls", "calls  list the latest calls", args -> {
            StringBuilder sb = new StringBuilder();
            for (Call c : Calls.of(b).all()) sb.append(c).append('\n');
            return sb.length() == 0 ? "no calls" : sb.toString().trim();
        });
    }

    private static Call ringingTo(Backend b, int uid) {
        Call c = Calls.of(b).live(uid);
        return c != null && c.state == RINGING && c.callee == uid ? c : null;
    }

    /** Places a call; null when the callee can't be reached now. */
    static Call call(Backend b, Account me, Account peer) throws ApiError {
        Store s = b.store();
        if (!Relations.of(s).areFriends(me.uid, peer.uid)) throw new ApiError(SocialEndpoints.NOT_CONTACT);
        Calls calls = Calls.of(b);
        synchronized (calls) {
            calls.endAll(me.uid, "hung up by " + me.uid); // the app calls only when it is idle
            if (peer.sessionKey == null || s.banRemaining(peer) > 0) return null;
            if (calls.live(peer.uid) != null) throw new ApiError(20096);
            Call c = calls.start(me.uid, peer.uid);
            SafeChatEndpoints.opened(s, me.uid, peer.uid);
            // the invitation goes to the callee as an IM command message (type 21, ts in seconds)
            calls.message(c, "command", "name", "call", "{\"type\":21,\"ts\":" + c.startedAt / 1000 + "}");
            return c;
        }
    }

    static Call answer(Backend b, Account me, Account caller) throws ApiError {
        Calls calls = Calls.of(b);
        synchronized (calls) {
            Call c = calls.ringing(caller.uid, me.uid);
            if (c == null) throw new ApiError(20095);
            calls.endAll(me.uid, "hung up by " + me.uid, c);
            calls.talk(c);
            SafeChatEndpoints.opened(b.store(), me.uid, caller.uid);
            return c;
        }
    }

    static void refuse(Backend b, Account me, Account caller) {
        Calls calls = Calls.of(b);
        synchronized (calls) {
            Call c = calls.ringing(caller.uid, me.uid);
            if (c != null) {
                calls.end(c, "refused");
            }
        }
    }
}
