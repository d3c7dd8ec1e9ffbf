/*
 * Lays out and draws a vertical list of selectable text items inside a clipped box. The
 * constructor wraps and measures each item, sizes and anchors the box, and picks the text x and
 * colour from the alignment. selectPrevious and selectNext move the selection with wrap-around.
 * refreshScroll puts the selected item at the bottom of the box, and paint draws the items from
 * that offset with a rectangle around the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextMenu {

   private String[] items;
   private int[] itemHeights;
   public byte selectedIndex;
   private boolean wrap;
   private int scrollHeight;
   private int spaceWidth;
   private int textColor;
   private int textX;
   private int alignMode;
   private int maxWidth;
   private int totalHeight;
   private int padding;
   private int markerWidth;
   public int boxWidth;
   public int boxHeight;
   public int width;
   public int height;
   public int boxX;
   public int boxY;
   /**
    * Y of the first item's top; it stays 0 until refreshScroll runs, so paint draws from y 0
    * before that.
    */
   private int scrollY;

   public TextMenu(
         String[] items, int x, int y, int maxWidthLimit, int scrollHeightLimit, int anchorX, int anchorY, int align, boolean wrap)
         throws Exception {
      this.resetSelection();
      this.items = items;
      this.itemHeights = new int[this.items.length];
      this.alignMode = align;
      this.textColor = -16777199;
      this.wrap = wrap;
      this.spaceWidth = Strings.fontHeight();
      this.padding = 2;
      this.markerWidth = Strings.charWidth('D');

      this.maxWidth = 0;
      this.totalHeight = 0;
      this.scrollHeight = scrollHeightLimit;

      for (int i = 0; i < items.length; i++) {
         this.items[i] = '\u00a6' + Strings.wrap(items[i], maxWidthLimit - 1);
         // Each item gets 2 extra pixels; the last item's 2 is taken back from totalHeight after
         // the loop.
         this.itemHeights[i] = Strings.textHeight(this.items[i]) + 2;
         this.totalHeight = this.totalHeight + this.itemHeights[i];

         // While the running total stays under the limit, scrollHeight follows it; after that it
         // only grows to fit a taller item. Example: limit 50 and heights 20, 20, 20 give 20, then
         // 40, and 40 is kept.
         if (this.totalHeight < scrollHeightLimit) {
            this.scrollHeight = this.totalHeight;
         } else if (this.scrollHeight < this.itemHeights[i]) {
            this.scrollHeight = this.itemHeights[i];
         }

         this.maxWidth = Math.max(this.maxWidth, Strings.textWidth(this.items[i]));
      }

      // spaceWidth holds the font height here, so a box shorter than one line is raised to font
      // height + 1. Example: scrollHeight 40 gives 38.
      int finalHeight = this.scrollHeight - 2;
      this.totalHeight -= 2;

      if (finalHeight < this.spaceWidth) {
         finalHeight = this.spaceWidth + 1;
      }

      int finalWidth = this.maxWidth < maxWidthLimit ? this.maxWidth : maxWidthLimit;

      // With wrap set, the box is also cut to the whole list's height when the list is shorter.
      if (this.wrap) {
         if (this.totalHeight < finalHeight) {
            finalHeight = this.totalHeight;
         }

         if (finalWidth > this.maxWidth) {
            finalWidth = this.maxWidth;
         }
      }

      // Anchor 0 centres the box on the point, 2 puts the point on the right or bottom edge, and
      // other values keep it at the left or top. Example: x 120, width 80 and anchor 0 give boxX
      // 80.
      if (anchorX == 0) {
         x -= finalWidth / 2;
      } else if (anchorX == 2) {
         x -= finalWidth;
      }

      if (anchorY == 0) {
         y -= finalHeight / 2;
      } else if (anchorY == 2) {
         y -= finalHeight;
      }

      this.setRect(x, y, finalWidth, finalHeight);

      // Align 2 draws from the box's right edge and 1 from its left edge; any other value draws
      // from its centre.
      if (this.alignMode == 2) {
         this.textX = this.boxX + this.boxWidth;
         this.textColor = -16777192;
      } else if (this.alignMode == 1) {
         this.textX = this.boxX;
         this.textColor = -16777196;
      } else {
         this.textX = this.boxX + this.boxWidth / 2;
         this.textColor = -16777199;
      }
   }

   private void resetSelection() throws Exception {
      this.selectedIndex = 0;
   }

   public final void dispose() {
      this.items = null;
      System.gc();
   }

   private void setRect(int x, int y, int width, int height) throws Exception {
      this.width = width;
      this.height = height;
      this.boxHeight = this.height;
      this.boxWidth = this.width;
      // boxHeight was just set equal to height, so the offset is 0 and boxY is y.
      this.setPosition(x, y + (height - this.boxHeight) / 2);
   }

   private void setPosition(int x, int y) {
      this.boxX = x;
      this.boxY = y;
   }

   public final void refreshScroll() throws Exception {
      // Replaces the constructor's value, so from here on scrollHeight is the selected item's
      // height.
      this.scrollHeight = this.itemHeights[this.selectedIndex];
      this.computeScroll();
   }

   private void computeScroll() {
      // Example: heights 20, 20, 20 give totalHeight 58. With boxY 10, boxHeight 38 and item 2
      // selected, scrollY = 10 + 38 - 20 + 2 - 40 = -10, so item 2 spans 30..50. With item 0
      // selected, 30 is clamped to 10.
      this.scrollY = this.boxY + this.boxHeight - this.scrollHeight + 2;

      for (int i = 0; i < this.selectedIndex; i++) {
         this.scrollY -= this.itemHeights[i];
      }

      if (this.scrollY > this.boxY) {
         this.scrollY = this.boxY;
      }

      // Keeps the list end from rising above the box bottom. When the whole list is shorter than
      // the box, this wins over the previous clamp and the list sits at the bottom.
      if (this.scrollY + this.totalHeight < this.boxY + this.boxHeight) {
         this.scrollY = this.boxY + this.boxHeight - this.totalHeight;
      }
   }

   private void drawItems(Graphics g) throws Exception {
      int y = this.scrollY;

      for (int i = 0; i < this.items.length; i++) {
         if (this.alignMode == 1) {
            Strings.drawString(g, this.textX + this.padding, y, this.textColor, this.items[i]);
         } else if (this.alignMode == 2) {
            Strings.drawString(g, this.textX - this.padding, y, this.textColor, this.items[i]);
         } else if (this.alignMode == 0) {
            Strings.drawString(g, this.textX, y, this.textColor, this.items[i]);
         }

         if (this.selectedIndex == i) {
            g.setColor(10453815);
            // Starts at boxX whatever the alignment and is markerWidth + padding + 1 wider than
            // the box; the clip in paint is wide enough for it.
            g.drawRect(this.boxX, y + 1, this.boxWidth + this.markerWidth + this.padding + 1, this.itemHeights[i] - 4);
         }

         y += this.itemHeights[i];
      }
   }

   public final void selectPrevious() {
      // From 0 the byte goes to -1 and wraps to the last item; selectNext likewise wraps from the
      // last item to 0.
      this.selectedIndex--;

      if (this.selectedIndex < 0) {
         this.selectedIndex = (byte) (this.items.length - 1);
      }
   }

   public final void selectNext() {
      this.selectedIndex++;

      if (this.selectedIndex > this.items.length - 1) {
         this.selectedIndex = 0;
      }
   }

   public final void paint(Graphics g) throws Exception {
      // While GameRunner.busy is set, a splash is drawn instead of the list.
      if (!GameRunner.busy) {
         // The clip adds markerWidth, both paddings and 2 to the width so the selection rectangle
         // is not cut off. clipToScreen then restores the full screen.
         g.setClip(this.boxX, this.boxY, this.width + this.markerWidth + 2 * this.padding + 2, this.boxHeight);
         this.drawItems(g);
         GraphicsUtil.clipToScreen(g);
      } else {
         GraphicsUtil.drawSplash(g);
      }
   }
}
