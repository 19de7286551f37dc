/*
 * Runs a NanoHTTPD web server for a Bukkit plugin that takes whitelist applications, confirms each
 * with an emailed six-digit code, and lets a logged-in admin approve, reject or delete them. serve
 * routes every request by exact URI and HTTP method. An applicant first calls /apply/send-code,
 * which stores the form in pendientes and a code in codigos, both keyed by email. A later
 * /apply/submit or /verify with the matching code inserts a PENDIENTE row and clears both entries.
 * /admin/login puts a random token in sesionesAdmin and sends it as the sesion cookie, which serve
 * checks before admin routes; approval and deletion also change the server whitelist through
 * console commands.
 */
package ul.verify.web;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

import ul.verify.Main;
import ul.verify.db.Database;

/**
 * Extends NanoHTTPD so serve is called for each incoming request, possibly on several request
 * threads at once; that is why the shared maps below are concurrent and the code handlers lock per
 * email.
 */
public class WebServer extends NanoHTTPD {
    /**
     * Source of the JDBC connection used by every query in this class; the AdminPanel is built
     * from the same instance, so both read and write the same solicitudes table.
     */
    private final Database db;
    /**
     * serverName, discordLink and logoURL are only used to answer GET /config, which the public
     * page reads for its branding.
     */
    private final String serverName;
    private final String discordLink;
    private final String logoURL;
    // Datos SMTP
    private final String smtpEmail;
    /**
     * Used with smtpEmail as the login of every mail Session built here; smtpEmail is also the
     * sender address and smtpName its display name and the name shown in subjects and footers.
     */
    private final String smtpPassword;
    private final String smtpName;
    private final String smtpHost;
    private final int smtpPort;
    /**
     * When false, enviarCorreo reports success without sending, so the code flow still completes,
     * and the approval, rejection and deletion notices are skipped entirely.
     */
    private final boolean emailEnabled;
    /**
     * Renders GET /admin/panel; it is created once in the constructor, not per request.
     */
    private final AdminPanel adminPanel;
    private final String adminPassword;
    /**
     * Target of the redirect sent for /favicon.ico.
     */
    private final String faviconURL;

    /**
     * Only stores settings and builds the AdminPanel; the listener is not opened here, so the
     * caller must start the server before any request is served.
     */
    public WebServer(int port, Database db, String serverName, String discordLink, String logoURL,
            String smtpEmail, String smtpPassword, String smtpName, String smtpHost, int smtpPort,
            boolean emailEnabled, String adminPassword, String faviconURL) {
        // Port the NanoHTTPD listener binds once started.
        super(port);
        this.db = db;
        this.serverName = serverName;
        this.discordLink = discordLink;
        this.logoURL = logoURL;
        this.adminPanel = new AdminPanel(db);
        this.smtpEmail = smtpEmail;
        this.smtpPassword = smtpPassword;
        this.smtpName = smtpName;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.emailEnabled = emailEnabled;
        this.adminPassword = adminPassword;
        this.faviconURL = faviconURL;
    }

    // Estructura temporal de la solicitud
    class Solicitud {
        /**
         * Holds one application between /apply/send-code and the database insert; handleApply
         * reads it through the getters and handleVerify reads the fields directly, and both copy
         * the four values unchanged into the new row.
         */
        String username;
        String discord;
        String reason;
        String email;

        /**
         * Built only in handleSendCode, after all four values have been checked as non-null and
         * non-empty.
         */
        public Solicitud(String username, String discord, String reason, String email) {
            this.username = username;
            this.discord = discord;
            this.reason = reason;
            this.email = email;
        }

        public String getUsername() { return username; }
        public String getDiscord() { return discord; }
        public String getEmail() { return email; }
        public String getReason() { return reason; }
    }

