/* Stand-in for Bukkit's Player (not the real API, not the game): a player of the stand-in host. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import host.Host;

public class Player implements Entity, CommandSender {
	private final String name;
	private final InetSocketAddress address;
	private Location location;
	private GameMode gameMode = GameMode.SURVIVAL;
	private int ticksLived;
	/** true while the host hands on this player's death */
	public boolean dead;

	public Player(String name, InetSocketAddress address, Location location) {
		this.name = name;
		this.address = address;
		this.location = location;
	}

	public String getName() { return name; }
	/** the UUID an offline-mode server gives this name */
	public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
	public InetSocketAddress getAddress() { return address; }
	public EntityType getType() { return EntityType.PLAYER; }
	public World getWorld() { return Host.current.world; }
	public Location getLocation() { return location; }
	public boolean teleport(Location location) { this.location = location; return true; }
	public GameMode getGameMode() { return gameMode; }
	public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
	public int getTicksLived() { return ticksLived; }
	public void setTicksLived(int ticksLived) { this.ticksLived = ticksLived; }
	public boolean isDead() { return dead; }
	public void saveData() { Host.current.saved.put(name, location); }
	public void sendMessage(String message) { System.out.println("[" + name + "] " + Host.strip(message)); }

	public void kickPlayer(String message) {
		System.out.println("[" + name + "] kicked: " + Host.strip(message));
		// No PlayerKickEvent is called before the quit, unlike Bukkit, where a listener can cancel
		// a kick through that event.
		Host.current.quit(this);
	}
}
