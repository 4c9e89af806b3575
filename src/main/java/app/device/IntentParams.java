/*
 * Turns the JSON text of a link's "params" value into typed extras through the Holder interface,
 * so fill parses once and the same entries can go either into a Bundle (BundleHolder) or straight
 * onto an Intent (IntentHolder). applyParams is the Intent shortcut; for a Bundle, callers wrap it
 * in BundleHolder and call fill themselves. Each holder only forwards to the object it wraps, so
 * the values end up in that caller-owned Bundle or Intent.
 */
package app.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extras carried in a link's "params" query value: a JSON array of
 * {"type": "int" | "long" | "boolean" | "String", "key": ..., "val": ...},
 * where val is given as text, e.g. [{"type":"int","key":"launch_type","val":"200"}].
 */
public final class IntentParams {

    private IntentParams() {
    }

    /**
     * Where the parsed values go.
     */
    public interface Holder {
        void putInt(String key, int value);

        void putLong(String key, long value);

        void putBoolean(String key, boolean value);

        void putString(String key, String value);
    }

    /**
     * Writes into the Bundle given at construction; the caller reads the results from that same
     * object, also reachable through the bundle field.
     */
    public static final class BundleHolder implements Holder {
        public final Bundle bundle;

        public BundleHolder(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void putInt(String key, int value) {
            bundle.putInt(key, value);
        }

        @Override
        public void putLong(String key, long value) {
            bundle.putLong(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            bundle.putBoolean(key, value);
        }

        @Override
        public void putString(String key, String value) {
            bundle.putString(key, value);
        }
    }

    public static final class IntentHolder implements Holder {
        public final Intent intent;

        public IntentHolder(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void putInt(String key, int value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putLong(String key, long value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            intent.putExtra(key, value);
        }

        @Override
        public void putString(String key, String value) {
            intent.putExtra(key, value);
        }
    }

    /**
     * Puts every entry of paramsJson into holder; an empty or null text puts nothing. Entries of
     * an unknown type are skipped; malformed JSON or numbers throw.
     */
    public static void fill(Holder holder, String paramsJson) throws JSONException {
        if (TextUtils.isEmpty(paramsJson)) {
            return;
        }
        // Malformed JSON throws here before anything is put, but an entry that fails later in the
        // loop leaves the earlier entries already in the holder.
        JSONArray array = new JSONArray(paramsJson);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing "type", "key" or "val" makes getString throw a JSONException, which ends
            // the whole fill. A repeated key overwrites the earlier value, since Bundle and Intent
            // extras keep one value per key.
            String type = item.getString("type");
            String key = item.getString("key");
            String val = item.getString("val");
            switch (type) {
                case "int":
                    // The trim lets " 200 " parse as 200; text that is not a number, or lies
                    // outside the int range, throws NumberFormatException, which is unchecked and
                    // not covered by the declared JSONException.
                    holder.putInt(key, Integer.parseInt(val.trim()));
                    break;
                case "long":
                    holder.putLong(key, Long.parseLong(val.trim()));
                    break;
                case "boolean":
                    // parseBoolean never throws: only "true", in any letter case, gives true, and
                    // every other text, "1" included, gives false.
                    holder.putBoolean(key, Boolean.parseBoolean(val.trim()));
                    break;
                case "String":
                    // Strings are kept exactly as sent, surrounding spaces included, unlike the
                    // number types.
                    holder.putString(key, val);
                    break;
                // The type match is case-sensitive, so "Int" or "string" falls here and the entry
                // is dropped silently.
                default:
                    break;
            }
        }
    }

    /**
     * Adds the params as extras of intent.
     */
    public static void applyParams(Intent intent, String paramsJson) throws JSONException {
        fill(new IntentHolder(intent), paramsJson);
    }
}
