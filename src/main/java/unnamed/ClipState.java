package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Saves and restores a Graphics object's clip rectangle.
 */
public final class ClipState {
    /** Saved clip X. */
    public int clipX;
    /** Saved clip Y. */
    public int clipY;
    /** Saved clip width. */
    public int clipWidth;
    /** Saved clip height. */
    public int clipHeight;

    private Graphics graphics;

    /** Captures the current clip rectangle from the given graphics. */
    public ClipState(Graphics graphics) {
        this.graphics = graphics;
        clipX = this.graphics.getClipX();
        clipY = this.graphics.getClipY();
        clipWidth = this.graphics.getClipWidth();
        clipHeight = this.graphics.getClipHeight();
    }

    /** Restores the previously saved clip rectangle. */
    public final void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
