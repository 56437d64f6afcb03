// Stand-in for a Bukkit server (none can be had here): it loads the plug-in jars of plugins/,
// enables them, and plays players and an operator from console lines, printing what they get.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

/**
 * Acts as server, plug-in manager, scheduler, services manager and item factory in one object;
 * unlike Bukkit nothing runs on ticks, and scheduled tasks run only when load or run drains the
 * queue after its own work.
 */
public class StubServer implements Server, PluginManager, BukkitScheduler, ServicesManager, ItemFactory {
    private static final String HELP = String.join("\n",
            "Console lines: join <name> | quit <name> | op <name> | perm <name> <node> (-<node> denies it)",
            "  <name>: /<command> <args>   (console: /<command> <args> runs it as the console)",
            "  tab <name>: /<command> <args>   | inv <name> | click <name> <slot> | stop");

    private final File folder;
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StubLuckPerms luckPerms;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node is granted to this console; on Bukkit the console counts as an operator,
            // so a node whose default is false is still denied it.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    /**
     * A server whose working folder is the given one (plug-ins get plugins/&lt;name&gt;/). With
     * withLuckPerms, the LuckPerms stand-in is registered first, as the LuckPerms plug-in would be.
     */
    public StubServer(File folder, boolean withLuckPerms) {
        this.folder = folder;
        Bukkit.setServer(this);
        this.luckPerms = withLuckPerms ? new StubLuckPerms(this::nameOf, this::print) : null;
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod(withLuckPerms ? "register" : "unregister",
                    withLuckPerms ? new Class<?>[] {LuckPerms.class} : new Class<?>[0]);
            register.setAccessible(true);
            register.invoke(null, withLuckPerms ? new Object[] {luckPerms.api} : new Object[0]);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        if (withLuckPerms) {
            register(LuckPerms.class, luckPerms.api, null, ServicePriority.Normal);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."), true);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader()));
        }
        server.print(HELP);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (echo && !line.isBlank()) {
                System.out.println("> " + line);
            }
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    public List<String> output() {
        return output;
    }

    public StubLuckPerms luckPerms() {
        return luckPerms;
    }

    /**
     * The player of that name, known from now on, online or not.
     */
    public StubPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StubPlayer(this, name));
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds, and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) {
        try {
            URL descriptor = loader instanceof URLClassLoader jar ? jar.findResource("plugin.yml") : loader.getResource("plugin.yml");
            Map<String, Object> values;
            try (InputStream in = descriptor.openStream()) {
                values = new Yaml().load(in);
            }
            PluginDescriptionFile description = new PluginDescriptionFile(values);
            // Each plug-in is enabled as soon as it is loaded, in file listing order, with no
            // regard for depend or softdepend as Bukkit has.
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
            Constructor<PluginCommand> newCommand = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            newCommand.setAccessible(true);
            // Command names only: a real server also registers each alias from plugin.yml and a
            // plugin-name:command form.
            for (String name : description.getCommands().keySet()) {
                commands.put(name.toLowerCase(Locale.ROOT), newCommand.newInstance(name, plugin));
            }
            description.getPermissions().forEach((node, permission) ->
                    permissionDefaults.put(node, String.valueOf(permission == null ? "op" : permission.getOrDefault("default", "op"))));
            plugins.add(plugin);
            print("[server] Enabling " + description.getName() + " v" + description.getVersion());
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            print("[server] Error occurred while enabling a plug-in: " + ex);
            ex.printStackTrace(System.out);
        }
        runTasks();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                Throwable thrown = record.getThrown();
                print("[" + name + "] " + level + record.getMessage() + (thrown == null ? "" : " (" + thrown + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /**
     * Runs one console line (see HELP), then the tasks it scheduled.
     */
    public void run(String line) {
        String text = line.stripLeading().replace("\r", "");
        try {
            int colon = text.indexOf(": /");
            if (colon > 0) {
                String who = text.substring(0, colon).trim();
                boolean tab = who.startsWith("tab ");
                who = tab ? who.substring(4).trim() : who;
                CommandSender sender = who.equalsIgnoreCase("console") ? console : getPlayerExact(who);
                if (sender == null) {
                    print("[server] " + who + " is not online.");
                } else if (tab) {
                    print("[tab " + who + "] " + String.join(", ", complete(sender, text.substring(colon + 3))));
                } else {
                    dispatch(sender, text.substring(colon + 3));
                }
            } else if (!text.isEmpty() && !text.startsWith("#")) {
                String[] words = text.split("\\s+");
                switch (words[0]) {
                    case "join" -> join(words[1]);
                    case "quit" -> {
                        player(words[1]).setOnline(false);
                        print("[server] " + words[1] + " left the game");
                    }
                    case "op" -> {
                        player(words[1]).setOp(true);
                        print("[server] Made " + words[1] + " a server operator");
                    }
                    case "perm" -> {
                        player(words[1]).grant(words[2]);
                        print("[server] " + words[1] + (words[2].startsWith("-") ? " is denied " + words[2].substring(1) : " now has " + words[2]));
                    }
                    case "inv" -> inventory(words[1]);
                    case "click" -> click(words[1], Integer.parseInt(words[2]));
                    case "stop" -> stop();
                    default -> print(HELP);
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
            print(HELP);
        }
        runTasks();
    }

    private void join(String name) {
        StubPlayer player = player(name);
        player.setOnline(true);
        print("[server] " + player.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
    }

    private void inventory(String name) {
        InventoryView view = player(name).getOpenInventory();
        if (view == null) {
            print("[inv " + name + "] no open menu");
            return;
        }
        print("[inv " + name + "] " + view.getTitle());
        ((StubInventory) view.getTopInventory()).describe().forEach(item -> print("  " + item));
    }

    private void click(String name, int slot) {
        InventoryView view = player(name).getOpenInventory();
        if (view == null) {
            print("[click " + name + "] no open menu");
            return;
        }
        callEvent(new InventoryClickEvent(view, slot));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("[server] Unknown command. Known: " + commands.keySet());
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            print("[server] An internal error occurred while attempting to perform this command: " + ex);
            ex.printStackTrace(System.out);
        }
    }

    private List<String> complete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? Collections.emptyList()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void callEvent(Event event) {
        // Handlers run in registration order; EventPriority and ignoreCancelled are not honoured
        // as on Bukkit.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                    print("[server] Could not pass event " + event.getEventName() + ": " + cause);
                    cause.printStackTrace(System.out);
                }
            }
        }
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException ex) {
                print("[server] Task failed: " + ex);
            }
        }
    }

    public void stop() {
        List<JavaPlugin> enabled = new ArrayList<>(plugins);
        Collections.reverse(enabled);
        for (JavaPlugin plugin : enabled) {
            print("[server] Disabling " + plugin.getName());
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException ex) {
                print("[server] Error occurred while disabling " + plugin.getName() + ": " + ex);
            }
        }
        // Commands, event handlers and services stay registered after disabling here; Bukkit
        // unregisters a disabled plug-in's listeners and services and cancels its tasks.
        plugins.clear();
        tasks.clear();
        print("[server] Stopped.");
    }

    boolean permissionDefault(String node, boolean op) {
        // An undeclared permission is given to operators, as on a real server.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not-op here; Bukkit also takes forms such as !operator and
            // notadmin.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    private String nameOf(UUID id) {
        Player player = getPlayer(id);
        return player == null ? id.toString() : player.getName();
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return "StandIn-1 (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StubPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(player -> ((StubPlayer) player).received().add("[broadcast] " + message));
        return online.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is taken; Bukkit rejects a chest size that is not a multiple of 9.
        return new StubInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared in the listener's own class are found; Bukkit also finds public
        // handlers inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Not run on a tick; getTaskId is an identity hash rather than Bukkit's sequential id, so
        // two tasks may share one.
        tasks.add(task);
        return new BukkitTask() {
            @Override
            public int getTaskId() {
                return System.identityHashCode(task);
            }

            @Override
            public void cancel() {
                tasks.remove(task);
            }
        };
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider per service, the last registered replacing the one before whatever its
        // priority; Bukkit keeps all and returns the highest-priority one.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        // Every other material gets the plain meta here; Bukkit gives type-specific metas, such as
        // for leather armour or books.
        return material == Material.AIR ? null : material == Material.PLAYER_HEAD ? new StubInventory.Skull() : new StubInventory.Meta();
    }
}
