/*
 * Delivers commands that were deferred until a player joins, spreading the work over three
 * threads. The join handler schedules an async load from the offline cache, then a main-thread
 * dispatch after a configured delay, then an async step that writes results back to the cache and
 * submits reports. Database work stays off the main thread; command dispatch runs on it.
 */
package pl.dorlarex.stillshop.listener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

import pl.dorlarex.stillshop.model.Report;
import pl.dorlarex.stillshop.queue.CommandReportService;
import pl.dorlarex.stillshop.queue.ExecutionEngine;
import pl.dorlarex.stillshop.storage.OfflineCache;

/**
 * Delivers deferred commands when a player joins. Deferred commands are looked up by both the
 * player's UUID and name.
 */
public final class JoinListener implements Listener {

    private final Plugin plugin;
    private final OfflineCache cache;
    private final ExecutionEngine engine;
    private final CommandReportService reports;
    /**
     * Delay in Bukkit scheduler ticks between the lookup finishing and commands being dispatched.
     */
    private final long joinDelayTicks;

    public JoinListener(Plugin plugin, OfflineCache cache, ExecutionEngine engine,
                        CommandReportService reports, long joinDelayTicks) {
        this.plugin = plugin;
        this.cache = cache;
        this.engine = engine;
        this.reports = reports;
        this.joinDelayTicks = joinDelayTicks;
    }

    /**
     * MONITOR runs after all other handlers; this handler only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        if (!cache.hasDeferredFor(uuid, name)) return; // nothing deferred: no task is scheduled

        // The full lookup queries storage, so it runs off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final List<OfflineCache.Deferred> pending;
            try {
                pending = cache.deferredFor(uuid, name);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not load deferred deliveries for " + name, e);
                return;
            }
            // Entries may have vanished between the quick check and the full load, so an empty
            // result schedules nothing.
            if (pending.isEmpty()) return;
            // run on the main thread after the configured join delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> runFor(player, pending), joinDelayTicks);
        });
    }

    private void runFor(Player player, List<OfflineCache.Deferred> pending) {
        // The player may have left during the load and delay; returning here removes nothing, so
        // the entries remain for a later join.
        if (!player.isOnline()) return;
        List<Done> done = new ArrayList<>();
        for (OfflineCache.Deferred deferred : pending) {
            // Dispatch happens here on the main thread; outcomes are only collected, and the
            // storage writes are handed to an async task.
            done.add(new Done(deferred, engine.dispatch(deferred.command())));
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> record(done));
    }

    /**
     * Pairs each deferred entry with its outcome so the async step still has the command id and
     * claim token.
     */
    private record Done(OfflineCache.Deferred deferred, ExecutionEngine.Outcome outcome) {}

    /**
     * For each outcome, an executed command is marked in the cache and reported as executed;
     * anything else is reported as failed with retryable false. A SQLException on one entry is
     * logged and the loop moves on to the next.
     */
    private void record(List<Done> done) {
        List<Report> results = new ArrayList<>();
        for (Done d : done) {
            String id = d.deferred().command().id();
            String token = d.deferred().claimToken();
            try {
                if (d.outcome().kind() == ExecutionEngine.Kind.EXECUTED) {
                    cache.markExecuted(id, d.outcome().at());
                    results.add(Report.executed(id, token, d.outcome().at()));
                } else {
                    results.add(Report.failed(id, token, d.outcome().error(), false));
                }
                // Removal follows either outcome, so a failed command is not retried on the next
                // join. If markExecuted throws first, the entry is neither removed nor reported.
                cache.removeDeferred(d.deferred().command());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not record delivery #" + id, e);
            }
        }
        // Every report collected is submitted as one batch, even when the list is empty.
        reports.submit(results);
    }
}
