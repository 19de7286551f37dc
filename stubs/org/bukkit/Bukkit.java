// Stand-in for the Bukkit API's Bukkit class, with only the members this plug-in calls.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final ConsoleCommandSender console = new ConsoleCommandSender();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Writes the command to the server log; the stand-in server runs no commands. */
    public static void dispatchCommand(ConsoleCommandSender sender, String commandLine) {
        Logger.getLogger("Server").info("Console command: " + commandLine);
    }
}
