/*
 * Converts colour markup into section-sign codes by scanning the text for the tags TAG_PATTERN
 * knows and passing the plain stretches between them through translateCodes. While scanning, color
 * keeps two pieces of state: the open hex colour and whether bold is on. It writes both again
 * after every reset, because a reset code clears both. A gradient hands its content to
 * appendGradient, which spreads interpolated colours over the visible characters. Every colour
 * goes through colorCode, which writes the §x hex form or, when hex colours are off, the closest
 * of the sixteen legacy codes; stripColor removes both codes and tags.
 */
package tc.isd.services;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the plug-in's colour markup into Minecraft's section-sign codes: "&" codes,
 * {@code <#rrggbb>}...{@code </#rrggbb>}, {@code <gradient:#aaaaaa:#bbbbbb>}...{@code </gradient>}
 * and {@code <bold>}...{@code </bold>}. Any other text in angle brackets is left as it is.
 */
public final class TextFormatter {
    private static final char SECTION = '\u00a7';
    /**
     * The first sixteen characters are the colour digits in palette order, so an index into
     * LEGACY_RGB is also an index here; the rest are the format codes and x.
     */
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "(?i)<#([0-9a-f]{6})>|</#[0-9a-f]{6}>|<gradient:#([0-9a-f]{6}):#([0-9a-f]{6})>|</gradient>|<bold>|</bold>");
    /**
     * substring(4) drops the leading (?i) of TAG_PATTERN so the flag is given once, in front of
     * the alternative that matches & or § followed by a colour or format character.
     */
    private static final Pattern STRIP_PATTERN = Pattern.compile("(?i)[&\u00a7][0-9a-fk-orx]|" + TAG_PATTERN.pattern().substring(4));
    private static final Pattern GRADIENT_END_PATTERN = Pattern.compile("(?i)</gradient>");
    /**
     * RGB values of the sixteen legacy colours, in the order of their code digits.
     */
    private static final int[] LEGACY_RGB = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * When false, colorCode falls back to the nearest legacy code instead of the §x form.
     */
    private final boolean hexColors;

    public TextFormatter() {
        this(true);
    }

    public TextFormatter(boolean hexColors) {
        this.hexColors = hexColors;
    }

    public String color(String text) {
        if (text == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        String currentColor = "";
        boolean bold = false;
        Matcher matcher = TAG_PATTERN.matcher(text);
        int position = 0;
        while (matcher.find(position)) {
            // Plain text before the tag only has its & codes turned into section codes.
            out.append(translateCodes(text.substring(position, matcher.start())));
            String tag = matcher.group().toLowerCase(Locale.ROOT);
            position = matcher.end();
            if (matcher.group(1) != null) {
                currentColor = colorCode(Integer.parseInt(matcher.group(1), 16));
                // A colour code clears bold on the client, so §l is written again when bold is
                // open.
                out.append(currentColor).append(bold ? SECTION + "l" : "");
            } else if (tag.equals("<bold>")) {
                bold = true;
                out.append(SECTION).append('l');
            } else if (matcher.group(2) != null) {
                // Everything up to the closing tag gets one colour per visible character, from the
                // first colour to the second; bold is written again after each colour code.
                Matcher end = GRADIENT_END_PATTERN.matcher(text);
                // An unclosed gradient runs to the end of the text.
                int contentEnd = end.find(position) ? end.start() : text.length();
                bold = appendGradient(out, text.substring(position, contentEnd),
                        Integer.parseInt(matcher.group(2), 16), Integer.parseInt(matcher.group(3), 16), bold);
                // Moves past the closing tag when one was found; otherwise stops at the end so
                // nothing is processed twice.
                position = contentEnd < text.length() ? end.end() : contentEnd;
                // A gradient also closes any hex colour opened before it.
                currentColor = "";
                out.append(SECTION).append('r').append(bold ? SECTION + "l" : "");
            } else {
                // A closing colour or bold tag resets the formatting, keeping what is still open.
                if (tag.equals("</bold>")) {
                    bold = false;
                } else {
                    currentColor = "";
                }
                // §r clears everything, so the colour and bold that are still open are written
                // back; for example <bold><#ff0000>A</#ff0000> B</bold> gives §l, the red code,
                // §lA, then §r§l before B and a final §r.
                out.append(SECTION).append('r').append(currentColor).append(bold ? SECTION + "l" : "");
            }
        }
        out.append(translateCodes(text.substring(position)));
        return out.toString();
    }

    public String stripColor(String text) {
        if (text == null) {
            return "";
        }
        return STRIP_PATTERN.matcher(text).replaceAll("");
    }

    private boolean appendGradient(StringBuilder out, String content, int from, int to, boolean bold) {
        String visible = stripColor(content);
        // Dividing by the length minus one puts the first character at ratio 0 and the last at 1,
        // and the minimum of 1 avoids dividing by zero for a single character. For abc from
        // #000000 to #ffffff the ratios are 0, 0.5 and 1, giving 00, 80 and ff per channel.
        int steps = Math.max(1, visible.length() - 1);
        int index = 0;
        for (int i = 0; i < content.length(); i++) {
            // Bold tags inside the gradient switch bold without being printed; i is moved to the
            // tag's last character and the loop step moves past it.
            if (content.regionMatches(true, i, "<bold>", 0, 6)) {
                bold = true;
                i += 5;
            } else if (content.regionMatches(true, i, "</bold>", 0, 7)) {
                bold = false;
                i += 6;
            } else if (isCode(content, i)) {
                i++;
            } else {
                out.append(colorCode(interpolate(from, to, index++ / (double) steps)))
                        .append(bold ? SECTION + "l" : "")
                        .append(content.charAt(i));
            }
        }
        // The bold state at the end is returned so that color keeps it open after the gradient.
        return bold;
    }

    private static int interpolate(int from, int to, double ratio) {
        int rgb = 0;
        // Red, green and blue are each blended on their own and rounded; 0x00 to 0xff at ratio 0.5
        // gives round(127.5) = 128.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int start = (from >> shift) & 0xFF;
            int end = (to >> shift) & 0xFF;
            rgb |= ((int) Math.round(start + (end - start) * ratio)) << shift;
        }
        return rgb;
    }

    private String colorCode(int rgb) {
        if (!hexColors) {
            return String.valueOf(SECTION) + CODES.charAt(nearestLegacyColor(rgb));
        }
        StringBuilder code = new StringBuilder().append(SECTION).append('x');
        // %06x gives six lowercase digits with leading zeros, and each digit is written after its
        // own section sign.
        for (char digit : String.format("%06x", rgb).toCharArray()) {
            code.append(SECTION).append(digit);
        }
        return code.toString();
    }

    private static int nearestLegacyColor(int rgb) {
        int nearest = 0;
        long nearestDistance = Long.MAX_VALUE;
        // Uses the squared distance in RGB, and with the strict comparison a tie keeps the earlier
        // colour. For 0x808080, AAAAAA is at 3·42² = 5292 and 555555 at 3·43² = 5547, so code 7
        // wins.
        for (int i = 0; i < LEGACY_RGB.length; i++) {
            long distance = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                long delta = ((rgb >> shift) & 0xFF) - ((LEGACY_RGB[i] >> shift) & 0xFF);
                distance += delta * delta;
            }
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static boolean isCode(String text, int index) {
        char marker = text.charAt(index);
        // A marker as the last character is not a code.
        return (marker == '&' || marker == SECTION) && index + 1 < text.length()
                && CODES.indexOf(Character.toLowerCase(text.charAt(index + 1))) >= 0;
    }

    private static String translateCodes(String text) {
        char[] chars = text.toCharArray();
        // Stops one before the end because a trailing & has no code character. Only & is rewritten
        // and existing section codes stay as they are; the code character is lowercased, so &F
        // becomes §f.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && isCode(text, i)) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
