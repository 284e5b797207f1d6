/*
 * Exercises the SQLite cache file directly: parked commands and how they are found by UUID or by
 * nick, the executed records and their pruning cutoff, and the report outbox. Each test opens the
 * same file in its temporary folder, so closing and opening again shows what was persisted and
 * what is rebuilt on open.
 */
package pl.dorlarex.stillshop.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorlarex.stillshop.model.DeliveredCommand;
import pl.dorlarex.stillshop.model.Report;

class OfflineCacheTest {

    private static final UUID STEVE = UUID.randomUUID();

    @TempDir
    Path dir;

    /**
     * Always the same file name, so a second open reads what the first wrote.
     */
    private OfflineCache open() throws Exception {
        return new OfflineCache(new File(dir.toFile(), "cache.db"));
    }

    /**
     * Builds a command that requires its player online, with the given UUID and nick, and attempt
     * 1.
     */
    private static DeliveredCommand command(String id, UUID uuid, String nick) {
        return new DeliveredCommand(id, "say " + id, "ON_PURCHASE", true, uuid, nick, null, 1);
    }

    @Test
    void rebuildsTheDeferredIndexOnReopen() throws Exception {
        try (OfflineCache cache = open()) {
            cache.storeDeferred(command("u1", STEVE, "Steve"), "t1");
            // Storing the same id again replaces the row and its claim token, so the total stays
            // 2, not 3.
            cache.storeDeferred(command("u1", STEVE, "Steve"), "t2");
            cache.storeDeferred(command("n1", null, "Alex"), "t1");
        }
        try (OfflineCache cache = open()) {
            assertEquals(2, cache.deferredTotal());
            // A row with a UUID is found by that UUID even when the nick asked for does not match.
            assertEquals(1, cache.deferredCountFor(STEVE, "nobody"));
            // A row without a UUID is found by nick in any case, whatever UUID the player has.
            assertTrue(cache.hasDeferredFor(UUID.randomUUID(), "ALEX"));
            // The replaced row keeps the later token "t2".
            assertEquals("t2", cache.deferredFor(STEVE, "Steve").get(0).claimToken());
        }
    }

    @Test
    void findsByNickIgnoringCaseOnlyRowsWithoutAUuid() throws Exception {
        try (OfflineCache cache = open()) {
            DeliveredCommand byNick = command("n1", null, "alex");
            cache.storeDeferred(command("u1", STEVE, "Alex"), "t");
            cache.storeDeferred(byNick, "t");
            UUID other = UUID.randomUUID();
            // Only the row without a UUID answers to the nick; u1 also has the nick Alex but is
            // tied to Steve's UUID.
            assertEquals(List.of(new OfflineCache.Deferred(byNick, "t")), cache.deferredFor(other, "ALEX"));
            assertEquals(1, cache.deferredCountFor(other, "Alex"));
            cache.removeDeferred(byNick);
            // Removing the same command twice causes no error.
            cache.removeDeferred(byNick);
            assertEquals(0, cache.deferredCountFor(other, "alex"));
            // u1 is still there; only the nick row was removed.
            assertEquals(1, cache.deferredTotal());
        }
    }

    @Test
    void prunesOnlyRowsOlderThanTheCutoff() throws Exception {
        try (OfflineCache cache = open()) {
            cache.markExecuted("at", 1_000);
            cache.markExecuted("before", 999);
            // The cutoff is exclusive: the row at exactly 1000 stays and only the one at 999 is
            // pruned, so the count is 1.
            assertEquals(1, cache.pruneExecuted(1_000));
            assertEquals(OptionalLong.of(1_000), cache.executedAt("at"));
            assertTrue(cache.executedAt("before").isEmpty());
        }
    }

    @Test
    void roundTripsTheOutboxWithAndWithoutExecutedAt() throws Exception {
        try (OfflineCache cache = open()) {
            // executedAt of 0 is stored and read back as a value, alongside a failed and a
            // deferred report.
            List<Report> reports = List.of(Report.executed("a", "t1", 0), Report.failed("b", "t1", "boom", true), Report.deferred("c", "t2"));
            cache.enqueueReports(reports);
            // Compared as sets, since the read order is not part of the check.
            assertEquals(Set.copyOf(reports), Set.copyOf(cache.pendingReports(10)));
            cache.removeReports(List.of("a", "c"));
            // Removing by id leaves only the failed report.
            assertEquals(List.of(reports.get(1)), cache.pendingReports(10));
        }
    }
}
