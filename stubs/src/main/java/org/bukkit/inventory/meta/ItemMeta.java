// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    List<String> getLore();

    void setLore(List<String> lore);

    ItemMeta clone();
}
