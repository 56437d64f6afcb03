// Stand-in for a server's chest inventory and item metadata.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Items are kept in a plain array: setItem stores the given ItemStack itself, so getItem returns
 * that same object and later edits to it show in the menu, whereas a CraftBukkit inventory stores
 * a copy.
 */
public class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    StubInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * One line a filled slot: slot, material, display name and lore.
     */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                String owner = meta instanceof SkullMeta skull && skull.getOwner() != null ? " skull=" + skull.getOwner() : "";
                lines.add(slot + " " + item.getType() + owner + " \"" + meta.getDisplayName() + "\""
                        + (meta.getLore() == null ? "" : " " + meta.getLore()));
            }
        }
        return lines;
    }

    static class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName == null ? "" : displayName;
        }

        @Override
        public void setDisplayName(String name) {
            this.displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.setLore(lore);
                return copy;
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    static class Skull extends Meta implements SkullMeta {
        private String owner;

        @Override
        public String getOwner() {
            return owner;
        }

        @Override
        public boolean setOwner(String owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }
}
