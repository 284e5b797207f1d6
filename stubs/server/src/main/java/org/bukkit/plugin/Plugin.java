// Stand-in for Bukkit's Plugin (not the real API).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();
}
