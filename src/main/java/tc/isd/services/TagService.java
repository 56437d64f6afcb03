/*
 * Handles tag text: it normalizes the trailing color reset, derives tag ids and checks content,
 * length and forbidden words. Color codes are always removed through the TextFormatter before any
 * check.
 */
package tc.isd.services;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class TagService {
   private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
   /**
    * Matches a tag that already ends with whitespace followed by "&f", in either case.
    */
   private static final Pattern TAG_SUFFIX_PATTERN = Pattern.compile("(?i).*\\s&f$");

   private final TextFormatter textFormatter;

   public TagService(TextFormatter textFormatter) {
      this.textFormatter = textFormatter;
   }

   public String normalizeTag(String rawTag) {
      if (rawTag == null) {
         return "";
      }

      String tag = rawTag.trim();
      // "[VIP]" becomes "[VIP] &f", while "[VIP] &F" is kept as it is, so calling this twice does
      // not stack suffixes.
      return TAG_SUFFIX_PATTERN.matcher(tag).matches() ? tag : tag + " &f";
   }

   public String generateTagId(String tag) {
      // Strips color before sanitizing, so ids built from normalized tags match those built from
      // raw text with the same visible characters.
      return TagIds.sanitize(this.textFormatter.stripColor(tag));
   }

   public boolean isValidTag(String tag) {
      if (tag == null) {
         return false;
      }

      // The tag must have visible characters after colors and whitespace are removed. Newlines,
      // carriage returns and tabs are checked on the raw text and reject the tag.
      String cleaned = WHITESPACE_PATTERN.matcher(this.textFormatter.stripColor(tag)).replaceAll("");
      return !cleaned.isEmpty() && !tag.contains("\n") && !tag.contains("\r") && !tag.contains("\t");
   }

   public boolean isValidLength(String tag, int maxTagLength) {
      if (tag == null) {
         return false;
      }
      // Trimmed, so the space that normalizeTag appends is not counted as one of the tag's.
      return this.textFormatter.stripColor(tag).trim().length() <= maxTagLength;
   }

   public boolean containsForbiddenWords(String tag, List<String> forbiddenWords) {
      if (tag == null || tag.trim().isEmpty()) {
         return false;
      }

      String cleanTag = this.textFormatter.stripColor(tag).toLowerCase(Locale.ROOT);
      for (String word : forbiddenWords) {
         // A plain substring test against the lowercased, color-free tag. Words are used as given,
         // so they must be lowercase to match, and an empty word matches any non-blank tag.
         if (cleanTag.contains(word)) {
            return true;
         }
      }
      return false;
   }
}
