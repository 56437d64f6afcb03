/*
 * Manages the global tag catalog through the tags command. With no arguments it opens the tag
 * selection GUI; otherwise it dispatches to help, create, delete or edit. Each subcommand checks
 * its own permission first, then the argument count, then calls the plugin. Edit resolves the id
 * and confirms the tag exists before choosing the skull, permission or slot handler. The
 * permission handler stores a rule at once and updates LuckPerms asynchronously, reporting the
 * result through plugin.runForPlayer. Tab completion follows the same argument positions and only
 * lists subcommands the player holds permissions for.
 */
package tc.isd.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import tc.isd.TagCustom;
import tc.isd.services.TagIds;

public class TagsCommand implements TabExecutor {

    /**
     * These are the field names offered by tab completion; editTag also accepts the alias "perm",
     * which is not listed.
     */
    private static final List<String> EDIT_FIELDS = Arrays.asList("skull", "permission", "slot");

    private final TagCustom plugin;

    public TagsCommand(TagCustom plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(prefixed(getMessage("only-player",  "&cSolo un jugador puede ejecutar este comando!")));
            return true;
        }

        // A bare "/tags" opens the GUI instead of showing help.
        if (args.length == 0) {
            return openGui(player);
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if ("help".equals(subcommand)) {
            return sendHelp(player);
        }
        if ("create".equals(subcommand)) {
            return createTag(player, args);
        }
        if ("delete".equals(subcommand)) {
            return deleteTag(player, args);
        }
        if ("edit".equals(subcommand)) {
            return editTag(player, args);
        }

        // Unknown subcommands get an explicit error.
        player.sendMessage(prefixed(getMessage("invalid-command",  "&cComando no reconocido. Usa /tags help para ayuda.")));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        // Subcommands are filtered by permission before prefix matching.
        if (args.length == 1) {
            return complete(args[0], getVisibleSubcommands(player));
        }

        // For delete and edit, the second word completes against getKnownTagIds.
        if (args.length == 2
                && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("edit"))) {
            return complete(args[1], plugin.getKnownTagIds());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
            return complete(args[2], EDIT_FIELDS);
        }

        // Only the permission field has a fixed value set to suggest.
        if (args.length == 4
                && args[0].equalsIgnoreCase("edit")
                && args[2].equalsIgnoreCase("permission")) {
            return complete(args[3], Arrays.asList("true", "false"));
        }

