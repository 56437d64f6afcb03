// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends LivingEntity {
    InventoryView openInventory(Inventory inventory);

    InventoryView getOpenInventory();

    void closeInventory();
}
