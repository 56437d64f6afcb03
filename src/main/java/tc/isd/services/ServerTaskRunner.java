/*
 * Schedules tasks either globally or on a player's own scheduler. At run time it chooses between
 * Folia-style schedulers found by reflection and the classic Bukkit scheduler. runForPlayer tries
 * the player's scheduler first and otherwise falls back to runSync. runSync tries the global
 * region scheduler, then BukkitScheduler.runTask. A null task is ignored.
 */
package tc.isd.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerTaskRunner {
    private final JavaPlugin plugin;

    public ServerTaskRunner(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void runSync(Runnable task) {
        if (task == null) {
            return;
        }

        // A true result means the task is already queued. Going on to the Bukkit scheduler as well
        // would run it twice.
        if (runOnFoliaGlobalScheduler(task)) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, task);
    }

    public void runForPlayer(Player player, Runnable task) {
        if (task == null) {
            return;
        }

        if (player != null && runOnFoliaEntityScheduler(player, task)) {
            return;
        }

        runSync(task);
    }

    private boolean runOnFoliaGlobalScheduler(Runnable task) {
        try {
            Method schedulerMethod = Bukkit.class.getMethod("getGlobalRegionScheduler");
            // A static method, hence the null receiver. Where the method does not exist, getMethod
            // throws NoSuchMethodException and this method returns false.
            Object scheduler = schedulerMethod.invoke(null);
            Method executeMethod = scheduler.getClass().getMethod("execute", Plugin.class, Runnable.class);
            executeMethod.invoke(scheduler, plugin, task);
            return true;
        } catch (ClassCastException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return false;
        }
    }

    private boolean runOnFoliaEntityScheduler(Player player, Runnable task) {
        try {
            Method schedulerMethod = player.getClass().getMethod("getScheduler");
            Object scheduler = schedulerMethod.invoke(player);
            Method executeMethod = scheduler.getClass().getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
            // Arguments match execute(Plugin, Runnable, Runnable, long): the plugin, the task,
            // null for the third callback and a delay of 1 tick.
            executeMethod.invoke(scheduler, plugin, task, null, 1L);
            return true;
        } catch (ClassCastException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return false;
        }
    }
}
