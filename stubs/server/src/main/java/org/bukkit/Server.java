// Stand-in for Bukkit's Server (not the real API): the member StillShop calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
