// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The server's state, in memory: accounts (by uid, by country code + phone, by display uid),
 * passwords (salted SHA-256), sessions (one key per account, new at every login), verification
 * codes, shut-out times and WeChat auth codes. Every method is synchronized on the Store; endpoint
 * groups keep their own state in fields they add here (or in maps keyed by uid) the same way.
 */
public class Store {

    /** An active verification code for one phone and one type (the app's get_code "type"). */
    public static final class Code {
        public final String countryCode;
        public final long phone;
        public final int type;
        public final int code;
        public final long issuedAt;
        public final long expiresAt;

        Code(String countryCode, long phone, int type, int code, long issuedAt, long expiresAt) {
            this.countryCode = countryCode;
            this.phone = phone;
            this.type = type;
            this.code = code;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }
    }

    /** get_code types as the app passes them: 1 sign-up (RegisterActivity), 2 log in and password reset. */
    public static final int CODE_REGISTER = 1;
    public static final int CODE_LOGIN = 2;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<Integer, Account> byDisplayUid = new HashMap<>();
    private final Map<String, Account> bySession = new HashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, Account> byWechatCode = new HashMap<>();
    private final List<BiConsumer<Integer, String>> sessionEndListeners = new CopyOnWriteArrayList<>();
    private int nextUid;
    private long clockOffset;

    // settings (content.json "settings")
    final long codeTtlMillis;
    final long codeResendMillis;
    final int imChannel;

    Store(int firstUid, long codeTtlSeconds, long codeResendSeconds, int imChannel) {
        this.nextUid = firstUid;
        this.codeTtlMillis = codeTtlSeconds * 1000;
        this.codeResendMillis = codeResendSeconds * 1000;
        this.imChannel = imChannel;
    }

    // ---- clock ----

    /** The server's clock in epoch ms (the real clock plus {@link #advanceClock}). */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock on (tests: code expiry, end of a shut-out). */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    // ---- accounts ----

    /**
     * A new account: next uid, a random display uid, the IM channel of the settings, and the first
     * setup step ("gender") left to do.
     */
    public synchronized Account createAccount() {
        Account a = new Account();
        a.uid = nextUid++;
        int display;
        do {
            display = 10_000_000 + random.nextInt(90_000_000);
        } while (byDisplayUid.containsKey(display));
        a.displayUid = display;
        a.im = imChannel;
        a.newStep = Account.STEP_GENDER;
        a.isCreate = true;
        a.createdAt = now();
        accounts.put(a.uid, a);
        byDisplayUid.put(display, a);
        return a;
    }

    /** An account with a fixed uid (the customer-service account the app names), set up. */
    public synchronized Account createAccount(int uid, String nickname) {
        int next = nextUid;
        nextUid = uid;
        Account a = createAccount();
        nextUid = next;
        a.nickname = nickname;
        a.newStep = null;
        a.isCreate = false;
        return a;
    }

    public synchronized Account account(int uid) {
        return accounts.get(uid);
    }

    /** A snapshot of all accounts, oldest first. */
    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized Account byPhone(String countryCode, long phone) {
        return byPhone.get(phoneKey(countryCode, phone));
    }

    public synchronized Account byDisplayUid(long displayUid) {
        return displayUid > Integer.MAX_VALUE || displayUid < 0 ? null : byDisplayUid.get((int) displayUid);
    }

    public synchronized void bindPhone(Account a, String countryCode, long phone) {
        if (a.phone != 0) byPhone.remove(phoneKey(a.countryCode, a.phone));
        a.countryCode = digits(countryCode);
        a.phone = phone;
        a.isBind = true;
        byPhone.put(phoneKey(countryCode, phone), a);
    }

    // ---- passwords ----

    public synchronized void setPassword(Account a, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        a.passwordSalt = hex(salt);
        a.passwordHash = hash(a.passwordSalt, password);
    }

    public synchronized boolean checkPassword(Account a, String password) {
        return a.passwordHash != null && password != null
                && MessageDigest.isEqual(a.passwordHash.getBytes(StandardCharsets.US_ASCII),
                hash(a.passwordSalt, password).getBytes(StandardCharsets.US_ASCII));
    }

    // ---- sessions ----

    /**
     * Starts a session: a new random key (the account's previous one stops working; listeners hear
     * of it) and a new IM token "&lt;uid&gt;:&lt;secret&gt;" (the form the app's RongCloud stand-in,
     * InMemoryTransport, accepts). Returns the key, also left in {@link Account#sessionKey}.
     */
    public String login(Account a) {
        String old;
        String key;
        synchronized (this) {
            old = a.sessionKey;
            if (old != null) bySession.remove(old);
            key = randomHex(16);
            bySession.put(key, a);
            a.sessionKey = key;
            a.rcToken = a.uid + ":" + randomHex(16);
        }
        if (old != null) fireSessionEnd(a.uid, old);
        return key;
    }

