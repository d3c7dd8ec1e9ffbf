/*
 * Modal dialog that shows a portrait or inventory image beside either scrolling text (openText) or
 * a TextMenu of choices (openChoices). Each open call builds the TableLayout, then sets state to 1
 * so drawing and input polling start, then calls run. step loops tick, update, repaint and a 100
 * ms sleep until confirm or exit sets finished. After the loop it copies the menu selection into
 * selectedIndex in choice mode and releases the images. handleKey and handleKeyRelease only record
 * keys in PendingTable; pollInput interprets them on each loop pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChoiceDialog extends Scene {
   /**
    * Scales with the canvas height, giving 10 at 680 pixels and 5 at 340. It is computed once,
    * when the class is initialized.
    */
   public static final int SCROLL_SPEED = MainCanvas.canvasHeight * 10 / 680;
   private ImageCache resources;
   private SpriteSheet portraits;
   private int mode;
   private int state;
   private int index;
   private int direction;
   public int selectedIndex;
   private boolean finished;
   private String imageName;
   private String text;
   private TableLayout layout;
   private ScrollPanel scroller;
   public MessageBox footer;
   private TextMenu textBox;

   public ChoiceDialog(ImageCache resources) throws Exception {
      this.resources = resources;
      this.footer = new MessageBox();
      this.layout = new TableLayout(2, 1);
   }

   public final void openText(int index, String text) throws Exception {
      this.mode = 0;
      this.state = 0;
      // Indices below 100 pick a head portrait used as is. Indices of 100 and above pick an
      // inventory item at index minus 100, so 103 shows item 3.
      this.imageName = index < 100 ? "headsDialog.is" : "inventoryItems.is";
      this.text = text;
      this.index = index < 100 ? index : index - 100;
      this.buildTextDialog();
      // Set only after building, so draw and pollInput ignore the dialog while it is half built.
      this.state = 1;
      this.run();
   }

   public final void openChoices(int index, String[] choices) throws Exception {
      this.mode = 1;
      this.state = 0;
      this.imageName = index < 100 ? "headsDialog.is" : "inventoryItems.is";
      this.index = index < 100 ? index : index - 100;
      this.buildChoiceDialog();
      // Space to the right of the image column, less three left border widths; the menu is centred
      // in it and in row 0.
      int width = MainCanvas.canvasWidth - this.layout.getColumnWidth(0) - 3 * this.layout.border.leftWidth;
      int rowHeight = this.layout.getRowHeight(0);
      this.textBox = new TextMenu(choices, this.layout.offsetX + this.layout.getColumnWidth(0) + width / 2, this.layout.getRowY(0) + rowHeight / 2, width, this.layout.getRowHeight(0), 0, 0, 1, false);
      this.state = 1;
      this.run();
   }

   private void buildTextDialog() throws Exception {
      if (this.imageName.equals("headsDialog.is")) {
         // Flags with only this portrait's entry true; an index of 10 or more marks none.
         boolean[] selection = makeSelection(this.index);
         this.portraits = this.resources.getImage(this.imageName, selection);
      } else {
         this.portraits = this.resources.getImage(this.imageName);
      }

      ItemSlot itemSlot = new ItemSlot(this.portraits, this.index);
      Label2 label;
      (label = new Label2(this.text, Resources.fontNames[0])).alignment = 9;
      this.layout.background = Background.solidFill(328965);
      this.scroller = new ScrollPanel(label);
      this.scroller.setActive(true);
      label.setActive(true);
      this.layout.setBorder(new GridBorder(Resources.windowSkinImage, 0, GridBorder.NO_IMAGE, 0));
      this.scroller.setBorder(new GridBorder(3, 3));
      this.scroller.setLabels(this.resources.getImage("scrollbarSkin.is"), 0);
      this.layout.setCell(0, 0, itemSlot);
      this.layout.setCell(1, 0, this.scroller);
      itemSlot.alignment = 9;
      if (Game.lastKeyCode == 35 && this.index == 9) {
         itemSlot.flipped = true;
      } else {
         itemSlot.flipped = false;
      }

      this.layout.fitColumn(0);
      this.layout.setCellAlignment(0, 0, 9);
      this.setupLayout();
   }

   private void buildChoiceDialog() throws Exception {
      if (this.imageName.equals("headsDialog.is")) {
         boolean[] selection = makeSelection(this.index);
         this.portraits = this.resources.getImage(this.imageName, selection);
      } else {
         this.portraits = this.resources.getImage(this.imageName);
      }

      ItemSlot itemSlot;
      (itemSlot = new ItemSlot(this.portraits, this.index)).alignment = 9;
      this.layout.setCell(0, 0, itemSlot);
      // The right cell stays empty because draw paints the TextMenu over it separately.
      this.layout.setCell(1, 0, null);
      this.layout.setCellAlignment(0, 0, 9);
      this.layout.fitColumn(0);
      this.layout.background = Background.solidFill(328965);
      this.layout.setBorder(new GridBorder(Resources.windowSkinImage, 0, GridBorder.NO_IMAGE, 0));
      this.setupLayout();
   }

   private void setupLayout() throws Exception {
      this.direction = 0;
      this.footer.leftSoftkey = 0;
      // Head portraits get a third of the canvas height and items a fifth: on a 320-pixel canvas,
      // 106 or 64.
      this.layout.setRowHeight(0, this.imageName.equals("headsDialog.is") ? MainCanvas.canvasHeight / 3 : MainCanvas.canvasHeight / 5);
      this.layout.setActive(true);
      this.layout.alignment = 12;
      this.layout.setOrigin(0, 0);
   }

   private void close() {
      // Only choice mode owns a TextMenu to dispose.
      if (this.mode == 1) {
         this.textBox.dispose();
         this.textBox = null;
      }

      this.resources.releaseImage(this.portraits);
      this.portraits = null;
      this.resources.clearImages();
   }

   public final void step() throws Exception {
      this.running = true;
      this.finished = false;

      do {
         Timing.tick();
         this.update();
         this.repaintNow();
         Timing.sleep(100);
      } while(!this.finished);

      // Read before close, which disposes and nulls textBox.
      if (this.mode == 1) {
         this.selectedIndex = this.textBox.selectedIndex;
      }

      this.close();
   }

   private void update() throws Exception {
      this.pollInput();
      // direction becomes nonzero only in text mode, through moveUp and moveDown, where the
      // scroller exists. 1 scrolls with scrollLeft, 2 with scrollRight, and a key release resets
      // it to 0.
      if (this.direction == 1) {
         this.scroller.scrollLeft(SCROLL_SPEED);
      } else if (this.direction == 2) {
         this.scroller.scrollRight(SCROLL_SPEED);
      }

      if (this.mode == 1) {
         this.textBox.refreshScroll();
      }

   }

   private static boolean[] makeSelection(int index) {
      boolean[] selection = new boolean[10];

      for(int slot = 0; slot < selection.length; ++slot) {
         selection[slot] = slot == index;
      }

      return selection;
   }

   private void requestExit() {
      this.finished = true;
   }

   private void moveUp() {
      if (this.mode == 0) {
         this.direction = 1;
      } else if (this.mode == 1) {
         this.textBox.selectPrevious();
      }

   }

   private void moveDown() {
      if (this.mode == 0) {
         this.direction = 2;
      } else if (this.mode == 1) {
         this.textBox.selectNext();
      }

   }

   private void confirm() {
      if (this.mode == 0) {
         this.requestExit();
      } else if (this.mode == 1) {
         this.requestExit();
      }

   }

   public final void draw(Graphics graphics, boolean forceRedraw) throws Exception {
      if (this.state == 1) {
         // Resized on every paint so the footer's height stays free below the layout.
         this.layout.setSize(MainCanvas.canvasWidth, MainCanvas.canvasHeight - this.footer.totalHeight);
         this.layout.paint(graphics);
         if (this.mode == 1) {
            this.textBox.paint(graphics);
         }

         this.footer.paint(graphics);
      }
   }

   private void pollInput() throws Exception {
      if (this.state == 1) {
         for(int i = 0; i < PendingTable.entries.length; ++i) {
            int code = PendingTable.entries[i][0];
            int count = PendingTable.entries[i][2];
            int kind;
            // -1002: key held down, -1003: key released
            if ((kind = PendingTable.entries[i][1]) == -1002 || kind == -1003 && count == 0) {
               // Confirm fires only on the first poll of a held press, with code 5 or 53.
               if (kind == -1002 && count == 0 && (code == 5 || code == 53)) {
                  this.confirm();
               } else if (kind == -1002 && count == 0 || count % 5 == 0) {
                  if (code != 12288 && code != 50) {
                     if (code == 16384 || code == 56) {
                        this.moveDown();
                     }
                  } else {
                     this.moveUp();
                  }
               }

               if (PendingTable.entries[i][2] == 0 && code == 6) {
                  this.requestExit();
               }

               // Counting each handled pass drives the repeat test above and keeps one-shot
               // actions from firing twice.
               ++PendingTable.entries[i][2];
            }

            if (kind == -1003) {
               this.direction = 0;
            }
         }

         PendingTable.clearDone();
      }

   }

   /**
    * The key is only recorded here; the loop in step acts on it through pollInput.
    */
   public final void handleKey(int key) throws Exception {
      PendingTable.markPending(key);
   }

   public final void handleKeyRelease(int event) throws Exception {
      PendingTable.markDone(event);
   }
}
