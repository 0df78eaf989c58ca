/*
 * Runs the plug-in from target/classes inside a StandInServer and checks the exact text it prints
 * for console lines. The tests cover packet-flood cancelling and kicking, join-rate refusals, IP
 * bans from join floods, per-IP and full-server limits, and config reload. Each test gets a fresh
 * server whose data folder is a JUnit temporary directory, so config edits stay within one test.
 * Sleeps of just over one or ten seconds let the plug-in's time windows run out.
 */
package me.ixdaza;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.Collections;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class MainTest {
    /**
     * The section-sign colour codes stay raw in the expected strings, since printed replies are
     * compared as plain text.
     */
    static final String PREFIX = "\u00a7c[IxdaZa] \u00a7f", COOLDOWN = PREFIX + "Too many joins.\n";
    @TempDir File plugins;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(new File("target/classes"), plugins, new PrintStream(out, true, UTF_8));
    }

    String run(String... lines) {
        // Clearing first means each call returns only what its own lines printed.
        out.reset();
        for (String line : lines) server.line(line);
        return out.toString(UTF_8);
    }

    @Test
    void packetFloodIsCancelledAndKickedOnceAndTheWindowStartsAgain() throws Exception {
        run("join p 127.0.0.2");
        assertEquals("p: 0 of 400 POSITION packets cancelled\np: 0 of 300 CHAT packets cancelled\n",
                run("packet p POSITION 400", "packet p CHAT 300"));
        // Just over a second later, the next 302 CHAT packets start a fresh count: two are
        // cancelled and one kick follows.
        Thread.sleep(1100);
        assertEquals("p: 2 of 302 CHAT packets cancelled\np kicked: " + PREFIX + "Too many packets.\np left\n",
                run("packet p CHAT 302"));
    }

    @Test
    void joinsFromJoinsPerSecondOnAreRefused() {
        assertEquals("a joined\nb joined\nc joined\nd joined\ne refused: " + COOLDOWN,
                run("join a 127.0.0.2", "join b 127.0.0.3", "join c 127.0.0.4", "join d 127.0.0.5", "join e 127.0.0.6"));
    }

    @Test
    void joinFloodBansTheIpLongerOnRepeat() throws Exception {
        String[] flood = Collections.nCopies(15, "join p 127.0.0.2").toArray(String[]::new);
        String banned = "p refused: " + PREFIX + "Your IP is banned.\n";
        run(flood);
        assertEquals(banned + "q refused: " + COOLDOWN, run("join p 127.0.0.2", "join q 127.0.0.3"));
        Thread.sleep(10100);
        assertTrue(run(flood).endsWith("p refused: " + COOLDOWN));
        Thread.sleep(10100);
        assertEquals(banned, run("join p 127.0.0.2"));
    }

    @Test
    void quittingOrALaterRefusalFreesAConnectionSlotOfTheIp() throws Exception {
        assertEquals("a joined\nb joined\nc refused: " + PREFIX + "Too many from your IP.\na left\nc joined\n",
                run("join a 127.0.0.2", "join b 127.0.0.2", "join c 127.0.0.2", "quit a", "join c 127.0.0.2"));
        // Two players are online, so with a cap of two, d is refused until b quits.
        server.maxPlayers = 2;
        Thread.sleep(1100);
        String full = "d refused: The server is full.\n";
        assertEquals(full + full + "b left\nd joined\n", run("join d 127.0.0.3", "join d 127.0.0.3", "quit b", "join d 127.0.0.3"));
    }

    @Test
    void reloadAppliesTheEditedConfigForAdminsOnly() throws Exception {
        Path config = plugins.toPath().resolve("IxdaZa/config.yml");
        // A rate of 4 makes the fourth join hit the cooldown, and blanking the ip-limit lines
        // leaves c with the missing-message fallback.
        Files.writeString(config, Files.readString(config).replace("joins-per-second: 5", "joins-per-second: 4").replaceAll("ip-limit.*", ""));
        assertEquals(PREFIX + "Config reloaded.\n", run("ixdaza reload"));
        assertEquals("a joined\nb joined\nc refused: " + PREFIX + "Error: messages.ip-limit\nd refused: " + COOLDOWN,
                run("join a 127.0.0.2", "join b 127.0.0.2", "join c 127.0.0.2", "join d 127.0.0.3"));
        server.op = false;
        assertEquals("", run("ixdaza", "ixdaza reload"));
    }
}
