/* Stand-in for Bukkit's PlayerMoveEvent (not the real API). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
	/**
	 * No from or to here, unlike Bukkit's PlayerMoveEvent.
	 */
	public PlayerMoveEvent(Player player) { super(player); }
}
