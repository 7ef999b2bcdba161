// Stand-in for the public scores service (the scoreboards and team lists of a sports API, paths
// /apis/site/v2/sports/{sport}/{league}/scoreboard and .../teams), which can't be had here. It
// serves the leagues, teams and matches of the data file scores.tsv. Match times are minutes from
// the stand-in's start, and its clock runs on from there (advance() moves it on), so a match goes
// from upcoming to live to finished and its score grows as the goals in the data file come due.
// Run: java stubs/scores/ScoresStub.java [data file] [port]   (defaults: scores.tsv beside it, 8091)
// Tests start it in-process with ScoresStub.start(data, 0).
package tv.own.owntv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public final class ScoresStub {
    private static final String PREFIX = "/apis/site/v2/sports/";
    private static final long MINUTE = 60_000L;
    private final List<String[]> records = new ArrayList<>();
    private final long startedAt = System.currentTimeMillis();
    private volatile long skew = 0;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/scores/scores.tsv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        ScoresStub stub = start(data, port);
        System.out.println("Scores stand-in on " + stub.baseUrl());
    }

    public static ScoresStub start(Path data, int port) throws IOException {
        ScoresStub stub = new ScoresStub();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) stub.records.add(line.split("\t", -1));
        }
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    /** The address the app stores as its scores service. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX.substring(0, PREFIX.length() - 1);
    }

    public void stop() {
        server.stop(0);
    }

    /** Moves the stand-in's clock on by [minutes]. */
    public void advance(long minutes) {
        skew += minutes * MINUTE;
    }

    private long now() {
        return System.currentTimeMillis() + skew;
    }

    private List<String[]> all(String kind, String league) {
        return records.stream().filter(r -> r[0].equals(kind) && r[1].equals(league)).collect(Collectors.toList());
    }

    private String[] team(String league, String id) {
        return all("team", league).stream().filter(r -> r[2].equals(id)).findFirst().orElse(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String[] parts = path.substring(PREFIX.length()).split("/");
        String league = parts.length == 3 ? parts[0] + "/" + parts[1] : "";
        if (all("league", league).isEmpty()) {
            send(exchange, 404, "{\"error\":\"unknown league\"}");
        } else if (parts[2].equals("scoreboard")) {
            send(exchange, 200, scoreboard(league));
        } else if (parts[2].equals("teams")) {
            send(exchange, 200, teams(league));
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private String teams(String league) {
        String list = all("team", league).stream().map(t -> "{\"team\":" + teamJson(t) + "}").collect(Collectors.joining(","));
        return "{\"sports\":[{\"leagues\":[{\"teams\":[" + list + "]}]}]}";
    }

    private String teamJson(String[] t) {
        return "{\"id\":" + str(t[2]) + ",\"displayName\":" + str(t[3]) + ",\"shortDisplayName\":" + str(t[4])
            + ",\"abbreviation\":" + str(t[5]) + ",\"location\":" + str(t[6]) + "}";
    }

    /** The league's matches as they stand at the stand-in's clock. */
    private String scoreboard(String league) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = now();
        String[] info = all("league", league).get(0);
        List<String> events = new ArrayList<>();
        for (String[] m : all("match", league)) {
            long start = startedAt + Long.parseLong(m[5]) * MINUTE;
            long length = Long.parseLong(m[6]);
            long minute = (now - start) / MINUTE;
            String state = now < start ? "pre" : minute < length ? "in" : "post";
            long played = Math.min(Math.max(minute, 0), length);
            int home = 0;
            int away = 0;
            for (String goal : m[8].isEmpty() ? new String[0] : m[8].split(",")) {
                String[] g = goal.split(":");
                int points = g.length == 3 ? Integer.parseInt(g[0]) : 1;
                if (state.equals("pre") || Long.parseLong(g[g.length - 2]) > played) continue;
                if (g[g.length - 1].equals("H")) home += points; else away += points;
            }
            String[] h = team(league, m[3]);
            String[] a = team(league, m[4]);
            String detail = state.equals("pre") ? new SimpleDateFormat("HH:mm").format(new Date(start))
                : state.equals("in") ? (played + 1) + "'" : "FT";
            String status = "{\"displayClock\":" + str(state.equals("in") ? (played + 1) + "'" : "0'")
                + ",\"period\":" + (played < length / 2 ? 1 : 2)
                + ",\"type\":{\"state\":" + str(state) + ",\"completed\":" + state.equals("post")
                + ",\"name\":" + str(state.equals("pre") ? "STATUS_SCHEDULED" : state.equals("in") ? "STATUS_IN_PROGRESS" : "STATUS_FULL_TIME")
                + ",\"shortDetail\":" + str(detail) + "}}";
            String competitors = competitor(h, "home", home, away, state) + "," + competitor(a, "away", away, home, state);
            events.add("{\"id\":" + str(m[2]) + ",\"date\":" + str(format.format(new Date(start)))
                + ",\"name\":" + str(a[3] + " at " + h[3]) + ",\"shortName\":" + str(a[5] + " @ " + h[5])
                + ",\"competitions\":[{\"venue\":{\"fullName\":" + str(m[7]) + "},\"competitors\":[" + competitors
                + "],\"status\":" + status + "}],\"status\":" + status + "}");
        }
        return "{\"leagues\":[{\"name\":" + str(info[2]) + ",\"abbreviation\":" + str(info[3]) + ",\"slug\":" + str(league)
            + "}],\"events\":[" + String.join(",", events) + "]}";
    }

    private String competitor(String[] team, String side, int score, int other, String state) {
        String winner = state.equals("post") ? ",\"winner\":" + (score > other) : "";
        return "{\"homeAway\":" + str(side) + ",\"score\":" + str(state.equals("pre") ? "" : String.valueOf(score))
            + winner + ",\"team\":" + teamJson(team) + "}";
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
