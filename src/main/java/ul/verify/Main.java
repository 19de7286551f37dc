/*
 * Reads the plugin config, opens the SQLite-backed Database in the plugin's data folder, and
 * starts a WebServer with those values and that database. On disable it stops the web server first
 * and then closes the shared connection.
 */
package ul.verify;

import org.bukkit.plugin.java.JavaPlugin;

import ul.verify.db.Database;
import ul.verify.web.WebServer;

public class Main extends JavaPlugin {

    private Database db;
    private WebServer webServer;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Configuración
        String serverName = getConfig().getString("serverName", "Mi Servidor");
        String discordLink = getConfig().getString("discordLink", "#");
        String logoURL = getConfig().getString("logoURL", "");

        // These keys and security.admin-password have no fallback, so a missing key is passed on
        // to the WebServer as null.
        String smtpEmail = getConfig().getString("smtp.email");
        String smtpPassword = getConfig().getString("smtp.password");
        String smtpName = getConfig().getString("smtp.senderName", "Servidor");
        String smtpHost = getConfig().getString("smtp.host", "smtp.gmail.com");
        int smtpPort = getConfig().getInt("smtp.port", 587);

        boolean emailEnabled = getConfig().getBoolean("email.enabled", true);
        String adminPassword = getConfig().getString("security.admin-password");

        String faviconURL = getConfig().getString("web.favicon-url", "");

        // Base de datos
        db = new Database();
        db.connect(getDataFolder());

        try {
            int port = getConfig().getInt("web.port", 8080);
            webServer = new WebServer(port, db, serverName, discordLink, logoURL,
                    smtpEmail, smtpPassword, smtpName, smtpHost, smtpPort, emailEnabled, adminPassword, faviconURL);
            webServer.start();
            getLogger().info("WebServer encendido en puerto " + port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        // Stopping the server before closing the connection keeps request handlers off a closed
        // connection; the null checks cover an enable that failed early.
        if (webServer != null) {
            webServer.stop();
        }
        try {
            if (db != null && db.getConnection() != null) {
                db.getConnection().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
