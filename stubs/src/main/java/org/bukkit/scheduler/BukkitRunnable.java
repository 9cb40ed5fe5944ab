/* Stand-in for Bukkit's BukkitRunnable (not the real API): a task run on the stand-in host's ticks. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

import host.Host;

public abstract class BukkitRunnable implements Runnable {
	/** runs the task after delay ticks, then every period ticks, until cancel() */
	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		// Rescheduling replaces; Bukkit throws IllegalStateException.
		Host.current.tasks.put(this, new long[] {Host.current.ticks + Math.max(1, delay), period});
	}

	public void cancel() { Host.current.tasks.remove(this); }
}
