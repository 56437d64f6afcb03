// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    String getName();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
