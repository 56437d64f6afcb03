package tc.isd.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import tc.isd.TagCustom;

/**
 * Gives a joining player the stored tag: the LuckPerms prefix and the player list name.
 */
public class PlayerJoinListener implements Listener {

    private final TagCustom plugin;

    public PlayerJoinListener(TagCustom plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.applyTag(event.getPlayer());
    }
}
