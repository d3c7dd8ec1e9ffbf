/*
 * A TileLayer that draws frames of a SpriteSheet loaded through ImageCache. The frame index is
 * looked up in tileData, using the sprite's current frame and frameOffset. The size queries and
 * paint use the same lookup, so they always describe the frame currently shown. paint shifts the
 * sprite's position right by 16 bits to get pixel coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameWidget extends TileLayer {
    public SpriteSheet frames;

    public FrameWidget(ImageCache imageCache, ActorSprite sprite, String frameName) throws Exception {
        tileset = sprite;
        frames = imageCache.getImage(frameName);
    }

    public FrameWidget(ImageCache imageCache, ActorSprite sprite, String frameName, boolean[] fliplist) throws Exception {
        tileset = sprite;
        frames = imageCache.getImage(frameName, fliplist);
    }

    public final int getWidth() throws Exception {
        return frames.getFrameWidth(tileData[tileset.frame][tileset.frameOffset]);
    }

    public final int getHeight() throws Exception {
        return frames.getFrameHeight(tileData[tileset.frame][tileset.frameOffset]);
    }

    public final int getHalfWidth() throws Exception {
        return getWidth() / 2;
    }

    public void paint(Graphics g) throws Exception {
        frames.drawFrame(g, tileData[tileset.frame][tileset.frameOffset], tileset.posX >> 16, tileset.posY >> 16, drawAnchor, transform);
    }

    /**
     * Draws any state and frame at a given point. flip selects transform 2 instead of 0.
     */
    public final void drawFrame(Graphics g, int state, int frame, int posX, int posY, boolean flip) {
        frames.drawFrame(g, tileData[state][frame], posX, posY, drawAnchor, flip ? 2 : 0);
    }

    public final void drawFrameAnchored(Graphics g, int state, int frame, int posX, int posY, int anchor, boolean flip) {
        frames.drawFrame(g, tileData[state][frame], posX, posY, anchor, flip ? 2 : 0);
    }
}
