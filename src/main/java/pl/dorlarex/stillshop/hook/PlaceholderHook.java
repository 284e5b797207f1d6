/*
 * Exposes two PlaceholderAPI placeholders under the "stillshop" prefix: the number of deferred
 * deliveries waiting for a player, and whether the command queue is connected. Each request reads
 * the plugin's current cache and queue manager fresh, so a missing one yields "0" or "false".
 */
package pl.dorlarex.stillshop.hook;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import pl.dorlarex.stillshop.StillShopPlugin;
import pl.dorlarex.stillshop.queue.CommandQueueManager;

/** PlaceholderAPI expansion: {@code %stillshop_pending%}, {@code %stillshop_connected%}. */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final StillShopPlugin plugin;

    public PlaceholderHook(StillShopPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "stillshop";
    }

    @Override
    public String getAuthor() {
        return "DorlaRex";
    }

    @Override
    public String getVersion() {
        // Reported version comes from the plugin's own description file.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes "%stillshop_PENDING%" match the same case as "%stillshop_pending%".
        return switch (params.toLowerCase()) {
            // No player, as in a console context, or no cache yet gives "0"; otherwise the count
            // covers entries keyed by UUID or by name.
            case "pending" -> player == null || plugin.cache() == null
                ? "0"
                : Integer.toString(plugin.cache().deferredCountFor(player.getUniqueId(), player.getName()));
            case "connected" -> {
                CommandQueueManager manager = plugin.queueManager();
                yield Boolean.toString(manager != null && manager.state() == CommandQueueManager.State.CONNECTED);
            }
            // Null marks the placeholder as unknown, so PlaceholderAPI leaves the text unchanged.
            default -> null;
        };
    }
}
