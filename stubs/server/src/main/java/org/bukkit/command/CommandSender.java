// Stand-in for Bukkit's CommandSender (not the real API): the member StillShop calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
