// Stand-in for Paper's org.bukkit.Bukkit (not the real API): the static members StillShop calls,
// answered by the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.server.StandInServer;

public final class Bukkit {

    private Bukkit() {}

    public static String getName() { return "StandIn"; }

    public static String getBukkitVersion() { return StandInServer.BUKKIT_VERSION; }

    public static BukkitScheduler getScheduler() { return StandInServer.current().scheduler(); }

    public static PluginManager getPluginManager() { return StandInServer.current(); }

    public static boolean isPrimaryThread() { return StandInServer.current().scheduler().isPrimaryThread(); }

    public static Collection<? extends Player> getOnlinePlayers() { return StandInServer.current().onlinePlayers(); }

    public static Player getPlayer(UUID id) { return StandInServer.current().player(id); }

    /** Whole name, ignoring case, as Bukkit matches it. */
    public static Player getPlayerExact(String name) { return StandInServer.current().playerExact(name); }

    public static CommandSender getConsoleSender() { return StandInServer.current().console(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.current().dispatchCommand(sender, commandLine);
    }

    /** Paper's 1, 5 and 15 minute averages, measured from the stand-in's tick loop. */
    public static double[] getTPS() { return StandInServer.current().scheduler().tps(); }
}
