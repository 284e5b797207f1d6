// Stand-in for Bukkit's ConfigurationSection (not the real API): the getters StillShop calls.
package org.bukkit.configuration;

public interface ConfigurationSection {
    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);
}
