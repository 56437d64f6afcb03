// Stand-in for the LuckPerms plug-in (not served here; its API is): in-memory groups and users,
// reached through the real net.luckperms.api interfaces by java.lang.reflect.Proxy. It prints
// what is saved.
package stubserver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;

/**
 * Any method of these interfaces not named in a switch answers null here, where LuckPerms gives
 * real data; one with a primitive return type then throws NullPointerException on unboxing.
 */
public final class StubLuckPerms {
    private final Map<String, List<Node>> groups = new LinkedHashMap<>();
    private final Map<UUID, List<Node>> users = new LinkedHashMap<>();
    private final Function<UUID, String> names;
    private final Consumer<String> out;
    public final LuckPerms api;

    public StubLuckPerms(Function<UUID, String> names, Consumer<String> out) {
        this.names = names;
        this.out = out;
        GroupManager groupManager = proxy(GroupManager.class, (method, args) -> switch (method) {
            case "loadGroup" -> CompletableFuture.completedFuture(Optional.ofNullable(groups.get((String) args[0]))
                    .map(nodes -> group((String) args[0])));
            case "createAndLoadGroup" -> {
                groups.putIfAbsent((String) args[0], new ArrayList<>());
                yield CompletableFuture.completedFuture(group((String) args[0]));
            }
            case "saveGroup" -> {
                String name = ((Group) args[0]).getName();
                out.accept("[LuckPerms] group " + name + ": " + describe(groups.get(name)));
                yield CompletableFuture.completedFuture(null);
            }
            default -> null;
        });
        UserManager userManager = proxy(UserManager.class, (method, args) -> switch (method) {
            case "loadUser" -> {
                users.putIfAbsent((UUID) args[0], new ArrayList<>());
                yield CompletableFuture.completedFuture(user((UUID) args[0]));
            }
            case "saveUser" -> {
                UUID id = ((User) args[0]).getUniqueId();
                out.accept("[LuckPerms] user " + names.apply(id) + ": " + describe(users.get(id)));
                yield CompletableFuture.completedFuture(null);
            }
            default -> null;
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (method, args) -> switch (method) {
            case "forPermission" -> builder(PermissionNode.Builder.class, PermissionNode.class);
            case "forPrefix" -> builder(PrefixNode.Builder.class, PrefixNode.class);
            default -> null;
        });
        this.api = proxy(LuckPerms.class, (method, args) -> switch (method) {
            case "getGroupManager" -> groupManager;
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> builders;
            default -> null;
        });
    }

    /**
     * What a group (by name) or a user (by UUID text) holds, as printed on save; null if unknown.
     */
    public String describe(String holder) {
        List<Node> nodes = groups.containsKey(holder) ? groups.get(holder)
                : users.get(holder.length() == 36 ? UUID.fromString(holder) : null);
        return nodes == null ? null : describe(nodes);
    }

    private static String describe(List<Node> nodes) {
        String text = nodes.stream().map(node -> node instanceof PrefixNode prefix
                ? "prefix " + prefix.getPriority() + " \"" + prefix.getMetaValue() + "\""
                : node.getKey() + "=" + node.getValue()).collect(Collectors.joining(", "));
        return text.isEmpty() ? "no nodes" : text;
    }

    private Group group(String name) {
        return proxy(Group.class, (method, args) -> switch (method) {
            case "getName", "getFriendlyName" -> name;
            case "data" -> nodeMap(groups.get(name));
            default -> null;
        });
    }

    private User user(UUID id) {
        return proxy(User.class, (method, args) -> switch (method) {
            case "getUniqueId" -> id;
            case "getUsername", "getFriendlyName" -> names.apply(id);
            case "data" -> nodeMap(users.get(id));
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    private static NodeMap nodeMap(List<Node> nodes) {
        return proxy(NodeMap.class, (method, args) -> switch (method) {
            case "add" -> {
                // Appends every node and reports SUCCESS even when an equal node is already held,
                // so duplicates pile up; LuckPerms answers FAIL_ALREADY_HAS and keeps one.
                nodes.add((Node) args[0]);
                yield DataMutateResult.SUCCESS;
            }
            case "clear" -> {
                nodes.removeIf(args == null ? node -> true : (Predicate<Node>) args[0]);
                yield null;
            }
            case "toCollection" -> new ArrayList<>(nodes);
            default -> null;
        });
    }

    /**
     * A node builder: it keeps what it is given (permission, prefix, priority, value) and builds a
     * node of the given type that answers with those values.
     */
    @SuppressWarnings("unchecked")
    private static <B> B builder(Class<B> builderType, Class<? extends Node> nodeType) {
        Map<String, Object> values = new HashMap<>();
        values.put("value", true);
        B[] self = (B[]) new Object[1];
        self[0] = proxy(builderType, (method, args) -> {
            if (method.equals("build")) {
                Map<String, Object> fixed = new HashMap<>(values);
                return proxy(nodeType, (nodeMethod, nodeArgs) -> switch (nodeMethod) {
                    case "getKey" -> fixed.containsKey("prefix")
                            ? "prefix." + fixed.get("priority") + "." + fixed.get("prefix") : fixed.get("permission");
                    case "getPermission" -> fixed.get("permission");
                    case "getMetaValue" -> fixed.get("prefix");
                    case "getPriority" -> fixed.get("priority");
                    case "getValue" -> fixed.get("value");
                    default -> null;
                });
            }
            if (args != null && args.length == 1) {
                values.put(method, args[0]);
            }
            return self[0];
        });
        return self[0];
    }

    private interface Handler {
        Object invoke(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(StubLuckPerms.class.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> switch (method.getName()) {
                    // Proxies are equal only to themselves, so two nodes built with the same
                    // values differ here, while LuckPerms nodes compare by their content.
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> type.getSimpleName();
                    default -> handler.invoke(method.getName(), args);
                }));
    }
}
