/*
 * Stand-in for a Bukkit server (not Minecraft): loads the plugin that plugin.yml names, ticks,
 * and turns console lines into the events and commands a server would hand the plugin.
 */
package host;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Host {
	public static Host current;
	public final PluginManager pluginManager = new PluginManager();
	public final CommandSender console = message -> System.out.println(strip(message));
	public final World world = new World();
	public final Map<String, Player> players = new HashMap<>();
	/** each player's location at his last quit, as a server's player data keeps it */
	public final Map<String, Location> saved = new HashMap<>();
	/** each task's next tick and period */
	public final Map<BukkitRunnable, long[]> tasks = new LinkedHashMap<>();
	public final File dataFolder;
	public long ticks;
	public boolean running = true;
	private final Map<String, Command> commands = new HashMap<>();
	public final JavaPlugin plugin;

	/** loads the plugin, with its data folder in pluginsFolder, and enables it */
	public Host(File pluginsFolder) throws ReflectiveOperationException {
		current = this;
		Map<String, Object> description = new Yaml().load(Host.class.getResourceAsStream("/plugin.yml"));
		for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
			// Only the command names are taken from plugin.yml and any aliases listed there are
			// ignored, while Bukkit registers aliases as well.
			commands.put(name.toString().toLowerCase(), new Command(name.toString()));
		}
		dataFolder = new File(pluginsFolder, (String) description.get("name"));
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		// Only onEnable runs here, while Bukkit calls the plugin's onLoad before onEnable.
		plugin.onEnable();
	}

	public static String strip(String message) { return message.replaceAll("\u00a7.", ""); }

	/** takes one console line (see the README) */
	public void line(String line) {
		String[] words = line.split(" ", 3);
		Player player = players.get(words.length > 1 ? words[1] : "");
		switch (words[0]) {
		case "join":
			join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
			break;
		case "chat":
			if (!words[2].startsWith("/")) {
				// The chat event is called on the thread that handles the line, while Bukkit fires
				// AsyncPlayerChatEvent for player chat off the main thread.
				if (!pluginManager.callEvent(new AsyncPlayerChatEvent(player, words[2])).isCancelled()) {
					System.out.println("<" + words[1] + "> " + words[2]);
				}
			} else if (!pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, words[2])).isCancelled()) {
				command(player, words[2].substring(1));
			}
			break;
		case "move":
			String[] xyz = words[2].split(" ");
			Location to = new Location(world, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
			if (!pluginManager.callEvent(new PlayerMoveEvent(player)).isCancelled()) player.teleport(to);
			break;
		case "attack":
			if (!pluginManager.callEvent(new EntityDamageByEntityEvent(player, players.get(words[2]))).isCancelled()) {
				System.out.println(words[2] + " is hit by " + words[1]);
			}
			break;
		case "die":
			player.dead = true;
			pluginManager.callEvent(new PlayerDeathEvent(player));
			player.dead = false;
			player.teleport(world.getSpawnLocation());
			player.setTicksLived(0);
			break;
		case "quit":
			quit(player);
			break;
		case "stop":
			plugin.onDisable();
			running = false;
			break;
		default:
			if (!line.startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
			command(console, line.substring(1));
		}
	}

	private void join(String name, String ip) {
		Player player = new Player(name, InetSocketAddress.createUnresolved(ip, 25565), saved.getOrDefault(name, world.getSpawnLocation()));
		players.put(name, player);
		System.out.println(name + " joined");
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public void quit(Player player) {
		pluginManager.callEvent(new PlayerQuitEvent(player));
		player.saveData();
		players.remove(player.getName());
		System.out.println(player.getName() + " left");
	}

	private void command(CommandSender sender, String text) {
		String[] words = text.split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) sender.sendMessage("Unknown command");
		else plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/** runs this many ticks: each online player lives one tick more, and the tasks that are due run */
	public void tick(int count) {
		for (int i = 0; i < count; i++) {
			ticks++;
			for (Player player : players.values()) player.setTicksLived(player.getTicksLived() + 1);
			for (BukkitRunnable task : new ArrayList<>(tasks.keySet())) {
				long[] schedule = tasks.get(task);
				if (schedule == null || schedule[0] > ticks) continue;
				schedule[0] += schedule[1];
				task.run();
			}
		}
	}

	/** a server that takes console lines at tick boundaries, 20 ticks a second, until stop or the end of input */
	public static void main(String[] args) throws Exception {
		Host host = new Host(new File("plugins"));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) lines.add(in.nextLine());
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while (host.running) {
			for (String line; host.running && (line = lines.poll()) != null; ) {
				try {
					host.line(line);
				} catch (RuntimeException e) {
					System.out.println(e);
				}
			}
			if (host.running) host.tick(1);
			Thread.sleep(50);
		}
	}
}
