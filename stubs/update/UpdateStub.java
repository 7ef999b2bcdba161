// Stand-in for the app's update server, which can't be had here: from the data file update.tsv it
// serves the latest release (GET /latest?installed=<version>: its version, the notes of every
// release newer than the installed one, and where its package is) and the packages themselves
// (GET /packages/<version>, the file the data file names beside it).
// Run: java stubs/update/UpdateStub.java [data file] [port]   (defaults: stubs/update/update.tsv, 8092)
// Tests start it in-process with UpdateStub.start(data, 0).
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
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class UpdateStub {
    private final List<String[]> releases = new ArrayList<>();
    private Path dir;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/update/update.tsv");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8092;
        UpdateStub stub = start(data, port);
        System.out.println("Update server stand-in on " + stub.baseUrl() + "/");
    }

    public static UpdateStub start(Path data, int port) throws IOException {
        UpdateStub stub = new UpdateStub();
        stub.dir = data.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] r = line.split("\t", -1);
            if (!line.isBlank() && !line.startsWith("#") && r[0].equals("release")) stub.releases.add(r);
        }
        stub.releases.sort(Comparator.comparing((String[] r) -> r[1], UpdateStub::compareVersions));
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The package file of [version], or null when the data file keeps none. */
    public Path packageOf(String version) {
        return releases.stream().filter(r -> r[1].equals(version) && !r[2].equals("-"))
            .map(r -> dir.resolve(r[2])).findFirst().orElse(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/latest")) latest(exchange, installed(exchange.getRequestURI().getRawQuery()));
            else if (path.startsWith("/packages/")) pkg(exchange, path.substring("/packages/".length()));
            else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String installed(String query) {
        if (query == null) return "0";
        for (String pair : query.split("&")) {
            if (pair.startsWith("installed=")) return URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
        }
        return "0";
    }

    /** The newest release that has a package, with the notes of every release after [installed], newest first. */
    private void latest(HttpExchange exchange, String installed) throws IOException {
        String[] latest = null;
        for (String[] r : releases) if (!r[2].equals("-")) latest = r;
        if (latest == null) {
            send(exchange, 404, "text/plain", "no release".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> notes = releases.stream().filter(r -> compareVersions(r[1], installed) > 0)
            .map(r -> r[1] + ": " + r[3]).collect(Collectors.toList());
        java.util.Collections.reverse(notes);
        String body = "{\"version\":" + str(latest[1]) + ",\"notes\":" + str(String.join("\n", notes))
            + ",\"package\":" + str("/packages/" + latest[1]) + ",\"size\":" + Files.size(dir.resolve(latest[2])) + "}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void pkg(HttpExchange exchange, String version) throws IOException {
        Path file = packageOf(version);
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no package".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    /** Compares dotted versions part by part, numerically ("1.10" is after "1.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
