// Stand-in for Bukkit's PluginDescriptionFile (not the real API): plugin.yml as read by the
// stand-in server.
package org.bukkit.plugin;

import java.util.Map;
import java.util.Set;

public final class PluginDescriptionFile {

    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) { this.yaml = yaml; }

    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    public Set<?> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> commands ? commands.keySet() : Set.of();
    }
}
