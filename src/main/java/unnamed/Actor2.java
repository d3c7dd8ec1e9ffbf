/*
 * Abstract base for a map actor that moves by per-frame offsets looked up in frameBytes and
 * maskBytes. applyLevel sizes the body from a level value and ties acceleration to that size. Each
 * tick, updateState calls the subclass hook prepareStep. In movementMode 0 it then adds the frame
 * offset to the nudge fields when isReady allows; in mode 1 it moves the position itself through
 * collision resolution. It always ends with clampToBounds. updateDirection turns the current speed
 * into facing and heading values.
 */
package unnamed;

public abstract class Actor2 extends MovingSprite {
   public UnitAi ai;
   public int actionCode;
   /**
    * 0 routes updateState through applyStepOffset, 1 through moveWithCollision; any other value
    * only prepares and clamps.
    */
   public int movementMode;
   public int bodyWidth;
   public int bodySize;
   public int bodyHeight;
   public int bodyDepth;
   public Sprite animator;
   public int bodyLength;

   public Actor2(GameMap map, int kind) throws Exception {
      super(map);
      this.kind = kind;
   }

   public void reset() throws Exception {
      super.reset();
      // -1: no action has been started yet.
      this.actionCode = -1;
   }

   public final void setAcceleration(int accel) {
      this.accelX = accel;
      this.accelZ = accel;
   }

   public boolean isActive() {
      return true;
   }

   public final void applyLevel(int value) throws Exception {
      // Integer division drops the remainder: 250 gives level 2.
      int level = value / 100;
      // Only the factor differs by kind: 20 for kind 0, 28 for kind 5 and 25 for the rest. For
      // kind 5 and value 300 the level is 3, pivotX and bodySize are 84 and the other four
      // dimensions are 56.
      switch(this.kind) {
      case 0:
         this.pivotX = level * 20;
         this.bodySize = this.pivotX;
         // Multiplying before dividing keeps precision: bodySize 25 gives 16, not 0.
         this.bodyWidth = 2 * this.bodySize / 3;
         this.bodyHeight = this.bodyWidth;
         this.bodyDepth = this.bodyWidth;
         this.bodyLength = this.bodyWidth;
         break;
      default:
         this.pivotX = level * 25;
         this.bodySize = this.pivotX;
         this.bodyWidth = 2 * this.bodySize / 3;
         this.bodyHeight = this.bodyWidth;
         this.bodyDepth = this.bodyWidth;
         this.bodyLength = this.bodyWidth;
         break;
      case 2:
      case 3:
      case 6:
         this.pivotX = level * 25;
         this.bodySize = this.pivotX;
         this.bodyWidth = 2 * this.bodySize / 3;
         this.bodyHeight = this.bodyWidth;
         this.bodyDepth = this.bodyWidth;
         this.bodyLength = this.bodyWidth;
         break;
      case 4:
         this.pivotX = level * 25;
         this.bodySize = this.pivotX;
         this.bodyWidth = 2 * this.bodySize / 3;
         this.bodyHeight = this.bodyWidth;
         this.bodyDepth = this.bodyWidth;
         this.bodyLength = this.bodyWidth;
         break;
      case 5:
         this.pivotX = level * 28;
         this.bodySize = this.pivotX;
         this.bodyWidth = 2 * this.bodySize / 3;
         this.bodyHeight = this.bodyWidth;
         this.bodyDepth = this.bodyWidth;
         this.bodyLength = this.bodyWidth;
      }

      // Acceleration follows the body height set above.
      this.setAcceleration(this.bodyHeight);
   }

   public void updateState() throws Exception {
      this.prepareStep();
      if (this.movementMode == 0) {
         if (this.isReady()) {
            this.applyStepOffset();
            this.update();
         }
      } else if (this.movementMode == 1) {
         this.moveWithCollision();
      }

      this.clampToBounds();
   }

   public final void applyStepOffset() {
      // Shifted left 16 bits, so a table entry of 2 adds 131072 to the nudge.
      int dx = frameBytes[this.frame][this.frameOffset] << 16;
      // Facing 3, which updateDirection sets for positive speedX, keeps the sign; any other facing
      // mirrors the x offset. The z offset is never mirrored.
      int signedDx = this.facing == 3 ? dx : -dx;
      int dz = maskBytes[this.frame][this.frameOffset] << 16;
      this.nudgeX += signedDx;
      this.nudgeZ += dz;
   }

   public final void moveWithCollision() throws Exception {
      int dx = frameBytes[this.frame][this.frameOffset] << 16;
      int signedDx = this.facing == 3 ? dx : -dx;
      int dz = maskBytes[this.frame][this.frameOffset] << 16;
      int targetX = this.posX + signedDx;
      int targetZ = this.posZ + dz;
      // When canMoveTo is false the actor jumps to the target unchecked. Otherwise resolveMove
      // corrects the move against the target tile. A null result means no correction, so the
      // target is taken and onMove is not called.
      if (this.canMoveTo()) {
         int tile = this.map.pixelToTile(targetX, targetZ);
         int[] resolved;
         if ((resolved = this.resolveMove(this.posX, this.posZ, targetX, targetZ, tile)) == null) {
            this.posX = targetX;
            this.posZ = targetZ;
            return;
         }

         this.posX = resolved[0];
         this.posZ = resolved[1];
         this.onMove();
      } else {
         this.posX = targetX;
         this.posZ = targetZ;
      }

   }

   public final void updateDirection() {
      // Facing changes only for nonzero speedX, so a stopped actor keeps its last side.
      if (this.speedX < 0) {
         this.facing = 2;
      } else if (this.speedX > 0) {
         this.facing = 3;
      }

      // Heading follows the dominant axis, and stays as it was when both speeds are nonzero and
      // equal in size. Example: speedX -2 with speedZ 5 gives heading 1, while speedX 4 with
      // speedZ -4 leaves it unchanged.
      if (this.speedX != 0) {
         if (this.speedZ == 0) {
            this.heading = this.speedX > 0 ? 3 : 2;
            return;
         }

         if (Math.abs(this.speedZ) > Math.abs(this.speedX)) {
            this.heading = this.speedZ > 0 ? 1 : 0;
            return;
         }

         if (Math.abs(this.speedX) > Math.abs(this.speedZ)) {
            this.heading = this.speedX > 0 ? 3 : 2;
         }
      } else if (this.speedZ != 0) {
         this.heading = this.speedZ > 0 ? 1 : 0;
      }

   }

   public abstract void onCollide(Actor other) throws Exception;

   public abstract void prepareStep() throws Exception;

   /**
    * Gates the mode-0 step offset and the update call that follows it.
    */
   public abstract boolean isReady() throws Exception;

   public abstract boolean canMoveTo() throws Exception;
}
