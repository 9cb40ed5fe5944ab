/*
 * Gates players behind a login or register step, backed by a MySQL store reached through the
 * sql_minecraft object, and is the Bukkit plugin entry point. onEnable loads config defaults,
 * copies the SQL settings into that object, connects, and registers the listeners that share the
 * frozen-player list. A joining player goes into two parallel lists: the name in froozenp and the
 * return location in lastknowloc. A repeating task nags the player and kicks them when time runs
 * out. /login or /register removes both entries at the same index, restores survival mode and
 * marks the player online.
 */
package main;

import java.sql.SQLException;
import java.util.ArrayList;

import main.events.ipblock;
import main.events.playerchatevent;
import main.events.playerdeath;
import main.events.playermove;
import main.sql.sql_minecraft;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SovietLogin extends JavaPlugin implements Listener {

    /** Initialize {@link main.sql.sql_minecraft} class
    * to use database commands
     */
    sql_minecraft dab = new sql_minecraft();

    /**
    * it stores the names of the not-logged-in Players
     */
    private ArrayList<String> froozenp = new ArrayList<String>();

    /**
    * it stores location of the Players before joining
     */
    private ArrayList<Location> lastknowloc = new ArrayList<Location>();

    /**
    * it called when plugin is enabled
     */
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
        // Defaults must be registered before loadConfig copies them into the saved file; reversing
        // the order would write a config without them.
        defaults();
        loadConfig();

        /** Setting up SQL configuration
         */
        dab.database = getConfig().getString("SQL.DATABASENAME");

        dab.host = getConfig().getString("SQL.HOST");

        dab.username = getConfig().getString("SQL.USERNAME");

        dab.password = getConfig().getString("SQL.PASSWORD");

        dab.collate = getConfig().getString("DATABASECONFIG.COLLATE");

        dab.character = getConfig().getString("DATABASECONFIG.CHARACTER");

        dab.port = getConfig().getInt("SQL.PORT");

        dab.mysqlSetup();
        dab.createdatabase();

        // Marks every stored player offline at startup, since nobody is connected yet.
        dab.setonline(0, "*");


        if (getConfig().getBoolean("CONFIGURATION.PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN")) {
            // Registered once at startup only when freezing is enabled; the listener holds the
            // same froozenp list, so it tracks later joins and logins.
            Bukkit.getPluginManager().registerEvents(new playermove(froozenp), this);
        }
        if (getConfig().getBoolean("CONFIGURATION.BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP")) {
            String samepvp = getConfig().getString("MESSAGE.PVPSAMEIPMESSAGE");
            Bukkit.getPluginManager().registerEvents(new ipblock(samepvp), this);
        }

        Bukkit.getPluginManager().registerEvents(new playerchatevent(true, froozenp,dab, this), this);

        Bukkit.getPluginManager().registerEvents(new playerdeath(dab), this);
    }

    /**
     * it called when plugin is disabled
     *
     */
    public void onDisable() {
        try {
            // Skips the reset and close when the connection is already closed.
            if (!dab.getConnection().isClosed()) {
                dab.setonline(0, "*");
                dab.closeConnection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Bukkit.getLogger().info("[SovietLogin] has been stopped!");
    }

    /**
     * this method called when the Player join
     * @param event player join event
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Resetting the tick counter makes getTicksLived at quit measure only this session, which
        // onPlayerQuit turns into play time.
        player.setTicksLived(1);
        player.saveData();
        World world = player.getWorld();
        Location loc = world.getSpawnLocation();

        // A dead player has no useful position, so the world spawn is remembered as the return
        // point instead.
        if (player.isDead()) {
            lastknowloc.add(world.getSpawnLocation());
        } else {
            lastknowloc.add(player.getLocation());
        }
        froozenp.add(player.getName());

        // Spectator mode is only cleared here, so a player who left while frozen does not keep
        // spectator when freezing is disabled.
        if (player.getGameMode() == GameMode.SPECTATOR) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        if (getConfig().getBoolean("CONFIGURATION.PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN")) {

            // The player is parked as a spectator at world spawn until login, when the stored
            // location is restored.
            player.setGameMode(GameMode.SPECTATOR);
            player.teleport(loc);

        }

        int number = getConfig().getInt("DELAY.WAITFORPLAYERTOLOGIN_IN_SECONDS");
        String loginmessage = getConfig().getString("MESSAGE.LOGINREPETMESSAGE");
        String kickmessage = getConfig().getString("MESSAGE.KICKMESSAGE");
        String registermessage = getConfig().getString("MESSAGE.REGISTERREPEATMESSAGE");
        if (froozenp.isEmpty() && getConfig().getBoolean("CONFIGURATION.PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN")) {
            Bukkit.getPluginManager().registerEvents(new playermove(froozenp), this);
        }

        // Looked up once at join, so the task keeps choosing between the login and register
        // prompts based on this single answer.
        boolean player_exist = dab.playerexist(player);

        // Runs every 20 ticks, once a second at the normal tick rate. With the default delay of
        // 30, countdown is 30 on the first run and reaches 0 on the 31st, about 30 seconds in, and
        // the player is kicked then if still frozen.
        new BukkitRunnable() {
            int countdown = number;
            boolean repetmessage = true;

            @Override
            public void run() {
                // Once the name leaves froozenp after login, register or quit, the prompt is
                // suppressed and the task stops.
                if (!froozenp.contains(player.getName())) {
                    repetmessage = false;
                    this.cancel();
                }
                if (countdown <= 0 && froozenp.contains(player.getName())) {
                    player.kickPlayer(ChatColor.RED + kickmessage);
                    repetmessage = false;
                    this.cancel();
                }
                if (player_exist && repetmessage) {
                    player.sendMessage(ChatColor.YELLOW + loginmessage);
                } else if (repetmessage) {
                    player.sendMessage(ChatColor.YELLOW + registermessage);
                }
                this.countdown--;
            }
        }.runTaskTimer(this, 0, 20);
    }

    /**
     * this method is called when player quits the server
     * unlocks the player move
     * @param e player quit event
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        int liczb = froozenp.indexOf(player.getName());
        // An index of -1 means the player had logged in; otherwise they left while frozen.
        if (liczb != -1) {
            Location loc = lastknowloc.get(liczb);
            // Sends the frozen player back to where they were before joining, so the stored
            // position is kept rather than the spawn they were parked at.
            player.teleport(loc);

                // Removing by index first and then by name keeps the two lists aligned.
                lastknowloc.remove(liczb);
                froozenp.remove(player.getName());



        } else {
            Double tick = Double.valueOf(player.getTicksLived());
            // 72000 ticks is one hour at 20 ticks a second, so 144000 ticks are stored as 2.0.
            dab.putplaytime(player, tick / 72000 );
        }
        // Runs for frozen and logged-in players alike, so every quit marks the UUID offline.
        dab.setonline(0,player.getUniqueId().toString());
        player.saveData();
        if (froozenp.isEmpty() && getConfig().getBoolean("CONFIGURATION.PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN")) {
            HandlerList.unregisterAll(new playermove(froozenp));
        }

    }

    /**
     * this method block commands when the player is not logged in
     * @param e player command preprocess event
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {

        Player p = e.getPlayer();
        if(froozenp.contains(p.getName())) {
            // only the command label itself is compared, so other commands starting with "/l" stay blocked
            String label = e.getMessage().split(" ")[0];
            // The empty branch lets the three allowed commands through uncancelled.
            if (label.equals("/login") || label.equals("/l") || label.equals("/register")) {
            } else {
                e.setCancelled(true);
                p.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.CMDSBLOCED"));
            }
        }
    }

    /**
     * this method cover commands
     * registering player, logging into account, register, reload configuration
     */
    public boolean onCommand(CommandSender sender, Command cmd, String Label, String[] args) {
        // The message goes to standard output, and false is returned for any non-player sender.
        if (!(sender instanceof Player)) {
            System.out.println("You can use that command in console!");
            return false;
        }

        Player player = (Player) sender;

        if (cmd.getName().equalsIgnoreCase("register")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.REGISTERPASSWORDNULL"));
                return true;
            }
            // Both passwords must be longer than five characters and identical: "abcdef abcdef"
            // passes, while "abcde abcde" fails on length.
            if(args[0].length() > 5 && args[1].length() > 5 && args[0].equals(args[1]) && !args[0].isEmpty()
                    && !args[1].isEmpty()) {
                if (dab.playerexist(player) || !args[0].equals(args[1]) ) {
                    player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.PLAYEREXIST"));
                    return false;
                }
                // On success the same steps as a login follow: survival mode, return to the stored
                // location, removal from both lists, online flag set to 1.
                if (dab.registerplayer(player, args[0])) {
                    player.sendMessage(ChatColor.GREEN + getConfig().getString("MESSAGE.REGISTERSUCCES"));
                    player.setGameMode(GameMode.SURVIVAL);
                    int liczb = froozenp.indexOf(player.getName());
                    Location loc = lastknowloc.get(liczb);
                    player.teleport(loc);

                    lastknowloc.remove(liczb);
                    froozenp.remove(player.getName());

                    dab.setonline(1, player.getUniqueId().toString());
                    return true;
                } else {
                    player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.REGISTERFAILD"));
                    return false;
                }
            } else {
                // After this message control falls through the other name checks and returns false
                // at the end.
                player.sendMessage(ChatColor.RED  + getConfig().getString("MESSAGE.REGISTERFAILD"));
            }
        }


        if (cmd.getName().equalsIgnoreCase("login") || cmd.getName().equalsIgnoreCase("l")) {
            if (args.length < 1) {
                player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.LOGIPASSWORDNNULL"));
                return true;
            }
            // Already logged-in players are refused before the password is checked.
            if(!froozenp.contains(player.getName())) {
                player.sendMessage(ChatColor.RED + "You are logged in!");
                return false;
            }
            // The length test runs first, so loginplayer is never called with a password of five
            // characters or fewer.
            if(args[0].length() > 5 && !args[0].isEmpty()) {
                if (dab.loginplayer(player, args[0])) {
                    player.sendMessage(ChatColor.GREEN + getConfig().getString("MESSAGE.LOGINSUCCES"));
                    player.setGameMode(GameMode.SURVIVAL);
                    int liczb = froozenp.indexOf(player.getName());
                    Location loc = lastknowloc.get(liczb);
                    player.teleport(loc);

                    lastknowloc.remove(liczb);
                    froozenp.remove(player.getName());
                    dab.setonline(1, player.getUniqueId().toString());
                    return true;
                } else {
                    player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.LOGINFAILD"));
                    return false;
                }
            } else {
                player.sendMessage(ChatColor.RED  + getConfig().getString("MESSAGE.LOGINFAILD"));
            }
        }
        if (cmd.getName().equalsIgnoreCase("changepwd")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.CHANEGPWDPASSWORDNULL"));
                return true;
            }
            // Short-circuit order means changepwd on the database is only reached when the new
            // password exceeds five characters and the current one has at least five.
            if (args[1].length() > 5 && args[0].length() >=5 && dab.changepwd(player, args[0], args[1])) {
                player.sendMessage(ChatColor.GREEN + getConfig().getString("MESSAGE.CHANGEPWDSUCCES"));
                return true;
            } else {
                player.sendMessage(ChatColor.RED + getConfig().getString("MESSAGE.CHANGEPWDFAILD"));
            }
            return false;
        }

        // The message is sent before reloadConfig runs; the dab fields and the listeners chosen in
        // onEnable are not updated by it.
        if (cmd.getName().equalsIgnoreCase("SovietReload")) {
            player.sendMessage(ChatColor.GREEN + "Config Reloded!");
            reloadConfig();
            return true;
        }
        return false;
    }


    /**
     * load config file
     */
    public void loadConfig () {
        // Copies registered defaults into the loaded config for any missing keys, and saveConfig
        // writes them to the file.
        getConfig().options().copyDefaults(true);
        saveConfig();

    }

    /**
     * load default config
     */
    public void defaults () {
        // The header is written at the top of the saved config file.
        getConfig().options().header("REMEMBER TO REMOVE ''");
        getConfig().options().copyHeader();
        /** SQL config*/
        getConfig().addDefault("SQL.HOST", "localhost");
        getConfig().addDefault("SQL.DATABASENAME", "SovietLogin");
        getConfig().addDefault("SQL.PORT", 3306);
        getConfig().addDefault("SQL.PASSWORD", "");
        getConfig().addDefault("SQL.USERNAME", "root");
        /** Database config*/
        getConfig().addDefault("DATABASECONFIG.CHARACTER", "utf8");
        getConfig().addDefault("DATABASECONFIG.COLLATE", "utf8_general_ci");
        /** Messages */
        getConfig().addDefault("MESSAGE.REGISTERFAILD", "You can not register!");
        getConfig().addDefault("MESSAGE.LOGINREPETMESSAGE", "Log in!");
        getConfig().addDefault("MESSAGE.REGISTERREPEATMESSAGE", "Register !");
        getConfig().addDefault("MESSAGE.LOGINSUCCES", "Logged successfully!");
        getConfig().addDefault("MESSAGE.LOGINFAILD", "Wrong password!");
        getConfig().addDefault("MESSAGE.REGISTERSUCCES", "Registered successfully!");
        getConfig().addDefault("MESSAGE.CHANGEPWDSUCCES", "Password changed successfully!");
        getConfig().addDefault("MESSAGE.CHANGEPWDFAILD", "Wrong current password!");
        getConfig().addDefault("MESSAGE.PLAYEREXIST", "Can not register, player exist!");
        getConfig().addDefault("MESSAGE.KICKMESSAGE", "Log in took too long!");
        getConfig().addDefault("MESSAGE.PVPSAMEIPMESSAGE", "You can not attack player with same IP");
        getConfig().addDefault("MESSAGE.CMDSBLOCED", "You can not use that command, log in!");
        getConfig().addDefault("MESSAGE.LOGIPASSWORDNNULL", "Type your password!");
        getConfig().addDefault("MESSAGE.REGISTERPASSWORDNULL", "Type your password!");
        getConfig().addDefault("MESSAGE.CHANEGPWDPASSWORDNULL", "Type your password <current> <new>");
        getConfig().addDefault("MESSAGE.MESSAGE_CANCELED_WHILE_LOGIN", "You can not sendmessage");
        /** Configure time and   move */
        getConfig().addDefault("DELAY.WAITFORPLAYERTOLOGIN_IN_SECONDS", 30);
        getConfig().addDefault("CONFIGURATION.PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN", true);
        getConfig().addDefault("CONFIGURATION.BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP", false);
        // Saved here and again in loadConfig, so the header and defaults reach the file even on
        // first start.
        saveConfig();
    }


    }
