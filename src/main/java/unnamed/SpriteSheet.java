package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames loaded from an .is or .si file: a frame count, one rectangle a frame, then
 * one PNG image that holds them all.
 */
public final class SpriteSheet {

    public int frameCount;

    private final short[] rects;

    private final boolean[] forceSolid;

    private Image source;

    private Image[] frames;

    /** ARGB pixels of the source, kept once a palette swap needs them. */
    private int[] pixels;

    /** Palette index of each source pixel: its opaque colour's order of first appearance, -1 if transparent. */
    private int[] indexes;

    /**
     * @param fileName   resource file name
     * @param forceSolid frames drawn without transparency, by index; null for none
     */
    public SpriteSheet(String fileName, boolean[] forceSolid) throws IOException {
        this.forceSolid = forceSolid;
        DataInputStream in = Timing.openStream(fileName);
        try {
            frameCount = in.readShort();
            rects = new short[frameCount * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = in.readShort();
            }
            source = Image.createImage(in);
        } finally {
            in.close();
        }
        load();
    }

    /** Cuts the frames out of the source image. */
    public void load() {
        if (frames != null) {
            return;
        }
        frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            if (forceSolid != null && i < forceSolid.length && forceSolid[i]) {
                int[] rgb = new int[getFrameWidth(i) * getFrameHeight(i)];
                source.getRGB(rgb, 0, getFrameWidth(i), rects[i * 4], rects[i * 4 + 1],
                        getFrameWidth(i), getFrameHeight(i));
                for (int p = 0; p < rgb.length; p++) {
                    rgb[p] |= 0xFF000000;
                }
                frames[i] = Image.createRGBImage(rgb, getFrameWidth(i), getFrameHeight(i), false);
            } else {
                frames[i] = Image.createImage(source, rects[i * 4], rects[i * 4 + 1],
                        getFrameWidth(i), getFrameHeight(i), 0);
            }
        }
    }

    public int getFrameWidth(int frame) {
        return rects[frame * 4 + 2];
    }

    public int getFrameHeight(int frame) {
        return rects[frame * 4 + 3];
    }

    public Image getFrame(int frame) {
        return frames[frame];
    }

    /**
     * Draws a frame. The anchor is 0xFF000000 with MIDP anchor bits, VCENTER allowed; the
     * transform is a lcdui.game.Sprite transform (0 none, 2 mirrored).
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        g.drawRegion(frames[frame], 0, 0, getFrameWidth(frame), getFrameHeight(frame), transform,
                x, y, anchor & 0xFF);
    }

    /**
     * Palette swap: the n-th opaque colour of the sheet becomes paletteRow[n] (entry 0 is the
     * transparent slot and stays transparent). Frames are rebuilt opaque; refresh() rebuilds
     * them with their transparency.
     */
    public void setPixels(int[] paletteRow) {
        if (pixels == null) {
            int w = source.getWidth();
            pixels = new int[w * source.getHeight()];
            source.getRGB(pixels, 0, w, 0, 0, w, source.getHeight());
            indexes = new int[pixels.length];
            int[] colors = new int[pixels.length];
            int count = 0;
            for (int p = 0; p < pixels.length; p++) {
                int n = -1;
                if ((pixels[p] >>> 24) != 0) {
                    for (n = 0; n < count && colors[n] != pixels[p]; n++) {
                    }
                    if (n == count) {
                        colors[count++] = pixels[p];
                    }
                }
                indexes[p] = n;
            }
        }
        for (int p = 0; p < pixels.length; p++) {
            if (indexes[p] >= 0 && indexes[p] + 1 < paletteRow.length) {
                pixels[p] = paletteRow[indexes[p] + 1] | 0xFF000000;
            }
        }
        rebuild(false);
    }

    /** Rebuilds the frames from the swapped pixels, keeping transparency. */
    public void refresh() {
        rebuild(true);
    }

    private void rebuild(boolean alpha) {
        source = Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), alpha);
        frames = null;
        load();
    }
}
