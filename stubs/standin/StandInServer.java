/*
 * Stand-in for the two servers the app calls that can't be had here: https://audio-host.example
 * (surah recordings, OfflineAudio) and https://service.example (session and messages API,
 * MessageCheckJob). One HTTPS server on 127.0.0.1:443 answers both names, told apart by the Host
 * header. stubs/hosts points the names at this machine (-Djdk.net.hosts.file) and stubs/standin.p12
 * holds a self-signed certificate for both (password "standin", -Djavax.net.ssl.trustStore).
 *
 * audio-host.example serves the recordings of a folder: GET
 * /api/ayetler/audio/stream?reciter=R&surah=N answers <folder>/R-N.mp3 as audio/mpeg with
 * Content-Length, or 404 when the folder has no such file.
 *
 * service.example answers from a data file, read again on every request, with lines of
 *     session <cookie name=value> <user id>
 *     messages <user id> <message id> <message id> ...    (newest first)
 * GET /api/auth/session gives {"user":{"id":...}} for a known session cookie, {"user":null}
 * otherwise; GET /api/ayetler/social gives that user's {"messages":[{"id":...},...]}, 401 without
 * a known session.
 *
 * Start: java stubs/standin/StandInServer.java <audio folder> <data file>   (as root, for port 443)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private final Path audio;
    private final Path data;

    private StandInServer(Path audio, Path data) {
        this.audio = audio;
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args[1]));
    }

    public static HttpsServer start(Path audio, Path data)
            throws IOException, GeneralSecurityException {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs", "standin.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        StandInServer standIn = new StandInServer(audio, data);
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.startsWith("audio-host.example")) standIn.recording(exchange);
                else standIn.service(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void recording(HttpExchange exchange) throws IOException {
        String reciter = query(exchange.getRequestURI(), "reciter");
        String surah = query(exchange.getRequestURI(), "surah");
        Path file = reciter == null || surah == null || !reciter.matches("[a-z-]+")
                || !surah.matches("[0-9]+") ? null : audio.resolve(reciter + "-" + surah + ".mp3");
        if (!"/api/ayetler/audio/stream".equals(exchange.getRequestURI().getPath())
                || file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/mpeg", Files.readAllBytes(file));
    }

    private void service(HttpExchange exchange) throws IOException {
        String user = null;
        List<String> messages = new ArrayList<>();
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        List<String> lines = Files.readAllLines(data);
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && "session".equals(words[0]) && cookies != null) {
                for (String cookie : cookies.split(";"))
                    if (cookie.trim().equals(words[1])) user = words[2];
            }
        }
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && "messages".equals(words[0]) && words[1].equals(user)) {
                for (int index = 2; index < words.length; index++)
                    messages.add("{\"id\":" + quote(words[index]) + "}");
            }
        }
        String path = exchange.getRequestURI().getPath();
        if ("/api/auth/session".equals(path)) {
            json(exchange, 200, "{\"user\":"
                    + (user == null ? "null" : "{\"id\":" + quote(user) + "}") + "}");
        } else if ("/api/ayetler/social".equals(path) && user != null) {
            json(exchange, 200, "{\"messages\":[" + String.join(",", messages) + "]}");
        } else if ("/api/ayetler/social".equals(path)) {
            json(exchange, 401, "{\"error\":\"no session\"}");
        } else {
            json(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String query(URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) return null;
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
