/*
 * Modal prompt that shows a label above a TextField in a one-column table on the upper half of the
 * screen, with a footer below. step fades in and repaints every 100 ms until handleKey finishes,
 * then fades out. result then holds the trimmed text, or null if the prompt was cancelled. Other
 * keys go to the field, and key releases reach it through handleKeyRelease.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputScreen extends Scene {
   private int state;
   private boolean finished;
   private TextField input;
   private TableLayout layout;
   private MessageBox footer;
   public String result;

   public TextInputScreen(String text, int capacity, int mode) throws Exception {
      this.state = 0;
      this.layout = new TableLayout(1, 2);
      this.input = new TextField(capacity, Resources.fontNames[0], mode);
      Label2 label = new Label2(text, Resources.fontNames[0]);
      this.layout.setCell(0, 0, label);
      this.layout.setCell(0, 1, this.input);
      this.layout.setCellAlignment(0, 1, 12);
      this.input.setActive(true);
      this.layout.setActive(true);
      this.input.showCaret = true;
      this.layout.setOrigin(0, 0);
      this.layout.alignment = 12;
      this.layout.setBorder(new GridBorder(Resources.windowSkinImage, 0, null, 0));
      this.clearResult();
      this.initFooter();
      // State 1 lets handleKey pass keys to the field; it is set only once the widgets exist.
      this.state = 1;
   }

   private void clearResult() {
      this.result = null;
   }

   private void initFooter() throws Exception {
      this.footer = new MessageBox();
      this.footer.leftSoftkey = 3;
      this.footer.rightSoftkey = 1;
   }

   public final void step() throws Exception {
      this.running = true;
      this.finished = false;
      // Pending keys are cleared both before and after the loop, so presses from the previous
      // scene or from this one do not carry over.
      PendingTable.reset();
      (new ScreenFade(328965)).startFadeIn();

      do {
         Timing.tick();
         this.repaintNow();
         Timing.sleep(100);
      } while(!this.finished);

      (new ScreenFade(328965)).startFadeOut();
      this.running = false;
      PendingTable.reset();
   }

   /**
    * Widgets are dropped here, so draw or handleKeyRelease after dispose throws NullPointerException.
    */
   public final void dispose() {
      this.layout = null;
      this.input = null;
   }

   private void finish() {
      this.finished = true;
   }

   public final void draw(Graphics graphics, boolean forceRedraw) throws Exception {
      graphics.setColor(0);
      // Fills the top half, less 5 pixels, in black before the layout is painted over that half.
      graphics.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight / 2 - 5);
      this.layout.setSize(MainCanvas.canvasWidth, MainCanvas.canvasHeight / 2);
      this.layout.paint(graphics);
      this.footer.paint(graphics);
      GraphicsUtil.clipToScreen(graphics);
   }

   public final void handleKey(int key) throws Exception {
      if (key == 5) {
         String text;
         // Blank or all-space input is ignored and the screen stays open.
         if ((text = this.input.getText().trim()).length() > 0) {
            this.result = text;
            this.finish();
         }

      } else if (key == 7) {
         this.result = null;
         this.finish();
      } else {
         if (this.state == 1) {
            this.input.scrollLeft(key);
         }

      }
   }

   public final void handleKeyRelease(int event) throws Exception {
      this.input.scrollRight(event);
   }
}
