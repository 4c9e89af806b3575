// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService tag/*, ApiRequests.StatusApi, ImpressionActivity, PersonalHomeActivity; TagInfo,
// TagLists, ImpressTag); not the server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Impression tags: each account gives another at most one impression, a tag of the "good" (type
 * 1) or "bad" (type 2) list of content.json impression_tags ({"tag", "color"}); tag/add gives
 * the first one, tag/update replaces it. Impressions go between accounts of opposite sex (the app
 * lets women tag men); {@link #canTag} is user_sub_info.can_tag as PersonalHomeActivity reads it
 * (3 opens the impression page, 2 "You can't give an impression now").
 * Answers are TagLists {"good_list", "bad_list", "my_tag"}. Codes: 20109 the impression can't be
 * given or changed (not allowed, already given for tag/add, none to replace for tag/update),
 * 10001 unknown tag or type, 20001 no such user.
 */
final class TagEndpoints {
    private TagEndpoints() {
    }

    /** The app's own tag palette (ImpressionActivity.TAG_COLORS) for tags without a colour. */
    private static final int[] PALETTE = {0x4570ff, 0xd8c9, 0x26a5ff, 0xffac33, 0xd8c9, 0xae31e, 0x9b0ae3, 0xff33ba};

    static void register(Backend b) {
        Store s = b.store();
        Profiles ps = Profiles.of(s);

        // my_all_tag: the impressions others gave me (only tags given at least once).
        b.on("tag/my_all_tag", req -> {
            Account me = req.user();
            synchronized (ps) {
                return lists(b, ps, me, null);
            }
        });

        // tag_info(to_uid): the impression lists for that account (every tag, with its count) and
        // the one I gave it (my_tag).
        b.on("tag/tag_info", req -> {
            Account me = req.user();
            Account u = target(req);
            synchronized (ps) {
                return lists(b, ps, u, me);
            }
        });

        // add(to_uid, tag, type): my first impression of to_uid.
        b.on("tag/add", req -> give(b, ps, req, false));

        // update(to_uid, tag, type): replaces my impression of to_uid.
        b.on("tag/update", req -> give(b, ps, req, true));
    }

    private static Account target(Request req) throws ApiError {
        Account u = req.store().account(req.intField("to_uid"));
        if (u == null) throw new ApiError(20001);
        return u;
    }

    private static JsonObject give(Backend b, Profiles ps, Request req, boolean replace) throws ApiError {
        Account me = req.user();
        Account u = target(req);
        if (u.uid == me.uid || canTag(me, u) != 3) throw new ApiError(20109);
        int type = req.intField("type");
        String tag = ProfileEndpoints.trim(req.requireField("tag"));
        if ((type != 1 && type != 2) || configured(b, type, tag) == null) throw ApiError.badParam("tag");
        synchronized (ps) {
            Profiles.Profile p = ps.get(u.uid);
            boolean given = p.impressions.containsKey(me.uid);
            if (given != replace) throw new ApiError(20109);
            p.impressions.put(me.uid, new Profiles.Impression(tag, type, b.store().now()));
            return lists(b, ps, u, me);
        }
    }

    /**
     * user_sub_info.can_tag of u for me: 3 = the impression page opens (my own page, or an
     * account of the other sex), 2 = can't give one.
     */
    static int canTag(Account me, Account u) {
        if (me.uid == u.uid) return 3;
        return me.sex != 0 && u.sex != 0 && me.sex != u.sex ? 3 : 2;
    }

    /**
     * TagLists of u: for its owner (viewer null) the tags given at least once, for a viewer every
     * configured tag; most given first; my_tag = the viewer's impression. Under the Profiles lock.
     */
    static JsonObject lists(Backend b, Profiles ps, Account u, Account viewer) {
        Profiles.Profile p = ps.get(u.uid);
        JsonObject data = new JsonObject();
        data.add("good_list", list(b, p, 1, viewer == null));
        data.add("bad_list", list(b, p, 2, viewer == null));
        Profiles.Impression mine = viewer == null ? null : p.impressions.get(viewer.uid);
        data.add("my_tag", mine == null ? null : tagInfo(b, mine.tag, mine.type, counts(p, mine.type).getOrDefault(mine.tag, 0)));
        return data;
    }

    private static JsonArray list(Backend b, Profiles.Profile p, int type, boolean givenOnly) {
        Map<String, Integer> counts = counts(p, type);
        List<String> tags = new ArrayList<>();
        for (JsonElement e : configuredTags(b, type)) tags.add(e.getAsJsonObject().get("tag").getAsString());
        for (String t : counts.keySet()) if (!tags.contains(t)) tags.add(t);
        if (givenOnly) tags.removeIf(t -> counts.getOrDefault(t, 0) == 0);
        tags.sort((x, y) -> Integer.compare(counts.getOrDefault(y, 0), counts.getOrDefault(x, 0))); // stable
        JsonArray out = new JsonArray();
        for (String t : tags) out.add(tagInfo(b, t, type, counts.getOrDefault(t, 0)));
        return out;
    }

    private static Map<String, Integer> counts(Profiles.Profile p, int type) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Profiles.Impression i : p.impressions.values()) {
            if (i.type == type) counts.merge(i.tag, 1, Integer::sum);
        }
        return counts;
    }

    /** TagInfo {type, count, tag, is_customize (not a configured tag), color}. */
    private static JsonObject tagInfo(Backend b, String tag, int type, int count) {
        JsonObject conf = configured(b, type, tag);
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("count", count);
        o.addProperty("tag", tag);
        o.addProperty("is_customize", conf == null);
        o.addProperty("color", conf != null && conf.has("color") ? conf.get("color").getAsInt() : paletteColor(tag));
        return o;
    }

    /** user_sub_info.list: [{tag, count}] of the (at most 10) most given impressions. */
    static JsonArray impressTags(Backend b, Profiles.Profile p) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Profiles.Impression i : p.impressions.values()) counts.merge(i.tag, 1, Integer::sum);
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((x, y) -> Integer.compare(y.getValue(), x.getValue()));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Integer> e : entries) {
            if (out.size() >= 10) break;
            JsonObject o = new JsonObject();
            o.addProperty("tag", e.getKey());
            o.addProperty("count", e.getValue());
            out.add(o);
        }
        return out;
    }

    private static JsonArray configuredTags(Backend b, int type) {
        return ProfileEndpoints.array(b.content("impression_tags").get(type == 1 ? "good" : "bad"));
    }

    private static JsonObject configured(Backend b, int type, String tag) {
        for (JsonElement e : configuredTags(b, type)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("tag").getAsString().equals(tag)) return o;
        }
        return null;
    }

    /** The app's own colour choice (ImpressionActivity.computeColor). */
    private static int paletteColor(String tag) {
        int index = 0;
        for (int i = 0; i < tag.length(); i++) {
            index += tag.charAt(i) & 0xFF;
            index %= PALETTE.length;
        }
        return PALETTE[index];
    }
}
