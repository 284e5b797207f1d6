/*
 * Runs each delivery job end to end: a Harness starts the plugin on a temporary folder, purchases
 * are offered to the test store API, and every test waits on lines the store prints for reports
 * and lines the console prints for commands and status. Store lines such as "a1 EXECUTED" show
 * what the plugin reported, and console lines prefixed "[Server]" show what actually ran, so
 * counting them proves a command ran exactly once. Most tests begin from connected(), which
 * already waited for the first successful poll, and the try-with-resources block stops both the
 * server and the store API.
 */
package pl.dorlarex.stillshop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of ../shared/JOBS.md, each through the stand-in server and the stand-in store API. */
class JobsTest {

    /**
     * An ON_PLAYER_JOIN command for the nick Alex with no UUID, so it can only be matched by nick;
     * several tests offer it twice to see it parked again.
     */
    private static final String ALEX_ON_JOIN = "{\"id\":\"n1\",\"command\":\"say hi Alex\",\"trigger\":\"ON_PLAYER_JOIN\","
            + "\"requiresOnline\":false,\"playerNick\":\"Alex\"}";

    @TempDir
    Path dir;

    @Test
    void deliveryRunsEachCommandOnceAndReportsWhatTheServerDoesNotHandle() throws Exception {
        // Exactly one of the two commands exists on the server, so the test sees both outcomes
        // from a single batch.
        try (Harness h = new Harness(dir).connected()) {
            h.purchase("a1", "say thanks", "\"requiresOnline\":false");
            h.purchase("a2", "nosuch thing", "\"requiresOnline\":false");
            h.store.await("^a1 EXECUTED$");
            h.store.await("^a2 FAILED: Command not handled by the server");
            // Exactly one line proves the command ran once; the unknown command adds no "[Server]"
            // line.
            assertEquals(1, h.console.count("^\\[Server\\] thanks$"));
            h.server.run("stillshop");
            h.console.await("^ State: CONNECTED$");
            h.console.await("^ Store: Test Store / server: Lobby$");
        }
    }

    @Test
    void deferredCommandsWaitForTheirPlayerAndRunOnJoinUnderTheirLatestClaim() throws Exception {
        try (Harness h = new Harness(dir).connected()) {
            UUID steve = UUID.randomUUID();
            h.purchase("u1", "say hi Steve", "\"requiresOnline\":true,\"playerUuid\":\"" + steve + "\",\"playerNick\":\"Steve\"");
            h.shop.offer(ALEX_ON_JOIN);
            // u1 needs Steve online and n1 is a join trigger, so both are parked instead of run
            // while nobody is on.
            h.store.await("^u1 DEFERRED$");
            h.store.await("^n1 DEFERRED$");
            h.server.run("papi Alex %stillshop_pending% %stillshop_connected%");
            // Only n1 matches Alex, since u1 is tied to Steve's UUID, so the pending placeholder
            // reads 1 while the bridge is connected.
            h.console.await("^1 true$");
            h.server.run("stillshop");
            // The status count covers every parked command, u1 and n1 together, whichever player
            // they wait for.
            h.console.await("^ Waiting for players: 2$");

            // Handed out again: still parked, its claim token refreshed for the later report.
            h.shop.offer(ALEX_ON_JOIN);
            h.store.await("^n1 DEFERRED$", 2);
            // The lowercase nick still matches the "Alex" row, since nick matching ignores case.
            h.server.run("join alex");
            h.store.await("^n1 EXECUTED$");
            // By UUID only: a player with Steve's nick but another UUID does not get it.
            h.server.run("join Steve");
            h.server.run("quit Steve");
            // Only this join carries the purchase's UUID, so it is the one that releases u1.
            h.server.run("join Steve " + steve);
            h.store.await("^u1 EXECUTED$");
            // A count of one shows the earlier join under another UUID ran nothing.
            assertEquals(1, h.console.count("^\\[Server\\] hi Steve$"));
            assertEquals(1, h.console.count("^\\[Server\\] hi Alex$"));
            // Both parked rows are gone once they ran, so nothing is left to deliver on a later
            // join.
            assertEquals(0, h.plugin.cache().deferredTotal());
        }
    }

