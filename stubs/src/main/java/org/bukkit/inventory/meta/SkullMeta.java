// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
    String getOwner();

    boolean setOwner(String owner);
}
