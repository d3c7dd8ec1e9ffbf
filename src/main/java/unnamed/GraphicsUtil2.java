/*
 * Static drawing helpers for MIDP Graphics: stepped two-colour gradients, image tiling, clip
 * intersection and nearest-pixel image scaling. Helpers that narrow the clip save it with
 * ClipState and restore it before returning. clipToRect is the exception and leaves the narrowed
 * clip in place for its caller. drawScaledImage scales in two passes: first the width into an
 * intermediate image, then the height onto the target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil2 {
    /**
     * Interpolates each 8-bit channel linearly, with position/blendRange as the fraction of the
     * way towards color2. For example, red going from 0 to 200 at position 25 of 100 gives 50. Any
     * alpha bits are dropped from the result.
     */
    private static int blendColor(int color1, int color2, int position, int blendRange) {
        int red1 = color1 >> 16 & 0xFF;
        int green1 = color1 >> 8 & 0xFF;
        int blue1 = color1 & 0xFF;
        int red2 = color2 >> 16 & 0xFF;
        int green2 = color2 >> 8 & 0xFF;
        int blue2 = color2 & 0xFF;
        int blendRed = red1 + (red2 - red1) * position / blendRange;
        int blendGreen = green1 + (green2 - green1) * position / blendRange;
        int blendBlue = blue1 + (blue2 - blue1) * position / blendRange;
        return blendRed << 16 | blendGreen << 8 | blendBlue;
    }

    public static final void fillGradientHorizontal(Graphics g, int x, int y, int width, int height, int color1, int color2, int stripeWidth) {
        int offset;
        // Each stripe takes the colour at its left edge. The loop stops before the final stripe,
        // and the rest up to width is filled with exactly color2. For example, width 10 with
        // stripe 4 blends at offsets 0 and 4, then fills the last 2 pixels with color2.
        for (offset = 0; offset < width - stripeWidth; offset += stripeWidth)
        {
            g.setColor(blendColor(color1, color2, offset, width));
            g.fillRect(x + offset, y, stripeWidth, height);
        }

        if (offset < width)
        {
            g.setColor(color2);
            g.fillRect(x + offset, y, width - offset, height);
        }
    }

    public static final void fillGradientVertical(Graphics g, int x, int y, int width, int height, int color1, int color2, int stripeHeight) {
        int offset;
        // Uses the same stepping as the horizontal gradient, over rows instead of columns.
        for (offset = 0; offset < height - stripeHeight; offset += stripeHeight)
        {
            g.setColor(blendColor(color1, color2, offset, height));
            g.fillRect(x, y + offset, width, stripeHeight);
        }

        if (offset < height)
        {
            g.setColor(color2);
            g.fillRect(x, y + offset, width, height - offset);
        }
    }

    /**
     * Draws copies starting at (x, y) in steps of the image size. The clip cuts the partial copies
     * along the right and bottom edges.
     */
    public static final void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
        ClipState state = new ClipState(g);
        clipToRect(g, x, y, width, height);
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        for (int curY = y; curY < y + height; curY += imgHeight)
        {
            for (int curX = x; curX < x + width; curX += imgWidth)
            {
                g.drawImage(image, curX, curY, Graphics.TOP | Graphics.LEFT);
            }
        }

        state.restoreClip();
    }

    /**
     * Intersects the current clip with the rectangle and leaves the result in place. A rectangle
     * outside the clip gives a non-positive width or height.
     */
    public static final void clipToRect(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipW) - left;
        int bottom = Math.min(y + height, clipY + clipH) - top;
        g.setClip(left, top, right, bottom);
    }

    /**
     * Draws the image stretched to the given size: columns are scaled into
     * an intermediate image first, then rows are copied one at a time.
     */
    public static void drawScaledImage(Graphics g, Image image, int x, int y, int newWidth, int newHeight) {
        int origWidth;
        // A non-positive target size draws nothing, and matching sizes draw the image unchanged.
        if (newWidth <= 0 || newHeight <= 0)
        {
            return;
        }

        origWidth = image.getWidth();
        int origHeight = image.getHeight();
        if (origWidth == newWidth && origHeight == newHeight)
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // The scale factors are 16.16 fixed-point source steps per target pixel, based on the size
        // minus one. For example, scaling 10 wide to 20 gives (9 << 16) / 20, about 0.45 of a
        // source column per target column.
        int scaleFactorX = (origWidth - 1 << 16) / newWidth;
        int scaleFactorY = (origHeight - 1 << 16) / newHeight;
        Image scaledImage;
        // The intermediate image has the target width but the source height, and the second pass
        // stretches it vertically.
        Graphics scaledGraphics = (scaledImage = Image.createImage(newWidth, origHeight)).getGraphics();
        int position;
        ClipState state = new ClipState(g);
        if (newWidth > origWidth)
        {
            position = 0;
            for (int i = 0; i < newWidth; ++i)
            {
                // When enlarging, a column whose source index does not change at the next step is
                // copied alone. Otherwise a 2-pixel clip copies two adjacent source columns at
                // once, and both i and position advance an extra step.
                if (position >> 16 == position + scaleFactorX >> 16)
                {
                    scaledGraphics.setClip(i, 0, 1, origHeight);
                    scaledGraphics.drawImage(image, i - (position >> 16), 0, 0);
                }
                else
                {
                    scaledGraphics.setClip(i, 0, 2, origHeight);
                    scaledGraphics.drawImage(image, i - (position >> 16), 0, 0);
                    position += scaleFactorX;
                    ++i;
                }

                position += scaleFactorX;
            }
        }
        else if (newWidth < origWidth)
        {
            // Shrinking walks the target columns from right to left. It starts position at the
            // source width and steps it back by the factor, copying one source column into each
            // target column.
            position = origWidth << 16;
            int column = newWidth;
            while (--column >= 0)
            {
                position -= scaleFactorX;
                scaledGraphics.setClip(column, 0, 1, origHeight);
                scaledGraphics.drawImage(image, column - (position >> 16), 0, 0);
            }
        }
        else
        {
            scaledGraphics.drawImage(image, 0, 0, 0);
        }

        // The row pass repeats the column logic on the target Graphics, drawing rows of the
        // intermediate image at y.
        if (newHeight > origHeight)
        {
            position = 0;
            for (int i = 0; i < newHeight; ++i)
            {
                if (position >> 16 == position + scaleFactorY >> 16)
                {
                    g.setClip(x, y + i, newWidth, 1);
                    g.drawImage(scaledImage, x, y + i - (position >> 16), 0);
                }
                else
                {
                    g.setClip(x, y + i, newWidth, 2);
                    g.drawImage(scaledImage, x, y + i - (position >> 16), 0);
                    position += scaleFactorY;
                    ++i;
                }

                position += scaleFactorY;
            }
        }
        else if (newHeight < origHeight)
        {
            position = origHeight << 16;
            // row counts down from y + newHeight - 1 to y.
            int row = y + newHeight;
            while (--row >= y)
            {
                position -= scaleFactorY;
                g.setClip(x, row, newWidth, 1);
                g.drawImage(scaledImage, x, row - (position >> 16), 0);
            }
        }
        else
        {
            g.drawImage(scaledImage, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the caller's clip, which the row pass changed on every row.
        state.restoreClip();
    }
}
