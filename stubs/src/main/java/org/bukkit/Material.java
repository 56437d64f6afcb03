// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public enum Material {
    AIR,
    STONE,
    GLASS,
    BARRIER,
    PLAYER_HEAD,
    GRAY_STAINED_GLASS_PANE;

    // Read by XSeries through reflection.
    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }

    public short getMaxDurability() {
        return 0;
    }
}
