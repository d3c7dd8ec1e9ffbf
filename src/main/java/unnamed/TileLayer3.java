package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of tiles, indexed [column][row], drawn from one sprite sheet. In this base a tile draws
 * the frame of the same number and tile 0 is empty; Layer draws its own way. Sizes are in pixels.
 */
public abstract class TileLayer3 {
    public byte[][] tiles;
    public SpriteSheet tileSet;
    public int tileWidth, tileHeight;
    /** Columns and rows of the grid; a wrapping layer repeats its columns. */
    public int wrapWidth, wrapHeight;
    public int pixelWidth, pixelHeight;
    public boolean wrapping;
    /** Drawn by paintAt only while set. */
    public boolean enabled;
    public int scrollX, scrollY;
    public int firstColumn, lastColumn, firstRow, lastRow;
    public int visibleColumns, visibleRows;
    /** Screen y of the first drawn row, set by loadLayer. */
    public int offsetX;
    /** Screen y of the top of the view (setBounds). */
    public int viewX;
    /** Width of the view. */
    public int clampedWidth;
    private ImageCache cache;

    public TileLayer3(ImageCache cache, String file, byte[][] tiles, boolean wrap) throws Exception {
        this.cache = cache;
        this.tileSet = cache.getImage(file);
        this.tiles = tiles;
        this.wrapping = wrap;
        this.computeSizes();
    }

    /** Tile size from frame 0 of the sheet, grid size from the tiles. */
    public void computeSizes() {
        this.wrapWidth = this.tiles.length;
        this.wrapHeight = this.tiles[0].length;
        this.tileWidth = this.tileSet.getFrameWidth(0);
        this.tileHeight = this.tileSet.getFrameHeight(0);
        this.pixelWidth = this.wrapWidth * this.tileWidth;
        this.pixelHeight = this.wrapHeight * this.tileHeight;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.viewX = y;
        this.clampedWidth = width;
        this.visibleColumns = width / this.tileWidth + 1;
        this.visibleRows = height / this.tileHeight + 1;
    }

    /**
     * Scrolls the view to (x, y) in layer pixels and picks the columns and rows it shows, one
     * more each way for the partly shown ones.
     */
    public void scrollTo(int x, int y) throws Exception {
        this.scrollX = x;
        this.scrollY = y;
        this.firstColumn = Math.max(0, this.scrollX / this.tileWidth);
        this.lastColumn = Math.min(this.firstColumn + this.visibleColumns + 1, this.wrapWidth);
        this.firstRow = Math.max(0, this.scrollY / this.tileHeight);
        this.lastRow = Math.min(this.firstRow + this.visibleRows + 1, this.wrapHeight);
        this.loadLayer();
    }

    /** Sets offsetX, the screen y of the first drawn row. */
    public abstract void loadLayer();

    /** Draws the visible tiles, the view's left edge at screen x. */
    public void drawTiles(Graphics g, int x) {
        int tileScreenX = x + this.firstColumn * this.tileWidth - this.scrollX;
        for (int column = this.firstColumn; column < this.lastColumn; ++column, tileScreenX += this.tileWidth) {
            int tileScreenY = this.offsetX;
            for (int row = this.firstRow; row < this.lastRow; ++row, tileScreenY += this.tileHeight) {
                final int tile = this.tiles[column][row];
                if (tile != 0) {
                    this.tileSet.drawFrame(g, tile, tileScreenX, tileScreenY, 0xFF000014, 0);
                }
            }
        }
    }

    public final void paintAt(Graphics g, int x) {
        if (this.enabled) {
            this.drawTiles(g, x);
        }
    }

    public final void dispose() {
        this.cache.releaseImage(this.tileSet);
        this.tileSet = null;
    }
}
