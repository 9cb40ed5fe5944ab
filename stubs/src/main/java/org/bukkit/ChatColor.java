/* Stand-in for Bukkit's ChatColor (not the real API): the colours the plugin uses, as chat colour codes. */
package org.bukkit;

public enum ChatColor {
	/**
	 * Only three colours here, unlike Bukkit, which has them all.
	 */
	RED('c'), GREEN('a'), YELLOW('e');

	private final char code;

	ChatColor(char code) { this.code = code; }

	@Override
	public String toString() { return "\u00a7" + code; }
}
