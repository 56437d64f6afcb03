// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();
}
