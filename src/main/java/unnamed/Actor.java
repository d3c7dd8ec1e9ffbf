package unnamed;

/**
 * A character on the map: the player (Inventory) or any other character (ChildScene). Its UnitAi
 * (ai) decides; the actor keeps the stats and plays the action the controller picks.
 * <p>
 * The current action is a code held in actionCode. A code is also the index of its animation in
 * the character's AnimSprite, so frame is the code and frameOffset the frame within it; the
 * wizard's codes from 1000 on index its own sprite from 0. Codes as the controllers use them:
 * <ul>
 * <li>0 stand, 1 walk, 2 run, 103 stand and 104 walk with the weapon drawn (getIdleAnim); 12
 * alert, 13 draw the weapon, 14 sheathe it.</li>
 * <li>In a line (UnitAi state 6), the player's code first and the others' second: 17/18 guard,
 * 91/92 guard after a blocked attack, 89/90 ready, 93/94 join the line, 19/22 turn toward -z/+z,
 * 20/23, 131/133, 21/24, 132/134 taunts.</li>
 * <li>Light attacks 25, 29, 33, 37, 41, 45, 49, 53, each followed by N+1 (hit), N+2 (blocked) or
 * N+3 (missed, then 95..102 recovering); 57/58 throw; heavy attacks 111 and 114 with hits 112 and
 * 115.</li>
 * <li>59..66 counters, 67/68 reactions, 69..76 dodges, 77..84 hit reactions, 113/116 heavy hit
 * reactions, 130 ready to dodge, 85, 86, 135, 140 dying and 87, 88, 136, 141 dead, 139 the
 * finishing blow.</li>
 * <li>105 step toward -z, 106 sideways, 107 toward +z, then 108..110 stopping; 137/138 step aside
 * toward -z/+z.</li>
 * <li>117..119 aim, 120..124 shoot, 125..129 after the shot.</li>
 * <li>Wizard: 1000/1001 stand, 1002 hit, 1003 reappear, 1004/1006 cast, 1005/1007 after the cast,
 * 1008 dying, 1014/1018 strike, 1015/1019 struck home, 1016/1020 missed, 1017/1021 recover.</li>
 * </ul>
 * Positions are 16.16 fixed point with posX and posZ on the ground and posY the height.
 */
public abstract class Actor extends Actor2 {
   /**
    * 0 fights hand to hand, 1 shoots arrows, 2 casts (StoryData.getTierOf); it also picks the
    * character's AnimSprite.
    */
   public int mode;

   /**
    * Side (StoryData.getCharacterGroup): actors of the same team are allies.
    */
   public int team;

   public int health;

   /**
    * Own power, armour and recovery rate, before equipment (StoryData.characterStats columns 0 to
    * 2).
    */
   public int baseValueA, baseValueB, baseValueC;

   /**
    * Percent chances the AI rolls against: to act at all this frame, to attack, to block (hold
    * its guard) and to dodge (StoryData.characterStats columns 3 to 6).
    */
   public int aggression, attackChance, blockChance, dodgeChance;

   /**
    * 0 aims its own shots and may step out of a line, 1 shoots at its target and takes no melee
    * damage, 2 or 3 (the facing) for casters; it also indexes StoryData.idleDelays and hitDelays.
    */
   public int moveMode;

   /**
    * 1 armed with a bow, 2 otherwise.
    */
   public int weaponKind;

   /**
    * Set by die(); a dead actor is no longer updated, only its last animation is shown.
    */
   public boolean dead;

   /**
    * Weapon drawn (startDefending) and in a fighting stance.
    */
   public boolean engaged;

   /**
    * Holds its guard in a line (the AI's block roll).
    */
   public boolean committed;

   /**
    * Ready to dodge the next attack of a neighbour in the line (the AI's dodge roll).
    */
   public boolean stunned;

   /**
    * Ignored by hostile searches; the player then steps aside from enemies it runs into.
    */
   public boolean passive;

   /**
    * True while the current action is an attack; set with each action.
    */
   public boolean attacking;

   /**
    * Burst shots fired from the aim point hit it exactly (cleared by UnitAi.aim).
    */
   public boolean fireEnabled;

   /**
    * Aim point x, z.
    */
   public int aimX, aimY;

   /**
    * Shots left in the current burst, and shots still held.
    */
   public int burstLeft, shotsLeft;

   /**
    * Side of the line (2 or 3) the AI claims next.
    */
   public int slot;

   /**
    * Vertical facing in a line: 1 toward +z, 2 toward -z.
    */
   public int sideFacing;

   /**
    * Facing kept when a shot animation ends.
    */
   public int lastFacing;

   /**
    * Item the actor drops where it dies (Game.addItemSpawn), 255 for none.
    */
   public int dropItemId;

