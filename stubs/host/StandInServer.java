// Stand-in for the game server that hosts the plug-in. It does the server's part and no more:
// reads plugin.yml, makes plugins/<name>/ under the server folder, creates and enables the main
// class, runs scheduled tasks on its main thread, and disables the plug-in when `stop` is typed
// at its console or the process ends.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    private static final Logger log = Logger.getLogger("Server");

    private final File folder;
    private final Thread mainThread;
    private final CountDownLatch enabled = new CountDownLatch(1);
    private volatile boolean running = true;
    private boolean stopped;
    private JavaPlugin plugin;
    private Exception failure;

    private StandInServer(File folder) {
        this.folder = folder;
        this.mainThread = new Thread(this::run, "Server thread");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = start(new File(args.length > 0 ? args[0] : "run"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.trim().equals("stop")) {
                server.stop();
                return;
            }
        }
        // No console: run until the process is ended.
        server.mainThread.join();
    }

    /** Starts the server in the given folder and returns once the plug-in is enabled. */
    public static StandInServer start(File folder) throws Exception {
        StandInServer server = new StandInServer(folder);
        server.mainThread.start();
        server.enabled.await();
        if (server.failure != null) {
            throw server.failure;
        }
        return server;
    }

    private void run() {
        try {
            plugin = load();
            plugin.onEnable();
        } catch (Exception e) {
            failure = e;
            running = false;
        }
        enabled.countDown();

        while (running) {
            try {
                Bukkit.getScheduler().nextTask().run();
            } catch (InterruptedException e) {
                running = false;
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Scheduled task failed", e);
            }
        }
        if (failure == null) {
            plugin.onDisable();
        }
        log.info("Server stopped");
    }

    private JavaPlugin load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        File dataFolder = new File(folder, "plugins/" + name);
        dataFolder.mkdirs();

        log.info("Enabling " + name + " v" + description.get("version"));
        JavaPlugin loaded = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        loaded.init(name, dataFolder);
        return loaded;
    }

    /** Disables the plug-in on the main thread and waits until that thread ends. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Bukkit.getScheduler().runTask(plugin, () -> running = false);
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
