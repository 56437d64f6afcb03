// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
