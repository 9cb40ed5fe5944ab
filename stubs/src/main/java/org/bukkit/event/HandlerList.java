/* Stand-in for Bukkit's HandlerList (not the real API). */
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
	public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregisterAll(listener); }
}
