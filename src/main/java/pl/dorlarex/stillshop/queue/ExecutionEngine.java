package pl.dorlarex.stillshop.queue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandException;
import org.bukkit.plugin.Plugin;

import pl.dorlarex.stillshop.model.DeliveredCommand;

/**
 * Routes delivered commands and dispatches them as console.
 *
 * <p>Commands are dispatched on the main thread; commands that need the
 * player online are first checked against the player and returned as
 * DEFERRED when the player is offline.
 * The engine never reports back — it returns {@link Outcome}s so the
 * {@link CommandQueueManager} can persist state and then report.
 */
public final class ExecutionEngine {

    public enum Kind { EXECUTED, FAILED, DEFERRED }

    /**
     * error is set only for FAILED. at is epoch millis, taken when routing or dispatch began.
     */
    public record Outcome(DeliveredCommand command, Kind kind, String error, long at) {}

    private final Plugin plugin;
    private final Logger log;

    public ExecutionEngine(Plugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Routes + executes a batch on the main thread, returning a future that
     * completes with the outcomes. MUST NOT be waited on from the main thread
     * (the task is submitted there); the poller blocks on {@code get()}.
     *
     * <p>Already-handled commands (executed/deferred) are filtered out by the
     * caller, so every command in {@code commands} is routed.</p>
     */
    public CompletableFuture<List<Outcome>> executeBatch(List<DeliveredCommand> commands) {
        // Completing here avoids scheduling a task and waiting a tick for nothing.
        if (commands.isEmpty()) return CompletableFuture.completedFuture(List.of());

        CompletableFuture<List<Outcome>> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // The whole batch runs in one tick. A throw from any command completes the future
                // exceptionally for the entire batch.
                future.complete(commands.stream().map(this::route).toList());
            } catch (Throwable t) { // Throwable: a runTask fault must not strand the poller thread.
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Runs on the main thread (called via {@link #executeBatch}). */
    private Outcome route(DeliveredCommand cmd) {
        // Only commands flagged needsPlayerOnline are checked; all others dispatch regardless of
        // the player.
        if (cmd.needsPlayerOnline() && !isTargetOnline(cmd)) {
            return new Outcome(cmd, Kind.DEFERRED, null, System.currentTimeMillis());
        }
        return dispatch(cmd);
    }

    /**
     * Dispatches one command as console. A command the server does not
     * handle, or one that throws, counts as failed.
     */
    public Outcome dispatch(DeliveredCommand cmd) {
        long now = System.currentTimeMillis();
        try {
            boolean handled = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.command());
            // A false return from dispatchCommand counts as FAILED, not EXECUTED.
            if (!handled) {
                log.warning("Command #" + cmd.id() + " was not handled (unknown command?): " + cmd.command());
                return new Outcome(cmd, Kind.FAILED, "Command not handled by the server (unknown command or wrong usage)", now);
            }
            log.info("Delivered #" + cmd.id() + " -> " + cmd.command());
            return new Outcome(cmd, Kind.EXECUTED, null, now);
        } catch (CommandException e) {
            // CommandException wraps what the command itself threw, so the cause is reported when
            // present.
            Throwable root = e.getCause() != null ? e.getCause() : e;
            log.warning("Command #" + cmd.id() + " threw " + root + ": " + cmd.command());
            return new Outcome(cmd, Kind.FAILED, root.toString(), now);
        }
    }

    public static boolean isTargetOnline(DeliveredCommand cmd) {
        // When a UUID is present it wins, and the nick is ignored.
        if (cmd.playerUuid() != null) {
            return Bukkit.getPlayer(cmd.playerUuid()) != null; // exact match — never another account's nick.
        }
        // With neither UUID nor nick, the target counts as offline, so the command is deferred.
        return cmd.playerNick() != null && Bukkit.getPlayerExact(cmd.playerNick()) != null;
    }
}
