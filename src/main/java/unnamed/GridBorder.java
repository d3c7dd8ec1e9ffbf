package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A BorderPainter that supports per-column and per-row variable-size painting
 * via {@link #paintCells(Graphics, int, int, int, int, int[], int[])}.
 * When no gap image is set and a line color is given, draws flat-color gap
 * lines between columns and rows.
 */
public final class GridBorder extends BorderPainter {
    private SpriteSheet image;
    private int frameIndex;

    /** Gap between rows (from the gap image's cell height or the constructor argument). */
    public int gapY;

    /** Gap between columns (from the gap image's cell width or the constructor argument). */
    public int gapX;

    private int lineColor;

    /**
     * Creates a GridBorder backed by an image.
     *
     * @param sheet      SpriteSheet for the border frames
     * @param baseIndex  base frame index within {@code sheet}
     * @param image      SpriteSheet for gap cell frames (rows and columns)
     * @param frame      base frame index within {@code image}
     */
    public GridBorder(SpriteSheet sheet, int baseIndex, SpriteSheet image, int frame) {
        this(sheet, baseIndex, image, frame, NO_PAINTER);
    }

    private GridBorder(SpriteSheet sheet, int baseIndex, SpriteSheet image, int frame, Background background) {
        super(sheet, baseIndex, background);
        this.image = image;
        this.frameIndex = frame;

        // The gap image supplies row gaps from frame and column gaps from frame + 1. A lineColor
        // of -1 turns off flat lines.
        if (image != NO_IMAGE) {
            gapY = image.getFrameHeight(frameIndex + 0);
            gapX = image.getFrameWidth(frameIndex + 1);
            lineColor = -1;
        }
    }

    /**
     * Creates a flat-color GridBorder without gaps.
     *
     * @param tileWidth  width of each corner/edge unit in pixels
     * @param tileHeight height of each corner/edge unit in pixels, also used as line color
     */
    public GridBorder(int tileWidth, int tileHeight) {
        // Both gaps are 0 here, so any grid lines have zero size.
        this(tileWidth, 0, 0, tileHeight, tileHeight, NO_PAINTER);
    }

    /**
     * Creates a flat-color GridBorder with uniform gap dimension.
     *
     * @param tileWidth  tile/cell width
     * @param gap        gap dimension for both X and Y gaps
     * @param tileHeight tile/cell height
     * @param lineColor  gap line color
     */
    public GridBorder(int tileWidth, int gap, int tileHeight, int lineColor) {
        this(tileWidth, gap, gap, tileHeight, lineColor, NO_PAINTER);
    }

    private GridBorder(int tileWidth, int gapY, int gapX, int tileHeight, int lineColor, Background background) {
        super(tileWidth, tileHeight, background);
        this.gapY = gapY;
        this.gapX = gapX;
        this.lineColor = lineColor;
    }

    /**
     * Paints the border with variable per-column and per-row cell dimensions.
     * Calls the base {@link #paint} for the border frame, then draws grid lines
     * between columns and rows with {@link #paintGridLines}.
     *
     * @param graphics    Graphics context
     * @param x           left edge (including left border)
     * @param y           top edge (including top border)
     * @param w           width including both side borders
     * @param h           height including both top and bottom borders
     * @param columnWidths content widths for each column (without border or gap)
     * @param rowHeights   content heights for each row (without border or gap)
     */
    public final void paintCells(Graphics graphics, int x, int y, int w, int h,
            int[] columnWidths, int[] rowHeights) {
        super.paint(graphics, x, y, w, h);

        // Grid lines are placed inside the border, so the border widths come off each side.
        int contentX = x + leftWidth;
        int contentY = y + topHeight;
        int contentW = w - leftWidth - rightWidth;
        int contentH = h - topHeight - bottomHeight;

        paintGridLines(graphics, contentX, contentY, contentW, contentH, columnWidths, rowHeights);
    }

    private void paintGridLines(Graphics graphics, int x, int y, int w, int h,
            int[] columnWidths, int[] rowHeights) {
        int columnCount;

        // Column lines are drawn only with no gap image, a color other than -1, and more than one
        // column. Widths [20, 30, 25] with gap 1 put lines at x+20 and x+51.
        if ((columnCount = columnWidths.length) > 1 && image == null && lineColor != -1) {
            graphics.setColor(lineColor);

            int lineX = x + columnWidths[0];
            int lineY = y;

            for (int i = 1; i < columnCount; i++) {
                graphics.fillRect(lineX, lineY, gapX, h);
                lineX += columnWidths[i] + gapX;
            }
        }

        int rowCount;

        // Row lines follow the same rule. The returns end the whole method, but column lines have
        // already been drawn by then.
        if ((rowCount = rowHeights.length) > 1) {
            if (image != null) {
                return;
            }

            if (lineColor == -1) {
                return;
            }

            graphics.setColor(lineColor);

            int lineX = x;
            int lineY = y + rowHeights[0];

            for (int i = 1; i < rowCount; i++) {
                graphics.fillRect(lineX, lineY, w, gapY);
                lineY += rowHeights[i] + gapY;
            }
        }
    }
}
