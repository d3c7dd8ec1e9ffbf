/*
 * Draws a rounded horizontal gauge. A border extends one pixel beyond each side, and the empty
 * track has a top band and a bottom band in their own colours. The filled part is scaled from
 * value against maxValue and has its own matching bands. Position, size and colours are plain
 * fields, set by the constructor or the setters and read at paint time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GaugeBar {
   private int x;
   private int y;
   private int barWidth;
   private int barHeight;
   private int borderColor;
   private int topColor;
   private int bottomColor;
   private int fillColor;
   private int fillBottomColor;
   private int fillTopColor;
   public int value;
   public int maxValue;

   public GaugeBar(int value, int maxValue, int x, int y, int barWidth, int barHeight, int unused1, int borderColor, int unused2, int topColor, int bottomColor, int fillColor, int fillBottomColor, int fillTopColor) {
      this.setPosition(x, y);
      this.value = value;
      this.maxValue = maxValue;
      this.barWidth = barWidth;
      this.barHeight = barHeight;
      this.setColors(borderColor, unused2, topColor, bottomColor, fillColor, fillBottomColor, fillTopColor);
   }

   public final void setColors(int borderColor, int unused, int topColor, int bottomColor, int fillColor, int fillBottomColor, int fillTopColor) {
      this.borderColor = borderColor;
      this.topColor = topColor;
      this.bottomColor = bottomColor;
      this.fillColor = fillColor;
      this.fillBottomColor = fillBottomColor;
      this.fillTopColor = fillTopColor;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setSize(int barWidth, int barHeight) {
      this.barWidth = barWidth;
      this.barHeight = barHeight;
   }

   public final void paint(Graphics graphics) {
      int y = this.y;
      int x = this.x;
      int barHeight = this.barHeight;
      // Integer scaling: a value of 30 out of 120 on an 80-pixel bar fills 20 pixels. maxValue
      // must be nonzero, or this line throws ArithmeticException.
      int fillWidth = this.value * this.barWidth / this.maxValue;
      graphics.setColor(this.borderColor);
      // Arc sizes equal the bar height, which rounds the ends fully.
      graphics.fillRoundRect(x - 1, y - 1, this.barWidth + 2, this.barHeight + 2, barHeight, barHeight);
      graphics.setColor(this.topColor);
      // The top band is half the height minus one and the bottom band is a fifth. Height 20 gives
      // bands of 9 and 4 pixels, with the bottom one starting 16 down. Each fill paints over the
      // ones before it.
      graphics.fillRoundRect(x, y, this.barWidth, this.barHeight / 2 - 1, barHeight, barHeight);
      graphics.setColor(this.bottomColor);
      graphics.fillRoundRect(x, y + this.barHeight - this.barHeight / 5, this.barWidth, this.barHeight / 5, barHeight, barHeight);
      graphics.setColor(this.fillColor);
      graphics.fillRoundRect(x, y, fillWidth, this.barHeight, barHeight, barHeight);
      graphics.setColor(this.fillBottomColor);
      graphics.fillRoundRect(x, y + this.barHeight - this.barHeight / 5, fillWidth, this.barHeight / 5, barHeight, barHeight);
      graphics.setColor(this.fillTopColor);
      graphics.fillRoundRect(x, y, fillWidth, this.barHeight / 2 - 1, barHeight, barHeight);
   }
}
