package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The string table and the text fonts: looking strings up by group and id, measuring, wrapping
 * and drawing text.
 *
 * The table file (txt.stg) is UTF-8 text with one entry a line, {@code group.id=text}; a
 * backslash-n in the text stands for a line break, and lines starting with # are comments.
 */
public final class Strings {

    /** Monitor held while a caller switches fonts to measure or draw. */
    public static final Object lock = new Object();

    private static String[][] table = new String[0][];

    private static final Hashtable fonts = new Hashtable();

    private static final Hashtable colours = new Hashtable();

    private static Font font = Font.getDefaultFont();

    private static int colour;

    /** Reads a resource file whole. */
    public static byte[] read(String file) throws IOException {
        InputStream in = Timing.openStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Parses the string table read by read(). */
    public static void load(byte[] data) throws IOException {
        String text = new String(data, "UTF-8");
        Vector[] groups = new Vector[0];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int dot = line.indexOf('.');
            int equals = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || dot < 0 || equals < dot) {
                continue;
            }
            int group = Integer.parseInt(line.substring(0, dot));
            int id = Integer.parseInt(line.substring(dot + 1, equals));
            if (group >= groups.length) {
                Vector[] grown = new Vector[group + 1];
                System.arraycopy(groups, 0, grown, 0, groups.length);
                groups = grown;
            }
            if (groups[group] == null) {
                groups[group] = new Vector();
            }
            while (groups[group].size() <= id) {
                groups[group].addElement("");
            }
            groups[group].setElementAt(replace(line.substring(equals + 1), "\\n", "\n"), id);
        }
        table = new String[groups.length][];
        for (int g = 0; g < groups.length; g++) {
            table[g] = new String[groups[g] == null ? 0 : groups[g].size()];
            if (groups[g] != null) {
                groups[g].copyInto(table[g]);
            }
        }
    }

    /** Frees what loading needed: the parsed table is all that stays. */
    public static void clear() {
        System.gc();
    }

    public static String getString(int group, int id) {
        return table[group][id];
    }

    /** A string of group 0. */
    public static String getString(int id) {
        return getString(0, id);
    }

    /**
     * Registers a font under a name. The fonts are the phone's own small proportional font, each
     * in its own colour: the one Resources.fontColours holds beside the name in fontNames.
     */
    public static void addFont(String name) {
        fonts.put(name, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < Resources.fontNames.length; i++) {
            if (Resources.fontNames[i].equals(name)) {
                colours.put(name, new Integer(Resources.fontColours[i]));
            }
        }
    }

    /** Makes a registered font, and its colour, the current one. */
    public static void setFont(String name) {
        font = (Font) fonts.get(name);
        colour = ((Integer) colours.get(name)).intValue();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public static int charWidth(char c) {
        return font.charWidth(c);
    }

    public static int fontHeight() {
        return font.getHeight();
    }

    /** Width of the widest line. */
    public static int textWidth(String s) {
        String[] lines = split(s);
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, font.stringWidth(lines[i]));
        }
        return width;
    }

    /** Height of all lines. */
    public static int textHeight(String s) {
        return split(s).length * font.getHeight();
    }

    /** Splits text at its line breaks: a newline or the game's own '~'. */
    public static String[] split(String s) {
        Vector lines = new Vector();
        int start = 0;
        for (int end = 0; end < s.length(); end++) {
            if (s.charAt(end) == '\n' || s.charAt(end) == '~') {
                lines.addElement(s.substring(start, end));
                start = end + 1;
            }
        }
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Breaks text into lines no wider than width, at spaces where it can. */
    public static String wrap(String text, int width) {
        return wrap(split(text), width);
    }

    /** Wraps each line and joins them with line breaks. */
    public static String wrap(String[] lines, int width) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            String line = lines[i];
            while (font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && font.substringWidth(line, 0, cut) > width) {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                out.append(line.substring(0, cut)).append('\n');
                line = line.substring(space > 0 ? cut + 1 : cut);
            }
            out.append(line);
        }
        return out.toString();
    }

    /** Cuts text to fit maxWidth. */
    public static String clip(String s, int maxWidth) {
        int end = s.length();
        while (end > 0 && font.substringWidth(s, 0, end) > maxWidth) {
            end--;
        }
        return s.substring(0, end);
    }

    /** Drops the characters the font cannot show: the control characters. */
    public static String filterText(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= ' ') {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * Draws text, line by line, in the current font's colour (the Graphics keeps its own). The
     * anchor is 0xFF000000 with MIDP anchor bits; VCENTER and BOTTOM place the whole block of
     * lines.
     */
    public static void drawString(Graphics g, int x, int y, int anchor, String text) {
        String[] lines = split(text);
        int height = lines.length * font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int previous = g.getColor();
        g.setFont(font);
        g.setColor(colour);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * font.getHeight(),
                    Graphics.TOP | (horizontal == 0 ? Graphics.LEFT : horizontal));
        }
        g.setColor(previous);
    }

    private static String replace(String s, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int at; (at = s.indexOf(from, start)) >= 0; start = at + from.length()) {
            out.append(s.substring(start, at)).append(to);
        }
        return out.append(s.substring(start)).toString();
    }
}
