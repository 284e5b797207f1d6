// Stand-in for Bukkit's OfflinePlayer (not the real API): the members StillShop calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
