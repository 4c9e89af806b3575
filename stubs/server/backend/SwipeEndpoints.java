// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService set/*, follow/*, tips/get; ApiRequests.ContactApi, NoteApi.toggleFollow,
// LoginApi.fetchTips; VoiceFragment, account/ui/VoiceCardFragment, LikemeFragment, VoiceManager,
// CvUserManager); not the server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Swiping voice cards, likes, "who likes me", the two switches, stars and the tips texts.
 *
 * <p>Rules, from the server's state (limits in content.json "settings"):
 * <ul>
 * <li>set/recommend serves other users' first voice cards that I have not swiped, are not my
 * friends and not in the request's uid list: the other sex when both are known, only accounts
 * that finished setup, are not shut out, not under or failed review (audit 1/3: "hidden until
 * it passes review") and have voice matching (switch 1) on. Users who already like me come first,
 * then the newest cards. My switch 1 off: an empty list ("Voice matching is turned off"). Swipes
 * today ≥ swipes_per_day: 20086, message = seconds until tomorrow.</li>
 * <li>During setup (new_step "slide", the onboarding "virtual_like" page) swipes are virtual:
 * they are remembered only to serve other cards, and make no likes. 10 swipes or 3 likes end the
 * page (as VoiceCardFragment does), and so does running out of cards: new_step becomes "verify".</li>
 * <li>A real like (set/do_like is_like=true; set/check_do_like asks the same without a target):
 * 20114 (20120 from check_do_like) my profile is under review (audit 1); 20130 voice matching
 * restricted for me (console "restrict") until I am verified; 20110 the target accepts likes only
 * from verified users (its switch 2) and I am not verified; 20119 no voice card and likes today ≥
 * likes_without_voice; 20111 not verified and likes today ≥ likes_unverified; 20112 likes today
 * ≥ likes_per_day. Passes are never refused.</li>
 * <li>A like both ways is a match: both become friends ({@link Relations}); the answer carries
 * the other user as a Contact. A like that reaches someone's "who likes me" list pushes hall
 * message 1039 {"num", "icon"} to them.</li>
 * <li>"Who likes me" = likers I have not answered and am not friends with (only verified ones
 * while my switch 2 is on); set/watch_like_list marks them seen (is_new false, no red dot).</li>
 * <li>Switches: 1 = voice matching (default on; opening it: 20114 under review, 20110 restricted
 * and not verified), 2 = likes only from verified users (default off; opening it: 20111 not
 * verified).</li>
 * </ul>
 */
final class SwipeEndpoints {
    private SwipeEndpoints() {
    }

    static final int SWITCH_MATCHING = 1;
    static final int SWITCH_REAL_LIKES = 2;

    /** Per-user swipe state of one server. */
    private static final class State {
        final Map<Integer, boolean[]> switches = new HashMap<>();
        final Set<Integer> restricted = new HashSet<>();
        /** uid → the day (local date) the counters below belong to. */
        final Map<Integer, LocalDate> day = new HashMap<>();
        final Map<Integer, Integer> likesToday = new HashMap<>();
        final Map<Integer, Integer> swipesToday = new HashMap<>();
        /** Onboarding (virtual) swipes: uid → cards seen, and the count of right swipes. */
        final Map<Integer, Set<Integer>> slideSeen = new HashMap<>();
        final Map<Integer, Integer> slideLikes = new HashMap<>();
    }

    private static final Map<Store, State> ALL = new WeakHashMap<>();

    private static synchronized State state(Store s) {
        return ALL.computeIfAbsent(s, k -> new State());
    }

    // ---- for other groups ----

    /** Switch 1 (voice matching) or 2 (likes only from verified users) of the user. */
    static boolean switchOpen(Store s, int uid, int index) {
        State st = state(s);
        synchronized (st) {
            boolean[] sw = st.switches.get(uid);
            return sw == null ? index == SWITCH_MATCHING : sw[index - 1];
        }
    }

    /** The app's AccountInfo/VoiceData isAuthenticated(): men need is_real, others is_real or is_person. */
    static boolean verified(Account a) {
        return a.sex == 1 ? a.isReal : a.isReal || a.isPerson;
    }

    /** Likers of b still waiting for b's answer, latest first. */
    static List<Account> pendingLikers(Store s, int b) {
        Relations r = Relations.of(s);
        boolean realOnly = switchOpen(s, b, SWITCH_REAL_LIKES);
        List<Account> out = new ArrayList<>();
        for (int uid : r.likersOf(b)) {
            Account a = s.account(uid);
            if (a == null || r.swiped(b, uid) || r.areFriends(b, uid)) continue;
            if (realOnly && !verified(a)) continue;
            out.add(a);
        }
        return out;
    }

    // ---- endpoints ----

    static void register(Backend b) {
        Store s = b.store();
        Relations rel = Relations.of(s);
        State st = state(s);

        // set/recommend(limit, uid = served already, recommend_uid = served but not swiped).
        b.on("set/recommend", req -> {
            Account me = req.user();
            int limit = Math.max(1, req.intField("limit", 1));
            Set<Integer> exclude = new HashSet<>();
            for (String v : req.fields("uid")) {
                try {
                    exclude.add(Integer.parseInt(v.trim()));
                } catch (NumberFormatException ignore) {
                }
            }
            boolean slide = !me.isSetUp();
            JsonArray list = new JsonArray();
            JsonObject data = new JsonObject();
            data.add("list", list);
            if (!slide) {
                if (!switchOpen(s, me.uid, SWITCH_MATCHING)) return data;
                int perDay = b.setting("swipes_per_day", 300);
                if (perDay > 0 && today(st, s, me.uid, st.swipesToday) >= perDay) {
                    throw new ApiError(20086, String.valueOf(secondsToTomorrow(s)));
                }
            }
            List<Account> picks = new ArrayList<>();
            Account first = s.account(req.intField("recommend_uid", 0));
            if (first != null && candidate(s, st, me, first, slide)) picks.add(first);
            List<Account> likers = new ArrayList<>();
            List<Account> others = new ArrayList<>();
            for (Account a : s.accounts()) {
                if (picks.contains(a) || exclude.contains(a.uid) || !candidate(s, st, me, a, slide)) continue;
                (rel.likes(a.uid, me.uid) ? likers : others).add(a);
            }
            others.sort((x, y) -> Long.compare(VoiceEndpoints.first(s, y.uid).createdAt, VoiceEndpoints.first(s, x.uid).createdAt));
            picks.addAll(likers);
            picks.addAll(others);
            for (Account a : picks) {
                if (list.size() >= limit) break;
                list.add(VoiceEndpoints.voiceData(s, a, VoiceEndpoints.first(s, a.uid)));
            }
            if (list.size() == 0 && Account.STEP_SLIDE.equals(me.newStep)) me.newStep = Account.STEP_VERIFY;
            return data;
        });

        // set/do_like(to_uid, is_like): a swipe on the swipe page (and the onboarding page).
        b.on("set/do_like", req -> {
            Account me = req.user();
            Account to = SocialEndpoints.other(req, me, "to_uid");
            boolean like = req.boolField("is_like");
            if (!me.isSetUp()) {
                slideSwipe(st, me, to.uid, like);
                return userData(null);
            }
            if (like) checkLike(b, st, me, to);
            return userData(swipe(b, st, me, to, like));
        });

        // set/check_do_like(): may I like now (asked after an earlier refusal)?
        b.on("set/check_do_like", req -> {
            Account me = req.user();
            if (me.isSetUp()) checkLike(b, st, me, null);
            return null;
        });

        // set/get_my_like_info(): the "who likes me" row / red dot.
        b.on("set/get_my_like_info", req -> {
            Account me = req.user();
            List<Account> pending = pendingLikers(s, me.uid);
            boolean red = false;
            for (Account a : pending) red |= !rel.watched(me.uid, a.uid);
            JsonObject data = new JsonObject();
            data.addProperty("has_red", red);
            data.addProperty("number", pending.size());
            data.addProperty("icon", pending.isEmpty() || pending.get(0).icon == null ? "" : pending.get(0).icon);
            return data;
        });

        // set/get_like_list2(limit, offset): who likes me, as VoiceData of their first cards.
        b.on("set/get_like_list2", req -> {
            Account me = req.user();
            int limit = req.intField("limit", 10);
            int offset = Math.max(0, req.intField("offset", 0));
            List<Account> pending = pendingLikers(s, me.uid);
            JsonArray list = new JsonArray();
            for (int i = offset; i < pending.size() && (limit <= 0 || list.size() < limit); i++) {
                Account a = pending.get(i);
                JsonObject v = VoiceEndpoints.voiceData(s, a, VoiceEndpoints.first(s, a.uid));
                boolean seen = rel.watched(me.uid, a.uid);
                v.addProperty("is_new", !seen);
                v.addProperty("is_watch", seen);
                list.add(v);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            return data;
        });

        // set/watch_like_list(uid...): the likers shown were seen.
        b.on("set/watch_like_list", req -> {
            Account me = req.user();
            for (String v : req.fields("uid")) {
                try {
                    int uid = Integer.parseInt(v.trim());
                    if (rel.likes(uid, me.uid)) rel.markWatched(me.uid, uid);
                } catch (NumberFormatException ignore) {
                }
            }
            return null;
        });

        // set/do_my_like(to_uid, is_like): an answer on the "who likes me" page.
        b.on("set/do_my_like", req -> {
            Account me = req.user();
            Account to = SocialEndpoints.other(req, me, "to_uid");
            boolean like = req.boolField("is_like");
            rel.markWatched(me.uid, to.uid);
            return userData(swipe(b, st, me, to, like));
        });

        // set/get_switch(): both switches.
        b.on("set/get_switch", req -> switches(s, req.user().uid));

        // set/set_switch2(index, is_open): answers the full list.
        b.on("set/set_switch2", req -> {
            Account me = req.user();
            int index = req.intField("index");
            if (index != SWITCH_MATCHING && index != SWITCH_REAL_LIKES) throw ApiError.badParam("index");
            boolean open = req.boolField("is_open");
            if (open && index == SWITCH_MATCHING) {
                if (me.audit == 1) throw new ApiError(20114);
                if (restricted(st, me)) throw new ApiError(20110);
            }
            if (open && index == SWITCH_REAL_LIKES && !verified(me)) throw new ApiError(20111);
            synchronized (st) {
                st.switches.computeIfAbsent(me.uid, k -> new boolean[]{true, false})[index - 1] = open;
            }
            return switches(s, me.uid);
        });

        // follow/add_star(follow_uid), follow/delete_star(follow_uid): ChatActivity's star menu.
        b.on("follow/add_star", req -> {
            Account me = req.user();
            rel.star(me.uid, SocialEndpoints.other(req, me, "follow_uid").uid);
            return null;
        });
        b.on("follow/delete_star", req -> {
            Account me = req.user();
            rel.unstar(me.uid, SocialEndpoints.other(req, me, "follow_uid").uid);
            return null;
        });

        // tips/get(key, language): content.json "tips" → key → language ("ug"/"chinese", else
        // "default"), or the key's own map of texts.
        b.on("tips/get", req -> {
            req.user();
            JsonObject tips = tips(b, req.requireField("key"), req.field("language"));
            JsonObject data = new JsonObject();
            data.add("tips_map", tips);
            return data;
        });

        b.command("restrict", "restrict UID on|off  restrict voice matching (likes answer 20130 until verified)", args -> {
            Account a = b.accountArg(args[1]);
            boolean on = !"off".equalsIgnoreCase(args[2]);
            synchronized (st) {
                if (on) st.restricted.add(a.uid);
                else st.restricted.remove(a.uid);
            }
            return "uid " + a.uid + (on ? " restricted" : " not restricted");
        });
        b.command("likes", "likes UID  a user's friends, likes given and pending likers", args -> {
            Account a = b.accountArg(args[1]);
            List<Integer> pending = new ArrayList<>();
            for (Account p : pendingLikers(s, a.uid)) pending.add(p.uid);
            return "uid " + a.uid + " " + rel.counts(a.uid) + " friends=" + rel.friendsOf(a.uid)
                    + " likes=" + rel.likedBy(a.uid) + " pending=" + pending
                    + " switches=" + switchOpen(s, a.uid, 1) + "/" + switchOpen(s, a.uid, 2)
                    + " today=" + today(st, s, a.uid, st.likesToday) + " likes, " + today(st, s, a.uid, st.swipesToday) + " swipes";
        });
        b.command("like", "like FROM TO  make FROM like TO (as a right swipe, no limits)", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            if (from.uid == to.uid) return "a user can't like themselves";
            JsonObject match = swipe(b, st, from, to, true);
            return "uid " + from.uid + " likes " + to.uid + (match != null ? ": match" : "");
        });
    }

    // ---- rules ----

    /** Whether a's first card may be served to me. */
    private static boolean candidate(Store s, State st, Account me, Account a, boolean slide) {
        if (a.uid == me.uid || !a.isSetUp() || a.audit == 1 || a.audit == 3) return false;
        if (me.sex != 0 && a.sex != 0 && me.sex == a.sex) return false;
        if (s.banRemaining(a) > 0 || !switchOpen(s, a.uid, SWITCH_MATCHING)) return false;
        if (VoiceEndpoints.first(s, a.uid) == null) return false;
        if (slide) {
            synchronized (st) {
                Set<Integer> seen = st.slideSeen.get(me.uid);
                return seen == null || !seen.contains(a.uid);
            }
        }
        Relations r = Relations.of(s);
        return !r.swiped(me.uid, a.uid) && !r.areFriends(me.uid, a.uid);
    }

    private static boolean restricted(State st, Account a) {
        synchronized (st) {
            return st.restricted.contains(a.uid) && !verified(a);
        }
    }

    /** Throws the code that refuses a like from me (to = null: no particular target). */
    private static void checkLike(Backend b, State st, Account me, Account to) throws ApiError {
        Store s = b.store();
        if (me.audit == 1) throw new ApiError(to == null ? 20120 : 20114);
        if (restricted(st, me)) throw new ApiError(20130);
        boolean real = verified(me);
        if (to != null && !real && switchOpen(s, to.uid, SWITCH_REAL_LIKES)) throw new ApiError(20110);
        int likes = today(st, s, me.uid, st.likesToday);
        int withoutVoice = b.setting("likes_without_voice", 15);
        if (VoiceEndpoints.first(s, me.uid) == null && likes >= withoutVoice) throw new ApiError(20119);
        if (!real && likes >= b.setting("likes_unverified", 80)) throw new ApiError(20111);
        int perDay = b.setting("likes_per_day", 200);
        if (perDay > 0 && likes >= perDay) throw new ApiError(20112);
    }

    /**
     * Records a real swipe; a like that is answered by the other user's like makes them friends
     * and returns the other user as my Contact (else null). A like that lands in the other user's
     * "who likes me" list pushes 1039 to them.
     */
    private static JsonObject swipe(Backend b, State st, Account me, Account to, boolean like) {
        Store s = b.store();
        Relations r = Relations.of(s);
        if (!like && r.areFriends(me.uid, to.uid)) return null; // a pass can't undo a match
        boolean wasPending = pendingLikers(s, to.uid).contains(me);
        boolean already = r.likes(me.uid, to.uid);
        r.swipe(me.uid, to.uid, like);
        count(st, s, me.uid, st.swipesToday);
        if (like && !already) count(st, s, me.uid, st.likesToday);
        to.likeCount = r.likersOf(to.uid).size();
        me.likeCount = r.likersOf(me.uid).size();
        if (!like) return null;
        if (r.likes(to.uid, me.uid)) {
            r.addFriend(me.uid, to.uid);
            return SocialEndpoints.contact(s, me.uid, to);
        }
        List<Account> pending = pendingLikers(s, to.uid);
        if (!wasPending && pending.contains(me)) {
            JsonObject push = new JsonObject();
            push.addProperty("num", pending.size());
            push.addProperty("icon", pending.get(0).icon == null ? "" : pending.get(0).icon);
            b.hall().push(to.uid, HallSocket.MSG_LIKE_ME, push);
        }
        return null;
    }

    /** An onboarding swipe: remembered for serving other cards; ends the page after 10 or 3 likes. */
    private static void slideSwipe(State st, Account me, int to, boolean like) {
        int seen;
        int likes;
        synchronized (st) {
            Set<Integer> set = st.slideSeen.computeIfAbsent(me.uid, k -> new HashSet<>());
            set.add(to);
            seen = set.size();
            likes = st.slideLikes.merge(me.uid, like ? 1 : 0, Integer::sum);
        }
        if ((seen >= 10 || likes >= 3) && Account.STEP_SLIDE.equals(me.newStep)) me.newStep = Account.STEP_VERIFY;
    }

    private static JsonObject userData(JsonObject contact) {
        JsonObject data = new JsonObject();
        data.add("user", contact == null ? JsonNull.INSTANCE : contact);
        return data;
    }

    private static JsonObject switches(Store s, int uid) {
        JsonArray list = new JsonArray();
        for (int i = SWITCH_MATCHING; i <= SWITCH_REAL_LIKES; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("index", i);
            o.addProperty("is_open", switchOpen(s, uid, i));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return data;
    }

    private static JsonObject tips(Backend b, String key, String language) {
        JsonObject out = new JsonObject();
        JsonElement e = b.content("tips").get(key);
        if (e == null || !e.isJsonObject()) return out;
        JsonObject byLang = e.getAsJsonObject();
        JsonElement texts = language != null && byLang.has(language) ? byLang.get(language) : byLang.get("default");
        JsonObject map = texts != null && texts.isJsonObject() ? texts.getAsJsonObject() : byLang;
        for (Map.Entry<String, JsonElement> t : map.entrySet()) {
            if (t.getValue().isJsonPrimitive()) out.addProperty(t.getKey(), t.getValue().getAsString());
        }
        return out;
    }

    // ---- daily counters (local days of the Store clock) ----

    private static int today(State st, Store s, int uid, Map<Integer, Integer> counter) {
        synchronized (st) {
            rollDay(st, s, uid);
            return counter.getOrDefault(uid, 0);
        }
    }

    private static void count(State st, Store s, int uid, Map<Integer, Integer> counter) {
        synchronized (st) {
            rollDay(st, s, uid);
            counter.merge(uid, 1, Integer::sum);
        }
    }

    private static void rollDay(State st, Store s, int uid) {
        LocalDate now = Instant.ofEpochMilli(s.now()).atZone(ZoneId.systemDefault()).toLocalDate();
        if (!now.equals(st.day.get(uid))) {
            st.day.put(uid, now);
            st.likesToday.remove(uid);
            st.swipesToday.remove(uid);
        }
    }

    private static long secondsToTomorrow(Store s) {
        long now = s.now();
        long next = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return Math.max(1, (next - now + 999) / 1000);
    }
}
