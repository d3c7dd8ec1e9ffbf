package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/** Animation (frames) of a character. (*.anm, *.mg) */
public final class AnimSprite {
    /**
     * [animation_id][frame][part_index]. Sign of number codes horizontal mirror
     * effect;<br />
     * The number also codes which part in frame, n-1 being the index n being
     * value of frameParts.
     */
    private byte[][][] frameParts;

    /** Same as frameParts, but stores position X of this part in frame. */
    private byte[][][] frameOffsetX;

    /** Same as frameParts, but stores position Y of this part in frame. */
    private byte[][][] frameOffsetY;

    /** [animation_id] = frame_count */
    public byte[] frameCounts;

    /**
     * X offset values read from the .mg file, stored as the difference
     * between x[n] and x[n-1], with x[-1] taken as 0.
     */
    public byte[][] partXDeltas;

    /** Same as partXDeltas, except for y value. */
    public byte[][] partYDeltas;

    /** Images used in sprite. */
    private SpriteSheet[] parts;

    /** For getting image references. */
    private ImageCache imageCache;
    
    /** Index of the main part; when flipped, the parts' coordinates are relative to the main part. */
    private int mainPart;

    /**
     * A failure in loadAnim is printed and not rethrown, so the object can still be built with
     * some of its arrays left null.
     */
    public AnimSprite(ImageCache imageCache, String baseName ,int mainPart) throws Exception {
        this.imageCache = imageCache;
        this.mainPart = mainPart;
        try {
            loadAnim(baseName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads data from .anm file. */
    private void loadAnim(String name) throws Exception {
        // Load values from .anm file
        DataInputStream dataIs = Timing.openStream(name +".anm");
        dataIs.readByte(); // unknown values
        // Read order must match the .anm layout: one ignored byte, a byte part count, one image
        // name per part, an int animation count, then per animation a byte frame count and per
        // frame three bytes (value, x, y) for every part.
        parts = new SpriteSheet[dataIs.readByte()];
        for (int i = 0; i < parts.length; i++) {
            String imageName = dataIs.readUTF();
            parts[i] = imageCache.getImage(imageName);
        }
        int animCount = dataIs.readInt();
        frameParts = new byte[animCount][][];
        frameOffsetX = new byte[animCount][][];
        frameOffsetY = new byte[animCount][][];
        for (int i = 0; i < animCount; i++) {
            int frameCount = dataIs.readByte();
            frameParts[i] = new byte[frameCount][];
            frameOffsetX[i] = new byte[frameCount][];
            frameOffsetY[i] = new byte[frameCount][];
            for (int j = 0; j < frameCount; j++) {
                // Each frame holds exactly one entry per part, so the last index is always the
                // part index into parts.
                frameParts[i][j] = new byte[parts.length];
                frameOffsetX[i][j] = new byte[parts.length];
                frameOffsetY[i][j] = new byte[parts.length];
                for (int k = 0; k < parts.length; k++) {
                    byte partValue = dataIs.readByte();
                    byte offsetX = dataIs.readByte();
                    byte offsetY = dataIs.readByte();
                    // A value of 0 means the part is not drawn in this frame; otherwise its
                    // magnitude minus 1 is the frame inside that part's sheet.
                    frameParts[i][j][k] = partValue;
                    frameOffsetX[i][j][k] = offsetX;
                    frameOffsetY[i][j][k] = offsetY;
                }
            }
        }
        dataIs.close();
        // frameCounts is taken from the arrays just built; the .mg file is read last, and a
        // failure there still leaves the .anm data in place.
        computeFrameCounts();
        loadOffsets(name);
    }

    /** Initializes frameCounts aray. */
    private void computeFrameCounts() {
        int animCount = frameParts.length;
        frameCounts = new byte[animCount];
        for (int i = 0; i < animCount; i++) {
            int frameCount = frameParts[i].length;
            frameCounts[i] = (byte) frameCount;
        }
    }

    /** Loads offset coordinates from .mg file. */
    private void loadOffsets(String name) throws Exception {
        // Read from file
        DataInputStream dataIs = Timing.openStream(name +".mg");
        byte[][] offsetX = new byte[dataIs.readInt()][];
        byte[][] offsetY = new byte[offsetX.length][];
        for (int i = 0; i < offsetX.length; i++) {
            int count = dataIs.readByte();
            offsetX[i] = new byte[count];
            offsetY[i] = new byte[count];
            for (int j = 0; j < offsetX[i].length; j++) {
                offsetX[i][j] = dataIs.readByte();
                offsetY[i][j] = dataIs.readByte();
            }
        }
        // Subtract to obtain delta
        partXDeltas = new byte[offsetX.length][];
        partYDeltas = new byte[offsetY.length][];
        for (int i = 0; i < partXDeltas.length; i++) {
            partXDeltas[i] = new byte[offsetX[i].length];
            partYDeltas[i] = new byte[offsetY[i].length];
            for (int j = 0; j < offsetX[i].length; j++) {
                byte current;
                // Deltas from absolute offsets: x values 3, 5, 2 give deltas 3, 2, -3.
                byte previous = (byte) (j == 0 ? 0 : offsetX[i][j - 1]);
                current = offsetX[i][j];
                // The result is cast back to a byte and wraps: 100 - (-100) = 200 is stored as
                // -56.
                partXDeltas[i][j] = (byte) (current - previous);
                previous = j == 0 ? 0 : offsetY[i][j - 1];
                current = offsetY[i][j];
                partYDeltas[i][j] = (byte) (current - previous);
            }
        }
        dataIs.close();
    }

    /** Replace a current image part with specified pixel array. */
    public final void setPartPixels(int index, int[] pixels, boolean alpha)
            throws Exception {
        // Here index is the plain part index, with no minus-1 step as for frame values.
        parts[index].setPixels(pixels); // not the n-1 shit this time!
        if (alpha) {
            parts[index].refresh();
        }
    }

    /** Returns width of this frame part. */
    public final int getPartWidth(int animId, int frameIndex, int partIndex) {
        int frameValue = frameParts[animId][frameIndex][partIndex];
        // A value of -3 selects frame 2 of the part's sheet; the sign only controls mirroring.
        int frameIndex2 = Math.abs(frameValue) - 1;
        return parts[partIndex].getFrameWidth(frameIndex2);
    }

    /** Returns height of this frame part. */
    public final int getPartHeight(int animId, int frameIndex, int partIndex) {
        int frameValue = frameParts[animId][frameIndex][partIndex];
        int frameIndex2 = Math.abs(frameValue) - 1;
        return parts[partIndex].getFrameHeight(frameIndex2);
    }

    /** Replaces a single part of the sprite. */
    public final void setPart(int index, SpriteSheet image) {
        parts[index] = image;
    }

    /**
     * Draws sprite to graphics g at position x, y; a negative animId mirrors
     * the parts.
     */
    public final void paint(Graphics g, int animId, int frame, int offsetX,
            int offsetY, boolean vFlipped, boolean mapMode) throws Exception {
        paintParts(g, animId, frame, offsetX, offsetY, vFlipped, mapMode);
    }

    /** Paints the parts of sprite. */
    private void paintParts(Graphics g, int id, int frameIndex, int x, int y,
            boolean mirror, boolean mapMode) throws Exception {
        // A negative id uses the same animation but flips the sign, and so the mirroring, of every
        // part value.
        int absId = Math.abs(id);
        try {
            byte[] frameValues = frameParts[absId][frameIndex];
            byte[] xValues = frameOffsetX[absId][frameIndex];
            byte[] yValues = frameOffsetY[absId][frameIndex];
            for (int j = 0; j < parts.length; j++) {
                int frameValue;
                boolean skip = false;
    
                if (Game.hideGroupH) {
                    for (int k = 0; !skip && k < Resources.spriteGroupH.length; k++) {
                        if (j == Resources.spriteGroupH[k]) {
                            skip = true;
                            break;
                        }
                    }
                }
                // The main part is never drawn. Its offset is subtracted from every other part, so
                // parts are placed relative to it.
                if(j == mainPart){ // the main part is not drawn
                    skip = true;
                }
                if (!mapMode) {
                    for (int k = 0; !skip && k < Resources.spriteGroupA.length; k++) {
                        if (j == Resources.spriteGroupA[k]) {
                            skip = true;
                            break;
                        }
                    }
                }
                frameValue = frameValues[j];
                if (frameValue != 0 && !skip) {
                    if (id < 0) {
                        frameValue = -frameValue;
                    }
                    // Example: a part at x 10 with the main part at x 4 gives offX 6, and -6 when
                    // mirrored.
                    int offX = (xValues[j] - frameOffsetX[absId][frameIndex][mainPart]);
                    int offY = (yValues[j] - frameOffsetY[absId][frameIndex][mainPart]);
                    boolean hMirrored = (frameValue < 0);
                    frameValue = Math.abs(frameValue);
                    
                    // Even-width frames are moved 1 pixel right. Transform 2 is used when exactly
                    // one of the part flip and the mirror flag is set, so two flips cancel.
                    parts[j].drawFrame(g, frameValue - 1,
                            x
                                    + (mirror ? -offX : offX)
                                    + (parts[j].getFrameWidth(frameValue - 1) % 2 == 0 ? 1
                                            : 0),
                                    y + offY, -16777183, (hMirrored != mirror) ? 2 : 0);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an out-of-range animation or frame, is printed and ends
            // drawing of the remaining parts for this call.
            e.printStackTrace();
        }
    }

}
