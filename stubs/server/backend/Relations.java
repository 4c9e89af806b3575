// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Who relates to whom, for one server (one {@link Store}): swipes and likes (set/do_like,
 * set/do_my_like), friends = matched contacts (a like both ways; friend/* endpoints), stars
 * (follow/add_star, is_star) and the "who likes me" seen marks (set/watch_like_list).
 * Get it with {@link #of(Store)} / {@link #of(Request)}. Every method is synchronized. Times are
 * the Store's clock in epoch seconds (the app's pair_ts/chat_ts unit).
 */
public class Relations {

    private static final Map<Store, Relations> ALL = new WeakHashMap<>();

    /** The relations of that server's state. */
    public static synchronized Relations of(Store store) {
        return ALL.computeIfAbsent(store, Relations::new);
    }

    public static Relations of(Request req) {
        return of(req.store());
    }

    private final Store store;
    /** from → (to → true for a like, false for a pass), in swipe order. */
    private final Map<Integer, Map<Integer, Boolean>> swipes = new HashMap<>();
    /** from → (to → like time, s). */
    private final Map<Integer, Map<Integer, Long>> likes = new HashMap<>();
    /** to → likers whose like "to" has seen (is_watch / no longer is_new). */
    private final Map<Integer, Map<Integer, Boolean>> watched = new HashMap<>();
    /** uid → (friend → pair time, s). */
    private final Map<Integer, Map<Integer, Long>> friends = new HashMap<>();
    /** uid → (starred uid → time, s). */
    private final Map<Integer, Map<Integer, Long>> stars = new HashMap<>();
    /** uid → (other → last chat time, s). */
    private final Map<Integer, Map<Integer, Long>> chats = new HashMap<>();

    private Relations(Store store) {
        this.store = store;
    }

    /** The Store's clock in seconds. */
    public long nowSeconds() {
        return store.now() / 1000;
    }

    private static <V> Map<Integer, V> row(Map<Integer, Map<Integer, V>> m, int uid) {
        return m.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    private static <V> V cell(Map<Integer, Map<Integer, V>> m, int a, int b) {
        Map<Integer, V> r = m.get(a);
        return r == null ? null : r.get(b);
    }

    // ---- swipes and likes ----

    /** Records a's swipe on b: a like (is_like true) or a pass. A pass takes back an earlier like. */
    public synchronized void swipe(int a, int b, boolean like) {
        row(swipes, a).put(b, like);
        if (like) {
            row(likes, a).putIfAbsent(b, nowSeconds());
        } else {
            Map<Integer, Long> r = likes.get(a);
            if (r != null) r.remove(b);
        }
    }

    /** a has swiped b (either way). */
    public synchronized boolean swiped(int a, int b) {
        return cell(swipes, a, b) != null;
    }

    /** Everyone a has swiped, either way. */
    public synchronized List<Integer> swipedBy(int a) {
        Map<Integer, Boolean> r = swipes.get(a);
        return r == null ? new ArrayList<>() : new ArrayList<>(r.keySet());
    }

    /** How many likes a has given since the time (s). */
    public synchronized int likesGivenSince(int a, long sinceSeconds) {
        Map<Integer, Long> r = likes.get(a);
        int n = 0;
        if (r != null) for (long t : r.values()) if (t >= sinceSeconds) n++;
        return n;
    }

    /** a likes b. */
    public synchronized boolean likes(int a, int b) {
        return cell(likes, a, b) != null;
    }

    /** When a liked b (s), 0 if not. */
    public synchronized long likeTime(int a, int b) {
        Long t = cell(likes, a, b);
        return t == null ? 0 : t;
    }

    /** Everyone who likes b, latest like first. */
    public synchronized List<Integer> likersOf(int b) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, Long>> e : likes.entrySet()) {
            if (e.getValue().containsKey(b)) out.add(e.getKey());
        }
        out.sort((x, y) -> Long.compare(likeTime(y, b), likeTime(x, b)));
        return out;
    }

    /** Everyone a likes. */
    public synchronized List<Integer> likedBy(int a) {
        Map<Integer, Long> r = likes.get(a);
        return r == null ? new ArrayList<>() : new ArrayList<>(r.keySet());
    }

    /** b has seen a's like (set/watch_like_list). */
    public synchronized void markWatched(int b, int liker) {
        row(watched, b).put(liker, true);
    }

    public synchronized boolean watched(int b, int liker) {
        return cell(watched, b, liker) != null;
    }

    // ---- friends (matched contacts) ----

    public synchronized boolean areFriends(int a, int b) {
        return cell(friends, a, b) != null;
    }

    /** a's friends, latest match first. */
    public synchronized List<Integer> friendsOf(int a) {
        Map<Integer, Long> r = friends.get(a);
        if (r == null) return new ArrayList<>();
        List<Integer> out = new ArrayList<>(r.keySet());
        out.sort((x, y) -> Long.compare(r.get(y), r.get(x)));
        return out;
    }

    /** Makes a and b friends (both ways) now; false if they already were. */
    public synchronized boolean addFriend(int a, int b) {
        if (a == b || areFriends(a, b)) return false;
        long now = nowSeconds();
        row(friends, a).put(b, now);
        row(friends, b).put(a, now);
        return true;
    }

    /**
     * Ends the friendship both ways (friend/delete) and the likes between them, so they do not
     * match again by themselves; false if they were not friends.
     */
    public synchronized boolean removeFriend(int a, int b) {
        boolean was = areFriends(a, b);
        Map<Integer, Long> r = friends.get(a);
        if (r != null) r.remove(b);
        r = friends.get(b);
        if (r != null) r.remove(a);
        r = likes.get(a);
        if (r != null) r.remove(b);
        r = likes.get(b);
        if (r != null) r.remove(a);
        return was;
    }

    /** When a and b matched (s), 0 if they are not friends. */
    public synchronized long pairTime(int a, int b) {
        Long t = cell(friends, a, b);
        return t == null ? 0 : t;
    }

    // ---- last chat time (Contact.chat_ts) ----

    /** Records a chat between a and b now (both ways). */
    public synchronized void touchChat(int a, int b) {
        long now = nowSeconds();
        row(chats, a).put(b, now);
        row(chats, b).put(a, now);
    }

    /** Last chat time between a and b (s), 0 if none. */
    public synchronized long chatTime(int a, int b) {
        Long t = cell(chats, a, b);
        return t == null ? 0 : t;
    }

    // ---- stars (follow/add_star, follow/delete_star; is_star) ----

    public synchronized void star(int a, int b) {
        row(stars, a).putIfAbsent(b, nowSeconds());
    }

    public synchronized void unstar(int a, int b) {
        Map<Integer, Long> r = stars.get(a);
        if (r != null) r.remove(b);
    }

    /** a has starred b. */
    public synchronized boolean starred(int a, int b) {
        return cell(stars, a, b) != null;
    }

    public synchronized List<Integer> starsOf(int a) {
        Map<Integer, Long> r = stars.get(a);
        return r == null ? new ArrayList<>() : new ArrayList<>(r.keySet());
    }

    /** Forgets everything about uid (e.g. a deleted account). */
    public synchronized void forget(int uid) {
        for (Map<Integer, Map<Integer, Boolean>> m : List.of(swipes, watched)) {
            m.remove(uid);
            for (Map<Integer, Boolean> r : m.values()) r.remove(uid);
        }
        for (Map<Integer, Map<Integer, Long>> m : List.of(likes, friends, stars, chats)) {
            m.remove(uid);
            for (Map<Integer, Long> r : m.values()) r.remove(uid);
        }
    }

    /** Counts for the console. */
    public synchronized Map<String, Integer> counts(int uid) {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("friends", friendsOf(uid).size());
        m.put("likes_given", likedBy(uid).size());
        m.put("likers", likersOf(uid).size());
        m.put("swiped", swipedBy(uid).size());
        m.put("stars", starsOf(uid).size());
        return Collections.unmodifiableMap(m);
    }
}
