/*
 * Handles /stillshop with two subcommands, and no argument means status. status shows bridge
 * state, time since last contact, store and server names from the handshake, and the deferred
 * count, then the unsent-report count from an async task. reload runs the plugin's reloadBridge on
 * an async task and relays either success or each config problem to the sender.
 */
package pl.dorlarex.stillshop.command;

import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import pl.dorlarex.stillshop.StillShopPlugin;
import pl.dorlarex.stillshop.queue.CommandQueueManager;

public final class StillShopCommand implements TabExecutor {

    private final StillShopPlugin plugin;

    public StillShopCommand(StillShopPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lower-casing makes "RELOAD" match; an empty argument list falls back to status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        switch (sub) {
            case "status" -> status(sender);
            // reloadBridge stops and rebuilds the network client and is synchronized, so it runs
            // on an async task; the sender then gets one green line or one red line per problem.
            case "reload" -> {
                sender.sendMessage(ChatColor.GRAY + "Reloading StillShop...");
                // Reload idzie poza wątkiem głównym.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    List<String> problems = plugin.reloadBridge();
                    if (problems.isEmpty()) {
                        sender.sendMessage(ChatColor.GREEN + "StillShop reloaded.");
                    } else {
                        problems.forEach(p -> sender.sendMessage(ChatColor.RED + "Config: " + p));
                    }
                });
            }
            default -> sender.sendMessage(ChatColor.GRAY + "Usage: /" + label + " <status|reload>");
        }
        // Returning true in every case stops Bukkit from printing the plugin.yml usage; the
        // default branch sends its own.
        return true;
    }

    private void status(CommandSender sender) {
        CommandQueueManager manager = plugin.queueManager();
        // A null manager means the last config load failed or the bridge has not started yet.
        if (manager == null) {
            sender.sendMessage(ChatColor.RED + "StillShop nie działa: popraw config.yml i wpisz /stillshop reload.");
            plugin.configProblems().forEach(p -> sender.sendMessage(ChatColor.RED + " - " + p));
            return;
        }
        // Only CONNECTED is shown green; every other state is red.
        ChatColor color = manager.state() == CommandQueueManager.State.CONNECTED ? ChatColor.GREEN : ChatColor.RED;
        sender.sendMessage(ChatColor.GOLD + "StillShop " + ChatColor.GRAY + "v" + plugin.getDescription().getVersion());
        sender.sendMessage(ChatColor.GRAY + " State: " + color + manager.state());

        // A null contact prints "never"; otherwise whole seconds are shown, e.g. 95 s gives "95s
        // ago".
        Instant last = manager.lastContact();
        sender.sendMessage(ChatColor.GRAY + " Last contact: " + ChatColor.WHITE +
                (last == null ? "never" : Duration.between(last, Instant.now()).toSeconds() + "s ago"));

        JsonObject hs = manager.handshake();
        // The store and server line appears only when the manager holds a handshake object.
        if (hs != null) {
            sender.sendMessage(ChatColor.GRAY + " Store: " + ChatColor.WHITE + hs.getAsJsonObject("store").get("name").getAsString()
                    + ChatColor.GRAY + " / server: " + ChatColor.WHITE + hs.getAsJsonObject("server").get("name").getAsString());
        }
        sender.sendMessage(ChatColor.GRAY + " Waiting for players: " + ChatColor.WHITE + plugin.cache().deferredTotal());

        // Rozmiar outboxa czytamy z bazy lokalnej asynchronicznie.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // outboxSize queries the local database, which is why this part runs off the main
                // thread; on SQLException the line is simply not sent.
                int outbox = plugin.cache().outboxSize();
                sender.sendMessage(ChatColor.GRAY + " Unsent reports: " + ChatColor.WHITE + outbox);
            } catch (SQLException ignored) {
                // Przy błędzie bazy ta linia statusu jest pomijana.
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Subcommands are suggested only for the first argument.
        return args.length == 1 ? List.of("status", "reload") : List.of();
    }
}
