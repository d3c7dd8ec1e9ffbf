/*
 * Checks the services the game is built on, once the game has been started for the whole class.
 * The tests cover string lookup, shipped sprite sheets, word wrapping and text measuring, drawing
 * in each font, clip restore after scaled drawing, inclusive random ranges and 16.16 fixed-point
 * geometry. Each test reads the running game's static helpers (Strings, ImageCache, Resources,
 * Timing, GeometryUtil) directly and needs no scene of its own.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The string table, sprite sheets, wrapping, chance and fixed-point maths the game rests on. */
public class PlatformTest {

    /**
     * Runs once before any test here, so every test works against the same started game.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void stringTableIsReadByGroupAndId() throws Exception {
        assertEquals("New game", Strings.getString(0, 4));
        // The one-argument lookup reads group 0, so id 17 gives the same string either way.
        assertEquals(Strings.getString(0, 17), Strings.getString(17));
    }

    @Test
    public void shippedSheetHasTheFramesItsCallersIndex() throws Exception {
        SpriteSheet loading = new ImageCache().getImage("loading.is");
        // FRAME_SEQUENCE[9] must be the sheet's last valid frame index, so the count is that value
        // plus one.
        assertEquals(SpriteGrid.FRAME_SEQUENCE[9] + 1, loading.frameCount);
        for (int i = 0; i < loading.frameCount; i++) {
            assertTrue(loading.getFrameWidth(i) > 0 && loading.getFrameHeight(i) > 0);
            // The width and height stored for each frame must match the Image that frame actually
            // yields.
            assertEquals(loading.getFrameWidth(i), loading.getFrame(i).getWidth());
            assertEquals(loading.getFrameHeight(i), loading.getFrame(i).getHeight());
        }
    }

    @Test
    public void wrappedLinesFitTheWidthAndKeepTheWords() {
        String text = "one two three four five six seven";
        // The limit is the width of "three four", so at most about two of these words share a line
        // and the seven words need at least three lines.
        int width = Strings.stringWidth("three four");
        String[] lines = Strings.split(Strings.wrap(text, width));
        assertTrue(lines.length >= 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Strings.stringWidth(lines[i]) <= width);
            // Joining the lines with single spaces must rebuild the text, so wrapping only turns
            // spaces into breaks and drops or splits no word.
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // The measured width of wrapped text is its widest line, and its height is one font height
        // per line.
        assertEquals(Strings.textWidth(Strings.wrap(text, width)), maxWidth(lines));
        assertEquals(lines.length * Strings.fontHeight(), Strings.textHeight(Strings.wrap(text, width)));
    }

    @Test
    public void eachFontShowsOnTheDarkWindow() {
        for (int f = 0; f < Resources.fontNames.length; f++) {
            Image image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            g.setColor(328965); // the windows' fill, which leaves the Graphics in that colour
            g.fillRect(0, 0, 40, 20);
            Strings.setFont(Resources.fontNames[f]);
            // Whatever colour this argument gives, the text must change at least one pixel away
            // from the fill.
            Strings.drawString(g, 0, 0, 0xFF000014, "10 ok");
            int[] pixels = new int[40 * 20];
            image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
            boolean shows = false;
            for (int i = 0; i < pixels.length; i++) {
                // The mask drops the alpha byte so only the RGB is compared with the fill colour.
                shows |= (pixels[i] & 0xFFFFFF) != 328965;
            }
            assertTrue(Resources.fontNames[f], shows);
        }
        // Restores the first font so later tests measure text with it.
        Strings.setFont(Resources.fontNames[0]);
    }

    @Test
    public void tildeBreaksLinesLikeANewline() {
        // Each '~' ends a line, so two in a row leave an empty line that still counts toward the
        // height.
        assertArrayEquals(new String[] {"Moving", "", "Use the keys"}, Strings.split("Moving~~Use the keys"));
        assertEquals(3 * Strings.fontHeight(), Strings.textHeight("Moving~~Use the keys"));
    }

    @Test
    public void scaledImageLeavesTheCallersClip() {
        Graphics g = Image.createImage(40, 40).getGraphics();
        g.setClip(2, 3, 30, 20);
        // A 10×10 image drawn scaled to 20×15 may change the clip while drawing, but the caller's
        // clip must be back afterward.
        GraphicsUtil2.drawScaledImage(g, Image.createImage(10, 10), 0, 0, 20, 15);
        assertArrayEquals(new int[] {2, 3, 30, 20},
                new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    private static int maxWidth(String[] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            max = Math.max(max, Strings.stringWidth(lines[i]));
        }
        return max;
    }

    @Test
    public void randomIncludesBothBounds() {
        boolean low = false, high = false;
        // With 16 possible values and 5000 draws, both ends should appear, proving -5 and 10 are
        // each reachable.
        for (int i = 0; i < 5000; i++) {
            int r = Timing.randomRange(-5, 10);
            assertTrue(r >= -5 && r <= 10);
            low |= r == -5;
            high |= r == 10;
        }
        assertTrue(low && high);
    }

    @Test
    public void fixedPointGeometry() {
        // The 3-4-5 triangle gives a distance of 5 in 16.16 fixed point, 5 << 16 = 327680.
        assertEquals(5 << 16, GeometryUtil.euclideanDistance(0, 0, 3, 4));
        assertEquals(0, GeometryUtil.angleBetween(0, 0, 10, 0));
        // Screen y grows downward, so a point above (y = -10) lies at 90 degrees and one below at
        // 270.
        assertEquals(90, GeometryUtil.angleBetween(0, 0, 0, -10));
        assertEquals(180, GeometryUtil.angleBetween(0, 0, -10, 0));
        assertEquals(270, GeometryUtil.angleBetween(0, 0, 0, 10));
        assertEquals(45, GeometryUtil.angleBetween(0, 0, 1000, -1000));
        // At 0 degrees the whole 10 << 16 lies on x; at 90 degrees x is 0 and y is negative,
        // matching the upward 90 of angleBetween.
        assertEquals(10 << 16, GeometryUtil.polarX(0, 0, 10 << 16));
        assertEquals(0, GeometryUtil.polarX(90, 0, 10 << 16));
        assertEquals(-(10 << 16), GeometryUtil.polarY(90, 0, 10 << 16));
        // The unit vector of (3, 4) is (0.6, 0.8) in 16.16, truncated by integer division: 196608
        // / 5 = 39321 and 262144 / 5 = 52428.
        assertArrayEquals(new int[] {(3 << 16) / 5, (4 << 16) / 5}, GeometryUtil.unitVector(0, 0, 3, 4));
    }
}
