/*
 * Builds a six-row chest menu that lists the tags a player can see, spread over pages, and handles
 * clicks in it to change page, close, or apply or remove a tag. open gets per-player tag views,
 * which are cached, and places tags that have a configured slot on the first page. It fills the
 * remaining first-page slots with the other tags in list order and continues them on later pages.
 * Each menu carries a TagInventoryHolder that records which slot shows which tag and which page is
 * shown. onInventoryClick recognises the menu by that holder and reads it back, then selectTag
 * checks permission, validity and cooldown before the plugin changes the tag.
 */
package tc.isd.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import tc.isd.TagCustom;
import tc.isd.libs.xseries.XMaterial;
import tc.isd.utils.CustomHeads;

public class TagSelectionGui implements Listener {

    /**
     * Slots 0-44 (the top five rows) hold tags, and the bottom row holds navigation: 45 is its
     * left end, 49 its middle and 53 its right end.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int TAGS_PER_PAGE = 45;
    private static final int PREVIOUS_PAGE_SLOT = 45;
    private static final int CLOSE_SLOT = 49;
    private static final int NEXT_PAGE_SLOT = 53;
    private static final String TITLE = "<gradient:#3cff89:#38bdf8><bold>Selecciona tu Tag</bold></gradient>";

    private final TagCustom plugin;
    private final String title;
    /**
     * One-entry cache shared by all players: the views are reused only while the same player opens
     * the menu, the plugin's tag cache version is unchanged and their selected tag id is the same,
     * so another player opening the menu rebuilds it.
     */
    private List<TagView> cachedTags = new ArrayList<>();
    private long cachedTagVersion = -1L;
    private UUID cachedPlayerId;
    private String cachedSelectedTagId = "";

