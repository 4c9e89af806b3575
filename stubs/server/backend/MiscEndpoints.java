// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService sys/*, ApiRequests.MiscApi, LangManager, DeepLinkRouter, EventReporter); not the
// server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's system calls: the install's language (sys/language), push-notification opens
 * (sys/open_google_msg), the batched client events (sys/im_event; console "events"), the latest
 * version (sys/check_update) and the package check (sys/check_package). The server time (GET
 * /api/sys/ts/, a bare {"ts": seconds}) is served by {@link StaticPages}.
 */
final class MiscEndpoints {
    private MiscEndpoints() {
    }

    /** One client event as received: who sent it, when (Store clock, ms), the event object. */
    private static final class Event {
        final int uid;
        final long at;
        final JsonElement event;

        Event(int uid, long at, JsonElement event) {
            this.uid = uid;
            this.at = at;
            this.event = event;
        }
    }

    /** Received events (the oldest dropped beyond settings.max_events) and notification opens by mid. */
    private static final class Log {
        final List<Event> events = new ArrayList<>();
        final Map<Integer, Integer> opens = new LinkedHashMap<>();
        String language;
    }

    static void register(Backend b) {
        Store s = b.store();
        Log log = new Log();
        int maxEvents = b.setting("max_events", 10000);
        JsonObject languages = b.content("languages");
        log.language = defaultLanguage(languages);

        // language(uid = 0): {"language": …} for an install that has none saved yet (LangManager).
        b.on("sys/language", req -> {
            JsonObject data = new JsonObject();
            synchronized (log) {
                data.addProperty("language", log.language);
            }
            return data;
        });

        // open_google_msg(mid): the push message mid was opened (DeepLinkRouter, launch_type=400).
        b.on("sys/open_google_msg", req -> {
            int mid = req.intField("mid");
            synchronized (log) {
                log.opens.merge(mid, 1, Integer::sum);
            }
            return null;
        });

        // im_event(session_key, events = JSON array): kept; a non-zero result makes the app queue them again.
        b.on("sys/im_event", req -> {
            Account a = req.user();
            JsonArray events;
            try {
                JsonElement e = JsonParser.parseString(req.requireField("events"));
                if (!e.isJsonArray()) throw ApiError.badParam("events");
                events = e.getAsJsonArray();
            } catch (RuntimeException e) {
                throw ApiError.badParam("events");
            }
            long now = s.now();
            synchronized (log) {
                for (JsonElement e : events) log.events.add(new Event(a.uid, now, e));
                int over = log.events.size() - Math.max(0, maxEvents);
                if (over > 0) log.events.subList(0, over).clear();
            }
            return null;
        });

        // check_update(session_key, version_code, device, uuid = version name, model): content.json
        // "app_version" against the app's. type 0 up to date, 1 update offered, 2 update required
        // (the app's version_code is below min_version_code); is_notice = an update is offered.
        b.on("sys/check_update", req -> {
            req.user();
            JsonObject latest = b.content("app_version");
            int latestCode = intOf(latest, "version_code");
            String latestName = textOf(latest, "version");
            int appCode = req.intField("version_code", 0);
            String appName = req.field("uuid");
            int cmp = appCode > 0 && latestCode > 0 ? Integer.compare(latestCode, appCode) : compareVersions(latestName, appName);
            int type = cmp <= 0 ? 0 : appCode > 0 && appCode < intOf(latest, "min_version_code") ? 2 : 1;
            JsonObject data = new JsonObject();
            data.addProperty("change_log", textOf(latest, "change_log"));
            data.addProperty("type", type);
            data.addProperty("version", latestName);
            data.addProperty("version_code", latestCode);
            data.addProperty("is_notice", type != 0);
            data.addProperty("url", textOf(latest, "url"));
            return data;
        });

        // check_package(session_key, package = the app's files dir): is_exit when that directory is
        // not the data directory of the app's package (settings.app_package): a copy under another
        // package.
        b.on("sys/check_package", req -> {
            req.user();
            String path = req.requireField("package");
            String pack = textOf(b.content("settings"), "app_package");
            JsonObject data = new JsonObject();
            data.addProperty("is_exit", !pack.isEmpty() && !inPackageDir(path, pack));
            return data;
        });

        b.command("events", "events [UID]  list the client events (sys/im_event) and notification opens", args -> {
            Integer uid = args.length > 1 ? b.accountArg(args[1]).uid : null;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuilder sb = new StringBuilder();
            synchronized (log) {
                for (Event e : log.events) {
                    if (uid != null && e.uid != uid) continue;
                    String name = e.event.isJsonObject() ? textOf(e.event.getAsJsonObject(), "event") : "";
                    sb.append(fmt.format(new Date(e.at))).append(" uid ").append(e.uid).append(' ')
                            .append(name.isEmpty() ? "?" : name).append(' ').append(e.event).append('\n');
                }
                if (uid == null) {
                    for (Map.Entry<Integer, Integer> o : log.opens.entrySet()) {
                        sb.append("notification mid ").append(o.getKey()).append(" opened ").append(o.getValue()).append("x\n");
                    }
                }
            }
            return sb.length() == 0 ? "no events" : sb.toString().trim();
        });

        b.command("language", "language [NAME]  the language sys/language gives new installs (show, or set one of content.json languages.list)", args -> {
            synchronized (log) {
                if (args.length > 1) {
                    if (!listOf(languages).contains(args[1])) return "not in languages.list: " + listOf(languages);
                    log.language = args[1];
                }
                return "language for new installs: " + log.language;
            }
        });
    }

    /** languages.default when it is in languages.list (or there is no list), else the list's first. */
    private static String defaultLanguage(JsonObject languages) {
        String def = textOf(languages, "default");
        List<String> list = listOf(languages);
        if (list.isEmpty() || list.contains(def)) return def.isEmpty() ? null : def;
        return list.get(0);
    }

    private static List<String> listOf(JsonObject languages) {
        List<String> out = new ArrayList<>();
        JsonElement e = languages.get("list");
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    /** The files dir lies in the package's data dir: a path segment that is the package ("/data/data/PKG/files") or starts "PKG-". */
    private static boolean inPackageDir(String path, String pack) {
        for (String seg : path.replace('\\', '/').split("/")) {
            if (seg.equals(pack) || seg.startsWith(pack + "-")) return true;
        }
        return false;
    }

    /** Dotted version names compared number by number ("0.1.10" > "0.1.9"); a missing one is lowest. */
    static int compareVersions(String a, String b) {
        if (a == null || a.isEmpty()) return b == null || b.isEmpty() ? 0 : -1;
        if (b == null || b.isEmpty()) return 1;
        String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(i < x.length ? x[i] : "0"), number(i < y.length ? y[i] : "0"));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String part) {
        String d = part.replaceAll("[^0-9].*$", "");
        try {
            return d.isEmpty() ? 0 : Long.parseLong(d);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static String textOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int intOf(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
