// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    void addDefault(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
