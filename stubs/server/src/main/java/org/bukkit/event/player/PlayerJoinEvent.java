// Stand-in for Bukkit's PlayerJoinEvent (not the real API): fired by the stand-in's join command.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }

    public final Player getPlayer() { return player; }
}
