// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService user/* profile calls and uploads, image/upload_album_photo, album/*,
// set/get_favorite_photos; ApiRequests.UserApi/VerifyApi/NoteApi/ContactApi; AccountManager,
// NewerActivity's setup pages, PersonEditActivity, BasicInfoActivity, PersonalHomeActivity,
// FindOldPhotosActivity, PhotoGuideActivity, RealUsersActivity, UserAttractionActivity,
// QAListActivity, AnswerActivity); not the server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Profile, photos and the setup steps.
 * <ul>
 * <li>Setup (Account.newStep): update_gender moves "gender" to "slide", fill_info ends setup
 * (null); face/verify (another group) moves "verify" to "profile".</li>
 * <li>The photo wall holds up to settings.max_photos photos; its first photo is the avatar
 * (icon). A photo taken off the wall becomes an old album photo (album/*). Photos in save_info
 * must be this account's uploads (image/upload_album_photo, upload_and_save_photo) or already on
 * its wall.</li>
 * <li>A photo "is_real" when a face-verified account uploaded it, or it is the verification
 * photo of a verified account (no face matching here). An account "is_person" while its first
 * photo is real ({@link #updatePerson}).</li>
 * <li>Configured images in content.json ({"file": NAME, "color": "#RRGGBB"}) are written as
 * solid PNGs into the files directory at start and served from /files/NAME.</li>
 * </ul>
 * Result codes: 10001 bad field, 20001 no such user, 10005 (fill_info) nickname not allowed or
 * taken (the only nickname text that screen has), 20067 nickname not allowed, 20015 nickname
 * taken, 20107 profile can't be changed now (no nickname changes left, gender already chosen,
 * setup already finished), 20113 verification photo missing or not a picture, 20122 album photo
 * not a picture.
 */
final class ProfileEndpoints {
    private ProfileEndpoints() {
    }

    static final List<String> FAVORITE_CATEGORIES = List.of("music", "movie", "animal", "sport");
    private static final DateTimeFormatter BORN = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    static void register(Backend b) {
        Store s = b.store();
        Profiles ps = Profiles.of(s);
        writeConfiguredImages(b, b.content());

        // ---- setup steps ----

        // update_gender(sex): the "gender" setup page. Answers {"url": avatar}: the default avatar
        // of that gender while the account has no photo of its own ("" otherwise).
        b.on("user/update_gender", req -> {
            Account a = req.user();
            int sex = req.intField("sex");
            if (sex != 1 && sex != 2) throw ApiError.badParam("sex");
            String url = "";
            synchronized (ps) {
                if (a.isSetUp() && a.sex != 0 && a.sex != sex) throw new ApiError(20107);
                a.sex = sex;
                if (a.icon == null || a.icon.isEmpty() || isDefaultAvatar(b, a.icon)) {
                    String avatar = defaultAvatar(b, sex);
                    if (avatar != null) a.icon = avatar;
                    url = avatar == null ? "" : avatar;
                }
                if (!a.isSetUp()) a.newStep = Account.STEP_SLIDE;
            }
            return urlData(url);
        });

        // fill_info(nickname, born, country_name, country_alpha[, icon]): the "profile" setup page,
        // the last step: setup is finished (new_step null).
        b.on("user/fill_info", req -> {
            Account a = req.user();
            String nickname = trim(req.field("nickname"));
            synchronized (ps) {
                if (a.isSetUp()) throw new ApiError(20107);
                checkNickname(b, s, a, nickname, 10005, 10005);
                String born = checkBorn(b, s, req.field("born"));
                String icon = req.field("icon");
                if (icon != null && !icon.isEmpty()) {
                    if (b.fileOf(icon) == null) throw ApiError.badParam("icon");
                    a.icon = icon;
                }
                a.nickname = nickname;
                a.born = born;
                a.newStep = null;
            }
            return null;
        });

        // ---- profile ----

        // save_info(photos, signature, nickname, born, sex, ...): the profile editors. photos is
        // a JSON array of {"url", "is_real"}; omitted, or entries without a url = unchanged.
        // Answers {"attraction": {"is_finish"}}.
        b.on("user/save_info", req -> {
            Account a = req.user();
            synchronized (ps) {
                Profiles.Profile p = ps.get(a.uid);
                initNicknameChanges(b, p);
                String nickname = trim(req.field("nickname"));
                boolean nicknameChanged = nickname != null && !nickname.isEmpty() && !nickname.equals(a.nickname);
                if (nicknameChanged) {
                    if (p.nicknameChangesLeft <= 0) throw new ApiError(20107);
                    checkNickname(b, s, a, nickname, 20067, 20015);
                }
                int sex = req.intField("sex", a.sex);
                if (sex != a.sex) {
                    if (sex != 1 && sex != 2) throw ApiError.badParam("sex");
                    if (a.sex == 1 || a.sex == 2) throw new ApiError(20107); // chosen once
                }
                String born = req.field("born");
                born = born == null || born.isEmpty() || born.equals(a.born) ? a.born : checkBorn(b, s, born);
                String signature = req.field("signature");
                if (signature != null && signature.length() > b.setting("signature_max_length", 100)) {
                    throw ApiError.badParam("signature");
                }
                List<Profiles.Photo> photos = parsePhotos(b, a, p, req.field("photos"));

                if (photos != null) setPhotos(b, ps, a, p, photos);
                if (nicknameChanged) {
                    a.nickname = nickname;
                    p.nicknameChangesLeft--;
                }
                a.sex = sex;
                a.born = born;
                if (signature != null) a.signature = signature;
                JsonObject attraction = new JsonObject();
                attraction.addProperty("is_finish", infoFinished(b, a, p));
                JsonObject data = new JsonObject();
                data.add("attraction", attraction);
                return data;
            }
        });

        // save_job(industry, company): user_sub_info.job; both empty clears it.
        b.on("user/save_job", req -> {
            Account a = req.user();
            String industry = trim(req.field("industry"));
            String company = trim(req.field("company"));
            int max = b.setting("job_max_length", 50);
            if (industry != null && industry.length() > max) throw ApiError.badParam("industry");
            if (company != null && company.length() > max) throw ApiError.badParam("company");
            synchronized (ps) {
                Profiles.Profile p = ps.get(a.uid);
                p.industry = industry == null ? "" : industry;
                p.company = company == null ? "" : company;
            }
            return null;
        });

        // save_favorite(category, value…): one favourites category, up to 3 values; no value
        // clears it.
        b.on("user/save_favorite", req -> {
            Account a = req.user();
            String category = req.requireField("category");
            if (!FAVORITE_CATEGORIES.contains(category)) throw ApiError.badParam("category");
            Set<String> values = new LinkedHashSet<>();
            for (String v : req.fields("value")) {
                v = trim(v);
                if (v == null || v.isEmpty()) continue;
                if (v.length() > b.setting("favorite_max_length", 20)) throw ApiError.badParam("value");
                values.add(v);
            }
            if (values.size() > b.setting("favorite_max_values", 3)) throw ApiError.badParam("value");
            synchronized (ps) {
                Profiles.Profile p = ps.get(a.uid);
                if (values.isEmpty()) p.favorites.remove(category);
                else p.favorites.put(category, new ArrayList<>(values));
            }
            return null;
        });

        // get_user_sub_info(uid, vid, language): a profile page (UserSubInfo).
        b.on("user/get_user_sub_info", req -> {
            Account me = req.user();
            int uid = req.intField("uid", 0);
            Account u = uid == 0 ? me : s.account(uid);
            if (u == null) throw new ApiError(20001);
            synchronized (ps) {
                return subInfo(b, ps, me, u, req.field("language"));
            }
        });

        // search(keyword): the account (AccountInfo) whose uid, or display uid, is keyword.
        b.on("user/search", req -> {
            Account me = req.user();
            String keyword = trim(req.requireField("keyword"));
            Account u = null;
            try {
                long n = Long.parseLong(keyword);
                if (n > 0 && n <= Integer.MAX_VALUE) u = s.account((int) n);
                if (u == null) u = s.byDisplayUid(n);
            } catch (NumberFormatException e) {
                throw ApiError.badParam("keyword");
            }
            if (u == null) throw new ApiError(20001);
            JsonObject data = new JsonObject();
            data.add("user", publicAccount(b, me, u));
            return data;
        });

        // get_user_list(uid…): {"user_map": {"<uid>": Contact}} for the accounts that exist.
        b.on("user/get_user_list", req -> {
            Account me = req.user();
            JsonObject map = new JsonObject();
            for (String v : req.fields("uid")) {
                int uid;
                try {
                    uid = Integer.parseInt(v.trim());
                } catch (NumberFormatException e) {
                    throw ApiError.badParam("uid");
                }
                Account u = s.account(uid);
                if (u != null) map.add(String.valueOf(uid), SocialEndpoints.contact(s, me.uid, u));
            }
            JsonObject data = new JsonObject();
            data.add("user_map", map);
            return data;
        });

        // get_attraction_info: attraction level (UserLevelInfo) from likes and the tasks done.
        b.on("user/get_attraction_info", req -> {
            Account a = req.user();
            synchronized (ps) {
                return attraction(b, ps, a);
            }
        });

        // ---- personal Q&A (the question bank is content.json profile.questions) ----

        b.on("user/get_personal_answer", req -> {
            Account a = req.user();
            String lang = req.field("language");
            JsonArray list = new JsonArray();
            synchronized (ps) {
                Profiles.Profile p = ps.get(a.uid);
                for (JsonElement e : questions(b)) {
                    JsonObject q = e.getAsJsonObject();
                    int id = q.get("id").getAsInt();
                    String answer = p.answers.get(id);
                    list.add(qa(q, lang, answer == null ? "" : answer));
                }
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", false);
            return data;
        });

        b.on("user/set_personal_answer", req -> {
            Account a = req.user();
            int id = req.intField("id");
            if (question(b, id) == null) throw ApiError.badParam("id");
            String answer = trim(req.field("answer"));
            if (answer == null || answer.isEmpty() || answer.length() > b.setting("answer_max_length", 200)) {
                throw ApiError.badParam("answer");
            }
            synchronized (ps) {
                ps.get(a.uid).answers.put(id, answer);
            }
            return null;
        });

        b.on("user/del_personal_answer", req -> {
            Account a = req.user();
            int id = req.intField("id");
            synchronized (ps) {
                ps.get(a.uid).answers.remove(id);
            }
            return null;
        });

        // ---- uploads (multipart: session_key, file) ----

        // upload_image: report and feedback screenshots.
        b.on("user/upload_image", req -> {
            req.user();
            Request.Upload f = upload(b, req);
            String ext = imageExt(f.data);
            if (ext == null) throw ApiError.badParam("file");
            return urlData(save(b, f.data, ext));
        });

        // upload_private_image: a safe-mode chat image.
        b.on("user/upload_private_image", req -> {
            req.user();
            Request.Upload f = upload(b, req);
            String ext = imageExt(f.data);
            if (ext == null) throw ApiError.badParam("file");
            return urlData(save(b, f.data, ext));
        });

        // upload_audio: a recorded voice card (then voice/add voice_url).
        b.on("user/upload_audio", req -> {
            req.user();
            Request.Upload f = upload(b, req);
            return urlData(save(b, f.data, audioExt(f)));
        });

        // upload_album_photo: a photo-wall slot; {"url", "is_real"}. The photo joins the wall
        // with save_info.
        b.on("image/upload_album_photo", req -> {
            Account a = req.user();
            Request.Upload f = upload(b, req);
            String ext = imageExt(f.data);
            if (ext == null) throw new ApiError(20122);
            String url = save(b, f.data, ext);
            boolean real = a.isReal;
            synchronized (ps) {
                ps.get(a.uid).uploads.put(url, real);
            }
            JsonObject data = urlData(url);
            data.addProperty("is_real", real);
            return data;
        });

        // upload_and_save_photo(type, gate, file): the verification photo (Account.verifyPhoto,
        // face/get_senior_verify "photo"); on an empty wall it also becomes the first photo and the
        // avatar. {"is_real": the account is face-verified}.
        b.on("user/upload_and_save_photo", req -> {
            Account a = req.user();
            Request.Upload f = req.file("file");
            if (f == null || f.data.length == 0 || f.data.length > maxUpload(b)) throw new ApiError(20113);
            String ext = imageExt(f.data);
            if (ext == null) throw new ApiError(20113);
            saveFacePhoto(b, a, save(b, f.data, ext));
            JsonObject data = new JsonObject();
            data.addProperty("is_real", a.isReal);
            return data;
        });

        // ---- old album photos ----

        // get_my_show_albums(offset, limit): {"list": [AlbumInfo], "has_more"}, latest first.
        b.on("album/get_my_show_albums", req -> {
            Account a = req.user();
            int offset = Math.max(0, req.intField("offset", 0));
            int limit = Math.max(1, Math.min(100, req.intField("limit", 20)));
            JsonArray list = new JsonArray();
            boolean more;
            synchronized (ps) {
                List<Profiles.Album> albums = ps.get(a.uid).albums;
                int end = Math.min(albums.size(), offset + limit);
                more = end < albums.size();
                for (int i = albums.size() - 1 - offset; i >= albums.size() - end; i--) {
                    Profiles.Album al = albums.get(i);
                    JsonObject o = new JsonObject();
                    o.addProperty("album_id", al.id);
                    o.addProperty("photo", al.photo);
                    o.addProperty("like_num", 0);
                    o.addProperty("status", 0);
                    o.addProperty("is_like", false);
                    o.addProperty("has_more", more);
                    list.add(o);
                }
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", more);
            return data;
        });

        // delete_all: the old album photos are gone (after the app restored them to the gallery).
        b.on("album/delete_all", req -> {
            Account a = req.user();
            synchronized (ps) {
                ps.get(a.uid).albums.clear();
            }
            return null;
        });

        // ---- configured example photos ----

        // get_guide_photos: {"list": [{"image", "remark"}]} from content.json guide_photos.
        b.on("user/get_guide_photos", req -> {
            req.user();
            JsonArray list = new JsonArray();
            for (JsonElement e : array(b.content().get("guide_photos"))) {
                if (!e.isJsonObject()) continue;
                String url = imageUrl(b, e.getAsJsonObject());
                if (url == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("image", url);
                o.addProperty("remark", text(e.getAsJsonObject().get("remark"), req.field("language")));
                list.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", false);
            return data;
        });

        // get_favorite_photos: {"number": verified users, "list": [{"uid", "photo"}]}: photos of
        // verified users, latest account first, then content.json example_photos (uid 0), up to
        // settings.favorite_photos_limit.
        b.on("set/get_favorite_photos", req -> {
            req.user();
            int limit = b.setting("favorite_photos_limit", 9);
            int number = 0;
            JsonArray list = new JsonArray();
            List<Account> accounts = s.accounts();
            synchronized (ps) {
                for (int i = accounts.size() - 1; i >= 0; i--) {
                    Account u = accounts.get(i);
                    if (!(u.isReal || u.isPerson)) continue;
                    number++;
                    String photo = ps.firstPhoto(u.uid);
                    if (photo != null && list.size() < limit) list.add(examplePhoto(u.uid, photo));
                }
            }
            for (JsonElement e : array(b.content().get("example_photos"))) {
                if (list.size() >= limit) break;
                String url = e.isJsonObject() ? imageUrl(b, e.getAsJsonObject()) : null;
                if (url != null) list.add(examplePhoto(0, url));
            }
            JsonObject data = new JsonObject();
            data.addProperty("number", number);
            data.add("list", list);
            return data;
        });

        // ---- console ----

        b.command("profile", "profile UID  show an account's profile (photos, job, favourites, answers, albums, impressions)", args -> {
            Account a = b.accountArg(args[1]);
            synchronized (ps) {
                Profiles.Profile p = ps.get(a.uid);
                initNicknameChanges(b, p);
                StringBuilder sb = new StringBuilder(a.toString()).append('\n');
                sb.append("icon ").append(a.icon).append("  audit ").append(a.audit).append("  is_real ").append(a.isReal).append("  is_person ").append(a.isPerson)
                        .append("  verify photo ").append(a.verifyPhoto).append('\n');
                sb.append("signature ").append(a.signature).append("  born ").append(a.born)
                        .append("  nickname changes left ").append(p.nicknameChangesLeft).append('\n');
                for (Profiles.Photo ph : p.photos) sb.append("photo ").append(ph.url).append(ph.real ? " real" : "").append('\n');
                if (p.industry != null) sb.append("job ").append(p.industry).append(" / ").append(p.company).append('\n');
                for (Map.Entry<String, List<String>> e : p.favorites.entrySet()) sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
                for (Map.Entry<Integer, String> e : p.answers.entrySet()) sb.append("answer ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                for (Profiles.Album al : p.albums) sb.append("album ").append(al.id).append(' ').append(al.photo).append('\n');
                for (Map.Entry<Integer, Profiles.Impression> e : p.impressions.entrySet()) {
                    sb.append("impression from ").append(e.getKey()).append(": ").append(e.getValue().tag)
                            .append(e.getValue().type == 1 ? " (good)" : " (bad)").append('\n');
                }
                return sb.toString().trim();
            }
        });
        b.command("audit", "audit UID STATE  set the profile review state (0 none, 1 under review, 2 passed, 3 rejected; the hall gets 1037)", args -> {
            Account a = b.accountArg(args[1]);
            int state = Integer.parseInt(args[2]);
            if (state < 0 || state > 3) throw new NumberFormatException();
            a.audit = state;
            JsonObject payload = new JsonObject();
            payload.addProperty("audit", state);
            int n = b.hall().push(a.uid, HallSocket.MSG_AUDIT, payload.toString());
            return "uid " + a.uid + " audit " + state + " (sent to " + n + " socket(s))";
        });
        b.command("nickchanges", "nickchanges UID N  set how many nickname changes an account has left", args -> {
            Account a = b.accountArg(args[1]);
            int n = Integer.parseInt(args[2]);
            synchronized (ps) {
                ps.get(a.uid).nicknameChangesLeft = Math.max(0, n);
            }
            return "uid " + a.uid + " nickname changes left " + Math.max(0, n);
        });
    }

    // ---- profile pieces ----

    /** UserSubInfo of u as me sees it. Under the Profiles lock. */
    static JsonObject subInfo(Backend b, Profiles ps, Account me, Account u, String language) {
        Profiles.Profile p = ps.get(u.uid);
        boolean self = me.uid == u.uid;
        initNicknameChanges(b, p);
        Relations rel = Relations.of(b.store());
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("display_uid", u.displayUid);
        o.addProperty("nickname", u.nickname);
        o.addProperty("icon", u.icon);
        o.addProperty("sex", u.sex);
        o.addProperty("born", u.born);
        o.addProperty("signature", u.signature);
        o.addProperty("bio", u.bio);
        o.addProperty("like_count", likeCount(b, u));
        o.addProperty("remark", self ? null : remarkOf(b, me, u));
        o.addProperty("audit", u.audit);
        o.addProperty("has_album", self && !p.albums.isEmpty());
        o.addProperty("is_real", u.isReal);
        o.addProperty("is_person", u.isPerson);
        o.add("voice", null);
        o.addProperty("remain", self ? p.nicknameChangesLeft : 0);
        o.addProperty("voice_count", voiceCount(b, u));
        o.addProperty("can_tag", TagEndpoints.canTag(me, u));
        o.addProperty("is_friend", !self && rel.areFriends(me.uid, u.uid));
        o.add("photos", photos(u, p));
        o.add("list", TagEndpoints.impressTags(b, p));
        if (p.industry != null && !(p.industry.isEmpty() && p.company.isEmpty())) {
            JsonObject job = new JsonObject();
            job.addProperty("industry", p.industry);
            job.addProperty("company", p.company);
            o.add("job", job);
        }
        for (String c : FAVORITE_CATEGORIES) {
            JsonArray values = new JsonArray();
            for (String v : p.favorites.getOrDefault(c, List.of())) values.add(v);
            o.add(c, values);
        }
        JsonArray answers = new JsonArray();
        for (Map.Entry<Integer, String> e : p.answers.entrySet()) {
            JsonObject q = question(b, e.getKey());
            if (q != null) answers.add(qa(q, language, e.getValue()));
        }
        o.add("personal_answer", answers);
        return o;
    }

    /** The photo wall as the app's Photo list. */
    static JsonArray photos(Account u, Profiles.Profile p) {
        JsonArray list = new JsonArray();
        for (Profiles.Photo ph : p.photos) {
            JsonObject o = new JsonObject();
            o.addProperty("url", ph.url);
            o.addProperty("is_real", isReal(u, ph));
            list.add(o);
        }
        return list;
    }

    /** The photo passed the real-person check (the app's Photo.is_real). */
    static boolean isReal(Account u, Profiles.Photo ph) {
        return ph.real || (u.isReal && ph.url.equals(u.verifyPhoto));
    }

    /**
     * is_person (AccountInfo: "real-person verified"): the wall's first photo, the avatar, passed
     * the real-person check, the app's Photo.is_real. PersonEditActivity, where ChatActivity's
     * complete-profile dialog leads, warns that moving an unchecked photo first ends this
     * verification. Set whenever the wall or the face verification changes. Under the Profiles lock.
     */
    static void updatePerson(Account a, Profiles.Profile p) {
        a.isPerson = !p.photos.isEmpty() && isReal(a, p.photos.get(0));
    }

    /**
     * The verification (face) photo, as user/upload_and_save_photo saves it: on an empty wall it is
     * also the first photo and the avatar.
     */
    static void saveFacePhoto(Backend b, Account a, String url) {
        Profiles ps = Profiles.of(b.store());
        synchronized (ps) {
            Profiles.Profile p = ps.get(a.uid);
            a.verifyPhoto = url;
            p.uploads.put(url, a.isReal);
            if (p.photos.isEmpty()) {
                p.photos.add(new Profiles.Photo(url, a.isReal));
                if (a.icon == null || a.icon.isEmpty() || isDefaultAvatar(b, a.icon)) a.icon = url;
            }
            updatePerson(a, p);
        }
    }

    /** u's AccountInfo for another account me: no session key or IM token; is_star and remark are me's. */
    static JsonObject publicAccount(Backend b, Account me, Account u) {
        JsonObject o = b.gson().toJsonTree(u).getAsJsonObject();
        if (me.uid != u.uid) {
            o.remove("session_key");
            o.remove("rc_token");
            o.addProperty("is_star", Relations.of(b.store()).starred(me.uid, u.uid));
            o.addProperty("remark", remarkOf(b, me, u));
        }
        o.remove("is_create");
        o.addProperty("like_count", likeCount(b, u));
        return o;
    }

    /** How many accounts like u. */
    static int likeCount(Backend b, Account u) {
        return Math.max(u.likeCount, Relations.of(b.store()).likersOf(u.uid).size());
    }

    /** me's remark for u (customize/remark_update), or null. */
    static String remarkOf(Backend b, Account me, Account u) {
        return SocialEndpoints.remarkOf(b.store(), me.uid, u.uid);
    }

    /** How many voice cards u has (voice/add). */
    static int voiceCount(Backend b, Account u) {
        return VoiceEndpoints.count(b.store(), u.uid);
    }

    /**
     * The "attraction" profile is complete (save_info is_finish, task info_finish): at least
     * settings.attraction_min_photos photos, a signature, a job and one personal answer.
     */
    static boolean infoFinished(Backend b, Account a, Profiles.Profile p) {
        return p.photos.size() >= b.setting("attraction_min_photos", 3)
                && a.signature != null && !a.signature.trim().isEmpty()
                && p.industry != null && !p.industry.isEmpty()
                && !p.answers.isEmpty();
    }

    /**
     * UserLevelInfo: experience = likes × attraction.like_exp + attraction.task_exp per task done
     * (audit_pass = verified, info_finish, voice_add); the level is the last of attraction.levels
     * whose "exp" it reaches; rank = place among the accounts of the same sex by experience;
     * new_like = likes since the last call. Under the Profiles lock.
     */
    static JsonObject attraction(Backend b, Profiles ps, Account a) {
        JsonObject conf = b.content("profile").has("attraction") ? b.content("profile").getAsJsonObject("attraction") : new JsonObject();
        JsonArray levels = array(conf.get("levels"));
        Profiles.Profile p = ps.get(a.uid);
        int likes = likeCount(b, a);
        int exp = experience(b, ps, a, conf);
        int index = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (exp >= levels.get(i).getAsJsonObject().get("exp").getAsInt()) index = i;
        }
        JsonObject level = levels.size() > 0 ? levels.get(index).getAsJsonObject() : new JsonObject();
        JsonObject next = index + 1 < levels.size() ? levels.get(index + 1).getAsJsonObject() : null;
        int base = level.has("exp") ? level.get("exp").getAsInt() : 0;
        int now = exp - base;
        int total = next != null ? next.get("exp").getAsInt() - base : Math.max(now, 1);
        int rank = 1;
        for (Account o : b.store().accounts()) {
            if (o.uid != a.uid && o.sex == a.sex) {
                int e = experience(b, ps, o, conf);
                if (e > exp || (e == exp && o.uid < a.uid)) rank++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("level_name", str(level.get("name")));
        o.addProperty("next_level_name", next != null ? str(next.get("name")) : str(level.get("name")));
        o.addProperty("level_full_name", str(level.get("full_name")));
        o.addProperty("level_icon", level.has("icon") && level.get("icon").isJsonObject() ? imageUrl(b, level.getAsJsonObject("icon")) : null);
        o.addProperty("total_exp", total);
        o.addProperty("now_exp", Math.min(now, total));
        o.addProperty("new_like", Math.min(Math.max(0, likes - p.seenLikes), now));
        o.addProperty("rank", rank);
        JsonObject tasks = new JsonObject();
        tasks.addProperty("audit_pass", a.isReal || a.isPerson);
        tasks.addProperty("info_finish", infoFinished(b, a, p));
        tasks.addProperty("voice_add", VoiceEndpoints.hasAdded(b.store(), a.uid));
        o.add("task_info", tasks);
        p.seenLikes = likes;
        return o;
    }

    private static int experience(Backend b, Profiles ps, Account a, JsonObject conf) {
        int likeExp = conf.has("like_exp") ? conf.get("like_exp").getAsInt() : 1;
        int taskExp = conf.has("task_exp") ? conf.get("task_exp").getAsInt() : 20;
        Profiles.Profile p = ps.get(a.uid);
        int tasks = (a.isReal || a.isPerson ? 1 : 0) + (infoFinished(b, a, p) ? 1 : 0) + (VoiceEndpoints.hasAdded(b.store(), a.uid) ? 1 : 0);
        return likeCount(b, a) * likeExp + tasks * taskExp;
    }

    // ---- photos ----

    /**
     * The new photo wall from save_info's photos, or null for "unchanged" (field omitted, or no
     * entry with a url). Every url must be the account's upload or already on its wall.
     */
    private static List<Profiles.Photo> parsePhotos(Backend b, Account a, Profiles.Profile p, String json) throws ApiError {
        if (json == null) return null;
        JsonArray arr;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonArray()) throw ApiError.badParam("photos");
            arr = e.getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            throw ApiError.badParam("photos");
        }
        Map<String, Boolean> known = new LinkedHashMap<>(p.uploads);
        for (Profiles.Photo ph : p.photos) known.putIfAbsent(ph.url, ph.real);
        List<Profiles.Photo> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        int withoutUrl = 0;
        for (JsonElement e : arr) {
            JsonElement u = e.isJsonObject() ? e.getAsJsonObject().get("url") : null;
            String url = u != null && u.isJsonPrimitive() ? u.getAsString() : null;
            if (url == null || url.isEmpty()) {
                withoutUrl++;
                continue;
            }
            if (!known.containsKey(url)) throw ApiError.badParam("photos");
            if (seen.add(url)) out.add(new Profiles.Photo(url, known.get(url)));
        }
        if (out.isEmpty() && withoutUrl > 0) return null;
        if (out.size() > b.setting("max_photos", 6)) throw ApiError.badParam("photos");
        return out;
    }

    /** Replaces the wall: photos taken off become old album photos; the first photo is the avatar. */
    private static void setPhotos(Backend b, Profiles ps, Account a, Profiles.Profile p, List<Profiles.Photo> photos) {
        Set<String> kept = new LinkedHashSet<>();
        for (Profiles.Photo ph : photos) kept.add(ph.url);
        for (Profiles.Photo ph : p.photos) {
            if (kept.contains(ph.url)) continue;
            boolean inAlbum = false;
            for (Profiles.Album al : p.albums) inAlbum |= al.photo.equals(ph.url);
            if (!inAlbum) p.albums.add(ps.newAlbum(ph.url));
        }
        p.photos.clear();
        p.photos.addAll(photos);
        if (!photos.isEmpty()) {
            a.icon = photos.get(0).url;
        } else {
            String avatar = defaultAvatar(b, a.sex);
            if (avatar != null) a.icon = avatar;
        }
        updatePerson(a, p);
    }

    // ---- nickname, birthday ----

    private static void initNicknameChanges(Backend b, Profiles.Profile p) {
        if (p.nicknameChangesLeft < 0) p.nicknameChangesLeft = b.setting("nickname_changes", 3);
    }

    /**
     * A nickname must be 1..settings.nickname_max_length characters, have no control characters,
     * contain none of content.json profile.blocked_nicknames (notAllowed), and be no other
     * account's nickname, ignoring case (taken).
     */
    private static void checkNickname(Backend b, Store s, Account self, String nickname, int notAllowed, int taken) throws ApiError {
        // fill_info answers 10005 for both (ProfileSaveCallback); its text says what is wrong
        String notAllowedText = notAllowed == 10005 ? b.message(20067) : null;
        String takenText = taken == 10005 ? b.message(20015) : null;
        if (nickname == null || nickname.isEmpty() || nickname.length() > b.setting("nickname_max_length", 20)) {
            throw new ApiError(notAllowed, notAllowedText);
        }
        for (int i = 0; i < nickname.length(); i++) {
            if (Character.isISOControl(nickname.charAt(i))) throw new ApiError(notAllowed, notAllowedText);
        }
        String lower = nickname.toLowerCase(Locale.ROOT);
        for (JsonElement w : array(b.content("profile").get("blocked_nicknames"))) {
            String word = w.getAsString().toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && lower.contains(word)) throw new ApiError(notAllowed, notAllowedText);
        }
        for (Account o : s.accounts()) {
            if (o.uid != self.uid && o.nickname != null && o.nickname.trim().equalsIgnoreCase(nickname)) {
                throw new ApiError(taken, takenText);
            }
        }
    }

    /** yyyy-MM-dd, a real date, at least settings.min_age years ago (the app's date picker's rule). */
    private static String checkBorn(Backend b, Store s, String born) throws ApiError {
        if (born == null) throw ApiError.badParam("born");
        try {
            LocalDate d = LocalDate.parse(born.trim(), BORN);
            LocalDate today = Instant.ofEpochMilli(s.now()).atZone(ZoneId.systemDefault()).toLocalDate();
            if (d.isAfter(today.minusYears(b.setting("min_age", 18))) || d.getYear() < 1900) throw ApiError.badParam("born");
            return d.format(BORN);
        } catch (DateTimeParseException e) {
            throw ApiError.badParam("born");
        }
    }

    // ---- Q&A ----

    static JsonArray questions(Backend b) {
        return array(b.content("profile").get("questions"));
    }

    static JsonObject question(Backend b, int id) {
        for (JsonElement e : questions(b)) {
            JsonObject q = e.getAsJsonObject();
            if (q.get("id").getAsInt() == id) return q;
        }
        return null;
    }

    /** UserQA {id, question, answer, tips} in the language ("ug"/"chinese"). */
    private static JsonObject qa(JsonObject q, String language, String answer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", q.get("id").getAsInt());
        o.addProperty("question", text(q.get("question"), language));
        o.addProperty("answer", answer);
        o.addProperty("tips", text(q.get("tips"), language));
        return o;
    }

    /** A configured text: a string, or {"default": …, "chinese": …, "ug": …} picked by language. */
    static String text(JsonElement e, String language) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (language != null && o.has(language)) return o.get(language).getAsString();
            if (o.has("default")) return o.get("default").getAsString();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) return en.getValue().getAsString();
        }
        return "";
    }

    // ---- uploads ----

    /** The "file" part: present, not empty, at most settings.max_upload_bytes. */
    private static Request.Upload upload(Backend b, Request req) throws ApiError {
        Request.Upload f = req.file("file");
        if (f == null || f.data.length == 0 || f.data.length > maxUpload(b)) throw ApiError.badParam("file");
        return f;
    }

    private static int maxUpload(Backend b) {
        return b.setting("max_upload_bytes", 10 * 1024 * 1024);
    }

    private static String save(Backend b, byte[] data, String ext) {
        try {
            return b.saveFile(data, ext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The picture format of the bytes (jpg, png, gif, webp, bmp, heic), or null when it is none. */
    static String imageExt(byte[] d) {
        if (d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) return "jpg";
        if (d.length >= 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') return "gif";
        if (d.length >= 12 && ascii(d, 0, 4).equals("RIFF") && ascii(d, 8, 4).equals("WEBP")) return "webp";
        if (d.length >= 26 && d[0] == 'B' && d[1] == 'M') return "bmp";
        if (d.length >= 12 && ascii(d, 4, 4).equals("ftyp")) {
            String brand = ascii(d, 8, 4);
            if (brand.startsWith("hei") || brand.startsWith("hev") || brand.equals("mif1") || brand.equals("msf1")) return "heic";
        }
        return null;
    }

    /** The audio format of the upload (m4a, aac, mp3, amr, wav, ogg), else its file name's extension. */
    static String audioExt(Request.Upload f) {
        byte[] d = f.data;
        if (d.length >= 12 && ascii(d, 4, 4).equals("ftyp")) return "m4a";
        if (d.length >= 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xf6) == 0xf0) return "aac";
        if (d.length >= 3 && ascii(d, 0, 3).equals("ID3")) return "mp3";
        if (d.length >= 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xe0) == 0xe0) return "mp3";
        if (d.length >= 5 && ascii(d, 0, 5).equals("#!AMR")) return "amr";
        if (d.length >= 12 && ascii(d, 0, 4).equals("RIFF") && ascii(d, 8, 4).equals("WAVE")) return "wav";
        if (d.length >= 4 && ascii(d, 0, 4).equals("OggS")) return "ogg";
        String name = f.fileName == null ? "" : f.fileName;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        return ext.matches("[a-z0-9]{1,8}") ? ext : "";
    }

    private static String ascii(byte[] d, int from, int len) {
        return new String(d, from, len, StandardCharsets.ISO_8859_1);
    }

    // ---- configured images ----

    /** The address of a configured image: {"url": ADDRESS} as is, or {"file": NAME} served from /files/. */
    static String imageUrl(Backend b, JsonObject spec) {
        if (spec.has("url")) return spec.get("url").getAsString();
        if (spec.has("file")) return b.fileUrl(spec.get("file").getAsString());
        return null;
    }

    /** The default avatar of a gender (content.json profile.default_avatars."1"/"2"), or null. */
    static String defaultAvatar(Backend b, int sex) {
        JsonElement avatars = b.content("profile").get("default_avatars");
        if (avatars == null || !avatars.isJsonObject()) return null;
        JsonElement e = avatars.getAsJsonObject().get(String.valueOf(sex));
        return e != null && e.isJsonObject() ? imageUrl(b, e.getAsJsonObject()) : null;
    }

    static boolean isDefaultAvatar(Backend b, String url) {
        return url.equals(defaultAvatar(b, 1)) || url.equals(defaultAvatar(b, 2));
    }

    /**
     * Writes every configured image of the content ({"file": "NAME.png", "color": "#RRGGBB"}, at
     * any depth) as a solid 64×64 PNG into the files directory.
     */
    static void writeConfiguredImages(Backend b, JsonElement e) {
        if (e == null) return;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) writeConfiguredImages(b, x);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            JsonElement file = o.get("file");
            JsonElement color = o.get("color");
            if (file != null && file.isJsonPrimitive() && color != null && color.isJsonPrimitive()) {
                String name = file.getAsString();
                String c = color.getAsString().replace("#", "");
                Path target = b.filesDir().resolve(name);
                if (name.matches("[A-Za-z0-9._-]+\\.png") && c.matches("[0-9A-Fa-f]{6}") && !Files.exists(target)) {
                    try {
                        Files.write(target, solidPng(64, 64, Integer.parseInt(c, 16)));
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                }
            }
            for (Map.Entry<String, JsonElement> en : o.entrySet()) writeConfiguredImages(b, en.getValue());
        }
    }

    /** A w×h PNG of one RGB colour. */
    static byte[] solidPng(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter method, no interlace
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- small helpers ----

    static JsonObject urlData(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        return o;
    }

    private static JsonObject examplePhoto(int uid, String photo) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("photo", photo);
        return o;
    }

    static JsonArray array(JsonElement e) {
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
