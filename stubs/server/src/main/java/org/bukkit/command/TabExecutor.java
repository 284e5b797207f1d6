// Stand-in for Bukkit's TabExecutor (not the real API).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {}
