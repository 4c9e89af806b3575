// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService face/*, ApiRequests.VerifyApi, the two SuperVerifyFragments, AccountManager.verifyRealName,
// and the MegLiveManager stand-in under stubs/android that makes the liveness data); not the
// server's own source.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Face verification (the real-person check): the page texts and saved photo
 * (face/get_senior_verify), a liveness biz token for the account's face photo (face/get_biz_token),
 * and the check of the liveness result against the token (face/verify), which marks the account
 * is_real and moves the setup step "verify" on to "profile". The console's "real" gives or takes
 * the verification back.
 *
 * <p>The face photo is {@link Account#verifyPhoto}, saved by user/upload_and_save_photo. The
 * liveness data is the JSON the app's MegLiveManager hands back: {"biz_token", "package_name",
 * "host", "language" (absent when the app passes none), "timestamp" (the device's ms)}.
 *
 * <p>Codes (the ones the verify screens tell apart): 20099 already verified; 20113 no face photo
 * ("Failed to get your photo"); 20101 verification request failed: the biz token is unknown,
 * another account's, expired or already used (a token is good for one verify); 20100 identity check
 * failed: the liveness data is not what the SDK made for that token (not JSON, another token,
 * another package, another host, no timestamp); 20117 face does not match the photo: the face
 * photo was changed after the token was issued.
 */
final class VerifyEndpoints {
    private VerifyEndpoints() {
    }

    /** One biz token: whose, for which face photo, until when (Store clock, ms). */
    private static final class BizToken {
        final String token;
        final int uid;
        final String photo;
        final long expiresAt;
        boolean used;

        BizToken(String token, int uid, String photo, long expiresAt) {
            this.token = token;
            this.uid = uid;
            this.photo = photo;
            this.expiresAt = expiresAt;
        }
    }

    /** The issued biz tokens (by token; the newest of each account by uid). */
    private static final class Tokens {
        final Map<String, BizToken> byToken = new HashMap<>();
        final Map<Integer, BizToken> latest = new HashMap<>();

        synchronized BizToken issue(Store s, Account a, long ttlMillis) {
            BizToken old = latest.remove(a.uid);
            if (old != null) byToken.remove(old.token); // a new token replaces the account's older one
            BizToken t = new BizToken(s.randomHex(16), a.uid, a.verifyPhoto, s.now() + ttlMillis);
            byToken.put(t.token, t);
            latest.put(a.uid, t);
            return t;
        }

        /** The account's token (unused, unexpired), used up by this call; else 20101. */
        synchronized BizToken use(Store s, Account a, String token) throws ApiError {
            BizToken t = token == null ? null : byToken.get(token);
            if (t == null || t.uid != a.uid || t.used || t.expiresAt <= s.now()) {
                throw new ApiError(20101);
            }
            t.used = true;
            return t;
        }
    }

    static void register(Backend b) {
        Store s = b.store();
        Tokens tokens = new Tokens();
        long ttlMillis = b.setting("biz_token_ttl_seconds", 600) * 1000L;

        // get_senior_verify(session_key, language): {"photo": face photo or null, "about_map": the
        // page texts for the language (content.json "verify_texts")}.
        b.on("face/get_senior_verify", req -> {
            Account a = req.user();
            if (a.isReal) throw new ApiError(20099);
            JsonObject data = new JsonObject();
            data.addProperty("photo", a.verifyPhoto);
            data.add("about_map", texts(b, req.field("language")));
            return data;
        });

        // get_biz_token(session_key): {"biz_token": …} for the liveness SDK.
        b.on("face/get_biz_token", req -> {
            Account a = req.user();
            if (a.isReal) throw new ApiError(20099);
            if (a.verifyPhoto == null || a.verifyPhoto.isEmpty()) throw new ApiError(20113);
            JsonObject data = new JsonObject();
            data.addProperty("biz_token", tokens.issue(s, a, ttlMillis).token);
            return data;
        });

        // verify(session_key, biz_token, meglive_data): {"is_real": true} once the liveness data
        // matches the token; the account is verified and leaves the "verify" step.
        b.on("face/verify", req -> {
            Account a = req.user();
            if (a.isReal) throw new ApiError(20099);
            BizToken t = tokens.use(s, a, req.field("biz_token"));
            checkLiveness(b, req.field("meglive_data"), t.token);
            if (a.verifyPhoto == null || a.verifyPhoto.isEmpty()) throw new ApiError(20113);
            if (!a.verifyPhoto.equals(t.photo)) throw new ApiError(20117);
            setReal(b, a, true);
            if (!a.isSetUp()) a.newStep = Account.STEP_PROFILE; // as the app does (AccountManager.verifyRealName)
            b.log("uid " + a.uid + " face-verified");
            JsonObject data = new JsonObject();
            data.addProperty("is_real", true);
            return data;
        });

        b.command("real", "real UID on|off  give or take back an account's face verification (is_real; the app reads it at its next start)", args -> {
            Account a = b.accountArg(args[1]);
            if (!args[2].equals("on") && !args[2].equals("off")) throw new NumberFormatException(args[2]);
            setReal(b, a, args[2].equals("on"));
            return "uid " + a.uid + " is_real " + a.isReal + " is_person " + a.isPerson;
        });
    }

    /** Face-verified or not; is_person follows (the verification photo is real only while verified). */
    static void setReal(Backend b, Account a, boolean real) {
        Profiles ps = Profiles.of(b.store());
        synchronized (ps) {
            a.isReal = real;
            ProfileEndpoints.updatePerson(a, ps.get(a.uid));
        }
    }

    /** The liveness data must be the SDK's for this token, this app and the configured host; else 20100. */
    private static void checkLiveness(Backend b, String meglive, String token) throws ApiError {
        JsonObject data;
        try {
            JsonElement e = meglive == null ? null : JsonParser.parseString(meglive);
            if (e == null || !e.isJsonObject()) throw new ApiError(20100);
            data = e.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(20100);
        }
        String pack = text(b.content("settings"), "app_package");
        String host = text(b.content("settings"), "liveness_host");
        if (!token.equals(text(data, "biz_token"))
                || (pack != null && !pack.equals(text(data, "package_name")))
                || (host != null && !host.equals(text(data, "host")))
                || timestamp(data) <= 0) {
            throw new ApiError(20100);
        }
    }

    private static long timestamp(JsonObject data) {
        try {
            JsonElement e = data.get("timestamp");
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** content.json "verify_texts": the language's texts over the "default" ones. */
    private static JsonObject texts(Backend b, String language) {
        JsonObject all = b.content("verify_texts");
        JsonObject out = new JsonObject();
        for (String lang : new String[]{"default", language}) {
            JsonElement e = lang == null ? null : all.get(lang);
            if (e != null && e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) out.add(kv.getKey(), kv.getValue());
            }
        }
        return out;
    }
}
