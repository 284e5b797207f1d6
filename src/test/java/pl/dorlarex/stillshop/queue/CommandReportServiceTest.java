/*
 * Drives CommandReportService against a signed mock peer and a real cache file to show what
 * happens to queued reports: a server error keeps them all, a success removes the ids the store
 * accepted or rejected and keeps any it did not list, and a client error drops the report. The
 * peer's request log shows what one flush sends.
 */
package pl.dorlarex.stillshop.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.dorlarex.stillshop.model.Report;
import pl.dorlarex.stillshop.net.ApiClient;
import pl.dorlarex.stillshop.net.HmacSigner;
import pl.dorlarex.stillshop.net.SignedPeer;
import pl.dorlarex.stillshop.storage.OfflineCache;

class CommandReportServiceTest {

    private static final String SECRET = "sss_test_secret_0123456789abcdefghijkl";

    @Test
    void keepsOnServerErrorsDropsOnClientErrorsAndKeepsUnlistedIds(@TempDir Path dir) throws Exception {
        HmacSigner signer = new HmacSigner(SECRET);
        try (MockWebServer peer = new MockWebServer(); OfflineCache cache = new OfflineCache(dir.resolve("cache.db").toFile())) {
            CommandReportService reports = new CommandReportService(
                    new ApiClient(peer.url("/").toString(), "ssk_key", SECRET, "test"), cache, Logger.getAnonymousLogger());
            // Three reports with one claim token, one per status, wait in the outbox.
            cache.enqueueReports(List.of(Report.executed("a", "c1", 5), Report.failed("b", "c1", "boom", false), Report.deferred("c", "c1")));

            peer.setDispatcher(new SignedPeer(signer, 503, "{}"));
            // A 503 makes flush return false and leaves all three reports stored.
            assertFalse(reports.flush());
            assertEquals(3, cache.outboxSize());

            peer.setDispatcher(new SignedPeer(signer, 200, "{\"accepted\":[\"a\"],\"rejected\":[\"b\"]}"));
            // "a" accepted and "b" rejected are both removed; "c", not listed, stays for a later
            // flush.
            assertTrue(reports.flush());
            assertEquals(List.of("c"), cache.pendingReports(10).stream().map(Report::id).toList());
            // Skips the request of the failed 503 flush to read the successful one.
            peer.takeRequest();
            JsonObject sent = JsonParser.parseString(peer.takeRequest().getBody().readUtf8()).getAsJsonObject();
            // One request carries the shared claim token once and all three results.
            assertEquals("c1", sent.get("claimToken").getAsString());
            assertEquals(3, sent.getAsJsonArray("results").size());

            peer.setDispatcher(new SignedPeer(signer, 400, "{}"));
            // On a 400 the new report is dropped rather than stored in the outbox.
            reports.submit(List.of(Report.deferred("d", "c2")));
            assertEquals(0, cache.outboxSize());
            // Four requests and an empty outbox mean the leftover "c" was sent with the 400 answer
            // too and dropped.
            assertEquals(4, peer.getRequestCount());
        }
    }
}
