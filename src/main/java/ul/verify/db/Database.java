/*
 * Opens one SQLite connection to database.db inside a given folder, creates the solicitudes table
 * if it is absent, and exposes that single connection for callers to share and close.
 */
package ul.verify.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class Database {

    private Connection connection;

    public void connect(File folder) {
        try {
            File dbFile = new File(folder, "database.db");

            // SQLite creates the file when it does not exist; if opening fails, the exception is
            // only printed and connection stays null, so callers check it.
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath()
            );

            Statement stmt = connection.createStatement();

            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS solicitudes (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "username TEXT," +
                            "discord TEXT," +
                            "email TEXT," +
                            "reason TEXT," +
                            "status TEXT)"
            );
            stmt.close();

            System.out.println("Base de datos conectada 😎");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Connection getConnection() {
        return connection;
    }
}
