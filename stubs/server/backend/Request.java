// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One API call as an endpoint sees it: the fields of the query string and of an
 * application/x-www-form-urlencoded or multipart/form-data body (Retrofit's @Field / @Part), the
 * uploaded files, and the account the session_key names.
 */
public class Request {

    /** An uploaded file part (multipart/form-data with a filename). */
    public static final class Upload {
        public final String field;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String field, String fileName, String contentType, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final Backend backend;
    public final String method;
    /** The endpoint key, "group/name". */
    public final String key;
    private final Map<String, List<String>> fields = new LinkedHashMap<>();
    private final Map<String, Upload> files = new LinkedHashMap<>();

    Request(Backend backend, String method, String key, String query, String contentType, byte[] body) {
        this.backend = backend;
        this.method = method;
        this.key = key;
        parseUrlEncoded(query);
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/")) {
            parseMultipart(body, boundaryOf(contentType));
        } else if (body.length > 0) {
            // form-urlencoded (also the default when no type is given)
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    public Store store() {
        return backend.store();
    }

    // ---- fields ----

    /** The field's (first) value, or null when it was not sent. */
    public String field(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Every value of a repeated field (Retrofit sends a List as the same name repeated). */
    public List<String> fields(String name) {
        List<String> v = fields.get(name);
        return v == null ? Collections.emptyList() : Collections.unmodifiableList(v);
    }

    public boolean has(String name) {
        return fields.containsKey(name);
    }

    /** The field as text; a missing or empty one answers {@link ApiError#BAD_PARAM}. */
    public String requireField(String name) throws ApiError {
        String v = field(name);
        if (v == null || v.isEmpty()) throw ApiError.badParam(name);
        return v;
    }

    /** A required int field; missing or not a number answers {@link ApiError#BAD_PARAM}. */
    public int intField(String name) throws ApiError {
        try {
            return Integer.parseInt(requireField(name).trim());
        } catch (NumberFormatException e) {
            throw ApiError.badParam(name);
        }
    }

    public int intField(String name, int fallback) {
        try {
            String v = field(name);
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public long longField(String name) throws ApiError {
        try {
            return Long.parseLong(requireField(name).trim());
        } catch (NumberFormatException e) {
            throw ApiError.badParam(name);
        }
    }

    public long longField(String name, long fallback) {
        try {
            String v = field(name);
            return v == null || v.isEmpty() ? fallback : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "true"/"1" are true (Retrofit sends a boolean @Field as "true"/"false"). */
    public boolean boolField(String name) {
        String v = field(name);
        return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
    }

    /** The uploaded file of a multipart field, or null. */
    public Upload file(String name) {
        return files.get(name);
    }

    public Map<String, Upload> files() {
        return Collections.unmodifiableMap(files);
    }

    // ---- session ----

    /**
     * The account the session_key field names. Unknown, replaced or missing key →
     * {@link ApiError#SESSION_INVALID} (10005, the app's "log in again"); an account that is shut
     * out → {@link ApiError#DOWNTIME} (20131) with the remaining seconds as the message.
     */
    public Account user() throws ApiError {
        Account a = store().bySession(field("session_key"));
        if (a == null) throw new ApiError(ApiError.SESSION_INVALID);
        store().checkBan(a);
        return a;
    }

    /** The session's account, or null (no error) when the key names none. */
    public Account userOrNull() {
        return store().bySession(field("session_key"));
    }

    // ---- parsing ----

    private void add(String name, String value) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                add(name, value);
            }
        }
    }

    private static String boundaryOf(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9);
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipCrlf(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headerEnd < 0 || headerEnd > end) return;
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null, fileName = null, type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String h = line.substring(0, colon).trim().toLowerCase();
            String v = line.substring(colon + 1).trim();
            if (h.equals("content-disposition")) {
                name = param(v, "name");
                fileName = param(v, "filename");
            } else if (h.equals("content-type")) {
                type = v;
            }
        }
        if (name == null) return;
        int dataStart = headerEnd + 4;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            files.put(name, new Upload(name, fileName, type, data));
        } else {
            add(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] b, int i) {
        if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') return i + 2;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
