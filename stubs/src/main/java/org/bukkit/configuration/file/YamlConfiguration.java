// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public void loadFromString(String contents) {
        map.clear();
        Object root = new Yaml().load(contents);
        // A document whose top level is a list or scalar leaves the configuration empty here,
        // where Bukkit throws InvalidConfigurationException.
        if (root instanceof Map<?, ?> values) {
            load(this, values);
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        return map.isEmpty() ? "" : new Yaml(dumper).dump(toMap(this));
    }

    private static void load(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                load(section.createSection(key), child);
            } else if (entry.getValue() != null) {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            values.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return values;
    }
}
