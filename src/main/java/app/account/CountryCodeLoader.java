/*
 * Reads a country dialing-code list from the country_code.json asset into one flat list, where
 * each group's header entry comes just before that group's countries; the headers are also kept in
 * a separate list. getDefaultCountry takes the locale country, or the SIM country when that is
 * empty, matches it against the loaded ISO codes and falls back to a fixed China/cn/86 entry.
 * loadCountryCodes must run before getDefaultCountry for any match to happen, and each call
 * appends the data again.
 */
package app.account;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.device.CommonUtils;
import app.net.model.City;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCodeLoader {
    public static CountryCodeLoader instance;

    public final Context context;
    /**
     * Holds header entries (null ISO code, code -1) mixed with real countries; a null ISO code
     * never equals a lookup code, so headers are never picked as the default.
     */
    public final List<City> countries;
    public final List<City> indexTitles;
    public City defaultCountry;

    /**
     * The first call's context is kept, and later contexts are ignored.
     */
    public static CountryCodeLoader getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CountryCodeLoader(context);
        }
        return instance;
    }

    public CountryCodeLoader(@NonNull Context context) {
        this.context = context.getApplicationContext();
        countries = new ArrayList<>();
        indexTitles = new ArrayList<>();
    }

    @NotNull
    public List<City> getCountries() {
        return countries;
    }

    @NotNull
    public List<City> getIndexTitles() {
        return indexTitles;
    }

    @NotNull
    public City getDefaultCountry() {
        // Computed once and cached. If this runs before loading, the fallback entry is cached and
        // kept for good.
        if (defaultCountry == null) {
            String iso = context.getResources().getConfiguration().locale.getCountry();
            if (TextUtils.isEmpty(iso)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    iso = telephonyManager.getSimCountryIso();
                }
            }
            if (!TextUtils.isEmpty(iso)) {
                // Lowercased to match the ISO codes, which are stored in lowercase during loading.
                iso = iso.toLowerCase();
                for (City city : countries) {
                    if (city != null) {
                        if (TextUtils.equals(iso, city.isoCode)) {
                            defaultCountry = city;
                            break;
                        }
                    }
                }
            }
            if (defaultCountry == null) {
                defaultCountry = new City("China", "cn", 86);
            }
        }
        return defaultCountry;
    }

    /**
     * Expects an array of objects, each with a one-character "title" and a "data" array of [name,
     * code, iso] triples. Example: title "a" adds header "A", then one City per triple. The code
     * is parsed with 0 passed as the fallback value.
     */
    public void loadCountryCodes() throws Exception {
        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();

        InputStream inputStream = assetManager.open("country_code.json");

        StringBuilder buffer = new StringBuilder();
        BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = bf.readLine()) != null) {
            buffer.append(line);
        }
        String countryData = buffer.toString();
        JSONArray countryArray = new JSONArray(countryData);
        int count = countryArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject countryItem = countryArray.getJSONObject(i);
            String title = countryItem.getString("title");
            // Any title that is not exactly one character aborts loading; entries added before it
            // stay in the lists.
            if (title.length() != 1) {
                throw new IllegalStateException("title must one chat");
            }
            City index = new City(title.toUpperCase(), null, -1);
            indexTitles.add(index);
            countries.add(index);
            char indexChar = title.toLowerCase().charAt(0);

            JSONArray chatArray = countryItem.getJSONArray("data");
            int chatCount = chatArray.length();
            for (int j = 0; j < chatCount; j++) {
                JSONArray an = chatArray.getJSONArray(j);
                String name = an.getString(0);
                String code = an.getString(1);
                String letter = an.getString(2).toLowerCase();
                City chat = new City(name, letter, CommonUtils.parseIntSafe(code, 0));
                countries.add(chat);
            }
        }
    }
}