        return Collections.emptyList();
    }

    private boolean openGui(Player player) {
        if (!player.hasPermission("tagcustom.gui")) {
            player.sendMessage(prefixed(getMessage("no-permission-gui",  "&cNo tienes permiso para abrir el menu de seleccion de tags.")));
            return true;
        }

        plugin.getTagSelectionGui().open(player);
        return true;
    }

    private boolean sendHelp(Player player) {
        if (!player.hasPermission("tagcustom.help")) {
            player.sendMessage(prefixed(getMessage("no-permission",  "&cNo tienes permiso para ver la ayuda.")));
            return true;
        }

        for (String line : plugin.getMessagesConfig().getStringList("tags-help-commands")) {
            player.sendMessage(plugin.prefixed(line));
        }
        return true;
    }

    private boolean createTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.create")) {
            player.sendMessage(prefixed(getMessage("no-permission-create",  "&cNo tienes permiso para crear tags.")));
            return true;
        }

        // At least an id and one tag word are needed, e.g. "/tags create 5 &bVIP" gives ["create",
        // "5", "&bVIP"].
        if (args.length < 3) {
            player.sendMessage(prefixed(getMessage("tag-create-usage",  "&cUso correcto: /tags create <id numerico> <tag>")));
            return true;
        }

        String id = args[1].trim();
        // The trimmed id must pass TagIds.isNumeric before any tag text is examined.
        if (!TagIds.isNumeric(id)) {
            player.sendMessage(prefixed(getMessage("invalid-tag-id",  "&cEl ID del tag debe ser numerico. Ejemplo: 1")));
            return true;
        }

        // Everything from the third word onward becomes the tag, joined with single spaces,
        // trimmed and normalized.
        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim());
        if (!validateTag(player, tag)) {
            return true;
        }

        // A false result from addGlobalCustomTag is reported as the tag already existing.
        if (plugin.addGlobalCustomTag(id, tag)) {
            player.sendMessage(prefixed(getMessage("tag-created",  "&aTag &f%id% &acreado: &f%tag%")
                    .replace("%id%", id)
                    .replace("%tag%", tag)));
        } else {
            player.sendMessage(prefixed(getMessage("tag-exists",  "&cEse tag ya existe globalmente.")));
        }
        return true;
    }

    private boolean deleteTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.delete")) {
            player.sendMessage(prefixed(getMessage("no-permission-delete",  "&cNo tienes permiso para eliminar tags.")));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(prefixed(getMessage("tag-delete-usage",  "&cUso correcto: /tags delete <id>")));
            return true;
        }

        // The argument goes through generateTagId, and that derived id is both looked up for
        // deletion and shown in the success message.
        String id = plugin.generateTagId(args[1]);
        if (plugin.deleteTagById(id)) {
            player.sendMessage(prefixed(getMessage("tag-deleted",  "&aTag eliminado correctamente: &f%tag%").replace("%tag%", id)));
        } else {
            player.sendMessage(prefixed(getMessage("tag-not-found",  "&cNo se encontro un tag con ese ID.")));
        }
        return true;
    }

    private boolean editTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.edit")) {
            player.sendMessage(prefixed(getMessage("no-permission-edit",  "&cNo tienes permiso para editar tags.")));
            return true;
        }

        // Editing needs an id, a field and at least one value word.
        if (args.length < 4) {
            player.sendMessage(prefixed(getMessage("tag-edit-usage",  "&cUso correcto: /tags edit <id> <skull|permission|slot> <valor>")));
            return true;
        }

        // The id is resolved and checked for existence before the field is read, so an unknown id
        // is reported even when the field name is also wrong.
        String tagId = plugin.resolveTagId(args[1]);
        if (!plugin.tagExists(tagId)) {
            player.sendMessage(prefixed(getMessage("tag-not-found",  "&cNo se encontro un tag con ese ID.")));
            return true;
        }

        String field = args[2].toLowerCase(Locale.ROOT);
        // The value keeps its internal spaces, since all words after the field are joined.
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();
        if ("skull".equals(field)) {
            return editSkull(player, tagId, value);
        }
        // "perm" is accepted as a shorthand for "permission".
        if ("permission".equals(field) || "perm".equals(field)) {
            return editPermission(player, tagId, value);
        }
        if ("slot".equals(field)) {
            return editSlot(player, tagId, value);
        }

        // A field outside skull, permission and slot falls back to the usage message.
        player.sendMessage(prefixed(getMessage("tag-edit-usage",  "&cUso correcto: /tags edit <id> <skull|permission|slot> <valor>")));
        return true;
    }

    private boolean editSkull(Player player, String tagId, String playerName) {
        // The skull value is stored as typed, with no check here that the named player exists.
        plugin.setTagSkullPlayer(tagId, playerName);
        sendEditMessage(player, tagId, "skull", playerName);
        return true;
    }

    private boolean editPermission(Player player, String tagId, String permissionRule) {
        // Only "true" or "false", in any case, are accepted, and the <id> placeholder in the usage
        // text is filled with the resolved tag id.
        if (!permissionRule.equalsIgnoreCase("true") && !permissionRule.equalsIgnoreCase("false")) {
            player.sendMessage(prefixed(getMessage("tag-edit-permission-usage",  "&cUso correcto: /tags edit <id> permission <true|false>").replace("<id>", tagId)));
            return true;
        }

        // parseBoolean ignores case, so "TRUE" yields true.
        boolean enabled = Boolean.parseBoolean(permissionRule);
        String permission = plugin.getTagPermissionNode(tagId);
        // The "permission:" rule is written before LuckPerms answers and regardless of the chosen
        // value, so it stays even if the group update later fails.
        plugin.setTagPermissionRule(tagId, "permission:" + permission);

        // The command returns before the future completes. The callback is handed to
        // plugin.runForPlayer, which then reports success or substitutes errorMessage into the
        // failure text.
        plugin.setLuckPermsGroupTagPermission(tagId, enabled).thenAccept(result -> plugin.runForPlayer(player, () -> {
            if (result.success()) {
                sendEditMessage(player, tagId, "permission", enabled ? "true" : "false");
                return;
            }
            player.sendMessage(prefixed(getMessage("luckperms-update-failed",  "&cNo se pudo actualizar LuckPerms: &f%error%")
                    .replace("%error%", result.errorMessage())));
        }));
        return true;
    }

    private boolean editSlot(Player player, String tagId, String rawSlot) {
        try {
            // Non-numeric input such as "abc" or an empty value throws NumberFormatException and
            // gets the same invalid-slot message as a rejected number.
            int slot = Integer.parseInt(rawSlot);
            // setTagSlot decides which slots are allowed; a false result means nothing is
            // confirmed.
            if (!plugin.setTagSlot(tagId, slot)) {
                player.sendMessage(prefixed(getMessage("invalid-slot",  "&cEl slot debe estar entre 0 y 44.")));
                return true;
            }
            sendEditMessage(player, tagId, "slot", String.valueOf(slot));
        } catch (NumberFormatException ex) {
            player.sendMessage(prefixed(getMessage("invalid-slot",  "&cEl slot debe estar entre 0 y 44.")));
        }
        return true;
    }

    /**
     * The three placeholders are replaced in sequence on the message template.
     */
    private void sendEditMessage(Player player, String tagId, String field, String value) {
        player.sendMessage(prefixed(getMessage("tag-edited",  "&aTag &f%tag% &aeditado: &e%field% &7= &f%value%")
                .replace("%tag%", tagId)
                .replace("%field%", field)
                .replace("%value%", value)));
    }

    /**
     * Validation runs in the same order as the tag command's validateTag; only the fallback texts
     * differ.
     */
    private boolean validateTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(getMessage("invalid-empty-tag",  "&cTu tag no puede estar vacio ni contener solo colores o espacios.")));
            return false;
        }
        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(getMessage("invalid-length",  "&cEl tag no puede tener mas de 10 caracteres (sin color).")));
            return false;
        }
        if (plugin.containsForbiddenWords(tag)) {
            player.sendMessage(prefixed(getMessage("invalid-tag",  "&cEl tag contiene palabras no permitidas.")));
            return false;
        }
        return true;
    }

    private String prefixed(String message) {
        return plugin.prefixed(message);
    }

    private String getMessage(String key, String fallback) {
        return plugin.getMessage(key, fallback);
    }

    /**
     * Case-insensitive prefix filter that returns the options in their original casing and skips
     * nulls; an empty token returns every option.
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

    /**
     * Subcommands are listed in fixed order (help, create, delete, edit), each included only when
     * its matching permission is held.
     */
    private List<String> getVisibleSubcommands(Player player) {
        List<String> commands = new ArrayList<>();
        if (player.hasPermission("tagcustom.help")) {
            commands.add("help");
        }
        if (player.hasPermission("tagcustom.create")) {
            commands.add("create");
        }
        if (player.hasPermission("tagcustom.delete")) {
            commands.add("delete");
        }
        if (player.hasPermission("tagcustom.edit")) {
            commands.add("edit");
        }
        return commands;
    }
}
