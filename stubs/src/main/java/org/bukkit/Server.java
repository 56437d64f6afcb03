// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    int broadcastMessage(String message);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    ItemFactory getItemFactory();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    PluginCommand getPluginCommand(String name);
}
