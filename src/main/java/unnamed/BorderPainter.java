/*
 * Paints a rectangular frame either from eight sprite-sheet frames (four edge tiles repeated along
 * the sides, four corners) or as solid colour bands, optionally over a Background fill. The image
 * constructor measures the frames once to get tile steps, border thicknesses, corner insets and a
 * minimum size. paint skips everything when the rectangle is smaller than that minimum. Image
 * borders draw the edge tiles first, each pass clipped to the run between the corners and
 * intersected with the caller's clip through ClipState. The corners are drawn last, once the
 * caller's clip has been restored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BorderPainter {
    /**
     * Sentinels compared by identity in paint: a null background or image means that layer is
     * skipped.
     */
    public static final Background NO_PAINTER = null;
    public static final SpriteSheet NO_IMAGE = null;

    private SpriteSheet image;
    private int baseIndex;
    private int tileWidth;
    public int topHeight;
    public int bottomHeight;
    private int tileHeight;
    public int leftWidth;
    public int rightWidth;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private int color;
    private Background background;
    public int minWidth;
    public int minHeight;

    public BorderPainter(SpriteSheet image, int baseIndex, Background background) {
        this.image = image;
        this.baseIndex = baseIndex;
        this.background = background;
        // Frames baseIndex+0 and +2 are the top and bottom edge tiles. Stepping by the narrower
        // width lets both rows cover the run without gaps, with the wider one overlapping itself.
        tileWidth = Math.min(this.image.getFrameWidth(this.baseIndex + 0), this.image.getFrameWidth(this.baseIndex + 2));
        topHeight = this.image.getFrameHeight(this.baseIndex + 0);
        bottomHeight = this.image.getFrameHeight(this.baseIndex + 2);
        // Frames +3 and +1 are the left and right edge tiles, measured the same way for vertical
        // stepping.
        tileHeight = Math.min(this.image.getFrameHeight(this.baseIndex + 3), this.image.getFrameHeight(this.baseIndex + 1));
        leftWidth = this.image.getFrameWidth(this.baseIndex + 3);
        rightWidth = this.image.getFrameWidth(this.baseIndex + 1);
        // The corner frames at +4 (drawn at x, y) and +6 (drawn at x + width, y + height) give the
        // insets where edge tiling starts and stops.
        insetLeft = this.image.getFrameWidth(this.baseIndex + 4);
        insetTop = this.image.getFrameHeight(this.baseIndex + 4);
        insetRight = this.image.getFrameWidth(this.baseIndex + 6);
        insetBottom = this.image.getFrameHeight(this.baseIndex + 6);
        // The minimum size leaves room for both edge thicknesses and both corner insets. For
        // example, edges of 4 and 4 with insets of 6 and 6 give minWidth 12.
        minWidth = Math.max(leftWidth + rightWidth, insetLeft + insetRight);
        minHeight = Math.max(topHeight + bottomHeight, insetTop + insetBottom);
        // -1 is the no-colour marker that paint checks before drawing colour bands.
        color = -1;
    }

    /**
     * Builds a solid-colour border of equal thickness on every side. There are no frames to
     * measure, so the minimum size is 1x1 and the corner insets stay zero.
     */
    public BorderPainter(int borderWidth, int color, Background background) {
        leftWidth = borderWidth;
        rightWidth = borderWidth;
        topHeight = borderWidth;
        bottomHeight = borderWidth;
        this.color = color;
        this.background = background;
        image = NO_IMAGE;
        minWidth = 1;
        minHeight = 1;
    }

    /**
     * Below minWidth or minHeight nothing is drawn, not even the background.
     */
    public final void paint(Graphics g, int x, int y, int width, int height) {
        if (width >= minWidth && height >= minHeight)
        {
            if (background != NO_PAINTER)
            {
                background.paint(g, x, y, width, height);
            }

            // An image border takes precedence, and color is used only when there is no image.
            if (image != NO_IMAGE)
            {
                paintImageBorder(g, x, y, width, height);
            }
            else if (color != -1)
            {
                paintColorBorder(g, x, y, width, height);
            }
        }
    }

    private void paintImageBorder(Graphics g, int x, int y, int width, int height) {
        ClipState state;
        // The caller's clip is saved so that each tiling pass can be intersected with it and
        // restored before the corners are drawn.
        int clipX = (state = new ClipState(g)).clipX;
        int clipY = state.clipY;
        int clipW = state.clipWidth;
        int clipH = state.clipHeight;
        // The horizontal run lies between the corner insets, trimmed to the clip. Here right and
        // bottom hold a width and a height, not coordinates. For example, x 10, width 100, insets
        // 6 and 8 and a clip of 0..240 give left 16 and width 86.
        int left = Math.max(x + insetLeft, clipX);
        int right = Math.min(x + width - insetRight, clipX + clipW) - left;
        int top = Math.max(y, clipY);
        int bottom = Math.min(y + height, clipY + clipH) - top;
        g.setClip(left, top, right, bottom);
        int endX = left + right;
        // Top tiles are placed at y and bottom tiles at y + height, stepping by tileWidth. The
        // clip cuts off whatever the last tile overhangs.
        for (int tileX = left; tileX < endX; tileX += tileWidth)
        {
            image.drawFrame(
                  g,
                  baseIndex + 0,
                  tileX,
                  y,
                  -16777196,
                  0);
            image.drawFrame(
                  g,
                  baseIndex + 2,
                  tileX,
                  y + height,
                  -16777180,
                  0);
        }

        // The side strip spans the full width so that the columns at x and at x + width both fall
        // inside it. Vertically it runs between the top and bottom corner insets.
        int sideLeft = Math.max(x, clipX);
        int sideWidth = Math.min(x + width, clipX + clipW) - sideLeft;
        int sideTop = Math.max(y + insetTop, clipY);
        int sideHeight = Math.min(y + height - insetBottom, clipY + clipH) - sideTop;
        g.setClip(sideLeft, sideTop, sideWidth, sideHeight);
        int endY = sideTop + sideHeight;
        // side tiles are laid out from the top of the side strip
        for (int tileY = sideTop; tileY < endY; tileY += tileHeight)
        {
            image.drawFrame(
                  g,
                  baseIndex + 3,
                  x,
                  tileY,
                  -16777196,
                  0);
            image.drawFrame(
                  g,
                  baseIndex + 1,
                  x + width,
                  tileY,
                  -16777192,
                  0);
        }

        // The corners are drawn under the caller's own clip, so the edge strips' narrower clips do
        // not cut them.
        state.restoreClip();
        image.drawFrame(
              g,
              baseIndex + 4,
              x,
              y,
              -16777196,
              0);
        image.drawFrame(
              g,
              baseIndex + 5,
              x + width,
              y,
              -16777192,
              0);
        image.drawFrame(
              g,
              baseIndex + 7,
              x,
              y + height,
              -16777180,
              0);
        image.drawFrame(
              g,
              baseIndex + 6,
              x + width,
              y + height,
              -16777176,
              0);
    }

    /**
     * Draws four overlapping fillRect bands, top, bottom, left and right, each as thick as its
     * border. The corner areas are filled twice with the same colour.
     */
    private void paintColorBorder(Graphics g, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, topHeight);
        g.fillRect(x, y + height - bottomHeight, width, bottomHeight);
        g.fillRect(x, y, leftWidth, height);
        g.fillRect(x + width - rightWidth, y, rightWidth, height);
    }
}