    @Test
    void anExecutedCommandNeverRunsTwiceAcrossARestart() throws Exception {
        try (Harness h = new Harness(dir).connected()) {
            h.purchase("a1", "say once", "\"requiresOnline\":false");
            h.store.await("^a1 EXECUTED$");
            // The store hands out a1 again after it ran; the plugin reports EXECUTED without
            // running it.
            h.purchase("a1", "say once", "\"requiresOnline\":false");
            h.store.await("^a1 EXECUTED$", 2);
            // The server is stopped first so the cache file can be changed while the plugin does
            // not hold it.
            h.server.stop();
            // The cache fails to mark b1; b2, run in the same batch, must still be marked and reported.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/StillShop/cache.db"))) {
                // The trigger makes only the executed-row insert for b1 abort, simulating a write
                // failure for that one id.
                db.createStatement().execute("CREATE TRIGGER fail_b1 BEFORE INSERT ON executed WHEN NEW.id = 'b1'"
                        + " BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END");
            }
            h.purchase("b1", "say first", "\"requiresOnline\":false");
            h.purchase("b2", "say second", "\"requiresOnline\":false");
            // Restarting reuses the config.yml already on disk, so no new config is written.
            h.start().awaitStatus("CONNECTED");
            h.purchase("a1", "say once", "\"requiresOnline\":false");
            // The third EXECUTED for a1 after the restart shows its executed record survived the
            // stop.
            h.store.await("^a1 EXECUTED$", 3);
            h.store.await("^b1 EXECUTED$");
            h.store.await("^b2 EXECUTED$");
            assertEquals(1, h.console.count("^\\[Server\\] once$"));
            // b1 still ran exactly once and was reported even though recording it failed.
            assertEquals(1, h.console.count("^\\[Server\\] first$"));
            assertEquals(1, h.console.count("^\\[Server\\] second$"));
        }
    }

    @Test
    void reportsWaitInTheOutboxWhileTheStoreIsDown() throws Exception {
        try (Harness h = new Harness(dir).connected()) {
            h.shop.offer(ALEX_ON_JOIN);
            h.store.await("^n1 DEFERRED$");
            // With the store API stopped, polling fails and the state turns OFFLINE.
            h.shop.stop();
            h.awaitStatus("OFFLINE");
            h.server.run("join Alex");
            h.console.await("^\\[Server\\] hi Alex$");
            // The EXECUTED report cannot be sent while offline, so the test waits until it is
            // stored locally.
            Harness.until(() -> h.plugin.cache().outboxSize() > 0, () -> "The EXECUTED report never reached the outbox");
            h.server.run("stillshop");
            h.console.await("^ State: OFFLINE$");
            h.console.await("^ Unsent reports: 1$");

            // Once the store API answers again, the stored report is sent and the status returns
            // to connected.
            h.shop.start();
            h.store.await("^n1 EXECUTED$");
            h.console.await("Connection to StillShop restored\\.");
            h.awaitStatus("CONNECTED");
        }
    }

    @Test
    void aWrongSecretIsUnauthorized() throws Exception {
        try (Harness h = new Harness(dir)) {
            // No connected() here: the config carries a secret the store does not accept, and the
            // state settles on UNAUTHORIZED.
            h.config("sss_wrong_secret_0123456789abcdefghijk").start().awaitStatus("UNAUTHORIZED");
            h.server.run("stillshop");
            h.console.await("^ State: UNAUTHORIZED$");
        }
    }

    @Test
    void anUnsignedAnswerIsABadSignature() throws Exception {
        try (MockWebServer peer = new MockWebServer(); Harness h = new Harness(dir)) {
            // The answer carries no signature headers, so the client rejects it even though the
            // JSON looks valid.
            peer.enqueue(new MockResponse().setBody("{\"store\":{\"name\":\"Fake\"},\"server\":{\"name\":\"Fake\"}}"));
            h.config(peer.url("/").toString(), Harness.SECRET).start().awaitStatus("BAD_SIGNATURE");
            // No connected line proves the unsigned store name was never accepted.
            assertEquals(0, h.console.count("Connected to StillShop"));
        }
    }

    @Test
    void theHeartbeatCarriesTheDeferredCount() throws Exception {
        try (Harness h = new Harness(dir).connected()) {
            h.shop.offer(ALEX_ON_JOIN);
            h.store.await("^n1 DEFERRED$");
            // The heartbeat shows no players online and the one parked command; only the first tps
            // digit is matched because the value varies.
            h.store.await("^heartbeat \\{\"onlinePlayers\":0,\"pluginVersion\":\"1.0.0\",\"deferredCount\":1,\"tps\":\\d");
        }
    }

    @Test
    void reloadListsConfigProblemsAndAGoodConfigBringsTheBridgeBack() throws Exception {
        try (Harness h = new Harness(dir).connected()) {
            // The new config has a non-local http endpoint and a secret too short, and reload
            // lists each problem.
            h.config("http://shop.example", "sss_short");
            h.server.run("stillshop reload");
            h.console.await("^Config: endpoint musi zaczynać się od https://");
            h.console.await("^Config: brak server-secret");
            h.server.run("stillshop");
            h.console.await("^StillShop nie działa");
            h.console.await("^ - brak server-secret");

            // Writes the working local endpoint and secret again, and reload connects a second
            // time.
            h.config(Harness.SECRET);
            h.server.run("stillshop reload");
            h.console.await("^StillShop reloaded\\.$");
            // Two connected lines: the first from connected(), the second from this reload.
            h.console.await("Connected to StillShop store 'Test Store'", 2);
            h.awaitStatus("CONNECTED");
        }
    }
}
