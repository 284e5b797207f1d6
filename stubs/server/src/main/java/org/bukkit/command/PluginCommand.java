// Stand-in for Bukkit's PluginCommand (not the real API): a plugin.yml command, run by the
// stand-in server's dispatch and tab-completed through this object.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) { this.owner = owner; }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /**
     * Bukkit also checks permission and sends usage on false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) return false;
        try {
            return executor.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), t);
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit falls back to the executor, then player names.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
