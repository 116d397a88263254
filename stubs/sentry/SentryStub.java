/*
 * Stand-in for a Sentry server's store endpoint, so the library's sends can be tried on this
 * machine; it is not Sentry. Plain Java on the JDK's HttpsServer, listening on 127.0.0.1 with a
 * self-signed certificate that keytool makes at start (in SENTRY_DIR, sentry-stub.p12, password
 * "changeit"; a client trusts it by using that file as its trust store).
 *
 * Settings (environment): SENTRY_PORT (default 9443), SENTRY_KEY (the public key, required),
 * SENTRY_DIR (default target/sentry-stub).
 *
 * POST /api/<project>/store/ with "X-Sentry-Auth: Sentry ...,sentry_key=<key>" and a JSON object:
 * a wrong or missing key gets 403, a body that isn't a JSON object 400; otherwise the event is kept
 * (SENTRY_DIR/events/<event_id>.json), its event_id, release and first exception's type and value
 * are printed, and the answer is 200 {"id": "<event_id>"}.
 *
 * Run: java -cp <org.json jar> stubs/sentry/SentryStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

public class SentryStub {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getenv().getOrDefault("SENTRY_PORT", "9443"));
        String key = System.getenv("SENTRY_KEY");
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("SENTRY_KEY is not set");
        }
        Path dir = Path.of(System.getenv().getOrDefault("SENTRY_DIR", "target/sentry-stub"));
        Files.createDirectories(dir.resolve("events"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("sentry-stub.p12"))));
        server.createContext("/api/", exchange -> {
            try (exchange) {
                handle(exchange, key, dir.resolve("events"));
            }
        });
        server.start();
        System.out.println("Sentry stand-in listening on https://127.0.0.1:" + port + "/api/<project>/store/");
    }

    /** A new self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static SSLContext sslContext(Path keyStoreFile) throws Exception {
        Files.deleteIfExists(keyStoreFile);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sentry-stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange, String key, Path events) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().matches("/api/[^/]+/store/?")) {
            answer(exchange, 404, "{\"error\": \"not found\"}");
            return;
        }
        if (!key.equals(sentryKey(exchange.getRequestHeaders().getFirst("X-Sentry-Auth")))) {
            answer(exchange, 403, "{\"error\": \"invalid api key\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject event;
        try {
            event = new JSONObject(body);
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\": \"the body is not a JSON object\"}");
            return;
        }
        String id = event.optString("event_id");
        Files.writeString(events.resolve((id.matches("[0-9a-f]{32}") ? id : "event-" + System.nanoTime()) + ".json"), body);
        JSONObject exception = event.optJSONObject("exception");
        JSONObject first = exception == null ? null : exception.optJSONArray("values") == null ? null
                : exception.getJSONArray("values").optJSONObject(0);
        System.out.println("event_id=" + id + " release=" + event.optString("release")
                + " exception=" + (first == null ? "" : first.optString("type") + ": " + first.optString("value")));
        answer(exchange, 200, new JSONObject().put("id", id).toString());
    }

    /** The sentry_key of a header such as "Sentry sentry_version=7,sentry_key=abc", or null. */
    private static String sentryKey(String header) {
        if (header == null || !header.startsWith("Sentry ")) {
            return null;
        }
        for (String pair : header.substring("Sentry ".length()).split(",")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals("sentry_key")) {
                return parts[1];
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.flush();
    }
}
