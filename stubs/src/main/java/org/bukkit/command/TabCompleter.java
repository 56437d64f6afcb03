// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
