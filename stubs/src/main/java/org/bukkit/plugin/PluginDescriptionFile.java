// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.plugin;

import java.util.Collections;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(Map<String, Object> values) {
        this.values = values;
    }

    public String getName() {
        // A missing key yields the text "null"; Bukkit rejects a description lacking name, version
        // or main.
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = values.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object permissions = values.get("permissions");
        return permissions instanceof Map ? (Map<String, Map<String, Object>>) permissions : Collections.emptyMap();
    }
}
