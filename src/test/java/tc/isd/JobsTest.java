/*
 * Starts the plug-in in a StubServer on a fresh plug-in folder for each test and drives it through
 * console lines: player commands, joins, clicks, permission grants and tab requests. Each test
 * then checks what the player received, the server log, the files under plugins/TagCustom and the
 * LuckPerms nodes. Replies are compared with colours stripped, so the expected strings are plain
 * text. Players joined as operators run the admin commands, while the others hold only the
 * permissions a test grants them with perm lines.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

/**
 * One test for each job of the plug-in, as a server runs it.
 */
class JobsTest extends ServerTest {

    @Test
    void startWritesItsFilesAndStopSavesData() throws Exception {
        // A first start on an empty folder creates the configuration, the messages, the data file
        // and the messagetags folder, and makes no backup copies.
        start();
        for (String name : List.of("config.yml", "messages.yml", "data.yml", "messagetags")) {
            assertTrue(file(name).exists(), name);
        }
        assertFalse(file("data-old.yml").exists() || file("messages-old.yml").exists());
        assertTrue(server.output().containsAll(List.of("[TagCustom] LuckPerms encontrado y cargado.",
                "[TagCustom] bStats listo pero desactivado: configura bstats.plugin-id cuando tengas el ID oficial.",
                "[TagCustom] Plugin TagCustom activado correctamente.")));

        // The tag set through the API is read back from data.yml after the stop, which shows that
        // stopping saves it.
        UUID id = join("Steve", false).getUniqueId();
        plugin.setPlayerTag(id, "&6VIP &f");
        server.stop();
        assertEquals("&6VIP &f", yaml("data.yml").getString("player-tags." + id));
        assertTrue(server.output().contains("[TagCustom] Plugin TagCustom desactivado."));
    }

