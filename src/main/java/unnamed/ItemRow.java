/*
 * Draws every frame of a sprite sheet side by side as one row, measuring it once at construction.
 * The width is the sum of the frame widths, and the height comes from frame 0 alone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemRow {
   private SpriteSheet items;
   public int totalWidth;
   public int height;

   public ItemRow(SpriteSheet items) throws Exception {
      this.items = items;
      // Loaded first because the measurements read frame sizes from the sheet.
      this.items.load();
      this.computeWidth();
      this.computeHeight();
   }

   private void computeWidth() {
      for(int i = 0; i < this.items.frameCount; ++i) {
         this.totalWidth += this.items.getFrameWidth(i);
      }

   }

   private void computeHeight() {
      this.height = this.items.getFrameHeight(0);
   }

   public final void paint(Graphics graphics, int x, int y, int anchor) {
      // Depending on the anchor bits, x moves back by half or all of the row width, so a 60-pixel
      // row shifts by 30 or 60. y is handled the same way with the height.
      if ((anchor & -16777215) != 0) {
         x -= this.totalWidth / 2;
      } else if ((anchor & -16777208) != 0) {
         x -= this.totalWidth;
      }

      if ((anchor & -16777214) != 0) {
         y -= this.height / 2;
      } else if ((anchor & -16777184) != 0) {
         y -= this.height;
      }

      for(int frame = 0; frame < this.items.frameCount; ++frame) {
         this.items.drawFrame(graphics, frame, x, y, -16777196, 0);
         x += this.items.getFrameWidth(frame);
      }

   }
}
