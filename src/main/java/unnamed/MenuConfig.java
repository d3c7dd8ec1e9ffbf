/*
 * Lazily reads up to five menu entries from application properties named "<n>-Menu", "<n>-Message"
 * and "<n>-URL". Reading stops at the first index where any of the three is missing. Each public
 * getter triggers the one-time load. Every value passes through decodeValue, which can follow
 * "str:" and "ref:" references recursively.
 */
package unnamed;

import com.mayhemstudio.framework.seed.v2r4.AppLink;

public final class MenuConfig {
    private static boolean loaded = false;
    private static int count = 0;
    private static String[] menus = new String[5];
    private static String[] messages = new String[5];
    private static String[] urls = new String[5];
    private static int seed;
    /**
     * 62 is used as the digit base in decodeTriplet.
     */
    private static final int alphabetLength = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length();

    public static int getCount() {
        loadEntries();
        return count;
    }

    /**
     * Returns null for an index outside the loaded entries.
     */
    public static String getMenuName(int i) {
        loadEntries();
        if (i < 0 || i >= count) return null;
        return menus[i];
    }

    private static void loadEntries() {
        // loaded is set after the loop, so the properties are read only once, even when none
        // exist.
        if (loaded) return;
        while (count < 5) {
            String prefix = new StringBuffer().append("").append(count).toString();
            String menuName = readAppProperty(new StringBuffer().append(prefix).append("-Menu").toString());
            String message = readAppProperty(new StringBuffer().append(prefix).append("-Message").toString());
            String url = readAppProperty(new StringBuffer().append(prefix).append("-URL").toString());
            // A gap ends the list: entries at later indices are never read, even if they are
            // present.
            if (menuName == null || message == null || url == null) break;
            menus[count] = menuName;
            messages[count] = message;
            urls[count] = url;
            count++;
        }
        loaded = true;
    }

    private static String readAppProperty(String key) {
        return decodeValue(AppLink.midlet.getAppProperty(key));
    }

    /**
     * Resolves a property value, following string table ("str:") and
     * property ("ref:") references; returns null on empty or invalid values.
     */
    private static String decodeValue(String s) {
        // Values of four characters or fewer cannot hold both a prefix and a body, so they are
        // returned trimmed.
        if (s == null) return null;
        try {
            String trimmed = s.trim();
            if (trimmed.length() == 0) return null;
            if (trimmed.length() <= 4) return trimmed;
            String prefix = trimmed.substring(0, 4).toLowerCase();
            String body = trimmed.substring(4).trim();
            if (prefix.equals("str:")) {
                // After "str:", the decoded body is parsed as an integer index into a table
                // returned by Strings.split.
                return decodeValue(Strings.split("")[Integer.parseInt(decodeValue(body))]);
            } else if (prefix.equals("")) {
                return decodeValue(unscramble(body));
            } else if (prefix.equals("ref:")) {
                // After "ref:", the body names another application property, whose value is
                // decoded in turn.
                return decodeValue(readAppProperty(decodeValue(body)));
            }
            return trimmed;
        } catch (Exception e) {
            return null;
        }
    }

    private static String unscramble(String s) {
        int first = "".indexOf(s.charAt(0));
        seedRandom("".indexOf(s.charAt(1)));
        if (first >= alphabetLength / 2) {
            char[] chars = new char[(s.length() - 2) / 3];
            int pos = 2;
            s.length();
            int index = chars.length;
            while (--index >= 0) {
                chars[index] = (char) (int) (decodeTriplet(s.substring(pos, pos + 3)) ^ nextRandom());
                pos += 3;
            }
            return new String(chars);
        }
        return null;
    }

    /**
     * The seed is shared static state, so each unscramble call reseeds it before drawing values.
     */
    private static void seedRandom(int value) {
        seed = Math.abs(1473859260 * value);
    }

    private static long nextRandom() {
        // A linear congruential step on the shared seed, reduced modulo the constant and kept
        // non-negative with Math.abs.
        return seed = Math.abs((seed * 1664525 + 1013904223) % 701239857);
    }

    private static int decodeTriplet(String s) {
        // Reads three alphabet characters as a base-62 number, most significant first. For
        // example, "aba" gives 0*3844 + 1*62 + 0 = 62.
        return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(s.charAt(0)) * alphabetLength * alphabetLength
             + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(s.charAt(1)) * alphabetLength
             + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(s.charAt(2));
    }
}
