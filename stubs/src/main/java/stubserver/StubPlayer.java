// Stand-in for a connected player of the stand-in server: what it is sent (chat, action bar,
// sounds, tab-list name, menus) is kept and printed.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Nothing reaches a client here; what Bukkit would send to the player is only recorded and
 * printed.
 */
public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> granted = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private boolean op;
    private boolean online;
    private InventoryView openView;

    StubPlayer(StubServer server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Everything this player was sent, as printed: chat lines, "[actionbar] …", "[sound] …",
     * "[tablist] …".
     */
    public List<String> received() {
        return received;
    }

    /**
     * Grants the node, or denies it when it starts with "-".
     */
    void grant(String permission) {
        granted.put(permission.replaceFirst("^-", ""), !permission.startsWith("-"));
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            openView = null;
        }
    }

    private void show(String channel, String text) {
        received.add(channel.isEmpty() ? text : "[" + channel + "] " + text);
        server.print("[" + (channel.isEmpty() ? "" : channel + " ") + name + "] " + text);
    }

    @Override
    public void sendMessage(String message) {
        show("", message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPermission(String permission) {
        return granted.getOrDefault(permission, server.permissionDefault(permission, op));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        // A fixed spot with no world, whatever the player does; a Bukkit player reports where they
        // are and their world.
        return new Location(null, 0, 64, 0);
    }

    @Override
    public Location getEyeLocation() {
        return new Location(null, 0, 65.62, 0);
    }

    @Override
    public void setPlayerListName(String name) {
        show("tablist", name == null ? this.name : name);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound", sound.name());
    }

    /**
     * Does nothing here; Bukkit stops the sound for the player.
     */
    @Override
    public void stopSound(Sound sound) {
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StubPlayer player = this;
        // No InventoryOpenEvent is fired here, so a listener can neither see nor cancel the
        // opening as it can on Bukkit.
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return inventory;
            }

            @Override
            public HumanEntity getPlayer() {
                return player;
            }

            @Override
            public String getTitle() {
                return ((StubInventory) inventory).getTitle();
            }
        };
        show("menu", openView.getTitle());
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            // No InventoryCloseEvent is fired here, unlike Bukkit.
            openView = null;
            show("menu", "closed");
        }
    }

    @Override
    public PlayerSpigot spigot() {
        return new PlayerSpigot();
    }

    /**
     * Public, so that a plug-in can reach sendMessage through reflection.
     */
    public class PlayerSpigot extends Player.Spigot {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            show(position == ChatMessageType.ACTION_BAR ? "actionbar" : "", TextComponent.toPlainText(components));
        }
    }
}
