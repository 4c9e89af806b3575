// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService friend/*, customize/*; ApiRequests.AccountApi/NoteApi; CvUserManager, ChatActivity,
// NotesViewModel, bean/Contact.kt); not the server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Contacts (matched friends, kept in {@link Relations}), their search, remarks (my display name
 * for a user) and private notes. A contact goes out as the app's Contact
 * ({@link #contact}); other groups that answer a Contact (do_like, get_user_list) can use it, and
 * {@link #remarkOf} for the remark in an AccountInfo for the viewer.
 *
 * <p>Codes: 20001 no such user, {@link #NOT_CONTACT} (stand-in's own) the user is not my contact,
 * 10001 a field missing or too long (remark &gt; 20 characters).
 */
final class SocialEndpoints {
    /** The stand-in's own code: the user is not one of my contacts (the app shows its generic text). */
    static final int NOT_CONTACT = 10020;
    /** ChatActivity's remark dialog: at most 20 characters. */
    static final int REMARK_MAX = 20;
    static final int NOTES_MAX = 1000;

    private SocialEndpoints() {
    }

    /** Remarks and notes of one server: viewer → (uid → text). */
    static final class State {
        private static final Map<Store, State> ALL = new WeakHashMap<>();
        private final Map<Integer, Map<Integer, String>> remarks = new HashMap<>();
        private final Map<Integer, Map<Integer, String>> notes = new HashMap<>();

        static synchronized State of(Store store) {
            return ALL.computeIfAbsent(store, s -> new State());
        }

        synchronized String remark(int viewer, int uid) {
            Map<Integer, String> r = remarks.get(viewer);
            return r == null ? null : r.get(uid);
        }

        /** An empty or null remark removes it (the nickname shows again). */
        synchronized void setRemark(int viewer, int uid, String remark) {
            if (remark == null || remark.isEmpty()) {
                Map<Integer, String> r = remarks.get(viewer);
                if (r != null) r.remove(uid);
            } else {
                remarks.computeIfAbsent(viewer, k -> new HashMap<>()).put(uid, remark);
            }
        }

        synchronized String notes(int viewer, int uid) {
            Map<Integer, String> r = notes.get(viewer);
            return r == null ? null : r.get(uid);
        }

        synchronized void setNotes(int viewer, int uid, String text) {
            notes.computeIfAbsent(viewer, k -> new HashMap<>()).put(uid, text == null ? "" : text);
        }
    }

    /** viewer's remark for uid, or null (AccountInfo.remark / Contact.remark as the viewer sees it). */
    static String remarkOf(Store store, int viewer, int uid) {
        return State.of(store).remark(viewer, uid);
    }

    /**
     * other as viewer's Contact (bean/Contact.kt): nickname/icon/born as strings (never null),
     * pair_ts/chat_ts in seconds, is_friend, viewer's remark, chat_mode = the pair's safe-mode level.
     */
    static JsonObject contact(Store store, int viewer, Account other) {
        Relations rel = Relations.of(store);
        JsonObject c = new JsonObject();
        c.addProperty("uid", other.uid);
        c.addProperty("nickname", other.nickname == null ? "" : other.nickname);
        c.addProperty("icon", other.icon == null ? "" : other.icon);
        c.addProperty("pair_ts", rel.pairTime(viewer, other.uid));
        c.addProperty("chat_ts", rel.chatTime(viewer, other.uid));
        c.addProperty("is_friend", rel.areFriends(viewer, other.uid));
        c.addProperty("sex", other.sex);
        c.addProperty("born", other.born == null ? "" : other.born);
        c.addProperty("remark", remarkOf(store, viewer, other.uid));
        c.addProperty("chat_mode", SafeChatEndpoints.levelOf(store, viewer, other.uid));
        return c;
    }

    /** An existing account other than me, by a uid field; 20001 otherwise. */
    static Account other(Request req, Account me, String field) throws ApiError {
        int uid = req.intField(field);
        Account a = req.store().account(uid);
        if (a == null || uid == me.uid) throw new ApiError(20001);
        return a;
    }

    static void register(Backend b) {
        Store s = b.store();

        // friend_list(offset, limit): my matched contacts, latest match first, one page.
        b.on("friend/friend_list", req -> {
            Account me = req.user();
            int offset = Math.max(0, req.intField("offset", 0));
            int limit = req.intField("limit", 10);
            if (limit <= 0) limit = 10;
            List<Integer> all = Relations.of(s).friendsOf(me.uid);
            JsonArray list = new JsonArray();
            for (int i = offset; i < all.size() && i < offset + limit; i++) {
                Account a = s.account(all.get(i));
                if (a != null) list.add(contact(s, me.uid, a));
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", offset + limit < all.size());
            return data;
        });

        // search(keyword): my contacts whose remark or nickname contains the keyword, or whose
        // display id / uid starts with it.
        b.on("friend/search", req -> {
            Account me = req.user();
            String kw = req.field("keyword");
            kw = kw == null ? "" : kw.trim().toLowerCase(Locale.ROOT);
            JsonArray list = new JsonArray();
            if (!kw.isEmpty()) {
                for (int uid : Relations.of(s).friendsOf(me.uid)) {
                    Account a = s.account(uid);
                    if (a != null && matches(a, remarkOf(s, me.uid, uid), kw)) list.add(contact(s, me.uid, a));
                }
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", false);
            return data;
        });

        // delete(friend_uid): ends the match both ways (and the pair's safe mode). Deleting
        // someone who is no longer a contact succeeds too, so the app can drop its stale entry.
        b.on("friend/delete", req -> {
            Account me = req.user();
            Account a = other(req, me, "friend_uid");
            unfriend(s, me, a);
            return null;
        });

        // remark_update(to_uid, remark): my display name for the user; empty clears it.
        b.on("customize/remark_update", req -> {
            Account me = req.user();
            Account a = other(req, me, "to_uid");
            String remark = req.field("remark");
            remark = remark == null ? "" : remark.trim();
            if (remark.codePointCount(0, remark.length()) > REMARK_MAX) throw ApiError.badParam("remark");
            State.of(s).setRemark(me.uid, a.uid, remark);
            return null;
        });

        // notes_get(to_uid): {"notes": text or null}.
        b.on("customize/notes_get", req -> {
            Account me = req.user();
            Account a = other(req, me, "to_uid");
            JsonObject data = new JsonObject();
            data.addProperty("notes", State.of(s).notes(me.uid, a.uid));
            return data;
        });

        // notes_update(to_uid, notes): replaces my notes about the user.
        b.on("customize/notes_update", req -> {
            Account me = req.user();
            Account a = other(req, me, "to_uid");
            String notes = req.field("notes");
            if (notes != null && notes.length() > NOTES_MAX) throw ApiError.badParam("notes");
            State.of(s).setNotes(me.uid, a.uid, notes);
            return null;
        });

        b.command("unfriend", "unfriend FROM TO  FROM deletes contact TO (friend/delete as FROM)", args -> {
            Account from = b.accountArg(args[1]);
            Account to = b.accountArg(args[2]);
            return unfriend(s, from, to) ? "uid " + from.uid + " and " + to.uid + " are no longer contacts"
                    : "uid " + from.uid + " and " + to.uid + " were not contacts";
        });
        b.command("remarks", "remarks UID  UID's remarks and notes", args -> {
            Account a = b.accountArg(args[1]);
            State st = State.of(s);
            StringBuilder sb = new StringBuilder();
            for (Account o : s.accounts()) {
                String r = st.remark(a.uid, o.uid), n = st.notes(a.uid, o.uid);
                if (r != null || n != null) {
                    sb.append(o.uid).append(": remark=").append(r).append(" notes=").append(n).append('\n');
                }
            }
            return sb.length() == 0 ? "no remarks or notes" : sb.toString().trim();
        });
    }

    /** Ends the contact both ways and the pair's safe mode; false if they were not contacts. */
    static boolean unfriend(Store s, Account a, Account other) {
        boolean was = Relations.of(s).removeFriend(a.uid, other.uid);
        SafeChatEndpoints.State.of(s).setLevel(a.uid, other.uid, 0);
        return was;
    }

    private static boolean matches(Account a, String remark, String kw) {
        return contains(remark, kw) || contains(a.nickname, kw)
                || String.valueOf(a.displayUid).startsWith(kw) || String.valueOf(a.uid).equals(kw);
    }

    private static boolean contains(String text, String kw) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(kw);
    }
}
