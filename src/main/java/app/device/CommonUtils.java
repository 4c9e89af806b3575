/*
 * Static helpers shared across the app: one private SharedPreferences file, device identifiers and
 * network addresses, file and directory handling, bitmap rotation, blur and gallery saving, date
 * and age math, view and dialog helpers, launcher badge updates and error-code mapping. There are
 * no instances, and only two pieces of shared state: the prefs field, created when the class loads
 * from BaseApp.app, and cachedConfig, filled lazily by readConfigCache. Several helpers build on
 * one another: getDeviceUuid gathers four identifiers and hashes them through sha1Bytes and toHex,
 * getAge runs parseDateToCalendar into getAgeYears, and updateBadge sends one count to every badge
 * channel. Most methods catch exceptions and return a fallback such as "", null, 0 or a
 * placeholder instead of throwing, so callers must check what comes back.
 */
package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.luck.picture.lib.entity.LocalMedia;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.ui.launch.LauncherActivity;
import com.lorrelix.social.xjfad.ui.web.WebViewActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.AccountManager;
import app.ui.lifecycle.WeakConsumer;
import app.listener.ActivityLifecycleAdapter;
import chat.message.MessageTypes;
import app.ui.MessageDialog;
import app.im.api.Conversation2;
import app.im.api.ImMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class CommonUtils {

    /**
     * Created when the class first loads, from BaseApp.app, so that field must be set before any
     * CommonUtils member is touched or class initialization fails. Every pref helper below reads
     * and writes this one "common_params" file. The setters use apply(), which updates the
     * in-memory map at once and writes to disk in the background.
     */
    public static final SharedPreferences prefs =
            BaseApp.app.getSharedPreferences("common_params", Context.MODE_PRIVATE);
    /**
     * Filled lazily by readConfigCache. Once it is non-empty it is returned as is, so a later
     * writeConfigFile in the same process is not seen until this field is cleared.
     */
    public static String cachedConfig;

    public static boolean getPrefBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setPrefString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static String getPrefString(String key) {
        // A missing key reads as "", so callers cannot tell an absent key from one stored as
        // empty.
        return prefs.getString(key, "");
    }

    public static void setPrefBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static int getPrefInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void setPrefInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }


    /**
     * Encodes as form data in UTF-8, so a space becomes "+" rather than "%20". Any exception
     * returns the input unchanged.
     */
    public static String urlEncode(String content) {
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (Exception ignored) {

        }
        return content;
    }

    /**
     * Keeps the existing query parameters and appends the new ones without replacing any.
     * Uri.Builder percent-encodes each key and value, and the map's iteration order sets their
     * order. For example, a url ending in "?a=1" with {b -> "x y"} ends up with "?a=1&b=x%20y".
     */
    public static String appendQueryParams(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Joins the non-empty identifiers in the order IMEI, Android ID, serial, board UUID, with "|"
     * after each of the first three. For example, an empty IMEI, Android ID "ab", serial "S1" and
     * board "F0" give "ab|S1|F0". The result is the SHA-1 of that string as 40 uppercase hex
     * characters, so the same inputs always give the same id.
     */
    public static String getDeviceUuid(Context c) {
        StringBuilder builder = new StringBuilder();
        String imei = getImei(c);
        String androidId = getAndroidId(c);
        String serial = getSerial();
        String boardUuid = getBoardUuid();
        // getBoardUuid returns either a UUID string or "", never null, so this replace always has
        // a string to work on.
        boardUuid = boardUuid.replace("-", "");
        if (imei != null && imei.length() > 0) {
            builder.append(imei);
            builder.append("|");
        }
        if (androidId != null && androidId.length() > 0) {
            builder.append(androidId);
            builder.append("|");
        }
        if (serial != null && serial.length() > 0) {
            builder.append(serial);
            builder.append("|");
        }
        if (boardUuid.length() > 0) {
            builder.append(boardUuid);
        }

        // The hash is only computed when at least one identifier was found. sha1Bytes returns an
        // empty array on failure and toHex turns that into "", so the length check sends that case
        // to the random fallback.
        if (builder.length() > 0) {
            try {
                byte[] sha1 = sha1Bytes(builder.toString());
                String s = toHex(sha1);
                if (s.length() > 0) {
                    return s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A new random 32-character hex string on every call, not stored here. A device with no
        // readable identifiers therefore gets a different id each time.
        return UUID.randomUUID().toString().replace("-", "");

    }

    /**
     * Each of eight Build fields adds the last decimal digit of its length after a fixed prefix;
     * for example, a MODEL of length 17 adds 7. The hashCode of that digit string, sign-extended
     * from int, becomes the high 64 bits of the UUID, and the hashCode of Build.SERIAL becomes the
     * low 64 bits. The same build values therefore always give the same string. Any exception
     * gives "".
     */
    @SuppressLint("HardwareIds")
    public static String getBoardUuid() {
        try {

            int part1 = Build.BOARD.length() % 10;
            int part2 = Build.BRAND.length() % 10;
            int part3 = Build.DEVICE.length() % 10;
            int part4 = Build.HARDWARE.length() % 10;
            int part5 = Build.ID.length() % 10;
            int part6 = Build.MODEL.length() % 10;
            int part7 = Build.PRODUCT.length() % 10;
            int part8 = Build.SERIAL.length() % 10;
            //拼成字符串
            StringBuilder devIdShort = new StringBuilder();
            devIdShort.append("3883756").append(part1)
                    .append(part2).append(part3).append(part4)
                    .append(part5).append(part6).append(part7).append(part8);
            return new UUID(devIdShort.toString().hashCode(), Build.SERIAL.hashCode()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any exception while reading the field gives "", which getDeviceUuid skips like a missing
     * value.
     */
    @SuppressLint("HardwareIds")
    public static String getSerial() {
        try {
            return Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A missing telephony service, or any exception such as one raised when phone-state permission
     * is absent, gives "". getDeviceId can also return null, which getDeviceUuid skips as well.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context c) {
        TelephonyManager tm;
        try {
            tm = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
            if (tm == null) return "";
            return tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any exception gives "". A null from the settings provider is passed through unchanged.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context c) {
        try {
            return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the 20-byte SHA-1 of the UTF-8 bytes of s. If no digest can be produced, including
     * for a null s, it returns an empty array, which toHex turns into "".
     */
    public static byte[] sha1Bytes(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            digest.update(s.getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (Exception e) {
        }
        return "".getBytes();
    }


    /**
     * Shorthand for deleteFileQuietly on a path string.
     */
    public static void deleteFilePath(String filePath) {
        deleteFileQuietly(new File(filePath));
    }

    /**
     * A directory is first emptied by deleteRecursively, which removes its contents but not the
     * directory itself, so the delete() that follows removes the now-empty directory. Nothing is
     * thrown or returned; success shows only in the debug log.
     */
    public static void deleteFileQuietly(File file) {
        try {
            if (file.isDirectory()) {
                deleteRecursively(file);
            }
            if (file.delete()) {
                Log.d("Utils", "delete success");
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Skips show() when the activity is null, finishing or destroyed, and catches exceptions
     * thrown by show() itself.
     */
    public static void showDialogSafely(Activity activity, Dialog dialog) {
        if (isActivityAlive(activity)) {
            try {
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the same liveness check as showDialogSafely, then runs the consumer with the activity
     * and discards anything it throws.
     */
    public static void runIfAlive(Activity activity, WeakConsumer<Activity> c) {
        if (isActivityAlive(activity)) {
            try {
                c.accept(activity);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Deletes everything below src but leaves src in place when it is a directory; a plain file is
     * deleted directly. Child directories are emptied by recursion and then deleted. The walk
     * stops at the first failure and returns false, leaving the remaining entries untouched. A
     * missing src also returns false, while an empty or unlistable directory returns true.
     */
    public static boolean deleteRecursively(File src) {
        if (!src.exists()) return false;
        if (src.isFile()) {
            return src.delete();
        }
        File[] list = src.listFiles();
        if (list != null && list.length > 0) {
            for (File f : list) {
                if (!deleteRecursively(f) || (f.isDirectory() && !f.delete())) return false;
            }
        }
        return true;
    }

    /**
     * An existing file is deleted first, so on success the file is always new and empty. Returns
     * false if that delete or createNewFile fails or throws. Otherwise it reports whether the new
     * file is both readable and writable.
     */
    public static boolean createFileIfMissing(File file) {
        if (file.exists() && !file.delete()) return false;
        try {
            if (!file.createNewFile()) return false;
        } catch (Exception e) {
            return false;
        }

        return file.canRead() && file.canWrite();
    }

    /**
     * Prefers the app-specific external cache directory. Falls back to the internal cache when the
     * external one is null, does not exist or is not writable.
     */
    public static File getCacheDirectory(Context c) {
        File cacheFile = c.getExternalCacheDir();
        if (cacheFile == null || (!cacheFile.exists() || !cacheFile.canWrite())) {
            cacheFile = c.getCacheDir();
        }
        return cacheFile;
    }

    /**
     * Same fallback rule as getCacheDirectory, applied to the app-specific files directory with no
     * type subfolder.
     */
    public static File getFilesDirectory(Context c) {
        File filesFile = c.getExternalFilesDir(null);
        if (filesFile == null || (!filesFile.exists() || !filesFile.canWrite())) {
            filesFile = c.getFilesDir();
        }
        return filesFile;
    }

    /**
     * Returns the subdirectory even when mkdirs failed; the failure is only logged, so callers
     * that write into it must handle errors themselves.
     */
    public static File getCacheSubDir(Context c, String name) {
        File file = new File(getCacheDirectory(c), name);
        if (!(file.exists()) && !file.mkdirs()) {
            Log.e("Utils", "create file fail");
        }
        return file;
    }

    /**
     * Same as getCacheSubDir, but under getFilesDirectory.
     */
    public static File getFilesSubDir(Context c, String name) {
        File file = new File(getFilesDirectory(c), name);
        if (!(file.exists()) && !file.mkdirs()) {
            Log.e("Utils", "create file fail");
        }
        return file;
    }

    /**
     * Picks one of five drawable ids when sex is 1 and one of six otherwise; the last id appears
     * in both pools. The Random is seeded with the current millisecond, so two calls in the same
     * millisecond return the same pick. nextInt keeps rnd inside the switch cases, so the final
     * throw is not reached.
     */
    public static int randomDrawableRes(int sex) {
        Random random = new Random(System.currentTimeMillis());
        int rnd;
        if (sex == 1) {
            rnd = random.nextInt(5);
            switch (rnd) {
                case 0:
                    return 2131230954;
                case 1:
                    return 2131230955;
                case 2:
                    return 2131230956;
                case 3:
                    return 2131230957;
                case 4:
                    return 2131230953;
            }
        } else {
            rnd = random.nextInt(6);
            switch (rnd) {
                case 0:
                    return 2131230948;
                case 1:
                    return 2131230949;
                case 2:
                    return 2131230950;
                case 3:
                    return 2131230951;
                case 4:
                    return 2131230952;
                case 5:
                    return 2131230953;
            }
        }
        throw new IllegalArgumentException("rnd out of range");
    }

    /**
     * Compares the calling thread with the main looper's thread and throws IllegalStateException
     * on any other thread.
     */
    public static void checkMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("must be main thread execute");
        }
    }

    /**
     * Returns the keys in the array's ascending key order. A null or empty array gives null, not
     * an empty list.
     */
    public static List<Integer> keysOf(SparseArray<Conversation2> sparseArray) {
        if (sparseArray != null && sparseArray.size() > 0) {
            List<Integer> keys = new ArrayList<>();
            for (int i = 0; i < sparseArray.size(); i++) {
                keys.add(sparseArray.keyAt(i));
            }
            return keys;
        }
        return null;
    }

    /**
     * Reads the EXIF orientation from the image at path file and rotates the bitmap by the
     * matching angle. When isMat is set it also mirrors the image horizontally; postScale comes
     * after postRotate, so the mirror is applied to the rotated image. A 90 or 270 degree turn
     * swaps width and height in the result. ExifInterface throws IOException if the file cannot be
     * read.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, boolean isMat, String file) throws IOException {
        ExifInterface exif = new ExifInterface(file);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        int degree = exifRotation(orientation);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        if (isMat) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Maps an EXIF orientation to clockwise degrees. Each mirrored orientation is grouped with one
     * rotation angle and its flip is dropped here; normal, undefined and horizontal flip all give
     * 0.
     */
    public static int exifRotation(int exOrientation) {
        switch (exOrientation) {
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 90;
        }
        return 0;
    }

    /**
     * Counts whole years from birth to today: the year difference, minus one if this year's
     * birthday has not come yet. For example, with a birth year 24 years back, a birth month of 5
     * and today in month 3, diff starts at 24 and drops to 23; on the birthday itself it stays 24.
     * A future birth date is clamped to 0.
     */
    public static int getAgeYears(Calendar birth) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        int birthY = birth.get(Calendar.YEAR);
        int birthM = birth.get(Calendar.MONTH);
        int birthD = birth.get(Calendar.DATE);
        int diff = year - birthY;

        if (month > birthM) {
            // ok
        } else if (month == birthM) {
            if (day >= birthD) {
                // ok
            } else {
                diff -= 1;
            }
        } else {
            diff -= 1;
        }

        return Math.max(diff, 0);
    }

    /**
     * Parses yyyy-MM-dd. An unparsable or null string leaves the calendar at the current time, so
     * getAge on bad input gives 0.
     */
    public static Calendar parseDateToCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date d = getDateFormat().parse(date);
            if (d != null) {
                calendar.setTime(d);
            }
        } catch (Exception ignored) {
        }
        return calendar;
    }

    /**
     * Creates a new SimpleDateFormat on every call, because that class is not thread-safe and
     * cannot be shared between callers without locking. The English locale keeps parsing and
     * formatting independent of the device language.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * Formats as yyyy-MM-dd. A null calendar or any other error gives "".
     */
    public static String formatDate(Calendar calendar) {
        try {
            return getDateFormat().format(calendar.getTime());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only works when the current text is Spannable; for plain text it just sets the movement
     * method. The copy is rebuilt so that each former URLSpan range carries a ClickableSpan that
     * opens the in-app web view, titled with the link's visible text.
     */
    public static void linkifyUrls(Context context, TextView ownTextView) {
        ownTextView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = ownTextView.getText();
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            URLSpan[] urlSpans = spannable.getSpans(0, text.length(), URLSpan.class);
            SpannableStringBuilder styledString = new SpannableStringBuilder(text);
            // Clearing every span also drops any styling that is not a link; only the link ranges
            // are restored below.
            styledString.clearSpans();
            for (final URLSpan u : urlSpans) {
                int start = spannable.getSpanStart(u);
                int end = spannable.getSpanEnd(u);
                final CharSequence subSequence = text.subSequence(start, end);
                String title = subSequence.toString();
                styledString.setSpan(new ClickableSpan() {
                    // When the app.static.url property is unset, its default equals the searched
                    // prefix, so the URL opens unchanged. The context captured here is the one
                    // used at click time.
                    @Override
                    public void onClick(@NonNull View widget) {
                        // the pages' host in the texts is the static pages' setting (app.static.url)
                        WebViewActivity.launch(context, u.getURL().replace("http://static.example",
                                System.getProperty("app.static.url", "http://static.example")), title);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setUnderlineText(false);
                        super.updateDrawState(ds);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            // The view's text now holds ClickableSpans and no URLSpans. A second call on the same
            // view would therefore clear the spans and find no links to rebuild.
            ownTextView.setText(styledString);
        }
    }

    /**
     * Age in whole years from a yyyy-MM-dd string; unparsable input counts as today and gives 0.
     */
    public static int getAge(String dateOfBirth) {
        Calendar birthDate = parseDateToCalendar(dateOfBirth);
        return getAgeYears(birthDate);
    }

    /**
     * Reads the "params" query value and decodes it with URLDecoder on top of the decoding
     * getQueryParameter already does. It then passes the result to IntentParams.fill on the
     * bundle; a missing or empty value is passed as null. Any failure returns whatever the bundle
     * holds at that point, possibly nothing.
     */
    public static Bundle parseParamsBundle(String url) {
        Bundle bundle = new Bundle();
        try {
            Uri uri = Uri.parse(url);
            String paramsString = uri.getQueryParameter("params");
            if (TextUtils.isEmpty(paramsString)) {
                paramsString = null;
            } else {
                paramsString = URLDecoder.decode(paramsString, "utf-8");
            }

            IntentParams.fill(new IntentParams.BundleHolder(bundle), paramsString);
        } catch (Exception ignored) {
        }
        return bundle;
    }

    /**
     * Uses a different source per platform level: WifiManager below API 23, the wlan0 sysfs file
     * at API 23, and the network interface list from API 24 on. The NO_DEFAULT_MAC placeholder is
     * turned into "", but null can still come back from getWifiMac or readMacFromFile.
     */
    public static String getMacAddress(Context context) {

        String macAddress;
        if (Build.VERSION.SDK_INT < 23) {
            macAddress = getWifiMac(context);
        } else if (Build.VERSION.SDK_INT < 24) {
            macAddress = readMacFromFile();
        } else {
            macAddress = getMacFromInterface();
        }
        if (macAddress != null && macAddress.equals(NO_DEFAULT_MAC)) {
            macAddress = "";
        }
        return macAddress;
    }

    /**
     * Returns NO_DEFAULT_MAC for a null context or a missing Wi-Fi service, and null when
     * connection info cannot be read. Otherwise it returns the reported address upper-cased with
     * the English locale; an empty address is returned as is.
     */
    @SuppressLint("HardwareIds")
    public static String getWifiMac(Context context) {
        if (context == null) {
            return NO_DEFAULT_MAC;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return NO_DEFAULT_MAC;
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception ignored) {
        }
        if (wifiInfo == null) return null;
        String macAddress = wifiInfo.getMacAddress();
        if (!TextUtils.isEmpty(macAddress)) {
            macAddress = macAddress.toUpperCase(Locale.ENGLISH);
        }
        return macAddress;

    }

    /**
     * Placeholder that the lookups return when no real address is available; getMacAddress turns
     * it into "".
     */
    private static final String NO_DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * Returns the first line of the wlan0 address file, or NO_DEFAULT_MAC if the file cannot be
     * opened or read. An empty file gives null. Try-with-resources closes the reader in every
     * case.
     */
    public static String readMacFromFile() {
        String address = NO_DEFAULT_MAC;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
            address = reader.readLine();
        } catch (IOException ignored) {
        }

        return address;
    }

    /**
     * Only the interface named wlan0, compared without case, is used. Each byte is written as two
     * uppercase hex digits and a colon, and the trailing colon is removed. A negative byte prints
     * as its unsigned value, so bytes {0x1A, -1} give "1A:FF". No wlan0 or any exception gives
     * NO_DEFAULT_MAC, while a wlan0 with no hardware address gives "".
     */
    public static String getMacFromInterface() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return NO_DEFAULT_MAC;
    }


    /**
     * Scales the source to scaleWidth by scaleHeight first, so both the blur work and the returned
     * bitmap use those dimensions. The output starts as a copy of the scaled input and is then
     * overwritten with the blurred pixels. blurRadius must be greater than 0 and at most 25, or
     * the blur intrinsic's setRadius throws.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float blurRadius,
                                    int scaleWidth, int scaleHeight) {
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
        //输出的Bitmap
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        //创建RenderScript
        RenderScript rs = RenderScript.create(context);
        //创建ScriptIntrinsicBlur
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        //创建要处理输入的Allocation
        Allocation inProcAllocation = Allocation.createFromBitmap(rs, inputBitmap);
        //创建输出处理的Allocation
        Allocation outProcAllocation = Allocation.createFromBitmap(rs, outputBitmap);
        //设置模糊半径
        blurScript.setRadius(blurRadius);
        //设置输入
        blurScript.setInput(inProcAllocation);
        // Runs the blur from the input allocation into the output allocation; outputBitmap still
        // holds the unblurred copy until the copy-back below.
        blurScript.forEach(outProcAllocation);
        //将模糊处理之后的数据拷贝给输出的outputBitmap
        outProcAllocation.copyTo(outputBitmap);
        return outputBitmap;
    }


    /**
     * Uses the application's input method service. binder is the window token of a view in the
     * focused window. HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
     */
    public static void hideKeyboard(IBinder binder) {
        InputMethodManager imm = (InputMethodManager) BaseApp.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Masks each byte to 0..255 and pads a single hex digit with a leading zero, so every byte
     * gives exactly two characters; {10, -1} gives "0AFF". An empty array gives "".
     */
    public static String toHex(byte[] byteArray) {
        final StringBuilder hexString = new StringBuilder();
        for (final byte b : byteArray) {
            final int value = b & 0xFF;
            final String hexStr = Integer.toHexString(value);
            if (hexStr.length() == 1) {
                hexString.append("0");
            }
            hexString.append(hexStr);
        }

        return hexString.toString().toUpperCase(Locale.CHINA);
    }

    // Places the popup below the anchor, or above it when there is not enough room below
    public static int[] getPopupLocation(View anchor, View popup) {
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        int anchorHeight = anchor.getHeight();
        int screenHeight = DeviceUtils.getScreenSize(anchor.getContext()).y;
        // Both measure specs are 0, which means UNSPECIFIED, so the popup reports its natural
        // height even before it is attached.
        popup.measure(0, 0);
        int popupHeight = popup.getMeasuredHeight();
        int[] location = new int[2];
        // On a 2000 px screen, an anchor at y 1700 with height 100 leaves 200 px below it, so a
        // 300 px popup goes to y 1400, above the anchor. The x coordinate always matches the
        // anchor's left edge.
        if (screenHeight - anchorLocation[1] - anchorHeight < popupHeight) {
            location[1] = anchorLocation[1] - popupHeight;
        } else {
            location[1] = anchorLocation[1] + anchorHeight;
        }
        location[0] = anchorLocation[0];
        return location;
    }

    /**
     * GONE also removes the views from layout, so the space they took is released.
     */
    public static void hideViews(final View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    public static void showViews(final View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static String ipToString(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Chooses by active network type. On mobile it returns the first non-loopback IPv4 address of
     * any interface, on Wi-Fi the address from WifiInfo, and on Ethernet the result of
     * getFirstIpv4. Returns null when disconnected, for any other type, when the mobile scan finds
     * nothing, or on any exception.
     */
    public static String getLocalIp(Application app) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    try {
                        for (Enumeration<NetworkInterface> en = NetworkInterface
                                .getNetworkInterfaces(); en.hasMoreElements(); ) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf
                                    .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    return ipToString(ipAddress);
                } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return getFirstIpv4();
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public static String getFirstIpv4() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return "0.0.0.0";
    }

    /**
     * Joins eight fields with commas in a fixed order. A null field appears as "null", and a comma
     * inside a path makes the text ambiguous to split.
     */
    public static String mediaToString(LocalMedia localMedia) {
        return localMedia.getId() + "," + localMedia.getPath() + "," +
                localMedia.getRealPath() + "," + localMedia.getOriginalPath() + "," +
                localMedia.getCompressPath() + "," + localMedia.getCutPath() +
                "," + localMedia.getAndroidQToPath() + "," + localMedia.getMimeType();
    }

    /**
     * Picks the most processed path available. First comes the crop path whenever the item is cut,
     * even if that path is empty. Then comes a non-empty compressed path. Then comes the copied
     * path on API 29 and above, or the real path below that, followed by path. Last is
     * originalPath, which may itself be empty or null.
     */
    public static String getMediaPath(LocalMedia localMedia) {
        if (localMedia.isCut()) {
            return localMedia.getCutPath();
        }
        if (localMedia.isCompressed()) {
            String compressPath = localMedia.getCompressPath();
            if (!TextUtils.isEmpty(compressPath)) {
                return compressPath;
            }
        }
        String realPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            realPath = localMedia.getAndroidQToPath();
        } else {
            realPath = localMedia.getRealPath();
        }
        if (!TextUtils.isEmpty(realPath)) {
            return realPath;
        }
        String path = localMedia.getPath();
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        return localMedia.getOriginalPath();
    }


    /**
     * Inserts a MediaStore image row with the given name and description, writes the bitmap into
     * it, and returns the new content uri as a string, or null. If opening or writing the stream
     * throws IOException, the row is deleted so no empty entry remains. After the write, a
     * thumbnail is fetched for the new id and stored through saveThumbnail. Failures in that step
     * are swallowed and do not change the returned uri.
     */
    public static String saveBitmapToGallery(@NotNull ContentResolver contentResolver, @NotNull Bitmap bitmap,
                                             String name, String description) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }

        Uri url = null;


        try {
            url = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url != null) {
                try (OutputStream out = contentResolver.openOutputStream(url)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    contentResolver.delete(url, null, null);
                    url = null;
                }
            }
            long mediaId = ContentUris.parseId(url);
            saveThumbnail(contentResolver, MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                    mediaId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null), mediaId);

        } catch (Exception ignored) {

        }

        return url != null ? url.toString() : null;
    }

    /**
     * Scales each axis separately so both come out at 50 pixels, so the aspect ratio is not kept;
     * a 200x100 source is scaled by 0.25 and 0.5. It then inserts a thumbnail row linked to
     * mediaId, cast to int, and writes the scaled bitmap into it. Every failure in the insert or
     * write is swallowed.
     */
    public static void saveThumbnail(@NotNull ContentResolver contentResolver, @NotNull Bitmap bitmap, long mediaId) {

        Matrix m = new Matrix();
        int defWh = 50;
        m.setScale(((float) defWh / bitmap.getWidth()), ((float) defWh) / bitmap.getHeight());

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) mediaId);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, bitmap.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, bitmap.getWidth());

        try {
            Uri result = contentResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
            if (result != null) {
                try (OutputStream out = contentResolver.openOutputStream(result)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
        } catch (Exception ignored) {

        }


    }

    /**
     * Zero or a negative count hides the badge. Counts above 99 are capped in the text, so 150
     * shows "99+" and 7 shows "7".
     */
    @SuppressLint("SetTextI18n")
    public static void setBadgeCount(TextView tv, int count) {
        if (count <= 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(count > 99 ? "99+" : (count + ""));
        }
    }

    /**
     * Keeps the view's original typeface and switches to its bold style while a finger is down. A
     * move leaves it bold, and any other action, such as up or cancel, restores the normal style.
     * Returning false lets the view's own press and click handling still run.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void enableTypefaceTouch(TextView view) {
        final Typeface typeface = view.getTypeface();
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.setTypeface(typeface, Typeface.BOLD);
                }
                break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default: {
                    view.setTypeface(typeface, Typeface.NORMAL);
                }
                break;
            }
            return false;
        });
    }

    /**
     * Returns "no_permission" without phone-state permission, and "wifi" when DeviceUtils reports
     * a Wi-Fi connection. Otherwise it returns "type_" followed by TelephonyManager's numeric
     * network type. The permission is checked first, so a device on Wi-Fi without the permission
     * still reports "no_permission".
     */
    public static String getNetworkType2(Context c) {
        int permission = ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return "no_permission";
        }
        boolean connected = DeviceUtils.isWifiConnected(c);
        if (connected) {
            return "wifi";
        }
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return ("type_" + telephonyManager.getNetworkType());
    }


    /**
     * True only when the fragment is added, is not being removed or detached, still has an
     * activity and has a created view, so work after its view is destroyed is rejected.
     */
    public static boolean isFragmentAlive(Fragment fragment) {
        return (fragment != null && !fragment.isRemoving() && fragment.getActivity() != null
                && !fragment.isDetached() && fragment.isAdded() && fragment.getView() != null);
    }

    /**
     * A finishing activity also counts as dead, so work arriving after finish() is skipped.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * time is an absolute timestamp in the same seconds-based clock as Clock.now(). A value of 0,
     * or a time less than 60 seconds ago (including a future time), gets the under-a-minute
     * string. Less than an hour uses minutes, less than a day uses hours, and less than 30 days
     * uses days, each rounded down and passed as the format argument. Thirty days or more gets a
     * fixed string. For example, 7200 seconds ago gives 2 with the hours string.
     */
    public static String formatRelativeTime(Context context, int time) {
        if (time == 0) return context.getString(2131886595);
        int now = Clock.now();
        int latest = now - time;
        if (latest < 60) {
            return context.getString(2131886595);
        }
        int num;
        int res;
        if (latest < 60 * 60) {
            res = 2131886300;
            num = latest / 60;
        } else if (latest < 24 * 3600) {
            res = 2131886299;
            num = latest / 3600;
        } else if (latest < 30 * 24 * 3600) {
            res = 2131886298;
            num = latest / (3600 * 24);
        } else {
            return context.getString(2131886593);
        }
        return context.getString(res, num);
    }


    /**
     * True when at least one activity can handle i. A null package manager counts as unresolvable.
     */
    public static boolean isIntentResolvable(Context c, Intent i) {
        final PackageManager packageManager = c.getPackageManager();
        if (packageManager != null) {
            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(i, 0);
            return resolveInfo.size() > 0;
        }
        return false;
    }

    /**
     * Ignores anything that does not start with the app's open prefix. The "activity" query value
     * is a class name inside this app's own package, and "params" is applied as extras through
     * IntentParams.applyParams. Both values are decoded again after getQueryParameter's own
     * decoding. If parsing or decoding throws, the whole uri is sent as an ACTION_VIEW intent
     * instead. The intent is started only when an activity resolves it with MATCH_DEFAULT_ONLY, so
     * an unknown class name is silently dropped.
     */
    public static void handleSchemeUri(Activity activity, String uriString) {
        if (TextUtils.isEmpty(uriString)) return;
        if (!uriString.startsWith("sawa://open")) return;
        PackageManager packageManager = activity.getPackageManager();
        Intent target;
        try {
            Uri uri = Uri.parse(uriString);
            String paramsString = uri.getQueryParameter("params");
            String activityString = uri.getQueryParameter("activity");
            if (TextUtils.isEmpty(paramsString)) {
                paramsString = null;
            } else {
                paramsString = URLDecoder.decode(paramsString, "utf-8");
            }
            activityString = URLDecoder.decode(activityString, "utf-8");

            if (activityString != null) {
                target = new Intent();
                // The component's package is always this app's own, so the uri can only name
                // activities inside this app.
                target.setComponent(new ComponentName(activity.getPackageName(), activityString));
                if (!TextUtils.isEmpty(paramsString)) {
                    IntentParams.applyParams(target, paramsString);
                }
            } else {
                target = null;
            }
        } catch (Exception ignored) {
            target = new Intent();
            target.setAction(Intent.ACTION_VIEW);
            target.setData(Uri.parse(uriString));
        }
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            activity.startActivity(target);
        }
    }

    /**
     * Copies the list into an array for the varargs API. Below API 21 it returns null, which
     * startActivity accepts as no options.
     */
    public static Bundle makeTransitionBundle(Activity activity, List<Pair<View, String>> pairs) {
        Pair<View, String>[] pairs1 = new Pair[pairs.size()];
        pairs.toArray(pairs1);
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, pairs1);
            return options.toBundle();
        }
        return null;
    }


    /**
     * Walks the messages from the last element backwards and returns the first one that
     * MessageTypes marks displayable and that has non-empty display text. If none qualifies it
     * falls back to the element at index 0. A null or empty list gives null.
     */
    public static ImMessage getLatestMessage(Conversation2 conversation) {
        final List<? extends ImMessage> messages = IM.getInstance(BaseApp.app).getMessages(conversation);
        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                ImMessage message = messages.get(i);
                if (MessageTypes.isDisplayable(message)
                        && !TextUtils.isEmpty(MessageTypes.getDisplayText(BaseApp.app, message))) {
                    return message;
                }
            }
        }
        return (messages != null && messages.size() > 0) ? messages.get(0) : null;
    }

    /**
     * Writes content to a hidden config file in a hidden folder at the root of shared external
     * storage, replacing any earlier file. Nothing happens unless storage is mounted and its root
     * is readable and writable. A failed mkdir is only logged, after which the FileOutputStream
     * throws to the caller. The bytes use the platform default charset, and cachedConfig is not
     * updated.
     */
    public static void writeConfigFile(String content) throws Exception {
        boolean sdCardWritable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File sdCardDir = Environment.getExternalStorageDirectory();
        boolean b2 = sdCardDir.canRead();
        boolean b3 = sdCardDir.canWrite();
        if (sdCardWritable && b2 && b3) {
            File dir1 = new File(Environment.getExternalStorageDirectory(), "/.sawa/");
            if (!(dir1.exists()) && !dir1.mkdir()) {
                Log.d("Utils", "create file failed");
            }
            File file = new File(Environment.getExternalStorageDirectory(), "/.sawa/.config.txt");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(content.getBytes());
            }
        }
    }

    /**
     * Returns cachedConfig without touching storage once it is non-empty. Otherwise it reads the
     * file that writeConfigFile writes and joins its lines with no separator, so line breaks are
     * lost. The result stays null or "" when the file is absent, storage is unavailable or reading
     * fails.
     */
    public static String readConfigCache() {
        if (TextUtils.isEmpty(cachedConfig)) {
            boolean sdCardWritable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            File sdCardDir = Environment.getExternalStorageDirectory();
            boolean b2 = sdCardDir.canRead();
            boolean b3 = sdCardDir.canWrite();
            if (sdCardWritable && b2 && b3) {
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), "/.sawa/.config.txt");
                    if (file.exists()) {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        cachedConfig = sb.toString();
                        reader.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cachedConfig;
    }

    /**
     * Day of month, 1 to 31, for epoch milliseconds in the device's default time zone.
     */
    public static int getDayOfMonth(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return c.get(Calendar.DAY_OF_MONTH);
    }


    public static void doNothing(String data) {

    }

    /**
     * Maps an error code to a string resource id, where 0 means there is no message. Codes -1 and
     * 5000 share one id. Code 6000 is split further by errorMsg, upper-cased with the default
     * locale, so "network_error" matches NETWORK_ERROR and gets the same id as -1. An unknown or
     * null message gives 0.
     */
    public static int getErrorMessageRes(int errorCode, String errorMsg) {
        String msg;
        if (errorMsg != null) {
            msg = errorMsg.toUpperCase();
        } else {
            msg = "";
        }

        switch (errorCode) {
            case -1:
            case 5000:
                return 2131886561;
            case 4200:
                return 2131886584;
            case 4300:
                return 2131886692;
            case 9000:
                return 2131886603;
            case 20113:
                return 2131886862;
            case 20117:
                return 2131886243;
            case 20100:
                return 2131886235;
            case 20101:
                return 2131886573;
            case 6000:
                switch (msg) {
                    case "NO_WRITE_EXTERNAL_STORAGE_PERMISSION":
                        return 2131886579;
                    case "FACE_INIT_FAIL":
                        return 2131886769;
                    case "NETWORK_ERROR":
                        return 2131886561;
                    case "LIVENESS_FAILURE":
                        return 2131886467;
                    case "DEVICE_NOT_SUPPORT":
                        return 2131886690;
                    case "USER_CANCEL":
                        return 2131886869;
                    case "GO_TO_BACKGROUND":
                        return 2131886237;
                    case "INVALID_BUNDLE_ID":
                        return 2131886354;
                    case "NO_CAMERA_PERMISSION":
                        return 2131886694;
                    default:
                        return 0;
                }
        }
        return 0;
    }

    /**
     * Returns true whenever a message exists, even if the dialog will only appear later. If
     * activity is BaseApp.currentActivity, the dialog shows at once. Otherwise a lifecycle
     * callback waits for that same activity's next resume, shows the dialog then and unregisters
     * itself, so it appears at most once.
     */
    public static boolean showErrorDialog(Activity activity, int errorCode, String errorMsg) {
        int msg = getErrorMessageRes(errorCode, errorMsg);

        if (msg != 0) {
            // The dialog is built inside the consumer so it always uses the activity it is shown
            // on. The create listener hides the negative and close buttons, allows cancelling, and
            // fills the title, the message and a subtitle carrying the signed-in account's
            // displayUid, or 0 when no account is loaded.
            WeakConsumer<Activity> r = (activityToShow) -> {
                MessageDialog.Builder builder = new MessageDialog.Builder(activityToShow);
                builder.setCreateListener(dialog -> {
                    dialog.negativeButton.setVisibility(View.GONE);
                    dialog.closeButton.setVisibility(View.INVISIBLE);
                    dialog.subtitleView.setVisibility(View.VISIBLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.titleView.setText(2131886248);
                    dialog.messageView.setText(msg);
                    dialog.positiveButton.setText(2131886203);
                    AccountInfo accountInfo = AccountManager.getInstance().getAccountLiveData().getValue();
                    int id = (accountInfo != null ? accountInfo.displayUid : 0);
                    dialog.subtitleView.setText(activityToShow.getString(2131886894, id));
                });
                builder.setClickListener((dialog, which) -> dialog.dismiss());
                final MessageDialog d = builder.build();
                d.show();
            };
            if (BaseApp.currentActivity == activity) {
                r.accept(activity);
            } else {
                BaseApp.app.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityResumed(@NotNull Activity p) {
                        if (activity == p) {
                            r.accept(p);
                            BaseApp.app.unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a light AppCompat alert. The positive button opens this app's details page in system
     * settings, and the negative button only dismisses.
     */
    public static void showSettingsDialog(final Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(2131886613)
                .setMessage(message)
                .setPositiveButton(2131886154, (dialog1, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                    dialog1.dismiss();
                })
                .setNegativeButton(2131886172, (dialog12, which) -> dialog12.dismiss())
                .create();
        dialog.show();
        // The width is set after show(), once the window exists: 90 percent of the screen width,
        // for example 972 px on a 1080 px screen, centred.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (DeviceUtils.getScreenSize(activity).x * 0.9F);
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }
    }

    /**
     * Chooses, by Build.BRAND compared without case, the Settings.Global key that
     * isNavigationHidden reads. Two brands share one gesture key. An empty or unlisted brand gets
     * the same key as the first listed brand.
     */
    public static String getNavHideSettingKey() {
        final String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return  "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return  "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return  "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return  "navigation_gesture_on";
        } else {
            return  "navigationbar_is_min";
        }
    }

    /**
     * Non-zero means hidden. An absent key reads as 0, so the bar then counts as shown.
     */
    public static boolean isNavigationHidden(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), getNavHideSettingKey(), 0) != 0;
    }

    /**
     * time is a count of seconds as text, and unparsable input becomes 0. Under an hour it shows
     * whole minutes, at least 1, so 30 shows 1 and 150 shows 2. From an hour on it shows whole
     * hours rounded down, so 5400 shows 1. The message is a long toast on the application context.
     */
    public static void showRemainingTime(String time) {
        int seconds = parseIntSafe(time, 0);
        Application app;
        String msg;
        if (seconds < 3600) {
            int minutes = seconds / 60;
            if (minutes <= 0) minutes = 1;
            app = BaseApp.app;
            msg = app.getString(2131886287, minutes);
        } else {
            int hours = seconds / 3600;
            app = BaseApp.app;
            msg = app.getString(2131886286, hours);
        }
        DeviceUtils.showLongToast(app, msg);
    }

    /**
     * Clears every badge channel except the per-notification one, which needs a Notification.
     */
    public static void sendResetBadges() {
        sendBadgeBroadcast(BaseApp.app, 0);
        sendSonyBadge(BaseApp.app, 0);
        sendHuaweiBadge(BaseApp.app, 0);
    }

    /**
     * Broadcasts a vendor launcher intent with the count as a string, plus this app's package and
     * launcher activity class so the launcher can find the icon. Any error is ignored, and
     * launchers that don't listen simply drop it.
     */
    public static void sendSonyBadge(Context context, int badgeNumber) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", LauncherActivity.class.getName());
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(badgeNumber));
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends a generic badge-count broadcast keyed by package and launcher class. Launchers that
     * don't handle it ignore it.
     */
    public static void sendBadgeBroadcast(Context context, int badgeNumber) {
        try {
            String launcherClassName = LauncherActivity.class.getName();
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeNumber);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {

        }
    }

    /**
     * Calls change_badge on a launcher content provider with package, launcher class and count.
     * Without that provider the call throws and the exception is swallowed.
     */
    public static void sendHuaweiBadge(Context context, int badgeNumber) {

        try {
            String launcherClassName = LauncherActivity.class.getName();

            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", launcherClassName);
            extra.putInt("badgenumber", badgeNumber);

            Uri localUri = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
            context.getContentResolver().call(localUri, "change_badge", null, extra);
        } catch (Exception ignored) {

        }
    }

    // Sets the message count on the notification's vendor extension object via reflection
    public static void setNotificationBadge(Notification notification, int count) {
        // A missing field or method throws, and the exception is swallowed, so on devices without
        // it this does nothing.
        try {
            Object extraNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            if (extraNotification != null) {
                extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class)
                        .invoke(extraNotification, count);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends one count to every supported channel. Each channel swallows its own failures, so any
     * subset of them may take effect.
     */
    public static void updateBadge(Notification notification, int count) {
        setNotificationBadge(notification, count);
        sendSonyBadge(BaseApp.app, count);
        sendBadgeBroadcast(BaseApp.app, count);
        sendHuaweiBadge(BaseApp.app, count);
    }

    /**
     * Reads the framework navigation_bar_height dimension, or 0 if the system has none. The value
     * is the configured height whether or not the bar is showing.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        return (resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0);
    }

    /**
     * Looks up the navigation bar background view in the activity's window. False when that view
     * is absent, or when it is GONE or INVISIBLE.
     */
    public static boolean hasNavigationBar(Activity activity) {
        View navigationBarView = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationBarView = activity.findViewById(android.R.id.navigationBarBackground);
        }
        if (navigationBarView == null) return false;
        int visible = navigationBarView.getVisibility();
        return visible != View.GONE && visible != View.INVISIBLE;
    }

    public static int getNavBarHeight(Activity activity) {
        return hasNavigationBar(activity) ? getNavigationBarHeight(activity) : 0;
    }

    /**
     * c must be an Activity whenever the setting reports the bar as shown, because it is cast for
     * getNavBarHeight.
     */
    public static int getNavBarHeightIfVisible(Context c) {
        if (isNavigationHidden(c)) {
            return 0;
        } else {
            return getNavBarHeight((Activity) c);
        }
    }

    /**
     * Chooses the icon from the account's current login type.
     */
    public static int getDefaultIconRes() {
        int loginType = AccountManager.getInstance().getLoginType();
        return getIconForType(loginType);
    }

    /**
     * Login type 1 gets one icon; every other value, including unknown ones, gets the other.
     */
    public static int getIconForType(int loginType) {
        return loginType == 1 ? 2131231161 : 2131231160;
    }

    /**
     * Shows the age from a yyyy-MM-dd string, which is 0 if it cannot be parsed. Marks the view
     * selected only when sex is 1.
     */
    public static void bindTimeView(TextView tv, int sex, String dateOfBirth) {
        tv.setText("" + getAge(dateOfBirth));
        tv.setSelected(sex == 1);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the status bar height to the current top margin, so a second call on the same view adds
     * it again. The view's layout params must be ConstraintLayout params or the cast throws. A
     * null activity leaves the view unchanged.
     */
    public static void applyStatusBarMargin(Activity activity, View v) {
        if (activity != null) {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(activity);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            layoutParams.topMargin += statusBarHeight;
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns dest for null, empty, non-numeric or out-of-range text; "12a" gives dest.
     */
    public static int parseIntSafe(String num, int dest) {
        try {
            return Integer.parseInt(num);
        } catch (Exception e) {
            return dest;
        }
    }

    /**
     * Returns -1 on any parse failure, so a real "-1" cannot be told apart from bad input.
     */
    public static long parseLongSafe(String num) {
        try {
            return Long.parseLong(num);
        } catch (Exception e) {
            return -1;
        }
    }

}
