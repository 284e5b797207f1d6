/*
 * Keeps three SQLite tables in one file: commands waiting for a player, ids of commands already
 * run, and reports still to be sent. It also keeps an in-memory count of waiting commands per
 * player. The constructor creates the tables and rebuilds that count from the stored rows.
 * storeDeferred and removeDeferred adjust the count only when a row is really added or really
 * deleted, so the count and the table stay in step. The count readers take no lock and read the
 * concurrent map, while every database method holds the object monitor.
 */
package pl.dorlarex.stillshop.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import pl.dorlarex.stillshop.model.DeliveredCommand;
import pl.dorlarex.stillshop.model.Report;

/**
 * Local SQLite cache in one database file with three stores:
 *
 * <ul>
 *   <li><b>deferred</b> - commands waiting for their player, together with the claim token to
 *       report back once they have run.</li>
 *   <li><b>executed</b> - ids whose commands already ran, with the time of execution.</li>
 *   <li><b>outbox</b> - execution reports that still have to be delivered.</li>
 * </ul>
 *
 * <p>Commands reach this class as {@link DeliveredCommand}s and come back the same way.
 *
 * <p>All database access is serialized through {@code synchronized} on a single connection.
 * {@link #hasDeferredFor} reads a memory index and does not touch the disk.
 */
public final class OfflineCache implements AutoCloseable {

    /** A deferred command and the claim token to report back once it has run. */
    public record Deferred(DeliveredCommand command, String claimToken) {}

    /**
     * Every synchronized method shares this one connection, and close() closes it.
     */
    private final Connection connection;
    /** Memory index of deferred commands per player; keyed by {@link #uuidKey}/{@link #nickKey}. */
    private final Map<String, AtomicInteger> deferredIndex = new ConcurrentHashMap<>();

