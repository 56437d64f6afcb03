// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
