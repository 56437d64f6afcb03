/*
 * Main Bukkit plugin class for a player-tag system. On enable it builds its helper services, loads
 * the settings, messages and tag-data files, registers the commands and listeners, and keeps the
 * tag data as one in-memory YAML document. That document holds player selections, per-player
 * custom tags, global tags, hidden predefined tags, per-tag options and change cooldowns. Tag ids
 * come from generateTagId and sanitizeId, and most lookups compare by id, not by display text.
 * Methods that change data write to that document and then call savePlayerTagsConfig; those that
 * change which tags exist also call invalidateTagCaches so the cached tag lists are rebuilt.
 * Per-tag message files live in a messagetags folder and are loaded lazily into a map.
 */
package tc.isd;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import tc.isd.commands.MainCommand;
import tc.isd.commands.TagsCommand;
import tc.isd.gui.TagSelectionGui;
import tc.isd.libs.caffeine.cache.Cache;
import tc.isd.libs.caffeine.cache.Caffeine;
import tc.isd.listeners.PlayerJoinListener;
import tc.isd.services.LuckPermsTagPermissionService;
import tc.isd.services.MessageService;
import tc.isd.services.MetricsService;
import tc.isd.services.ServerTaskRunner;
import tc.isd.services.SoundResolver;
import tc.isd.services.TagDataMaintenance;
import tc.isd.services.TagIds;
import tc.isd.services.TagRepository;
import tc.isd.services.TagService;
import tc.isd.services.TextFormatter;

public final class TagCustom extends JavaPlugin {
    /**
     * Matches every character except lowercase ASCII letters and digits; sanitizeId lowercases
     * first and then strips these matches.
     */
    private static final Pattern SANITIZE_ID_PATTERN = Pattern.compile("[^a-z0-9]");
    /**
     * Bounds for setTagSlot: slots 0 through 44 inclusive are accepted, which is 45 slots.
     */
    private static final int FIRST_GUI_SLOT = 0;
    private static final int LAST_TAG_GUI_SLOT = 44;

    private FileConfiguration settingsConfig;
    private FileConfiguration messagesConfig;
    /**
     * Data document returned by tagRepository.load; it is replaced on each loadDataConfig, so
     * other objects should read it through getPlayerTagsConfig rather than keep a copy.
     */
    private FileConfiguration dataConfig;
    private TagSelectionGui tagSelectionGui;

    private File messageTagsFolder;
    private String prefixComponent;
    private List<String> forbiddenWords = Collections.emptyList();
    private List<String> predefinedTags = Collections.emptyList();
    /**
     * Maps a sanitized id to normalized tag text and is rebuilt as a whole by
     * reloadGlobalCustomTags. It is unmodifiable, so changes go through dataConfig and a reload.
     */
    private Map<String, String> globalCustomTags = Collections.emptyMap();
    /**
     * Cache of per-tag message files keyed by sanitized id. It is filled by getMessageTagConfig,
     * replaced by saveMessageTagConfig, and emptied on reload.
     */
    private final Map<String, FileConfiguration> messageTagConfigs = new HashMap<>();
    /**
     * Per-player result of getAvailableTags. The Caffeine cache drops entries after 10 minutes
     * without access or beyond 1024 players, and invalidateTagCaches clears it entirely.
     */
    private final Cache<UUID, List<String>> availableTagsCache = Caffeine.newBuilder()
            .maximumSize(1024)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();
    /**
     * Null means the list is stale; getKnownTagIds rebuilds it on the next call.
     */
    private List<String> knownTagIdsCache;
    /**
     * Increases by one on each invalidateTagCaches, so a holder of a tag list can compare values
     * from getTagCacheVersion to tell whether its copy is out of date.
     */
    private long tagCacheVersion;
    private TextFormatter textFormatter;
    private MessageService messageService;
    private MetricsService metricsService;
    private ServerTaskRunner taskRunner;
    private TagRepository tagRepository;
    private TagService tagService;
    private SoundResolver soundResolver;
    private LuckPermsTagPermissionService luckPermsService;

    /**
     * Defaults used until reloadSettingsCache reads the settings file.
     */
    private int maxTagLength = 10;
    private int cooldownDays = 14;
    private boolean applyTagToPlayerList = true;
    private String playerListFormat = "%tag%%player%";