    /**
     * Sends the verification code as an HTML email and tells handleSendCode whether to keep the
     * pending entries: true when the message was sent or mail is disabled, false when building or
     * sending it threw, which makes the caller roll both map entries back.
     */
    private boolean enviarCorreo(String destinatario, String codigo) {
        // A disabled mailer returns true so the flow never stops here; the code then stays only in
        // codigos and this method delivers it to no one.
        if (!emailEnabled) {
            System.out.println("Email desactivado en config.yml");
            return true;
        }

        // A fresh property set and Session are built on each call from the current SMTP fields;
        // authentication is forced on and STARTTLS enabled, so the mail server must accept
        // authenticated STARTTLS on smtpPort.
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        // The Authenticator hands smtpEmail and smtpPassword to the transport when it asks for
        // credentials; getInstance returns a new Session each call rather than a shared default
        // one.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpEmail, smtpPassword);
            }
        });

        try {
            Message message = new MimeMessage(session);
            // The sender carries smtpName as display name; this InternetAddress constructor can
            // throw on an unsupported encoding, which the catch below turns into a false result.
            message.setFrom(new InternetAddress(smtpEmail, smtpName));
            // The recipient comes straight from the form; a malformed address makes parse throw,
            // which also ends in false.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
            message.setSubject("Código de verificación " + smtpName);

            // HTML con estilo para el código de verificación
            String htmlMessage = String.format(
                    "<html>\n" +
                            "<head>\n" +
                            "<meta charset=\"UTF-8\">\n" +
                            "<title>Correo de código de verificación</title>\n" +
                            "<style>\n" +
                            "  body { font-family: Arial, sans-serif; background: #f9f9f9; margin:0; padding:0; }\n"
                            +
                            "  .container { background: #fff; padding:24px; border-radius:8px; box-shadow:0 2px 8px #eee; max-width:400px; margin:40px auto; }\n"
                            +
                            "  h2 { margin-top:0; color:#333; }\n" +
                            "  p { color:#555; line-height:1.4em; }\n" +
                            "  .code { color:#2d8cf0; font-size:2em; font-weight:bold; margin:16px 0; }\n" +
                            "  .footer { font-size:12px; color:#888; margin-top:24px; }\n" +
                            "</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "  <div class=\"container\">\n" +
                            "    <h2>Tu código de verificación</h2>\n" +
                            "    <p>Por favor, introduce el siguiente código para completar la verificación:</p>\n" +
                            "    <div class=\"code\">%s</div>\n" +
                            "    <p>Si no lo solicitaste, por favor ignora este correo electrónico.</p>\n" +
                            "    <p class=\"footer\">Administración de %s</p>\n" +
                            "  </div>\n" +
                            "</body>\n" +
                            "</html>\n",
                    codigo, smtpName);

            // Indicamos que el contenido es HTML
            message.setContent(htmlMessage, "text/html; charset=utf-8");

            // Transport.send connects, authenticates and sends synchronously, so the HTTP request
            // that called this waits for the whole SMTP exchange.
            Transport.send(message);
            System.out.println("Correo enviado a " + destinatario);
            return true;

        } catch (Exception e) {
            // Failures are only logged; returning false is what lets the applicant ask for a new
            // code afterwards.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Approval notice used by handleApprove; unlike enviarCorreo it returns nothing and catches
     * every failure itself, so a mail error never changes the HTTP reply or undoes the approval.
     */
    private void enviarCorreoAprobacion(String destinatario, String username) {
        if (!emailEnabled) {
            return;
        }

        // Same session setup as enviarCorreo; each mail method builds its own properties and
        // Session.
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpEmail, smtpPassword);
            }
        });

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(smtpEmail, smtpName));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
            message.setSubject("Solicitud aprobada - " + smtpName);

            // The username read from the database is passed through escapeHtml before entering the
            // markup, while smtpName is inserted exactly as configured.
            String htmlMessage = String.format(
                    "<html>\n" +
                            "<head>\n" +
                            "<meta charset=\"UTF-8\">\n" +
                            "<title>Solicitud aprobada</title>\n" +
                            "<style>\n" +
                            "  body { font-family: Arial, sans-serif; background: #f9f9f9; margin:0; padding:0; }\n"
                            +
                            "  .container { background: #fff; padding:24px; border-radius:8px; box-shadow:0 2px 8px #eee; max-width:400px; margin:40px auto; }\n"
                            +
                            "  h2 { margin-top:0; color:#333; }\n" +
                            "  p { color:#555; line-height:1.4em; }\n" +
                            "  .footer { font-size:12px; color:#888; margin-top:24px; }\n" +
                            "  .success { color:#28a745; font-weight:bold; font-size:1.2em; }\n" +
                            "</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "  <div class=\"container\">\n" +
                            "    <h2>¡Tu solicitud ha sido aprobada! ✅</h2>\n" +
                            "    <p>Hola <strong>%s</strong>,</p>\n" +
                            "    <p>Tu solicitud ha sido aprobada por el equipo de administración.</p>\n" +
                            "    <p>Puedes acceder al servidor y disfrutar de los beneficios que correspondan.</p>\n" +
                            "    <p class=\"footer\">Administración de %s</p>\n" +
                            "  </div>\n" +
                            "</body>\n" +
                            "</html>\n",
                    escapeHtml(username), smtpName);

            // Declaring text/html with utf-8 lets the accented text and emoji in the template
            // reach the mail client intact.
            message.setContent(htmlMessage, "text/html; charset=utf-8");
            Transport.send(message);
            System.out.println("Correo de aprobación enviado a " + destinatario);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejection notice used by handleReject after the status update; it returns silently when mail
     * is disabled and only logs a send failure.
     */
    private void enviarCorreoRechazo(String destinatario, String username) {
        if (!emailEnabled) {
            return;
        }

        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpEmail, smtpPassword);
            }
        });

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(smtpEmail, smtpName));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
            message.setSubject("Solicitud rechazada - " + smtpName);

            // The username placeholder is filled with the escaped username and the footer with
            // smtpName, in that order of the two %s markers.
            String htmlMessage = String.format(
                    "<html>\n" +
                            "<head>\n" +
                            "<meta charset=\"UTF-8\">\n" +
                            "<title>Solicitud rechazada</title>\n" +
                            "<style>\n" +
                            "  body { font-family: Arial, sans-serif; background: #f9f9f9; margin:0; padding:0; }\n"
                            +
                            "  .container { background: #fff; padding:24px; border-radius:8px; box-shadow:0 2px 8px #eee; max-width:400px; margin:40px auto; }\n"
                            +
                            "  h2 { margin-top:0; color:#333; }\n" +
                            "  p { color:#555; line-height:1.4em; }\n" +
                            "  .footer { font-size:12px; color:#888; margin-top:24px; }\n" +
                            "  .error { color:#dc3545; font-weight:bold; font-size:1.2em; }\n" +
                            "</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "  <div class=\"container\">\n" +
                            "    <h2>Tu solicitud ha sido rechazada ❌</h2>\n" +
                            "    <p>Hola <strong>%s</strong>,</p>\n" +
                            "    <p>Lamentablemente tu solicitud no ha sido aprobada por el equipo de administración.</p>\n"
                            +
                            "    <p>Puedes intentarlo nuevamente o contactar al soporte si crees que ha habido un error.</p>\n"
                            +
                            "    <p class=\"footer\">Administración de %s</p>\n" +
                            "  </div>\n" +
                            "</body>\n" +
                            "</html>\n",
                    escapeHtml(username), smtpName);

            message.setContent(htmlMessage, "text/html; charset=utf-8");
            Transport.send(message);
            System.out.println("Correo de rechazo enviado a " + destinatario);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletion notice used by handleDelete with values read from the row before it is removed;
     * failures are only logged, so the delete that follows still runs.
     */
    private void enviarCorreoEliminacion(String destinatario, String username) {
        if (!emailEnabled) {
            return;
        }

        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpEmail, smtpPassword);
            }
        });

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(smtpEmail, smtpName));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
            message.setSubject("Solicitud eliminada - " + smtpName);

            String htmlMessage = String.format(
                    "<html>\n" +
                            "<head>\n" +
                            "<meta charset=\"UTF-8\">\n" +
                            "<title>Solicitud eliminada</title>\n" +
                            "<style>\n" +
                            "  body { font-family: Arial, sans-serif; background: #f9f9f9; margin:0; padding:0; }\n"
                            +
                            "  .container { background: #fff; padding:24px; border-radius:8px; box-shadow:0 2px 8px #eee; max-width:400px; margin:40px auto; }\n"
                            +
                            "  h2 { margin-top:0; color:#333; }\n" +
                            "  p { color:#555; line-height:1.4em; }\n" +
                            "  .footer { font-size:12px; color:#888; margin-top:24px; }\n" +
                            "  .warning { color:#6c757d; font-weight:bold; font-size:1.2em; }\n" +
                            "</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "  <div class=\"container\">\n" +
                            "    <h2>Tu solicitud ha sido eliminada ⚠️</h2>\n" +
                            "    <p>Hola <strong>%s</strong>,</p>\n" +
                            "    <p>Tu solicitud ha sido eliminada del sistema por el equipo de administración.</p>\n" +
                            "    <p>Si crees que esto es un error, contacta con soporte.</p>\n" +
                            "    <p class=\"footer\">Administración de %s</p>\n" +
                            "  </div>\n" +
                            "</body>\n" +
                            "</html>\n",
                    escapeHtml(username), smtpName);

            message.setContent(htmlMessage, "text/html; charset=utf-8");
            Transport.send(message);
            System.out.println("Correo de eliminación enviado a " + destinatario);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Mapas para flujo de verificación por código ---
    private List<Solicitud> solicitudes = new ArrayList<>();
    /**
     * Maps an email to its pending six-digit code. handleSendCode writes it together with
     * pendientes, and the verify handlers and the failed-send rollback remove both together, so in
     * those paths the two maps hold the same keys.
     */
    private Map<String, String> codigos = new ConcurrentHashMap<>();
    /**
     * Maps an email to the form waiting for code confirmation; an entry here is what makes
     * handleSendCode refuse a second code for that address. Only a successful verification or a
     * failed send removes it in the locked handlers.
     */
    private Map<String, Solicitud> pendientes = new ConcurrentHashMap<>();
    // Sesiones abiertas con /admin/login (cookie "sesion")
    private final Set<String> sesionesAdmin = ConcurrentHashMap.newKeySet();

    /**
     * Loads a resource from the classpath, such as web/index.html inside the plugin jar, and
     * returns it with the given MIME type. A missing resource or a read error produces a short
     * plain message instead of an exception.
     */
    private Response serveFile(String path, String mime) {
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream(path);
            if (is == null) {
                return newFixedLengthResponse("Archivo no encontrado: " + path);
            }
            byte[] data = is.readAllBytes();
            return newFixedLengthResponse(Response.Status.OK, mime, new String(data));
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse("Error interno");
        }
    }

    /**
     * Single entry point for every request: the admin guard runs first, then a switch on the exact
     * path where each case also checks the method. A known path called with another method breaks
     * out of the switch and gets the 404 text.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // El panel y sus acciones exigen haber iniciado sesión
        String sesion = session.getCookies().read("sesion");
        // Protected paths are matched as exact strings; getUri holds no query string, so
        // /admin/data?x=1 still matches. A new admin route must be added to this list as well as
        // to the switch to require login.
        if (List.of("/admin/panel", "/admin/data", "/approve", "/reject", "/delete").contains(uri)
                && (sesion == null || !sesionesAdmin.contains(sesion))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Acceso denegado ❌");
        }
        switch (uri) {
            case "/":
                return serveFile("web/index.html", "text/html");
            case "/apply/submit":
                if (session.getMethod() == Method.POST)
                    return handleApply(session);
                break;
            case "/apply/send-code":
                if (session.getMethod() == Method.POST)
                    return handleSendCode(session);
                break;
            case "/verify":
                if (session.getMethod() == Method.GET)
                    return showVerify(session);
                if (session.getMethod() == Method.POST)
                    return handleVerify(session);
                break;
            case "/admin":
                if (session.getMethod() == Method.GET)
                    return serveFile("web/admin.html", "text/html");
                break;
            case "/admin/login":
                if (session.getMethod() == Method.POST)
                    return handleLogin(session);
                break;
            case "/admin/panel":
                if (session.getMethod() == Method.GET)
                    return adminPanel.render();
                break;
            case "/favicon.ico":
                // Every method on this path gets a redirect with NanoHTTPD's REDIRECT status, 301,
                // pointing at faviconURL.
                Response res = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
                res.addHeader("Location", faviconURL);
                return res;

            case "/admin/data":
                if (session.getMethod() == Method.GET) {
                    // Builds one map per row of solicitudes holding the six columns the admin page
                    // uses, then Gson turns the list into a JSON array; an empty table gives [].
                    try {
                        List<Map<String, Object>> lista = new ArrayList<>();
                        PreparedStatement ps = db.getConnection()
                                .prepareStatement("SELECT * FROM solicitudes");
                        ResultSet rs = ps.executeQuery();
                        // Each row becomes its own HashMap, so the key order inside each JSON
                        // object is not fixed.
                        while (rs.next()) {
                            Map<String, Object> s = new HashMap<>();
                            s.put("id", rs.getInt("id"));
                            s.put("username", rs.getString("username"));
                            s.put("discord", rs.getString("discord"));
                            s.put("email", rs.getString("email"));
                            s.put("reason", rs.getString("reason"));
                            s.put("status", rs.getString("status"));
                            lista.add(s);
                        }
                        // Closing the statement also closes its ResultSet under JDBC rules; the
                        // connection itself is not closed here.
                        ps.close();
                        String json = new Gson().toJson(lista);
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error interno");
                    }
                }
                break;
            case "/approve":
                if (session.getMethod() == Method.POST)
                    return handleApprove(session);
                break;
            case "/reject":
                if (session.getMethod() == Method.POST)
                    return handleReject(session);
                break;
            case "/delete":
                if (session.getMethod() == Method.POST)
                    return handleDelete(session);
                break;
            case "/config":
                if (session.getMethod() == Method.GET) {
                    // The JSON is assembled by String.format with the three branding values placed
                    // between quotes.
                    String json = String.format(
                            "{ \"serverName\": \"%s\", \"discordLink\": \"%s\", \"logoURL\": \"%s\" }",
                            serverName, discordLink, logoURL);
                    return newFixedLengthResponse(Response.Status.OK, "application/json", json);
                }
                break;
        }
        // Reply for unknown paths and for known paths hit with another method; this overload of
        // newFixedLengthResponse sends it with status 200.
        return newFixedLengthResponse("404");
    }

    /**
     * Second step of the application flow: takes email and code, and when the code matches the one
     * stored by handleSendCode, writes the stored form to solicitudes as PENDIENTE and drops both
     * map entries. Other fields in this request are ignored; the row is built only from what was
     * stored earlier.
     */
    private Response handleApply(IHTTPSession session) {
        try {
            // parseBody must run before getParms so the POST form fields join the parameter map;
            // the map passed in only collects uploaded files and is discarded.
            session.parseBody(new HashMap<>());
            Map<String, String> parms = session.getParms();

            String email = parms.get("email");
            String code = parms.get("code");

            if (email == null || email.isEmpty() ||
                    code == null || code.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                        "Faltan datos en la solicitud ❌");
            }

            // Mismo cerrojo por correo que handleSendCode: cada código se usa una sola vez
            synchronized (email.intern()) {
                // Validar código
                String codigoGuardado = codigos.get(email);
                // A missing code and a wrong code get the same reply with status 200, and nothing
                // is removed, so the applicant can simply try again.
                if (codigoGuardado == null || !codigoGuardado.equals(code)) {
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", "Código incorrecto ❌");
                }

                // Recuperar solicitud temporal
                Solicitud s = pendientes.get(email);
                // Guard for a code with no stored form; it returns before any insert happens.
                if (s == null) {
                    return newFixedLengthResponse(Response.Status.OK, "text/plain",
                            "No se encontró la solicitud pendiente ❌");
                }

                // Insertar en la base de datos
                PreparedStatement stmt = db.getConnection().prepareStatement(
                        "INSERT INTO solicitudes (username, discord, email, reason, status) VALUES (?, ?, ?, ?, ?)");

                // Values come from the stored Solicitud, not from this request, so they are the
                // exact ones handleSendCode checked for duplicates.
                stmt.setString(1, s.getUsername());
                stmt.setString(2, s.getDiscord());
                stmt.setString(3, s.getEmail());
                stmt.setString(4, s.getReason());
                stmt.setString(5, "PENDIENTE");

                // If the insert throws, the catch answers 500 and both map entries stay, so the
                // same code can be submitted again.
                stmt.executeUpdate();
                stmt.close();

                // Eliminar de pendientes y códigos
                pendientes.remove(email);
                // Removal happens after the insert and inside the per-email lock, so a second
                // submit of the same code waits and then finds no entry, giving one row per code.
                codigos.remove(email);

                return newFixedLengthResponse(Response.Status.OK, "text/plain",
                        "Solicitud enviada correctamente ✅");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error interno ❌");
        }
    }

    /**
     * Serves a minimal form that posts email and code to /verify; the email from the query string
     * goes into a hidden field, and a missing email leaves the field empty because escapeHtml
     * turns null into an empty string.
     */
    private Response showVerify(IHTTPSession session) {
        String email = session.getParms().get("email");
        String html = "<html><head><meta charset='UTF-8'></head><body>\n" +
                "<h1>Verificar correo</h1>\n" +
                "<form method='POST' action='/verify'>\n" +
                "    <input type='hidden' name='email' value='EMAIL_PLACEHOLDER'>\n" +
                "    <input name='code' placeholder='Código'>\n" +
                "    <button type='submit'>Verificar</button>\n" +
                "</form></body></html>\n";
        // The attribute is delimited with single quotes, so escaping the quote matters here; for
        // example a'b is written as a&#39;b and cannot close the value early.
        html = html.replace("EMAIL_PLACEHOLDER", escapeHtml(email));
        return newFixedLengthResponse(Response.Status.OK, "text/html", html);
    }

    /**
     * Performs the same check and insert as handleApply for the /verify form, under the same
     * per-email lock, so a code used through either route is gone for the other. The PENDIENTE
     * status is written as a literal in the SQL instead of being bound.
     */
    private Response handleVerify(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            Map<String, String> parms = session.getParms();
            String email = parms.get("email");
            String code = parms.get("code");

            if (email == null || email.isEmpty() ||
                    code == null || code.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                        "Faltan datos en la solicitud ❌");
            }

            // Locks on the interned email, which is the same object for every equal string, so
            // requests for one address through handleSendCode, handleApply and this method run one
            // at a time while different addresses do not wait on each other.
            synchronized (email.intern()) {
                // containsKey and get see the same entry because the removals in handleSendCode,
                // handleApply and here all run under this lock.
                if (codigos.containsKey(email) && codigos.get(email).equals(code)) {
                    Solicitud s = pendientes.get(email);
                    if (s == null) {
                        return newFixedLengthResponse(Response.Status.OK, "text/plain",
                                "No se encontró la solicitud pendiente ❌");
                    }

                    // Guardar en la base de datos
                    PreparedStatement ps = db.getConnection().prepareStatement(
                            "INSERT INTO solicitudes (username, discord, email, reason, status) VALUES (?, ?, ?, ?, 'PENDIENTE')");
                    // Reading the fields directly gives the same values as the getters used by
                    // handleApply.
                    ps.setString(1, s.username);
                    ps.setString(2, s.discord);
                    ps.setString(3, s.email);
                    ps.setString(4, s.reason);
                    ps.executeUpdate();
                    ps.close();

                    // Eliminar del mapa y códigos
                    codigos.remove(email);
                    pendientes.remove(email);

                    return newFixedLengthResponse(Response.Status.OK, "text/plain", "Solicitud verificada y enviada 😎");
                } else {
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", "Código incorrecto ❌");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error interno ❌");
        }
    }

    /**
     * Checks the posted password against security.admin-password, read from the plugin config on
     * every attempt, and on success issues a new session token as a cookie.
     */
    private Response handleLogin(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            String password = session.getParms().get("password");

            if (password == null || password.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Ingresa la contraseña ❌");
            }

            // Leer contraseña desde la configuración del plugin
            String correctPassword = Main.getPlugin(Main.class).getConfig()
                    .getString("security.admin-password");

            // The posted password is non-null at this point, so equals returns false when the
            // config key is missing and every password is then refused.
            if (password.equals(correctPassword)) {
                // A random UUID string serves as the token; nothing in this class removes tokens
                // from sesionesAdmin, so each stays valid while the process runs.
                String sesion = UUID.randomUUID().toString();
                sesionesAdmin.add(sesion);
                // The 301 redirect sends the browser to the panel, and the cookie set below
                // travels with that next request so serve's guard lets it through.
                Response res = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
                res.addHeader("Location", "/admin/panel");
                // HttpOnly keeps page scripts from reading the token, and SameSite=Strict keeps
                // browsers from sending it on requests started by other sites; Path=/ makes it
                // reach every guarded route.
                res.addHeader("Set-Cookie", "sesion=" + sesion + "; Path=/; HttpOnly; SameSite=Strict");
                return res;
            } else {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "Contraseña incorrecta ❌");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error interno ❌");
        }
    }

    /**
     * Marks a row APROBADO, then whitelists its username and emails the applicant. The select runs
     * first because username and email are needed after the update; an unknown id matches no row,
     * so the update changes nothing and no command or mail follows, though the reply still reports
     * success.
     */
    private Response handleApprove(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            // parseInt throws NumberFormatException for a missing or non-numeric id, including
            // null, which the catch turns into the plain Error reply before any query runs.
            int id = Integer.parseInt(session.getParms().get("id"));

            // Obtener username y email antes de aprobar
            PreparedStatement psSelect = db.getConnection()
                    .prepareStatement("SELECT username, email FROM solicitudes WHERE id=?");
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            String username = null;
            String email = null;
            if (rs.next()) {
                username = rs.getString("username");
                email = rs.getString("email");
            }
            psSelect.close();

            // Actualizar estado en DB
            PreparedStatement psUpdate = db.getConnection()
                    .prepareStatement("UPDATE solicitudes SET status='APROBADO' WHERE id=?");
            psUpdate.setInt(1, id);
            psUpdate.executeUpdate();
            psUpdate.close();

            if (username != null) {
                // The lambda below needs an effectively final variable, hence the copy of
                // username.
                final String finalUsername = username;
                // Bukkit commands must run on the main server thread while this handler runs on a
                // NanoHTTPD thread, so runTask queues the whitelist command for a later tick,
                // possibly after this reply has been sent.
                Bukkit.getScheduler().runTask(Main.getPlugin(Main.class),
                        () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist add " + finalUsername));
            }

            // Enviar correo
            if (email != null && username != null) {
                // Mail goes out synchronously after the status change, so an SMTP delay holds the
                // HTTP reply but a mail failure does not undo the approval.
                enviarCorreoAprobacion(email, username);
            }

            return newFixedLengthResponse("Solicitud aprobada correctamente ✅");

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse("Error");
        }
    }

    /**
     * Same select-then-update shape as handleApprove with status RECHAZADO; the whitelist is not
     * touched, and only the email informs the applicant.
     */
    private Response handleReject(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            // A missing or non-numeric id throws here and ends in the Error reply, as in
            // handleApprove.
            int id = Integer.parseInt(session.getParms().get("id"));

            // Obtener username y email antes de rechazar
            PreparedStatement psSelect = db.getConnection()
                    .prepareStatement("SELECT username, email FROM solicitudes WHERE id=?");
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            String username = null;
            String email = null;
            if (rs.next()) {
                username = rs.getString("username");
                email = rs.getString("email");
            }
            psSelect.close();

            PreparedStatement psUpdate = db.getConnection()
                    .prepareStatement("UPDATE solicitudes SET status='RECHAZADO' WHERE id=?");
            psUpdate.setInt(1, id);
            psUpdate.executeUpdate();
            psUpdate.close();

            // Enviar correo de rechazo
            if (email != null && username != null) {
                // Username and email are both required for the notice; a row lacking either is
                // still marked RECHAZADO without mail.
                enviarCorreoRechazo(email, username);
            }

            return newFixedLengthResponse("Solicitud rechazada ❌");

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse("Error");
        }
    }

    /**
     * Removes the applicant from the whitelist, emails them, then deletes the row. The select must
     * come before the delete because the username and email are read from the very row being
     * removed.
     */
    private Response handleDelete(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            int id = Integer.parseInt(session.getParms().get("id"));

            // Obtener username y email antes de eliminar
            PreparedStatement psSelect = db.getConnection()
                    .prepareStatement("SELECT username, email FROM solicitudes WHERE id=?");
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            String username = null;
            String email = null;
            if (rs.next()) {
                username = rs.getString("username");
                email = rs.getString("email");
            }
            psSelect.close();

            final String finalUsername = username;

            // Queued on the main thread like the approval command, and issued whatever the row's
            // status was, whether PENDIENTE, APROBADO or RECHAZADO.
            if (finalUsername != null) {
                Bukkit.getScheduler().runTask(Main.getPlugin(Main.class),
                        () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist remove " + finalUsername));
            }

            if (email != null && finalUsername != null) {
                // The notice is sent before the delete, so an SMTP wait delays the delete;
                // enviarCorreoEliminacion catches its own errors, so it cannot stop the delete.
                enviarCorreoEliminacion(email, finalUsername);
            }

            // Deleting the row also frees its username, email and discord for a new request, since
            // handleSendCode checks duplicates only against existing rows.
            PreparedStatement psDelete = db.getConnection()
                    .prepareStatement("DELETE FROM solicitudes WHERE id=?");
            psDelete.setInt(1, id);
            psDelete.executeUpdate();
            psDelete.close();

            return newFixedLengthResponse("Solicitud eliminada ❌");

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse("Error");
        }
    }

    /**
     * First step of the flow: checks that all four fields are present, refuses if any row already
     * shares the username, email or discord or if a code is pending for this email, then stores
     * the form and a new code and mails the code.
     */
    private Response handleSendCode(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            Map<String, String> parms = session.getParms();

            String username = parms.get("username");
            String discord = parms.get("discord");
            String reason = parms.get("reason");
            String email = parms.get("email");

            if (username == null || discord == null || reason == null || email == null ||
                    username.isEmpty() || discord.isEmpty() || reason.isEmpty() || email.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                        "Faltan datos en la solicitud ❌");
            }

            // Holding the per-email lock across the duplicate check, the map writes and the send
            // means two concurrent requests for one address cannot both pass the pendientes check.
            synchronized (email.intern()) {
                // 🔎 Verificar en la base de datos si ya existe solicitud
                PreparedStatement ps = db.getConnection().prepareStatement(
                        "SELECT id FROM solicitudes WHERE username=? OR email=? OR discord=?");
                // One OR query covers all three uniqueness rules; any matching row, whatever its
                // status, blocks a new request.
                ps.setString(1, username);
                ps.setString(2, email);
                ps.setString(3, discord);
                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    // The statement is closed on both branches before the method goes on or
                    // returns.
                    ps.close();
                    return newFixedLengthResponse(Response.Status.OK, "text/plain",
                            "Ya existe una solicitud con ese usuario, correo o discord ❌");
                }
                ps.close();

                // 🔎 Evitar pedir código dos veces con el mismo correo
                if (pendientes.containsKey(email)) {
                    // A pending code blocks new ones for this email until it is verified or its
                    // send fails.
                    return newFixedLengthResponse(Response.Status.OK, "text/plain",
                            "Ya solicitaste un código, revisa tu correo ❌");
                }

                // Generar código
                String codigo = String.valueOf(new SecureRandom().nextInt(900000) + 100000);

                // Guardar solicitud temporal
                Solicitud s = new Solicitud(username, discord, reason, email);
                // The code above is nextInt(900000) plus 100000: nextInt gives 0 to 899999, so the
                // result runs from 100000 to 999999 and always has six digits; for example 42
                // becomes 100042. Both entries are written before sending so the rollback below
                // has something to remove.
                pendientes.put(email, s);
                codigos.put(email, codigo);

                // Enviar correo con SMTP configurado; si falla, se puede pedir otro código
                if (!enviarCorreo(email, codigo)) {
                    // On a failed send both entries go, so the next request for this email passes
                    // the pendientes check and gets a fresh code.
                    pendientes.remove(email);
                    codigos.remove(email);
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                            "No se pudo enviar el correo ❌");
                }
            }

            // Reached when the mail was sent or mail is disabled; in the second case the stored
            // code was not delivered by enviarCorreo.
            return newFixedLengthResponse(Response.Status.OK, "text/plain",
                    "Código enviado al correo ✅");

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "Error interno ❌");
        }
    }

    private Response handleSubmit(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            Map<String, String> parms = session.getParms();

            String username = parms.get("username");
            String discord = parms.get("discord");
            String reason = parms.get("reason");
            String email = parms.get("email");
            String codigoIngresado = parms.get("code");

            if (username == null || discord == null || reason == null || email == null || codigoIngresado == null ||
                    username.isEmpty() || discord.isEmpty() || reason.isEmpty() || email.isEmpty()
                    || codigoIngresado.isEmpty()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                        "Faltan datos en la solicitud ❌");
            }

            // Verificar que el correo exista en el flujo de solicitud
            if (!pendientes.containsKey(email) || !codigos.containsKey(email)) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain",
                        "Debes solicitar primero el código ❌");
            }

            // Verificar código enviado
            if (codigoIngresado.equals(codigos.get(email))) {
                codigos.remove(email);
                pendientes.remove(email);
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "Solicitud completada ✅");
            } else {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "Código incorrecto ❌");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "Error interno ❌");
        }
    }

    // Escapa caracteres especiales para insertar texto en HTML
    private static String escapeHtml(String text) {
        // Null becomes an empty string so callers can pass map lookups directly. The ampersand is
        // replaced first so the entities added by the later replaces are not escaped again; for
        // example <a&b> becomes &lt;a&amp;b&gt;.
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
