/* Stand-in for Bukkit's static facade (not the real API): answers for the running stand-in host. */
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

import host.Host;

public final class Bukkit {
	public static PluginManager getPluginManager() { return Host.current.pluginManager; }
	public static Logger getLogger() { return Logger.getLogger("Minecraft"); }
	public static CommandSender getConsoleSender() { return Host.current.console; }
}
