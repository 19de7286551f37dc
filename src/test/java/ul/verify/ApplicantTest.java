package ul.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import com.icegreen.greenmail.junit5.GreenMailExtension;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class ApplicantTest {

    @RegisterExtension
    static final GreenMailExtension mail = Mail.greenMail();

    @TempDir
    static File folder;

    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(folder, "serverName: Tierra\n" + Mail.smtpConfig(mail)
                + "security:\n  admin-password: \"s3creta\"\n");
        // Login is needed because row reads /admin/data, which answers 403 without a session.
        server.post("/admin/login", "password", "s3creta");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void applicationPageIsServed() throws Exception {
        String page = server.get("/").body();
        assertTrue(page.contains("/apply/send-code") && page.contains("/apply/submit") && page.contains("/config"));
        for (String field : new String[] {"username", "discord", "email", "reason", "code"}) {
            assertTrue(page.contains("name=\"" + field + "\""), field);
        }
    }

    @Test
    void sendCodeWithMissingFieldIsRefused() throws Exception {
        // reason is left out, so the request gets 400 and no mail goes out.
        HttpResponse<String> res = server.post("/apply/send-code",
                "username", "ana", "discord", "ana#1", "email", "ana@test.local");
        assertEquals(400, res.statusCode());
        assertTrue(res.body().startsWith("Faltan datos"));
        assertEquals(0, mail.getReceivedMessagesForDomain("ana@test.local").length);
    }

    @Test
    void emailedCodeCompletesApplication() throws Exception {
        assertEquals("Código enviado al correo ✅", server.sendCode("alice", "alice@test.local", "Construir").body());
        String code = Mail.emailedCode(mail, "alice@test.local");
        // A second ask for the same pending address is refused and sends nothing, so the first
        // code stays the one to use.
        assertTrue(server.sendCode("alice", "alice@test.local", "Construir").body().startsWith("Ya solicitaste"));
        assertEquals(1, mail.getReceivedMessagesForDomain("alice@test.local").length);

        // Any six-digit value other than the emailed one will do: if the mail held 123456, 654321
        // is sent instead.
        String wrong = code.equals("123456") ? "654321" : "123456";
        assertEquals("Código incorrecto ❌",
                server.post("/apply/submit", "email", "alice@test.local", "code", wrong).body());
        assertNull(server.row("alice"));

        assertEquals("Solicitud enviada correctamente ✅",
                server.post("/apply/submit", "email", "alice@test.local", "code", code).body());
        assertEquals("PENDIENTE", server.row("alice").get("status"));

        // Once alice is stored, the same username with another address is refused.
        assertTrue(server.sendCode("alice", "other@test.local", "Construir").body().startsWith("Ya existe"));
    }

    @Test
    void failedMailIsToldAndCodeCanBeAskedAgain() throws Exception {
        // Changing the mailbox password makes the plug-in's SMTP login fail; finally restores the
        // password from Mail.smtpConfig so the shared server can send again in later tests.
        mail.getUserManager().getUser("server@test.local").setPassword("otra");
        try {
            HttpResponse<String> res = server.sendCode("carol", "carol@test.local", "Construir");
            assertEquals(500, res.statusCode());
            assertEquals("No se pudo enviar el correo ❌", res.body());
        } finally {
            mail.getUserManager().getUser("server@test.local").setPassword("secret");
        }
        // The failed send must not leave a pending request, or this ask would be refused with "Ya
        // solicitaste".
        assertEquals("Código enviado al correo ✅", server.sendCode("carol", "carol@test.local", "Construir").body());
        Mail.emailedCode(mail, "carol@test.local");
    }

    @Test
    void verifyPageStoresApplication() throws Exception {
        // The address decodes to x'><script>@test.local and must come back entity-escaped inside a
        // single-quoted value attribute.
        String page = server.get("/verify?email=" + "x%27%3E%3Cscript%3E@test.local").body();
        assertTrue(page.contains("value='x&#39;&gt;&lt;script&gt;@test.local'"), page);
        assertFalse(page.contains("<script>"));

        server.sendCode("bob", "bob@test.local", "Construir");
        String code = Mail.emailedCode(mail, "bob@test.local");
        assertEquals("Solicitud verificada y enviada 😎",
                server.post("/verify", "email", "bob@test.local", "code", code).body());
        assertEquals("PENDIENTE", server.row("bob").get("status"));
    }
}
