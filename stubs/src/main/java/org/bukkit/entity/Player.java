// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity {
    boolean isOnline();

    void setPlayerListName(String name);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void stopSound(Sound sound);

    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
