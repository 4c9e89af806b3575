// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (ApiService user/report, user/report_private_image, feedback/*; ChatActivity, TipsterActivity,
// PictureViewActivity, FeedbackActivity, app/net/model/FeedbackItem); not the server's own source.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports on users (with reasons, text and uploaded images), reports on private (safe-mode)
 * images, and feedback with the operator's replies (console: reports, feedback, feedback_reply).
 *
 * <p>Codes: 20001 no such user, 10001 (stand-in's own) a field missing or malformed (types not a
 * JSON array of ints, empty feedback).
 */
final class ReportEndpoints {
    static final int CONTENT_MAX = 2000;

    private ReportEndpoints() {
    }

    static final class Report {
        final int id;
        final int from;
        final int uid;
        final List<Integer> types;
        final String remark;
        final List<String> images;
        final int rid;
        final int chatId;
        final int sub;
        final String privateImage; // report_private_image
        final long at;

        Report(int id, int from, int uid, List<Integer> types, String remark, List<String> images,
               int rid, int chatId, int sub, String privateImage, long at) {
            this.id = id;
            this.from = from;
            this.uid = uid;
            this.types = types;
            this.remark = remark;
            this.images = images;
            this.rid = rid;
            this.chatId = chatId;
            this.sub = sub;
            this.privateImage = privateImage;
            this.at = at;
        }

        @Override
        public String toString() {
            return "#" + id + " " + from + " reported " + uid
                    + (privateImage != null ? " private image " + privateImage
                    : " types " + types + (remark != null ? " \"" + remark + "\"" : "")
                    + (images.isEmpty() ? "" : " images " + images)
                    + (rid != 0 || chatId != 0 || sub != 0 ? " rid " + rid + " chat_id " + chatId + " sub " + sub : ""));
        }
    }

    static final class Feedback {
        final int id;
        final int uid;
        final String content;
        final List<String> images;
        final String model;
        final String version;
        final String channel;
        final long at;
        String reply;

        Feedback(int id, int uid, String content, List<String> images, String model, String version, String channel, long at) {
            this.id = id;
            this.uid = uid;
            this.content = content;
            this.images = images;
            this.model = model;
            this.version = version;
            this.channel = channel;
            this.at = at;
        }

        @Override
        public String toString() {
            return "#" + id + " uid " + uid + " (" + model + ", " + version + ", " + channel + "): \"" + content + "\""
                    + (images.isEmpty() ? "" : " images " + images) + (reply != null ? " reply \"" + reply + "\"" : "");
        }
    }

    static final class State {
        private static final Map<Store, State> ALL = new WeakHashMap<>();
        private final List<Report> reports = new ArrayList<>();
        private final List<Feedback> feedback = new ArrayList<>();

        static synchronized State of(Store store) {
            return ALL.computeIfAbsent(store, s -> new State());
        }

        synchronized Report report(int from, int uid, List<Integer> types, String remark, List<String> images,
                                   int rid, int chatId, int sub, String privateImage, long at) {
            Report r = new Report(reports.size() + 1, from, uid, types, remark, images, rid, chatId, sub, privateImage, at);
            reports.add(r);
            return r;
        }

        synchronized List<Report> reports() {
            return new ArrayList<>(reports);
        }

        synchronized Feedback feedback(int uid, String content, List<String> images, String model, String version, String channel, long at) {
            Feedback f = new Feedback(feedback.size() + 1, uid, content, images, model, version, channel, at);
            feedback.add(f);
            return f;
        }

        synchronized List<Feedback> feedback() {
            return new ArrayList<>(feedback);
        }

        synchronized boolean reply(int id, String text) {
            if (id < 1 || id > feedback.size()) return false;
            feedback.get(id - 1).reply = text;
            return true;
        }
    }

    static void register(Backend b) {
        Store s = b.store();

        // report(report_uid, types "[1,3]", remark?, new_images*, rid, chat_id, sub).
        b.on("user/report", req -> {
            Account me = req.user();
            Account a = SocialEndpoints.other(req, me, "report_uid");
            List<Integer> types = typesOf(req.field("types"));
            String remark = req.field("remark");
            if (remark != null && remark.length() > CONTENT_MAX) throw ApiError.badParam("remark");
            State.of(s).report(me.uid, a.uid, types, remark, new ArrayList<>(req.fields("new_images")),
                    req.intField("rid", 0), req.intField("chat_id", 0), req.intField("sub", 0), null, s.now());
            return null;
        });

        // report_private_image(report_uid = the sender, image).
        b.on("user/report_private_image", req -> {
            Account me = req.user();
            Account a = SocialEndpoints.other(req, me, "report_uid");
            String image = req.requireField("image");
            State.of(s).report(me.uid, a.uid, new ArrayList<>(), null, new ArrayList<>(), 0, 0, 0, image, s.now());
            return null;
        });

        // submit(content, images*, model, version, uuid = the app's channel).
        b.on("feedback/submit", req -> {
            Account me = req.user();
            String content = req.field("content");
            content = content == null ? "" : content.trim();
            List<String> images = new ArrayList<>(req.fields("images"));
            if (content.isEmpty() && images.isEmpty()) throw ApiError.badParam("content");
            if (content.length() > CONTENT_MAX) throw ApiError.badParam("content");
            State.of(s).feedback(me.uid, content, images, req.field("model"), req.field("version"), req.field("uuid"), s.now());
            return null;
        });

        // list: my feedback, latest first, with the replies.
        b.on("feedback/list", req -> {
            Account me = req.user();
            JsonArray list = new JsonArray();
            List<Feedback> all = State.of(s).feedback();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            for (int i = all.size() - 1; i >= 0; i--) {
                Feedback f = all.get(i);
                if (f.uid != me.uid) continue;
                JsonObject o = new JsonObject();
                o.addProperty("create_at", fmt.format(new Date(f.at)));
                o.addProperty("content", f.content);
                o.addProperty("reply", f.reply == null ? "" : f.reply);
                JsonArray imgs = new JsonArray();
                for (String u : f.images) imgs.add(u);
                o.add("images", imgs);
                list.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", false);
            return data;
        });

        b.command("reports", "reports  list the reports", args -> {
            StringBuilder sb = new StringBuilder();
            for (Report r : State.of(s).reports()) sb.append(r).append('\n');
            return sb.length() == 0 ? "no reports" : sb.toString().trim();
        });
        b.command("feedback", "feedback  list the feedback", args -> {
            StringBuilder sb = new StringBuilder();
            for (Feedback f : State.of(s).feedback()) sb.append(f).append('\n');
            return sb.length() == 0 ? "no feedback" : sb.toString().trim();
        });
        b.command("feedback_reply", "feedback_reply ID TEXT  answer feedback #ID (shown in the app's feedback list)", args -> {
            int id = Integer.parseInt(args[1]);
            String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
            if (text.isEmpty()) throw new ArrayIndexOutOfBoundsException();
            return State.of(s).reply(id, text) ? "replied to #" + id : "no feedback #" + id;
        });
    }

    /** "[1,3]" → [1, 3]; anything else answers 10001. */
    private static List<Integer> typesOf(String text) throws ApiError {
        List<Integer> types = new ArrayList<>();
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            if (!e.isJsonArray()) throw ApiError.badParam("types");
            for (JsonElement t : e.getAsJsonArray()) types.add(t.getAsInt());
        } catch (RuntimeException ex) {
            throw ApiError.badParam("types");
        }
        if (types.isEmpty()) throw ApiError.badParam("types");
        return types;
    }
}
