// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
