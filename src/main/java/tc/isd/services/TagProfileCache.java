/*
 * Puts custom textures and owners on player-head item meta. For a texture URL it builds an authlib
 * GameProfile by reflection, with a textures property that holds base64 JSON pointing at the URL.
 * Profiles are cached by URL, with at most 256 entries, each dropped six hours after its last
 * access. A profile is applied first through a declared setProfile method and, if that fails, by
 * writing a field named profile anywhere in the meta's class chain.
 */
package tc.isd.services;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.meta.SkullMeta;

import tc.isd.libs.caffeine.cache.Cache;
import tc.isd.libs.caffeine.cache.Caffeine;

public final class TagProfileCache {
   private static final Logger LOGGER = Logger.getLogger(TagProfileCache.class.getName());

   private static final Cache<String, Object> TEXTURE_PROFILE_CACHE = Caffeine.newBuilder()
      .maximumSize(256L)
      .expireAfterAccess(6L, TimeUnit.HOURS)
      .build();

   private TagProfileCache() {
   }

   public static void applyTexture(SkullMeta meta, String textureUrl) {
      if (meta == null || textureUrl == null || textureUrl.trim().isEmpty()) {
         return;
      }

      // When the loader returns null, Caffeine stores no entry, so a server without authlib
      // retries the lookup on each call and skips the meta.
      Object profile = TEXTURE_PROFILE_CACHE.get(textureUrl, TagProfileCache::createTextureProfile);
      if (profile == null) {
         return;
      }

      if (applyProfileWithMethod(meta, profile)) {
         return;
      }

      applyProfileWithField(meta, profile);
   }

   public static void applyOwner(SkullMeta meta, String playerName) {
      if (meta == null || playerName == null || playerName.trim().isEmpty()) {
         return;
      }

      try {
         // Any error, including linkage errors, is logged at FINE and otherwise ignored, so a
         // failed owner leaves the meta as it was.
         meta.setOwner(playerName.trim());
      } catch (Throwable ex) {
         LOGGER.log(Level.FINE, "No se pudo aplicar owner de skull para " + playerName, ex);
      }
   }

   public static boolean isPlayerSkinReady(String playerName) {
      return true;
   }

   private static Object createTextureProfile(String textureUrl) {
      try {
         Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
         Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");

         // The name-based UUID comes from the URL bytes, so the same URL always yields the same
         // profile id.
         UUID textureId = UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8));
         Object profile = gameProfileClass.getConstructor(UUID.class, String.class).newInstance(textureId, null);

         Object properties = gameProfileClass.getMethod("getProperties").invoke(profile);
         // The property value is the base64 of a JSON object of the form textures.SKIN.url. The
         // URL is inserted as it is, without escaping.
         String encodedTexture = Base64.getEncoder().encodeToString(
            ("{\"textures\":{\"SKIN\":{\"url\":\"" + textureUrl + "\"}}}").getBytes(StandardCharsets.UTF_8)
         );
         Object property = propertyClass.getConstructor(String.class, String.class).newInstance("textures", encodedTexture);
         // "put" is looked up on the runtime class of the property map and invoked with the
         // generic Object signature.
         properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", property);

         return profile;
      } catch (ReflectiveOperationException ex) {
         LOGGER.log(Level.FINE, "Textura de cabeza no compatible en este servidor: " + textureUrl, ex);
         return null;
      }
   }

   private static boolean applyProfileWithMethod(SkullMeta meta, Object profile) {
      try {
         // getDeclaredMethod only searches the meta's own runtime class, and the parameter type
         // must equal the profile's exact class. Any failure returns false so that the field
         // fallback runs.
         Method method = meta.getClass().getDeclaredMethod("setProfile", profile.getClass());
         method.setAccessible(true);
         method.invoke(meta, profile);
         return true;
      } catch (ReflectiveOperationException ignored) {
         return false;
      }
   }

   /**
    * Walks up from the runtime class until a class declares a field named profile. If no class in
    * the chain has one, the texture is silently not applied.
    */
   private static void applyProfileWithField(SkullMeta meta, Object profile) {
      Class<?> type = meta.getClass();
      while (type != null) {
         try {
            Field field = type.getDeclaredField("profile");
            field.setAccessible(true);
            field.set(meta, profile);
            return;
         } catch (ReflectiveOperationException ignored) {
            type = type.getSuperclass();
         }
      }
   }
}
