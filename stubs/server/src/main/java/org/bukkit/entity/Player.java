// Stand-in for Bukkit's Player (not the real API): an online player; StillShop calls only the
// OfflinePlayer members.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {}
