// Stand-in for the app's analytics server (SensorsData, its real server can't be had), written
// from what the app's SensorsData SDK 5.2.1 sends (app.account.SensorsTracker, app.sensors.url);
// not the server's own source.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * POST /sa (?project=…): the SDK's batches, form fields {@code data_list} (a JSON array of events,
 * base64 of its gzip when {@code gzip=1}), {@code gzip} and {@code crc}; answered 200 with an empty
 * body, which the SDK takes as stored. Console "sa" lists what arrived.
 */
final class Analytics {
    private Analytics() {
    }

    static void register(Backend b) {
        List<JsonObject> received = new ArrayList<>();
        b.route((ex, path) -> {
            if (!path.equals("/sa") || !"POST".equals(ex.getRequestMethod())) return false;
            Request req = new Request(b, "POST", "sa", ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            int status = 200;
            try {
                String data = req.field("data_list");
                if ("1".equals(req.field("gzip"))) data = gunzip(Base64.getDecoder().decode(data.replaceAll("\\s", "")));
                JsonElement events = JsonParser.parseString(data);
                synchronized (received) {
                    for (JsonElement e : events.isJsonArray() ? events.getAsJsonArray() : List.of(events)) {
                        if (e.isJsonObject()) received.add(e.getAsJsonObject());
                    }
                }
            } catch (RuntimeException | IOException e) {
                status = 400;
            }
            b.log("POST /sa -> " + status);
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return true;
        });
        b.command("sa", "sa [NAME]  list the analytics events received at /sa (type, event, distinct_id, properties)", args -> {
            StringBuilder sb = new StringBuilder();
            synchronized (received) {
                for (JsonObject e : received) {
                    String event = e.has("event") ? e.get("event").getAsString() : "";
                    if (args.length > 1 && !args[1].equals(event)) continue;
                    sb.append(e.has("type") ? e.get("type").getAsString() : "?").append(' ').append(event.isEmpty() ? "-" : event)
                            .append(" distinct_id ").append(e.has("distinct_id") ? e.get("distinct_id").getAsString() : "")
                            .append(' ').append(e.get("properties")).append('\n');
                }
            }
            return sb.length() == 0 ? "no analytics events" : sb.toString().trim();
        });
    }

    private static String gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
