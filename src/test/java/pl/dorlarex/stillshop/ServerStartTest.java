/*
 * Starts the plugin with no config, as on a fresh install, and checks what an owner sees: the
 * shipped config.yml is written, the missing key and secret are logged as SEVERE, and the bridge
 * stays down while the commands and placeholders still answer. Before the start it seeds the
 * executed cache so that pruning on startup can be checked, and after stop it shows that the cache
 * is closed.
 */
package pl.dorlarex.stillshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorlarex.stillshop.storage.OfflineCache;

/** Job 1, with job 2's SEVERE start and job 10's answers while the bridge is down. */
class ServerStartTest {

    @Test
    void enablesWithTheShippedConfigAndDisables(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("plugins/StillShop");
        Files.createDirectories(folder);
        long now = System.currentTimeMillis();
        // Two executed records, 46 and 44 days old, fall on either side of the pruning cutoff, so
        // only the older one is dropped at startup.
        try (OfflineCache cache = new OfflineCache(folder.resolve("cache.db").toFile())) {
            cache.markExecuted("old", now - Duration.ofDays(46).toMillis());
            cache.markExecuted("recent", now - Duration.ofDays(44).toMillis());
        }
        try (Harness h = new Harness(dir).start()) {
            h.console.await("SEVERE\\]: \\[StillShop\\]  - brak api-key");
            h.console.await("SEVERE\\]: \\[StillShop\\]  - brak server-secret");
            // The written config.yml must match the shipped resource byte for byte.
            assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(folder.resolve("config.yml")));
            assertTrue(h.plugin.cache().executedAt("old").isEmpty());
            assertTrue(h.plugin.cache().executedAt("recent").isPresent());

            h.server.run("stillshop");
            h.console.await("^StillShop nie działa: popraw config.yml");
            // Exactly the two missing values are listed, and no endpoint problem, since the
            // shipped endpoint is valid.
            assertEquals(2, h.console.count("^ - brak (api-key|server-secret)"));
            h.server.run("stillshop foo");
            h.console.await("^Usage: /stillshop <status\\|reload>$");
            // Completion offers both subcommands for the prefix "r".
            assertEquals(List.of("status", "reload"),
                    h.plugin.getCommand("stillshop").tabComplete(h.server.console(), "stillshop", new String[] {"r"}));
            h.server.run("say hi");
            h.console.await("^\\[Server\\] hi$");
            h.server.run("papi Steve %stillshop_connected% %stillshop_pending%");
            // Down bridge: the placeholders still answer, with not connected and zero pending.
            h.console.await("^false 0$");
            assertFalse(h.server.run("nosuch"));
            h.console.await("^Unknown command");

            h.server.stop();
            h.console.await("Disabling StillShop");
            // After disable the cache is closed, so any query throws SQLException.
            assertThrows(SQLException.class, () -> h.plugin.cache().outboxSize());
        }
    }
}
