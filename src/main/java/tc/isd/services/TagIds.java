/*
 * Converts free text into tag ids and permission nodes, and checks whether input is a plain
 * number.
 */
package tc.isd.services;

import java.util.Locale;
import java.util.regex.Pattern;

public final class TagIds {
   private static final Pattern SANITIZE_ID_PATTERN = Pattern.compile("[^a-z0-9]");
   private static final Pattern NUMERIC_ID_PATTERN = Pattern.compile("\\d+");

   private TagIds() {
   }

   public static String sanitize(String input) {
      if (input == null) {
         return "";
      }
      // The text is lowercased with the root locale before anything is removed, so "Vip-2" becomes
      // "vip2". Non-ASCII letters are dropped entirely.
      return SANITIZE_ID_PATTERN.matcher(input.toLowerCase(Locale.ROOT)).replaceAll("");
   }

   public static boolean isNumeric(String input) {
      // The input is trimmed first, so " 12 " counts as numeric. "-1", "1.5" and blank input do
      // not.
      return input != null && NUMERIC_ID_PATTERN.matcher(input.trim()).matches();
   }

   public static String permissionNode(String tagId) {
      // A null or all-symbol id yields the bare prefix "tagcustom.tags.".
      return "tagcustom.tags." + sanitize(tagId);
   }
}