   /**
    * Aiming charge, raised while aiming and dropped otherwise (UnitAi.updateAimCharge).
    */
   public int aimCharge;

   /**
    * Hits taken one after another without attacking back.
    */
   private int comboCount;

   /**
    * The player has stepped (moveUp/Down/Left/Right) since the level began.
    */
   private boolean moved;

   private static final int WALK_TICKS = 3;

   /**
    * Frames left of a walk the player's keys started (walk); 0 for the AI's walks.
    */
   private int walkTicks;

   public Actor(GameMap map, int kind) throws Exception {
      super(map, kind);
      this.mode = StoryData.getTierOf(kind);
      this.team = StoryData.getCharacterGroup(kind);
      if (kind < StoryData.characterStats.length) {
         int[] stats = StoryData.characterStats[kind];
         this.baseValueA = stats[0];
         this.baseValueB = stats[1];
         this.baseValueC = stats[2];
         this.aggression = stats[3];
         this.attackChance = stats[4];
         this.blockChance = stats[5];
         this.dodgeChance = stats[6];
      }

      this.health = 100;
      this.dropItemId = 255;
      this.sideFacing = 1;
      this.reset();
      // Shown from the start, as scenery is (MapRenderer draws only visible bodies).
      this.visible = true;
      // Level 3: a kind 0 body is two thirds of a cell wide.
      this.applyLevel(5 * map.cellWidth);
   }

   // ------------------------------------------------------------------ actions

   /**
    * Starts the action with this code. The code already playing goes on undisturbed, and a
    * negative code (no matching action) changes nothing.
    */
   public final void setAnimation(int code) throws Exception {
      this.playAnimation(code, isLooping(code));
   }

   public final void playAnimation(int code, boolean loop) throws Exception {
      if (code < 0 || code == this.actionCode) {
         return;
      }

      this.actionCode = code;
      this.startAnimation(code >= 1000 ? code - 1000 : code, loop);
      this.attacking = this.isEngaged();
      if (this.isKnockedBack()) {
         ++this.comboCount;
      } else if (this.attacking || this.isReady()) {
         this.comboCount = 0;
      }
   }

   private static boolean isLooping(int code) {
      switch (code) {
      case 0: case 1: case 2: case 17: case 18: case 89: case 90: case 91: case 92:
      case 103: case 104: case 130: case 1000: case 1001:
         return true;
      default:
         return false;
      }
   }

   /**
    * One animation tick. When the action ends, the controller picks the next one.
    */
   public final void animate() throws Exception {
      this.advance();
      if (this.atEnd && !this.dead && this.ai != null) {
         this.ai.processEvent();
      }
   }

   /**
    * Steps past the frame the controller holds the animation on.
    */
   public final void wakeUp() {
      this.advance();
   }

   /**
    * The code to settle into: a free action still running goes on, else stand or walk, with the
    * weapon drawn when engaged.
    */
   public final int getIdleAnim() {
      if (this.mode == 2) {
         return 1000;
      }

      if (this.isReady() && !this.loop && !this.atEnd && this.actionCode >= 0) {
         return this.actionCode;
      }

      if (this.engaged) {
         return this.hasPath() ? 104 : 103;
      }

      // The player runs where the others walk (the walk-in plays 1 itself).
      return this.hasPath() ? (this.isPlayer() ? 2 : 1) : 0;
   }

   public final void die() throws Exception {
      this.dead = true;
      this.stopMoving();
   }

   /**
    * Goes on with the current (standing) animation from frame: 0 starts it over, the frames
    * StoryData.getAltGroup lists start its variations (UnitAi.updateRetreatTimer).
    */
   public final void playEmote(int frame) throws Exception {
      this.setFrameOffset(frame);
   }

   // ------------------------------------------------------------------ moving

   /**
    * Walks along the unit vector (dx, dz), 16.16.
    */
   public final void startMove(int dx, int dz) {
      int speed = this.getStopDistance();
      this.targetSpeedX = GeometryUtil.multiplyFixed(dx, speed);
      this.targetSpeedZ = GeometryUtil.multiplyFixed(dz, speed);
      if (dx < 0) {
         this.facing = 2;
      } else if (dx > 0) {
         this.facing = 3;
      }
   }

   public final void stopMoving() {
      this.targetSpeedX = 0;
      this.targetSpeedZ = 0;
   }

   public final void walkLeft() {
      this.startMove(-65536, 0);
   }

   public final void walkRight() {
      this.startMove(65536, 0);
   }

   /**
    * Walks toward -z for a few frames (walk); a held key renews the walk.
    */
   public final void moveUp() throws Exception {
      this.sideFacing = 2;
      this.walk(0, -65536);
   }

   public final void moveDown() throws Exception {
      this.sideFacing = 1;
      this.walk(0, 65536);
   }

   public final void moveLeft() throws Exception {
      this.walk(-65536, 0);
   }

