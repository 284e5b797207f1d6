package pl.dorlarex.stillshop.queue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.dorlarex.stillshop.model.Report;
import pl.dorlarex.stillshop.net.ApiClient;
import pl.dorlarex.stillshop.storage.OfflineCache;

/**
 * Reports delivery results to the backend.
 *
 * <p>Reports go through a durable {@code outbox} in the offline cache: they
 * are persisted BEFORE the network round-trip and only removed once the
 * backend confirms or permanently refuses them.
 */
public final class CommandReportService {

    private static final String PATH = "/api/v1/servers/confirm";

    /** Maximum results sent in one /confirm request. */
    private static final int MAX_BATCH = 100;

    private final ApiClient api;
    private final OfflineCache cache;
    private final Logger log;

    public CommandReportService(ApiClient api, OfflineCache cache, Logger log) {
        this.api = api;
        this.cache = cache;
        this.log = log;
    }

    /**
     * Persists the given results to the outbox and immediately attempts to
     * send everything pending.
     */
    public void submit(Collection<Report> reports) {
        // Nothing is written or sent for an empty batch.
        if (reports.isEmpty()) return;

        try {
            cache.enqueueReports(reports);
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Could not persist delivery reports", e);
            return; // do not send un-persisted state; the poller loop keeps running
        }
        // This flush sends every pending outbox entry, not only the ones just enqueued.
        flush();
    }

    /**
     * Sends every pending outbox report, grouped by claim token. Synchronized
     * so the poller loop and any other caller never double-flush a batch.
     *
     * @return false if delivery failed and should be retried
     */
    public synchronized boolean flush() {
        List<Report> pending;
        try {
            // At most 500 reports are read per flush; the rest wait for the next flush.
            pending = cache.pendingReports(500);
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Could not read the report outbox", e);
            return false;
        }
        if (pending.isEmpty()) return true;

        // Group by claim token, preserving insertion order.
        Map<String, List<Report>> byToken = new LinkedHashMap<>();
        for (Report r : pending) {
            byToken.computeIfAbsent(r.claimToken(), k -> new ArrayList<>()).add(r);
        }

        for (Map.Entry<String, List<Report>> entry : byToken.entrySet()) {
            List<Report> reports = entry.getValue();
            for (int i = 0; i < reports.size(); i += MAX_BATCH) {
                List<Report> chunk = reports.subList(i, Math.min(i + MAX_BATCH, reports.size()));
                // Stop at the first retryable failure; this chunk and every later one stay in the
                // outbox.
                if (!send(entry.getKey(), chunk)) return false;
            }
        }
        return true;
    }

    /**
     * @return true when the chunk was handled, false when it should be retried
     */
    private boolean send(String claimToken, List<Report> chunk) {
        JsonObject body = new JsonObject();
        body.addProperty("claimToken", claimToken);
        JsonArray results = new JsonArray();
        chunk.forEach(r -> results.add(r.toJson()));
        body.add("results", results);

        try {
            JsonObject response = api.post(PATH, body, Duration.ofSeconds(20));
            List<String> done = new ArrayList<>();
            collect(response, "accepted", done);
            // Ids the backend lists in neither array stay pending and are sent again on the next
            // flush.
            collect(response, "rejected", done); // refused-but-terminal → drop so they don't loop forever.
            cache.removeReports(done);
            return true;
        } catch (ApiClient.ApiException e) {
            // A 4xx drops the whole chunk. 5xx and other statuses keep it for retry.
            if (e.status() >= 400 && e.status() < 500) {
                // Permanent rejection: drop so they never loop.
                log.warning("StillShop refused delivery reports (" + e.status() + "), dropping: " + e.body());
                try {
                    cache.removeReports(chunk.stream().map(Report::id).toList());
                } catch (SQLException sql) {
                    log.log(Level.SEVERE, "Could not clean the report outbox", sql);
                }
                // Counted as handled even if the cleanup failed, so the remaining chunks are still
                // sent.
                return true;
            }
            log.warning("StillShop server error while reporting deliveries: " + e.getMessage());
            return false;
        } catch (IOException e) {
            log.fine("Reports kept for retry: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Could not clean the report outbox", e);
            return false;
        }
    }

    private static void collect(JsonObject response, String key, List<String> into) {
        JsonElement value = response.get(key);
        // A missing or non-array key adds nothing.
        if (value != null && value.isJsonArray()) {
            value.getAsJsonArray().forEach(e -> into.add(e.getAsString()));
        }
    }
}
