/*
 * Arranges child widgets in a fixed grid of columns and rows and paints them. Sizes are kept as
 * per-column and per-row min/max ranges: onUpdate either spreads the widget's own width and height
 * over the non-fixed columns and rows or sizes them to content, pinning each by setting its min
 * and max equal. When dirty, onLayout clamps each content size into that range, forces the results
 * onto the cells and totals the content and outer size using margins and spacing copied from the
 * border. paintContent walks rows top to bottom, painting cell styles, then each cell clipped to
 * its slot, then the border over everything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lays widgets out in a grid indexed [column][row], with per-column and per-row minimum, maximum
 * and fixed sizes, and margins and gaps taken from a GridBorder.
 */
public final class TableLayout extends Widget {
   /**
    * Null, so every comparison against it below is a null check: a background or cell style equal
    * to it is simply not painted.
    */
   public static final Background defaultStyle = null;
   public int rowCount;
   private int columnCount;
   private Widget[][] cells;
   private int[] columnWidths;
   private int[] columnMin;
   private int[] columnMax;
   /**
    * Set only by setColumnWidth and setRowHeight; fixed tracks are left out of the spreading in
    * onUpdate and take exactly their max in resolveColumnWidths.
    */
   private boolean[] columnFixed;
   private int[] rowHeights;
   private int[] rowMin;
   private int[] rowMax;
   private boolean[] rowFixed;
   /**
    * Outer size: content plus margins, raised to the border's minimum; getContentWidth and
    * getContentHeight return these, not contentWidth.
    */
   public int totalWidth;
   public int totalHeight;
   /**
    * Position of the first cell relative to the table origin; onLayout sets these to the left and
    * top margins.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Sum of track sizes plus inter-track spacing without margins; this is the area the background
    * fills.
    */
   private int contentWidth;
   private int contentHeight;
   public GridBorder border;
   private int marginLeft;
   private int columnSpacing;
   private int marginRight;
   private int marginTop;
   private int rowSpacing;
   private int marginBottom;
   private int minWidth;
   private int minHeight;
   public Background background;
   private Background[][] cellStyles;
   /**
    * Bit 1 makes onUpdate spread free width over columns, bit 2 free height over rows; a clear bit
    * sizes those tracks to content instead.
    */
   public int layoutFlags;
   private boolean dirty;
   private boolean debugOutline;

   public TableLayout(int columns, int rows) throws Exception {
      this(columns, rows, (Widget[][])null);
   }

   public TableLayout(int columns, int rows, Widget[][] initialCells) throws Exception {
      this.columnCount = columns;
      this.rowCount = rows;
      this.cells = new Widget[this.columnCount][this.rowCount];
      this.cellStyles = new Background[this.columnCount][this.rowCount];
      this.columnWidths = new int[this.columnCount];
      this.columnMin = new int[this.columnCount];
      this.columnMax = new int[this.columnCount];
      this.columnFixed = new boolean[this.columnCount];
      this.rowHeights = new int[this.rowCount];
      this.rowMin = new int[this.rowCount];
      this.rowMax = new int[this.rowCount];
      this.rowFixed = new boolean[this.rowCount];
      int i;
      int j;
      // initialCells is read as [column][row] and must be at least columns by rows; a null entry
      // throws a NullPointerException at setParent.
      if(initialCells != null) {
         for(i = 0; i < this.rowCount; ++i) {
            for(j = 0; j < this.columnCount; ++j) {
               (this.cells[j][i] = initialCells[j][i]).setParent(this);
            }
         }
      }

      for(i = 0; i < this.columnCount; ++i) {
         this.columnMin[i] = 0;
         // Integer.MAX_VALUE leaves the track uncapped until something pins it.
         this.columnMax[i] = 2147483647;
      }

      for(i = 0; i < this.rowCount; ++i) {
         this.rowMin[i] = 0;
         this.rowMax[i] = 2147483647;
      }

      for(i = 0; i < this.rowCount; ++i) {
         for(j = 0; j < this.columnCount; ++j) {
            this.cellStyles[j][i] = defaultStyle;
         }
      }

      // Both bits set, so a new table spreads available space over columns and rows.
      this.layoutFlags = 3;
      this.dirty = true;
      this.layout();
   }