   public final void moveRight() throws Exception {
      this.walk(65536, 0);
   }

   /**
    * A walk of WALK_TICKS frames: Game.handleKeys repeats a held key every second frame, so a held
    * key walks on and a released one stops. A side key in the same frame as an up or down key (1,
    * 3, 7, 9) keeps the up or down part, and the walk goes diagonally.
    */
   private void walk(int dx, int dz) {
      if (dz == 0 && this.walkTicks == WALK_TICKS) {
         // 46341 is 1/sqrt(2) in 16.16.
         dz = this.targetSpeedZ > 0 ? 46341 : this.targetSpeedZ < 0 ? -46341 : 0;
         dx = dz == 0 ? dx : dx > 0 ? 46341 : -46341;
      }

      // In a line (UnitAi state 6) the step tables move the actor; this only sets the facing.
      if (this.ai.state != 6) {
         this.movementMode = 0;
      }

      this.startMove(dx, dz);
      this.walkTicks = WALK_TICKS;
      this.moved = true;
   }

   /**
    * A walk started by startMove is under way.
    */
   public final boolean hasPath() {
      return this.targetSpeedX != 0 || this.targetSpeedZ != 0;
   }

   /**
    * One tick of walking: a walk toward a point stops once it is nearer than this.
    */
   public final int getStopDistance() {
      return this.map.cellWidth / 10;
   }

   public final int projectX(int dx, int distance) {
      return this.posX + GeometryUtil.multiplyFixed(dx, distance);
   }

   public final int projectY(int dz, int distance) {
      return this.posZ + GeometryUtil.multiplyFixed(dz, distance);
   }

   public final boolean hasMoved() {
      return this.moved;
   }

   public final int getMoveMode() {
      return this.moveMode;
   }

   /**
    * The opposite of the facing: what a unit faced by this one turns to.
    */
   public final int computeFacing() {
      return this.facing == 2 ? 3 : 2;
   }

   /**
    * The vertical facing the current turn or step gives, else the one kept.
    */
   public final int getSideFacing() {
      switch (this.actionCode) {
      case 19: case 105: case 137:
         return 2;
      case 22: case 107: case 138:
         return 1;
      default:
         return this.sideFacing;
      }
   }

   // ------------------------------------------------------------------ stats

   public int getPower() {
      return this.baseValueA;
   }

   public int getArmor() {
      return this.baseValueB;
   }

   public final int getComboCount() {
      return this.comboCount;
   }

   public final boolean isPlayer() {
      return this.kind == 0;
   }

   public final boolean isAlive() {
      return !this.dead;
   }

   /**
    * Allies of the player start with the weapon sheathed.
    */
   public final boolean isNeutral() {
      return this.team == StoryData.getCharacterGroup(0);
   }

   /**
    * Never acts on its own.
    */
   public final boolean isPeaceful() {
      return this.aggression == 0;
   }

   public final boolean isArmed() {
      return this.mode == 1;
   }

   /**
    * Casters keep turned toward their target.
    */
   public final boolean facesTarget() {
      return this.mode == 2;
   }

   // ------------------------------------------------------------------ action predicates

   /**
    * A free action (standing, walking, drawing, stepping aside, or a step outside a line) is
    * playing; when it ends the actor settles into getIdleAnim.
    */
   public final boolean isReady() {
      int code = this.actionCode;
      return code < 17 || code == 103 || code == 104 || code == 137 || code == 138
            || this.isNudging() && (this.ai == null || this.ai.state != 6);
   }

   /**
    * A one-shot action other than a free one is still playing and must not be cut.
    */
   public final boolean isLocked() {
      return !this.isReady() && !this.loop && !this.atEnd;
   }

   /**
    * The current action plays once (it does not loop).
    */
   public final boolean isAnimating() {
      return !this.loop;
   }

   public final boolean isStanding() {
      return this.actionCode == 0 || this.actionCode == 103;
   }

   public final boolean isWalking() {
      return this.actionCode == 1 || this.actionCode == 104;
   }

   public final boolean isRunning() {
      return this.actionCode == 2;
   }

   public final boolean isAlert() {
      return this.actionCode == 12;
   }

   public final boolean isDrawingOrSheathing() {
      return this.actionCode == 13 || this.actionCode == 14;
   }

   /**
    * Stands ready in a line (the wizard: stands), free to attack, block or dodge.
    */
   public final boolean isStandingReady() {
      switch (this.actionCode) {
      case 17: case 18: case 89: case 90: case 91: case 92: case 130: case 1000: case 1001:
         return true;
      default:
         return false;
      }
   }

   public final boolean isGuarding() {
      switch (this.actionCode) {
      case 17: case 18: case 91: case 92:
         return true;
      default:
         return false;
      }
   }