    @Override
    public void onEnable() {
        // Writes the bundled default config only when no config file exists yet.
        saveDefaultConfig();
        this.settingsConfig = getConfig();

        // Must come first: the load steps below call messageService, tagRepository and tagService
        // (through normalizeTag), which are null until now.
        initializeServices();
        ensureMessageTagsFolder();
        loadMessagesConfig();
        loadDataConfig();
        setupLuckPerms();
        // Runs after loadDataConfig, so the predefined tag list is still empty while global tags
        // are first loaded. That load only normalizes text and does not depend on that list.
        reloadSettingsCache();
        metricsService.start(this.settingsConfig);
        registerCommands();

        // The GUI is created last, so getTagSelectionGui returns null until enabling has finished.
        this.tagSelectionGui = new TagSelectionGui(this);
        Bukkit.getPluginManager().registerEvents(this.tagSelectionGui, this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getLogger().info("Plugin TagCustom activado correctamente.");
    }

    private void initializeServices() {
        this.textFormatter = new TextFormatter(supportsHexColors());
        this.taskRunner = new ServerTaskRunner(this);
        this.messageService = new MessageService(this, textFormatter);
        this.metricsService = new MetricsService(this);
        this.tagRepository = new TagRepository(this, taskRunner);
        this.tagService = new TagService(textFormatter);
        this.soundResolver = new SoundResolver();
        this.luckPermsService = new LuckPermsTagPermissionService(this);
    }

    @Override
    public void onDisable() {
        // Guarded because the field may be unset. The data save below still runs.
        if (metricsService != null) {
            metricsService.shutdown();
        }
        // Calls saveNow, not the save used by the other writers.
        flushPlayerTagsConfig();
        getLogger().info("Plugin TagCustom desactivado.");
    }

    /**
     * Reload order matters: the settings must be re-read before the messages and data that depend
     * on them. The per-tag message cache is cleared so edited files are read again, and the caches
     * are invalidated a second time because the predefined list changes after loadDataConfig has
     * already invalidated them.
     */
    public void reloadPluginFiles() {
        reloadConfig();
        this.settingsConfig = getConfig();
        loadMessagesConfig();
        loadDataConfig();
        ensureMessageTagsFolder();
        reloadSettingsCache();
        messageTagConfigs.clear();
        invalidateTagCaches();

        // Re-applies the list name of every online player, since the player-list format or enabled
        // flag may have changed.
        Bukkit.getOnlinePlayers().forEach(this::applyPlayerListName);
    }

    public void loadMessagesConfig() {
        this.messageService.load();
        this.messagesConfig = this.messageService.config();
        this.prefixComponent = this.messageService.prefix();
    }

    public void loadPlayerTagsConfig() {
        loadDataConfig();
    }

    /**
     * Global tags are rebuilt from the new document before the caches are dropped, so rebuilt
     * lists and generateTagId use the new mapping.
     */
    public void loadDataConfig() {
        this.dataConfig = this.tagRepository.load(this.settingsConfig);
        reloadGlobalCustomTags();
        invalidateTagCaches();
    }

    public void savePlayerTagsConfig() {
        this.tagRepository.save();
    }

    public void flushPlayerTagsConfig() {
        this.tagRepository.saveNow();
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public FileConfiguration getPlayerTagsConfig() {
        return dataConfig;
    }

    public String getMessage(String key, String fallback) {
        return this.messageService.get(key, fallback);
    }

    public String color(String text) {
        return this.textFormatter.color(text);
    }

    /**
     * Reads the prefix from messageService on each call instead of using a stored value.
     */
    public String getPrefix() {
        return this.messageService.prefix();
    }

    public String prefixed(String message) {
        return getPrefix() + color(message);
    }

    /**
     * Returns an empty string both for a null UUID and for a player without a stored selection.
     */
    public String getPlayerTag(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        return dataConfig.getString("player-tags." + uuid, "");
    }

    public long getTagCacheVersion() {
        return tagCacheVersion;
    }

    /**
     * Stores the tag exactly as given, without normalizing it. An empty string is allowed and acts
     * as "no tag", but null is refused. The caches are not invalidated because a selection does
     * not change which tags exist.
     */
    public void setPlayerTag(UUID uuid, String tag) {
        if (uuid == null || tag == null) {
            getLogger().warning("UUID o tag nulo en setPlayerTag.");
            return;
        }
        dataConfig.set("player-tags." + uuid, tag);
        savePlayerTagsConfig();
    }

    /**
     * Clears the stored selection and then resets the visible prefix and player-list name to
     * match.
     */
    public void clearPlayerTag(Player player) {
        if (player == null) {
            return;
        }
        setPlayerTag(player.getUniqueId(), "");
        setLuckPermsPrefix(player, "");
        applyPlayerListName(player, "");
    }

    /**
     * Returns false without writing anything when the player is null or the raw tag is null or
     * blank. Otherwise it normalizes the tag, stores it, updates the prefix and list name right
     * away, and saves once for both the tag and the cooldown write.
     */
    public boolean changePlayerTag(Player player, String rawTag, boolean executeActions, boolean updateCooldown) {
        if (player == null || isBlank(rawTag)) {
            getLogger().warning("changePlayerTag llamado con datos nulos o vacíos.");
            return false;
        }

        String tag = normalizeTag(rawTag);
        dataConfig.set("player-tags." + player.getUniqueId(), tag);
        setLuckPermsPrefix(player, tag);
        applyPlayerListName(player, tag);

        // The timestamp is written with LocalDateTime.toString in ISO-8601 form, which is the form
        // getCooldownRemaining parses back.
        if (updateCooldown) {
            dataConfig.set("cooldowns." + player.getUniqueId(), LocalDateTime.now().toString());
        }

        savePlayerTagsConfig();

        // Actions run after the save, so a failing message or sound cannot stop the selection from
        // being stored.
        if (executeActions) {
            executeTagActions(player, tag);
        }
        return true;
    }

    /**
     * Re-applies the stored selection to the prefix and list name without writing any data or
     * running actions.
     */
    public void applyTag(Player player) {
        if (player == null) {
            getLogger().warning("applyTag llamado con jugador nulo.");
            return;
        }
        setLuckPermsPrefix(player, getPlayerTag(player.getUniqueId()));
        applyPlayerListName(player);
    }

    /**
     * Runs the tag's message and sound actions but leaves the cooldown untouched.
     */
    public void applyTag(Player player, String tag) {
        changePlayerTag(player, tag, true, false);
    }

    /**
     * Builds the list in three passes, with the first tag per id winning: visible predefined tags,
     * then global tags, then this player's custom tags. For example, a custom tag whose id equals
     * a predefined tag's id is dropped in favour of the predefined text. The result is
     * unmodifiable and cached per UUID.
     */
    public List<String> getAvailableTags(Player player) {
        if (player == null) {
            return Collections.emptyList();
        }

        Map<String, String> tagsById = new LinkedHashMap<>();
        List<String> cached = availableTagsCache.getIfPresent(player.getUniqueId());
        if (cached != null) {
            return cached;
        }

        List<String> activePredefinedTags = new ArrayList<>();
        // Hidden predefined tags are skipped here. The id passed in is the global id when the
        // predefined text matches a global tag.
        for (String tag : predefinedTags) {
            if (!isHiddenPredefinedTag(generateTagId(tag))) {
                activePredefinedTags.add(tag);
            }
        }

        addTags(tagsById, activePredefinedTags);
        addTags(tagsById, globalCustomTags.values());
        addTags(tagsById, getCustomTags(player.getUniqueId()));

        List<String> tags = Collections.unmodifiableList(new ArrayList<>(tagsById.values()));
        availableTagsCache.put(player.getUniqueId(), tags);
        return tags;
    }

    public List<String> getCustomTags(UUID uuid) {
        if (uuid == null) {
            return Collections.emptyList();
        }
        // Bukkit's getStringList returns an empty list when the path is missing, so callers always
        // get a list for a non-null UUID.
        return dataConfig.getStringList("custom-tags." + uuid);
    }

    /**
     * Returns false for a null UUID, a blank tag, or a tag whose id the player already owns. The
     * duplicate check looks only at this player's list and ignores case.
     */
    public boolean addCustomTag(UUID uuid, String rawTag) {
        if (uuid == null || isBlank(rawTag)) {
            getLogger().warning("Intento de agregar tag personalizado con datos inválidos.");
            return false;
        }

        String tag = normalizeTag(rawTag);
        String tagId = generateTagId(tag);
        List<String> tags = new ArrayList<>(getCustomTags(uuid));
        // Compares ids rather than text, so two spellings that produce the same id count as
        // duplicates.
        if (tags.stream().map(this::generateTagId).anyMatch(tagId::equalsIgnoreCase)) {
            return false;
        }
        tags.add(tag);
        dataConfig.set("custom-tags." + uuid, tags);
        savePlayerTagsConfig();
        invalidateTagCaches();
        // The message file is created after the save, under the tag's id; an existing file for
        // that id is left as it is.
        createMessageTagFile(tagId, tag);
        return true;
    }

    /**
     * Removes every entry in this player's list whose id matches the id of the given text,
     * ignoring case. It does not touch the player's current selection or the tag's message file,
     * and it saves only when something was removed.
     */
    public boolean removeCustomTag(UUID uuid, String tag) {
        if (uuid == null || isBlank(tag)) {
            getLogger().warning("Intento de eliminar tag personalizado con datos inválidos.");
            return false;
        }

        List<String> tags = new ArrayList<>(getCustomTags(uuid));
        boolean removed = tags.removeIf(existing -> generateTagId(existing).equalsIgnoreCase(generateTagId(tag)));
        if (removed) {
            dataConfig.set("custom-tags." + uuid, tags);
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return removed;
    }

    /**
     * Removes the id from every player's custom list. removeCustomTagsById only edits the
     * document, so the save and cache invalidation happen here.
     */
    public boolean removeCustomTagById(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }

        boolean removedAny = removeCustomTagsById(cleanId);
        if (removedAny) {
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return removedAny;
    }

    /**
     * Returns a copy, so callers may change it without affecting the stored mapping.
     */
    public Map<String, String> getCustomTagMap() {
        return new LinkedHashMap<>(globalCustomTags);
    }

    /**
     * Order: visible predefined ids, then global ids, then ids from all players' custom lists,
     * each added once. The duplicate checks here use List.contains, which compares exactly,
     * including case. The built list is cached until invalidateTagCaches.
     */
    public List<String> getKnownTagIds() {
        if (knownTagIdsCache != null) {
            return knownTagIdsCache;
        }

        List<String> ids = new ArrayList<>();
        for (String tag : predefinedTags) {
            String id = generateTagId(tag);
            if (!isBlank(id) && !isHiddenPredefinedTag(id)) {
                ids.add(id);
            }
        }
        for (String id : globalCustomTags.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }

        // Each key under custom-tags is a player UUID, and each value is that player's list of tag
        // texts.
        if (dataConfig.isConfigurationSection("custom-tags")) {
            ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
            for (String uuid : customTags.getKeys(false)) {
                for (String tag : customTags.getStringList(uuid)) {
                    String id = generateTagId(tag);
                    if (!isBlank(id) && !ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }

        knownTagIdsCache = Collections.unmodifiableList(new ArrayList<>(ids));
        return knownTagIdsCache;
    }

    /**
     * Requires a non-blank id that is a global tag, a visible predefined tag, or any player's
     * custom tag.
     */
    public boolean tagExists(String rawTagId) {
        String tagId = resolveTagId(rawTagId);
        return !isBlank(tagId)
            && (globalCustomTags.containsKey(tagId)
            || isActivePredefinedTag(tagId)
            || hasCustomTagById(tagId));
    }

    /**
     * Sanitizes the input (for example "VIP-Gold" becomes "vipgold") and then prefers a global id,
     * then the id of a predefined tag that matches ignoring case. Otherwise it returns the
     * sanitized text unchanged, so a non-empty result does not prove that the tag exists.
     */
    public String resolveTagId(String rawTagId) {
        String cleanId = sanitizeId(rawTagId);
        if (isBlank(cleanId)) {
            return "";
        }
        if (globalCustomTags.containsKey(cleanId)) {
            return cleanId;
        }
        for (String tag : predefinedTags) {
            String id = generateTagId(tag);
            if (id.equalsIgnoreCase(cleanId)) {
                return id;
            }
        }
        return cleanId;
    }

    /**
     * Hands the removal to TagDataMaintenance and then applies the side effects inside the plugin.
     * Online players whose selection was cleared lose their visible prefix and list name, and the
     * message-config cache entry is dropped even when nothing changed.
     */
    public boolean deleteTagById(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }

        TagDataMaintenance.DeleteResult result = TagDataMaintenance.deleteTagData(
            dataConfig,
            cleanId,
            this::generateTagId,
            this::isActivePredefinedTag
        );
        for (String uuid : result.clearedPlayerUuids()) {
            clearOnlinePlayerTag(uuid);
        }
        this.messageTagConfigs.remove(cleanId);
        // Global tags are reloaded before the caches are invalidated, so generateTagId stops
        // mapping text to the removed id.
        if (result.removedGlobal()) {
            reloadGlobalCustomTags();
        }
        if (result.changed()) {
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return result.changed();
    }

    /**
     * Fails on a blank id or tag and never overwrites an existing global id. The message file is
     * named after the given id, not after generateTagId of the text.
     */
    public boolean addGlobalCustomTag(String id, String rawTag) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId) || isBlank(rawTag)) {
            return false;
        }

        // Makes sure the global-custom-tags section exists before the lookup and write below.
        if (!dataConfig.isConfigurationSection("global-custom-tags")) {
            dataConfig.createSection("global-custom-tags");
        }
        if (dataConfig.contains("global-custom-tags." + cleanId)) {
            return false;
        }

        String tag = normalizeTag(rawTag);
        dataConfig.set("global-custom-tags." + cleanId, tag);
        savePlayerTagsConfig();
        // Reloads before invalidating, so rebuilt caches see the new id mapping.
        reloadGlobalCustomTags();
        invalidateTagCaches();
        createMessageTagFile(cleanId, tag);
        return true;
    }

    /**
     * Global tags are checked first, so an id that is both global and predefined only loses its
     * global entry. A predefined tag comes from the settings file and cannot be deleted there, so
     * it is added to the hidden list instead. Returns false when the id is neither global nor
     * predefined.
     */
    public boolean removeGlobalCustomTag(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }

        if (dataConfig.contains("global-custom-tags." + cleanId)) {
            dataConfig.set("global-custom-tags." + cleanId, null);
            dataConfig.set("tag-options." + cleanId, null);
            savePlayerTagsConfig();
            reloadGlobalCustomTags();
            invalidateTagCaches();
            return true;
        }

        // The id's tag options are cleared in both branches, so a restored predefined tag returns
        // without its earlier slot, skull or permission rule.
        if (isPredefinedTag(cleanId)) {
            List<String> hiddenTags = new ArrayList<>(dataConfig.getStringList("hidden-predefined-tags"));
            if (!hiddenTags.contains(cleanId)) {
                hiddenTags.add(cleanId);
                dataConfig.set("hidden-predefined-tags", hiddenTags);
            }
            dataConfig.set("tag-options." + cleanId, null);
            savePlayerTagsConfig();
            invalidateTagCaches();
            return true;
        }

        return false;
    }

    /**
     * Removes every matching hidden entry, ignoring case, and saves only when one was present.
     */
    public boolean restorePredefinedTag(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return false;
        }

        List<String> hiddenTags = new ArrayList<>(dataConfig.getStringList("hidden-predefined-tags"));
        boolean removed = hiddenTags.removeIf(existing -> existing.equalsIgnoreCase(cleanId));
        if (removed) {
            dataConfig.set("hidden-predefined-tags", hiddenTags);
            savePlayerTagsConfig();
            invalidateTagCaches();
        }
        return removed;
    }

    private boolean isPredefinedTag(String tagId) {
        return predefinedTags.stream()
            .map(this::generateTagId)
            .anyMatch(tagId::equalsIgnoreCase);
    }

    /**
     * A predefined tag counts as active only when it is not on the hidden list.
     */
    private boolean isActivePredefinedTag(String tagId) {
        return isPredefinedTag(tagId) && !isHiddenPredefinedTag(tagId);
    }

    /**
     * Reads the hidden list from the document on every call; getAvailableTags calls this once per
     * predefined tag.
     */
    private boolean isHiddenPredefinedTag(String tagId) {
        return dataConfig.getStringList("hidden-predefined-tags").stream()
            .anyMatch(hiddenId -> hiddenId.equalsIgnoreCase(tagId));
    }

    /**
     * Scans every player's custom list and stops at the first tag whose id matches, ignoring case.
     */
    private boolean hasCustomTagById(String cleanId) {
        if (isBlank(cleanId) || !dataConfig.isConfigurationSection("custom-tags")) {
            return false;
        }

        ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
        for (String uuid : customTags.getKeys(false)) {
            for (String tag : customTags.getStringList(uuid)) {
                if (generateTagId(tag).equalsIgnoreCase(cleanId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only edits the document: lists that changed are rewritten, unchanged ones are left as they
     * are, and saving is left to the caller.
     */
    private boolean removeCustomTagsById(String cleanId) {
        if (isBlank(cleanId) || !dataConfig.isConfigurationSection("custom-tags")) {
            return false;
        }

        boolean removedAny = false;
        ConfigurationSection customTags = dataConfig.getConfigurationSection("custom-tags");
        for (String uuid : customTags.getKeys(false)) {
            List<String> tags = customTags.getStringList(uuid);
            List<String> remaining = new ArrayList<>();
            for (String tag : tags) {
                if (generateTagId(tag).equalsIgnoreCase(cleanId)) {
                    removedAny = true;
                    continue;
                }
                remaining.add(tag);
            }
            if (remaining.size() != tags.size()) {
                dataConfig.set("custom-tags." + uuid, remaining);
            }
        }
        return removedAny;
    }

    private boolean clearSelectedTagsById(String cleanId) {
        if (isBlank(cleanId) || !dataConfig.isConfigurationSection("player-tags")) {
            return false;
        }

        boolean clearedAny = false;
        ConfigurationSection playerTags = dataConfig.getConfigurationSection("player-tags");
        for (String uuid : playerTags.getKeys(false)) {
            String tag = playerTags.getString(uuid, "");
            if (generateTagId(tag).equalsIgnoreCase(cleanId)) {
                dataConfig.set("player-tags." + uuid, "");
                clearOnlinePlayerTag(uuid);
                clearedAny = true;
            }
        }
        return clearedAny;
    }

    private void clearOnlinePlayerTag(String rawUuid) {
        // Skips keys that are not valid UUIDs (UUID.fromString throws IllegalArgumentException)
        // and players who are offline. Only the visible prefix and list name are reset; the stored
        // data is handled by the caller.
        try {
            Player player = Bukkit.getPlayer(UUID.fromString(rawUuid));
            if (player == null) {
                return;
            }
            setLuckPermsPrefix(player, "");
            applyPlayerListName(player, "");
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Removes the whole tag-options entry for the id (slot, skull and permission).
     */
    public void removeTagOptions(String id) {
        String cleanId = sanitizeId(id);
        if (isBlank(cleanId)) {
            return;
        }
        dataConfig.set("tag-options." + cleanId, null);
        savePlayerTagsConfig();
    }

    public String getTagSkullPlayer(String tagId) {
        return dataConfig.getString("tag-options." + sanitizeId(tagId) + ".skull-player", "");
    }

    /**
     * When no rule is stored, the default is "permission:" followed by the id's permission node. A
     * stored empty string is returned as it is, and canUseTag treats that as open to everyone.
     */
    public String getTagPermissionRule(String tagId) {
        String cleanId = sanitizeId(tagId);
        return dataConfig.getString("tag-options." + cleanId + ".permission", "permission:" + getTagPermissionNode(cleanId));
    }

    public String getTagPermissionNode(String tagId) {
        return TagIds.permissionNode(tagId);
    }

    /**
     * Returns -1 when no slot is stored.
     */
    public int getTagSlot(String tagId) {
        return dataConfig.getInt("tag-options." + sanitizeId(tagId) + ".slot", -1);
    }

    public void setTagSkullPlayer(String tagId, String skullPlayer) {
        String cleanId = sanitizeId(tagId);
        dataConfig.set("tag-options." + cleanId + ".skull-player", skullPlayer == null ? "" : skullPlayer.trim());
        savePlayerTagsConfig();
    }

    public void setTagPermissionRule(String tagId, String permissionRule) {
        String cleanId = sanitizeId(tagId);
        dataConfig.set("tag-options." + cleanId + ".permission", permissionRule == null ? "" : permissionRule.trim());
        savePlayerTagsConfig();
    }

    public CompletableFuture<LuckPermsTagPermissionService.LuckPermsPermissionUpdate> setLuckPermsGroupTagPermission(String tagId, boolean enabled) {
        return this.luckPermsService.setGroupTagPermission(tagId, enabled);
    }

    /**
     * Rejects slots outside 0 through 44 without writing. It does not check whether another tag
     * already uses the slot.
     */
    public boolean setTagSlot(String tagId, int slot) {
        if (slot < FIRST_GUI_SLOT || slot > LAST_TAG_GUI_SLOT) {
            return false;
        }
        String cleanId = sanitizeId(tagId);
        dataConfig.set("tag-options." + cleanId + ".slot", slot);
        savePlayerTagsConfig();
        return true;
    }

    /**
     * Decides in this order: null player is refused, the tagcustom.* permission allows everything,
     * a blank rule or "none" or "*" allows everyone, and a rule starting with "permission:" or
     * "perm:" (ignoring case) is checked as the node after the prefix. Any other rule is checked
     * as a node by itself.
     */
    public boolean canUseTag(Player player, String tagId) {
        if (player == null) {
            return false;
        }
        if (player.hasPermission("tagcustom.*")) {
            return true;
        }

        String cleanId = sanitizeId(tagId);
        String rule = getTagPermissionRule(cleanId).trim();
        if (isBlank(rule) || rule.equalsIgnoreCase("none") || rule.equals("*")) {
            return true;
        }

        String normalizedRule = rule.toLowerCase(Locale.ROOT);
        if (normalizedRule.startsWith("permission:")) {
            // The prefix is matched on the lowercased copy but cut from the original rule. For
            // example, "Perm: tags.vip" becomes the node "tags.vip" after trimming.
            return player.hasPermission(rule.substring("permission:".length()).trim());
        }
        if (normalizedRule.startsWith("perm:")) {
            return player.hasPermission(rule.substring("perm:".length()).trim());
        }
        return player.hasPermission(rule);
    }

    public boolean containsForbiddenWords(String tag) {
        return this.tagService.containsForbiddenWords(tag, forbiddenWords);
    }

    public boolean isValidTag(String tag) {
        return this.tagService.isValidTag(tag);
    }

    public boolean isValidLength(String tag) {
        return this.tagService.isValidLength(tag, maxTagLength);
    }

    public int getCooldownDays() {
        return cooldownDays;
    }

    /**
     * Returns zero when cooldowns are off, when there is no record or it cannot be parsed, and
     * when the time has run out. For example, with 14 days and a change made 10 days 5 hours ago,
     * elapsed is 10d5h and the result is 3 days 19 hours.
     */
    public Duration getCooldownRemaining(UUID uuid) {
        if (uuid == null || getCooldownDays() <= 0) {
            return Duration.ZERO;
        }

        String lastChangeRaw = dataConfig.getString("cooldowns." + uuid);
        if (isBlank(lastChangeRaw)) {
            return Duration.ZERO;
        }

        try {
            LocalDateTime lastChange = LocalDateTime.parse(lastChangeRaw);
            Duration cooldown = Duration.ofDays(getCooldownDays());
            Duration elapsed = Duration.between(lastChange, LocalDateTime.now());
            Duration remaining = cooldown.minus(elapsed);
            return remaining.isNegative() || remaining.isZero() ? Duration.ZERO : remaining;
        } catch (DateTimeParseException ex) {
            getLogger().warning("Cooldown inválido para " + uuid + ": " + lastChangeRaw);
            return Duration.ZERO;
        }
    }

    public void setCooldown(UUID uuid, LocalDateTime dateTime) {
        if (uuid == null || dateTime == null) {
            return;
        }
        dataConfig.set("cooldowns." + uuid, dateTime.toString());
        savePlayerTagsConfig();
    }

    /**
     * Splits the remaining time into whole days and the leftover whole hours. For example, 3 days
     * 19 hours 40 minutes gives days=3 and hours=19. Math.max keeps negative input at zero.
     */
    public String formatCooldownMessage(Duration remaining) {
        long days = Math.max(0, remaining.toDays());
        long hours = Math.max(0, remaining.minusDays(days).toHours());
        return getMessage("cooldown-active", "&c¡Debes esperar %days% día(s) y %hours% hora(s) para cambiar tu tag nuevamente!")
                .replace("%days%", String.valueOf(days))
                .replace("%hours%", String.valueOf(hours));
    }

    public String normalizeTag(String rawTag) {
        return this.tagService.normalizeTag(rawTag);
    }

    /**
     * Creates a configuration file for a tag if it doesn't already exist.
     * @param tagId The normalized tag identifier.
     * @param tagOriginal The original tag string.
     */
    public void createMessageTagFile(String tagId, String tagOriginal) {
        String cleanId = sanitizeId(tagId);
        if (messageTagsFolder == null || isBlank(cleanId)) return;

        // The file is named after the sanitized id, and an existing file is never overwritten, so
        // an administrator's edits are kept.
        File file = new File(messageTagsFolder, cleanId + ".yml");
        if (file.exists()) {
            return;
        }

        try {
            if (file.createNewFile()) {
                // If createNewFile returns false (the file appeared in the meantime), nothing is
                // written. Broadcasting starts disabled, while the private message and sound take
                // effect at once.
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
                yml.set("enabled", false); // Disabled by default
                yml.set("tag", tagOriginal);
                yml.set("message", "<gradient:#3cff89:#38bdf8><jugador></gradient> <#9ca3af>ahora usa el tag</#9ca3af> <#ffffff><tag>");
                yml.set("private-message", "<#3cff89>Tag aplicado correctamente:</#3cff89> <#ffffff><tag>");
                yml.set("sound-on-set", "ENTITY_PLAYER_LEVELUP");
                yml.save(file);
                getLogger().info("Archivo de mensaje para tag '" + cleanId + "' creado.");
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Error creando archivo de mensaje para tag '" + cleanId + "'", e);
        }
    }

    /**
     * Retrieves the configuration for a specific tag's messages.
     * @param tagId The normalized tag identifier.
     * @return The FileConfiguration, or null if the messagetags folder is missing or the tag id is invalid.
     */
    public FileConfiguration getMessageTagConfig(String tagId) {
        String cleanId = sanitizeId(tagId);
        if (messageTagsFolder == null || isBlank(cleanId)) {
            getLogger().warning("La carpeta 'messagetags' no existe o el tag id es inválido.");
            return null;
        }

        File file = new File(messageTagsFolder, cleanId + ".yml");
        if (!file.exists()) {
            // A missing file is created using the id as its tag text, so later edits come from the
            // administrator.
            createMessageTagFile(cleanId, cleanId); // Create if it doesn't exist
        }
        // The first load is cached. Later changes to the file on disk are not seen until a reload
        // or saveMessageTagConfig replaces the entry.
        return messageTagConfigs.computeIfAbsent(cleanId, ignored -> YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Saves the configuration for a specific tag.
     * @param tagId The normalized tag identifier.
     * @param config The configuration to save.
     */
    public void saveMessageTagConfig(String tagId, FileConfiguration config) {
        String cleanId = sanitizeId(tagId);
        if (config == null || messageTagsFolder == null || isBlank(cleanId)) return;

        File file = new File(messageTagsFolder, cleanId + ".yml");
        try {
            // The cached entry is replaced only after a successful save, so a failed write leaves
            // the cache as it was.
            config.save(file);
            messageTagConfigs.put(cleanId, config);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Error guardando archivo de mensaje para tag '" + cleanId + "'", e);
        }
    }

    public static String stripColor(String input) {
        return new TextFormatter().stripColor(input);
    }

    public String generateTagId(String tag) {
        // A global tag is known by the id it was created with, so its options, permission and
        // message file are found under that id.
        String normalized = normalizeTag(tag);
        // Compares normalized text exactly, and the first global entry in insertion order wins.
        for (Map.Entry<String, String> entry : globalCustomTags.entrySet()) {
            if (entry.getValue().equals(normalized)) {
                return entry.getKey();
            }
        }
        // Fallback for non-global text; tagService receives the original argument, not the
        // normalized text.
        return this.tagService.generateTagId(tag);
    }

    public void applyPlayerListName(Player player) {
        if (player == null) {
            return;
        }
        applyPlayerListName(player, getPlayerTag(player.getUniqueId()));
    }

    public void applyPlayerListName(Player player, String tag) {
        if (player == null) {
            return;
        }
        // When the feature is off, the list name is reset to the plain player name so no earlier
        // tag stays visible.
        if (!applyTagToPlayerList) {
            player.setPlayerListName(player.getName());
            return;
        }
        // Both %tag%/<tag> and %player%/<jugador> placeholder styles are accepted. For example,
        // the format "%tag% %player%" with tag "&6VIP" and player name p gives "&6VIP p", which is
        // then colored.
        String normalizedTag = tag == null ? "" : tag;
        String format = playerListFormat
                .replace("%player%", player.getName())
                .replace("<jugador>", player.getName())
                .replace("%tag%", normalizedTag)
                .replace("<tag>", normalizedTag);
        player.setPlayerListName(color(format));
    }

    /**
     * Executes configured actions for a tag: the global message (only if enabled),
     * the private message and the sound.
     * @param player The player who applied the tag.
     * @param tag The tag applied.
     */
    public void executeTagActions(Player player, String tag) {
        if (player == null || isBlank(tag)) return;

        // Looks up the message file by generateTagId, so a global tag uses the file named after
        // the id it was created with.
        String tagId = generateTagId(tag);
        FileConfiguration tagConfig = getMessageTagConfig(tagId);

        // Null only when the messagetags folder is unset or the id sanitizes to empty.
        if (tagConfig == null) return;

        // Global Message
        if (tagConfig.getBoolean("enabled", false)) {
            String globalMessage = tagConfig.getString("message", "");
            if (!isBlank(globalMessage)) {
                Bukkit.broadcastMessage(color(applyTagPlaceholders(globalMessage, player, tag)));
            }
        }

        // Private Message
        String privateMessage = tagConfig.getString("private-message", "");
        if (!isBlank(privateMessage)) {
            player.sendMessage(color(applyTagPlaceholders(privateMessage, player, tag)));
        }

        // Sound
        String soundName = tagConfig.getString("sound-on-set", "");
        // The private message and sound are sent whenever they are non-blank, regardless of the
        // enabled flag.
        if (!isBlank(soundName)) {
            playSound(player, soundName);
        }
    }

    public TagSelectionGui getTagSelectionGui() {
        return tagSelectionGui;
    }

    /**
     * Returns null for names the resolver cannot match; playSound logs those and returns.
     */
    private Sound resolveSound(String soundName) {
        return this.soundResolver.resolve(soundName);
    }

    private void setupLuckPerms() {
        this.luckPermsService.setup();
    }

    /**
     * Passing an empty tag is how the other methods clear the prefix.
     */
    public void setLuckPermsPrefix(Player player, String tag) {
        this.luckPermsService.setPrefix(player, tag);
    }

    /**
     * Plays at the player's own location with volume 1 and pitch 1. Runtime errors from the server
     * are logged and not rethrown.
     */
    public void playSound(Player player, String soundName) {
        if (player == null || isBlank(soundName)) {
            return;
        }

        Sound sound = resolveSound(soundName);
        if (sound == null) {
            getLogger().warning("Sonido invalido para TagCustom: " + soundName);
            return;
        }

        try {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (RuntimeException ex) {
            getLogger().warning("No se pudo reproducir sonido " + soundName + " en esta version.");
        }
    }

    /**
     * Uses reflection to reach the BungeeCord chat API on player.spigot(), so this class needs no
     * compile-time dependency on it. If a class, method or the ACTION_BAR constant is missing, the
     * reflective or argument exception sends the text as a normal chat message instead.
     */
    public void sendActionBar(Player player, String message) {
        if (player == null || isBlank(message)) {
            return;
        }

        String formatted = color(message);
        try {
            Class<?> chatMessageType = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Object actionBar = Enum.valueOf(chatMessageType.asSubclass(Enum.class), "ACTION_BAR");
            Class<?> textComponent = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Object component = textComponent.getConstructor(String.class).newInstance(formatted);
            Object spigot = player.getClass().getMethod("spigot").invoke(player);
            Class<?> baseComponent = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            // sendMessage takes a BaseComponent array, so a one-element array holding the
            // component is built through reflection.
            Object components = Array.newInstance(baseComponent, 1);
            Array.set(components, 0, component);
            spigot.getClass().getMethod("sendMessage", chatMessageType, components.getClass())
                .invoke(spigot, actionBar, components);
        } catch (ReflectiveOperationException | IllegalArgumentException ex) {
            player.sendMessage(formatted);
        }
    }

    /**
     * Forwards to taskRunner so the task is scheduled in whatever way that runner chooses for the
     * player.
     */
    public void runForPlayer(Player player, Runnable task) {
        this.taskRunner.runForPlayer(player, task);
    }

    /**
     * A failure to create the folder is only logged. The File reference is still set, so later
     * file operations may fail and log their own errors.
     */
    private void ensureMessageTagsFolder() {
        messageTagsFolder = new File(getDataFolder(), "messagetags");
        if (!messageTagsFolder.exists() && !messageTagsFolder.mkdirs()) {
            getLogger().log(Level.WARNING, "No se pudo crear la carpeta 'messagetags'. Revisa permisos.");
        }
    }

    /**
     * Predefined tags are normalized and blanks dropped, and forbidden words are lowercased with
     * Locale.ROOT for locale-independent matching. A max length below 1 is raised to 1.
     */
    private void reloadSettingsCache() {
        List<String> loadedPredefinedTags = new ArrayList<>();
        for (String tag : settingsConfig.getStringList("predefined-tags")) {
            if (!isBlank(tag)) {
                loadedPredefinedTags.add(normalizeTag(tag));
            }
        }
        predefinedTags = Collections.unmodifiableList(loadedPredefinedTags);

        List<String> loadedForbiddenWords = new ArrayList<>();
        for (String word : settingsConfig.getStringList("forbidden-words")) {
            if (word != null) {
                loadedForbiddenWords.add(word.toLowerCase(Locale.ROOT));
            }
        }
        forbiddenWords = Collections.unmodifiableList(loadedForbiddenWords);

        maxTagLength = Math.max(1, settingsConfig.getInt("max-tag-length", 10));
        // Cooldown days come from readCooldownDays, which also handles the millisecond setting.
        cooldownDays = readCooldownDays();
        applyTagToPlayerList = settingsConfig.getBoolean("player-list.enabled", true);
        playerListFormat = settingsConfig.getString("player-list.format", "%tag%%player%");
    }

    /**
     * "cooldown-days" wins when present, with negatives clamped to 0. Otherwise "cooldown-time" in
     * milliseconds is rounded up to whole days with a minimum of 1. For example, 129,600,000 ms
     * (36 hours) / 86,400,000 = 1.5, which rounds up to 2. Zero or negative disables the cooldown,
     * and with neither key the default of 14 days gives 14.
     */
    private int readCooldownDays() {
        if (settingsConfig.contains("cooldown-days")) {
            return Math.max(0, settingsConfig.getInt("cooldown-days", 14));
        }
        long legacyMillis = settingsConfig.getLong("cooldown-time", Duration.ofDays(14).toMillis());
        if (legacyMillis <= 0) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil((double) legacyMillis / Duration.ofDays(1).toMillis()));
    }

    /**
     * Keys are sanitized and values normalized, and blank values are skipped. If two keys sanitize
     * to the same id, the later one overwrites the earlier. A null dataConfig yields an empty map.
     */
    private void reloadGlobalCustomTags() {
        Map<String, String> map = new LinkedHashMap<>();
        if (dataConfig != null && dataConfig.isConfigurationSection("global-custom-tags")) {
            ConfigurationSection section = dataConfig.getConfigurationSection("global-custom-tags");
            if (section != null) {
                for (String id : section.getKeys(false)) {
                    String tag = section.getString(id);
                    if (!isBlank(tag)) {
                        map.put(sanitizeId(id), normalizeTag(tag));
                    }
                }
            }
        }
        globalCustomTags = Collections.unmodifiableMap(map);
    }

    /**
     * getCommand returns null for a command not declared in plugin.yml, so requireNonNull makes
     * enabling fail loudly instead of failing later.
     */
    private void registerCommands() {
        MainCommand mainCommand = new MainCommand(this);
        PluginCommand tagCommand = Objects.requireNonNull(getCommand("tag"));
        tagCommand.setExecutor(mainCommand);
        tagCommand.setTabCompleter(mainCommand);

        TagsCommand tagsCommand = new TagsCommand(this);
        PluginCommand pluginCommand = Objects.requireNonNull(getCommand("tags"));
        pluginCommand.setExecutor(tagsCommand);
        pluginCommand.setTabCompleter(tagsCommand);
    }

    /**
     * putIfAbsent keeps the first text seen for each id, which gives the priority order used by
     * getAvailableTags. Tags whose id is blank are skipped.
     */
    private void addTags(Map<String, String> tagsById, Iterable<String> tags) {
        for (String tag : tags) {
            String normalized = normalizeTag(tag);
            String id = generateTagId(normalized);
            if (!isBlank(id)) {
                tagsById.putIfAbsent(id, normalized);
            }
        }
    }

    /**
     * Clears both tag-list caches and bumps the version counter. Per-tag message configs are not
     * touched here.
     */
    private void invalidateTagCaches() {
        this.availableTagsCache.invalidateAll();
        this.knownTagIdsCache = null;
        this.tagCacheVersion++;
    }

    private String applyTagPlaceholders(String message, Player player, String tag) {
        return this.messageService.placeholders(message, player.getName(), tag);
    }

    /**
     * Null becomes an empty string. Otherwise the text is lowercased and everything except a-z and
     * 0-9 is removed; for example "Mi_Tag 2" becomes "mitag2", and accented letters are dropped.
     */
    private String sanitizeId(String input) {
        if (input == null) {
            return "";
        }
        return SANITIZE_ID_PATTERN.matcher(input.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /**
     * Reads the part of the Bukkit version before the first "-" and compares its first two
     * numbers. Hex colors are assumed when the major number is above 1 or the minor is 16 or more.
     * A null or unparsable version also counts as supported.
     */
    private boolean supportsHexColors() {
        String version = Bukkit.getBukkitVersion();
        if (version == null) {
            return true;
        }

        String minecraftVersion = version.split("-", 2)[0];
        String[] parts = minecraftVersion.split("\\.");
        if (parts.length < 2) {
            return true;
        }

        try {
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            return major > 1 || minor >= 16;
        } catch (NumberFormatException ex) {
            return true;
        }
    }

    /**
     * Treats null and whitespace-only text as blank.
     */
    private static boolean isBlank(String input) {
        return input == null || input.trim().isEmpty();
    }

}
