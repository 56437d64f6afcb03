// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
