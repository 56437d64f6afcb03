/*
 * Checks the rules behind the commands with one scenario each, using the ServerTest helpers, plus
 * a direct TextFormatter test that needs no server. The cooldown test moves stored cooldown times
 * back through setCooldown or writes a bad value into the loaded data. The permission test sets
 * tag rules through the API, and the menu test adds fifty global tags so the menu reaches a second
 * page.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;
import tc.isd.services.TagService;
import tc.isd.services.TextFormatter;

/**
 * The rules the jobs rest on: validation, cooldown, tag permissions, menu pages, deletion,
 * upgrades, colours and a missing LuckPerms.
 */
class RulesTest extends ServerTest {
    /**
     * Prefix of the success reply; each check appends the stripped tag and the closing exclamation
     * mark.
     */
    private static final String CHANGED = "[TagCustom] Tag cambiado correctamente a: ";

    @Test
    void validationChecksEmptyThenLengthThenForbiddenWords() throws Exception {
        start();
        StubPlayer steve = join("Steve", true);
        // Each failing tag trips one check: colour codes alone count as empty, ADMINISTRAD has
        // eleven letters, and the last fails the word check in mixed case.
        assertEquals(List.of(
                "[TagCustom] Tu tag no puede estar vacio ni contener solo colores o espacios.",
                "[TagCustom] Tu tag no puede tener mas de 10 caracteres (sin incluir colores).",
                "[TagCustom] Tu tag contiene caracteres o palabras no permitidas."),
                said(steve, "Steve: /tag &c&l", "Steve: /tag ADMINISTRAD", "Steve: /tag &aAdMiN"));
        // Ten letters are still allowed, and angle-bracket text that is not a known tag is kept as
        // written.
        assertEquals(CHANGED + "ABCDEFGHIJ !", last(steve, "Steve: /tag &aABCDEFGHIJ"));
        assertEquals(CHANGED + "<tag> !", last(steve, "Steve: /tag <tag>"));
    }

    @Test
    void cooldownCountsDaysAndHoursAndCanBeBypassedOrTurnedOff() throws Exception {
        start("config.yml", "cooldown-days: 2\n");
        StubPlayer steve = join("Steve", false);
        // Ten hours into a two-day cooldown leaves just under 38 hours, which shows as 1 day and
        // 13 hours because the remainder is cut to whole hours.
        plugin.setCooldown(steve.getUniqueId(), LocalDateTime.now().minusHours(10));
        assertEquals("[TagCustom] ¡Debes esperar 1 día(s) y 13 hora(s) para cambiar tu tag nuevamente!",
                last(steve, "Steve: /tag Uno"));

        // An unparsable stored cooldown is logged as a warning and does not block the change.
        plugin.getPlayerTagsConfig().set("cooldowns." + steve.getUniqueId(), "ayer");
        assertEquals(CHANGED + "Uno !", last(steve, "Steve: /tag Uno"));
        assertTrue(server.output().contains("[TagCustom] WARNING: Cooldown inválido para " + steve.getUniqueId() + ": ayer"));

        StubPlayer alex = join("Alex", true);
        // An operator changes tags despite a cooldown that has just started.
        plugin.setCooldown(alex.getUniqueId(), LocalDateTime.now());
        assertEquals(CHANGED + "Dos !", last(alex, "Alex: /tag Dos"));

        // After each reload, the cooldown from the Uno change is checked under the new file; with
        // cooldown-days 0 the check is off even though cooldown-time is set.
        write("config.yml", "cooldown-time: 129600000\n");
        assertTrue(last(steve, "Alex: /tag reload", "Steve: /tag Tres").startsWith("[TagCustom] ¡Debes esperar 1 día(s) y 23 hora(s)"));
        write("config.yml", "cooldown-days: 0\ncooldown-time: 129600000\n");
        assertEquals(CHANGED + "Tres !", last(steve, "Alex: /tag reload", "Steve: /tag Tres"));
    }

