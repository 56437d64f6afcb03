// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
    private final Player player;
    private String joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        this.player = playerJoined;
        this.joinMessage = joinMessage;
    }

    public final Player getPlayer() {
        return player;
    }

    public String getJoinMessage() {
        return joinMessage;
    }

    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage;
    }
}
