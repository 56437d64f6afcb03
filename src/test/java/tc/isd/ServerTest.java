/*
 * Runs the plug-in for the test classes. start writes seed files into plugins/TagCustom under a
 * JUnit temporary folder, builds a StubServer on that folder, loads the plug-in through the test
 * class loader and looks it up by name. The other helpers run console lines on that server and
 * read back player messages, log lines, menu contents, LuckPerms nodes and the saved YAML. Each
 * test gets a new folder, and any server it started is stopped after it.
 */
package tc.isd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubInventory;
import stubserver.StubPlayer;
import stubserver.StubServer;

/**
 * Runs the plug-in in the stand-in server, on a temporary folder, loaded from the test class path.
 */
abstract class ServerTest {
    @TempDir
    File folder;
    StubServer server;
    TagCustom plugin;

    /**
     * Writes the given files (name, then contents) into plugins/TagCustom/, then starts the server.
     */
    void start(boolean luckPerms, String... files) throws IOException {
        // Arguments come in name, contents pairs; an odd count runs past the end of the array.
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        server = new StubServer(folder, luckPerms);
        server.load(ServerTest.class.getClassLoader());
        // Tests call the plug-in's public methods through this reference.
        plugin = (TagCustom) Bukkit.getPluginManager().getPlugin("TagCustom");
    }

    void start(String... files) throws IOException {
        start(true, files);
    }

    @AfterEach
    void stop() {
        // Tests that never start a server, such as the plain formatter check, leave it null.
        if (server != null) {
            server.stop();
        }
    }

    void write(String name, String contents) throws IOException {
        File file = new File(folder, "plugins/TagCustom/" + name);
        // Parent folders are created so that names such as messagetags/pro.yml can be seeded
        // before the first start.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), contents);
    }

    File file(String name) {
        return new File(folder, "plugins/TagCustom/" + name);
    }

    YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    StubPlayer join(String name, boolean op) {
        if (op) {
            // Operator status is given before the join, so it is already in place when the join is
            // handled.
            server.run("op " + name);
        }
        server.run("join " + name);
        return server.player(name);
    }

    /**
     * Runs console lines; gives what the player received meanwhile, without colours.
     */
    List<String> said(StubPlayer player, String... lines) {
        // Only messages after this index are returned, so earlier output does not leak into the
        // result.
        int from = player.received().size();
        for (String line : lines) {
            server.run(line);
        }
        return player.received().subList(from, player.received().size()).stream().map(TagCustom::stripColor).toList();
    }

    /**
     * Runs console lines; gives the last thing the player has received, without colours.
     */
    String last(StubPlayer player, String... lines) {
        said(player, lines);
        // Fails with an index error if the player has received nothing at all.
        return TagCustom.stripColor(player.received().get(player.received().size() - 1));
    }

    String lastOutput() {
        return server.output().get(server.output().size() - 1);
    }

    List<String> menu(StubPlayer player) {
        return ((StubInventory) player.getOpenInventory().getTopInventory()).describe().stream()
                .map(TagCustom::stripColor).toList();
    }

    String luckPerms(StubPlayer player) {
        return server.luckPerms().describe(player.getUniqueId().toString());
    }

    String tagOf(StubPlayer player) {
        // Queued tasks are run first so that anything the plug-in scheduled has run before
        // data.yml is read back.
        server.runTasks();
        return yaml("data.yml").getString("player-tags." + player.getUniqueId());
    }
}
