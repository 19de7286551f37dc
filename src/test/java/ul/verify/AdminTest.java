package ul.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.icegreen.greenmail.junit5.GreenMailExtension;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {

    /**
     * Per-method lifecycle is off in Mail.greenMail, so messages pile up across tests; that is why
     * lookups take the newest message for an address.
     */
    @RegisterExtension
    static final GreenMailExtension mail = Mail.greenMail();

    @TempDir
    static File folder;

    static TestServer server;

    /** The stand-in server's log, held here so that the handler below stays on it. */
    static final Logger serverLog = Logger.getLogger("Server");

    /** What the stand-in server's console logs, the whitelist commands among it. */
    static final BlockingQueue<String> console = new LinkedBlockingQueue<>();

    /**
     * Copies only each record's message text into console; it buffers nothing, so flush and close
     * have nothing to do.
     */
    static final Handler consoleHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            console.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // Attached before the server starts, so startup lines also land in the queue;
        // assertConsoleCommand skips past them.
        serverLog.addHandler(consoleHandler);
        // TestServer appends the web section itself, with a free port and the favicon URL that
        // faviconRedirectsToConfiguredUrl expects, so this config must not hold one.
        server = new TestServer(folder,
                Mail.smtpConfig(mail) + "security:\n  admin-password: \"s3creta\"\n");
        server.post("/admin/login", "password", "s3creta");
    }

    @AfterAll
    static void stop() {
        server.close();
        serverLog.removeHandler(consoleHandler);
    }

    /** Applies through the plug-in's own flow and gives the stored request's id. */
    private static String apply(String username, String email, String reason) throws Exception {
        Mail.apply(server, mail, username, email, reason);
        // Gson reads the JSON id as a Double, so intValue turns, say, 3.0 into the form value "3".
        return "" + ((Number) server.row(username).get("id")).intValue();
    }

    /**
     * Waits up to 5 seconds per line and drops lines not ending with the command, so consumed
     * lines are gone for later calls. A quiet queue leaves line null and fails the assertion, and
     * so does a matching ending with another prefix.
     */
    private static void assertConsoleCommand(String command) throws InterruptedException {
        String line;
        do {
            line = console.poll(5, TimeUnit.SECONDS);
        } while (line != null && !line.endsWith(command));
        assertEquals("Console command: " + command, line);
    }

    @Test
    void loginChecksAdminPassword() throws Exception {
        assertTrue(server.get("/admin").body().contains("/admin/login"));
        // An empty password is refused with 400, while a wrong one gets the message body (its
        // status is not checked).
        assertEquals(400, server.post("/admin/login", "password", "").statusCode());
        assertEquals("Contraseña incorrecta ❌", server.post("/admin/login", "password", "otra").body());

        HttpResponse<String> right = server.post("/admin/login", "password", "s3creta");
        assertEquals(301, right.statusCode());
        assertEquals("/admin/panel", right.headers().firstValue("Location").orElse(null));
    }

    @Test
    void adminRoutesNeedLogin() throws Exception {
        String id = apply("notch", "notch@test.local", "Mirar");
        // A client without a cookie handler has no session, so both the data route and approve
        // must answer 403; the status is then read back through the logged-in client.
        HttpClient stranger = HttpClient.newHttpClient();
        HttpResponse<String> data = stranger.send(HttpRequest.newBuilder(server.uri("/admin/data")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, data.statusCode());
        assertFalse(data.body().contains("notch"));
        HttpRequest approve = HttpRequest.newBuilder(server.uri("/approve"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("id=" + id)).build();
        assertEquals(403, stranger.send(approve, HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals("PENDIENTE", server.row("notch").get("status"));
    }

    @Test
    void panelShowsPendingCardEscaped() throws Exception {
        // The username carries HTML, and the reason carries a backtick, ${, a backslash and both
        // quotes, which could break out of the panel's JavaScript template literal.
        apply("<b>mal</b>", "mal@test.local", "`${alert(1)}` \\ '\"");
        String panel = server.get("/admin/panel").body();
        // Only the script text between the pending and approved innerHTML assignments is checked.
        String pending = panel.substring(panel.indexOf("getElementById('pendientes').innerHTML=`"),
                panel.indexOf("getElementById('aprobadas').innerHTML=`"));
        assertTrue(pending.contains("&lt;b&gt;mal&lt;/b&gt;"), pending);
        assertTrue(pending.contains("&#96;&#36;{alert(1)}&#96; &#92; &#39;&quot;"), pending);
        assertFalse(pending.contains("<b>mal"));
    }

    @Test
    void approveAddsToWhitelistAndEmails() throws Exception {
        String id = apply("steve", "steve@test.local", "Construir");
        assertEquals("Solicitud aprobada correctamente ✅", server.post("/approve", "id", id).body());
        assertEquals("APROBADO", server.row("steve").get("status"));
        assertConsoleCommand("whitelist add steve");
        assertEquals("Solicitud aprobada - Tierra", Mail.lastMessageTo(mail, "steve@test.local").getSubject());
    }

    @Test
    void rejectEmails() throws Exception {
        String id = apply("alex", "alex@test.local", "Explorar");
        assertEquals("Solicitud rechazada ❌", server.post("/reject", "id", id).body());
        assertEquals("RECHAZADO", server.row("alex").get("status"));
        assertEquals("Solicitud rechazada - Tierra", Mail.lastMessageTo(mail, "alex@test.local").getSubject());
    }

    @Test
    void deleteRemovesFromWhitelistAndEmails() throws Exception {
        String id = apply("herobrine", "hero@test.local", "Asustar");
        assertEquals("Solicitud eliminada ❌", server.post("/delete", "id", id).body());
        assertNull(server.row("herobrine"));
        assertConsoleCommand("whitelist remove herobrine");
        assertEquals("Solicitud eliminada - Tierra", Mail.lastMessageTo(mail, "hero@test.local").getSubject());
    }

    @Test
    void faviconRedirectsToConfiguredUrl() throws Exception {
        HttpResponse<String> res = server.get("/favicon.ico");
        assertEquals(301, res.statusCode());
        assertEquals("https://example.org/icon.png", res.headers().firstValue("Location").orElse(null));
    }
}