    /** Ends the account's session (its key answers 10005 from now on). */
    public void endSession(Account a) {
        String old;
        synchronized (this) {
            old = a.sessionKey;
            if (old == null) return;
            bySession.remove(old);
            a.sessionKey = null;
        }
        fireSessionEnd(a.uid, old);
    }

    /** The account a session key names, or null. */
    public synchronized Account bySession(String key) {
        return key == null || key.isEmpty() ? null : bySession.get(key);
    }

    /** Called with (uid, old key) when a key stops working (new login, endSession). */
    public void onSessionEnd(BiConsumer<Integer, String> listener) {
        sessionEndListeners.add(listener);
    }

    private void fireSessionEnd(int uid, String key) {
        for (BiConsumer<Integer, String> l : sessionEndListeners) l.accept(uid, key);
    }

    // ---- verification codes (no SMS gateway: printed on the console) ----

    /**
     * A new 4-digit code for the phone and type (the app's code screens take exactly 4 digits,
     * VerifyCodeLoginActivity only 1000..9999), valid for the settings' code_ttl_seconds; it
     * replaces the type's previous code. Asking again within code_resend_seconds answers 10008
     * for sign-up (RegisterActivity: "already sent, no need to resend") and 10009 otherwise
     * (VerifyCodeLoginActivity: "too many attempts").
     */
    public String issueCode(String countryCode, long phone, int type) throws ApiError {
        int value;
        synchronized (this) {
            long now = now();
            String key = phoneKey(countryCode, phone) + "#" + type;
            Code prev = codes.get(key);
            if (prev != null && prev.expiresAt > now && now - prev.issuedAt < codeResendMillis) {
                throw new ApiError(type == CODE_REGISTER ? 10008 : 10009);
            }
            value = 1000 + random.nextInt(9000);
            codes.put(key, new Code(digits(countryCode), phone, type, value, now, now + codeTtlMillis));
        }
        System.out.println("[backend] code for +" + digits(countryCode) + " " + phone + ": " + value);
        return String.valueOf(value);
    }

    /**
     * Checks a code for the phone against its active codes of every type; a match is used up.
     * Returns the matching code's type, or 0 when none matches (wrong or expired).
     */
    public synchronized int useCode(String countryCode, long phone, int code) {
        long now = now();
        String prefix = phoneKey(countryCode, phone) + "#";
        for (Iterator<Map.Entry<String, Code>> it = codes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Code> e = it.next();
            Code c = e.getValue();
            if (c.expiresAt <= now) {
                it.remove();
            } else if (e.getKey().startsWith(prefix) && c.code == code) {
                it.remove();
                return c.type;
            }
        }
        return 0;
    }

    /** The unexpired codes. */
    public synchronized List<Code> activeCodes() {
        long now = now();
        List<Code> list = new ArrayList<>();
        for (Code c : codes.values()) if (c.expiresAt > now) list.add(c);
        return list;
    }

    // ---- shut-out ("downtime", answered 20131 with the remaining seconds) ----

    public synchronized void ban(Account a, long seconds) {
        a.bannedUntil = seconds <= 0 ? 0 : now() + seconds * 1000;
        a.isBan = a.bannedUntil != 0;
    }

    /** Remaining shut-out time in whole seconds (rounded up), 0 when none. */
    public synchronized long banRemaining(Account a) {
        long left = a.bannedUntil - now();
        if (left <= 0) {
            a.bannedUntil = 0;
            a.isBan = false;
            return 0;
        }
        return (left + 999) / 1000;
    }

    /** Throws 20131 with the remaining seconds as the message while the account is shut out. */
    public void checkBan(Account a) throws ApiError {
        long left = banRemaining(a);
        if (left > 0) throw new ApiError(ApiError.DOWNTIME, String.valueOf(Math.min(left, Integer.MAX_VALUE)));
    }

    // ---- WeChat (the auth code the app's WeChat login hands over names one account) ----

    public synchronized Account byWechatCode(String code) {
        return byWechatCode.get(code);
    }

    public synchronized void bindWechatCode(String code, Account a) {
        byWechatCode.put(code, a);
    }

    // ---- helpers ----

    /** "+86 " → "86". */
    public static String digits(String countryCode) {
        return countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
    }

    private static String phoneKey(String countryCode, long phone) {
        return digits(countryCode) + ":" + phone;
    }

    public synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return hex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }
}
