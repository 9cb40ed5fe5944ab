/* Stand-in for Bukkit's JavaPlugin (not the real API): a plugin of the stand-in host, with its config.yml. */
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

import host.Host;

public abstract class JavaPlugin {
	private FileConfiguration config;

	public void onEnable() {}
	public void onDisable() {}
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

	public File getDataFolder() { return Host.current.dataFolder; }

	public FileConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	/**
	 * Unlike Bukkit, no defaults from the jar's config.yml.
	 */
	public void reloadConfig() { config = FileConfiguration.load(new File(getDataFolder(), "config.yml")); }

	public void saveConfig() { getConfig().save(new File(getDataFolder(), "config.yml")); }
}
