/*
 * Tile layer that, once at construction, measures how far down its grid holds open cells. A cell
 * counts as open if it is 0 or a tile GameMap calls airborne. openHeight is the pixel height down
 * to the deepest such row, plus a third of a tile. loadLayer turns the vertical scroll into the
 * screen y of the first row.
 */
package unnamed;

public final class TileLayer2 extends TileLayer3 {	
    public int openHeight;
    
    public TileLayer2(ImageCache cache, String type, byte[][] base, boolean allowWrapping) throws Exception {
        super(cache, type, base, allowWrapping);
        this.updateOpenHeight();
    }
    
    public final void computeSizes() {
        super.computeSizes();
    }
    
    private int cellAt(int x, int y) {
        int lowX = Math.max(0, x);
        // Coordinates are clamped into the wrap area, so out-of-range lookups read the nearest
        // edge cell.
        int column = Math.min(this.wrapWidth - 1, lowX);
        int lowY = Math.max(0, y);
        int row = Math.min(this.wrapHeight - 1, lowY);
        return this.tiles[column][row];
    }
    
    // deepest row that holds an empty or airborne tile
    private int deepestOpenRow() {
        int deepestRow = 0;
        for (int column = 0; column < this.tiles.length; ++column) {
            for (int row = 0; row < this.tiles[column].length; ++row) {
            	final int tile;
                if ((tile = this.cellAt(column, row)) == 0 || GameMap.isAirborne(tile)) {
                    if (row > deepestRow) {
                    	deepestRow = row;
                    }
                }
            }
        }
        return deepestRow;
    }
    
    private void updateOpenHeight() {
        // Example: deepest open row 5 and tileHeight 24 give 6 * 24 + 8 = 152. With no open cell
        // the row stays 0, which still gives one tile plus a third.
        this.openHeight = (this.deepestOpenRow() + 1) * this.tileHeight;
        this.openHeight += this.tileHeight / 3;
    }
    
    public final void loadLayer() {
        int adjust = 0;
        // For negative scrollY the adjustment cancels the remainder, so offsetX becomes viewX -
        // scrollY. Example: scrollY -10 gives viewX + 10.
        if (this.scrollY < 0) { adjust = -this.scrollY + (this.scrollY % this.tileHeight); }
        // For scrollY 0 or more only the remainder shifts the rows. Example: scrollY 50 with
        // tileHeight 24 gives viewX - 2.
        this.offsetX = -(this.scrollY % this.tileHeight) + this.viewX + adjust;
    }
}