   /**
    * Setting min and max to the same value makes resolveColumnWidths produce exactly this width
    * whatever the content, but the column is not marked fixed, so the next onUpdate may reassign
    * it.
    */
   private void applyColumnWidth(int column, int width) throws Exception {
      int[] mins = this.columnMin;
      this.columnMax[column] = width;
      mins[column] = width;
      this.layout();
   }

   private void applyRowHeight(int row, int height) throws Exception {
      int[] mins = this.rowMin;
      this.rowMax[row] = height;
      mins[row] = height;
      this.layout();
   }

   public final void setCell(int column, int row, Widget widget) throws Exception {
      Widget previous = this.cells[column][row];
      if(widget != null) {
         // Putting the table inside itself is ignored.
         if(widget == this) {
            return;
         }

         // The replaced widget is detached before the new one takes its slot; no layout is
         // triggered here.
         if(previous != null) {
            previous.setParent(null);
         }

         this.cells[column][row] = widget;
         widget.setParent(this);
      } else {
         if (previous != null) {
            previous.setParent(null);
         }

         this.cells[column][row] = null;
      }

   }

   public final void setCellAlignment(int column, int row, int alignment) {
      if(this.cells[column][row] != null) {
         // Alignment is stored on the widget itself, so setting it on an empty cell does nothing
         // and is not remembered for a later widget.
         this.cells[column][row].alignment = alignment;
      }

   }

   public final void setCellStyle(int column, int row, Background style) {
      this.cellStyles[column][row] = style;
   }

   public final void setBorder(GridBorder newBorder) throws Exception {
      this.border = newBorder;
      if(this.border != null) {
         this.marginLeft = this.border.leftWidth;
         this.columnSpacing = this.border.gapX;
         this.marginRight = this.border.rightWidth;
         this.marginTop = this.border.topHeight;
         this.rowSpacing = this.border.gapY;
         this.marginBottom = this.border.bottomHeight;
         this.minWidth = this.border.minWidth;
         this.minHeight = this.border.minHeight;
      } else {
         // Without a border all margins, spacing and minimum sizes drop to zero.
         this.marginRight = this.columnSpacing = this.marginLeft = this.minWidth = this.marginBottom = this.rowSpacing = this.marginTop = this.minHeight = 0;
      }

      this.layout();
   }

   public final int getContentWidth() {
      return this.totalWidth;
   }

   public final int getContentHeight() {
      return this.totalHeight;
   }

   public final int getColumnWidth(int column) {
      return this.columnWidths[column];
   }

   public final int getRowHeight(int row) {
      return this.rowHeights[row];
   }

   public final int getRowY(int row) {
      // The result is offsetY plus the preceding row heights plus one spacing per preceding row;
      // with offsetY 2, heights 10 and 12 and spacing 3, row 2 starts at 2 + 22 + 6 = 30.
      int y = this.offsetY;

      for(int i = 0; i < row; ++i) {
         y += this.rowHeights[i];
      }

      return y + row * this.rowSpacing;
   }

   public final void setColumnWidth(int column, int width) throws Exception {
      // Skips the update and layout calls when the column is already fixed at this exact width.
      if(this.columnMin[column] != width || this.columnMax[column] != width || !this.columnFixed[column]) {
         int[] mins = this.columnMin;
         this.columnMax[column] = width;
         mins[column] = width;
         this.columnFixed[column] = true;
         this.update();
         this.layout();
      }

   }

   public final void fitColumn(int column) throws Exception {
      // Pins the column to its widest cell's content width as measured now; later content changes
      // do not resize it.
      this.setColumnWidth(column, this.preferredColumnWidth(column));
   }

   public final void setRowHeight(int row, int height) throws Exception {
      if(this.rowMin[row] != height || this.rowMax[row] != height || !this.rowFixed[row]) {
         int[] mins = this.rowMin;
         this.rowMax[row] = height;
         mins[row] = height;
         this.rowFixed[row] = true;
         this.update();
         this.layout();
      }

   }

   public final void fitRow(int row) throws Exception {
      this.setRowHeight(row, this.preferredRowHeight(row));
   }

