// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService user/*, ApiRequests.LoginApi/UserApi, AccountManager, the login screens); not the
// server's own source.
package backend;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Sign-up, log-in and passwords. Result codes are the ones the login screens tell apart:
 * 511 wrong code, 20001 no such user (code log-in, reset), 20063 phone already registered
 * (sign-up code on a phone with a password), 502 account or password wrong, 505 no password set,
 * 20080 password log-in from a device the account never used (the app then opens code log-in with
 * need_verify; content.json settings.verify_new_device), 523 wrong old password, 10008/10009 code
 * asked for again too soon, 10005 session invalid, 20131 shut out (message = remaining seconds).
 */
final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(Backend b) {
        Store s = b.store();

        // get_code(mobile, country_code, type): type 1 sign-up, 2 log-in / password reset.
        b.on("user/get_code", req -> {
            long mobile = phoneOf(req);
            s.issueCode(countryOf(req), mobile, req.intField("type"));
            return null;
        });

        // mobile_login(mobile, code, country_code, device_uuid, ...): code log-in, also the first
        // step of sign-up. The app signs up on its own screen (RegisterActivity, code type 1, then
        // set_password) and its code log-in screen says "This user does not exist" for 20001: so a
        // sign-up code creates the account on first use (is_create, new_step "gender": the app
        // opens its setup pages), a log-in code needs an existing one.
        b.on("user/mobile_login", req -> {
            long mobile = phoneOf(req);
            String cc = countryOf(req);
            int type = s.useCode(cc, mobile, req.intField("code", -1));
            if (type == 0) throw new ApiError(511);
            Account a = s.byPhone(cc, mobile);
            boolean created = false;
            if (a == null) {
                if (type != Store.CODE_REGISTER) throw new ApiError(20001);
                a = s.createAccount();
                s.bindPhone(a, cc, mobile);
                created = true;
            } else if (type == Store.CODE_REGISTER && a.hasPassword()) {
                throw new ApiError(20063);
            }
            return logIn(b, req, a, created);
        });

        // account_login(display_uid, password, country_code, device_uuid, ...): the app sends the
        // phone number as display_uid; a display uid is taken too.
        b.on("user/account_login", req -> {
            long id = req.longField("display_uid");
            Account a = s.byPhone(countryOf(req), id);
            if (a == null) a = s.byDisplayUid(id);
            if (a == null) throw new ApiError(502);
            if (!a.hasPassword()) throw new ApiError(505);
            if (!s.checkPassword(a, req.field("password"))) throw new ApiError(502);
            s.checkBan(a);
            String device = req.field("device_uuid");
            if (b.setting("verify_new_device", true) && device != null && !device.isEmpty() && !a.devices.contains(device)) {
                throw new ApiError(20080);
            }
            return logIn(b, req, a, false);
        });

        // wechat_login(code, state, device_uuid, ...): the WeChat auth code names one account;
        // a code not seen before creates one (no phone bound).
        b.on("user/wechat_login", req -> {
            String code = req.requireField("code");
            Account a = s.byWechatCode(code);
            boolean created = false;
            if (a == null) {
                a = s.createAccount();
                s.bindWechatCode(code, a);
                created = true;
            }
            return logIn(b, req, a, created);
        });

        // get_my_info(session_key, ...): AccountManager.loginBySession / refreshSessionInfo.
        b.on("user/get_my_info", req -> userData(b, req.user()));

        // set_password(session_key, password): second step of sign-up (RegisterActivity).
        b.on("user/set_password", req -> {
            Account a = req.user();
            s.setPassword(a, passwordOf(req, "password"));
            return null;
        });

        // edit_password(session_key, old_password, new_password): ModifyPasswordActivity.
        b.on("user/edit_password", req -> {
            Account a = req.user();
            if (!s.checkPassword(a, req.field("old_password"))) throw new ApiError(523);
            s.setPassword(a, passwordOf(req, "new_password"));
            return null;
        });

        // retrieve_password(mobile, code, country_code, password): reset by code, no session.
        b.on("user/retrieve_password", req -> {
            long mobile = phoneOf(req);
            String cc = countryOf(req);
            String password = passwordOf(req, "password");
            if (s.useCode(cc, mobile, req.intField("code", -1)) == 0) throw new ApiError(511);
            Account a = s.byPhone(cc, mobile);
            if (a == null) throw new ApiError(20001);
            s.setPassword(a, password);
            return null;
        });

        b.command("newuser", "newuser NICK SEX [BORN]  create another user that finished setup and is logged in, as the other phone"
                + " (SEX 1 man, 2 woman; BORN yyyy-mm-dd, else 25 years ago; a plain picture is its face photo and avatar); prints the uid", args -> {
            int sex = Integer.parseInt(args[2]);
            if ((sex != 1 && sex != 2) || (args.length > 3 && !args[3].matches("\\d{4}-\\d{2}-\\d{2}"))) {
                throw new NumberFormatException();
            }
            Account a = s.createAccount();
            a.nickname = args[1];
            a.sex = sex;
            a.born = args.length > 3 ? args[3]
                    : LocalDate.ofInstant(Instant.ofEpochMilli(s.now()), ZoneId.systemDefault()).minusYears(25).toString();
            a.newStep = null;
            a.isCreate = false;
            // setup leaves the face photo on the wall as the avatar: here one solid colour, another for each user
            int[] colours = {0xE57373, 0x81C784, 0xFFB74D, 0x4DB6AC, 0x9575CD, 0xA1887F};
            ProfileEndpoints.saveFacePhoto(b, a, b.saveFile(ProfileEndpoints.solidPng(256, 256, colours[a.uid % colours.length]), "png"));
            s.login(a); // its phone is logged in: calls reach it
            return "uid " + a.uid;
        });
        // The customer-service account (the app's CUSTOMER_SERVICE_CONV_ID); the console writes as it.
        s.createAccount(b.setting("service_uid", 6387228), "Customer service");
        b.command("vip", "vip UID on|off  give or take VIP (the mine page's customer-service chat, uid 6387228)", args -> {
            Account a = b.accountArg(args[1]);
            a.hasVip = "on".equals(args[2]);
            return "uid " + a.uid + " vip " + a.hasVip;
        });
        b.command("im", "im UID 0|1  the account's IM channel from its next login (0 Hyphenate, 1 RongCloud)", args -> {
            Account a = b.accountArg(args[1]);
            a.im = Integer.parseInt(args[2]);
            return "uid " + a.uid + " im " + a.im;
        });
    }

    /**
     * Ends a successful log-in: shut-out check, the device is remembered, a new session key and IM
     * token; answers {"user": account} (app.net.model.UserWrapper&lt;AccountInfo&gt;).
     */
    static JsonObject logIn(Backend b, Request req, Account a, boolean created) throws ApiError {
        b.store().checkBan(a);
        String device = req.field("device_uuid");
        if (device != null && !device.isEmpty()) a.devices.add(device);
        b.store().login(a);
        a.isCreate = created;
        JsonObject data = userData(b, a);
        a.isCreate = false;
        return data;
    }

    /** {"user": account} as the app's UserWrapper&lt;AccountInfo&gt; reads it (a snapshot). */
    static JsonObject userData(Backend b, Account a) {
        JsonObject data = new JsonObject();
        data.add("user", b.gson().toJsonTree(a));
        return data;
    }

    private static long phoneOf(Request req) throws ApiError {
        long mobile = req.longField("mobile");
        if (mobile <= 0) throw ApiError.badParam("mobile");
        return mobile;
    }

    private static String countryOf(Request req) throws ApiError {
        String cc = Store.digits(req.field("country_code"));
        if (cc.isEmpty()) throw ApiError.badParam("country_code");
        return cc;
    }

    /** 6 to 24 characters, as ModifyPasswordActivity checks. */
    private static String passwordOf(Request req, String field) throws ApiError {
        String p = req.field(field);
        if (p == null || p.length() < 6 || p.length() > 24) throw ApiError.badParam(field);
        return p;
    }
}
