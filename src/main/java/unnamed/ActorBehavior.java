/*
 * Per-frame behaviour for one Actor on top of UnitAi. State 1 retargets pursuit to the nearest
 * unit, and state 8 aims the actor at an item found within one cell. State 6 falls back to idle
 * once the actor has neither a previous nor a next unit.
 */
package unnamed;

public class ActorBehavior extends UnitAi {

   public ActorBehavior(Game game, Actor unit) {
      super(game, unit);
   }

   public final void beforeUpdate() throws Exception {
      if (this.state == 1) {
         this.pursuit = this.map.findNearestAny(this.unit);
         return;
      }

      if (this.unit.atEnd) {
         Timing.randomRange(0, 100);
      }
   }

   public final void handoverTo(Actor toUnit) throws Exception {
      this.resetToIdle();
   }

   public final void updateFrame() throws Exception {
      super.updateFrame();
      // Runs after the base update, so the state checks here see whatever state the base update
      // left.
      this.initRanges();

      if (this.state == 6 && this.prevUnit == null && this.nextUnit == null) {
         this.resetToIdle();
      }
   }

   private void initRanges() throws Exception {
      if (this.state == 8) {
         int item;

         // 255 is the no-item result. The item's posZ goes into aimY.
         if ((item = this.map.findItemAt(this.unit, this.map.cellWidth)) != 255) {
            this.unit.aimX = this.map.items[item].posX;
            this.unit.aimY = this.map.items[item].posZ;
            this.unit.engaged = true;
         }

         if (this.unit.health <= 0) {
            this.handleMove();
         }
      }
   }
}
