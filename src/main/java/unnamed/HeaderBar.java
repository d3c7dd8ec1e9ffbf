/*
 * Lays out and paints a banded header strip whose top edge is offset from originX by the icon's
 * frame height, and draws an optional icon from a SpriteSheet over it. The constructor derives
 * every band size from the icon's frame height, so height, computeAnchorY and paint all agree on
 * the same geometry. clearIcon drops the icon, which moves the bands back up to originX in
 * computeAnchorY and paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HeaderBar {
   private int layoutMode;
   private int originX;
   public int height;
   private int bottomThickness;
   private int gap;
   private boolean hasIcon;
   private boolean transparent;
   private int thickness;
   private int halfThickness;
   private SpriteSheet icon;

   public HeaderBar(int mode, int origin, int gapSize, SpriteSheet iconSheet) throws Exception {
      this.originX = origin;
      this.layoutMode = mode;
      this.gap = gapSize;
      this.icon = iconSheet;
      this.hasIcon = iconSheet != null;
      // Band thickness is 4% of the icon's frame height, at least 3; with a 100 px frame it is 4
      // and halfThickness is 2, and without an icon it is 6.
      this.thickness = iconSheet != null?Math.max(iconSheet.getFrameHeight(0) * 4 / 100, 3):6;
      this.halfThickness = this.thickness / 2;
      this.bottomThickness = this.thickness;
      this.transparent = true;
      // Mode 0 with no icon gives 6 + 3 + 6 = 15; with a 100 px icon it gives 4 + 2 + 4 + 98 =
      // 108.
      this.height = mode == 0?this.thickness + this.halfThickness + this.bottomThickness:2 * (this.thickness + this.halfThickness + 2 + this.bottomThickness) + this.gap;
      if(iconSheet != null) {
         this.height += iconSheet.getFrameHeight(0) - 2;
      }

   }

   public final void clearIcon() {
      this.icon = null;
      this.hasIcon = false;
   }

   private int computeBottomY() {
      // With an icon the bands start below originX by the frame height less 2 and less one
      // thickness; without one they start at originX.
      int top = this.hasIcon?this.originX + this.icon.getFrameHeight(0) - 2 - this.thickness:this.originX;
      return top + this.thickness + this.bottomThickness + this.halfThickness + 2;
   }

   public final int computeAnchorY() {
      int top = this.hasIcon?this.originX + this.icon.getFrameHeight(0) - 2 - this.thickness:this.originX;
      // Mode 1 adds half the gap to the bottom position; any other mode returns computeBottomY
      // unchanged.
      return this.layoutMode == 1?top + this.thickness + this.bottomThickness + this.halfThickness + 2 + this.gap / 2:this.computeBottomY();
   }

   public final void paint(Graphics g) {
      int top = this.hasIcon?this.originX + this.icon.getFrameHeight(0) - 2 - this.thickness:this.originX;
      int innerTop = top + this.thickness + this.bottomThickness;
      // The inner gap between the two thin bands is gap plus 4.
      int innerBottom = innerTop + this.halfThickness + this.gap + 4;
      int bottom = innerBottom + this.halfThickness + this.bottomThickness;
      if(!this.transparent) {
         g.setColor(0);
         g.fillRect(0, top, MainCanvas.canvasWidth, bottom - top);
      }

      g.setColor(16777215);
      g.fillRect(0, top, MainCanvas.canvasWidth, this.thickness);
      g.fillRect(0, innerTop, MainCanvas.canvasWidth, this.halfThickness);
      g.fillRect(0, innerBottom, MainCanvas.canvasWidth, this.halfThickness);
      g.fillRect(0, bottom, MainCanvas.canvasWidth, this.thickness);
      if(this.hasIcon) {
         this.icon.drawFrame(g, 0, MainCanvas.halfWidth, this.originX, -16777192, 0);
         this.icon.drawFrame(g, 0, MainCanvas.halfWidth, this.originX, -16777196, 2);
      }

   }
}
