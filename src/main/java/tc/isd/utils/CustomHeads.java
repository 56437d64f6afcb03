package tc.isd.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import tc.isd.libs.xseries.XMaterial;
import tc.isd.services.TagProfileCache;
import tc.isd.services.TextFormatter;

/**
 * Utility class for creating custom head ItemStacks with predefined textures.
 */
public final class CustomHeads {

    /**
     * One formatter is shared by every head this class builds.
     */
    private static final TextFormatter FORMATTER = new TextFormatter(true);

    /**
     * Passed unchanged to TagProfileCache.applyTexture for each head.
     */
    private static final String CHECK_TEXTURE_URL = "http://textures.minecraft.net/texture/a79a5c95ee17abfef45c8dc224189964944d560f19a44f19f8a46aef3fee4756";
    private static final String CROSS_TEXTURE_URL = "http://textures.minecraft.net/texture/27548362a24c0fa8453e4d93e68c5969ddbde57bf6666c0319c1ed1e84d89065";
    private static final String ARROW_LEFT_TEXTURE_URL = "http://textures.minecraft.net/texture/76ebaa41d1d405eb6b60845b9ac724af70e85eac8a96a5544b9e23ad6c96c62";
    private static final String ARROW_RIGHT_TEXTURE_URL = "http://textures.minecraft.net/texture/8399e5da82ef7765fd5e472f3147ed118d981887730ea7bb80d7a1bed98d5ba";
    private static final String QUESTION_TEXTURE_URL = "http://textures.minecraft.net/texture/d5d20330da59c207d78352838e91a48ea1e42b45a9893226144b251fe9b9d535";

    private CustomHeads() {
        // Utility class
    }

    /**
     * Creates a check mark head item.
     *
     * @param displayName the display name for the item
     * @return the head ItemStack
     */
    public static ItemStack getCheckHead(String displayName) {
        return getHead(CHECK_TEXTURE_URL, displayName);
    }

    /**
     * Creates a cross mark head item.
     *
     * @param displayName the display name for the item
     * @return the head ItemStack
     */
    public static ItemStack getCrossHead(String displayName) {
        return getHead(CROSS_TEXTURE_URL, displayName);
    }

    /**
     * Creates a left arrow head item.
     *
     * @param displayName the display name for the item
     * @return the head ItemStack
     */
    public static ItemStack getArrowLeftHead(String displayName) {
        return getHead(ARROW_LEFT_TEXTURE_URL, displayName);
    }

    /**
     * Creates a right arrow head item.
     *
     * @param displayName the display name for the item
     * @return the head ItemStack
     */
    public static ItemStack getArrowRightHead(String displayName) {
        return getHead(ARROW_RIGHT_TEXTURE_URL, displayName);
    }

    /**
     * Creates a question mark head item.
     *
     * @param displayName the display name for the item
     * @return the head ItemStack
     */
    public static ItemStack getQuestionHead(String displayName) {
        return getHead(QUESTION_TEXTURE_URL, displayName);
    }

    public static ItemStack getPlayerHead(String playerName, String displayName) {
        ItemStack head = createHeadItem();
        ItemMeta meta = head.getItemMeta();

        // Same fallback rule as getHead: without SkullMeta, playerName and displayName are
        // ignored.
        if (!(meta instanceof SkullMeta)) {
            return head;
        }

        SkullMeta skullMeta = (SkullMeta) meta;
        TagProfileCache.applyOwner(skullMeta, playerName);
        skullMeta.setDisplayName(FORMATTER.color(displayName));
        // Writes the edited copy back; without this the owner and name would be lost.
        head.setItemMeta(skullMeta);
        return head;
    }

    /**
     * Creates a head item with a custom texture applied.
     *
     * @param textureUrl the texture URL
     * @param displayName the display name for the item
     * @return the head ItemStack
     */
    private static ItemStack getHead(String textureUrl, String displayName) {
        ItemStack head = createHeadItem();
        ItemMeta meta = head.getItemMeta();

        // On the stone fallback the meta is not SkullMeta, so the item is returned with no texture
        // and no display name.
        if (!(meta instanceof SkullMeta)) {
            return head;
        }

        SkullMeta skullMeta = (SkullMeta) meta;
        TagProfileCache.applyTexture(skullMeta, textureUrl);
        skullMeta.setDisplayName(FORMATTER.color(displayName));
        // Bukkit's getItemMeta hands out a copy, so the texture and name only reach the item once
        // the meta is set back.
        head.setItemMeta(skullMeta);
        return head;
    }

    /**
     * Creates a player head ItemStack with fallback to stone if not available.
     *
     * @return the base head ItemStack
     */
    public static ItemStack createHeadItem() {
        ItemStack head = XMaterial.PLAYER_HEAD.parseItem();
        // If PLAYER_HEAD cannot be resolved on this server version, stone is returned, so callers
        // must not assume the item carries SkullMeta.
        return head == null ? new ItemStack(Material.STONE) : head;
    }

    /**
     * Skin readiness is decided by TagProfileCache for the same name passed to getPlayerHead.
     */
    public static boolean isPlayerSkinReady(String playerName) {
        return TagProfileCache.isPlayerSkinReady(playerName);
    }
}
