/*
 * Handles the player-only tag command by routing the first argument to help, reload or clear. Any
 * other input is treated as a tag to set, either on the sender or, when the first of several words
 * names an online player, on that player. Setting a tag follows a fixed chain: permission checks,
 * then joining the words, then normalization, validation and a cooldown check. Only then is the
 * change applied and both parties notified. Tab completion offers the keywords, plus online names
 * and the sender's available tags for holders of tagcustom.set.others. Every message comes from
 * plugin.getMessage with a built-in fallback and is prefixed before sending.
 */
package tc.isd.commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import tc.isd.TagCustom;

public class MainCommand implements TabExecutor {

    /**
     * These keywords are offered by tab completion, and onCommand checks them before names and
     * tags, so a tag that is exactly "reload" or "none" cannot be set here.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("help", "reload", "none");

    private final TagCustom plugin;

    public MainCommand(TagCustom plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused before any parsing; returning true keeps Bukkit from
        // printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(prefixed(plugin.getMessage("only-player",  "&cSolo los jugadores pueden ejecutar este comando.")));
            return true;
        }

        // An empty argument list falls back to help, and "help" is matched case-insensitively.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            return sendHelp(player);
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if ("reload".equals(subcommand)) {
            return reload(player);
        }
        if ("none".equals(subcommand)) {
            return clearTag(player);
        }

        // Any first word that is not a keyword, including a player name, is handed to changeTag.
        return changeTag(player, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        // Online player names are only suggested to senders who may set other players' tags.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>(SUBCOMMANDS);
            if (player.hasPermission("tagcustom.set.others")) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    suggestions.add(online.getName());
                }
            }
            return complete(args[0], suggestions);
        }

        // Tags are suggested for the second word only when the first word exactly names an online
        // player, and they come from getAvailableTags for the sender rather than the target.
        if (args.length == 2
                && player.hasPermission("tagcustom.set.others")
                && Bukkit.getPlayerExact(args[0]) != null) {
            return complete(args[1], plugin.getAvailableTags(player));
        }

        return Collections.emptyList();
    }

    private boolean sendHelp(Player player) {
        if (!player.hasPermission("tagcustom.help")) {
            player.sendMessage(prefixed(plugin.getMessage("no-permission",  "&cNo tienes permiso para usar este comando.")));
            return true;
        }

        for (String line : plugin.getMessagesConfig().getStringList("help-commands")) {
            player.sendMessage(plugin.prefixed(line));
        }
        return true;
    }

    private boolean reload(Player player) {
        if (!player.hasPermission("tagcustom.reload")) {
            player.sendMessage(prefixed(plugin.getMessage("no-permission",  "&cNo tienes permiso para usar este comando.")));
            return true;
        }

        plugin.reloadPluginFiles();
        player.sendMessage(prefixed(plugin.getMessage("reload-success",  "&aConfiguracion recargada correctamente.")));
        return true;
    }

    private boolean clearTag(Player player) {
        if (!player.hasPermission("tagcustom.none")) {
            player.sendMessage(prefixed(plugin.getMessage("no-permission",  "&cNo tienes permiso para usar este comando.")));
            return true;
        }

        plugin.clearPlayerTag(player);
        player.sendMessage(prefixed(plugin.getMessage("tag-removed",  "&aTu tag ha sido eliminado.")));
        player.sendMessage(plugin.color(plugin.getMessage("tag-removed-cooldown",  "&7El cooldown sigue activo, no podras ponerte otro tag hasta que termine.")));
        return true;
    }

    private boolean changeTag(Player player, String[] args) {
        // By default the sender is the target and the tag begins at the first argument.
        Player targetPlayer = player;
        int tagStartIndex = 0;

        // A name is only considered when more words follow it, so "/tag Steve" sets the sender's
        // tag to "Steve", while "/tag Steve &aPro" targets Steve with tag "&aPro".
        if (args.length > 1) {
            Player possibleTarget = Bukkit.getPlayerExact(args[0]);
            if (possibleTarget != null && possibleTarget.isOnline()) {
                // A first word that matches an online player is never reused as part of the tag;
                // without the permission the whole command is refused.
                if (!player.hasPermission("tagcustom.set.others")) {
                    player.sendMessage(prefixed(plugin.getMessage("no-permission",  "&cNo tienes permiso para usar este comando.")));
                    return true;
                }
                targetPlayer = possibleTarget;
                tagStartIndex = 1;
            }
        }

        // tagcustom.tag is only required for changing your own tag; changing someone else's relies
        // on tagcustom.set.others alone.
        if (targetPlayer.equals(player) && !player.hasPermission("tagcustom.tag")) {
            player.sendMessage(prefixed(plugin.getMessage("no-permission-set",  "&cNo tienes permiso para cambiar tags.")));
            return true;
        }

        if (args.length <= tagStartIndex) {
            player.sendMessage(prefixed(plugin.getMessage("usage",  "&cUso correcto: /tag [jugador] <tag>")));
            return true;
        }

        // The remaining words are joined with single spaces before trimming and normalizing, e.g.
        // ["Steve", "&aPro", "Gamer"] with start 1 gives "&aPro Gamer".
        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, tagStartIndex, args.length)).trim());
        if (!validateTag(player, tag)) {
            return true;
        }

        // The bypass permission is read from the sender, but the cooldown is looked up for the
        // target's UUID.
        boolean bypassCooldown = player.hasPermission("tagcustom.bypass.cooldown");
        if (!bypassCooldown) {
            Duration remaining = plugin.getCooldownRemaining(targetPlayer.getUniqueId());
            if (!remaining.isZero()) {
                player.sendMessage(prefixed(plugin.formatCooldownMessage(remaining)));
                return true;
            }
        }

        // The final flag is false when the sender bypasses the cooldown, and true otherwise.
        plugin.changePlayerTag(targetPlayer, tag, true, !bypassCooldown);
        notifyTagChanged(player, targetPlayer, tag);
        return true;
    }

    /**
     * The checks run in order (empty or color-only, then length, then forbidden words), and the
     * first failure sends its message and returns false.
     */
    private boolean validateTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(plugin.getMessage("invalid-empty-tag",  "&cTu tag no puede estar vacio ni contener solo colores o espacios.")));
            return false;
        }
        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(plugin.getMessage("invalid-length",  "&cTu tag no puede tener mas de 10 caracteres (sin incluir colores).")));
            return false;
        }
        if (plugin.containsForbiddenWords(tag)) {
            player.sendMessage(prefixed(plugin.getMessage("invalid-tag",  "&cTu tag contiene caracteres o palabras no permitidas.")));
            return false;
        }
        return true;
    }

    private void notifyTagChanged(Player sender, Player targetPlayer, String tag) {
        // The self-change message is built once and goes to the sender for their own tag, or to
        // the target when someone else changed it.
        String changedMessage = plugin.getMessage("tag-changed",  "&aTag cambiado correctamente a: &f%tag%&a!").replace("%tag%", tag);
        if (targetPlayer.equals(sender)) {
            sender.sendMessage(prefixed(changedMessage));
            return;
        }

        sender.sendMessage(prefixed(plugin.getMessage("tag-changed-other",  "&aHas cambiado el tag de %player% a: &f%tag%&a!")
                .replace("%player%", targetPlayer.getName())
                .replace("%tag%", tag)));
        targetPlayer.sendMessage(prefixed(changedMessage));
    }

    private String prefixed(String message) {
        return plugin.prefixed(message);
    }

    /**
     * Case-insensitive prefix filter that keeps the options' original casing and skips null
     * entries; an empty token matches everything, and "Re" matches "reload".
     */
    private List<String> complete(String token, Iterable<String> options) {
        String normalizedToken = token.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(normalizedToken)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
