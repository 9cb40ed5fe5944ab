/*
 * On each player death, turns the ticks the player lived into hours and adds them to the stored
 * playtime through the SQL helper.
 */
package main.events;

import main.sql.sql_minecraft;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class playerdeath implements Listener{
	
	
	sql_minecraft dab;
	
	@EventHandler
	public void onDeath(PlayerDeathEvent event){
		final Player player = event.getEntity();
		Double tick = (double) player.getTicksLived();
		// At 20 ticks per second an hour is 72000 ticks, so for example 36000 ticks adds 0.5.
		dab.putplaytime(player, tick/72000);
	}
	
	public playerdeath(sql_minecraft connection) {
			dab = connection;
	}

}
