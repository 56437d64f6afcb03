// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Bukkit returns false for meta that does not suit the material; this stub accepts any
        // meta.
        return true;
    }
}