    public TagSelectionGui(TagCustom plugin) {
        this.plugin = plugin;
        this.title = plugin.color(TITLE);
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * Out-of-range pages are clamped, for example a request for page 5 when there are 3 pages
     * shows page 2, and a negative request shows page 0.
     */
    private void open(Player player, int requestedPage) {
        List<TagView> tags = getTagViews(player);
        Map<Integer, TagView> pinnedTags = getPinnedTags(tags);
        Set<String> pinnedIds = new HashSet<>();
        for (TagView tag : pinnedTags.values()) {
            pinnedIds.add(tag.tagId());
        }

        List<TagView> unpinnedTags = new ArrayList<>();
        for (TagView tag : tags) {
            if (!pinnedIds.contains(tag.tagId())) {
                unpinnedTags.add(tag);
            }
        }

        // Worked example: with 3 pinned and 100 unpinned tags, page 0 has 42 free slots, the total
        // is 103, and there are ceil(103/45) = 3 pages; page 1 shows unpinned indices 42-86 and
        // page 2 shows indices 87-99.
        int firstPageFreeSlots = TAGS_PER_PAGE - pinnedTags.size();
        int totalDisplayItems = pinnedTags.size() + unpinnedTags.size();
        int totalPages = Math.max(1, (int) Math.ceil(totalDisplayItems / (double) TAGS_PER_PAGE));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Map<Integer, String> displayedTags = new HashMap<>();
        // The holder keeps this same map instance, so the entries setTagItem adds below are what
        // the click handler later reads.
        TagInventoryHolder holder = new TagInventoryHolder(displayedTags, page);
        holder.setTotalPages(totalPages);
        Inventory gui = Bukkit.createInventory(holder, INVENTORY_SIZE, title);
        // The inventory can only be created once the holder exists, so the holder gets its
        // inventory reference afterwards.
        holder.setInventory(gui);

        // Pinned tags go in first, so the fill loop's null check skips their slots and the
        // unpinned tags flow around them in list order.
        if (page == 0) {
            for (Map.Entry<Integer, TagView> entry : pinnedTags.entrySet()) {
                setTagItem(gui, displayedTags, entry.getKey(), entry.getValue());
            }

            int amountToPlace = Math.min(firstPageFreeSlots, unpinnedTags.size());
            int unpinnedIndex = 0;
            for (int slot = 0; slot < TAGS_PER_PAGE && unpinnedIndex < amountToPlace; slot++) {
                if (gui.getItem(slot) == null) {
                    setTagItem(gui, displayedTags, slot, unpinnedTags.get(unpinnedIndex++));
                }
            }
        } else {
            // Later pages start after the unpinned tags used on page 0, which is why the offset
            // begins at firstPageFreeSlots rather than at a multiple of 45.
            int start = firstPageFreeSlots + ((page - 1) * TAGS_PER_PAGE);
            int end = Math.min(start + TAGS_PER_PAGE, unpinnedTags.size());
            int slot = 0;
            for (int index = start; index < end && slot < TAGS_PER_PAGE; index++, slot++) {
                setTagItem(gui, displayedTags, slot, unpinnedTags.get(index));
            }
        }

        // The arrow is shown only when an earlier page exists; otherwise a gray pane sits there,
        // and the click handler's page check makes it do nothing.
        gui.setItem(PREVIOUS_PAGE_SLOT, page > 0
                ? CustomHeads.getArrowLeftHead("&b&lPagina anterior")
                : createDisabledItem("<#4b5563>Pagina anterior"));
        gui.setItem(CLOSE_SLOT, createNavItem("<#ff5f6d><bold>Cerrar menu</bold>", Material.BARRIER));
        gui.setItem(NEXT_PAGE_SLOT, page + 1 < totalPages
                ? CustomHeads.getArrowRightHead("&b&lPagina siguiente")
                : createDisabledItem("<#4b5563>Pagina siguiente"));

        player.openInventory(gui);
        // This plays on every open, including page changes, because paging reopens the menu.
        plugin.playSound(player, "ENTITY_CHICKEN_EGG");
    }

    /**
     * Reacts only to clicks while the top inventory belongs to this menu, identified by its holder
     * type rather than by the title.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof TagInventoryHolder)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        TagInventoryHolder holder = (TagInventoryHolder) event.getView().getTopInventory().getHolder();
        // The click is cancelled before the clicked-inventory check, so clicks in the player's own
        // inventory while the menu is open are also blocked and no items can be moved in or out.
        event.setCancelled(true);

        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        // Clicks on empty slots, and on items without meta, are ignored.
        if (clicked == null || !clicked.hasItemMeta()) {
            return;
        }

        int slot = event.getSlot();
        int totalPages = holder.totalPages();
        if (slot == PREVIOUS_PAGE_SLOT && holder.page() > 0) {
            open(player, holder.page() - 1);
            return;
        }
        if (slot == NEXT_PAGE_SLOT && holder.page() + 1 < totalPages) {
            open(player, holder.page() + 1);
            return;
        }
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        // Disabled panes at slots 45 and 53 fall through the navigation checks and stop here.
        if (slot < 0 || slot >= TAGS_PER_PAGE) {
            return;
        }

        // The map holds the raw tag text for this page only, which selectTag normalises before
        // use.
        String tag = holder.displayedTags().get(slot);
        if (tag == null) {
            return;
        }
        selectTag(player, tag);
    }

    /**
     * The checks run in this order: permission, then validity, length and forbidden words, then
     * cooldown. Only then does it remove the current tag or change to the new one, so removing a
     * tag is also blocked while a cooldown is running.
     */
    private void selectTag(Player player, String selectedTag) {
        String tag = plugin.normalizeTag(selectedTag);
        String tagId = plugin.generateTagId(tag);
        if (!plugin.canUseTag(player, tagId)) {
            player.sendMessage(plugin.prefixed(plugin.getMessage("no-permission-tag", "&cNo tenes permiso para usar este tag.")));
            return;
        }
        if (!plugin.isValidTag(tag) || !plugin.isValidLength(tag) || plugin.containsForbiddenWords(tag)) {
            player.sendMessage(plugin.prefixed(plugin.getMessage("invalid-selected-tag", "&cEl tag seleccionado ya no es valido.")));
            return;
        }

        // Players with the bypass permission skip the cooldown check, and the same flag, negated,
        // is passed as the last argument to changePlayerTag.
        boolean bypassCooldown = player.hasPermission("tagcustom.bypass.cooldown");
        if (!bypassCooldown) {
            Duration remaining = plugin.getCooldownRemaining(player.getUniqueId());
            // A zero duration means no cooldown is pending.
            if (!remaining.isZero()) {
                player.sendMessage(plugin.prefixed(plugin.formatCooldownMessage(remaining)));
                return;
            }
        }

        // Selecting the tag already in use removes it
        String currentTagId = plugin.generateTagId(plugin.getPlayerTag(player.getUniqueId()));
        // Ids are compared case-insensitively, so clicking the tag already in use removes it
        // instead of setting it again.
        if (currentTagId.equalsIgnoreCase(tagId)) {
            plugin.clearPlayerTag(player);
            plugin.sendActionBar(player, plugin.getMessage("tag-removed", "&aTu tag ha sido eliminado."));
            player.sendMessage(plugin.prefixed(plugin.getMessage("tag-removed", "&aTu tag ha sido eliminado.")));
            player.closeInventory();
            return;
        }

        plugin.changePlayerTag(player, tag, true, !bypassCooldown);
        plugin.sendActionBar(
            player,
            plugin.getMessage("tag-selected-actionbar", "&aHas seleccionado el tag: &f%tag%").replace("%tag%", tag.trim())
        );
        // Every %tag% in the message is replaced with the trimmed tag text.
        player.sendMessage(plugin.prefixed(plugin.getMessage("tag-changed", "&aTu tag ha sido cambiado a: &f%tag%").replace("%tag%", tag.trim())));
        player.closeInventory();
    }

    /**
     * If the material gives no meta, the item is returned without a display name.
     */
    private ItemStack createNavItem(String name, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.color(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createDisabledItem(String name) {
        ItemStack item = createGrayPane();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.color(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * parseItem can return null when the material does not exist on the server, so plain glass is
     * used instead.
     */
    private ItemStack createGrayPane() {
        ItemStack pane = XMaterial.GRAY_STAINED_GLASS_PANE.parseItem();
        return pane == null ? new ItemStack(Material.GLASS) : pane;
    }

    /**
     * Keeps the inventory item and the slot-to-tag map in step. The map stores the display tag
     * rather than its id.
     */
    private void setTagItem(Inventory gui, Map<Integer, String> displayedTags, int slot, TagView tag) {
        gui.setItem(slot, createTagItem(tag.tag(), tag.tagId(), tag.hasPermission(), tag.selected()));
        displayedTags.put(slot, tag.tag());
    }

    /**
     * The TreeMap orders pinned tags by slot. The first tag in list order claims a slot, and a
     * later tag with the same slot, or a repeat of an id already pinned, stays unpinned. For
     * example, A (slot 3), B (slot 3) and C (slot -1) pin only A, at slot 3.
     */
    private Map<Integer, TagView> getPinnedTags(List<TagView> tags) {
        Map<Integer, TagView> pinnedTags = new TreeMap<>();
        Set<String> usedTagIds = new HashSet<>();
        for (TagView tag : tags) {
            int slot = tag.slot();
            if (slot >= 0 && slot < TAGS_PER_PAGE && !pinnedTags.containsKey(slot) && !usedTagIds.contains(tag.tagId())) {
                pinnedTags.put(slot, tag);
                usedTagIds.add(tag.tagId());
            }
        }
        return pinnedTags;
    }

    /**
     * The selected id is worked out before the cache check because it is part of the cache key,
     * and a changed selection rebuilds the views.
     */
    private List<TagView> getTagViews(Player player) {
        String selectedTagId = plugin.generateTagId(plugin.getPlayerTag(player.getUniqueId()));
        long version = plugin.getTagCacheVersion();
        if (cachedPlayerId != null
                && cachedPlayerId.equals(player.getUniqueId())
                && cachedTagVersion == version
                && cachedSelectedTagId.equals(selectedTagId)) {
            return cachedTags;
        }

        List<TagView> views = new ArrayList<>();
        for (String tag : plugin.getAvailableTags(player)) {
            String tagId = plugin.generateTagId(tag);
            views.add(new TagView(
                tag,
                tagId,
                plugin.canUseTag(player, tagId),
                selectedTagId.equalsIgnoreCase(tagId),
                plugin.getTagSlot(tagId)
            ));
        }

        cachedPlayerId = player.getUniqueId();
        cachedTagVersion = version;
        cachedSelectedTagId = selectedTagId;
        // The returned list is the cached object itself, and open only reads it.
        cachedTags = new ArrayList<>(views);
        return cachedTags;
    }

    /**
     * A configured skull player name decides the head first; without one, permitted tags get a
     * check head and locked tags a question head. If the head's meta is not a SkullMeta, it is
     * returned without the name or lore.
     */
    private ItemStack createTagItem(String tag, String tagId, boolean hasPermission, boolean selected) {
        String skullPlayer = plugin.getTagSkullPlayer(tagId);
        ItemStack head = skullPlayer != null && !skullPlayer.trim().isEmpty()
            ? CustomHeads.getPlayerHead(skullPlayer, tag)
            : (hasPermission ? CustomHeads.getCheckHead(tag) : CustomHeads.getQuestionHead(tag));
        ItemMeta itemMeta = head.getItemMeta();
        if (!(itemMeta instanceof SkullMeta)) {
            return head;
        }

        SkullMeta meta = (SkullMeta) itemMeta;
        meta.setDisplayName(plugin.color(tag));

        List<String> lore = new ArrayList<>();
        if (selected) {
            lore.add(plugin.color("<#ffb86c>Click para quitarte este tag"));
        } else if (hasPermission) {
            lore.add(plugin.color("<#9ca3af>Click para usar este tag"));
        } else {
            lore.add(plugin.color("<#ff5f6d>Este tag esta bloqueado"));
        }
        // A skull whose player skin has not loaded yet gets a note asking the player to reopen the
        // menu.
        if (skullPlayer != null && !skullPlayer.trim().isEmpty() && !CustomHeads.isPlayerSkinReady(skullPlayer)) {
            lore.add(plugin.color("<#ffb86c>Skin cargando, reabri /tags"));
        }
        lore.add(plugin.color("<#4b5563>ID: " + tagId));
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Per-menu state attached to each opened inventory; a new holder is created on every open,
     * including page changes.
     */
    private static final class TagInventoryHolder implements InventoryHolder {

        private final Map<Integer, String> displayedTags;
        private final int page;
        /**
         * Defaults to 1 and is set by open right after construction.
         */
        private int totalPages = 1;
        private Inventory inventory;

        private TagInventoryHolder(Map<Integer, String> displayedTags, int page) {
            this.displayedTags = displayedTags;
            this.page = page;
        }

        private Map<Integer, String> displayedTags() {
            return displayedTags;
        }

        private int page() {
            return page;
        }

        private int totalPages() {
            return totalPages;
        }

        private void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * Snapshot of one tag for one player when the views were built: slot is the configured pinned
     * slot, and selected reflects the tag the player had at that time.
     */
    private static final class TagView {
        private final String tag;
        private final String tagId;
        private final boolean hasPermission;
        private final boolean selected;
        private final int slot;

        private TagView(String tag, String tagId, boolean hasPermission, boolean selected, int slot) {
            this.tag = tag;
            this.tagId = tagId;
            this.hasPermission = hasPermission;
            this.selected = selected;
            this.slot = slot;
        }

        private String tag() {
            return tag;
        }

        private String tagId() {
            return tagId;
        }

        private boolean hasPermission() {
            return hasPermission;
        }

        private boolean selected() {
            return selected;
        }

        private int slot() {
            return slot;
        }
    }
}
