/*
 * Starts bStats metrics when the config allows it and stops them again in shutdown. shutdown
 * clears the field, so a second call, or a call after start did nothing, has no effect.
 */
package tc.isd.services;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import tc.isd.libs.bstats.bukkit.Metrics;

public final class MetricsService {
    private final JavaPlugin plugin;
    private Metrics metrics;

    public MetricsService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start(FileConfiguration config) {
        // A null config, or bstats.enabled set to false, skips setup entirely. The setting
        // defaults to true.
        if (config == null || !config.getBoolean("bstats.enabled", true)) {
            return;
        }

        int pluginId = config.getInt("bstats.plugin-id", 0);
        // An id of 0 (the default) or a negative id leaves metrics off and logs a hint.
        if (pluginId <= 0) {
            plugin.getLogger().info("bStats listo pero desactivado: configura bstats.plugin-id cuando tengas el ID oficial.");
            return;
        }

        try {
            metrics = new Metrics(plugin, pluginId);
            plugin.getLogger().info("bStats activado.");
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("No se pudo iniciar bStats: " + ex.getMessage());
        }
    }

    public void shutdown() {
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }
}
