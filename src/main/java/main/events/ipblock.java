/*
 * Cancels damage dealt directly by one player to another when both connections report the same
 * host name, and sends the attacker the red message given at construction.
 */
package main.events;

import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class ipblock implements Listener{
	
	String message;
	
	public ipblock(String message){
		this.message = message;
	}
	
	@EventHandler
	public void onPlayerAttacked(EntityDamageByEntityEvent e){
		// Projectiles such as arrows have their own entity type, so only melee hits from a player
		// reach the host check.
		if(e.getDamager().getType() == EntityType.PLAYER && e.getEntity() instanceof Player){
			Player attacked = (Player) e.getEntity();
			Player attacker = (Player) e.getDamager();
			if(attacked.getAddress().getHostName().equals(attacker.getAddress().getHostName())){
				e.setCancelled(true);
				attacker.sendMessage(ChatColor.RED + message);
			}
		}
	}

}
