/*
 * Connects tags to LuckPerms. setup finds the LuckPerms service through Bukkit and stores it, and
 * until that succeeds the other operations return early. setGroupTagPermission turns a tag id into
 * a group name, then loads or creates that group. It replaces any node for the tag's permission
 * with one carrying the requested value, saves the group and reports the outcome as a
 * LuckPermsPermissionUpdate future. setPrefix loads a player's user, removes the tag-priority
 * prefix, adds the new one if the tag is not blank, saves the user and logs any failure.
 */
package tc.isd.services;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsTagPermissionService {
    /**
     * Priority of the prefix nodes this class manages. setPrefix removes only prefixes at exactly
     * this priority, so prefixes at other priorities are left alone.
     */
    private static final int TAG_PREFIX_PRIORITY = 100;

    private final JavaPlugin plugin;
    /**
     * Stays null if setup has not run or found no provider. Both public operations check it and
     * return early in that case.
     */
    private LuckPerms luckPerms;

    public LuckPermsTagPermissionService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before the other methods can do any work. If no LuckPerms registration exists, it
     * logs an error and leaves luckPerms null instead of throwing.
     */
    public void setup() {
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider == null) {
            plugin.getLogger().severe("LuckPerms no encontrado. El plugin no funcionara correctamente.");
            return;
        }

        luckPerms = provider.getProvider();
        plugin.getLogger().info("LuckPerms encontrado y cargado.");
    }

    public CompletableFuture<LuckPermsPermissionUpdate> setGroupTagPermission(String tagId, boolean enabled) {
        String groupName = TagIds.sanitize(tagId);
        String permission = TagIds.permissionNode(groupName);
        // A group name that is blank after sanitizing is unusable. The result then has success
        // false and an empty group name, and LuckPerms is never called.
        if (groupName.trim().isEmpty()) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(false, "", permission, enabled, false,
                    "ID de tag invalido."));
        }

        if (luckPerms == null) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(false, groupName, permission, enabled,
                    false, "LuckPerms no esta cargado."));
        }

        GroupManager groupManager = luckPerms.getGroupManager();
        // loadGroup yields an empty Optional when the group does not exist, and the chain then
        // falls back to creating the group.
        return groupManager.loadGroup(groupName)
                .thenCompose(optionalGroup -> {
                    CompletableFuture<Group> groupFuture;
                    if (optionalGroup.isPresent()) {
                        groupFuture = CompletableFuture.completedFuture(optionalGroup.get());
                    } else {
                        groupFuture = groupManager.createAndLoadGroup(groupName);
                    }

                    // Captured here so the final result can report whether this call created the
                    // group.
                    boolean createdGroup = !optionalGroup.isPresent();
                    return groupFuture.thenCompose(group -> {
                        // Removes every permission node whose key matches, ignoring case, so
                        // repeated calls replace the entry instead of stacking conflicting ones.
                        // For example, an earlier true node is removed before a false one is
                        // added.
                        group.data().clear(new Predicate<Node>() {
                            @Override
                            public boolean test(Node node) {
                                return node instanceof PermissionNode && node.getKey().equalsIgnoreCase(permission);
                            }
                        });
                        // When enabled is false, a node with value false is stored rather than the
                        // node simply being left out.
                        group.data().add(PermissionNode.builder(permission).value(enabled).build());
                        // Success is reported only after saveGroup completes. The save's own
                        // result is ignored.
                        return groupManager.saveGroup(group)
                                .thenApply(ignored -> new LuckPermsPermissionUpdate(true, groupName, permission,
                                        enabled, createdGroup, ""));
                    });
                })
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Error actualizando permiso LuckPerms para tag " + groupName, ex);
                    return new LuckPermsPermissionUpdate(false, groupName, permission, enabled, false,
                            "No se pudo guardar el permiso en LuckPerms.");
                });
    }

    /**
     * Fire-and-forget: the save future is not returned to the caller. Nothing happens when
     * LuckPerms is missing or the player is null.
     */
    public void setPrefix(Player player, String tag) {
        if (luckPerms == null || player == null) {
            return;
        }

        // The UUID and name are read now, so the asynchronous callbacks use these copies instead
        // of the Player object.
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // A null tag is treated like an empty one, which clears the tag prefix without adding a
        // new one.
        String safeTag = tag == null ? "" : tag;

        UserManager userManager = luckPerms.getUserManager();
        userManager.loadUser(uuid)
                .thenCompose(user -> {
                    // Only prefixes at TAG_PREFIX_PRIORITY are removed. For example, a rank prefix
                    // at priority 50 survives, while the old tag prefix at 100 is replaced.
                    user.data().clear(new Predicate<Node>() {
                        @Override
                        public boolean test(Node node) {
                            return node instanceof PrefixNode && ((PrefixNode) node).getPriority() == TAG_PREFIX_PRIORITY;
                        }
                    });
                    if (!safeTag.trim().isEmpty()) {
                        // A trailing space is appended to the tag. For example, the tag "&a[VIP]"
                        // is stored as the prefix "&a[VIP] ".
                        user.data().add(PrefixNode.builder(safeTag + " ", TAG_PREFIX_PRIORITY).build());
                    }
                    return userManager.saveUser(user);
                })
                .exceptionally(ex -> {
                    // The error is logged with the player's name, and returning null ends the
                    // chain normally.
                    plugin.getLogger().log(Level.SEVERE, "Error actualizando usuario LuckPerms para " + playerName, ex);
                    return null;
                });
    }

    /**
     * Immutable result of setGroupTagPermission. errorMessage is empty on success, and groupName
     * is empty when the tag id sanitized to blank.
     */
    public static final class LuckPermsPermissionUpdate {
        private final boolean success;
        private final String groupName;
        private final String permission;
        private final boolean enabled;
        private final boolean createdGroup;
        private final String errorMessage;

        public LuckPermsPermissionUpdate(boolean success, String groupName, String permission, boolean enabled,
                                         boolean createdGroup, String errorMessage) {
            this.success = success;
            this.groupName = groupName;
            this.permission = permission;
            this.enabled = enabled;
            this.createdGroup = createdGroup;
            this.errorMessage = errorMessage;
        }

        public boolean success() {
            return success;
        }

        public String groupName() {
            return groupName;
        }

        public String permission() {
            return permission;
        }

        public boolean enabled() {
            return enabled;
        }

        public boolean createdGroup() {
            return createdGroup;
        }

        public String errorMessage() {
            return errorMessage;
        }
    }
}
