/*
 * Handles player chat in two ways. A player whose name is in the frozen list passed in gets a red
 * notice from the plugin config, and the message is cancelled. Otherwise, when logging is enabled,
 * the message is stored through the SQL helper. The list is held by reference, so changes the
 * caller makes to it apply here at once.
 */
package main.events;

import java.util.ArrayList;

import main.SovietLogin;
import main.sql.sql_minecraft;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class playerchatevent implements Listener{
	
	private boolean sendtosqlmessage = true;
	private ArrayList<String> froozenp;
	private sql_minecraft dab;
	private SovietLogin login;
	
	
	@EventHandler
	public void onPlayerMessage(AsyncPlayerChatEvent E){
		Player player = E.getPlayer();
		if(froozenp.contains(player.getName())){
			player.sendMessage(ChatColor.RED + login.getConfig().getString("MESSAGE.MESSAGE_CANCELED_WHILE_LOGIN"));
			E.setCancelled(true);
			// Returning here keeps cancelled messages out of the database.
			return;
		}
		if(sendtosqlmessage)
			dab.putmessage(player.getName(), player.getUniqueId().toString(), E.getMessage());
	}
	public playerchatevent(boolean sendtosqlmes,ArrayList<String> frooze,sql_minecraft connection,SovietLogin soviet){
		this.sendtosqlmessage = sendtosqlmes;
		this.froozenp = frooze;
		this.dab = connection;
		this.login = soviet;
	}

}
