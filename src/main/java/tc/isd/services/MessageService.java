/*
 * Loads messages.yml from the plugin data folder and serves its strings with color formatting and
 * placeholder substitution. On first run, load copies the bundled file. If an existing file
 * reports a messages-version below CURRENT_MESSAGES_VERSION, it is moved to a numbered backup and
 * replaced by the bundled copy. The prefix is colored once during load and cached, and get and
 * prefix fall back to defaults if load has not run yet.
 */
package tc.isd.services;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    public static final int CURRENT_MESSAGES_VERSION = 4;

    private final JavaPlugin plugin;
    private final TextFormatter textFormatter;
    private FileConfiguration messagesConfig;
    private String prefix;

    public MessageService(JavaPlugin plugin, TextFormatter textFormatter) {
        this.plugin = plugin;
        this.textFormatter = textFormatter;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        } else {
            YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
            // A missing messages-version counts as 0, so files without the key are regenerated.
            // For example, version 3 is below 4 and triggers a backup.
            if (current.getInt("messages-version", 0) < CURRENT_MESSAGES_VERSION) {
                backupAndRegenerate(file);
            }
        }
        // The file is reloaded after any regeneration so the config matches what is now on disk.
        messagesConfig = YamlConfiguration.loadConfiguration(file);
        prefix = textFormatter.color(get("prefix", "&7[&aTagCustom&7] &f"));
    }

    public FileConfiguration config() {
        return messagesConfig;
    }

    public String get(String key, String fallback) {
        // Returns the fallback before load has run, or when the key is absent.
        return messagesConfig == null ? fallback : messagesConfig.getString(key, fallback);
    }

    public String prefix() {
        // Before load has run, the prefix is colored from the fallback on every call instead of
        // being cached.
        return prefix == null ? textFormatter.color(get("prefix", "&7[&aTagCustom&7] &f")) : prefix;
    }

    public String placeholders(String message, String playerName, String tag) {
        String safeMessage = message == null ? "" : message;
        String safePlayer = playerName == null ? "" : playerName;
        String safeTag = tag == null ? "" : tag;
        // Both the <jugador>/<tag> and %player%/%tag% spellings are replaced. Null inputs are
        // first turned into empty strings.
        return safeMessage.replace("<jugador>", safePlayer)
                .replace("%player%", safePlayer)
                .replace("<tag>", safeTag)
                .replace("%tag%", safeTag);
    }

    private void backupAndRegenerate(File file) {
        File backup = nextBackupFile("messages-old", ".yml");
        // If the rename fails, the bundled copy is written over the old file with replace set to
        // true, so no backup is kept.
        if (!file.renameTo(backup)) {
            plugin.getLogger().warning("No se pudo respaldar messages.yml viejo. Se intentara actualizarlo igual.");
            plugin.saveResource("messages.yml", true);
            return;
        }

        try {
            // replace is false here because the old file has been moved away. saveResource throws
            // IllegalArgumentException when the resource cannot be found, and that is only logged.
            plugin.saveResource("messages.yml", false);
            plugin.getLogger().info("messages.yml actualizado. Respaldo creado como " + backup.getName() + ".");
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().log(Level.WARNING, "No se pudo regenerar messages.yml.", ex);
        }
    }

    /**
     * Picks the first unused name: messages-old.yml, then messages-old-2.yml up to
     * messages-old-99.yml, and if all of those exist, a name with a millisecond timestamp suffix.
     */
    private File nextBackupFile(String baseName, String extension) {
        File first = new File(plugin.getDataFolder(), baseName + extension);
        if (!first.exists()) {
            return first;
        }

        for (int i = 2; i < 100; i++) {
            File candidate = new File(plugin.getDataFolder(), baseName + "-" + i + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }

        return new File(plugin.getDataFolder(), baseName + "-" + System.currentTimeMillis() + extension);
    }
}
