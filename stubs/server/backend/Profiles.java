// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService user/* profile calls, image/upload_album_photo, album/*, tag/*; UserSubInfo, Photo,
// AlbumInfo, TagInfo); not the server's own source.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The profile side of each account, for one server (one {@link Store}): the photo wall (the
 * first photo is the avatar), job, favourites, personal answers, nickname changes left, the old
 * album photos (photos taken off the wall), the photos the account uploaded, impressions received
 * and how many likes its owner has already seen on the attraction page. Get it with
 * {@link #of(Store)} / {@link #of(Request)}. Endpoints change a {@link Profile} while holding the
 * Profiles lock ({@code synchronized (profiles)}); the public read methods take it themselves.
 */
public class Profiles {

    private static final Map<Store, Profiles> ALL = new WeakHashMap<>();

    /** The profiles of that server's state. */
    public static synchronized Profiles of(Store store) {
        return ALL.computeIfAbsent(store, s -> new Profiles());
    }

    public static Profiles of(Request req) {
        return of(req.store());
    }

    /** One photo of a photo wall (the app's Photo: url, is_real). */
    public static final class Photo {
        public final String url;
        /** Passed the real-person check (uploaded by a face-verified account). */
        public final boolean real;

        Photo(String url, boolean real) {
            this.url = url;
            this.real = real;
        }
    }

    /** An old album photo (the app's AlbumInfo: album_id, photo). */
    public static final class Album {
        public final int id;
        public final String photo;

        Album(int id, String photo) {
            this.id = id;
            this.photo = photo;
        }
    }

    /** An impression one user gave another (tag/add, tag/update): type 1 good, 2 bad. */
    public static final class Impression {
        public final String tag;
        public final int type;
        /** Store clock, ms. */
        public final long at;

        Impression(String tag, int type, long at) {
            this.tag = tag;
            this.type = type;
            this.at = at;
        }
    }

    /** One account's profile. Change it only under the Profiles lock. */
    public static final class Profile {
        final List<Photo> photos = new ArrayList<>();
        /** Photo-wall uploads of this account (image/upload_album_photo): url → passed the check. */
        final Map<String, Boolean> uploads = new LinkedHashMap<>();
        String industry;
        String company;
        /** category (music, movie, animal, sport) → up to 3 values. */
        final Map<String, List<String>> favorites = new LinkedHashMap<>();
        /** question id → answer, in answering order. */
        final Map<Integer, String> answers = new LinkedHashMap<>();
        /** Nickname changes left through user/save_info; -1 = not yet set from the settings. */
        int nicknameChangesLeft = -1;
        final List<Album> albums = new ArrayList<>();
        /** giver uid → the impression it gave this account. */
        final Map<Integer, Impression> impressions = new LinkedHashMap<>();
        /** The like count shown at the last get_attraction_info ("new_like" counts from it). */
        int seenLikes;
    }

    private final Map<Integer, Profile> profiles = new HashMap<>();
    private int nextAlbumId = 1;

    private Profiles() {
    }

    /** The account's profile (created empty on first use). Under the lock. */
    synchronized Profile get(int uid) {
        return profiles.computeIfAbsent(uid, k -> new Profile());
    }

    synchronized Album newAlbum(String photo) {
        return new Album(nextAlbumId++, photo);
    }

    // ---- reads for other groups ----

    /** The photo-wall addresses of the account, first (the avatar) first. */
    public synchronized List<String> photoUrls(int uid) {
        List<String> out = new ArrayList<>();
        Profile p = profiles.get(uid);
        if (p != null) for (Photo ph : p.photos) out.add(ph.url);
        return out;
    }

    /** The first photo-wall photo (a cover photo, e.g. VoiceData.photo), or null. */
    public synchronized String firstPhoto(int uid) {
        Profile p = profiles.get(uid);
        return p == null || p.photos.isEmpty() ? null : p.photos.get(0).url;
    }

    /** The impression giver gave uid, or null. */
    public synchronized Impression impression(int giver, int uid) {
        Profile p = profiles.get(uid);
        return p == null ? null : p.impressions.get(giver);
    }

    /** Forgets the account's profile and the impressions it gave (e.g. a deleted account). */
    public synchronized void forget(int uid) {
        profiles.remove(uid);
        for (Profile p : profiles.values()) p.impressions.remove(uid);
    }
}
