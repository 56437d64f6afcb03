// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
