// Stand-in for a subtitle service (an OpenSubtitles-like API), which can't be had here: from the data
// file subtitles.tsv it answers a search by title words and language, signs in the account it
// holds (refusing any other) and serves a subtitle file to a signed-in caller.
//   POST /login     form username, password     -> {"token": "..."} or 401 {"error": "..."}
//   GET  /search?query=words&languages=en        -> {"data": [{"id", "title", "language", "file_name"}]}
//   GET  /download?id=ID  (Authorization: Bearer token) -> the subtitle text, 401 without a valid token
// Run: java stubs/subtitles/SubtitleStub.java [data file] [port]   (defaults: subtitles.tsv beside it, 8093)
// Tests start it in-process with SubtitleStub.start(data, 0).
package tv.own.owntv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SubtitleStub {
    private final Map<String, String> accounts = new HashMap<>();
    private final List<String[]> subtitles = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/subtitles/subtitles.tsv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8093;
        SubtitleStub stub = start(data, port);
        System.out.println("Subtitle service stand-in on " + stub.baseUrl());
    }

    public static SubtitleStub start(Path data, int port) throws IOException {
        SubtitleStub stub = new SubtitleStub();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f[0].equals("account")) stub.accounts.put(f[1], f[2]);
            if (f[0].equals("subtitle")) stub.subtitles.add(f);
        }
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/login" -> login(ex);
                case "/search" -> search(ex, query);
                case "/download" -> download(ex, query);
                default -> send(ex, 404, "application/json", error("Not found"));
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String password = accounts.get(form.getOrDefault("username", ""));
        if (!"POST".equals(ex.getRequestMethod()) || password == null || !password.equals(form.get("password"))) {
            send(ex, 401, "application/json", error("Invalid username or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(ex, 200, "application/json", "{\"token\":\"" + token + "\"}");
    }

    // A subtitle matches when its title holds every word of the query and its language is asked for.
    private void search(HttpExchange ex, Map<String, String> query) throws IOException {
        String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).split("\\s+");
        Set<String> languages = Set.of(query.getOrDefault("languages", "").split(","));
        StringBuilder out = new StringBuilder("{\"data\":[");
        boolean first = true;
        for (String[] s : subtitles) {
            String title = s[2].toLowerCase(Locale.ROOT);
            boolean match = !query.getOrDefault("query", "").isBlank();
            for (String w : words) match &= title.contains(w);
            if (!match || !(languages.contains(s[3]) || query.getOrDefault("languages", "").isBlank())) continue;
            if (!first) out.append(',');
            first = false;
            out.append("{\"id\":\"").append(s[1]).append("\",\"title\":\"").append(json(s[2]))
                .append("\",\"language\":\"").append(s[3]).append("\",\"file_name\":\"").append(json(s[4])).append("\"}");
        }
        send(ex, 200, "application/json", out.append("]}").toString());
    }

    private void download(HttpExchange ex, Map<String, String> query) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "application/json", error("Sign in first"));
            return;
        }
        for (String[] s : subtitles) {
            if (s[1].equals(query.get("id"))) {
                send(ex, 200, "application/x-subrip", s[5].replace("\\n", "\n"));
                return;
            }
        }
        send(ex, 404, "application/json", error("No such subtitle"));
    }

    private static String error(String message) {
        return "{\"error\":\"" + json(message) + "\"}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
