/*
 * Deletes every stored trace of one tag id from the data configuration. The raw id is sanitized
 * and then matched against global tags, the predefined-tag hidden list, each player's custom tag
 * list, each player's selected tag and the tag options. Stored tag texts are turned into ids
 * through the caller's generator before they are compared. Only the in-memory configuration is
 * changed, so the caller must save it, and the returned DeleteResult reports which kinds of data
 * were touched.
 */
package tc.isd.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class TagDataMaintenance {
   private TagDataMaintenance() {
   }

   public static DeleteResult deleteTagData(FileConfiguration dataConfig, String rawId, Function<String, String> tagIdGenerator, Predicate<String> activePredefinedTag) {
      // Sanitizing lowercases the id and drops everything except a to z and 0 to 9, so "VIP!"
      // becomes "vip". A null or all-symbol id becomes empty and returns an all-false result
      // before any data is touched.
      String cleanId = TagIds.sanitize(rawId);
      if (dataConfig == null || cleanId.trim().isEmpty()) {
         return new DeleteResult(false, false, false, false, false, Collections.emptyList());
      }

      boolean removedGlobal = false;
      boolean hiddenPredefined = false;
      boolean removedCustom = false;
      boolean clearedPlayers = false;
      boolean removedOptions = false;
      List<String> clearedPlayerUuids = new ArrayList<>();

      if (dataConfig.contains("global-custom-tags." + cleanId)) {
         dataConfig.set("global-custom-tags." + cleanId, null);
         removedGlobal = true;
      }

      // Only ids that the predicate reports as predefined are hidden. The flag is set even when
      // the id was already in the list, so the result still reports a change for a repeated
      // delete.
      if (activePredefinedTag.test(cleanId)) {
         // The list read from the configuration is copied into a new ArrayList before it is
         // modified. The duplicate check ignores case, so an existing "VIP" entry stops "vip" from
         // being added.
         List<String> hiddenTags = new ArrayList<>(dataConfig.getStringList("hidden-predefined-tags"));
         boolean alreadyHidden = false;
         for (String existing : hiddenTags) {
            if (existing.equalsIgnoreCase(cleanId)) {
               alreadyHidden = true;
               break;
            }
         }
         if (!alreadyHidden) {
            hiddenTags.add(cleanId);
            dataConfig.set("hidden-predefined-tags", hiddenTags);
         }
         hiddenPredefined = true;
      }

      if (dataConfig.isConfigurationSection("custom-tags")) {
         ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
         for (String uuid : customTags.getKeys(false)) {
            List<String> tags = customTags.getStringList(uuid);
            List<String> remaining = new ArrayList<>();
            for (String tag : tags) {
               // Stored entries are full tag texts, not ids, so each one is converted with the
               // generator before it is compared with the sanitized id.
               if (tagIdGenerator.apply(tag).equalsIgnoreCase(cleanId)) {
                  removedCustom = true;
               } else {
                  remaining.add(tag);
               }
            }
            // The list is written back only when at least one entry was removed, so players whose
            // tags did not match stay untouched.
            if (remaining.size() != tags.size()) {
               dataConfig.set("custom-tags." + uuid, remaining);
            }
         }
      }

      if (dataConfig.isConfigurationSection("player-tags")) {
         ConfigurationSection playerTags = dataConfig.getConfigurationSection("player-tags");
         for (String uuid : playerTags.getKeys(false)) {
            // A missing value is read as an empty string and goes through the same generator
            // comparison.
            String tag = playerTags.getString(uuid, "");
            if (tagIdGenerator.apply(tag).equalsIgnoreCase(cleanId)) {
               // The selection is set to an empty string rather than removed, so the player's key
               // stays in the section.
               dataConfig.set("player-tags." + uuid, "");
               clearedPlayers = true;
               clearedPlayerUuids.add(uuid);
            }
         }
      }

      if (dataConfig.contains("tag-options." + cleanId)) {
         dataConfig.set("tag-options." + cleanId, null);
         removedOptions = true;
      }

      return new DeleteResult(
         removedGlobal,
         hiddenPredefined,
         removedCustom,
         clearedPlayers,
         removedOptions,
         Collections.unmodifiableList(new ArrayList<>(clearedPlayerUuids))
      );
   }

   /**
    * Immutable record of which deletion steps changed data, with the UUIDs of the players whose
    * selected tag was cleared.
    */
   public static final class DeleteResult {
      private final boolean removedGlobal;
      private final boolean hiddenPredefined;
      private final boolean removedCustom;
      private final boolean clearedPlayers;
      private final boolean removedOptions;
      private final List<String> clearedPlayerUuids;

      public DeleteResult(boolean removedGlobal, boolean hiddenPredefined, boolean removedCustom, boolean clearedPlayers, boolean removedOptions, List<String> clearedPlayerUuids) {
         this.removedGlobal = removedGlobal;
         this.hiddenPredefined = hiddenPredefined;
         this.removedCustom = removedCustom;
         this.clearedPlayers = clearedPlayers;
         this.removedOptions = removedOptions;
         this.clearedPlayerUuids = clearedPlayerUuids;
      }

      public boolean removedGlobal() {
         return this.removedGlobal;
      }

      public boolean hiddenPredefined() {
         return this.hiddenPredefined;
      }

      public boolean removedCustom() {
         return this.removedCustom;
      }

      public boolean clearedPlayers() {
         return this.clearedPlayers;
      }

      public boolean removedOptions() {
         return this.removedOptions;
      }

      public List<String> clearedPlayerUuids() {
         return this.clearedPlayerUuids;
      }

      /**
       * True when at least one of the five flags is set. The UUID list is not checked, because it
       * is only filled while clearedPlayers is set.
       */
      public boolean changed() {
         return this.removedGlobal || this.hiddenPredefined || this.removedCustom || this.clearedPlayers || this.removedOptions;
      }
   }
}
