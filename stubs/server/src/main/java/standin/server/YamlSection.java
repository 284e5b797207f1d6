// Stand-in for Bukkit's YAML configuration (not the real API): top-level keys of a YAML file,
// read with SnakeYAML, answered as Bukkit's getters answer them.
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlSection implements ConfigurationSection {

    private final Map<?, ?> values;

    public YamlSection(Map<?, ?> values) { this.values = values; }

    /** A missing or malformed file is logged and read as empty, as Bukkit does. */
    public static YamlSection load(File file, Logger log) {
        try (InputStream in = new FileInputStream(file)) {
            return new YamlSection(read(in));
        } catch (IOException | YAMLException e) {
            log.log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlSection(Map.of());
        }
    }

    static Map<?, ?> read(InputStream in) {
        return new Yaml().load(in) instanceof Map<?, ?> map ? map : Map.of();
    }

    @Override
    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
}
