// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.configuration.file;

/**
 * The stand-in writes no header, and a default added to a configuration is set in it at once, so
 * these options change nothing.
 */
public class YamlConfigurationOptions {
    public YamlConfigurationOptions header(String value) {
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        return this;
    }
}
