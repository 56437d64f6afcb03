// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
