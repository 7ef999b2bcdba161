// Stand-in for the film-and-series metadata service (TMDb-like), which can't be had here: it serves,
// from the data file metadata.tsv, a search of series by name and first-air year, a series' details
// with its genres, images, cast and trailer key, an episode's details and still, the address of a
// trailer by its key and that trailer's stream (a few bytes), and the trending list (films and series).
// Run: java stubs/metadata/MetadataStub.java [data file] [port]   (defaults: metadata.tsv beside it, 8095)
// Tests start it in-process with MetadataStub.start(data, 0).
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public final class MetadataStub {
    private final List<String[]> records = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/metadata/metadata.tsv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8095;
        MetadataStub stub = start(data, port);
        System.out.println("Metadata stand-in on " + stub.baseUrl());
    }

    public static MetadataStub start(Path data, int port) throws IOException {
        MetadataStub stub = new MetadataStub();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) stub.records.add(line.split("\t", -1));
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

    private List<String[]> all(String kind) {
        return records.stream().filter(r -> r[0].equals(kind)).collect(Collectors.toList());
    }

    private String[] find(String kind, String id) {
        return all(kind).stream().filter(r -> r[1].equals(id)).findFirst().orElse(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String[] path = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        String body = null;
        String type = "application/json";
        if (path.length == 2 && path[0].equals("search") && path[1].equals("tv")) {
            body = search(q.getOrDefault("query", ""), q.getOrDefault("first_air_date_year", ""));
        } else if (path.length == 2 && path[0].equals("tv")) {
            // Series details here always carry credits, videos and images. The imitated service
            // returns those only when they are asked for through append_to_response.
            body = details(path[1]);
        } else if (path.length == 6 && path[0].equals("tv") && path[2].equals("season") && path[4].equals("episode")) {
            body = episode(path[1], path[3], path[5]);
        } else if (path.length == 3 && path[0].equals("trending")) {
            // The time-window segment, path[2], is never read, so every window gives the same
            // list. In the imitated service that segment picks a day or a week of trends.
            body = trending(path[1], q.getOrDefault("page", "1"));
        } else if (path.length == 2 && path[0].equals("video")) {
            String[] video = find("video", path[1]);
            if (video != null) body = obj("key", str(video[1]), "name", str(video[2]), "url", str(baseUrl() + "/stream/" + video[1] + ".mp4"));
        } else if (path.length == 2 && path[0].equals("stream") && find("video", path[1].replaceAll("\\.mp4$", "")) != null) {
            body = "trailer " + path[1];
            type = "video/mp4";
        }
        // The not-found body has only status_message, without the success and status_code fields
        // the imitated service also sends.
        byte[] bytes = (body == null ? "{\"status_message\":\"The resource you requested could not be found.\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Series whose name holds every word of the query (any case), of the given first-air year when one is asked. */
    private String search(String query, String year) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        String results = all("tv").stream().filter(r -> {
            String name = r[2].toLowerCase(Locale.ROOT);
            return !query.isBlank() && Arrays.stream(words).allMatch(name::contains) && (year.isEmpty() || r[3].startsWith(year));
        }).map(r -> obj("id", r[1], "name", str(r[2]), "first_air_date", str(r[3]), "overview", str(r[4]),
            "poster_path", str(r[5]), "backdrop_path", str(r[6]), "vote_average", r[8])).collect(Collectors.joining(",", "[", "]"));
        return "{\"results\":" + results + "}";
    }

    private String details(String id) {
        String[] tv = find("tv", id);
        if (tv == null) return null;
        String genres = Arrays.stream(tv[9].split(",")).filter(g -> !g.isBlank()).map(g -> obj("name", str(g))).collect(Collectors.joining(",", "[", "]"));
        String cast = all("cast").stream().filter(c -> c[1].equals(id))
            .map(c -> obj("name", str(c[2]), "character", str(c[3]), "profile_path", str(c[4]))).collect(Collectors.joining(",", "[", "]"));
        String videos = tv[10].isEmpty() ? "[]" : "[" + obj("key", str(tv[10]), "type", str("Trailer")) + "]";
        String logos = tv[7].isEmpty() ? "[]" : "[" + obj("file_path", str(tv[7])) + "]";
        return obj("id", tv[1], "name", str(tv[2]), "first_air_date", str(tv[3]), "overview", str(tv[4]), "poster_path", str(tv[5]),
            "backdrop_path", str(tv[6]), "vote_average", tv[8], "genres", genres, "credits", obj("cast", cast),
            "videos", obj("results", videos), "images", obj("logos", logos));
    }

    private String episode(String id, String season, String number) {
        return all("episode").stream().filter(e -> e[1].equals(id) && e[2].equals(season) && e[3].equals(number)).findFirst()
            .map(e -> obj("season_number", e[2], "episode_number", e[3], "name", str(e[4]), "overview", str(e[5]),
                "air_date", str(e[6]), "still_path", str(e[7]), "vote_average", e[8]))
            .orElse(null);
    }

    /** The trending records of a media type ("movie", "tv", or "all" for both), in file order, twenty a page. */
    private String trending(String type, String page) {
        int from = ((page.matches("\\d+") ? Math.max(1, Integer.parseInt(page)) : 1) - 1) * 20;
        List<String[]> rows = all("trending").stream().filter(r -> type.equals("all") || r[1].equals(type)).collect(Collectors.toList());
        String results = rows.stream().skip(from).limit(20).map(r -> obj("media_type", str(r[1]), "id", r[2], r[1].equals("tv") ? "name" : "title", str(r[3]),
            r[1].equals("tv") ? "first_air_date" : "release_date", str(r[4]), "overview", str(r[5]), "poster_path", str(r[6]),
            "backdrop_path", str(r[7]), "vote_average", r[8])).collect(Collectors.joining(",", "[", "]"));
        // No total_pages field is sent, unlike the imitated service's paged lists.
        return "{\"page\":" + (from / 20 + 1) + ",\"total_results\":" + rows.size() + ",\"results\":" + results + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(str(kv[i])).append(':').append(kv[i + 1]);
        }
        return b.append('}').toString();
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
