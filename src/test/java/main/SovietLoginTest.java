/*
 * Drives the plugin end to end. start writes config.yml and builds a Host, which loads and enables
 * the plugin. Each test then feeds console lines through run and checks the printed output, the
 * players' game mode and location, and the rows read back through query. Before each test the
 * SovietLoginTest database is dropped and System.out is redirected into out. After each test a
 * still running host gets a stop line and the console is restored. Timed behaviour is driven by
 * host.tick, one count per game tick.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.mysql.cj.jdbc.JdbcConnection;

import main.hashpassword.hashpassword;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

/** The jobs of ../shared/jobs.md, through the stand-in host, against MariaDB (see .ci/mariadb). */
class SovietLoginTest {
	/**
	 * Location.toString of the world's spawn at (0, 64, 0), where the Host places a joining player
	 * who has no saved location.
	 */
	static final String SPAWN = "0.0 64.0 0.0";
	/**
	 * JUnit makes a fresh empty folder for each test and it serves as the plugins folder, so no
	 * config.yml carries over from an earlier test.
	 */
	@TempDir
	File plugins;
	/**
	 * Holds everything printed since the last run call. The timed tests read it after host.tick,
	 * so it also holds the output of the run lines before the ticks.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream console = System.out;
	/**
	 * Opened with no database selected, because each test drops SovietLoginTest and the plugin
	 * creates it again; query selects it only when reading.
	 */
	Connection db;
	Host host;

