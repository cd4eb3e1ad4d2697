/*
 * Each test gets a fresh temporary folder, and `start` jars `target/classes` into its plugins
 * directory, optionally writes a config.yml first, and starts the server there. `run` then feeds
 * one console line and returns only the text printed since the previous call. That works because
 * it reads and resets the shared `output` buffer, which every server the test starts prints to.
 * `ping` is just the console line "ping`", and `waitFor` polls for changes that rotation makes on
 * its own timer. `stop` disables whichever server started last.
 */
package com.Welbetix.motdchanger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Commands, pings and rotation through the stand-in server, which loads the plug-in from a jar with its own plugin.yml and config.yml. */
class MOTDChangerTest {

    /**
     * The server folder itself, so server.properties and plugins/ are created here and are
     * discarded after each test.
     */
    @TempDir
    Path folder;
    /**
     * Shared by every server a test starts; because `run` resets it, two tests' or two commands'
     * output never mixes.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @AfterEach
    void stop() {
        // `stop` calls `onDisable`, which ends rotation so no timer outlives the test; after a
        // restart `server` holds the newest instance, so only that one is stopped here.
        server.stop();
    }

    @Test
    void startWritesDefaultConfigAndLogs() throws Exception {
        // With a null config nothing is written beforehand, so `saveDefaultConfig` copies the
        // jar's config.yml, which must match the build's resource byte for byte.
        assertTrue(start(null).contains("MOTDChanger has been enabled successfully!"));
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(configFile()));
        }
    }

    @Test
    void pingShowsCurrentMotdInColour() throws Exception {
        // Without the plug-in a ping would show "Plain server"; the expected value is the default
        // first entry "&6Welcome…" with & turned into §.
        Files.writeString(folder.resolve("server.properties"), "motd=Plain server\n");
        start(null);
        assertEquals("§6Welcome to the server!", ping());
    }

    @Test
    void rotationMovesToNextMotdAndWraps() throws Exception {
        // `waitFor` is needed because rotation runs on a timer; seeing One again after Two shows
        // the index wraps from the last entry to 0.
        start("motds: ['&aOne', '&bTwo']\nrotation-interval: 1\n");
        assertEquals("§aOne", ping());
        waitFor(() -> ping().equals("§bTwo"));
        waitFor(() -> ping().equals("§aOne"));
    }

    @Test
    void rotationAndSetWritePlainMotdIntoServerProperties() throws Exception {
        Path properties = folder.resolve("server.properties");
        Files.writeString(properties, "motd=Old\nmax-players=20\n");
        // The expected plain "Two" shows the file gets the MOTD with its colour codes stripped,
        // while ping still shows them.
        start(updating(properties) + "rotation-interval: 1\n");
        waitFor(() -> "Two".equals(motdIn(properties)));
        run("motd set 0");
        assertEquals("One", motdIn(properties));
        // Only the motd key is rewritten; other properties must survive.
        assertTrue(Files.readString(properties).contains("max-players=20"));
    }

    @Test
    void missingServerPropertiesWarnsAndTurnsUpdatesOff() throws Exception {
        Path properties = folder.resolve("absent.properties");
        // The path does not exist, so the warning must appear in the startup output.
        assertTrue(start("update-server-properties: true\nserver-properties-path: '" + properties + "'\n")
                .contains("[WARNING] [MOTDChanger] Cannot access server.properties file."));
        // With no motds configured, the fallback MOTD stands at index 0.
        assertTrue(run("motd set 0").contains("A Minecraft Server"));
        // With updates turned off, `set` must not create the missing file.
        assertFalse(Files.exists(properties));
    }

    @Test
    void bareOrUnknownSubcommandShowsHelp() throws Exception {
        start(null);
        String help = run("motd");
        // `help` is passed as the failure message so a mismatch prints the whole text.
        assertTrue(help.startsWith("§6===== MOTDChanger Commands =====") && help.contains("/motd reload"), help);
        assertEquals(help, run("motd nonsense"));
    }

    @Test
    void listNumbersEachMotd() throws Exception {
        start(null);
        assertEquals("§6===== Available MOTDs =====\n§e0: §6Welcome to the server!\n"
                + "§e1: §aHave fun §7| §bPlay fair\n§e2: §cNew: §eMOTDs that rotate", run("motd list"));
    }

    @Test
    void currentShowsCurrentMotd() throws Exception {
        start(null);
        assertEquals("§6Current MOTD: §6Welcome to the server!", run("motd current"));
    }

    @Test
    void setChangesMotdThatPingShows() throws Exception {
        start(null);
        // The leading slash is removed by `dispatchCommand`, so "/motd" and "motd" behave alike.
        assertEquals("§aMOTD set to: §aHave fun §7| §bPlay fair", run("/motd set 1"));
        assertEquals("§aHave fun §7| §bPlay fair", ping());
    }

    @Test
    void setAndRemoveRejectMissingNonNumericAndOutOfRangeIndexes() throws Exception {
        start(null);
        String outOfRange = "§cInvalid index. Use /motd list to see available MOTDs.";
        for (String sub : List.of("set", "remove")) {
            assertEquals("§cUsage: /motd " + sub + " <index>", run("motd " + sub));
            assertEquals("§cInvalid index. Please provide a number.", run("motd " + sub + " x"));
            // The default config has three entries, so 3 is the first index past the end, and -1
            // is below the start.
            assertEquals(outOfRange, run("motd " + sub + " 3"));
            assertEquals(outOfRange, run("motd " + sub + " -1"));
        }
        // After all rejected removes the third entry is still there, so none of them deleted
        // anything.
        assertTrue(run("motd list").contains("§e2: "));
    }

    @Test
    void addedMotdIsSavedAndSurvivesReloadAndRestart() throws Exception {
        start(null);
        // The words after "add" are joined back with single spaces into one MOTD.
        assertEquals("§aNew MOTD added: §aHello world", run("/motd add &aHello world"));
        assertTrue(Files.readString(configFile()).contains("&aHello world"));
        run("motd reload");
        // Index 3 follows the three default entries, which shows the added one was read back from
        // the file.
        assertTrue(run("motd list").endsWith("§e3: §aHello world"));
        server.stop();
        start(null);
        assertTrue(run("motd list").endsWith("§e3: §aHello world"));
    }

    @Test
    void removingCurrentLastMotdMovesToNewLastAndAnEmptiedListFallsBack() throws Exception {
        start(null);
        run("motd set 2");
        // The current MOTD was the last one, so after removing it ping shows the new last entry,
        // index 1.
        assertEquals("§aMOTD removed successfully.", run("motd remove 2"));
        assertEquals("§aHave fun §7| §bPlay fair", ping());
        assertFalse(Files.readString(configFile()).contains("rotate"));
        run("motd remove 0");
        run("motd remove 0");
        // Two more removals at index 0 empty the list, and ping then falls back to the built-in
        // MOTD.
        assertEquals("§6A Minecraft Server§7 | §aCustom MOTD!", ping());
    }

    @Test
    void randomModeIsSavedAndOtherValuesRejected() throws Exception {
        start(null);
        // "ON" and "no" are accepted, so the value is read case-insensitively and takes more words
        // than true and false.
        assertEquals("§aRandom mode enabled.", run("motd random ON"));
        assertTrue(Files.readString(configFile()).contains("random-mode: true"));
        assertEquals("§aRandom mode disabled.", run("motd random no"));
        assertEquals("§cInvalid value. Use 'true' or 'false'.", run("motd random maybe"));
        assertEquals("§cUsage: /motd random <true|false>", run("motd random"));
        assertTrue(Files.readString(configFile()).contains("random-mode: false"));
    }

    @Test
    void reloadReadsEditedConfigKeepsIndexInRangeAndRestartsRotation() throws Exception {
        start(null);
        run("motd set 2");
        // The current index 2 is past the two new entries; the expected One shows it comes back to
        // 0, and Two then shows rotation restarted.
        Files.writeString(configFile(), "motds: ['&aOne', '&bTwo']\nrotation-interval: 1\n");
        assertEquals("§aConfiguration reloaded successfully.", run("motd reload"));
        assertEquals("§aOne", ping());
        waitFor(() -> ping().equals("§bTwo"));
    }

    @Test
    void senderWithoutPermissionGetsNoCommandAndNoCompletions() throws Exception {
        start(null);
        List<String> messages = new ArrayList<>();
        // Denies every permission and records what it is sent, unlike the console, which holds
        // every permission.
        CommandSender player = new CommandSender() {
            public boolean hasPermission(String name) {
                return false;
            }

            public void sendMessage(String message) {
                messages.add(message);
            }
        };
        // Dispatched directly, because a console line would run with the console as sender.
        server.dispatchCommand(player, "motd set 1");
        assertEquals(List.of("§cYou don't have permission to use this command."), messages);
        assertEquals("§6Welcome to the server!", ping());
        // The trailing space asks for completions of the first argument, which a sender without
        // permission must not get.
        assertEquals(List.of(), server.complete(player, "motd "));
    }

    @Test
    void tabCompletesSubcommandsRandomValuesAndIndexes() throws Exception {
        start(null);
        // A line ending in Tab is completed rather than run; "SE" matching "set" shows prefixes
        // match regardless of case.
        assertEquals("set", run("motd SE\t"));
        assertEquals("remove random reload", run("motd r\t"));
        assertEquals("true false", run("motd random \t"));
        // One index per entry of the three-entry default config.
        assertEquals("0 1 2", run("motd remove \t"));
    }

    @Test
    void stopEndsRotation() throws Exception {
        Path properties = folder.resolve("server.properties");
        Files.writeString(properties, "motd=Old\n");
        start(updating(properties) + "rotation-interval: 1\n");
        server.stop();
        // A blank line prints nothing itself, so this collects what `stop` printed while disabling
        // the plug-in.
        assertTrue(run("").contains("MOTDChanger has been disabled."));
        // Gives a rotation that had not truly ended time to write; the file must still hold Old.
        Thread.sleep(1500);
        assertEquals("Old", motdIn(properties));
    }

    /** Joins target/classes into plugins/MOTDChanger.jar, as the build does, and starts the server. */
    private String start(String config) throws IOException {
        // The data folder plugins/MOTDChanger; adding ".jar" to it names the jar next to it,
        // plugins/MOTDChanger.jar.
        Path data = Files.createDirectories(folder.resolve("plugins/MOTDChanger"));
        if (config != null) {
            // Written before start, so `saveDefaultConfig` finds a file and leaves it as the test
            // wrote it.
            Files.writeString(data.resolve("config.yml"), config);
        }
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(data + ".jar"));
                Stream<Path> files = Files.walk(classes)) {
            // The cast to Iterable lets a plain loop run over the stream, so an IOException from
            // `Files.copy` propagates, which a lambda could not throw.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names need forward slashes, while `relativize` gives backslashes on
                // Windows.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
            }
        }
        // Auto-flush and UTF-8 keep the § signs intact in what `run` decodes.
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        // Returns the startup output: the enable messages, the log lines and the ready line.
        return run("");
    }

    /** What the server printed for this console line, without the final line break. */
    private String run(String line) {
        server.console(line);
        // Strips the final line break that println adds, so single-line results compare exactly.
        String printed = output.toString(StandardCharsets.UTF_8).stripTrailing();
        output.reset();
        return printed;
    }

    private String ping() {
        return run("ping");
    }

    private Path configFile() {
        return folder.resolve("plugins/MOTDChanger/config.yml");
    }

    private static String updating(Path properties) {
        // The path sits in single quotes so YAML keeps backslashes of a Windows path literal.
        return "motds: ['&aOne', '&bTwo']\nupdate-server-properties: true\nserver-properties-path: '" + properties + "'\n";
    }

    private static String motdIn(Path properties) throws IOException {
        Properties loaded = new Properties();
        try (Reader in = Files.newBufferedReader(properties)) {
            loaded.load(in);
        }
        // Null when the file has no motd key.
        return loaded.getProperty("motd");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Five seconds at most; the assertion then fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
