// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    ENTITY_CHICKEN_EGG,
    UI_BUTTON_CLICK,
    BLOCK_NOTE_BLOCK_PLING
}