    @Test
    void tagPermissionRules() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        // Each pair is a permission rule and whether a player without extra permissions may use
        // the tag. none, * and an empty rule leave the tag open, while perm:, PERMISSION: with a
        // space, or a bare node require that node.
        String[][] rules = {{"none", "true"}, {"*", "true"}, {"", "true"}, {"perm:a.node", "false"},
            {"PERMISSION: b.node", "false"}, {"c.node", "false"}};
        for (String[] rule : rules) {
            plugin.setTagPermissionRule("vip", rule[0]);
            assertEquals(Boolean.parseBoolean(rule[1]), plugin.canUseTag(steve, "vip"), rule[0]);
        }
        server.run("perm Steve a.node");
        server.run("perm Steve b.node");
        server.run("perm Steve c.node");
        // Once the player holds the three nodes, each rule form lets the tag through.
        for (String rule : List.of("perm:a.node", "PERMISSION: b.node", "c.node")) {
            plugin.setTagPermissionRule("vip", rule);
            assertTrue(plugin.canUseTag(steve, "vip"), rule);
        }
        assertFalse(plugin.canUseTag(steve, "pro"));
        // The tagcustom.* wildcard grants the pro tag.
        server.run("perm Steve tagcustom.*");
        assertTrue(plugin.canUseTag(steve, "pro"));
    }

    @Test
    void menuPinsTagsAndPagesPast45() throws Exception {
        start();
        StubPlayer alex = join("Alex", true);
        for (int i = 1; i <= 50; i++) {
            plugin.addGlobalCustomTag(String.valueOf(i), "T" + i);
        }
        // Tag 50 is pinned to slot 5, and the others fill the free slots in order.
        plugin.setTagSlot("50", 5);
        server.run("Alex: /tags");
        List<String> page = menu(alex);
        // The 48 entries are the 45 tag slots plus previous, close and next. Slots 0 to 44 hold
        // the pinned T50 and 44 others: the three predefined tags and T1 to T41.
        assertEquals(48, page.size());
        assertEquals("5 PLAYER_HEAD \"T50 \" [Click para usar este tag, ID: 50]", page.get(5));
        assertEquals("44 PLAYER_HEAD \"T41 \" [Click para usar este tag, ID: 41]", page.get(44));
        // The next control is a head while a further page exists.
        assertEquals("53 PLAYER_HEAD \"Pagina siguiente\"", page.get(47));

        server.run("click Alex 53");
        page = menu(alex);
        // Page two holds T42 to T49 in slots 0 to 7; the previous control is now a head and next
        // is a glass pane.
        assertEquals(List.of("0 PLAYER_HEAD \"T42 \" [Click para usar este tag, ID: 42]",
                "7 PLAYER_HEAD \"T49 \" [Click para usar este tag, ID: 49]",
                "45 PLAYER_HEAD \"Pagina anterior\"", "53 GRAY_STAINED_GLASS_PANE \"Pagina siguiente\""),
                List.of(page.get(0), page.get(7), page.get(8), page.get(10)));
        server.run("click Alex 45");
        assertEquals(48, menu(alex).size());
    }

    @Test
    void deleteHidesPredefinedAndRemovesCustomAndSelectedTags() throws Exception {
        start();
        StubPlayer alex = join("Alex", true);
        StubPlayer steve = join("Steve", false);
        server.run("Steve: /tag &6VIP");
        plugin.addCustomTag(steve.getUniqueId(), "&dMia");
        // Deleting the predefined vip tag hides it through hidden-predefined-tags and clears it
        // from the player who had it selected.
        assertEquals(List.of("[tablist] Steve"), said(steve, "Alex: /tags delete vip"));
        assertEquals("", tagOf(steve));
        assertEquals(List.of("vip"), yaml("data.yml").getStringList("hidden-predefined-tags"));
        assertFalse(plugin.getAvailableTags(steve).contains("&6VIP &f"));

        // Deleting a player's custom tag by id empties that player's list, and a second delete
        // finds nothing.
        server.run("Alex: /tags delete mia");
        assertEquals(List.of(), yaml("data.yml").getStringList("custom-tags." + steve.getUniqueId()));
        assertEquals("[TagCustom] No se encontro un tag con ese ID.", last(alex, "Alex: /tags delete mia"));
    }

    @Test
    void upgradesKeepEarlierBackups() throws Exception {
        // Backups from an earlier upgrade already exist, so the new ones get -2 and the earlier
        // ones are left intact.
        write("data-old.yml", "earlier: true\n");
        write("messages-old.yml", "earlier: true\n");
        // Data and messages files without version keys are upgraded, with copies written to the
        // backups first.
        start("data.yml", "player-tags:\n  abc: x\n", "messages.yml", "prefix: \"OLD \"\n");
        assertEquals("x", yaml("data-old-2.yml").getString("player-tags.abc"));
        assertEquals("OLD ", yaml("messages-old-2.yml").getString("prefix"));
        assertTrue(yaml("data-old.yml").getBoolean("earlier") && yaml("messages-old.yml").getBoolean("earlier"));
    }

    @Test
    void textFormatterColoursGradientsAndStrips() {
        TextFormatter hex = new TextFormatter(true);
        TextFormatter legacy = new TextFormatter(false);
        // &F is lowercased and the hex tag gives the §x form; the legacy formatter maps #ffaa00 to
        // its exact palette match, §6.
        assertEquals("§6VIP §f", hex.color("&6VIP &F"));
        assertEquals("§x§f§f§a§a§0§0Oro§r §7x", hex.color("<#FFAA00>Oro</#ffaa00> &7x"));
        assertEquals("§6Oro§r", legacy.color("<#ffaa00>Oro</#ffaa00>"));
        // Over abc the gradient gives 00, 80 and ff per channel, with §l after each colour because
        // bold is open.
        assertEquals("§x§0§0§0§0§0§0§la§x§8§0§8§0§8§0§lb§x§f§f§f§f§f§f§lc§r",
                hex.color("<gradient:#000000:#ffffff><bold>abc</bold></gradient>"));
        // Black and white land exactly on legacy codes 0 and f.
        assertEquals("§0a§fb§r", legacy.color("<gradient:#000000:#ffffff>ab</gradient>"));
        assertEquals("§l§x§f§f§0§0§0§0§lA§r§l B§r", hex.color("<bold><#ff0000>A</#ff0000> B</bold>"));
        assertEquals("<jugador> <tag>", hex.color("<jugador> <tag>"));
        assertEquals("", hex.color(null));

        assertEquals("Selecciona tu Tag", hex.stripColor("<gradient:#3cff89:#38bdf8><bold>Selecciona tu Tag</bold></gradient>"));
        assertEquals("VIP ", hex.stripColor("&6VIP &f"));
        // Unknown angle-bracket text survives stripping, while hex codes and hex tags are removed.
        assertEquals("<jugador> ahora", hex.stripColor("§x§3§c§f§f§8§9<jugador> <#9ca3af>ahora</#9ca3af>"));
        assertEquals("", hex.stripColor(null));
        // The tag id here is the stripped text without its trailing space, in lower case.
        assertEquals("vip", new TagService(hex).generateTagId("&6VIP &f"));
    }

    @Test
    void missingLuckPermsIsReported() throws Exception {
        // Starting without LuckPerms logs a severe message; edits that need LuckPerms fail with a
        // reply, but setting a tag still works.
        start(false);
        StubPlayer alex = join("Alex", true);
        assertTrue(server.output().contains("[TagCustom] SEVERE: LuckPerms no encontrado. El plugin no funcionara correctamente."));
        assertEquals("[TagCustom] No se pudo actualizar LuckPerms: LuckPerms no esta cargado.",
                last(alex, "Alex: /tags edit vip permission true"));
        assertEquals(CHANGED + "VIP !", last(alex, "Alex: /tag &6VIP"));
    }
}