	@BeforeEach
	void dropDatabase() throws Exception {
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "root", "");
		db.createStatement().execute("DROP DATABASE IF EXISTS SovietLoginTest");
		// Redirected before any Host is built, so everything the host and plugin print, from
		// enable on, lands in out.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void stop() throws Exception {
		// host is null in a test that never calls start, and running is already false after a
		// test's own stop line, so the last host's plugin is disabled at most once.
		if (host != null && host.running) host.line("stop");
		System.setOut(console);
		db.close();
	}

	/** writes config.yml, naming the test's database, with these lines beside, then loads and enables the plugin */
	void start(String config) throws Exception {
		Path file = config().toPath();
		Files.createDirectories(file.getParent());
		// The given lines follow the SQL section as further top-level YAML, so an argument must
		// open its own section, such as DELAY:, and indent its keys by two spaces.
		Files.write(file, ("SQL:\n  DATABASENAME: SovietLoginTest\n" + config).getBytes(StandardCharsets.UTF_8));
		// Building the Host enables the plugin, which reads this file, writes the missing defaults
		// back and creates the database with its tables.
		host = new Host(plugins);
	}

	File config() { return new File(plugins, "SovietLogin/config.yml"); }

	/** takes these console lines, and gives what they printed */
	String run(String... lines) {
		// Emptying out first makes the result hold only what these lines printed, such as [name]
		// messages and the joined or left lines.
		out.reset();
		for (String line : lines) host.line(line);
		return out.toString();
	}

	/**
	 * Gives the first column of the first row as text, or null when there is no row or the value
	 * is NULL, as for wxb's UUID below.
	 */
	String query(String sql) throws Exception {
		// Set on each call because the catalog does not exist until the plugin has been enabled.
		db.setCatalog("SovietLoginTest");
		ResultSet row = db.createStatement().executeQuery(sql);
		return row.next() ? row.getString(1) : null;
	}

	Player player(String name) { return host.players.get(name); }

	/**
	 * Counts the statements still open on the plugin's own connection, reached through its dab
	 * field; the tests expect 0 after chat and playtime writes.
	 */
	int openStatements() { return ((JdbcConnection) ((SovietLogin) host.plugin).dab.getConnection()).getActiveStatementCount(); }

	@Test
	void enableWritesDefaultsAndCreatesTables() throws Exception {
		start("");
		List<String> lines = Files.readAllLines(config().toPath());
		// Counts the two-space indented keys, which are the defaults the plugin writes under their
		// sections; DATABASENAME must keep the value written by start.
		assertEquals(26, lines.stream().filter(line -> line.startsWith("  ")).count());
		assertTrue(lines.contains("  DATABASENAME: SovietLoginTest"));
		assertEquals("2", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'SovietLoginTest'"));
		run("join alice", "chat alice /register secret1 secret1");
		// A second Host enables the plugin again while alice never quit, so enabling must set
		// every user offline.
		host = new Host(plugins);
		// Adding 0 makes the database return the online flag as a number, so it reads as 0 or 1.
		assertEquals("0", query("SELECT online + 0 FROM users"));
	}

	@Test
	void joinFreezesRemindsAndKicks() throws Exception {
		// Two seconds are 40 ticks at 20 a second: below, bob is not kicked after 40 ticks and is
		// kicked on the next one.
		start("DELAY:\n  WAITFORPLAYERTOLOGIN_IN_SECONDS: 2\n");
		run("join bob", "chat bob /register secret1 secret1", "move bob 5 64 5", "quit bob");
		host.tick(1);
		run("join bob", "join carl");
		// Until login a joined player is a spectator held at spawn, even though bob left from (5,
		// 64, 5).
		assertEquals(GameMode.SPECTATOR, player("bob").getGameMode());
		assertEquals(SPAWN, player("bob").getLocation().toString());
		host.tick(40);
		// split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
		// the occurrences even at the end of the text; two reminders give three parts, thus 2.
		assertEquals(2, out.toString().split("\\[bob\\] Log in!", -1).length - 1);
		assertEquals(2, out.toString().split("\\[carl\\] Register !", -1).length - 1);
		assertFalse(out.toString().contains("kicked"));
		host.tick(1);
		assertTrue(out.toString().contains("[bob] kicked: Log in took too long!"));
		assertNull(player("bob"));
	}

	@Test
	void registerStoresHashAndUnfreezes() throws Exception {
		start("");
		assertTrue(run("join alice", "chat alice /register secret1 secret1").contains("[alice] Registered successfully!"));
		assertEquals(GameMode.SURVIVAL, player("alice").getGameMode());
		run("move alice 3 64 3");
		assertEquals("3.0 64.0 3.0", player("alice").getLocation().toString());
		assertEquals("1", query("SELECT online + 0 FROM users WHERE nick = 'alice'"));
		assertEquals(player("alice").getUniqueId().toString(), query("SELECT UUID FROM users"));
		// Only a hash is stored, and checkhash tests the password against it, because a salted
		// hash cannot be matched by comparing strings.
		assertTrue(new hashpassword().checkhash("secret1", query("SELECT password FROM users")));
	}

	@Test
	void registerChecks() throws Exception {
		start("");
		assertTrue(run("join alice", "chat alice /register").contains("[alice] Type your password!"));
		assertTrue(run("chat alice /register secret1").contains("[alice] Type your password!"));
		// Matching three-letter passwords are refused while seven letters pass, so a minimum
		// length lies somewhere between them.
		assertTrue(run("chat alice /register abc abc").contains("[alice] You can not register!"));
		assertTrue(run("chat alice /register secret1 secret2").contains("[alice] You can not register!"));
		run("chat alice /register secret1 secret1", "quit alice", "join alice");
		assertTrue(run("chat alice /register secret1 secret1").contains("[alice] Can not register, player exist!"));
		assertEquals("1", query("SELECT COUNT(*) FROM users"));
	}

	@Test
	void loginAfterRejoin() throws Exception {
		start("");
		run("join alice", "chat alice /register secret1 secret1", "move alice 5 64 5", "quit alice", "join alice");
		assertTrue(run("chat alice /login secret2").contains("[alice] Wrong password!"));
		assertEquals(GameMode.SPECTATOR, player("alice").getGameMode());
		assertTrue(run("chat alice /l secret1").contains("[alice] Logged successfully!"));
		assertEquals(GameMode.SURVIVAL, player("alice").getGameMode());
		// Login puts alice back where she left, not at the spawn where she was held.
		assertEquals("5.0 64.0 5.0", player("alice").getLocation().toString());
		assertEquals("1", query("SELECT online + 0 FROM users"));
	}

	@Test
	void loginChecksOnWebsiteAccount() throws Exception {
		start("");
		db.setCatalog("SovietLoginTest");
		String hash = new hashpassword().hashpasswordsc("secret1");
		// The rows go straight into users with no UUID, like accounts made outside the game. In an
		// SQL LIKE pattern, _ matches any one character, so the wxb row checks that the lookup
		// goes by the exact name.
		db.createStatement().execute("INSERT INTO users (nick, password) VALUES ('wxb', '" + hash + "'), ('w_b', '" + hash + "')");
		assertTrue(run("join w_b", "chat w_b /login").contains("[w_b] Type your password!"));
		assertTrue(run("chat w_b /login abc").contains("[w_b] Wrong password!"));
		assertTrue(run("chat w_b /login secret1").contains("[w_b] Logged successfully!"));
		assertEquals(player("w_b").getUniqueId().toString(), query("SELECT UUID FROM users WHERE nick = 'w_b'"));
		assertNull(query("SELECT UUID FROM users WHERE nick = 'wxb'"));
		assertTrue(run("chat w_b /login secret1").contains("[w_b] You are logged in!"));
	}

	@Test
	void changepwd() throws Exception {
		start("");
		run("join alice", "chat alice /register secret1 secret1");
		assertTrue(run("chat alice /changepwd secret1 newpass1").contains("[alice] Password changed successfully!"));
		run("quit alice", "join alice");
		assertTrue(run("chat alice /login secret1").contains("[alice] Wrong password!"));
		assertTrue(run("chat alice /login newpass1").contains("[alice] Logged successfully!"));
	}

	@Test
	void changepwdChecks() throws Exception {
		start("");
		run("join alice", "chat alice /register secret1 secret1");
		assertTrue(run("chat alice /changepwd secret1").contains("[alice] Type your password <current> <new>"));
		assertTrue(run("chat alice /changepwd wrongpw newpass1").contains("[alice] Wrong current password!"));
		// A correct current password with a five-letter new one gets the same reply, so a
		// too-short new password is refused like a wrong current one.
		assertTrue(run("chat alice /changepwd secret1 abcde").contains("[alice] Wrong current password!"));
		assertTrue(new hashpassword().checkhash("secret1", query("SELECT password FROM users")));
	}

	@Test
	void reloadReadsEditedConfig() throws Exception {
		start("");
		run("join alice", "chat alice /register secret1 secret1");
		String config = new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8);
		Files.write(config().toPath(), config.replace("Register !", "Sign up!").getBytes(StandardCharsets.UTF_8));
		// /SovietReload has to reread the edited file, since bob, who joins after it, must get the
		// new text.
		run("chat alice /SovietReload", "join bob");
		// One tick is enough for the first reminder to bob to be printed.
		host.tick(1);
		assertTrue(out.toString().contains("[bob] Sign up!"));
	}

	@Test
	void commandsBlockedUntilLoginButLoginAndRegister() throws Exception {
		start("");
		assertTrue(run("join alice", "chat alice /list").contains("[alice] You can not use that command, log in!"));
		assertTrue(run("chat alice /logout").contains("[alice] You can not use that command, log in!"));
		for (String command : new String[] {"/login", "/l", "/register"}) {
			// The exact output shows that these three pass the command filter and, with no
			// password, answer only with the prompt.
			assertEquals("[alice] Type your password!\n", run("chat alice " + command));
		}
	}

	@Test
	void chatBlockedUntilLoginThenStored() throws Exception {
		start("");
		assertTrue(run("join alice", "chat alice hello").contains("[alice] You can not sendmessage"));
		assertEquals("0", query("SELECT COUNT(*) FROM messages"));
		run("chat alice /register secret1 secret1");
		// The Host prints <alice> hello only when no listener cancelled the chat event.
		assertTrue(run("chat alice hello").contains("<alice> hello"));
		assertEquals("hello", query("SELECT message FROM messages"));
		assertEquals(0, openStatements());
	}

	@Test
	void moveBlockedUntilLogin() throws Exception {
		start("");
		run("join bob", "move bob 5 64 5");
		assertEquals(SPAWN, player("bob").getLocation().toString());
		run("chat bob /register secret1 secret1", "move bob 5 64 5");
		assertEquals("5.0 64.0 5.0", player("bob").getLocation().toString());
	}

	@Test
	void pvpBlockedOnlyFromSameAddress() throws Exception {
		start("CONFIGURATION:\n  BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP: true\n");
		// The third word of a join line is the player's address; without it the Host uses
		// 127.0.0.1.
		run("join ann 127.0.0.1", "join ben 127.0.0.1", "join cid 127.0.0.2");
		String same = run("attack ann ben");
		assertTrue(same.contains("[ann] You can not attack player with same IP"));
		// The Host prints the hit line only when the damage event is not cancelled.
		assertFalse(same.contains("hit"));
		assertEquals("cid is hit by ann\n", run("attack ann cid"));
	}

	@Test
	void playtimeAddedOnQuitAndDeath() throws Exception {
		start("");
		run("join axb", "chat axb /register secret1 secret1", "join a_b", "chat a_b /register secret1 secret1");
		// 144000 ticks at 20 a second are 2 hours, and quitting adds 2.0, so PLAYTIME is kept in
		// hours; axb's 0.0 below shows that the update matches the exact name.
		player("a_b").setTicksLived(144000);
		run("quit a_b");
		assertEquals(2.0, Double.parseDouble(query("SELECT PLAYTIME FROM users WHERE nick = 'a_b'")), 1e-9);
		run("join a_b", "chat a_b /login secret1");
		player("a_b").setTicksLived(72000);
		// Dying adds the 72000 ticks, or 1 hour, lived since login, which makes 3.0; the Host
		// resets the counter to 0 only after the death event.
		run("die a_b");
		assertEquals(3.0, Double.parseDouble(query("SELECT PLAYTIME FROM users WHERE nick = 'a_b'")), 1e-9);
		assertEquals(0.0, Double.parseDouble(query("SELECT PLAYTIME FROM users WHERE nick = 'axb'")));
		assertEquals(0, openStatements());
	}

	@Test
	void quitPutsBackAndMarksOffline() throws Exception {
		start("");
		run("join alice", "chat alice /register secret1 secret1", "move alice 5 64 5", "quit alice");
		assertEquals("0", query("SELECT online + 0 FROM users"));
		run("join alice");
		Player alice = player("alice");
		assertEquals(SPAWN, alice.getLocation().toString());
		run("quit alice");
		// On quit the plugin puts alice back at her place before the Host saves it, so that spot
		// is kept for her next login.
		assertEquals("5.0 64.0 5.0", alice.getLocation().toString());
	}

	@Test
	void disableMarksOfflineAndCloses() throws Exception {
		start("");
		run("join alice", "chat alice /register secret1 secret1");
		List<String> logged = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { logged.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Bukkit.getLogger().addHandler(handler);
		run("stop");
		Bukkit.getLogger().removeHandler(handler);
		assertEquals("0", query("SELECT online + 0 FROM users"));
		assertTrue(((SovietLogin) host.plugin).dab.getConnection().isClosed());
		assertEquals("[SovietLogin] has been stopped!", logged.get(0));
	}

	@Test
	void consoleCommandRefused() throws Exception {
		start("");
		// A line starting with / is a console command, and the register command answers the
		// console with this one line and nothing else.
		assertEquals("You can use that command in console!\n", run("/register secret1 secret1"));
	}

	@Test
	void hashIsSaltedAndChecked() {
		hashpassword hash = new hashpassword();
		String first = hash.hashpasswordsc("secret1"), second = hash.hashpasswordsc("secret1");
		// Each hash gets its own random salt, so the same password hashes differently, yet both
		// hashes check.
		assertNotEquals(first, second);
		assertTrue(hash.checkhash("secret1", first) && hash.checkhash("secret1", second));
		assertFalse(hash.checkhash("secret2", first));
	}
}
