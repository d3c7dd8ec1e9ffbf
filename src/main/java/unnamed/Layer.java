/*
 * Call setCameraX and interpolate first, then applyScroll. applyScroll passes their stored results
 * to scrollTo. scrollTo sets the scroll position and the visible column range, then calls
 * loadLayer, which copies the vertical scroll into offsetX. drawTiles walks the visible columns
 * left to right and draws every row top to bottom, starting at offsetX. It mirrors tiles past the
 * sheet's frame range.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Tile layer scrolled by a scaled horizontal step and an interpolated
 * vertical offset.
 */
public final class Layer extends TileLayer3 {
    /**
     * Horizontal scroll computed by setCameraX; applyScroll uses it.
     */
    private int scaledStep;
    /**
     * Vertical offset computed by interpolate; applyScroll uses it.
     */
    private int interpolated;
    /**
     * Camera-to-scroll factor in 16.16 fixed point, where 0x10000 means 1.0.
     */
    public int scale;
    public int cursor;
    
    public Layer(ImageCache cache, String type, byte[][] base, boolean wrap) throws Exception {
        super(cache, type, base, wrap);
    }
    
    public final void setCameraX(int cameraX) {
        // Fixed point with 16 fraction bits. Example: scale 0x20000 (2.0) and cameraX 100 give 200.
        this.scaledStep = this.scale * cameraX >> 16;
    }
    
    /**
     * Outside [scaleFrom, scaleTo] the result is clamped to the matching end offset, so
     * GeometryUtil.interpolate only sees values strictly inside the range.
     */
    public final void interpolate(int scale2, int scaleFrom, int offsetFrom, int scaleTo, int offsetTo) {
        if (scale2 <= scaleFrom) { this.interpolated = offsetFrom; return; }
        if (scale2 >= scaleTo) { this.interpolated = offsetTo; return; }
        this.interpolated = GeometryUtil.interpolate(scale2, scaleFrom, offsetFrom, scaleTo, offsetTo);
    }
    
    public final void applyScroll() throws Exception {
        // Applies the results of the last setCameraX and interpolate calls.
        this.scrollTo(this.scaledStep, this.interpolated);
    }
    
    public final void scrollTo(int x, int y) throws Exception {
        this.scrollX = x;
        this.scrollY = y;
        // A negative scroll starts at column 0. Example: scrollX 100 with tileWidth 32 gives
        // firstColumn 3.
        this.firstColumn = Math.max(0, this.scrollX / this.tileWidth);
        this.firstRow = 0;
        if (this.wrapping) {
            this.lastColumn = this.firstColumn + this.visibleColumns;
        } else {
            // Without wrapping, the range stops at the last real column. With wrapping, drawTiles
            // reduces column indexes modulo wrapWidth.
            this.lastColumn = Math.min(this.firstColumn + this.visibleColumns, this.tiles.length);
        }
        this.lastRow = this.tiles[0].length;
        this.loadLayer();
    }
    
    public final void loadLayer() {
        // In this class offsetX holds the screen y of the first row.
        this.offsetX = this.scrollY;
    }
    
    public final void drawTiles(Graphics g, int offsetX) {
        // tiles from flipStart on are drawn mirrored
        final int flipStart = this.tileSet.frameCount + 4;
        // Example: frameCount 10 gives flipStart 14, so tile 14 draws frame 1 mirrored and tile 15
        // draws frame 2 mirrored.
        final int flipShift = flipStart - 1;
        final int noTransform = 0;
        int columnX = this.scrollX;
        // The loop runs two columns past lastColumn so that partly scrolled columns at the right
        // edge still get drawn.
        for (int tileColumn = this.firstColumn; tileColumn < this.lastColumn + 2; columnX += this.tileWidth, ++tileColumn) {
            // The first column lands at minus the scroll remainder. Example: scrollX 100 and
            // tileWidth 32 put it at -4.
            final int tileScreenX = columnX - this.scrollX - this.scrollX % this.tileWidth;
            final int column;
            if (this.wrapping) {
                column = tileColumn % this.wrapWidth;
            } else {
                column = tileColumn;
                if (tileColumn >= this.tiles.length) {
                    return;
                }
            }
            // Columns that start right of clampedWidth are off screen, so drawing stops there.
            if (tileScreenX > this.clampedWidth) {
                return;
            }
            int tileScreenY = this.offsetX;
            for (int row = this.firstRow; row < this.lastRow; ++row, tileScreenY += this.tileHeight) {
                final int tile = this.tiles[column][row];
                final boolean flipped = tile >= flipStart;
                final int frame = flipped ? (tile - flipShift) : tile;
                this.tileSet.drawFrame(g, frame, tileScreenX + offsetX, tileScreenY + this.viewX, -16777180, flipped ? 2 : noTransform);
                this.tileWidth = this.tileSet.getFrameWidth(frame);
            }
        }
    }
}
