// Stand-in for the panel server, which can't be had here: it serves the panel configuration
// (the dns list of servers, accent colour and user agent) from panel.json over HTTPS, with a
// self-signed certificate made by keytool at start. "{provider}" in the data file becomes the
// provider stand-in's address (stubs/provider), which checks the logins.
// Run: java stubs/panel/PanelStub.java [data file] [port] [provider address]
//      (defaults: stubs/panel/panel.json, 8443, http://127.0.0.1:8090); the configuration is at
//      https://127.0.0.1:<port>/api/index.php?action=getConfig
// Clients trust it through clientSocketFactory(); tests start it in-process with PanelStub.start(...).
package tv.own.owntv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PanelStub {
    private static final char[] PASSWORD = "panel-stand-in".toCharArray();
    private HttpsServer server;
    private KeyStore keys;

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/panel/panel.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        String provider = args.length > 2 ? args[2] : "http://127.0.0.1:8090";
        PanelStub stub = start(data, port, provider);
        System.out.println("Panel stand-in on " + stub.configUrl());
    }

    public static PanelStub start(Path data, int port, String providerUrl) throws Exception {
        PanelStub stub = new PanelStub();
        byte[] config = Files.readString(data, StandardCharsets.UTF_8).replace("{provider}", providerUrl).getBytes(StandardCharsets.UTF_8);
        stub.keys = selfSignedKeys();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(stub.keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        stub.server.createContext("/api/index.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null && query.contains("action=getConfig")) send(exchange, 200, config);
            else send(exchange, 404, "Unknown action".getBytes(StandardCharsets.UTF_8));
        });
        stub.server.start();
        return stub;
    }

    public String configUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/index.php?action=getConfig";
    }

    /** A socket factory that trusts this stand-in's certificate (and only it). */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("panel", keys.getCertificate("panel"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
    }

    private static KeyStore selfSignedKeys() throws Exception {
        File store = File.createTempFile("panel-stand-in", ".p12");
        store.delete();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
            .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        return keys;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
