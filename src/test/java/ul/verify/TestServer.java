package ul.verify;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.Gson;

import host.StandInServer;

/** Starts the plug-in through the stand-in server in a folder, with the config.yml given. */
final class TestServer implements AutoCloseable {

    final int port;
    final File pluginFolder;
    private final StandInServer server;
    /** Keeps the admin session cookie once a test logs in. */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** The config gets web.port set to a free port; it must not hold a web section of its own. */
    TestServer(File serverFolder, String config) throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the plug-in can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        pluginFolder = new File(serverFolder, "plugins/Security");
        pluginFolder.mkdirs();
        // The leading newline keeps the web block on its own line even when the config does not
        // end in one.
        Files.writeString(new File(pluginFolder, "config.yml").toPath(),
                config + "\nweb:\n  port: " + port + "\n  favicon-url: \"https://example.org/icon.png\"\n");
        // The config must be written first: start returns only after onEnable, which reads it.
        server = StandInServer.start(serverFolder);
    }

    HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts a form; fields are given as name, value, name, value... */
    HttpResponse<String> post(String path, String... fields) throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        // Expects an even count; only the values are URL-encoded, not the names.
        for (int i = 0; i < fields.length; i += 2) {
            body.add(fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Asks for a code as the application page does. */
    HttpResponse<String> sendCode(String username, String email, String reason) throws IOException, InterruptedException {
        return post("/apply/send-code",
                "username", username, "discord", username + "#1", "email", email, "reason", reason);
    }

    /** The request with this username in /admin/data, or null. */
    Map<String, Object> row(String username) throws IOException, InterruptedException {
        // Needs the admin session, so callers log in first.
        List<Map<String, Object>> rows = new Gson().fromJson(get("/admin/data").body(), List.class);
        return rows.stream().filter(r -> username.equals(r.get("username"))).findFirst().orElse(null);
    }

    URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    @Override
    public void close() {
        // Waits until the plug-in is disabled and the server's main thread has ended.
        server.stop();
    }
}
