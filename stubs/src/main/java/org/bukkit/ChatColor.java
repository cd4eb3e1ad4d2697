// Stand-in for the Bukkit API (no registry here serves it), not Bukkit itself; see the README.
package org.bukkit;

/** The colours the plug-in uses; each prints as the section sign and its code. */
public enum ChatColor {
    GREEN('a'), GOLD('6'), GRAY('7'), RED('c'), YELLOW('e'), WHITE('f');

    /** Minecraft's format codes: colours 0-9 and a-f, styles k-o, reset r and hex x. */
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            // Only a known code after the alternate char is translated, so "Q&A" stays as it is.
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)§[" + CODES + "]", "");
    }
}
