package pl.dorlarex.stillshop.queue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.dorlarex.stillshop.config.PluginConfig;
import pl.dorlarex.stillshop.model.DeliveredCommand;
import pl.dorlarex.stillshop.model.Report;
import pl.dorlarex.stillshop.net.ApiClient;
import pl.dorlarex.stillshop.storage.OfflineCache;

/**
 * The delivery loop: long-polls the backend for pending commands, executes
 * them on the main thread, persists the result locally, and reports back.
 *
 * <p>States:
 * <ul>
 *   <li>{@link State#STARTING} — no handshake yet.
 *   <li>{@link State#CONNECTED} — handshake succeeded and polls are healthy.
 *   <li>{@link State#OFFLINE} — backend unreachable.
 *   <li>{@link State#UNAUTHORIZED} — the backend refused the credentials.
 *   <li>{@link State#BAD_SIGNATURE} — the response signature did not verify.
 *   <li>{@link State#STOPPED} — plugin disabling.
 * </ul>
 *
 * <p>Every state transition is logged once (transition-gated) so the console
 * stays readable during a long outage; repeats are only logged in debug mode.
 * The loop never lets one bad response kill the thread.
 */
public final class CommandQueueManager {

    public enum State { STARTING, CONNECTED, OFFLINE, UNAUTHORIZED, BAD_SIGNATURE, STOPPED }

    private static final String POLL_PATH = "/api/v1/servers/poll";
    private static final String HANDSHAKE_PATH = "/api/v1/servers/handshake";

    /**
     * Cap for the exponential backoff: starting at 1s, the waits go 1, 2, 4, 8, 16, 32 and then
     * stay at 60 seconds.
     */
    private static final long MAX_BACKOFF_MS = 60_000L;

    private final PluginConfig config;
    private final ApiClient api;
    private final OfflineCache cache;
    private final ExecutionEngine engine;
    private final CommandReportService reports;
    private final Supplier<JsonObject> handshakeBody;
    private final Logger log;

    /**
     * These fields are volatile because the poller thread writes them and other threads read them.
     * worker is only touched inside the synchronized start/stop.
     */
    private volatile boolean running = false;
    private volatile State state = State.STARTING;
    private volatile Instant lastContact;
    private volatile JsonObject handshake;
    private Thread worker;

    public CommandQueueManager(PluginConfig config,
                               ApiClient api,
                               OfflineCache cache,
                               ExecutionEngine engine,
                               CommandReportService reports,
                               Supplier<JsonObject> handshakeBody,
                               Logger log) {
        this.config = config;
        this.api = api;
        this.cache = cache;
        this.engine = engine;
        this.reports = reports;
        this.handshakeBody = handshakeBody;
        this.log = log;
    }

    /**
     * Calling this again while running does nothing. The thread is a daemon so it never keeps the
     * JVM alive.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        worker = Thread.ofPlatform().daemon().name("StillShop-Poller").start(this::loop);
    }

    /**
     * The interrupt wakes the poller out of a sleep or a wait so it can see running == false.
     */
    public synchronized void stop() {
        running = false;
        state = State.STOPPED;
        if (worker != null) worker.interrupt();
    }

    public State state() {
        return state;
    }

    public Instant lastContact() {
        return lastContact;
    }

    public JsonObject handshake() {
        return handshake;
    }

    private void loop() {
        long backoff = 1_000;
        boolean handshaken = false;
        // Null means nothing has been logged yet, so the first successful poll does not print
        // "restored".
        State lastLogged = null; // transition gate: log once per state change

        while (running) {
            try {
                if (!handshaken) {
                    // This runs again after any auth or signature failure, because those handlers
                    // reset handshaken.
                    handshake = api.post(HANDSHAKE_PATH, handshakeBody.get(), Duration.ofSeconds(20));
                    handshaken = true;
                    log.info("Connected to StillShop store '" + storeName() + "'.");
                }

                // Reports left over from earlier failed sends go out before new work is claimed.
                reports.flush(); // drain the outbox first.

                JsonObject body = new JsonObject();
                body.addProperty("limit", config.batchSize());
                body.addProperty("waitSeconds", config.longPollSeconds());
                // The HTTP timeout is the server-side wait plus 20s of slack, e.g. 25s long-poll
                // gives a 45s timeout, so a held request is not cut off early.
                JsonObject response = api.post(POLL_PATH, body, Duration.ofSeconds(config.longPollSeconds() + 20L));
                // If stop() ran during the poll, the batch is left unprocessed and unreported.
                if (!running) break;

                state = State.CONNECTED;
                lastContact = Instant.now();
                backoff = 1_000;
                if (lastLogged != null && lastLogged != State.CONNECTED) {
                    log.info("Connection to StillShop restored.");
                }
                lastLogged = State.CONNECTED;

                process(response);
                // A long-poll wait of 0 means plain polling, so pause for the configured interval
                // between requests.
                if (config.longPollSeconds() == 0) sleep(config.pollIntervalSeconds() * 1_000L);
            } catch (ApiClient.AuthException e) {
                handshaken = false; // re-run the handshake on the next attempt.
                lastLogged = report(State.UNAUTHORIZED, lastLogged, e.getMessage());
                // Credential and signature problems always wait the full 60s and do not touch the
                // exponential backoff.
                sleepQuietly(MAX_BACKOFF_MS);
            } catch (ApiClient.SignatureException e) {
                handshaken = false; // re-run the handshake on the next attempt.
                lastLogged = report(State.BAD_SIGNATURE, lastLogged,
                        e.getMessage() + " — ignoring the response. Check server-secret and endpoint.");
                sleepQuietly(MAX_BACKOFF_MS);
            } catch (IOException e) {
                lastLogged = report(State.OFFLINE, lastLogged,
                        "StillShop unreachable (" + e.getMessage() + "). Retrying with backoff; purchases are queued safely on the backend.");
                sleepQuietly(backoff);
                backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag and end the thread; stop() interrupts to get here.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) { // never let an unexpected error kill the loop.
                log.log(Level.SEVERE, "Unexpected error in the StillShop poller", e);
                sleepQuietly(backoff);
                backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
            }
        }
    }

