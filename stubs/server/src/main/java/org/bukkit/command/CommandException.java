// Stand-in for Bukkit's CommandException (not the real API): what a command threw, wrapped.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
