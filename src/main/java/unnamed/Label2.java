/*
 * Text widget that measures its string with a named font and paints it aligned inside its cell.
 * Every use of Strings sets the font first under Strings.lock, because the font is shared state.
 * onUpdate wraps the text to the widget width and then re-measures. paintContent offsets the
 * origin by the alignment bits and passes the matching anchorMap entry to drawString.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Label2 extends Widget {
   /**
    * Indexed by the alignment value; its 37 entries cover 0 to 36.
    */
   private static final int[] anchorMap = new int[]{
      0, 
      -16777212, -16777208, 0, 
      -16777215, 0, 0, 0, -16777200, 
      -16777196, -16777192, 0, 
      -16777199, 0, 0, 0, -16777184, 
      -16777180, -16777176, 0, -16777183, 
      0, 0, 0, 0, 0, 0, 0, 0, 0, 
      0, 0, -16777214, -16777210, -16777206, 0, 
      -16777213};
   private String text;
   private String fontKey;
   private int textWidth;
   private int textHeight;

   public Label2(String text, String fontKey) throws Exception {
      this.text = text;
      this.fontKey = fontKey;
      this.layout();
   }

   public final void setText(String text) throws Exception {
      this.text = text;
      this.relayout();
   }

   public final int getContentWidth() {
      return this.textWidth;
   }

   public final int getContentHeight() {
      return this.textHeight;
   }

   public final void onUpdate() throws Exception {
      synchronized(Strings.lock) {
         Strings.setFont(this.fontKey);
         // The wrapped string replaces the stored text, so the wrapping persists until setText.
         this.text = Strings.wrap(Strings.split(this.text), this.width);
      }

      this.layout();
   }

   public final void paintContent(Graphics graphics, int x, int y) throws Exception {
      int alignment;
      if (((alignment = this.alignment) & 2) == 2) {
         x += this.textWidth;
      } else if ((alignment & 4) == 4) {
         // Centring adds half the width, rounded up: width 7 adds 4.
         x += this.textWidth + 1 >> 1;
      }

      if ((alignment & 16) == 16) {
         y += this.textHeight;
      } else if ((alignment & 32) == 32) {
         y += this.textHeight + 1 >> 1;
      }

      synchronized(Strings.lock) {
         Strings.setFont(this.fontKey);
         Strings.drawString(graphics, x, y, anchorMap[alignment], this.text);
      }
   }

   private void relayout() throws Exception {
      if (this.active) {
         this.update();
      } else {
         this.layout();
      }

   }

   public final void onLayout() throws Exception {
      synchronized(Strings.lock) {
         Strings.setFont(this.fontKey);
         this.textWidth = Strings.textWidth(this.text);
         // Height is at least one font line, so empty text still takes up a line.
         this.textHeight = Math.max(Strings.textHeight(this.text), Strings.fontHeight());
      }
   }
}