    public OfflineCache(File file) throws SQLException {
        try {
            // Loading the driver class registers it with DriverManager, and a missing driver is
            // rethrown as SQLException so callers handle a single exception type.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found", e);
        }
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement st = connection.createStatement()) {
            // With WAL, reads can run while a write is in progress, and NORMAL syncs less often
            // than FULL.
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
            // When the file is locked, SQLite waits up to 5000 ms before reporting busy.
            st.execute("PRAGMA busy_timeout=5000");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS deferred (
                      id TEXT PRIMARY KEY,
                      claim_token TEXT NOT NULL,
                      command TEXT NOT NULL,
                      trigger TEXT NOT NULL,
                      requires_online INTEGER NOT NULL,
                      player_uuid TEXT,
                      player_nick TEXT,
                      order_id TEXT,
                      received_at INTEGER NOT NULL)""");
            st.execute("CREATE INDEX IF NOT EXISTS deferred_uuid ON deferred(player_uuid)");
            // NOCASE here matches the comparison in deferredFor's WHERE clause, so that lookup can
            // use this index.
            st.execute("CREATE INDEX IF NOT EXISTS deferred_nick ON deferred(player_nick COLLATE NOCASE)");
            st.execute("CREATE TABLE IF NOT EXISTS executed (id TEXT PRIMARY KEY, executed_at INTEGER NOT NULL)");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS outbox (
                      id TEXT PRIMARY KEY,
                      claim_token TEXT NOT NULL,
                      status TEXT NOT NULL,
                      error TEXT,
                      retryable INTEGER NOT NULL DEFAULT 0,
                      executed_at INTEGER,
                      created_at INTEGER NOT NULL)""");
        }
        // This runs after the tables exist, so rows left from an earlier run are counted from the
        // start.
        rebuildIndex();
    }

    // ---------- executed ----------

    /** Czas wykonania polecenia lub pusty {@code OptionalLong}, gdy nigdy go nie wykonano. */
    public synchronized OptionalLong executedAt(String id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT executed_at FROM executed WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? OptionalLong.of(rs.getLong(1)) : OptionalLong.empty();
            }
        }
    }

    /**
     * INSERT OR IGNORE keeps the first recorded time: marking the same id again changes nothing
     * and does not throw.
     */
    public synchronized void markExecuted(String id, long executedAt) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO executed (id, executed_at) VALUES (?, ?)")) {
            ps.setString(1, id);
            ps.setLong(2, executedAt);
            ps.executeUpdate();
        }
    }

    /** Usuwa zapisy z {@code executed_at} starszym niż podany czas; zwraca liczbę usuniętych. */
    public synchronized int pruneExecuted(long olderThanMillis) throws SQLException {
        // The comparison is strict: with a cutoff of 1000, a row at 999 is deleted and a row at
        // 1000 stays.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM executed WHERE executed_at < ?")) {
            ps.setLong(1, olderThanMillis);
            return ps.executeUpdate();
        }
    }

    // ---------- deferred ----------

    public synchronized boolean isDeferred(String id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM deferred WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public synchronized void storeDeferred(DeliveredCommand cmd, String claimToken) throws SQLException {
        // Checked before the upsert so the index grows only for a new id; storing the same id
        // again, for example with a new token, leaves the count as it was.
        boolean existed = isDeferred(cmd.id());
        // On conflict only claim_token is replaced, so the command, the player fields and
        // received_at keep their first values, and so does the row's place in the order.
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO deferred (id, claim_token, command, trigger, requires_online,
                                      player_uuid, player_nick, order_id, received_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET claim_token = excluded.claim_token""")) {
            ps.setString(1, cmd.id());
            ps.setString(2, claimToken);
            ps.setString(3, cmd.command());
            ps.setString(4, cmd.trigger());
            ps.setInt(5, cmd.requiresOnline() ? 1 : 0);
            ps.setString(6, cmd.playerUuid() == null ? null : cmd.playerUuid().toString());
            ps.setString(7, cmd.playerNick());
            ps.setString(8, cmd.orderId());
            // The local clock at first store, which deferredFor orders by.
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
        }
        if (!existed) index(cmd.playerUuid(), cmd.playerNick(), 1);
    }

    /**
     * Odroczone polecenia wskazanego gracza (po UUID, a zapisom bez UUID - po nicku). Nicki porównujemy
     * case-insensitive. Kolejność: od najstarszego.
     */
    public synchronized List<Deferred> deferredFor(UUID uuid, String nick) throws SQLException {
        List<Deferred> result = new ArrayList<>();
        // Rows with a UUID match only by UUID, and the nick is tried only for rows saved without
        // one, the same split that index() uses for its keys.
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT id, claim_token, command, trigger, requires_online, player_uuid, player_nick, order_id
                FROM deferred
                WHERE player_uuid = ? OR (player_uuid IS NULL AND player_nick = ? COLLATE NOCASE)
                ORDER BY received_at, id""")) {
            // uuid must not be null, because toString() is called on it directly.
            ps.setString(1, uuid.toString());
            ps.setString(2, nick);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String storedUuid = rs.getString("player_uuid");
                    DeliveredCommand cmd = new DeliveredCommand(
                            rs.getString("id"),
                            rs.getString("command"),
                            rs.getString("trigger"),
                            rs.getInt("requires_online") == 1,
                            storedUuid == null ? null : UUID.fromString(storedUuid),
                            rs.getString("player_nick"),
                            rs.getString("order_id"),
                            1);
                    result.add(new Deferred(cmd, rs.getString("claim_token")));
                }
            }
        }
        return result;
    }

    /**
     * The count is decremented with this command's uuid and nick, so they must be the ones stored
     * with the row to hit the same key. The values returned by deferredFor are the stored ones.
     */
    public synchronized void removeDeferred(DeliveredCommand cmd) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM deferred WHERE id = ?")) {
            ps.setString(1, cmd.id());
            // The count drops only when a row was actually deleted, so removing twice or removing
            // an unknown id leaves it untouched.
            if (ps.executeUpdate() > 0) index(cmd.playerUuid(), cmd.playerNick(), -1);
        }
    }

    /** True when anything for this player waits; reads only the memory index. */
    public boolean hasDeferredFor(UUID uuid, String nick) {
        return deferredCountFor(uuid, nick) > 0;
    }

    public int deferredCountFor(UUID uuid, String nick) {
        // Rows with a UUID sit under the u: key and rows without one under the n: key, so the two
        // are summed. Example: two UUID rows plus one nick-only row give 2 + 1 = 3.
        return indexCount(uuidKey(uuid)) + indexCount(nickKey(nick));
    }

    /** Count stored under a namespaced index key; 0 for a null or absent key. */
    private int indexCount(String key) {
        if (key == null) return 0;
        AtomicInteger count = deferredIndex.get(key);
        return count == null ? 0 : count.get();
    }

    /**
     * Rows with neither UUID nor nick are never indexed, so this total leaves them out.
     */
    public int deferredTotal() {
        return deferredIndex.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    // ---------- outbox ----------

    public synchronized void enqueueReports(Collection<Report> reports) throws SQLException {
        // The current auto-commit mode is remembered so the finally block can put it back.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        // REPLACE overwrites a report with the same id, and created_at is reset to now, which
        // moves it to the back of the pendingReports order.
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT OR REPLACE INTO outbox (id, claim_token, status, error, retryable, executed_at, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)""")) {
            // Every report in one call gets the same created_at.
            long now = System.currentTimeMillis();
            for (Report r : reports) {
                ps.setString(1, r.id());
                ps.setString(2, r.claimToken());
                ps.setString(3, r.status().name());
                ps.setString(4, r.error());
                ps.setInt(5, r.retryable() ? 1 : 0);
                if (r.executedAt() == null)
                    ps.setNull(6, java.sql.Types.INTEGER);
                else
                    ps.setLong(6, r.executedAt());
                ps.setLong(7, now);
                ps.addBatch();
            }
            ps.executeBatch();
            // The commit makes the batch all-or-nothing. On any SQLException the batch is rolled
            // back and the exception rethrown, so no part of it stays.
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            // The mode is restored after both commit and rollback.
            connection.setAutoCommit(autoCommit);
        }
    }

    public synchronized List<Report> pendingReports(int limit) throws SQLException {
        List<Report> reports = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, claim_token, status, error, retryable, executed_at FROM outbox ORDER BY created_at LIMIT ?")) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long executedAt = rs.getLong("executed_at");
                    // getLong gives 0 for NULL, so wasNull tells a stored 0 apart from a missing
                    // time.
                    boolean executedAtNull = rs.wasNull();
                    reports.add(new Report(
                            rs.getString("id"),
                            rs.getString("claim_token"),
                            Report.Status.valueOf(rs.getString("status")),
                            rs.getString("error"),
                            rs.getInt("retryable") == 1,
                            executedAtNull ? null : Long.valueOf(executedAt)));
                }
            }
        }
        return reports;
    }

    public synchronized void removeReports(Collection<String> ids) throws SQLException {
        // This method opens no transaction of its own, and an id that is not present deletes
        // nothing.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM outbox WHERE id = ?")) {
            for (String id : ids) {
                ps.setString(1, id);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    public synchronized int outboxSize() throws SQLException {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM outbox")) {
            // COUNT(*) always returns one row, so the 0 is only a fallback.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        // The memory index is not cleared here, so the count methods still answer after close,
        // while database calls fail.
        connection.close();
    }

    // ---------- indeks pamięciowy odroczonych ----------

    private void rebuildIndex() throws SQLException {
        // Clearing first means a repeated rebuild does not double the counts.
        deferredIndex.clear();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, player_nick FROM deferred")) {
            while (rs.next()) {
                String uuid = rs.getString(1);
                // The stored UUID text is parsed back, so the key chosen here matches the one
                // storeDeferred used.
                index(uuid == null ? null : UUID.fromString(uuid), rs.getString(2), 1);
            }
        }
    }

    /** Klucze z przestrzenią nazw, by UUID-y i nicki nigdy się nie zderzyły. Zerowe liczniki znikają z mapy. */
    private void index(UUID uuid, String nick, int delta) {
        // A UUID takes precedence, and the nick key is used only when there is no UUID, mirroring
        // the SQL split in deferredFor.
        String key = uuid != null ? uuidKey(uuid) : nickKey(nick);
        if (key == null) return; // zapis bez gracza - nic do indeksowania
        deferredIndex.computeIfAbsent(key, k -> new AtomicInteger()).addAndGet(delta);
        // Entries at zero or below are dropped, so the map holds only positive counts. Example: 1
        // plus a delta of -1 gives 0, the entry is removed, and indexCount returns 0 because the
        // key is absent.
        deferredIndex.computeIfPresent(key, (k, v) -> v.get() <= 0 ? null : v);
    }

    private static String uuidKey(UUID uuid) {
        return uuid == null ? null : "u:" + uuid;
    }

    private static String nickKey(String nick) {
        // Locale.ROOT keeps the key the same whatever the default locale is, for example under
        // Turkish casing rules for i.
        return nick == null ? null : "n:" + nick.toLowerCase(Locale.ROOT);
    }
}
