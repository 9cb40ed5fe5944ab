/*
 * Wraps one JDBC connection to a MySQL server and runs account, chat and playtime queries against
 * the `users` and `messages` tables in the schema named by `database`. mysqlSetup must run before
 * the other methods, because each one takes getConnection and uses it directly; createdatabase
 * then makes the schema and both tables if they are absent. Login and existence checks match a row
 * by UUID, or by nick when the row has no UUID yet, so a row created without a UUID can be claimed
 * at first login. Each method catches SQLException, prints the stack trace and does not rethrow
 * it.
 */
package main.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import main.hashpassword.hashpassword;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class sql_minecraft {
	
	/**
	 * The single shared connection. It stays null until mysqlSetup succeeds.
	 */
	private Connection connection;
	//database settings 
    //Connection settings
    public String database = "SovietLogin";
    public String host = "localhost";
    public String username = "root";
    public String password = "";
    /**
     * Character set and collation, used only when createdatabase creates the schema.
     */
    public String character = "utf8";
    public String collate = "utf8_unicode_ci";
    /**
     * Schema placed in the JDBC URL path. Every query qualifies its tables with `database`, so
     * none of them rely on this default schema.
     */
    public String database1 = "";
    public int port = 3306;
    //end of database settings
    
    //Connection to the mysql database
    public void mysqlSetup(){
        try {
            // Locking on this instance stops two callers from opening two connections. An already
            // open connection makes the call do nothing, while a closed one is replaced.
            synchronized (this) {
                if (getConnection() != null && !getConnection().isClosed()) {
                    return;
                }
                // Loads the MySQL driver so DriverManager can find it. If the class is missing,
                // the error is printed and no connection is set.
                Class.forName("com.mysql.jdbc.Driver");
                // autoReconnect lets the driver reopen a dropped link, with up to 10 attempts.
                setConnection(DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + database1
                        + "?autoReconnect=true&useUnicode=yes&maxReconnects=10", this.username, this.password));
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "DataBase Connected");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when a matching row exists and its third column, the password hash in the
     * table layout, verifies against pass. If the matched row's fifth column (UUID) is null, the
     * player's UUID is written in, so later logins match by UUID.
     */
    public boolean loginplayer(Player player,String pass){
    	PreparedStatement statment;
    	try{
    		// LIKE treats % and _ as wildcards, but a UUID string contains neither, so here it
    		// acts as equality.
    		statment = getConnection().prepareStatement("SELECT * FROM `" + database + "`.`users` WHERE `UUID` LIKE ? OR (`UUID` IS NULL AND `nick` = ?)");
    		statment.setString(1, player.getUniqueId().toString());
    		statment.setString(2, player.getName());
    		ResultSet res = statment.executeQuery();
    		if(res.next()){
    			if(new hashpassword().checkhash(pass, res.getString(3))){
    				if(res.getString(5) == null){
    					statment.close();
    					// The update is keyed on nick, so every row with this nick receives the
    					// UUID.
    					statment = getConnection().prepareStatement("UPDATE `" + database + "`.`users` SET `UUID` = ? WHERE `nick` = ?");
    					statment.setString(1, player.getUniqueId().toString());
    					statment.setString(2, player.getName());
    					statment.executeUpdate();
    					System.out.println("Player logged from website!");
    				}
    			}
    			else { statment.close(); return false; }
    		}
    		else { statment.close(); return false; }
    		statment.close();
    	} catch(SQLException e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Checks curpass against the row found by UUID, then stores a fresh hash of newpass. It
     * returns false when no row matches, the password is wrong, or either SQL step fails. Rows
     * without a UUID are not matched here.
     */
    public boolean changepwd(Player player,String curpass,String newpass){
    	PreparedStatement statment;
    	try {
			statment = getConnection().prepareStatement("SELECT `password` FROM `" + database + "`.`users` WHERE `UUID` LIKE ?");
			statment.setString(1, player.getUniqueId().toString());
    		ResultSet res = statment.executeQuery();
    		if(res.next()){
    			if(!new hashpassword().checkhash(curpass,res.getString(1))){
    				statment.close();
    				return false;
    			}
    		} else { statment.close(); return false; }
    		statment.close();
    	} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
    	// Reached only after the current password has been verified.
    	try {
			statment = getConnection().prepareStatement("UPDATE `" + database + "`.`users` SET `password` = ? WHERE `UUID` LIKE ?");
			statment.setString(1, new hashpassword().hashpasswordsc(newpass));
			statment.setString(2, player.getUniqueId().toString());
			statment.executeUpdate();
			statment.close();
    	} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }
    
    /**
     * Returns false if any row already has this UUID or this nick, so a nick stored without a UUID
     * also blocks registration. Otherwise it inserts the nick, a hash of pass, the UUID, NOW() as
     * the register date and a playtime of 0.
     */
    public boolean registerplayer(Player player,String pass){
    	PreparedStatement statment;
    	try {
    		statment = getConnection().prepareStatement("SELECT * FROM `" + database + "`.`users` WHERE `UUID` LIKE ?");
    		String uuid = player.getUniqueId().toString();
    		statment.setString(1, uuid);
    		ResultSet res = statment.executeQuery();
    		if(res.next()) { statment.close(); return false; }
    		statment.close();
    		statment = getConnection().prepareStatement("SELECT * FROM `" + database + "`.`users` WHERE `nick` = ?");
    		statment.setString(1, player.getName());
    		res = statment.executeQuery();
    		if(res.next()) { statment.close(); return false; }
    		statment.close();
    	} catch (SQLException e) {
    		e.printStackTrace();
    		return false;
    	}
    	try{
    		statment = getConnection().prepareStatement("INSERT INTO `" + database + "`.`users` (nick,password,UUID,REGISTERDATE,PLAYTIME) VALUES (?,?,?,NOW(),?)");
    		String playername = player.getName();
    		String uuid = player.getUniqueId().toString();
    		statment.setString(1, playername);
    		statment.setString(2, new hashpassword().hashpasswordsc(pass));
    		statment.setString(3, uuid);
    		statment.setDouble(4, 0D);
    		statment.execute();
    		statment.close();
    		return true;
    	} catch(SQLException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * When online is 0, clears the flag for the given UUID and also for every row whose UUID is
     * null. When online is 1, sets the flag for that UUID. Any other value does nothing. A uuid
     * that is the "*" literal skips both branches and clears the flag on every row.
     */
    public void setonline(int online,String uuid){
    	if(uuid != "*"){
    	if (online == 0){
		PreparedStatement statment;
		try {
			statment = getConnection().prepareStatement("UPDATE `" + database + "`.`users` SET `online` = 0 WHERE `UUID` LIKE ? OR `UUID` IS NULL");
			statment.setString(1, uuid);
			statment.executeUpdate();
			statment.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	}
    	if (online == 1){
    		PreparedStatement statment;
			try {
				statment = getConnection().prepareStatement("UPDATE `" + database + "`.`users` SET `online` = 1 WHERE `UUID` LIKE ?");
				statment.setString(1, uuid);
				statment.executeUpdate();
				statment.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    	}else {
    		PreparedStatement statment;
			try {
				statment = getConnection().prepareStatement("UPDATE `" + database + "`.`users` SET `online` = 0");
				statment.executeUpdate();
				statment.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Uses the same match as loginplayer. SQL errors also give false.
     */
    public boolean playerexist(Player player){
    	PreparedStatement statment;
    	try {
			statment = getConnection().prepareStatement("SELECT * FROM `" + database + "`.`users` WHERE `UUID` LIKE ? OR (`nick` = ? AND `UUID` IS NULL)");
			String uuid = player.getUniqueId().toString();
			statment.setString(1, uuid);
			statment.setString(2, player.getName());
			ResultSet res = statment.executeQuery();
			if (res.next()) { statment.close(); return true; }
			else { statment.close(); return false; }
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Creates the schema, then users, then messages, in that order, because the foreign key on
     * messages references users.user_id. Each step has its own try, so a failure is printed and
     * the next step still runs.
     */
    public void createdatabase(){
    	PreparedStatement statment;
    	try{
    		statment = getConnection().prepareStatement("CREATE DATABASE IF NOT EXISTS `" + database + "` DEFAULT CHARACTER SET ? COLLATE ?");
    		statment.setString(1, character);
    		statment.setString(2, collate);
    		statment.executeUpdate();
    		statment.close();
    	}
    	catch (SQLException e) {
    		e.printStackTrace();
    	}
    	try{
    		// This column order fixes the indices the other methods read: 1 is user_id, 3 is
    		// password and 5 is UUID.
    		statment = getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + database + "`.`users` (user_id int NOT NULL AUTO_INCREMENT,nick varchar(100),password varchar(500),online bit,UUID varchar(60),PLAYTIME double(20,10),REGISTERDATE datetime,PRIMARY KEY (user_id))");
    		statment.executeUpdate();
    		statment.close();
    	}
    	catch (SQLException e){
    		e.printStackTrace();
    	}
    	try{
    		statment = getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `" + database + "`.`messages` (message_id int NOT NULL AUTO_INCREMENT,user_id int,nick varchar(100),UUID varchar(60),message varchar(500),DATE datetime,PRIMARY KEY (`message_id`),INDEX `fk_user_id` (`user_id` ASC),constraint `fk_user_id` foreign key (`user_id`) references `" + database + "`.`users` (`user_id`))");
    		statment.executeUpdate();
    		statment.close();
    	}
    	catch (SQLException e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Finds the sender's user_id by UUID and inserts the message with NOW(). It returns false only
	 * when no user row matches. If the lookup throws, user_id stays 0 and the insert is still
	 * tried, and insert failures are printed while true is returned.
	 */
	public boolean putmessage(String nick, String uuid, String Message){
		int user_id = 0;
		PreparedStatement statment;
		try {
			statment = getConnection().prepareStatement("SELECT * FROM `" + database + "`.`users` WHERE `UUID` LIKE ?");
			statment.setString(1, uuid);
			ResultSet set = statment.executeQuery();
			if(set.next()){
				user_id = set.getInt(1);
			} else { statment.close(); return false; }
			statment.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try{
			statment = getConnection().prepareStatement("INSERT INTO `" + database + "`.`messages` (user_id,nick,UUID,message,date) VALUES(?,?,?,?,NOW())");
			statment.setInt(1, user_id);
			statment.setString(2, nick);
			statment.setString(3, uuid);
			statment.setString(4, Message);
			statment.executeUpdate();
			statment.close();
		} catch (SQLException e){
			e.printStackTrace();
		}
		return true;
		
	}
	
	/**
	 * Adds playtime in hours to the stored value by reading PLAYTIME and writing back the sum,
	 * matching rows by UUID or by nick.
	 */
	public void putplaytime(Player player,Double playtime){
		PreparedStatement statment;
		Double getPlaytime = 0D;
		try {
			statment = getConnection().prepareStatement("SELECT `PLAYTIME` FROM `" + database + "`.`users` WHERE `UUID` LIKE ? OR `nick` = ?");
			statment.setString(1, player.getUniqueId().toString());
			statment.setString(2, player.getName());
			ResultSet res = statment.executeQuery();
			// If no row matches, next returns false and getDouble throws. The catch then returns
			// without writing anything.
			res.next(); 
			getPlaytime = res.getDouble(1);
			statment.close();
		}catch(SQLException e) {
			e.printStackTrace();
			return;
		}
		try{	
			// Every row matching the UUID or the nick gets the sum, which was taken from the first
			// row read.
			statment = getConnection().prepareStatement("UPDATE `" + database + "`.`users` SET `PLAYTIME` = ? WHERE `UUID` LIKE ? OR `nick` = ?");
			// For example, a stored 2.5 plus 0.5 from a death writes 3.0.
			statment.setDouble(1, playtime + getPlaytime);
			statment.setString(2, player.getUniqueId().toString());
			statment.setString(3, player.getName());
			statment.executeUpdate();
			statment.close();
		}catch(SQLException e){
			 e.printStackTrace();
		 }

	}
	
    /**
     * Requires mysqlSetup to have set a connection. After a close, mysqlSetup opens a new one
     * because it checks isClosed.
     */
    public void closeConnection() {
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Replaces the shared connection without closing the old one.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    

}
