// Stand-in for the app's backend (its real server can't be had), written from the app's calls
// (app/downtime/ApiService.java, ApiRequests.java, the beans, app/account/HallWebSocket +
// MessageHub); not the server's own source.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The server: HTTP API on 127.0.0.1:PORT (POST/GET /api/&lt;group&gt;/&lt;name&gt;/, answers
 * {"result": int, "message": string, "data": ...} as app.net.model.ApiResult reads it; uploaded
 * files served at /files/&lt;name&gt;), the hall socket on PORT+1 (ws://127.0.0.1:PORT+1/hall),
 * and a console (stdin in main; {@link #exec} for tests).
 *
 * <p>Endpoints run one at a time on one thread; one that answers later returns a CompletableFuture
 * (cancelled when the app closes its request meanwhile).
 * Groups: classes with {@code static void register(Backend b)} calling {@link #on} (and
 * {@link #command}); the list is {@link #registerAll}.
 *
 * <p>Run: tools/server.sh [PORT] (default 8888), then start the app with the printed
 * -Dapp.api.url / -Dapp.hall.url. In tests: {@code Backend b = Backend.start(0); ... b.stop();}.
 */
public class Backend {

    /** A console command: args[0] is the command's name; returns the text to print. */
    @FunctionalInterface
    public interface Command {
        String run(String[] args) throws Exception;
    }

    /** Serves a request itself, outside the /api/ envelope (pages, pictures, bare JSON); false passes it on. */
    @FunctionalInterface
    public interface Route {
        boolean serve(HttpExchange ex, String path) throws IOException;
    }

    private static final long PROBE_MILLIS = 250;
    /** Writes the blanks of the answers that come later ({@link #answerLater}). */
    private static final ScheduledExecutorService PROBES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-probes");
        t.setDaemon(true);
        return t;
    });
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, String> usages = new LinkedHashMap<>();
    private final java.util.List<Route> routes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final JsonObject content;
    private final Store store;
    private final Path filesDir;
    private HttpServer http;
    private ExecutorService httpThread;
    private HallSocket hall;
    /** The IM relay, served on the hall socket's port at /im. */
    ImRelay im;
    /** No request log lines when true (the code lines are printed either way). */
    public volatile boolean quiet;

    private Backend() throws IOException {
        content = loadContent();
        store = new Store(setting("first_uid", 10001), setting("code_ttl_seconds", 300),
                setting("code_resend_seconds", 60), setting("im_channel", 1));
        filesDir = Files.createTempDirectory("backend-files");
    }

    /** The one registration list: every endpoint group. */
    private void registerAll() {
        registerCoreCommands();
        AccountEndpoints.register(this);
        SocialEndpoints.register(this);
        SafeChatEndpoints.register(this);
        CallEndpoints.register(this);
        ReportEndpoints.register(this);
        VerifyEndpoints.register(this);
        MiscEndpoints.register(this);
        StaticPages.register(this);
        Analytics.register(this);
        VoiceEndpoints.register(this);
        SwipeEndpoints.register(this);
        ProfileEndpoints.register(this);
        TagEndpoints.register(this);
        im = ImRelay.register(this);
    }

    /**
     * Starts the server on 127.0.0.1: HTTP on port, the hall socket on port + 1; port 0 takes a
     * free port for each.
     */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.registerAll();
        b.httpThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.http.setExecutor(b.httpThread);
        b.http.createContext("/", b::handle);
        b.http.start();
        b.hall = new HallSocket(b, port == 0 ? 0 : port + 1);
        try {
            b.hall.startAndWait();
        } catch (InterruptedException | RuntimeException e) {
            b.http.stop(0);
            b.httpThread.shutdownNow();
            throw new IOException("hall socket: " + e.getMessage(), e);
        }
        return b;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (httpThread != null) httpThread.shutdownNow();
        try {
            if (hall != null) hall.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> s = Files.walk(filesDir)) {
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignore) {
        }
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String hallUrl() {
        return "ws://127.0.0.1:" + hall.getPort() + "/hall";
    }

    public Store store() {
        return store;
    }

    public HallSocket hall() {
        return hall;
    }

    public Gson gson() {
        return gson;
    }

    // ---- registration ----

    /** Registers an endpoint for /api/&lt;key&gt;/, key = "group/name" (as in ApiService's @POST). */
    public void on(String key, Endpoint endpoint) {
        if (endpoints.put(key, endpoint) != null) throw new IllegalStateException("endpoint twice: " + key);
    }

    /** Registers a {@link Route}, tried in order before the /api/ endpoints. */
    public void route(Route route) {
        routes.add(route);
    }

    /** Registers a console command (usage: one line, e.g. "ban UID SECONDS  shut an account out"). */
    public void command(String name, String usage, Command command) {
        commands.put(name, command);
        usages.put(name, usage);
    }

    // ---- content.json ----

    /** content.json (the data a real server is configured with); groups read their sections. */
    public JsonObject content() {
        return content;
    }

    /** A section of content.json, or an empty object. */
    public JsonObject content(String section) {
        JsonElement e = content.get(section);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public int setting(String name, int fallback) {
        JsonElement e = content("settings").get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    public boolean setting(String name, boolean fallback) {
        JsonElement e = content("settings").get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
    }

    /** The text for a result code (content.json "messages"). */
    public String message(int code) {
        JsonElement e = content("messages").get(String.valueOf(code));
        return e != null && e.isJsonPrimitive() ? e.getAsString() : code == 0 ? "ok" : "error " + code;
    }

    private static JsonObject loadContent() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("content.json")) {
            if (in != null) return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // not on the class path: the file beside the sources
        String prop = System.getProperty("backend.content");
        Path[] candidates = {
                prop == null ? null : Paths.get(prop),
                Paths.get("stubs/server/backend/content.json"),
                classesDir() == null ? null : classesDir().resolve("../../stubs/server/backend/content.json").normalize(),
        };
        for (Path p : candidates) {
            if (p != null && Files.isRegularFile(p)) {
                return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            }
        }
        throw new IOException("content.json not found (class path backend/content.json, -Dbackend.content, stubs/server/backend/)");
    }

    private static Path classesDir() {
        try {
            return Paths.get(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- uploaded files ----

    /** Stores an upload under the files directory; returns its address (http://…/files/NAME). */
    public String saveFile(Request.Upload upload) throws IOException {
        return saveFile(upload.data, extensionOf(upload.fileName, upload.contentType));
    }

    /** Stores bytes as a new file with the extension (e.g. "jpg", may be empty); returns its address. */
    public String saveFile(byte[] data, String extension) throws IOException {
        String name = store.randomHex(10) + (extension == null || extension.isEmpty() ? "" : "." + extension);
        Files.write(filesDir.resolve(name), data);
        return fileUrl(name);
    }

    public String fileUrl(String name) {
        return apiUrl() + "/files/" + name;
    }

    /** The stored file an address of {@link #fileUrl} names, or null. */
    public Path fileOf(String url) {
        if (url == null) return null;
        String name = url.substring(url.lastIndexOf('/') + 1);
        Path p = filesDir.resolve(name);
        return name.matches("[A-Za-z0-9._-]+") && Files.isRegularFile(p) ? p : null;
    }

    public Path filesDir() {
        return filesDir;
    }

    private static String extensionOf(String fileName, String contentType) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (ext.matches("[a-z0-9]{1,8}")) return ext;
            }
        }
        if (contentType != null) {
            String t = contentType.toLowerCase(Locale.ROOT);
            if (t.contains("jpeg") || t.contains("jpg")) return "jpg";
            if (t.contains("png")) return "png";
            if (t.contains("gif")) return "gif";
            if (t.contains("webp")) return "webp";
            if (t.contains("mpeg")) return "mp3";
            if (t.contains("aac")) return "aac";
            if (t.contains("amr")) return "amr";
            if (t.contains("mp4")) return "mp4";
        }
        return "";
    }

    private static String contentTypeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "m4a": return "audio/mp4";
            case "amr": return "audio/amr";
            case "mp4": return "video/mp4";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        boolean later = false;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/files/") && ("GET".equals(method) || "HEAD".equals(method))) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            for (Route r : routes) {
                if (r.serve(ex, path)) return;
            }
            String key = path.startsWith("/api/") ? path.substring(5).replaceAll("/+$", "") : null;
            Endpoint endpoint = key == null ? null : endpoints.get(key);
            if (endpoint == null || !("POST".equals(method) || "GET".equals(method))) {
                log(method + " " + path + " -> 404");
                send(ex, 404, "application/json; charset=utf-8", envelope(404, "no such endpoint: " + path, null));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Request req = new Request(this, method, key, uri.getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            String answer;
            try {
                Object data = endpoint.handle(req);
                if (data instanceof CompletableFuture) { // answered when it completes (a ringing call)
                    later = true;
                    answerLater(ex, method + " " + key, (CompletableFuture<?>) data);
                    return;
                }
                answer = envelope(0, message(0), data);
            } catch (ApiError e) {
                String text = e.getMessage() != null ? e.getMessage() : message(e.code);
                answer = envelope(e.code, text, null);
                log(method + " " + key + " -> " + e.code + " " + text);
                send(ex, 200, "application/json; charset=utf-8", answer);
                return;
            } catch (RuntimeException e) { // a bug in an endpoint: shown, and answered 500
                e.printStackTrace();
                log(method + " " + key + " -> 500 " + e);
                send(ex, 500, "application/json; charset=utf-8", envelope(-1, "server error: " + e, null));
                return;
            }
            if (!key.equals("rtc/members")) log(method + " " + key + " -> 0"); // the engine asks twice a second
            send(ex, 200, "application/json; charset=utf-8", answer);
        } finally {
            if (!later) ex.close();
        }
    }

    /**
     * Answers when the future completes. The headers go out at once, then a blank (JSON allows
     * blanks before its value) every PROBE_MILLIS while it waits: a blank that can't be written
     * means the app gave up (a caller's cancel closes its request), and the future is cancelled.
     */
    private void answerLater(HttpExchange ex, String request, CompletableFuture<?> future) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, 0); // chunked
        OutputStream out = ex.getResponseBody();
        ScheduledFuture<?> probe = PROBES.scheduleWithFixedDelay(() -> {
            boolean gone = false;
            synchronized (out) {
                try {
                    out.write(' ');
                    out.flush();
                } catch (IOException e) {
                    gone = true;
                }
            }
            if (gone) future.cancel(false); // not under the lock: the future's listeners take their own
        }, PROBE_MILLIS, PROBE_MILLIS, TimeUnit.MILLISECONDS);
        future.whenComplete((d, e) -> {
            probe.cancel(false);
            synchronized (out) {
                try {
                    log(request + (future.isCancelled() ? " -> closed by the app" : " -> 0 (later)"));
                    if (!future.isCancelled()) out.write(envelope(0, message(0), d).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignore) { // the app gave up waiting
                } finally {
                    ex.close();
                }
            }
        });
    }

    /** The answer as app.net.model.ApiResult reads it. */
    private String envelope(int code, String message, Object data) {
        return "{\"result\":" + code + ",\"message\":" + gson.toJson(message) + ",\"data\":" + gson.toJson(data) + "}";
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path p = filesDir.resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(p)) {
            log("GET /files/" + name + " -> 404");
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(p);
        ex.getResponseHeaders().set("Content-Type", contentTypeOf(name));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public void log(String line) {
        if (!quiet) System.out.println("[backend] " + line);
    }

    // ---- console ----

    /** Runs one console line (as typed on stdin); returns what it prints. */
    public String exec(String line) {
        String[] args = line.trim().split("\\s+");
        if (args[0].isEmpty()) return "";
        Command c = commands.get(args[0]);
        if (c == null) return "unknown command: " + args[0] + " (help lists them)";
        try {
            return c.run(args);
        } catch (ApiError e) {
            return "error " + e.code + (e.getMessage() != null ? ": " + e.getMessage() : "");
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "usage: " + usages.get(args[0]);
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    /** The account a console argument names: a uid, or a display uid. */
    public Account accountArg(String arg) throws ApiError {
        long n = Long.parseLong(arg);
        Account a = n <= Integer.MAX_VALUE ? store.account((int) n) : null;
        if (a == null) a = store.byDisplayUid(n);
        if (a == null) throw new ApiError(20001, "no account " + arg);
        return a;
    }

    private void registerCoreCommands() {
        command("help", "help  list the commands", args -> {
            StringBuilder sb = new StringBuilder();
            for (String u : usages.values()) sb.append(u).append('\n');
            return sb.toString().trim();
        });
        command("users", "users  list the accounts", args -> {
            StringBuilder sb = new StringBuilder();
            for (Account a : store.accounts()) {
                long ban = store.banRemaining(a);
                sb.append(a).append(ban > 0 ? " banned " + ban + "s" : "")
                        .append(hall.isConnected(a.uid) ? " hall" : "").append('\n');
            }
            return sb.length() == 0 ? "no accounts" : sb.toString().trim();
        });
        command("codes", "codes  list the active verification codes", args -> {
            StringBuilder sb = new StringBuilder();
            long now = store.now();
            for (Store.Code c : store.activeCodes()) {
                sb.append('+').append(c.countryCode).append(' ').append(c.phone).append(" type ").append(c.type)
                        .append(": ").append(c.code).append(" (").append((c.expiresAt - now) / 1000).append("s left)\n");
            }
            return sb.length() == 0 ? "no active codes" : sb.toString().trim();
        });
        command("ban", "ban UID SECONDS  shut an account out (its calls answer 20131; 0 lifts it)", args -> {
            Account a = accountArg(args[1]);
            store.ban(a, Long.parseLong(args[2]));
            return "uid " + a.uid + (store.banRemaining(a) > 0 ? " shut out for " + store.banRemaining(a) + "s" : " not shut out");
        });
        command("kick", "kick UID  end the account's session (its key answers 10005, the hall gets 1029)", args -> {
            Account a = accountArg(args[1]);
            store.endSession(a);
            return "uid " + a.uid + " logged out";
        });
        command("push", "push UID TYPE [JSON]  send a hall message (1027 chat ban, 1029 session, 1037 audit, 1039 like-me)", args -> {
            Account a = accountArg(args[1]);
            String json = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "{}";
            JsonParser.parseString(json); // must be JSON
            return "sent to " + hall.push(a.uid, Integer.parseInt(args[2]), json) + " socket(s)";
        });
    }

    // ---- main ----

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        Backend b = start(port);
        System.out.println("[backend] api  " + b.apiUrl());
        System.out.println("[backend] hall " + b.hallUrl());
        System.out.println("[backend] files " + b.filesDir);
        System.out.println("[backend] start the app with: -Dapp.api.url=" + b.apiUrl() + " -Dapp.hall.url=" + b.hallUrl());
        System.out.println("[backend] and pages/emoji/time: -Dapp.static.url=" + b.apiUrl() + " -Dapp.convention.url=" + b.apiUrl()
                + " -Dapp.media.url=" + b.apiUrl() + " -Dapp.time.url=" + b.apiUrl() + "/api/sys/ts/"
                + " -Dapp.sensors.url=" + b.apiUrl() + "/sa?project=default");
        System.out.println("[backend] console: help, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.trim();
            if (cmd.equals("quit") || cmd.equals("exit")) {
                b.stop();
                return;
            }
            String out = b.exec(cmd);
            if (!out.isEmpty()) System.out.println(out);
        }
        // stdin closed (run in the background): keep serving until killed
        Thread.currentThread().join();
    }
}
