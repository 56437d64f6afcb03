/*
 * Naming schemes that map() can attach to a name given to a handle.
 */
package tc.isd.libs.xseries.reflection.minecraft;

public enum MinecraftMapping {
    MOJANG,
    OBFUSCATED,
    SPIGOT
}