    /**
     * Executes one poll batch.
     *
     * <p>Commands already executed (or parked) in the local cache are NOT run
     * again — they are reported back from the cache. The rest are routed and
     * executed on the main thread while this poller thread waits for them.
     */
    private void process(JsonObject response) throws InterruptedException {
        JsonElement tokenElement = response.get("claimToken");
        JsonElement commandsElement = response.get("commands");
        // Without a claim token nothing can be reported, so the batch is skipped entirely and
        // nothing is submitted.
        if (tokenElement == null || tokenElement.isJsonNull() || commandsElement == null) return;

        String claimToken = tokenElement.getAsString();
        List<Report> results = new ArrayList<>();
        List<DeliveredCommand> toRun = new ArrayList<>();

        try {
            for (JsonElement el : commandsElement.getAsJsonArray()) {
                DeliveredCommand cmd = DeliveredCommand.fromJson(el.getAsJsonObject());

                // A command the backend redelivers after an unacknowledged run is found here and
                // only re-reported, never dispatched again.
                OptionalLong executedAt = cache.executedAt(cmd.id());
                if (executedAt.isPresent()) {
                    // Already ran before — never execute twice; just report delivery.
                    results.add(Report.executed(cmd.id(), claimToken, executedAt.getAsLong()));
                    continue;
                }
                if (cache.isDeferred(cmd.id())) {
                    // Still parked: keep it deferred.
                    cache.storeDeferred(cmd, claimToken); // refresh in case the token changed.
                    results.add(Report.deferred(cmd.id(), claimToken));
                    continue;
                }
                toRun.add(cmd);
            }

            // Route and execute on the main thread; this poller thread
            // (not the main thread) blocks until the batch is done.
            List<ExecutionEngine.Outcome> outcomes = awaitOutcomes(engine.executeBatch(toRun));

            for (ExecutionEngine.Outcome outcome : outcomes) {
                DeliveredCommand cmd = outcome.command();
                // A cache error on one outcome must not leave the rest of the batch, which has
                // already run, unmarked and unreported.
                try {
                    switch (outcome.kind()) {
                        case EXECUTED -> {
                            // Reported even when the mark below fails, so the backend does not
                            // hand out again a command that ran. The mark is persisted before the
                            // results are submitted, so a crash after it cannot cause a second run.
                            results.add(Report.executed(cmd.id(), claimToken, outcome.at()));
                            cache.markExecuted(cmd.id(), outcome.at());
                        }
                        case DEFERRED -> {
                            cache.storeDeferred(cmd, claimToken);
                            results.add(Report.deferred(cmd.id(), claimToken));
                        }
                        // Failures are not cached, so a redelivered failed command would be routed
                        // again.
                        case FAILED -> results.add(Report.failed(cmd.id(), claimToken, outcome.error(), false));
                    }
                } catch (SQLException e) {
                    log.log(Level.SEVERE, "Local cache error on command #" + cmd.id(), e);
                }
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Local cache error; unacknowledged commands will be redelivered", e);
        } catch (ExecutionException e) {
            log.log(Level.SEVERE, "Delivery batch failed on the main thread; it will be redelivered", e.getCause());
        } catch (TimeoutException e) {
            // Plugin is stopping (running turned false); leave the batch un-acked
            // so it is redelivered on the next start.
            log.warning("Plugin stopping before the delivery batch ran; it will be redelivered.");
        }

        // An empty list makes submit return without touching the cache or the network.
        reports.submit(results); // always reached, also after an error above.
    }

    /** Waits for the batch to finish, periodically checking the run flag. */
    private List<ExecutionEngine.Outcome> awaitOutcomes(CompletableFuture<List<ExecutionEngine.Outcome>> future)
            throws InterruptedException, ExecutionException, TimeoutException {
        while (true) {
            try {
                // The 1s slices let a stop be noticed even when the main thread never runs the
                // scheduled task.
                return future.get(1, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                if (!running) throw e;
                // else keep waiting for the main thread
            }
        }
    }

    /** Logs a state transition once; repeats are only logged in debug mode. */
    private State report(State newState, State lastLogged, String message) {
        // The state is updated on every call, even when the message is suppressed. The returned
        // value becomes the caller's new gate.
        state = newState;
        if (lastLogged != newState) {
            // An outage is a warning; auth and signature failures are severe.
            if (newState == State.OFFLINE) log.warning(message);
            else log.severe(message);
        } else if (config.debug()) {
            log.info("[debug] " + message);
        }
        return newState;
    }

    private String storeName() {
        JsonObject hs = handshake;
        if (hs != null && hs.has("store")) {
            return hs.getAsJsonObject("store").get("name").getAsString();
        }
        return "?";
    }

    private static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * An interrupt during a backoff sleep ends the loop by clearing running.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }
}
