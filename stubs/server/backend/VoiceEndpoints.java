// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService voice/*, ApiRequests.ContactApi fetchRecord/fetchVoiceList/updateContactGroups,
// UserApi.fetchUserVoices, RecordManager, HistoryVoicesActivity, PersonalHomeActivity); not the
// server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Voice cards: a user's recorded voices (url from user/upload_audio, length in seconds), kept in
 * the user's own order (the first one is the card others swipe). voice/add is rate-limited:
 * at most content.json settings.voice_add_per_day cards in any 24 hours (0 = no limit), else 20086 with the
 * seconds until the next one may be added as the message (RecordManager → showRemainingTime).
 * Other groups read the cards through {@link #cards}, {@link #count}, {@link #hasAdded} and
 * {@link #voiceData}.
 */
final class VoiceEndpoints {
    private VoiceEndpoints() {
    }

    /** One voice card. */
    static final class Card {
        final int vid;
        final int uid;
        final String url;
        final int seconds;
        final String bg;
        final int gate;
        final long createdAt; // epoch ms, Store clock

        Card(int vid, int uid, String url, int seconds, String bg, int gate, long createdAt) {
            this.vid = vid;
            this.uid = uid;
            this.url = url;
            this.seconds = seconds;
            this.bg = bg;
            this.gate = gate;
            this.createdAt = createdAt;
        }
    }

    /** The cards of one server. */
    private static final class Cards {
        final Map<Integer, List<Card>> byUid = new HashMap<>();
        /** uid → times (ms) of every voice/add, for the rate limit; never shrinks on delete. */
        final Map<Integer, List<Long>> added = new HashMap<>();
        int nextVid = 1;
    }

    private static final Map<Store, Cards> ALL = new WeakHashMap<>();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final long DAY_MS = 24L * 3600 * 1000;

    private static synchronized Cards state(Store s) {
        return ALL.computeIfAbsent(s, k -> new Cards());
    }

    // ---- for other groups ----

    /** The user's cards in their order (a copy). */
    static List<Card> cards(Store s, int uid) {
        Cards c = state(s);
        synchronized (c) {
            List<Card> l = c.byUid.get(uid);
            return l == null ? new ArrayList<>() : new ArrayList<>(l);
        }
    }

    /** How many cards the user has (user_sub_info.voice_count). */
    static int count(Store s, int uid) {
        return cards(s, uid).size();
    }

    /** The user has ever added a card (task_info.voice_add). */
    static boolean hasAdded(Store s, int uid) {
        Cards c = state(s);
        synchronized (c) {
            List<Long> l = c.added.get(uid);
            return l != null && !l.isEmpty();
        }
    }

    /** The user's first card, or null. */
    static Card first(Store s, int uid) {
        List<Card> l = cards(s, uid);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * A card as the app's VoiceData (bean/VoiceData.java) with its owner's profile; nickname and
     * icon are never null (LikemeFragment trims the nickname). card may be null (owner only).
     */
    static JsonObject voiceData(Store s, Account owner, Card card) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", owner.uid);
        o.addProperty("vid", card == null ? 0 : card.vid);
        o.addProperty("voice_url", card == null ? "" : card.url);
        o.addProperty("voice_time", card == null ? 0 : card.seconds);
        o.addProperty("nickname", owner.nickname == null ? "" : owner.nickname);
        o.addProperty("icon", owner.icon == null ? "" : owner.icon);
        o.addProperty("photo", photoOf(s, owner));
        o.addProperty("sex", owner.sex);
        o.addProperty("born", owner.born == null ? "" : owner.born);
        o.addProperty("is_real", owner.isReal);
        o.addProperty("is_person", owner.isPerson);
        o.addProperty("is_new", false);
        o.addProperty("is_watch", false);
        o.addProperty("create_at", card == null ? "" : day(card.createdAt));
        return o;
    }

    /** The cover photo of a card: the owner's first wall photo, else the avatar. */
    static String photoOf(Store s, Account a) {
        String photo = Profiles.of(s).firstPhoto(a.uid);
        if (photo != null && !photo.isEmpty()) return photo;
        return a.icon == null ? "" : a.icon;
    }

    static String day(long ms) {
        return DAY.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    // ---- endpoints ----

    static void register(Backend b) {
        Store s = b.store();

        // voice/add(voice_time, voice_url, voice_bg, gate): RecordActivity → RecordManager.
        b.on("voice/add", req -> {
            Account a = req.user();
            String url = req.requireField("voice_url");
            int seconds = req.intField("voice_time");
            if (seconds <= 0) throw ApiError.badParam("voice_time");
            int perDay = b.setting("voice_add_per_day", 10);
            Cards c = state(s);
            Card card;
            synchronized (c) {
                long now = s.now();
                List<Long> times = c.added.computeIfAbsent(a.uid, k -> new ArrayList<>());
                List<Long> window = new ArrayList<>();
                for (long t : times) if (t > now - DAY_MS) window.add(t);
                if (perDay > 0 && window.size() >= perDay) {
                    long oldest = window.get(window.size() - perDay);
                    long left = (oldest + DAY_MS - now + 999) / 1000;
                    throw new ApiError(20086, String.valueOf(Math.max(1, left)));
                }
                times.add(now);
                String bg = req.field("voice_bg");
                card = new Card(c.nextVid++, a.uid, url, seconds, bg == null ? "" : bg, req.intField("gate", 0), now);
                c.byUid.computeIfAbsent(a.uid, k -> new ArrayList<>()).add(0, card);
            }
            a.vid = card.vid;
            JsonObject attraction = new JsonObject();
            attraction.addProperty("is_finish", a.nickname != null && !a.nickname.isEmpty() && a.icon != null && !a.icon.isEmpty());
            JsonObject data = new JsonObject();
            data.add("attraction", attraction);
            return data;
        });

        // voice/get_my_voice_list(): HistoryVoicesActivity.
        b.on("voice/get_my_voice_list", req -> {
            Account a = req.user();
            return list(s, a);
        });

        // voice/edit_voice_sort(vids = the kept cards in their new order, del_vids = deleted).
        b.on("voice/edit_voice_sort", req -> {
            Account a = req.user();
            Set<Integer> order = ids(req.fields("vids"), "vids");
            Set<Integer> deleted = ids(req.fields("del_vids"), "del_vids");
            Cards c = state(s);
            synchronized (c) {
                List<Card> mine = c.byUid.computeIfAbsent(a.uid, k -> new ArrayList<>());
                List<Card> next = new ArrayList<>();
                for (int vid : order) {
                    if (deleted.contains(vid)) continue;
                    for (Card card : mine) if (card.vid == vid) next.add(card);
                }
                for (Card card : mine) { // cards not named keep their place after the named ones
                    if (!next.contains(card) && !deleted.contains(card.vid)) next.add(card);
                }
                mine.clear();
                mine.addAll(next);
                a.vid = mine.isEmpty() ? 0 : mine.get(0).vid;
            }
            return null;
        });

        // voice/get_user_voice(uid): PersonalHomeActivity (shows up to 3).
        b.on("voice/get_user_voice", req -> {
            req.user();
            Account owner = s.account(req.intField("uid"));
            if (owner == null) throw new ApiError(20001);
            return list(s, owner);
        });

        b.command("voices", "voices UID  list a user's voice cards", args -> {
            Account a = b.accountArg(args[1]);
            StringBuilder sb = new StringBuilder();
            for (Card card : cards(s, a.uid)) {
                sb.append("vid ").append(card.vid).append(' ').append(card.seconds).append("s ")
                        .append(day(card.createdAt)).append(' ').append(card.url).append('\n');
            }
            return sb.length() == 0 ? "uid " + a.uid + " has no voice cards" : sb.toString().trim();
        });
        b.command("voice", "voice UID FILE [SECONDS]  add a voice card from an audio file (its length read from an MPEG-4 or WAV file, else SECONDS)", args -> {
            Account a = b.accountArg(args[1]);
            byte[] data = Files.readAllBytes(Paths.get(args[2]));
            int seconds = args.length > 3 ? Integer.parseInt(args[3]) : secondsOf(data);
            if (seconds <= 0) return "can't read the length of " + args[2] + ": give SECONDS";
            String ext = args[2].contains(".") ? args[2].substring(args[2].lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "";
            Card card;
            Cards c = state(s);
            synchronized (c) {
                card = new Card(c.nextVid++, a.uid, b.saveFile(data, ext.matches("[a-z0-9]{1,8}") ? ext : ""), seconds, "", 0, s.now());
                c.byUid.computeIfAbsent(a.uid, k -> new ArrayList<>()).add(0, card);
                c.added.computeIfAbsent(a.uid, k -> new ArrayList<>()).add(card.createdAt);
            }
            a.vid = card.vid;
            return "vid " + card.vid + " " + seconds + "s " + card.url;
        });
    }

    /** The length in whole seconds of an MPEG-4 file (moov/mvhd) or a WAV file, else 0. */
    static int secondsOf(byte[] d) {
        for (int i = 4; i + 28 <= d.length; i++) {
            if (d[i] != 'm' || d[i + 1] != 'v' || d[i + 2] != 'h' || d[i + 3] != 'd') continue;
            ByteBuffer b = ByteBuffer.wrap(d, i + 4, d.length - i - 4);
            boolean v1 = b.get() == 1;
            b.position(b.position() + (v1 ? 19 : 11));
            long scale = b.getInt() & 0xffffffffL;
            long length = v1 ? b.getLong() : b.getInt() & 0xffffffffL;
            return scale == 0 ? 0 : (int) (length / scale);
        }
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(d));
            return (int) (f.getFrameLength() / f.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    /** {"list": [VoiceData]} of the user's cards. */
    private static JsonObject list(Store s, Account owner) {
        JsonArray arr = new JsonArray();
        for (Card card : cards(s, owner.uid)) arr.add(voiceData(s, owner, card));
        JsonObject data = new JsonObject();
        data.add("list", arr);
        return data;
    }

    private static Set<Integer> ids(List<String> values, String field) throws ApiError {
        Set<Integer> out = new LinkedHashSet<>();
        for (String v : values) {
            if (v == null || v.trim().isEmpty()) continue;
            try {
                out.add(Integer.parseInt(v.trim()));
            } catch (NumberFormatException e) {
                throw ApiError.badParam(field);
            }
        }
        return out;
    }
}
