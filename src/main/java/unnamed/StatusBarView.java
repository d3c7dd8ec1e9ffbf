/*
 * Builds and draws the status bar: a centre slot with the player's head and health, and side slots
 * with the heads of the player's previous and next units. setBounds creates the three MenuRow
 * slots from the renderer viewport, and updateSlots re-applies the current viewport x and width to
 * them. tick refreshes labels and the centre highlight, and paint draws the message box, slots and
 * health number. release drops every reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusBarView {

   public MenuRow leftSlot;
   public MenuRow mainSlot;
   public MessageBox screen;
   private Game game;
   private int slotWidth;
   private int slotHeight;
   private int slotY;
   private ImageCache resources;
   /**
    * Ticks in one highlight pulse; blinkMid, half of it, is where brightening turns into dimming.
    */
   private int blinkMax;
   private int blinkMid;
   private int blinkCounter;
   /**
    * When false, paint draws nothing at all.
    */
   public boolean visible;
   public MenuRow rightSlot;
   /**
    * Ornament sheet used both as the slot graphics and, through frame 0's size, to place the
    * health number.
    */
   private SpriteSheet font;

   public StatusBarView(Game game) throws Exception {
      this.game = game;
      this.resources = game.imageCache;
      this.font = this.resources.getImage("stateBarOrnament.is");
      this.screen = new MessageBox();
      this.screen.leftSoftkey = 2;
      this.screen.rightSoftkey = 4;
      this.visible = true;
      this.blinkMax = 10;
      this.blinkMid = this.blinkMax / 2;
   }

   public final void release() {
      this.screen = null;
      this.mainSlot = null;
      this.leftSlot = null;
      this.rightSlot = null;
      this.font = null;
      // resources is game.imageCache itself, so this clears the game's cache, not a private copy.
      this.resources.clearImages();
      this.resources = null;
   }

   /**
    * Must run, through setBounds, before tick, updateSlots or paint, because those all use the
    * slots built here. With viewportW 240 each slot is 24 high, and the side slots get half of
    * slotWidth, which is 3.
    */
   private void createSlots(int x, int y) throws Exception {
      this.slotHeight = this.game.renderer.viewportW / 10;
      this.slotWidth = 6;
      this.slotY = this.game.renderer.viewportY + 2;
      this.mainSlot = new MenuRow(
            x,
            x,
            y,
            y,
            this.game.renderer.viewportX + this.game.renderer.viewportW / 2,
            this.slotY,
            this.slotHeight,
            this.slotWidth,
            this.font,
            0,
            true,
            0);
      // The side slots sit 2 pixels inside the left and right edges of the viewport.
      this.leftSlot = new MenuRow(
            x,
            x,
            this.game.renderer.viewportX + 2,
            this.slotY,
            this.slotHeight,
            this.slotWidth / 2,
            this.font,
            1,
            false,
            1);
      this.rightSlot = new MenuRow(
            x,
            x,
            this.game.renderer.viewportW + this.game.renderer.viewportX - 2,
            this.slotY,
            this.slotHeight,
            this.slotWidth / 2,
            this.font,
            1,
            false,
            2);
   }

   public final void setBounds(int x, int y) throws Exception {
      this.createSlots(x, y);
   }

   public final void updateSlots() {
      this.mainSlot.reposition(
            this.game.renderer.viewportX + this.game.renderer.viewportW / 2,
            this.slotY,
            this.slotHeight,
            this.slotWidth);
      this.leftSlot.reposition(this.game.renderer.viewportX + 2, this.slotY, this.slotHeight, this.slotWidth / 2);
      this.rightSlot.reposition(
            this.game.renderer.viewportW + this.game.renderer.viewportX - 2,
            this.slotY,
            this.slotHeight,
            this.slotWidth / 2);
   }

   public final void tick() throws Exception {
      this.animateBlink();
   }

   private void animateBlink() throws Exception {
      Inventory player = this.game.player;

      // While the player is dead nothing changes, so slots keep their last labels and highlight.
      if (player.isAlive()) {
         // The centre slot always uses frame 8 of the player's head sprite.
         this.mainSlot.label = this.game.sprites[player.animator.headIndex];
         this.mainSlot.labelFrame = 8;
         Actor prevUnit = this.game.player.ai.prevUnit;
         Actor nextUnit = this.game.player.ai.nextUnit;

         // A missing neighbour leaves that slot's previous label and frame in place.
         if (prevUnit != null) {
            this.leftSlot.label = this.game.sprites[prevUnit.animator.headIndex];
            this.leftSlot.labelFrame = prevUnit.sideFacing == 2 ? 0 : 8;
         }

         if (nextUnit != null) {
            this.rightSlot.label = this.game.sprites[nextUnit.animator.headIndex];
            this.rightSlot.labelFrame = nextUnit.sideFacing == 2 ? 0 : 8;
         }

         // Pulse the main slot's highlight while the player is fully loaded
         if (player.energy >= player.getMaxEnergy()) {
            // The old counter is compared and then incremented. New values 1..4 add 30 each (30,
            // 60, 90, 120), and 5..10 add 100, 70, 40, 10, -20, -50. The tick that finds 10 only
            // resets to 0, so one cycle is 11 ticks.
            if (this.blinkCounter++ < this.blinkMax) {
               if (this.blinkCounter < this.blinkMid) {
                  this.mainSlot.setHighlight(GraphicsUtil.addRgb(11547640, 30 * this.blinkCounter));
               } else {
                  this.mainSlot.setHighlight(
                        GraphicsUtil.addRgb(11547640, 20 * this.blinkMid - 30 * (this.blinkCounter - this.blinkMid)));
               }
            } else {
               this.blinkCounter = 0;
            }
         } else {
            // blinkCounter is not reset here, so the next full-energy pulse resumes where it
            // stopped.
            this.mainSlot.setHighlight(11547640);
         }
      }
   }

   public final void paint(Graphics graphics) throws Exception {
      if (this.visible) {
         GraphicsUtil.clipToScreen(graphics);
         this.screen.paint(graphics);
         this.mainSlot.draw(graphics);
         int hp = this.game.player.health;
         // Font 1 is used only for the health number; font 0 is restored right after it.
         Strings.setFont(Resources.fontNames[1]);

         // The number sits half a frame width plus 1 right of the slot's posX and two thirds of a
         // frame height below its posY. Health under 10 gets a leading zero, so 7 shows as 07.
         Strings.drawString(
               graphics,
               this.mainSlot.posX + this.font.getFrameWidth(0) / 2 + 1,
               this.mainSlot.posY + 2 * this.font.getFrameHeight(0) / 3,
               -16777210,
               (hp < 10 ? "0" : "") + Integer.toString(hp));
         Strings.setFont(Resources.fontNames[0]);

         // The centre slot is always drawn, but each side slot only when enabled.
         if (this.leftSlot.enabled) {
            this.leftSlot.draw(graphics);
         }

         if (this.rightSlot.enabled) {
            this.rightSlot.draw(graphics);
         }
      }
   }
}
