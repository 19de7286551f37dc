package ul.verify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** A local SMTP server for the plug-in's mail, and the config.yml lines that point at it. */
final class Mail {

    private Mail() {
    }

    static GreenMailExtension greenMail() {
        // A dynamic port avoids clashes between runs; per-class lifecycle keeps the server and its
        // messages for all tests of a class.
        return new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("server@test.local", "secret"))
                .withPerMethodLifecycle(false);
    }

    static String smtpConfig(GreenMailExtension mail) {
        // Reads the port the server got, so call this only once the extension has started it, as
        // @BeforeAll does.
        return "smtp:\n  email: server@test.local\n  password: secret\n  senderName: Tierra\n"
                + "  host: 127.0.0.1\n  port: " + mail.getSmtp().getPort() + "\n";
    }

    /** The newest message sent to this address. */
    static MimeMessage lastMessageTo(GreenMailExtension mail, String address) {
        MimeMessage[] messages = mail.getReceivedMessagesForDomain(address);
        assertTrue(messages.length > 0, "no message to " + address);
        return messages[messages.length - 1];
    }

    static String emailedCode(GreenMailExtension mail, String address) throws Exception {
        // The code is the six digits inside the element with class "code" in the mail body.
        String body = (String) lastMessageTo(mail, address).getContent();
        Matcher code = Pattern.compile("class=\"code\">(\\d{6})<").matcher(body);
        assertTrue(code.find(), body);
        return code.group(1);
    }

    /** Applies through the plug-in's own flow: asks for a code, then submits the emailed one. */
    static void apply(TestServer server, GreenMailExtension mail, String username, String email, String reason)
            throws Exception {
        // The response is not checked; a failed send shows up as the missing-code assertion in
        // emailedCode.
        server.sendCode(username, email, reason);
        server.post("/apply/submit", "email", email, "code", emailedCode(mail, email));
    }
}