   public final boolean isTurning() {
      return this.actionCode == 19 || this.actionCode == 22;
   }

   public final boolean isTaunting() {
      switch (this.actionCode) {
      case 20: case 21: case 23: case 24: case 131: case 132: case 133: case 134:
         return true;
      default:
         return false;
      }
   }

   public final boolean isJoiningLine() {
      return this.actionCode == 93 || this.actionCode == 94;
   }

   /**
    * An attack is starting.
    */
   public final boolean isEngaged() {
      return this.isLightAttack() || this.isHeavyAttack() || this.isThrowing()
            || this.actionCode == 1014 || this.actionCode == 1018;
   }

   public final boolean isLightAttack() {
      int code = this.actionCode;
      return code >= 25 && code <= 53 && (code - 25) % 4 == 0;
   }

   public final boolean isHeavyAttack() {
      return this.actionCode == 111 || this.actionCode == 114;
   }

   public final boolean isThrowing() {
      return this.actionCode == 57 || this.actionCode == 58;
   }

   /**
    * The attack struck home.
    */
   public final boolean isStaggered() {
      int code = this.actionCode;
      return code >= 26 && code <= 54 && (code - 26) % 4 == 0 || code == 112 || code == 115;
   }

   /**
    * The attack was blocked.
    */
   public final boolean isBlocked() {
      int code = this.actionCode;
      return code >= 27 && code <= 55 && (code - 27) % 4 == 0;
   }

   public final boolean isReloading() {
      return this.isBlocked();
   }

   /**
    * The attack missed, and the recovery after it.
    */
   public final boolean isRetreating() {
      int code = this.actionCode;
      return code >= 28 && code <= 56 && (code - 28) % 4 == 0 || code >= 95 && code <= 102;
   }

   public final boolean isShielded() {
      return this.actionCode >= 59 && this.actionCode <= 66;
   }

   public final boolean isRecovering() {
      return this.actionCode == 67 || this.actionCode == 68;
   }

   public final boolean isDodging() {
      return this.actionCode >= 69 && this.actionCode <= 76;
   }

   /**
    * Dodging, or ready to: an attack on it misses.
    */
   public final boolean isStunned() {
      return this.isDodging() || this.actionCode == 130;
   }

   public final boolean isReadyToDodge() {
      return this.actionCode == 130;
   }

   public final boolean isKnockedBack() {
      int code = this.actionCode;
      return code >= 77 && code <= 84 || code == 113 || code == 116;
   }

   /**
    * The hit goes on hurting on its hit frames.
    */
   public final boolean isRegenerating() {
      return this.actionCode == 113 || this.actionCode == 116;
   }

   /**
    * Dying or dead: it cannot be hit.
    */
   public final boolean isDisabled() {
      switch (this.actionCode) {
      case 85: case 86: case 87: case 88: case 135: case 136: case 140: case 141: case 1008:
         return true;
      default:
         return false;
      }
   }

   public final boolean isFinished() {
      return this.dead || this.isDisabled();
   }

   public final boolean isEnabled() {
      return this.isActive() && !this.dead;
   }

   /**
    * A dead actor is out of play: searches, collisions, shots and the hostile check pass it by.
    */
   public final boolean isActive() {
      return !this.dead;
   }

   public final boolean isMoving() {
      return this.actionCode >= 105 && this.actionCode <= 110;
   }

   public final boolean isNudging() {
      return this.actionCode >= 105 && this.actionCode <= 107;
   }

   public final boolean isSprinting() {
      return this.actionCode >= 108 && this.actionCode <= 110;
   }

   public final boolean isAiming() {
      return this.actionCode >= 117 && this.actionCode <= 119;
   }

   public final boolean isShooting() {
      return this.actionCode >= 120 && this.actionCode <= 124;
   }

   public final boolean isAfterShot() {
      return this.actionCode >= 125 && this.actionCode <= 129;
   }

   public final boolean isSteppingAside() {
      return this.actionCode == 137 || this.actionCode == 138;
   }

   public final boolean isFinishing() {
      return this.actionCode == 139;
   }

   public final boolean isCasting() {
      return this.actionCode >= 1004 && this.actionCode <= 1007;
   }

   // ------------------------------------------------------------------ Actor2 / MovingSprite

   /**
    * Facing follows the walk (movement mode 0); a step (mode 1) goes along the facing its
    * controller set.
    */
   public final void prepareStep() {
      if (this.walkTicks > 0 && --this.walkTicks == 0) {
         this.stopMoving();
      }

      if (this.movementMode == 0) {
         this.updateDirection();
      }
   }

   /**
    * Steps check collisions except while the actor is dead.
    */
   public final boolean canMoveTo() {
      return !this.dead;
   }

   /**
    * Stopped by a wall, the map edge or another actor: the walk ends.
    */
   public final void onMove() {
      this.stopMoving();
   }
}
