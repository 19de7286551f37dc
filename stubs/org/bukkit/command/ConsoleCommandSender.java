// Stand-in for the Bukkit API's console sender: the plug-in only hands it to dispatchCommand.
package org.bukkit.command;

public final class ConsoleCommandSender {
}
