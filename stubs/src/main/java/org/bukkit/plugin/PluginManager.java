// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);
}
