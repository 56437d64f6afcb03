// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);
}