    @Test
    void tagHelpListsTheHelpLinesUnlessDenied() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        List<String> help = said(steve, "Steve: /tag");
        // The number of help lines follows the help-commands list in messages.yml, and /tag with
        // no argument gives the same lines as /tag help.
        assertEquals(yaml("messages.yml").getStringList("help-commands").size(), help.size());
        assertEquals("[TagCustom] /tag <tag> - Cambia tu tag.", help.get(0));
        assertEquals(help, said(steve, "Steve: /tag help"));
        // A negated permission node for the player takes the help away.
        assertEquals(List.of("[TagCustom] No tienes permiso para usar este comando."),
                said(steve, "perm Steve -tagcustom.help", "Steve: /tag help"));
    }

    @Test
    void tagSetsTheOwnTag() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        // The expected order is the tablist update, a line without the plug-in prefix, the
        // level-up sound and then the prefixed chat confirmation.
        assertEquals(List.of("[tablist] VIP Steve", "Tag aplicado correctamente: VIP ", "[sound] ENTITY_PLAYER_LEVELUP",
                "[TagCustom] Tag cambiado correctamente a: VIP !"), said(steve, "Steve: /tag &6VIP"));
        // The stored tag gains a trailing space and &f, so &6VIP becomes &6VIP &f, and LuckPerms
        // receives it with one more space as a prefix at priority 100.
        assertEquals("&6VIP &f", tagOf(steve));
        assertNotNull(yaml("data.yml").getString("cooldowns." + steve.getUniqueId()));
        assertEquals("prefix 100 \"&6VIP &f \"", luckPerms(steve));
        // Setting a tag creates a message file named after the generated id, disabled by default.
        YamlConfiguration messages = yaml("messagetags/vip.yml");
        assertEquals("vip", messages.getString("tag"));
        assertFalse(messages.getBoolean("enabled", true));
    }

    @Test
    void tagSetsAnotherPlayersTagAndTellsBoth() throws Exception {
        // The pro message file is seeded as enabled, so a change to PRO is broadcast with
        // <jugador> and <tag> filled in.
        start("messagetags/pro.yml", "enabled: true\nmessage: \"<jugador> ahora usa <tag>\"\n");
        StubPlayer alex = join("Alex", true);
        StubPlayer steve = join("Steve", false);
        List<String> toSteve = said(steve, "Alex: /tag Steve &bPRO");
        assertEquals(List.of("[tablist] PRO Steve", "[broadcast] Steve ahora usa PRO ",
                "[TagCustom] Tag cambiado correctamente a: PRO !"), toSteve);
        assertEquals("[TagCustom] Has cambiado el tag de Steve a: PRO !", last(alex));
        assertEquals("&bPRO &f", tagOf(steve));
        // A non-operator may not change another player's tag.
        assertEquals("[TagCustom] No tienes permiso para usar este comando.", last(steve, "Steve: /tag Alex &6VIP"));
    }

    @Test
    void tagNoneClearsTheTag() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        server.run("Steve: /tag &6VIP");
        // Clearing the tag leaves the cooldown running, and the reply says so.
        assertEquals(List.of("[tablist] Steve", "[TagCustom] Tu tag ha sido eliminado.",
                "El cooldown sigue activo, no podras ponerte otro tag hasta que termine."), said(steve, "Steve: /tag none"));
        assertEquals("", tagOf(steve));
        // no nodes shows that the LuckPerms prefix was removed as well.
        assertEquals("no nodes", luckPerms(steve));
    }

    @Test
    void reloadAppliesNewSettings() throws Exception {
        start();
        StubPlayer steve = join("Steve", true);
        server.run("Steve: /tag &6VIP");
        // The new file puts the tag behind the name in the player list and lowers the length
        // limit. Reload reapplies the tag at once, and a four-letter tag is refused afterwards.
        write("config.yml", "max-tag-length: 3\nplayer-list:\n  format: \"%player% <tag>\"\n");
        assertEquals(List.of("[tablist] Steve VIP ", "[TagCustom] Configuracion recargada correctamente."),
                said(steve, "Steve: /tag reload"));
        assertEquals("[TagCustom] Tu tag no puede tener mas de 10 caracteres (sin incluir colores).",
                last(steve, "Steve: /tag ABCD"));
    }

    @Test
    void tagCompletesSubcommandsPlayersAndTags() throws Exception {
        start();
        join("Steve", false);
        join("Alex", true);
        // A tab line prints its suggestions, comma separated, as the last log line.
        server.run("tab Steve: /tag ");
        assertEquals("[tab Steve] help, reload, none", lastOutput());
        server.run("tab Alex: /tag St");
        assertEquals("[tab Alex] Steve", lastOutput());
        // After a player name the suggestions are tag texts, here the PRO tag.
        server.run("tab Alex: /tag Steve &b");
        assertEquals("[tab Alex] &b&lPRO &f", lastOutput());
    }

    @Test
    void tagsOpensTheMenu() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        // The player may use pro through this permission and has VIP selected, so the three heads
        // read remove, use and locked; slots 45, 49 and 53 hold the page and close controls.
        server.run("perm Steve tagcustom.tags.pro");
        server.run("Steve: /tag &6VIP");
        assertEquals(List.of("[menu] Selecciona tu Tag", "[sound] ENTITY_CHICKEN_EGG"), said(steve, "Steve: /tags"));
        assertEquals(List.of(
                "0 PLAYER_HEAD \"VIP \" [Click para quitarte este tag, ID: vip]",
                "1 PLAYER_HEAD \"PRO \" [Click para usar este tag, ID: pro]",
                "2 PLAYER_HEAD \"Builder \" [Este tag esta bloqueado, ID: builder]",
                "45 GRAY_STAINED_GLASS_PANE \"Pagina anterior\"",
                "49 BARRIER \"Cerrar menu\"",
                "53 GRAY_STAINED_GLASS_PANE \"Pagina siguiente\""), menu(steve));
    }

    @Test
    void menuClicksSelectRefuseRemoveAndClose() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        server.run("perm Steve tagcustom.tags.vip");
        server.run("Steve: /tags");
        // Slot 1 is PRO, for which the player holds no permission.
        assertEquals(List.of("[TagCustom] No tenes permiso para usar este tag."), said(steve, "click Steve 1"));
        assertEquals(List.of("[tablist] VIP Steve", "Tag aplicado correctamente: VIP ", "[sound] ENTITY_PLAYER_LEVELUP",
                "[actionbar] Has seleccionado el tag: VIP ", "[TagCustom] Tag cambiado correctamente a: VIP !", "[menu] closed"),
                said(steve, "click Steve 0"));
        assertEquals("prefix 100 \"&6VIP &f \"", luckPerms(steve));
        // The cooldown started by the first click refuses the second choice, with an expected wait
        // of 13 days and 23 hours.
        assertTrue(last(steve, "Steve: /tags", "click Steve 0").startsWith("[TagCustom] ¡Debes esperar 13 día(s) y 23 hora(s)"));

        StubPlayer alex = join("Alex", true);
        server.run("Alex: /tags");
        // The operator's first click selects PRO, and clicking the selected tag again removes it.
        server.run("click Alex 1");
        assertEquals(List.of("[menu] Selecciona tu Tag", "[sound] ENTITY_CHICKEN_EGG", "[tablist] Alex",
                "[actionbar] Tu tag ha sido eliminado.", "[TagCustom] Tu tag ha sido eliminado.", "[menu] closed"),
                said(alex, "Alex: /tags", "click Alex 1"));
        assertEquals("", tagOf(alex));
        // Slot 49 only closes the menu.
        assertEquals("[menu] closed", last(alex, "Alex: /tags", "click Alex 49"));
    }

    @Test
    void tagsHelpListsItsLines() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        List<String> help = said(steve, "Steve: /tags help");
        assertEquals(yaml("messages.yml").getStringList("tags-help-commands").size(), help.size());
        assertEquals("[TagCustom] /tags - Abre el menu de tags.", help.get(0));
    }

    @Test
    void tagsCreateAddsAGlobalTag() throws Exception {
        start();
        StubPlayer alex = join("Alex", true);
        // Global tags need a numeric id; the stored text gains the trailing space and &f, and a
        // message file is made under the id.
        assertEquals("[TagCustom] Tag 7 creado: Rojo ", last(alex, "Alex: /tags create 7 &cRojo"));
        assertEquals("&cRojo &f", yaml("data.yml").getString("global-custom-tags.7"));
        assertEquals("&cRojo &f", yaml("messagetags/7.yml").getString("tag"));
        // Refusals come in this order: an id already in use, a non-numeric id, then a text made
        // only of colour codes.
        assertEquals(List.of("[TagCustom] Ese tag ya existe globalmente.",
                "[TagCustom] El ID del tag debe ser numerico. Ejemplo: 1",
                "[TagCustom] Tu tag no puede estar vacio ni contener solo colores o espacios."),
                said(alex, "Alex: /tags create 7 &aOtro", "Alex: /tags create x &aOtro", "Alex: /tags create 8 &a"));
    }

    @Test
    void tagsDeleteRemovesAGlobalTagFromItsUsers() throws Exception {
        start();
        StubPlayer alex = join("Alex", true);
        StubPlayer steve = join("Steve", false);
        server.run("Alex: /tags create 7 &cRojo");
        server.run("Steve: /tag &cRojo");
        // Deleting the global tag also clears it from the player who wore it, so the only thing
        // that player receives is a tablist update.
        assertEquals(List.of("[tablist] Steve"), said(steve, "Alex: /tags delete 7"));
        assertEquals("[TagCustom] Tag eliminado correctamente: 7", last(alex));
        assertNull(yaml("data.yml").getString("global-custom-tags.7"));
        assertEquals("", tagOf(steve));
        assertEquals("no nodes", luckPerms(steve));
    }

    @Test
    void tagsEditStoresSkullSlotAndPermission() throws Exception {
        start();
        StubPlayer alex = join("Alex", true);
        server.run("Alex: /tags create 7 &cRojo");
        assertEquals(List.of("[TagCustom] Tag 7 editado: skull = Notch", "[TagCustom] Tag 7 editado: slot = 10",
                "[TagCustom] Tag 7 editado: permission = false"),
                said(alex, "Alex: /tags edit 7 skull Notch", "Alex: /tags edit 7 slot 10", "Alex: /tags edit 7 permission false"));
        // permission false stores a permission rule on tagcustom.tags.<id>, and LuckPerms reports
        // that node as false for the id.
        assertEquals("permission:tagcustom.tags.7", yaml("data.yml").getString("tag-options.7.permission"));
        assertEquals("tagcustom.tags.7=false", server.luckPerms().describe("7"));
        server.run("Alex: /tags");
        // The edited tag moves to slot 10 and shows the chosen skull owner.
        assertTrue(menu(alex).contains("10 PLAYER_HEAD skull=Notch \"Rojo \" [Click para usar este tag, ID: 7]"));
    }

    @Test
    void tagsCompletesWhatThePlayerMayUse() throws Exception {
        start();
        join("Steve", false);
        join("Alex", true);
        // Each pair is a tab request and the line it should print. Non-operators see only help,
        // while operators also see the admin subcommands, and edit completes ids, option names and
        // boolean values.
        String[][] expected = {
            {"tab Steve: /tags ", "[tab Steve] help"},
            {"tab Alex: /tags ", "[tab Alex] help, create, delete, edit"},
            {"tab Alex: /tags edit p", "[tab Alex] pro"},
            {"tab Alex: /tags edit pro ", "[tab Alex] skull, permission, slot"},
            {"tab Alex: /tags edit pro permission ", "[tab Alex] true, false"}};
        for (String[] line : expected) {
            server.run(line[0]);
            assertEquals(line[1], lastOutput());
        }
    }

    @Test
    void joinAppliesTheStoredTag() throws Exception {
        start();
        join("Steve", false);
        server.run("Steve: /tag &6VIP");
        server.stop();
        // After a restart the stored tag is applied again on join, both to the player list and to
        // LuckPerms.
        start();
        StubPlayer steve = server.player("Steve");
        assertEquals(List.of("[tablist] VIP Steve"), said(steve, "join Steve"));
        assertEquals("prefix 100 \"&6VIP &f \"", luckPerms(steve));
    }

    @Test
    void startUpgradesLegacyDataAndOldMessages() throws Exception {
        // Legacy global tags in config.yml and data.yml, and a messages file at version 3, are
        // present before the first start.
        start("config.yml", "player-tags:\n  abc: \"&6VIP &f\"\ncustom-tags-global:\n  \"5\": \"&dRosa\"\n",
                "data.yml", "custom-tags-global:\n  \"9\": \"&eOro\"\n",
                "messages.yml", "messages-version: 3\nprefix: \"OLD \"\n");
        YamlConfiguration data = yaml("data.yml");
        // The upgrade merges both legacy sources into global-custom-tags, keeps player-tags and
        // drops the old key. It also leaves backups of the previous data and messages files.
        assertEquals(2, data.getInt("data-version"));
        assertEquals("&dRosa", data.getString("global-custom-tags.5"));
        assertEquals("&eOro", data.getString("global-custom-tags.9"));
        assertEquals("&6VIP &f", data.getString("player-tags.abc"));
        assertFalse(data.contains("custom-tags-global"));
        assertEquals("&eOro", yaml("data-old.yml").getString("custom-tags-global.9"));
        assertEquals("OLD ", yaml("messages-old.yml").getString("prefix"));
        assertEquals(4, yaml("messages.yml").getInt("messages-version"));

        join("Admin", true);
        // A deletion survives a restart, but once data.yml is gone the legacy entry still in
        // config.yml is imported again.
        server.run("Admin: /tags delete 5");
        server.stop();
        start();
        assertFalse(yaml("data.yml").contains("global-custom-tags.5"));
        server.stop();
        file("data.yml").delete();
        start();
        assertEquals("&dRosa", yaml("data.yml").getString("global-custom-tags.5"));
    }

    @Test
    void bStatsStartsWithAPluginId() throws Exception {
        // Setting a plugin id switches bStats on, which writes its own config under
        // plugins/bStats.
        start("config.yml", "bstats:\n  plugin-id: 1234\n");
        assertTrue(server.output().contains("[TagCustom] bStats activado."));
        assertTrue(new File(folder, "plugins/bStats/config.yml").exists());
    }

    @Test
    void publicCallsForOtherPlugins() throws Exception {
        start();
        StubPlayer steve = join("Steve", false);
        UUID id = steve.getUniqueId();
        // Custom tags are compared by generated id, so &cMIO clashes with &aMio, and &cmio removes
        // it.
        assertTrue(plugin.addCustomTag(id, "&aMio"));
        assertFalse(plugin.addCustomTag(id, "&cMIO"));
        server.run("Steve: /tags");
        // Slot 3 comes after the three predefined tags; the player holds no permission for it, so
        // it shows as locked.
        assertTrue(menu(steve).contains("3 PLAYER_HEAD \"Mio \" [Este tag esta bloqueado, ID: mio]"));
        assertTrue(plugin.removeCustomTag(id, "&cmio"));
        assertTrue(plugin.addCustomTag(id, "&aMio") && plugin.removeCustomTagById("MIO"));
        // With the custom tag gone, the available tags are the three predefined ones, in menu
        // order.
        assertEquals(List.of("&6VIP &f", "&b&lPRO &f", "<#3cff89>Builder</#3cff89> &f"), plugin.getAvailableTags(steve));

        // Removing a predefined global tag hides it until restorePredefinedTag brings it back.
        assertTrue(plugin.removeGlobalCustomTag("vip"));
        assertFalse(plugin.getAvailableTags(steve).contains("&6VIP &f"));
        assertTrue(plugin.restorePredefinedTag("vip"));
        assertTrue(plugin.getAvailableTags(steve).contains("&6VIP &f"));

        assertFalse(plugin.canUseTag(steve, "vip"));
        server.run("perm Steve tagcustom.tags.vip");
        assertTrue(plugin.canUseTag(steve, "vip"));

        plugin.setPlayerTag(id, "&6VIP &f");
        assertEquals("&6VIP &f", tagOf(steve));
        // A cooldown that started 13 days ago leaves 0 days and 23 hours, according to the
        // expected message.
        plugin.setCooldown(id, LocalDateTime.now().minusDays(13));
        assertTrue(last(steve, "Steve: /tag &aOtro").startsWith("[TagCustom] ¡Debes esperar 0 día(s) y 23 hora(s)"));
    }

    @Test
    void consoleGetsTheOnlyPlayerReply() throws Exception {
        start();
        server.run("console: /tag");
        // Both /tag and /tags create refuse the console with the same reply.
        assertEquals("[console] [TagCustom] Solo los jugadores pueden ejecutar este comando.", TagCustom.stripColor(lastOutput()));
        server.run("console: /tags create 1 x");
        assertEquals("[console] [TagCustom] Solo los jugadores pueden ejecutar este comando.", TagCustom.stripColor(lastOutput()));
    }
}