   // Spreads the free space evenly over the non-fixed columns/rows when the
   // matching layout flag is set, otherwise sizes them to their content.
   public final void onUpdate() throws Exception {
      // Space left for tracks after both margins and the gaps between columns; for example a 120
      // wide widget with margins 3, spacing 4 and 3 columns leaves 120 - 6 - 8 = 106.
      int availableWidth = super.width - this.marginLeft - this.marginRight - this.columnSpacing * (this.columnCount - 1);
      int availableHeight = super.height - this.marginTop - this.marginBottom - this.rowSpacing * (this.rowCount - 1);
      int remainingCount;
      int remainingSize;
      if((this.layoutFlags & 1) != 0) {
         remainingCount = this.columnCount;
         remainingSize = availableWidth;

         for(int column = 0; column < this.columnCount; ++column) {
            if(this.columnFixed[column]) {
               --remainingCount;
               // Fixed columns keep their current width and come out of the pool before sharing.
               remainingSize -= this.columnWidths[column];
            }
         }

         // With no free columns or no space left, the free columns keep whatever pin they already
         // had.
         if(remainingCount > 0 && remainingSize > 0) {
            for(int column = 0; column < this.columnCount; ++column) {
               // The share is recomputed from what remains, so the integer remainder lands on the
               // last free column: 100 spread over 3 gives 33, 33, then 34 when each stored width
               // matches its share.
               int share = remainingSize / remainingCount;
               if(!this.columnFixed[column]) {
                  this.applyColumnWidth(column, share);
                  --remainingCount;
                  // The last free column breaks out before subtracting, since nothing further
                  // needs the remainder.
                  if(remainingCount == 0) {
                     break;
                  }

                  remainingSize -= this.columnWidths[column];
               }
            }
         }
      } else {
         // remainingCount is reused here as the column index; pinned columns keep their width.
         for(remainingCount = 0; remainingCount < this.columnCount; ++remainingCount) {
            if(!this.columnFixed[remainingCount]) {
               // Content sizing also pins min and max, so the column stays at this width until the
               // next onUpdate.
               this.applyColumnWidth(remainingCount, this.preferredColumnWidth(remainingCount));
            }
         }
      }

      if((this.layoutFlags & 2) != 0) {
         remainingCount = this.rowCount;
         remainingSize = availableHeight;

         for(int row = 0; row < this.rowCount; ++row) {
            if(this.rowFixed[row]) {
               --remainingCount;
               remainingSize -= this.rowHeights[row];
            }
         }

         if(remainingCount > 0 && remainingSize > 0) {
            for(int row = 0; row < this.rowCount; ++row) {
               int share = remainingSize / remainingCount;
               if(!this.rowFixed[row]) {
                  this.applyRowHeight(row, share);
                  --remainingCount;
                  if(remainingCount == 0) {
                     break;
                  }

                  remainingSize -= this.rowHeights[row];
               }
            }
         }
      } else {
         // remainingCount is reused here as the row index; pinned rows keep their height.
         for(remainingCount = 0; remainingCount < this.rowCount; ++remainingCount) {
            if(!this.rowFixed[remainingCount]) {
               // Same content pinning as for columns, one row at a time.
               this.applyRowHeight(remainingCount, this.preferredRowHeight(remainingCount));
            }
         }
      }

      this.layout();
   }

   public final void paintContent(Graphics g, int x, int y) throws Exception {
      // Captures the current clip so it can be put back after each cell narrows it.
      ClipState clip = new ClipState(g);
      int clipTop = clip.clipY;
      int clipBottom = clipTop + clip.clipHeight;
      if(this.background != defaultStyle) {
         this.background.paint(g, x + this.offsetX, y + this.offsetY, this.contentWidth, this.contentHeight);
      }

      int row = 0;
      int rowY = y + this.offsetY;

      while(true) {
         // Stops at the first row starting below the clip area, so rows further down are never
         // visited.
         if(row < this.rowCount && rowY <= clipBottom) {
            int rowHeight = this.rowHeights[row];
            // rows entirely above the clip area are skipped
            if(rowY + rowHeight < clipTop) {
               rowY += rowHeight + this.rowSpacing;
               ++row;
               continue;
            }

            int cellX = x + this.offsetX;

            for(int column = 0; column < this.columnCount; ++column) {
               int columnWidth = this.columnWidths[column];
               Background style;
               // A cell style fills the whole slot before the widget is drawn over it.
               if((style = this.cellStyles[column][row]) != defaultStyle) {
                  style.paint(g, cellX, rowY, columnWidth, rowHeight);
               }

               if(this.debugOutline) {
                  g.setColor(16711680);
                  g.drawRect(cellX, rowY, columnWidth - 1, rowHeight - 1);
               }

               Widget cell;
               if((cell = this.cells[column][row]) != null) {
                  // Each widget is clipped to its slot and resized to the column width and row
                  // height right before painting, so it cannot draw into neighbours.
                  GraphicsUtil2.clipToRect(g, cellX, rowY, columnWidth, rowHeight);
                  cell.setAutoSize(false);
                  cell.setSize(columnWidth, rowHeight);
                  cell.paintAt(g, cellX, rowY);
                  // The clip is restored after every cell; otherwise the next cell would be
                  // clipped to this one's slot.
                  clip.restoreClip();
               }

               cellX += columnWidth + this.columnSpacing;
            }

            rowY += rowHeight + this.rowSpacing;
            ++row;
            continue;
         }

         if(this.border != null) {
            // The border is drawn after all cells, so it paints over their edges.
            this.border.paintCells(g, x, y, this.totalWidth, this.totalHeight, this.columnWidths, this.rowHeights);
         }

         return;
      }
   }

