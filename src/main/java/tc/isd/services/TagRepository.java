/*
 * Owns data.yml, which holds per-player tags, cooldowns, temporary tags and global tags. load
 * creates the file from the bundled resource when it is absent and parses it. For an older
 * data-version it makes a backup, stamps the current version and merges legacy sections from the
 * settings config, and it folds the old global-tag section name into the new one. config and save
 * only work after load has set the file and configuration. save coalesces requests into one write
 * run through the task runner, while saveNow writes at once.
 */
package tc.isd.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TagRepository {
   /**
    * Files whose data-version is below this value are backed up and migrated on load.
    */
   public static final int CURRENT_DATA_VERSION = 2;

   private final JavaPlugin plugin;
   private final ServerTaskRunner taskRunner;
   private File dataFile;
   private FileConfiguration dataConfig;
   private boolean saveQueued;

   public TagRepository(JavaPlugin plugin, ServerTaskRunner taskRunner) {
      this.plugin = plugin;
      this.taskRunner = taskRunner;
   }

   public FileConfiguration load(FileConfiguration settingsConfig) {
      this.dataFile = new File(this.plugin.getDataFolder(), "data.yml");
      // Captured before saveResource runs, because the file exists afterwards.
      boolean created = !this.dataFile.exists();
      if (created) {
         this.plugin.saveResource("data.yml", false);
      }
      this.dataConfig = YamlConfiguration.loadConfiguration(this.dataFile);

      boolean migrated = false;
      // A file without data-version reads as 0, so it is always treated as older than the current
      // version.
      int version = this.dataConfig.getInt("data-version", 0);
      if (version < CURRENT_DATA_VERSION) {
         // The backup copies the file on disk before the version stamp or any merged data reach
         // it.
         backupDataFile();
         this.dataConfig.set("data-version", CURRENT_DATA_VERSION);
         migrated = true;
      }

      // "|=" makes both migrations run even when an earlier step already migrated. The legacy
      // sections of the settings are copied only into a new or older data.yml, so a tag deleted
      // later is not copied back on the next load.
      if (created || version < CURRENT_DATA_VERSION) {
         migrated |= migrateLegacyData(settingsConfig);
      }
      // Runs on every load, because the old section name can reappear in an already current file.
      migrated |= migrateLegacyGlobalTagAlias();

      if (migrated) {
         // The write is deferred through save, and the log line comes before the file is actually
         // written.
         save();
         this.plugin.getLogger().info("data.yml actualizado a data-version " + CURRENT_DATA_VERSION + ".");
      }

      return this.dataConfig;
   }

   public FileConfiguration config() {
      return this.dataConfig;
   }

   public void save() {
      if (this.dataConfig == null || this.dataFile == null) {
         return;
      }
      // While a write is pending, further requests are dropped, so many save calls before the task
      // runs give a single write of the latest state.
      if (this.saveQueued) {
         return;
      }

      this.saveQueued = true;
      this.taskRunner.runSync(new Runnable() {
         @Override
         public void run() {
            // The flag is cleared before writing, so a save requested during the write schedules
            // another one.
            saveQueued = false;
            saveNow();
         }
      });
   }

   public void saveNow() {
      if (this.dataConfig == null || this.dataFile == null) {
         return;
      }

      try {
         // An IOException is logged as severe and not rethrown, so callers can't tell that the
         // save failed.
         this.dataConfig.save(this.dataFile);
      } catch (IOException e) {
         this.plugin.getLogger().log(Level.SEVERE, "Error guardando data.yml", e);
      }
   }

   private boolean migrateLegacyData(FileConfiguration settingsConfig) {
      if (settingsConfig == null || this.dataConfig == null) {
         return false;
      }

      boolean migrated = false;
      migrated |= copyConfigPath(settingsConfig, this.dataConfig, "player-tags", "player-tags");
      migrated |= copyConfigPath(settingsConfig, this.dataConfig, "cooldowns", "cooldowns");
      migrated |= copyConfigPath(settingsConfig, this.dataConfig, "temporary-tags", "temporary-tags");
      migrated |= copyConfigPath(settingsConfig, this.dataConfig, "custom-tags", "custom-tags");
      migrated |= copyConfigPath(settingsConfig, this.dataConfig, "global-custom-tags", "global-custom-tags");
      // Both the old and the new section names feed global-custom-tags. Because keys that already
      // exist are never overwritten, the key copied first wins.
      migrated |= copyConfigPath(settingsConfig, this.dataConfig, "custom-tags-global", "global-custom-tags");
      return migrated;
   }

   private boolean migrateLegacyGlobalTagAlias() {
      if (this.dataConfig == null || !this.dataConfig.isConfigurationSection("custom-tags-global")) {
         return false;
      }

      // Copies the section into itself under the new name, then deletes the old section. It
      // reports true even when every key already existed, because the deletion alone changes the
      // file.
      copyConfigPath(this.dataConfig, this.dataConfig, "custom-tags-global", "global-custom-tags");
      this.dataConfig.set("custom-tags-global", null);
      return true;
   }

   /**
    * Merges source into target without overwriting. A plain value is copied only when the target
    * path is absent, and for a section every leaf at any depth is copied to the same relative
    * path. For example, source "player-tags.abc" set to "x" becomes target "player-tags.abc" only
    * if that key is missing. It returns true only if something was written.
    */
   private boolean copyConfigPath(ConfigurationSection source, FileConfiguration target, String sourcePath, String targetPath) {
      if (!source.contains(sourcePath)) {
         return false;
      }

      if (!source.isConfigurationSection(sourcePath)) {
         if (target.contains(targetPath)) {
            return false;
         }
         target.set(targetPath, source.get(sourcePath));
         return true;
      }

      ConfigurationSection sourceSection = source.getConfigurationSection(sourcePath);
      if (sourceSection == null) {
         return false;
      }

      boolean changed = false;
      for (String key : sourceSection.getKeys(true)) {
         String childSourcePath = sourcePath + "." + key;
         String childTargetPath = targetPath + "." + key;
         if (!source.isConfigurationSection(childSourcePath) && !target.contains(childTargetPath)) {
            target.set(childTargetPath, source.get(childSourcePath));
            changed = true;
         }
      }
      return changed;
   }

   private void backupDataFile() {
      if (this.dataFile == null || !this.dataFile.exists()) {
         return;
      }

      File backup = nextBackupFile();
      try {
         // Files.copy without a replace option fails if the target exists, so nextBackupFile must
         // return a name that is not taken. A failure is only logged, and the migration still goes
         // ahead.
         Files.copy(this.dataFile.toPath(), backup.toPath());
         this.plugin.getLogger().info("Respaldo de data.yml creado como " + backup.getName() + ".");
      } catch (IOException ex) {
         this.plugin.getLogger().log(Level.WARNING, "No se pudo respaldar data.yml.", ex);
      }
   }

   /**
    * Tries data-old.yml, then data-old-2.yml through data-old-99.yml. When all of those exist, it
    * falls back to a name built from the current time in milliseconds.
    */
   private File nextBackupFile() {
      File first = new File(this.plugin.getDataFolder(), "data-old.yml");
      if (!first.exists()) {
         return first;
      }

      for (int i = 2; i < 100; i++) {
         File candidate = new File(this.plugin.getDataFolder(), "data-old-" + i + ".yml");
         if (!candidate.exists()) {
            return candidate;
         }
      }

      return new File(this.plugin.getDataFolder(), "data-old-" + System.currentTimeMillis() + ".yml");
   }
}
