/*
 * Starts the plug-in with mail off and a quoted two-word server name. It then checks that /config
 * echoes that name, the database file appears in the plug-in folder and an unknown path answers
 * with the body 404. After close, nothing listens on the port any more.
 */
package ul.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsWithConfigAndStopsWebServer(@TempDir File folder) throws Exception {
        TestServer server = new TestServer(folder, "serverName: \"Tierra Media\"\nemail:\n  enabled: false\n");

        assertTrue(server.get("/config").body().contains("\"serverName\": \"Tierra Media\""));
        assertTrue(new File(server.pluginFolder, "database.db").exists());
        assertEquals("404", server.get("/no-existe").body());

        server.close();
        assertThrows(ConnectException.class, () -> server.get("/config"));
    }
}