   public final void onLayout() throws Exception {
      if(this.dirty) {
         // Track sizes must be resolved before sizeCells pushes them down to the cells.
         this.resolveColumnWidths();
         this.sizeCells();
         this.offsetX = this.marginLeft;
         this.offsetY = this.marginTop;
         this.contentWidth = this.columnSpacing * (this.columnCount - 1);
         this.contentHeight = this.rowSpacing * (this.rowCount - 1);

         int i;
         for(i = 0; i < this.columnCount; ++i) {
            this.contentWidth += this.columnWidths[i];
         }

         for(i = 0; i < this.rowCount; ++i) {
            this.contentHeight += this.rowHeights[i];
         }

         // Two columns of 40 and 60 with spacing 4 and margins 3 each give content 104 and total
         // 110, unless the border's minimum is larger.
         this.totalWidth = Math.max(this.contentWidth + this.marginLeft + this.marginRight, this.minWidth);
         this.totalHeight = Math.max(this.contentHeight + this.marginTop + this.marginBottom, this.minHeight);
      }
   }

   private int preferredColumnWidth(int column) {
      int max = 0;

      for(int row = 0; row < this.rowCount; ++row) {
         // Empty cells count as zero, so a column with no widgets has a preferred width of 0.
         int width = this.cells[column][row] != null ? this.cells[column][row].getContentWidth() : 0;
         if(max < width) {
            max = width;
         }
      }

      return max;
   }

   private int preferredRowHeight(int row) {
      int max = 0;

      for(int column = 0; column < this.columnCount; ++column) {
         int height = this.cells[column][row] != null ? this.cells[column][row].getContentHeight() : 0;
         if(max < height) {
            max = height;
         }
      }

      return max;
   }

   private void resolveColumnWidths() throws Exception {
      int index;
      int size;
      for(index = 0; index < this.columnCount; ++index) {
         if(!this.columnFixed[index]) {
            size = this.preferredColumnWidth(index);
            // Preferred size is capped at max, then raised to min, so min wins when min exceeds
            // max: preferred 80 with max 50 and min 60 ends as 60.
            if(size > this.columnMax[index]) {
               size = this.columnMax[index];
            }

            this.columnWidths[index] = size > this.columnMin[index]?size:this.columnMin[index];
         } else {
            // A fixed column ignores its content and uses the pinned max.
            this.columnWidths[index] = this.columnMax[index];
         }
      }

      for(index = 0; index < this.rowCount; ++index) {
         if(!this.rowFixed[index]) {
            size = this.preferredRowHeight(index);
            if(size > this.rowMax[index]) {
               size = this.rowMax[index];
            }

            this.rowHeights[index] = size > this.rowMin[index]?size:this.rowMin[index];
         } else {
            this.rowHeights[index] = this.rowMax[index];
         }
      }

   }

   private void sizeCells() throws Exception {
      for(int row = 0; row < this.rowCount; ++row) {
         int height = this.rowHeights[row];

         for(int column = 0; column < this.columnCount; ++column) {
            Widget cell;
            if((cell = this.cells[column][row]) != null) {
               // Auto sizing is switched off on each cell before it is forced to its column width
               // and row height.
               cell.setAutoSize(false);
               cell.setSize(this.columnWidths[column], height);
            }
         }
      }

   }
}
