/*
 * Turns a sound name from config into a Bukkit Sound, accepting namespaced and dotted forms. The
 * name is normalized, then tried through XSound, then as an exact Sound constant, then through a
 * small table of legacy names. null means every attempt failed.
 */
package tc.isd.services;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Sound;

import tc.isd.libs.xseries.XSound;

public final class SoundResolver {
    public Sound resolve(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        // For example, " minecraft:entity.player.levelup" becomes "ENTITY_PLAYER_LEVELUP". Every
        // "minecraft:" occurrence is removed, not only a leading one.
        String modern = name.trim()
                .replace("minecraft:", "")
                .replace('.', '_')
                .toUpperCase(Locale.ROOT);

        Sound xSound = resolveXSound(modern);
        if (xSound != null) {
            return xSound;
        }

        Sound direct = resolveByName(modern);
        if (direct != null) {
            return direct;
        }

        String legacy = modernToLegacy(modern);
        return legacy == null ? null : resolveByName(legacy);
    }

    private Sound resolveXSound(String name) {
        try {
            Optional<XSound> match = XSound.matchXSound(name);
            if (match.isPresent()) {
                return match.get().parseSound();
            }
        } catch (RuntimeException ignored) {
            // Fall back to the enum lookup.
        }
        return null;
    }

    private Sound resolveByName(String name) {
        try {
            // valueOf is called reflectively. An unknown name makes it throw
            // IllegalArgumentException, which invoke wraps in InvocationTargetException, a
            // ReflectiveOperationException, so the result is null.
            Method valueOf = Sound.class.getMethod("valueOf", String.class);
            Object sound = valueOf.invoke(null, name);
            return sound instanceof Sound ? (Sound) sound : null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private String modernToLegacy(String name) {
        // Only these four modern names have legacy equivalents. For example, ENTITY_PLAYER_LEVELUP
        // is retried as LEVEL_UP after the direct lookup fails.
        if ("ENTITY_PLAYER_LEVELUP".equals(name)) {
            return "LEVEL_UP";
        }
        if ("ENTITY_CHICKEN_EGG".equals(name)) {
            return "CHICKEN_EGG_POP";
        }
        if ("UI_BUTTON_CLICK".equals(name)) {
            return "CLICK";
        }
        if ("BLOCK_NOTE_BLOCK_PLING".equals(name)) {
            return "NOTE_PLING";
        }
        return null;
    }
}
