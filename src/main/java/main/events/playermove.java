/*
 * Cancels each move of a player whose name is in the constructor's list, which is held by
 * reference, so later changes to that list apply at once.
 */
package main.events;

import java.util.ArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class playermove implements Listener{
	
	ArrayList<String> froozenp;
	
	public playermove(ArrayList<String> frooze){
		this.froozenp = frooze;
	}
	
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e){
		if(froozenp.contains(e.getPlayer().getName())){
			e.setCancelled(true);
		}
	}

}
