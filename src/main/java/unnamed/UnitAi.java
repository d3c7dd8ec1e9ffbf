/*
 * Controls one unit in combat. A subclass supplies beforeUpdate and handoverTo. Each controller
 * tracks a target, a numeric state and one linked unit on each side (prevUnit at lower x, nextUnit
 * at higher x), so units can stand side by side in a line. updateFrame is the per-frame entry:
 * depending on the state it re-targets, navigates, orbits, turns, aims or scans for enemies, then
 * runs the timers. processEvent reacts to the unit's current action code: it chains animations,
 * damages the adjacent unit through that unit's controller, spawns projectiles and handles death.
 * Linked controllers call each other directly, and link changes are written on both controllers.
 */
package unnamed;

/**
 * A subclass must provide beforeUpdate and handoverTo. updateFrame is the only public instance
 * method that is not final.
 */
public abstract class UnitAi
{
  // positions are 16.16 fixed point.

  public static int baseSize;

  /**
   * Twice baseSize, so 70.0. It is the x gap between linked units, used by the attach probes,
   * findFreeSlot and the claimSlot blocker box. Like baseSize it is static and rewritten by each
   * instance.
   */
  public static int spacing;

  /**
   * Scratch point for the polar candidate search in holdPosition and orbitTarget. Because it is
   * static, every controller writes the same pair.
   */
  public static int targetX;

  public static int targetY;

  public GameMap map;

  /**
   * The controlled unit.
   */

  public Actor unit;

  /**
   * Linked unit on the lower-x side. attachToNeighbor writes it together with that unit's
   * nextUnit. clearTargets, standBy and stopMoving set it to null.
   */
  public Actor prevUnit;

  /**
   * Linked unit on the higher-x side; the mirror of prevUnit.
   */
  public Actor nextUnit;

  /**
   * Last target handed in through engageTarget or setTarget. findNearestEnemy never overwrites it,
   * unlike target. updateVerticalFacing turns toward it.
   */
  public Actor pursuit;

  /**
   * Current enemy. Many methods overwrite it with map.findNearestEnemy, so it can change between
   * calls, and it can be null. updateAnimation in mode 2 and orbitTarget require it to be
   * non-null.
   */
  public Actor target;

  public Actor reserve;

  /**
   * Values set in this class: 1 by resetToIdle, 2 by stopMoving, 3 by standBy, 4 by engageTarget,
   * 5 by setTarget and decideAction, 6 by joinNeighbor, 7 by turnToTarget and decideAction, 8 by
   * beginAiming.
   */
  public int state;

  public Game game;

  /**
   * 90% of outerRange, about 248.4. aim moves the aim point a third of this toward the enemy, or
   * the full amount when aiming straight ahead.
   */
  public int offset;

  /**
   * Distance to target measured on whole units (positions shifted right by 16). updateFrame
   * refreshes it only while target is non-null, so otherwise it keeps its old value. decideAction
   * compares it with the range fields.
   */
  public int distance;

  /**
   * Compared strictly against whole-unit distances in isEngageable and isInRange. An enemy inside
   * it makes scanForEnemy start defending.
   */
  private int engageDistance;

  /**
   * One cell wider than engageDistance. scanForEnemy keeps defending while any enemy stays inside
   * it, so an enemy between the two distances neither starts nor ends a defense. With cellWidth 32
   * outside level type 3, engage is 96 and threat is 128, so an enemy at 110 only keeps an
   * existing defense going.
   */
  private int threatDistance;

  /**
   * spacing plus 1.0, so 71.0. It is the outer bound on |dx| in isInSight and the base of the
   * inner, mid and outer ranges.
   */
  private int sightRange;

  /**
   * Half a cell. isInSight ignores actors whose |dx| is at or below this.
   */
  private int closeRange;

  /**
   * A quarter of the cell height. It is the |dz| limit in isInSight and half the height of the
   * claimSlot blocker box.
   */
  private int verticalRange;

  /**
   * Half a cell width: the sideways step that moveInDirection probes for directions 2 and 3.
   */
  private int cellWidth;

  /**
   * A quarter of halfCellHeight... more precisely map.halfCellHeight / 2. It is the vertical step
   * moveInDirection probes and the height of the overlap boxes in holdPosition and orbitTarget.
   */
  private int cellHeight;

  /**
   * updateVerticalFacing ignores z gaps to pursuit up to this size.
   */
  private int turnTolerance;

  private int attackRange;

  private int outerRange;

  /**
   * holdPosition places the unit on a circle of this radius around the nearest enemy. decideAction
   * orbits whenever distance is below it.
   */
  private int midRange;

  /**
   * Each range is a percentage of the one before it: inner is 1.2 × sightRange, mid is 1.8 ×
   * inner, outer is 1.8 × mid.
   */
  private int innerRange;

  /**
   * Last damage applied to this unit in modes 0 or 1, after scene scaling. applyLingeringDamage
   * subtracts it again on allowed frames.
   */
  private int damage;

  /**
   * Counts frames only while idle. resetIdleTimer clears it together with idle.
   */
  private int idleTicks;

  private int maxIdleTicks;

  /**
   * Set by updateIdleTimer when the frame reaches the release frame of the current code.
   * moveInDirection wakes a linked unit that is idle and clears its timer.
   */
  public boolean idle;

  /**
   * Frames counted while waiting. updateHitTimer clears it together with waiting once it passes
   * maxHitTicks.
   */
  private int hitTicks;

  private int maxHitTicks;

  public boolean waiting;

  /**
   * Frames counted while retreating. It is reset on every frame the unit is not standing.
   */
  private int retreatTicks;

  private int maxRetreatTicks;

  public boolean retreating;

  /**
   * Create a new controller for a unit.
   *
   * @param g the game instance.
   * @param u the controlled unit.
   */

  public UnitAi(Game g, Actor u)
  {
    game = g;
    unit = u;
    // map must be read before initRanges, because every range is derived from its cell sizes.
    map = g.map;
    initRanges();
  }

  /**
   * Initialize ranges.
   */

  private void initRanges()
  {
    // Written to the static field, so every controller sees the value stored last.
    baseSize = 35 * 65536;
    spacing = baseSize * 2;

    // Level type 3 reaches five and a half cells, otherwise three. With cellWidth 32 that is 5 *
    // 32 + 16 = 176 against 96.
    engageDistance =
     Game.levelType == 3 ?
     5 * map.cellWidth + map.cellWidth / 2 :
     3 * map.cellWidth;

    // With cellWidth 32 this gives 128, or 208 in level type 3.
    threatDistance = engageDistance + map.cellWidth;

    // 4653056 as a raw 16.16 value.
    sightRange = spacing + 65536;

    closeRange = map.cellWidth / 2;

    verticalRange = map.cellHeight / 4;

    cellWidth = map.halfCellWidth;

    cellHeight = map.halfCellHeight / 2;

    turnTolerance = map.halfCellHeight / 3;

    // Each step multiplies before dividing; starting from 4653056 the products stay below 2^31.
    // The results are inner 5583667 (about 85.2), mid 10050600 (about 153.4) and outer 18091080
    // (about 276.0).
    innerRange = 120 * sightRange / 100;

    midRange = 180 * innerRange / 100;

    outerRange = 180 * midRange / 100;

    attackRange = outerRange;

    // 90 * 18091080 / 100 = 16281972, about 248.4.
    offset = 90 * outerRange / 100;

    // Timers and their flags start cleared. The max tick counts are set only when a timer starts.
    idleTicks = 0;

    hitTicks = 0;

    retreatTicks = 0;

    idle = false;

    waiting = false;

    retreating = false;
  }

  /**
   * Returns the linked unit on the side the unit faces: prevUnit for facing 2 (toward lower x),
   * nextUnit for facing 3, otherwise null. processEvent uses it as the receiver of its hits.
   */
  public final Actor getAdjacentOnSide()
  {
    if (unit.facing == 2 && prevUnit != null)
    {
      return prevUnit;
    }

    if (unit.facing == 3 && nextUnit != null)
    {
      return nextUnit;
    }

    return null;
  }

  /**
   * Returns prevUnit if it is engaged, otherwise nextUnit if it is engaged, otherwise null.
   * prevUnit wins when both are engaged.
   */
  public final Actor getActiveNeighbor()
  {
    if (prevUnit != null && prevUnit.isEngaged())
    {
      return prevUnit;
    }

    if (nextUnit != null && nextUnit.isEngaged())
    {
      return nextUnit;
    }

    return null;
  }

  /**
   * Stores n. For 2 and 3 it also runs stopMoving or standBy, which stop the unit and clear target
   * and both links. Any other value only sets the field.
   */
  public final void setState(int n) throws Exception
  {
    state = n;

    if (n == 2)
    {
      stopMoving();
      return;
    }

    if (n == 3)
    {
      standBy();
    }
  }

  /**
   * Toggles between states 1 and 8. In state 1 it starts aiming, unless the burst is used up
   * (label 4, 6) or the unit is dead (label 4, 7). In state 8 it returns to state 1. Other states
   * do nothing.
   */
  public final void handleMove() throws Exception
  {
    if (state == 1)
    {
      if (unit.burstLeft <= 0)
      {
        game.showLabel(4, 6);
        return;
      }

      if (unit.dead)
      {
        game.showLabel(4, 7);
        return;
      }

      beginAiming();
      return;
    }

    if (state == 8)
    {
      resetToIdle();
    }
  }

  /**
   * Chooses the stance animation by priority: mode 2 first, then mode 1 in state 7, then state 8,
   * then stun, then the line stance. In the committed branch nothing is set while the unit moves,
   * is not blocked and has not reached its animation end.
   */
  public final void chooseMessage() throws Exception
  {
    if (unit.mode == 2)
    {
      if (target != null)
      {
        // A smaller or equal posZ than the target gives 1000, a larger one 1001. Without a target
        // it is 1000.
        if (unit.posZ <= target.posZ)
        {
          unit.setAnimation(1000);
          return;
        }

        unit.setAnimation(1001);
        return;
      }

      unit.setAnimation(1000);
      return;
    }

    // Mode 1 in state 7, and any mode in state 8, face the nearest enemy or the aim point instead
    // of taking a stance animation.
    if (unit.mode == 1 && state == 7)
    {
      aimAtTarget();
      return;
    }

    if (state == 8)
    {
      fireAtTarget();
      return;
    }

    if (unit.stunned)
    {
      unit.setAnimation(130);
      return;
    }

    // Applies when committed and no linked neighbor is engaged at frame 3 or earlier. A blocked
    // unit gets 91 or 92; a stopped or finished one gets 17 or 18. In each pair the player gets
    // the lower code.
    if (unit.committed && isStillThreatened())
    {
      if (unit.isPlayer())
      {
        if (unit.isBlocked())
        {
          unit.setAnimation(91);
          return;
        }

        if (!unit.isMoving() || unit.atEnd)
        {
          unit.setAnimation(17);
          return;
        }
      }
      else
      {
        if (unit.isBlocked())
        {
          unit.setAnimation(92);
          return;
        }

        if (!unit.isMoving() || unit.atEnd)
        {
          unit.setAnimation(18);
          return;
        }
      }
    }
    else
    {
      // Reached when not committed, or when a neighbor is early in its engage: the player gets 89,
      // others get 90.
      if (unit.isPlayer())
      {
        unit.setAnimation(89);
        return;
      }

      unit.setAnimation(90);
    }
  }

  /**
   * Unlike stopMoving, this keeps target and both links.
   */
  public final void resetToIdle() throws Exception
  {
    setState(1);

    unit.movementMode = 0;
  }

  /**
   * Snaps the unit to one spacing beside neighbor and to the neighbor's posZ, and leaves both
   * units in state 6. Nothing happens when neither side passes the terrain test.
   */
  public final void joinNeighbor(Actor neighbor) throws Exception
  {
    // Attachment moves the unit's x beside the neighbor and links the two both ways. Everything
    // below runs only if the terrain test allowed it.
    if (attachToNeighbor(neighbor))
    {
      unit.stopMoving();

      setState(6);

      unit.movementMode = 1;

      // The side facing is copied from the neighbor only while the neighbor walks, turns or follows a shot.
      unit.sideFacing =
       !neighbor.isStandingReady() && !neighbor.isTurning() && !neighbor.isAfterShot() ?
       unit.sideFacing :
       neighbor.getSideFacing();

      updateMessage();

      unit.posZ = neighbor.posZ;

      // The neighbor joins back once. Its attach test measures from the unit's new x, lands on its
      // own x again and sets state 6, and because the unit is already in state 6 the recursion
      // stops. Example: neighbor at 100.0, unit at 300.0. The unit moves to 170.0, and the
      // neighbor then probes 170.0 - 70.0 = 100.0.
      if (neighbor.ai.state != 6)
      {
        neighbor.ai.joinNeighbor(unit);
      }
    }
  }

  /**
   * Joins at once when neither unit is in mode 2. If this unit is in mode 2, it joins only when
   * the neighbor is not yet in state 6. If only the neighbor is in mode 2, it joins only when this
   * unit is not in state 6.
   */
  public final void tryAttack(Actor neighbor) throws Exception
  {
    if (unit.mode != 2 && neighbor.mode != 2)
    {
      joinNeighbor(neighbor);
      return;
    }

    if (unit.mode == 2)
    {
      if (neighbor.ai.state != 6)
      {
        joinNeighbor(neighbor);
        return;
      }
    }
    else if (neighbor.mode == 2 && state != 6)
    {
      joinNeighbor(neighbor);
    }
  }

  /**
   * Clears target and both links on this controller only, then stops the unit. The neighbors'
   * links back to this unit are not touched.
   */
  public final void stopMoving() throws Exception
  {
    target = null;
    nextUnit = null;
    prevUnit = null;

    unit.stopMoving();

    state = 2;
  }

  /**
   * Same as stopMoving, but ends in state 3.
   */
  public final void standBy() throws Exception
  {
    target = null;
    nextUnit = null;
    prevUnit = null;

    unit.stopMoving();

    state = 3;
  }

  /**
   * Engages an active target when the unit is already in state 4 on that same target, or when the
   * target lies within engageDistance. Otherwise it stops the unit in state 2. setState(4) changes
   * nothing else, so the fields are written after it.
   */
  public final void engageTarget(Actor target) throws Exception
  {
    if (target != null && target.isActive()
        && (state == 4 && this.target == target || isEngageable(target)))
    {
      setState(4);

      this.target = target;

      pursuit = target;

      unit.movementMode = 0;

      return;
    }

    stopMoving();
  }

  /**
   * Any non-null target is accepted without a range check and puts the unit in state 5. A null
   * target leads to standBy and state 3.
   */
  public final void setTarget(Actor target) throws Exception
  {
    if (target != null)
    {
      setState(5);

      this.target = target;

      pursuit = target;

      unit.movementMode = 0;

      return;
    }

    standBy();
  }

  /**
   * Damage is ignored while the unit is inactive.
   */
  public final void receiveDamage(int current, int level) throws Exception
  {
    if (unit.isActive())
    {
      applyDamage(current, level);
    }
  }

  /**
   * Plays 67 for the player and 68 for others, only while active and standing ready, aiming or
   * standing. These are the codes sendCounterMessage plays for 127.
   */
  public final void playReaction() throws Exception
  {
    if (unit.isActive() && (unit.isStandingReady() || unit.isAiming() || unit.isStanding()))
    {
      if (unit.isPlayer())
      {
        unit.setAnimation(67);
        return;
      }

      unit.setAnimation(68);
    }
  }

  public final void playAlert() throws Exception
  {
    if (unit.isActive())
    {
      unit.setAnimation(12);
    }
  }

  public final boolean isWithinInnerRange(int d)
  {
    if (d < innerRange)
    {
      return true;
    }

    return false;
  }

  /**
   * decideAction orbits whenever distance is strictly below midRange.
   */
  public final boolean isWithinMidRange(int d)
  {
    if (d < midRange)
    {
      return true;
    }

    return false;
  }

  /**
   * Enters state 8, then aims at the nearest enemy or straight ahead when there is none.
   */
  public final void beginAiming() throws Exception
  {
    setState(8);

    aim(true);
  }

  /**
   * Spawns one type-0 projectile from the unit toward (x, y), but only when there is a target or
   * the unit is in move mode 0. Aimed shots get speed dist / 8 in move mode 0 and dist / 11
   * otherwise, so a point 88 away gives 11 or 8. Unaimed shots use half a cell width.
   */
  public final void fireAt(int x, int y, boolean aimed) throws Exception
  {
    if (target != null || unit.getMoveMode() == 0)
    {
      int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, x, y));

      int dist = GeometryUtil.euclideanDistance(unit.posX >> 16, unit.posZ >> 16, x >> 16, y >> 16);

      int speed = aimed ? unit.getMoveMode() == 0 ? dist / 8 : dist / 11 : map.cellWidth / 2;

      game.projectiles.spawn(game.map, unit, game.renderer, 0, angle, speed, dist, unit.posX, 0, unit.posZ, aimed);
    }
  }

  /**
   * Sets engaged. scanForEnemy uses engaged to decide whether it is looking for a reason to start
   * defending or to stop.
   */
  public final void startDefending() throws Exception
  {
    unit.stopMoving();

    unit.setAnimation(13);

    unit.engaged = true;
  }

  /**
   * Mirror of startDefending, playing 14 and clearing engaged.
   */
  public final void stopDefending() throws Exception
  {
    unit.stopMoving();

    unit.setAnimation(14);

    unit.engaged = false;
  }

  /**
   * Re-targets, then faces the nearest active enemy, or a random angle when there is none. The aim
   * point is copied from any found target, even an inactive one.
   */
  public final void aimAtTarget() throws Exception
  {
    target = map.findNearestEnemy(unit);

    int angle =
     target != null && target.isActive() ?
     GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ)) :
     Timing.randomRange(0, 360);

    unit.playAnimation(angleToFacing(angle), false);

    if (target != null)
    {
      unit.aimX = target.posX;
      unit.aimY = target.posZ;
    }
  }

  /**
   * Clears fireEnabled first. While it stays false, updateAnimation fires unaimed shots in move
   * mode 0.
   */
  public final void aim(boolean forward) throws Exception
  {
    unit.fireEnabled = false;

    target = map.findNearestEnemy(unit);

    // With an active enemy, the aim point is placed offset / 3 (about 82.8) along the unit vector
    // toward it, not on the enemy itself. With forward false and no active enemy, the aim point
    // keeps its old value.
    if (target != null && target.isActive())
    {
      int[] direction = GeometryUtil.unitVector(unit.posX, unit.posZ, target.posX, target.posZ);

      unit.aimX = unit.posX + GeometryUtil.multiplyFixed(direction[0], offset / 3);
      unit.aimY = unit.posZ + GeometryUtil.multiplyFixed(direction[1], offset / 3);
    }
    else if (forward)
    {
      // aim straight ahead.

      if (unit.facing == 2)
      {
        unit.aimX = unit.posX - offset;
      }
      else
      {
        unit.aimX = unit.posX + offset;
      }

      unit.aimY = unit.posZ;
    }

    // The facing uses the aim point only when an active target exists. Otherwise a random angle is
    // drawn, even if an aim point was just set straight ahead.
    int angle =
     target != null && target.isActive() ?
     GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, unit.aimX, unit.aimY)) :
     Timing.randomRange(0, 360);

    unit.playAnimation(angleToFacing(angle), false);
  }

  /**
   * Re-targets, then faces the stored aim point whether or not an enemy was found.
   */
  public final void fireAtTarget() throws Exception
  {
    target = map.findNearestEnemy(unit);

    int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, unit.aimX, unit.aimY));

    unit.playAnimation(angleToFacing(angle), false);
  }

  /**
   * Maps a 0..360 angle to one of three facing animations using 45-degree bands around the axes.
   * About 22..157 gives 118, the bands around 0 and 180 give 117, about 202..337 gives 119, and no
   * matching band gives -1. Example: 90 gives 118, both 0 and 180 give 117, and 270 gives 119.
   */
  public static int angleToFacing(int angle)
  {
    if (!GeometryUtil.isBetween(angle, 22, 67) && !GeometryUtil.isBetween(angle, 112, 157))
    {
      if (GeometryUtil.isBetween(angle, 67, 112))
      {
        return 118;
      }

      if (angle >= 22 && angle <= 337 && !GeometryUtil.isBetween(angle, 157, 202))
      {
        if (!GeometryUtil.isBetween(angle, 202, 247) && !GeometryUtil.isBetween(angle, 292, 337))
        {
          if (GeometryUtil.isBetween(angle, 247, 292))
          {
            return 119;
          }

          return -1;
        }

        return 119;
      }

      return 117;
    }

    return 118;
  }

  /**
   * Maps the five shot codes 120..124 to their follow-ups 125..129, so 121 gives 126. Any other
   * code gives -1.
   */
  public static int mapAnimation(int current)
  {
    if (current == 121)
    {
      return 126;
    }

    if (current == 120)
    {
      return 125;
    }

    if (current == 122)
    {
      return 127;
    }

    if (current == 123)
    {
      return 128;
    }

    if (current == 124)
    {
      return 129;
    }

    return -1;
  }

  /**
   * Acts only when the nearest enemy is active and the unit stands or aims, and then ends in
   * state 7. The facing animation plays only in mode 1 or move mode 0.
   */
  public final void turnToTarget() throws Exception
  {
    target = map.findNearestEnemy(unit);

    if (target != null && target.isActive() && (unit.isStanding() || unit.isAiming()))
    {
      chooseMessage();

      int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ));

      if (unit.mode == 1 || unit.getMoveMode() == 0)
      {
        unit.playAnimation(angleToFacing(angle), false);
      }

      setState(7);
    }
  }

  /**
   * Direction codes are 0 for −y (animation 105), 1 for +y (107), 2 for −x and 3 for +x (both
   * 106). Units outside modes 0 and 1 drop their links instead. A step starts only while walking
   * with no linked neighbor dodging or engaged, and only after a one-step probe of terrain and of
   * other actors. 131072 is 2.0 in 16.16.
   */
  public final void moveInDirection(int direction) throws Exception
  {
    // Units in modes other than 0 and 1 leave the line and hand over to their target instead of
    // stepping.
    if (unit.mode != 0 && unit.mode != 1)
    {
      clearTargets();

      handoverTo(target);
    }
    else if (unit.isStandingReady()
        && (prevUnit == null || !prevUnit.isDodging() && !prevUnit.isEngaged())
        && (nextUnit == null || !nextUnit.isDodging() && !nextUnit.isEngaged()))
    {
      // Each branch first tests terrain at the destination, then looks for an actor in a box 2.0
      // wide (cellWidth wide for sideways steps) and cellHeight tall. The step animation is set
      // only when both checks are clear.
      if (direction == 1)
      {
        if (!map.isBlockedByTerrain(unit.posX, unit.posZ + cellHeight, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && map.findOverlappingActor(unit, unit.posX, unit.posZ, 131072, cellHeight) == null)
        {
          unit.setAnimation(107);
        }
      }
      else if (direction == 0)
      {
        if (!map.isBlockedByTerrain(unit.posX, unit.posZ - cellHeight, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && map.findOverlappingActor(unit, unit.posX, unit.posZ - cellHeight, 131072, cellHeight) == null)
        {
          unit.setAnimation(105);
        }
      }
      else if (direction == 2)
      {
        if (!map.isBlockedByTerrain(unit.posX - cellWidth, unit.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && map.findOverlappingActor(unit, unit.posX - cellWidth, unit.posZ, cellWidth, cellHeight) == null)
        {
          unit.setAnimation(106);
        }
      }
      else if (direction == 3
          && !map.isBlockedByTerrain(unit.posX + cellWidth, unit.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
          && map.findOverlappingActor(unit, unit.posX, unit.posZ, cellWidth, cellHeight) == null)
      {
        unit.setAnimation(106);
      }
    }

    // Runs after every attempt, whether or not a step started. Active linked units are woken if
    // idle, and their idle timers restart.
    if (prevUnit != null && prevUnit.isActive())
    {
      if (prevUnit.ai.idle)
      {
        prevUnit.wakeUp();
      }

      prevUnit.ai.resetIdleTimer();
    }

    if (nextUnit != null && nextUnit.isActive())
    {
      if (nextUnit.ai.idle)
      {
        nextUnit.wakeUp();
      }

      nextUnit.ai.resetIdleTimer();
    }
  }

  /**
   * Tries to take the line slot on side direction. If a neighbor is there and the unit is not
   * locked, it checks that the rest of the line can shift and then messages each unit involved.
   * With no neighbor there it steps normally, but only in move mode 0. A locked unit with a
   * neighbor does nothing.
   */
  public final void claimSlot(int direction, boolean dismount) throws Exception
  {
    Actor neighbor;

    if ((neighbor = getNeighbor(direction)) != null)
    {
      if (!unit.isLocked())
      {
        // second is the link on the opposite side. third is the neighbor's own link on its far
        // side, the next unit past it.
        Actor second = getOppositeNeighbor(direction);

        Actor third = getNeighborOf(neighbor);

        // The neighbor must be standing ready, joining, retreating, or engaged while facing
        // differently from the unit. second and third, when present, must be standing ready.
        if (neighbor != null
            && (neighbor.isStandingReady() || neighbor.isJoiningLine() || neighbor.isRetreating()
                || neighbor.isEngaged() && neighbor.facing != unit.facing)
            && (third == null || third.isStandingReady())
            && (second == null || second.isStandingReady()))
        {
          // An engaged neighbor has its idle timer cleared.
          if (neighbor.isEngaged())
          {
            neighbor.ai.resetIdleTimer();
          }

          unit.facing = direction;

          // Signed slot offset past the far end: +35.0 for direction 3 and -35.0 for direction 2.
          int flip = direction == 3 ? baseSize : -baseSize;

          // the far end of the line when there is one.

          Actor2 anchor = third != null ? third : neighbor;

          Actor2 blocker = null;

          // The blocker box is 2 * spacing (140.0) wide on the direction side of the anchor and 2
          // * verticalRange tall, centered on its posZ. Any actor found there also makes add true.
          int span = 2 * spacing;

          int size = 2 * verticalRange;

          if (direction == 3)
          {
            // For direction 3 the box starts at the anchor's x; for direction 2 it ends there. Any
            // other direction leaves blocker null.
            blocker = map.findOverlappingActor(anchor, anchor.posX, anchor.posZ - size / 2, span, size);
          }
          else if (direction == 2)
          {
            blocker = map.findOverlappingActor(anchor, anchor.posX - span, anchor.posZ - size / 2, span, size);
          }

          boolean occupied = blocker != null;

          // add is true when the point baseSize past the anchor fails the terrain test or the
          // blocker box holds an actor. add and engaged together choose the message and decide
          // whether the other units are told.
          boolean add =
           map.isBlockedByTerrain(anchor.posX + flip, anchor.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
           || occupied;

          boolean engaged = neighbor.isEngaged();

          chooseMoveMessage(neighbor, add, engaged, dismount);

          // shotsLeft is emptied only after the message has been chosen with dismount.
          if (dismount)
          {
            unit.shotsLeft = 0;
          }

          // With no obstacle and no engagement, the unit past the neighbor gets an attack message
          // in modes 0 and 1. In other modes it drops its links and hands over to this unit.
          if (!add && !engaged && third != null)
          {
            if (third.mode != 0 && third.mode != 1)
            {
              third.ai.clearTargets();

              third.ai.handoverTo(unit);
            }
            else
            {
              third.ai.sendAttackMessage();
            }
          }

          // The unit on the opposite side is handled the same way, but gets a defend message
          // instead.
          if (!add && !engaged && second != null)
          {
            if (second.mode == 0 || second.mode == 1)
            {
              second.ai.sendDefendMessage();
              return;
            }

            second.ai.clearTargets();

            second.ai.handoverTo(unit);
          }
        }

        return;
      }
    }
    else if (unit.getMoveMode() == 0)
    {
      moveInDirection(direction);
    }
  }

  /**
   * Plays the shot or turn animation for one call. Mode 2 needs a target and picks 1006 or 1004 by
   * whether the angle is in 0..180. In modes 0 and 1 with move mode 0, each call while burstLeft
   * is positive plays the mapped shot code, spends one burst and fires at the aim point. Other
   * move modes fire an aimed shot at the target on every call.
   */
  public final void updateAnimation() throws Exception
  {
    if (unit.mode != 1 && unit.mode != 0)
    {
      if (unit.mode == 2)
      {
        int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ));

        unit.setAnimation(angleToTurnCode(angle));
      }
    }
    else if (unit.getMoveMode() == 0)
    {
      if (unit.burstLeft > 0)
      {
        unit.setAnimation(mapAnimation(unit.actionCode));

        unit.burstLeft = unit.burstLeft - 1;

        // When the last burst is spent, handleMove runs before the final shot. Example: burstLeft
        // 1 becomes 0, handleMove shows the empty-burst label in state 1 or returns state 8 to
        // state 1, and fireAt still fires.
        if (unit.burstLeft <= 0)
        {
          handleMove();
        }

        fireAt(unit.aimX, unit.aimY, unit.fireEnabled);

        return;
      }
    }
    else
    {
      unit.setAnimation(mapAnimation(unit.actionCode));

      if (target != null)
      {
        fireAt(target.posX, target.posZ, true);

        return;
      }
    }
  }

  /**
   * updateIdleTimer calls this when the idle count runs out or the player is stunned.
   */
  public final void resetIdleTimer()
  {
    idle = false;

    idleTicks = 0;
  }

  /**
   * pickMessageCode gives 110 after 107, 109 after 106 and 108 otherwise.
   */
  public final void sendStateMessage() throws Exception
  {
    unit.setAnimation(pickMessageCode());
  }

  /**
   * Plays 105, the −y step of moveInDirection, but makes none of that method's terrain or actor
   * probes. orderMoveForward does the same with 107.
   */
  public final void orderMoveBack() throws Exception
  {
    if (isNotBlocked())
    {
      unit.movementMode = 1;

      unit.setAnimation(105);
    }
  }

  public final void orderMoveForward() throws Exception
  {
    if (isNotBlocked())
    {
      unit.movementMode = 1;

      unit.setAnimation(107);
    }
  }

  /**
   * Facing is stored before the shared 106 step plays, so the step uses the new side.
   */
  public final void orderMoveToSide(int direction) throws Exception
  {
    if (isNotBlocked())
    {
      unit.facing = direction;

      unit.movementMode = 1;

      unit.setAnimation(106);
    }
  }

  /**
   * True when active and either ready or not locked. A locked unit therefore passes only while
   * ready.
   */
  private boolean isNotBlocked()
  {
    if (unit.isActive() && (unit.isReady() || !unit.isLocked()))
    {
      return true;
    }

    return false;
  }

  /**
   * False when a linked neighbor is engaged and at frame 3 or earlier of that engage.
   * chooseMessage then falls through to the 89/90 stance.
   */
  private boolean isStillThreatened() throws Exception
  {
    if (prevUnit != null && prevUnit.isEngaged() && prevUnit.frameOffset <= 3
        || nextUnit != null && nextUnit.isEngaged() && nextUnit.frameOffset <= 3)
    {
      return false;
    }

    return true;
  }

  /**
   * Whole-unit distance (positions shifted right by 16), compared strictly against engageDistance.
   */
  private boolean isEngageable(Actor2 enemy)
  {
    int distance =
     GeometryUtil.euclideanDistance(enemy.posX >> 16, enemy.posZ >> 16, unit.posX >> 16, unit.posZ >> 16);

    if (distance < engageDistance)
    {
      return true;
    }

    return false;
  }

  private boolean isInRange(int d)
  {
    if (d < engageDistance)
    {
      return true;
    }

    return false;
  }

  /**
   * Same distance as isEngageable, compared against the wider threatDistance.
   */
  private boolean isThreatening(Actor2 enemy)
  {
    int distance =
     GeometryUtil.euclideanDistance(enemy.posX >> 16, enemy.posZ >> 16, unit.posX >> 16, unit.posZ >> 16);

    if (distance < threatDistance)
    {
      return true;
    }

    return false;
  }

  private boolean isAttackDistance(int d)
  {
    if (d < attackRange)
    {
      return true;
    }

    return false;
  }

  private boolean isOuterDistance(int d)
  {
    if (d < outerRange)
    {
      return true;
    }

    return false;
  }

  /**
   * An actor is in sight when it is roughly level with the unit: |dx| above closeRange and at most
   * sightRange, and |dz| at most verticalRange, all measured on raw 16.16 positions.
   */
  private boolean isInSight(Actor2 actor)
  {
    int distanceX = Math.abs(actor.posX - unit.posX);

    int distanceY = Math.abs(actor.posZ - unit.posZ);

    if (distanceX <= sightRange && distanceX > closeRange && distanceY <= verticalRange)
    {
      return true;
    }

    return false;
  }

  /**
   * Toggles defense with hysteresis. When not engaged, the first living, active enemy in array
   * order within engageDistance is faced and defended against. When engaged, defense ends only
   * once no enemy remains within threatDistance.
   */
  private void scanForEnemy() throws Exception
  {
    if (!unit.engaged)
    {
      // start defending when an enemy comes close.

      for (int i = 0; i < map.actors.length; i++)
      {
        Actor actor = map.actors[i];

        if (unit != actor && unit.team != actor.team && actor.isActive() && !actor.dead
            && !unit.dead && !actor.dead && isEngageable(actor))
        {
          // Faces 2 when the enemy is at lower x, and 3 otherwise, including equal x.
          unit.facing = actor.posX < unit.posX ? 2 : 3;

          startDefending();

          return;
        }
      }

      return;
    }

    if (unit.engaged)
    {
      // stop when no enemy is left in threat range.

      for (int i = 0; i < map.actors.length; i++)
      {
        Actor actor = map.actors[i];

        if (unit != actor && unit.team != actor.team && actor.isActive()
            && isThreatening(map.actors[i]) && !actor.dead)
        {
          return;
        }
      }

      stopDefending();
    }
  }

  /**
   * Looks for enemies level with the unit whose facing ends are free, and calls tryAttack for each
   * match. Several matches can each run tryAttack in the same call.
   */
  private void tryIntercept() throws Exception
  {
    for (int i = 0; i < map.actors.length; i++)
    {
      Actor actor = map.actors[i];

      Actor line;

      // a full line next to us: nothing to join.

      if ((line = getNeighborOf(actor)) != null && line.isActive()
          && line.ai.prevUnit != null && line.ai.prevUnit.isActive()
          && line.ai.nextUnit != null && line.ai.nextUnit.isActive())
      {
        // This is a return, not a continue, so one actor with a full line beyond it ends the whole
        // scan. Because the test runs before the team check, that actor can be a same-team one.
        return;
      }

      // An enemy qualifies if it is not in state 6, or if it is not in mode 2 and is in one of the
      // listed stances. The facing ends must also be free: when the unit is left of it, the unit's
      // nextUnit and the enemy's prevUnit must be null, and the mirror when right of it.
      if (unit != actor && actor.isActive() && !actor.dead && actor.team != unit.team
          && (actor.ai.state != 6
              || actor.mode != 2
                 && (actor.isStandingReady() || actor.isMoving() || actor.isRecovering()
                     || actor.isTaunting() || actor.isReadyToDodge() || actor.isShielded()))
          && (unit.posX < actor.posX && unit.ai.nextUnit == null && actor.ai.prevUnit == null
              || unit.posX > actor.posX && unit.ai.prevUnit == null && actor.ai.nextUnit == null)
          && isInSight(actor))
      {
        tryAttack(actor);
      }
    }
  }

  /**
   * Places the unit directly, without walking, on a circle of radius midRange around the nearest
   * enemy. It tries 36 angles 10 degrees apart from a random start, so each direction is tried
   * once. Without an enemy, or when no point passes, the unit stays where it is.
   */
  public final void holdPosition() throws Exception
  {
    int count = 0;

    int angle = Timing.randomRange(0, 360);

    target = map.findNearestEnemy(unit);

    if (target != null)
    {
      // try positions around the target in 10 degree steps.

      do
      {
        // polarX and polarY give the point at distance midRange around the target at this angle.
        targetX = GeometryUtil.polarX(angle, target.posX, midRange);

        targetY = GeometryUtil.polarY(angle, target.posZ, midRange);

        if (!map.isBlockedByTerrain(targetX, targetY, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && map.findOverlappingActor(unit, targetX, targetY, 131072, cellHeight) == null)
        {
          unit.posX = targetX;

          unit.posZ = targetY;

          return;
        }

        // After 36 tries the loop gives up with the unit unmoved, and targetX and targetY keep the
        // last candidate.
        count++;

        angle = GeometryUtil.normalizeDegrees(angle + 10);
      }
      while (count < 36);
    }
  }

  /**
   * Runs after codes 95, 96 and 1017. If prevUnit is active, it drops both its links and takes
   * this unit as its prevUnit. Otherwise an active nextUnit drops its links and takes this unit as
   * its nextUnit. This unit's own links are then swapped, so the old prev becomes its next.
   */
  private void swapNeighbors() throws Exception
  {
    if (prevUnit != null && prevUnit.isActive())
    {
      prevUnit.ai.clearTargets();

      prevUnit.ai.prevUnit = unit;
    }
    else if (nextUnit != null && nextUnit.isActive())
    {
      nextUnit.ai.clearTargets();

      nextUnit.ai.nextUnit = unit;
    }

    Actor line = prevUnit;

    prevUnit = nextUnit;

    nextUnit = line;
  }

  /**
   * Returns the x of a slot one spacing left or right of target, or -1 when both target links are
   * taken or no side qualifies. A side qualifies when the target has no link there and both the
   * halfway point and the slot pass the terrain test at target.posZ. The side the unit stands on
   * is tried first. Example: target at 200.0 with spacing 70.0 gives 130.0 (probe 165.0) or 270.0
   * (probe 235.0).
   */
  private int findFreeSlot()
  {
    Actor first = target.ai.prevUnit;

    Actor line = target.ai.nextUnit;

    if (first != null && line != null)
    {
      return -1;
    }

    // color is the unit's x, neutral the target's x and flip the target's z. left and right are
    // the slots; sideA and sideB are the halfway probes.
    int color = unit.posX;

    int neutral = target.posX;

    int flip = target.posZ;

    int left = neutral - spacing;

    int right = neutral + spacing;

    int sideA = neutral - spacing / 2;

    int sideB = neutral + spacing / 2;

    if (color <= neutral)
    {
      if (first == null && line != null
          && !map.isBlockedByTerrain(sideA, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
          && !map.isBlockedByTerrain(left, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
      {
        return left;
      }

      if (line == null && first != null
          && !map.isBlockedByTerrain(sideB, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
          && !map.isBlockedByTerrain(right, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
      {
        return right;
      }

      if (line == null && first == null)
      {
        if (!map.isBlockedByTerrain(sideA, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && !map.isBlockedByTerrain(left, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
        {
          return left;
        }

        if (!map.isBlockedByTerrain(sideB, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && !map.isBlockedByTerrain(right, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
        {
          return right;
        }
      }
    }
    else if (color > neutral)
    {
      if (line == null && first != null
          && !map.isBlockedByTerrain(sideB, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
          && !map.isBlockedByTerrain(right, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
      {
        return right;
      }

      if (first == null && line != null
          && !map.isBlockedByTerrain(sideA, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
          && !map.isBlockedByTerrain(left, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
      {
        return left;
      }

      if (line == null && first == null)
      {
        if (!map.isBlockedByTerrain(sideB, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && !map.isBlockedByTerrain(right, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
        {
          return right;
        }

        if (!map.isBlockedByTerrain(sideA, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && !map.isBlockedByTerrain(left, flip, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
        {
          return left;
        }
      }
    }

    return -1;
  }

  /**
   * Attaches on the side where the unit already stands. An actor at or left of the unit is joined
   * from the right, so the unit becomes its nextUnit and faces 2. Otherwise it is joined from the
   * left and the unit faces 3. When the terrain test fails it returns false and changes nothing.
   */
  private boolean attachToNeighbor(Actor actor) throws Exception
  {
    if (actor.posX <= unit.posX)
    {
      if (tryAttachRight(actor))
      {
        prevUnit = actor;

        actor.ai.nextUnit = unit;

        unit.facing = 2;

        // A mode-2 unit linked on this unit's other side drops its own links and hands over to
        // null. This unit's link to it stays as it was.
        if (nextUnit != null && nextUnit.mode == 2)
        {
          nextUnit.ai.clearTargets();

          nextUnit.ai.handoverTo(null);
        }

        return true;
      }
    }
    else if (tryAttachLeft(actor))
    {
      nextUnit = actor;

      actor.ai.prevUnit = unit;

      unit.facing = 3;

      if (prevUnit != null && prevUnit.mode == 2)
      {
        prevUnit.ai.clearTargets();

        prevUnit.ai.handoverTo(null);
      }

      return true;
    }

    return false;
  }

  /**
   * Check for open space to the left of the neighbor
   * and move there.
   */

  private boolean tryAttachLeft(Actor neighbor)
  {
    int first = neighbor.posX - spacing / 2;

    int second = neighbor.posX - spacing;

    // Both the halfway point (spacing / 2) and the slot (spacing) must make isBlockedByTerrain
    // return false, the outcome the movement code requires before it moves. The unit is then
    // placed on the slot without walking. Example: a neighbor at 100.0 gives probes at 65.0 and
    // 30.0 and posX 30.0. The caller sets posZ.
    if (!map.isBlockedByTerrain(first, neighbor.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
        && !map.isBlockedByTerrain(second, neighbor.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
    {
      unit.posX = second;

      return true;
    }

    return false;
  }

  /**
   * Check for open space to the right of the neighbor
   * and move there.
   */

  private boolean tryAttachRight(Actor neighbor)
  {
    int first = neighbor.posX + spacing / 2;

    int second = neighbor.posX + spacing;

    if (!map.isBlockedByTerrain(first, neighbor.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
        && !map.isBlockedByTerrain(second, neighbor.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
    {
      unit.posX = second;

      return true;
    }

    return false;
  }

  /**
   * Mode 2 units choose through chooseMessage. Others play 93 for the player and 94 otherwise,
   * codes that processEvent answers by calling chooseMessage.
   */
  private void updateMessage() throws Exception
  {
    if (unit.mode == 2)
    {
      chooseMessage();

      return;
    }

    if (unit.isPlayer())
    {
      unit.setAnimation(93);

      return;
    }

    unit.setAnimation(94);
  }

  /**
   * 2 gives prevUnit. Every other value, not only 3, gives nextUnit.
   */
  public final Actor getNeighbor(int direction)
  {
    if (direction == 2)
    {
      return prevUnit;
    }

    return nextUnit;
  }

  /**
   * Opposite of getNeighbor: 2 gives nextUnit, and anything else gives prevUnit.
   */
  private Actor getOppositeNeighbor(int direction)
  {
    if (direction == 2)
    {
      return nextUnit;
    }

    return prevUnit;
  }

  /**
   * Returns the actor's link on its side away from the unit: its nextUnit when the unit is at
   * lower x, otherwise its prevUnit. Returns null for a null or inactive actor.
   */
  private Actor getNeighborOf(Actor2 actor)
  {
    if (unit != null && actor != null && actor.isActive())
    {
      if (unit.posX < actor.posX)
      {
        return actor.ai.nextUnit;
      }

      return actor.ai.prevUnit;
    }

    return null;
  }

  /**
   * Unlinks from both active neighbors, clears its own links and hands over to the unit itself. It
   * is used after a surviving 1002 and when a disabled or stepping-aside animation ends.
   */
  private void detachFromNeighbors() throws Exception
  {
    if (prevUnit != null && prevUnit.isActive())
    {
      prevUnit.ai.nextUnit = null;
    }

    if (nextUnit != null && nextUnit.isActive())
    {
      nextUnit.ai.prevUnit = null;
    }

    clearTargets();

    handoverTo(unit);
  }

  private int pickMessageCode()
  {
    if (unit.actionCode == 107)
    {
      return 110;
    }

    if (unit.actionCode == 106)
    {
      return 109;
    }

    return 108;
  }

  /**
   * Uses the same bands as angleToFacing, mapped to shot codes. The diagonal bands 22..67 and
   * 112..157 give 121, 67..112 gives 120, and the bands around 0 and 180 give 122. The bands
   * 202..247 and 292..337 give 123, 247..292 gives 124, and no matching band gives -1.
   */
  private static int angleToShotAnimation(int angle)
  {
    if (!GeometryUtil.isBetween(angle, 22, 67) && !GeometryUtil.isBetween(angle, 112, 157))
    {
      if (GeometryUtil.isBetween(angle, 67, 112))
      {
        return 120;
      }

      if (angle >= 22 && angle <= 337 && !GeometryUtil.isBetween(angle, 157, 202))
      {
        if (!GeometryUtil.isBetween(angle, 202, 247) && !GeometryUtil.isBetween(angle, 292, 337))
        {
          if (GeometryUtil.isBetween(angle, 247, 292))
          {
            return 124;
          }

          return -1;
        }

        return 123;
      }

      return 122;
    }

    return 121;
  }

  /**
   * 0..180 gives 1006 and the rest gives 1004. processEvent fires a type-2 projectile for both and
   * continues with 1007 or 1005.
   */
  private static int angleToTurnCode(int angle)
  {
    if (GeometryUtil.isBetween(angle, 0, 180))
    {
      return 1006;
    }

    return 1004;
  }

  /**
   * Random choice between two attack codes: 21 or 132 for the player, 24 or 134 for others.
   */
  private void sendAttackMessage() throws Exception
  {
    if (Timing.randomRange(0, 1) == 0)
    {
      unit.setAnimation(unit.isPlayer() ? 21 : 24);

      return;
    }

    unit.setAnimation(unit.isPlayer() ? 132 : 134);
  }

  /**
   * Random choice between two defend codes: 20 or 131 for the player, 23 or 133 for others.
   */
  private void sendDefendMessage() throws Exception
  {
    if (Timing.randomRange(0, 1) == 0)
    {
      unit.setAnimation(unit.isPlayer() ? 20 : 23);

      return;
    }

    unit.setAnimation(unit.isPlayer() ? 131 : 133);
  }

  /**
   * Engaged gives 57 or 58. Otherwise add gives 1014 in mode 2, and in modes 0 and 1 gives 25 (111
   * with dismount) for the player or 29 for others. Without add, mode 0 rolls an attack code or
   * takes 114 with dismount, mode 1 gives 25 or 45, and mode 2 gives 1018.
   */
  private void chooseMoveMessage(Actor actor, boolean add, boolean engaged, boolean dismount) throws Exception
  {
    int message = -1;

    if (unit.isPlayer())
    {
      if (engaged)
      {
        message = 57;
      }
      else if (add)
      {
        if (unit.mode != 0 && unit.mode != 1)
        {
          if (unit.mode == 2)
          {
            message = 1014;
          }
        }
        else if (!dismount)
        {
          message = 25;
        }
        else
        {
          message = 111;
        }
      }
      else if (unit.mode == 0)
      {
        if (!dismount)
        {
          // Timing.randomRange(0, 3) has two explicit cases, so every other roll takes the default
          // code.
          switch (Timing.randomRange(0, 3))
          {
            case 0:
              message = 33;
              break;

            case 1:
              message = 37;
              break;

            default:
              message = 53;
              break;
          }
        }
        else
        {
          message = 114;
        }
      }
      else if (unit.mode == 1)
      {
        message = unit.isPlayer() ? 25 : 29;
      }
      else if (unit.mode == 2)
      {
        message = 1018;
      }
    }
    else if (engaged)
    {
      message = 58;
    }
    else if (add)
    {
      if (unit.mode != 0 && unit.mode != 1)
      {
        if (unit.mode == 2)
        {
          message = 1014;
        }
      }
      else
      {
        message = 29;
      }
    }
    else if (unit.mode == 0)
    {
      if (!dismount)
      {
        switch (Timing.randomRange(0, 3))
        {
          case 0:
            message = 45;
            break;

          case 1:
            message = 49;
            break;

          default:
            message = 41;
            break;
        }
      }
      else
      {
        message = 114;
      }
    }
    else if (unit.mode == 1)
    {
      message = 45;
    }
    else if (unit.mode == 2)
    {
      message = 1018;
    }

    unit.setAnimation(message);

    // Only codes 25..53 and 127 have counter animations. For any other code the actor's animation
    // is unchanged, although its facing has already been set.
    if (actor.committed && !actor.stunned && actor.isStandingReady())
    {
      actor.facing = unit.computeFacing();

      actor.ai.sendCounterMessage(message);
    }
  }

  /**
   * Modes 0 and 1 scale and apply damage, then play a hit reaction. Mode 2 subtracts level
   * directly. Other modes are unaffected.
   */
  private void applyDamage(int current, int level) throws Exception
  {
    if (unit.mode != 0 && unit.mode != 1)
    {
      if (unit.mode == 2)
      {
        unit.health = Math.max(unit.health - level, 0);

        if (unit.health > 0)
        {
          unit.setAnimation(1002);

          return;
        }

        handleDepleted(current);
      }
    }
    else
    {
      if (unit.isNudging() || unit.isSprinting())
      {
        unit.sideFacing = unit.getSideFacing();
      }

      // The scaled value is kept for applyLingeringDamage. Example level 7: 3 in a rest scene, and
      // 21 / 5 = 4 in a locked scene.
      damage = level;

      if (StoryData.isRestScene(current))
      {
        damage = Math.max(1, damage / 2);
      }
      else if (StoryData.isLockedScene(current))
      {
        damage = Math.max(1, 3 * damage / 5);
      }

      // Health drops only in a safe scene and outside move mode 1. Otherwise the reaction below
      // still plays with health unchanged.
      if (StoryData.isSafeScene(current) && unit.getMoveMode() != 1)
      {
        unit.health = Math.max(unit.health - damage, 0);
      }

      // Depletion is checked even when no damage was applied this call, so a unit already at 0
      // goes down here.
      if (unit.health <= 0)
      {
        handleDepleted(current);

        return;
      }

      // Codes 127 and 1004 skip the per-attack reactions and use 77/78 while the unit walks, aims,
      // stands, charges, shoots or lunges. Other codes pick the reaction for the attack that
      // hit, and unknown codes play nothing.
      if (current != 127 && current != 1004)
      {
        switch (current)
        {
          case 26:
            unit.setAnimation(78);
            return;

          case 30:
            unit.setAnimation(77);
            return;

          case 34:
            unit.setAnimation(79);
            return;

          case 38:
            unit.setAnimation(81);
            return;

          case 42:
            unit.setAnimation(80);
            return;

          case 46:
            unit.setAnimation(82);
            return;

          case 50:
            unit.setAnimation(83);
            return;

          case 54:
            unit.setAnimation(84);
            return;

          case 112:
            unit.setAnimation(113);
            return;

          case 115:
            unit.setAnimation(116);
            return;

          case 1015:
            if (unit.isPlayer())
            {
              unit.setAnimation(77);
              return;
            }

            unit.setAnimation(78);
            return;

          case 1019:
            if (unit.isPlayer())
            {
              unit.setAnimation(83);
              return;
            }

            unit.setAnimation(82);
            break;

          default:
            break;
        }

        return;
      }

      if (unit.isStandingReady() || unit.isAiming() || unit.isStanding()
          || unit.isWalking() || unit.isShooting() || unit.isRunning())
      {
        if (unit.isPlayer())
        {
          unit.setAnimation(77);

          return;
        }

        unit.setAnimation(78);
      }
    }
  }

  /**
   * Answers a code chosen by chooseMoveMessage: 25..53 map to 59..66, and 127 maps to 67 or 68.
   * Other codes play nothing.
   */
  private void sendCounterMessage(int message) throws Exception
  {
    switch (message)
    {
      case 25:
        unit.setAnimation(59);
        return;

      case 29:
        unit.setAnimation(60);
        break;

      case 33:
        unit.setAnimation(61);
        return;

      case 37:
        unit.setAnimation(65);
        return;

      case 41:
        unit.setAnimation(62);
        return;

      case 45:
        unit.setAnimation(63);
        return;

      case 49:
        unit.setAnimation(64);
        return;

      case 53:
        unit.setAnimation(66);
        return;

      case 127:
        if (unit.isPlayer())
        {
          unit.setAnimation(67);
          return;
        }

        unit.setAnimation(68);
        return;

      default:
        break;
    }
  }

  /**
   * Turns toward the ally and plays the reaction matched to the ally's attack code. For 1014 and
   * 1018 the reaction also depends on whether the unit is the player. Unknown codes only turn the
   * unit.
   */
  private void reactToAlly(Actor actor) throws Exception
  {
    if (unit.isNudging() || unit.isSprinting())
    {
      unit.sideFacing = unit.getSideFacing();
    }

    unit.facing = actor.computeFacing();

    switch (actor.actionCode)
    {
      case 25:
        unit.setAnimation(70);
        return;

      case 29:
        unit.setAnimation(69);
        return;

      case 33:
        unit.setAnimation(71);
        return;

      case 37:
        unit.setAnimation(72);
        return;

      case 41:
        unit.setAnimation(73);
        return;

      case 45:
        unit.setAnimation(74);
        return;

      case 49:
        unit.setAnimation(75);
        return;

      case 53:
        unit.setAnimation(76);
        return;

      case 1014:
        if (unit.isPlayer())
        {
          unit.setAnimation(69);
          return;
        }

        unit.setAnimation(70);
        return;

      case 1018:
        if (unit.isPlayer())
        {
          unit.setAnimation(74);
          return;
        }

        unit.setAnimation(71);
        break;

      default:
        break;
    }
  }

  /**
   * In modes 0 and 1 the death animation depends on the hit code. The first group rolls 85, 86 or
   * 135, the second always plays 135, and other codes play nothing. Mode 2 plays 1002. In every
   * case the links are cleared, without a handover.
   */
  private void handleDepleted(int current) throws Exception
  {
    if (unit.mode != 0 && unit.mode != 1)
    {
      if (unit.mode == 2)
      {
        unit.setAnimation(1002);
      }
    }
    else
    {
      switch (current)
      {
        case 25:
        case 26:
        case 29:
        case 30:
        case 33:
        case 34:
        case 37:
        case 38:
        case 45:
        case 46:
        case 49:
        case 50:
        case 127:
        case 1015:
        case 1019:
          switch (Timing.randomRange(0, 2))
          {
            case 0:
              unit.setAnimation(85);
              break;

            case 1:
              unit.setAnimation(86);
              break;

            case 2:
              unit.setAnimation(135);
              break;

            default:
              break;
          }

          break;

        case 41:
        case 42:
        case 53:
        case 54:
        case 111:
        case 112:
        case 114:
        case 115:
          unit.setAnimation(135);
          break;

        default:
          break;
      }
    }

    clearNeighborLinks();
  }

  /**
   * Same as detachFromNeighbors, but without the handover.
   */
  private void clearNeighborLinks()
  {
    if (prevUnit != null && prevUnit.isActive())
    {
      prevUnit.ai.nextUnit = null;
    }

    if (nextUnit != null && nextUnit.isActive())
    {
      nextUnit.ai.prevUnit = null;
    }

    clearTargets();
  }

  private void clearTargets()
  {
    nextUnit = null;

    prevUnit = null;
  }

  /**
   * Called by updateFrame in state 6 when not nudging, and by updateHitTimer when the count runs
   * out.
   */
  private void resetWaiting()
  {
    waiting = false;

    hitTicks = 0;
  }

  private void resetRetreat()
  {
    retreating = false;

    retreatTicks = 0;
  }

  private void applyExcessDamage(int current, int level) throws Exception
  {
    // armor absorbs part of the hit.

    int excess = Math.max(0, level - unit.getArmor());

    // Example: level 10 against armor 4 removes 6, and armor at or above level removes nothing.
    // Unlike applyDamage, there is no mode or scene check and no reaction animation.
    unit.health = Math.max(unit.health - excess, 0);

    if (unit.health <= 0)
    {
      handleDepleted(current);
    }
  }

  /**
   * beforeUpdate runs first. Then states 3, 4, 5 and 7 re-target to the nearest enemy and distance
   * is refreshed. The state branch acts next, and the block for states 1, 2, 4 and 8 below tests
   * the state as that branch left it.
   */
  public void updateFrame() throws Exception
  {
    beforeUpdate();

    // previous lets state 4 keep chasing the same enemy even once it is outside engageDistance.
    Actor previous = target;

    if (state == 4 || state == 5 || state == 3 || state == 7)
    {
      target = map.findNearestEnemy(unit);
    }

    if (target != null)
    {
      distance = GeometryUtil.euclideanDistance(target.posX >> 16, target.posZ >> 16, unit.posX >> 16, unit.posZ >> 16);
    }

    if (state == 4)
    {
      // The chase needs a grounded, unlocked unit and an unfinished target that is unchanged or
      // within engageDistance.
      if (target != null && !unit.isLocked() && !target.isFinished() && unit.isGrounded()
          && (state == 4 && previous == target || isInRange(distance)))
      {
        navigateToTarget();
      }
    }
    else if (state == 6)
    {
      // Linked units keep their side facing in step. The hit timer counts only while nudging and
      // is cleared otherwise.
      syncNeighborOrientation();

      if (unit.isNudging())
      {
        updateHitTimer();
      }
      else
      {
        resetWaiting();
      }
    }
    else if (state != 5 && state != 3)
    {
      // State 7 plays the directional shot code while a mode-1 unit is shooting. State 8 first
      // faces the aim point, then does the same toward it.
      if (state == 7)
      {
        if (unit.mode == 1 && unit.isActive() && target != null && unit.isShooting())
        {
          int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ));

          unit.playAnimation(angleToShotAnimation(angle), false);
        }

        updateFacing();
      }
      else if (state == 8)
      {
        updateFacing();

        if (unit.isShooting())
        {
          int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, unit.aimX, unit.aimY));

          unit.playAnimation(angleToShotAnimation(angle), false);
        }
      }
    }
    else if (unit.isActive())
    {
      // Reached only in states 3 and 5, and only while active.
      decideAction();

      unit.updateState();

      updateFacing();
    }

    // For states 1, 2, 4 and 8 when free to act: reset to the idle animation (except in state 8),
    // scan for enemies to defend against (except in mode 2), look for a line to join, update the
    // unit, and adjust facing toward pursuit while engaged.
    if ((state == 1 || state == 4 || state == 2 || state == 8) && !unit.isLocked() && unit.isActive())
    {
      if (state != 8)
      {
        unit.setAnimation(unit.getIdleAnim());

        if (unit.mode != 2)
        {
          scanForEnemy();
        }
      }

      if (!unit.dead)
      {
        tryIntercept();
      }

      unit.updateState();

      if (unit.engaged && pursuit != null)
      {
        updateVerticalFacing();

        updateFacing();
      }
    }

    // Aim charge updates for mode 2 in every state. Lingering damage applies on every frame the
    // unit regenerates.
    if (unit.mode == 2)
    {
      updateAimCharge();
    }

    if (unit.isRegenerating())
    {
      applyLingeringDamage();
    }

    // The retreat timer advances only while standing and is cleared on every other frame.
    if (unit.isStanding())
    {
      updateRetreatTimer();

      return;
    }

    resetRetreat();
  }

  /**
   * In state 8 the unit faces the side of the aim point. Otherwise it faces the target's side, but
   * only in the listed stances, and keeps its facing when target is null. Example: posX 100.0 with
   * the target at 60.0 gives facing 2.
   */
  private void updateFacing() throws Exception
  {
    if (state == 8)
    {
      unit.facing = unit.aimX >= unit.posX ? 3 : 2;

      return;
    }

    if (target != null
        && (unit.isAlert() || unit.isShooting() || unit.isShooting() || unit.isDrawingOrSheathing() || unit.isStanding()))
    {
      unit.facing = unit.posX > target.posX ? 2 : 3;
    }
  }

  /**
   * sideFacing 1 goes with +y and animation 22, sideFacing 2 with −y and 19. Each animation plays
   * only when the side changes. The velocity threshold is halfCellHeight / 4. While standing, a
   * vertical gap to pursuit above turnTolerance (halfCellHeight / 3) decides instead. pursuit must
   * be non-null, which the caller checks.
   */
  private void updateVerticalFacing() throws Exception
  {
    // moving.

    if (Math.abs(unit.speedZ) > map.halfCellHeight / 4)
    {
      if (unit.speedZ > 0)
      {
        if (unit.sideFacing != 1)
        {
          unit.setAnimation(22);
        }

        unit.sideFacing = 1;
      }
      else if (unit.speedZ < 0)
      {
        if (unit.sideFacing != 2)
        {
          unit.setAnimation(19);
        }

        unit.sideFacing = 2;
      }
    }

    // standing.

    if (unit.isStanding() && Math.abs(pursuit.posZ - unit.posZ) > turnTolerance)
    {
      if (unit.posZ < pursuit.posZ)
      {
        if (unit.sideFacing != 1)
        {
          unit.sideFacing = 1;

          unit.setAnimation(22);
        }

        return;
      }

      if (unit.posZ > pursuit.posZ && unit.sideFacing != 2)
      {
        unit.sideFacing = 2;

        unit.setAnimation(19);
      }
    }
  }

  /**
   * updateFrame calls this in state 6. A standing-ready unit left with no links hands over to its
   * target and stops here. Mode 2 units do nothing more. Others match side facing with a linked
   * unit, checking prevUnit first and nextUnit only when there is no prevUnit, and play 19 for the
   * player or 22 otherwise.
   */
  private void syncNeighborOrientation() throws Exception
  {
    if (prevUnit == null && nextUnit == null && unit.isStandingReady())
    {
      handoverTo(target);

      return;
    }

    if (unit.mode != 2)
    {
      if (unit.isStandingReady())
      {
        if (prevUnit != null)
        {
          if (prevUnit.isStandingReady()
              && (prevUnit.ai.prevUnit == null || prevUnit.ai.prevUnit.isStandingReady())
              && prevUnit.sideFacing != unit.sideFacing)
          {
            if (unit.isPlayer())
            {
              unit.setAnimation(19);
            }
            else
            {
              unit.setAnimation(22);
            }
          }
        }
        else if (nextUnit != null && nextUnit.isStandingReady()
            && (nextUnit.ai.nextUnit == null || nextUnit.ai.nextUnit.isStandingReady())
            && nextUnit.sideFacing != unit.sideFacing)
        {
          if (unit.isPlayer())
          {
            unit.setAnimation(19);
          }
          else
          {
            unit.setAnimation(22);
          }
        }

        chooseMessage();
      }

      // A stunned unit recovers when a linked neighbor is engaged toward it at frame 3: prevUnit
      // facing 3, or nextUnit facing 2. Both cases can trigger in one frame, each calling
      // reactToAlly.
      if (unit.stunned && unit.isStandingReady())
      {
        if (prevUnit != null && prevUnit.isEngaged() && prevUnit.facing == 3 && prevUnit.frameOffset == 3)
        {
          reactToAlly(prevUnit);

          unit.stunned = false;
        }

        if (nextUnit != null && nextUnit.isEngaged() && nextUnit.facing == 2 && nextUnit.frameOffset == 3)
        {
          reactToAlly(nextUnit);

          unit.stunned = false;

          return;
        }
      }
      else if (unit.isStandingReady())
      {
        chooseMessage();
      }
    }
  }

  /**
   * Walks toward a free slot beside target, and stops the unit when findFreeSlot finds none.
   */
  private void navigateToTarget() throws Exception
  {
    int sourceX = map.cellX(unit.posX);

    // The row is taken from doubled z, and the end row below doubles target.posZ the same way.
    int sourceY = map.cellY(unit.posZ * 2);

    int slotX;

    if ((slotX = findFreeSlot()) != -1)
    {
      int endX = map.cellX(slotX);

      int endRow = map.cellY(target.posZ * 2);

      // In the same cell, when both ends pass the terrain test, the unit steps while either axis
      // is at least the stop distance away, and otherwise snaps onto the slot. Both the snap and a
      // terrain failure end in stopMoving.
      if (sourceX == endX && sourceY == endRow)
      {
        // same cell: walk straight to the slot.

        if (!map.isBlockedByTerrain(unit.posX, unit.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
            && !map.isBlockedByTerrain(slotX, target.posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
        {
          if (Math.abs(unit.posX - slotX) >= unit.getStopDistance()
              || Math.abs(unit.posZ - target.posZ) >= unit.getStopDistance())
          {
            int[] direction = GeometryUtil.unitVector(unit.posX, unit.posZ, slotX, target.posZ);

            unit.startMove(direction[0], direction[1]);

            return;
          }

          unit.posX = slotX;

          unit.posZ = target.posZ;
        }

        unit.stopMoving();
      }
      else
      {
        int[] path;

        // No path stops the unit. Otherwise only the first path entry is used.
        if ((path = Pathfinder.findPath(map, unit, sourceX, sourceY, endX, endRow)) == null)
        {
          unit.stopMoving();

          return;
        }

        // a and b are the offsets added to a cell's origin to reach the waypoint.
        int a = map.halfCellWidth;

        int b = map.halfCellHeight / 2;

        // The waypoint is the next cell's origin plus these offsets, or the exact slot x and
        // target z once the path reaches the end column or row. Example: path[0] 3 gives 3 *
        // cellWidth + halfCellWidth.
        int wayX = path[0] == endX ? slotX : path[0] * map.cellWidth + a;

        int wayY = path[1] == endRow ? target.posZ : path[1] * map.cellHeight / 2 + b;

        int[] direction = GeometryUtil.unitVector(unit.posX, unit.posZ, wayX, wayY);

        // The move starts only if the point one stop distance ahead passes the terrain test.
        // Otherwise no new move is issued this frame.
        if (!map.isBlockedByTerrain(unit.projectX(direction[0], unit.getStopDistance()),
            unit.projectY(direction[1], unit.getStopDistance()),
            unit.bodyWidth, unit.bodyDepth, unit.bodyHeight))
        {
          unit.startMove(direction[0], direction[1]);
        }
      }

      return;
    }

    unit.stopMoving();
  }

  /**
   * Looks for an open point at bodySize around the unit and starts walking to the first one found.
   * target must be non-null.
   */
  public final void orbitTarget() throws Exception
  {
    int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(target.posX, target.posZ, unit.posX, unit.posZ));

    int check = 0;

    // look for a free spot around the unit.

    do
    {
      int step;

      // check / 2 is integer division, so each angle is tried twice before stepping 10 degrees.
      // Checks 0 and 1 use +0, 4 and 5 use +20, and 35 uses +170. Only the half-turn starting from
      // the direction away from the target is covered.
      targetX = GeometryUtil.polarX(step = GeometryUtil.normalizeDegrees(angle + 10 * (check / 2) * 1), unit.posX, unit.bodySize);

      targetY = GeometryUtil.polarY(step, unit.posZ, unit.bodySize);

      if (!map.isBlockedByTerrain(targetX, targetY, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight)
          && map.findOverlappingActor(unit, targetX, targetY, 131072, cellHeight) == null)
      {
        int[] direction = GeometryUtil.unitVector(unit.posX, unit.posZ, targetX, targetY);

        unit.startMove(direction[0], direction[1]);

        return;
      }
    }
    while (++check < 36);
  }

  /**
   * Chooses by distance while unlocked and not in state 6. Below midRange it orbits in state 5.
   * Below outerRange it stops and turns in state 7. Below attackRange it navigates. Otherwise it
   * stops and falls to state 3, which through standBy also clears target and links. With no target
   * it only re-targets for the next frame.
   */
  private void decideAction() throws Exception
  {
    if (target != null)
    {
      if (!unit.isLocked() && state != 6)
      {
        // Resets to the idle animation when no path is set or no movement is pending.
        if (!unit.hasPath() || unit.pendingDx == 0 && unit.pendingDz == 0)
        {
          unit.setAnimation(unit.getIdleAnim());
        }

        if (isWithinMidRange(distance))
        {
          setState(5);

          orbitTarget();

          return;
        }

        if (isOuterDistance(distance))
        {
          setState(7);

          unit.stopMoving();

          turnToTarget();

          return;
        }

        if (isAttackDistance(distance))
        {
          navigateToTarget();

          return;
        }

        unit.stopMoving();

        setState(3);

        return;
      }
    }
    else
    {
      target = map.findNearestEnemy(unit);
    }
  }

  /**
   * Runs only while linked to the player. idle starts when the unit's frame reaches the release
   * frame of its current code, and idleTicks counts only while idle. The timer resets after
   * maxIdleTicks, or at once when the player is stunned.
   */
  public final void updateIdleTimer() throws Exception
  {
    if (prevUnit == game.player || nextUnit == game.player)
    {
      if (!idle && unit.frameOffset == StoryData.getBonusLevel(unit.actionCode))
      {
        idle = true;

        // The tick limit is looked up by move mode, so getMoveMode must be a valid index into
        // groupSizes.
        maxIdleTicks = StoryData.groupSizes[unit.getMoveMode()];
      }

      if (game.player.stunned || idle && ++idleTicks > maxIdleTicks)
      {
        resetIdleTimer();
      }
    }
  }

  /**
   * waiting starts at frame 1 and ends after defaultCounts[moveMode] further calls. updateFrame calls
   * this only in state 6 while nudging and resets it otherwise.
   */
  public final void updateHitTimer() throws Exception
  {
    if (!waiting && unit.frameOffset == 1)
    {
      waiting = true;

      maxHitTicks = StoryData.defaultCounts[unit.getMoveMode()];
    }

    if (waiting && ++hitTicks > maxHitTicks)
    {
      resetWaiting();
    }
  }

  /**
   * Runs on each frame the unit stands. retreating starts when the current code and frame are in
   * the scene group, and ends after maxRetreatTicks further calls. Frames in the alt group also
   * roll an emote: 0 when the roll is below 5, otherwise a random entry of the code's alt group.
   */
  public final void updateRetreatTimer() throws Exception
  {
    if (!retreating && StoryData.isInSceneGroup(unit.actionCode, unit.frameOffset))
    {
      retreating = true;

      // 15 shifted by Timing.randomRange(-5, 10); a roll of -5 gives 10 ticks.
      maxRetreatTicks = 15 + Timing.randomRange(-5, 10);
    }

    if (retreating && ++retreatTicks > maxRetreatTicks)
    {
      resetRetreat();
    }

    if (StoryData.isInAltGroup(unit.actionCode, unit.frameOffset))
    {
      if (Timing.randomRange(0, 10) < 5)
      {
        unit.playEmote(0);

        return;
      }

      int[] emotions = StoryData.getAltGroup(unit.actionCode);

      unit.playEmote(emotions[Timing.randomRange(0, emotions.length - 1)]);
    }
  }

  /**
   * Moves aimCharge by a tenth of map.cellDepth per frame: up while aiming until it reaches cellDepth,
   * down otherwise until it is set to 0. With cellDepth 100 that is 10 frames from empty to full.
   */
  private void updateAimCharge()
  {
    int full = map.cellDepth;

    if (unit.isAiming())
    {
      if (unit.aimCharge < full)
      {
        unit.aimCharge += full / 10;

        return;
      }
    }
    else
    {
      if (unit.aimCharge > 0)
      {
        unit.aimCharge -= full / 10;

        return;
      }

      unit.aimCharge = 0;
    }
  }

  /**
   * Handles the unit's current action code. Attack codes hit the unit returned by
   * getAdjacentOnSide, follow-up codes chain to the next code, and death codes call die and drop
   * the item. Once the animation is at its end, the block after the switch picks what plays next.
   * Any Exception is caught and printed, so a failing handler keeps whatever it had already
   * changed and the caller sees no error.
   */
  public final void processEvent() throws Exception
  {
    try
    {
      Actor actor = getAdjacentOnSide();

      switch (unit.actionCode)
      {
        // No break follows, so 139 continues into the 12/93/94 case and chooseMessage runs twice.
        case 139:
          unit.movementMode = 0;

          chooseMessage();

        case 12:
        case 93:
        case 94:
          chooseMessage();

          break;

        // Pattern for melee codes 25 to 53. With no adjacent unit, the attacker plays 28. A
        // guarding unit takes armor-reduced damage under this code, and the attacker plays code +
        // 2. A unit that is neither stunned nor disabled takes full damage under code + 1, the
        // attacker's new animation. Otherwise the attacker plays code + 3. Codes 33 to 53 also set
        // the hit unit's facing on a full hit.
        case 25:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(25, unit.getPower());
            unit.setAnimation(27);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(26);
            actor.ai.applyDamage(26, unit.getPower());
            break;
          }

          unit.setAnimation(28);
          break;

        // Follow-ups 28, 32, 36, 40, 44, 48, 52 and 56 each chain to one code between 95 and 102.
        // Only 95 and 96 then act here, by swapping links.
        case 28:
          unit.setAnimation(95);
          break;

        case 29:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(29, unit.getPower());
            unit.setAnimation(31);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(30);
            actor.ai.applyDamage(30, unit.getPower());
            break;
          }

          unit.setAnimation(32);
          break;

        case 32:
          unit.setAnimation(96);
          break;

        case 33:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(33, unit.getPower());
            unit.setAnimation(35);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(34);
            actor.facing = unit.computeFacing();
            actor.ai.applyDamage(34, unit.getPower());
            break;
          }

          unit.setAnimation(36);
          break;

        case 36:
          unit.setAnimation(97);
          break;

        case 37:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(37, unit.getPower());
            unit.setAnimation(39);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(38);
            actor.facing = unit.computeFacing();
            actor.ai.applyDamage(38, unit.getPower());
            break;
          }

          unit.setAnimation(40);
          break;

        case 40:
          unit.setAnimation(99);
          break;

        case 41:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(41, unit.getPower());
            unit.setAnimation(43);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(42);
            actor.facing = unit.computeFacing();
            actor.ai.applyDamage(42, unit.getPower());
            break;
          }

          unit.setAnimation(44);
          break;

        case 44:
          unit.setAnimation(98);
          break;

        case 45:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(45, unit.getPower());
            unit.setAnimation(47);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(46);
            actor.facing = unit.computeFacing();
            actor.ai.applyDamage(46, unit.getPower());
            break;
          }

          unit.setAnimation(48);
          break;

        case 48:
          unit.setAnimation(101);
          break;

        case 49:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(49, unit.getPower());
            unit.setAnimation(51);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(50);
            actor.facing = unit.computeFacing();
            actor.ai.applyDamage(50, unit.getPower());
            break;
          }

          unit.setAnimation(52);
          break;

        case 52:
          unit.setAnimation(100);
          break;

        case 53:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          if (actor.isGuarding())
          {
            actor.ai.applyExcessDamage(53, unit.getPower());
            unit.setAnimation(55);
            break;
          }

          if (!actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(54);
            actor.facing = unit.computeFacing();
            actor.ai.applyDamage(54, unit.getPower());
            break;
          }

          unit.setAnimation(56);
          break;

        case 56:
          unit.setAnimation(102);
          break;

        case 69:
        case 70:
          // release both neighbors from the line.

          if (prevUnit != null)
          {
            // Each neighbor clears its own links, picks a stance and hands over to this unit, and
            // only then does this unit clear its links.
            prevUnit.ai.clearTargets();
            prevUnit.ai.chooseMessage();
            prevUnit.ai.handoverTo(unit);
          }

          if (nextUnit != null)
          {
            nextUnit.ai.clearTargets();
            nextUnit.ai.chooseMessage();
            nextUnit.ai.handoverTo(unit);
          }

          clearTargets();

          unit.facing = unit.computeFacing();

          break;

        // Death codes 85, 86, 135 and 140 play their follow-up, call die and then drop the unit's
        // item; dropItemId 255 means none. Positions go out in whole units, so the 16.16 cell
        // offsets are shifted by 16 as well.
        case 85:
          unit.setAnimation(87);

          unit.die();

          if (unit.dropItemId != 255)
          {
            // The drop point is the whole-unit x and z, each minus a third of a cell. The last
            // argument is 2 or 0 at random. Codes 86, 135, 140 and 1002 drop at unchanged x and at
            // z plus a quarter of the cell height instead.
            game.addItemSpawn(unit.dropItemId,
                (unit.posX >> 16) - (map.cellWidth / 3 >> 16),
                (unit.posZ >> 16) - (map.cellHeight / 3 >> 16),
                Timing.randomRange(0, 1) == 0 ? 2 : 0);
          }

          break;

        case 86:
          unit.setAnimation(88);

          unit.die();

          if (unit.dropItemId != 255)
          {
            game.addItemSpawn(unit.dropItemId, unit.posX >> 16, (unit.posZ >> 16) + (map.cellHeight / 4 >> 16),
                Timing.randomRange(0, 1) == 0 ? 2 : 0);
          }

          break;

        case 95:
        case 96:
          unit.facing = unit.computeFacing();

          swapNeighbors();

          break;

        // 111 hits the adjacent unit only when it is active, with no guard or stun check.
        case 111:
          unit.setAnimation(112);

          if (actor != null && actor.isActive())
          {
            actor.ai.applyDamage(112, unit.getPower());
          }

          break;

        // 114 damages any adjacent unit, with no guard, stun or activity check.
        case 114:
          if (actor == null)
          {
            unit.setAnimation(28);
            break;
          }

          unit.setAnimation(115);

          actor.facing = unit.computeFacing();

          actor.ai.applyDamage(115, unit.getPower());

          break;

        // Directional turn codes. With a target, they switch to its shot code. Without one, state
        // 7 targets pursuit through setTarget (state 5), and state 8 plays the shot code toward
        // the aim point.
        case 117:
        case 118:
        case 119:
          if (target != null)
          {
            int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ));

            unit.playAnimation(angleToShotAnimation(angle), false);

            break;
          }

          if (state == 7)
          {
            setTarget(pursuit);

            break;
          }

          if (state == 8)
          {
            int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, unit.aimX, unit.aimY));

            unit.playAnimation(angleToShotAnimation(angle), false);
          }

          break;

        // On shot follow-ups, and on a shot that ended without its arrow, state 7 re-targets the
        // same target in state 5, and state 8 re-aims without forcing an aim straight ahead.
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
          if (state == 7)
          {
            setTarget(target);

            break;
          }

          if (state == 8)
          {
            aim(false);
          }

          break;

        case 135:
          unit.setAnimation(136);

          unit.die();

          if (unit.dropItemId != 255)
          {
            game.addItemSpawn(unit.dropItemId, unit.posX >> 16, (unit.posZ >> 16) + (map.cellHeight / 4 >> 16),
                Timing.randomRange(0, 1) == 0 ? 2 : 0);
          }

          break;

        case 140:
          unit.setAnimation(141);

          unit.die();

          if (unit.dropItemId != 255)
          {
            game.addItemSpawn(unit.dropItemId, unit.posX >> 16, (unit.posZ >> 16) + (map.cellHeight / 4 >> 16),
                Timing.randomRange(0, 1) == 0 ? 2 : 0);
          }

          break;

        // Mode-2 hit reaction. A survivor is repositioned around the nearest enemy, plays 1003 and
        // leaves the line. At 0 health the unit plays 1008, whose event later calls die, and drops
        // its item right away.
        case 1002:
          if (unit.health > 0)
          {
            holdPosition();

            unit.setAnimation(1003);

            detachFromNeighbors();

            break;
          }

          unit.playAnimation(1008, false);

          if (unit.dropItemId != 255)
          {
            game.addItemSpawn(unit.dropItemId, unit.posX >> 16, (unit.posZ >> 16) + (map.cellHeight / 4 >> 16),
                Timing.randomRange(0, 1) == 0 ? 2 : 0);
          }

          break;

        case 1003:
        case 1015:
        case 1019:
          chooseMessage();

          break;

        // Like fireAt, this measures the distance on whole units. It then chains
        // to 1005, whose event calls setTarget again on the same target.
        case 1004:
          if (target != null)
          {
            int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ));

            int dist = GeometryUtil.euclideanDistance(unit.posX >> 16, unit.posZ >> 16, target.posX >> 16, target.posZ >> 16);

            int speed = map.cellWidth / 6;

            game.projectiles.spawn(game.map, unit, game.renderer, 2, angle, speed, dist, unit.posX, 0, unit.posZ, false);
          }

          unit.setAnimation(1005);

          break;

        case 1005:
        case 1007:
          chooseMessage();

          setTarget(target);

          break;

        case 1006:
          if (target != null)
          {
            int angle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(unit.posX, unit.posZ, target.posX, target.posZ));

            int dist = GeometryUtil.euclideanDistance(unit.posX >> 16, unit.posZ >> 16, target.posX >> 16, target.posZ >> 16);

            int speed = map.cellWidth / 6;

            game.projectiles.spawn(game.map, unit, game.renderer, 2, angle, speed, dist, unit.posX, 0, unit.posZ, false);
          }

          unit.setAnimation(1007);

          break;

        case 1008:
          unit.die();

          break;

        // 1014 and 1018 skip the guard check. A hit plays 1015 or 1019 and damages the adjacent
        // unit; a miss chains 1016 then 1017, or 1020 then 1021.
        case 1014:
          if (actor != null && !actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(1015);
            actor.ai.applyDamage(1015, unit.getPower());
            break;
          }

          unit.setAnimation(1016);
          break;

        case 1016:
          unit.setAnimation(1017);
          break;

        case 1017:
          unit.facing = unit.computeFacing();

          swapNeighbors();

          chooseMessage();

          break;

        case 1018:
          if (actor != null && !actor.isStunned() && !actor.isDisabled())
          {
            unit.setAnimation(1019);
            actor.ai.applyDamage(1019, unit.getPower());
            break;
          }

          unit.setAnimation(1020);
          break;

        case 1020:
          unit.setAnimation(1021);
          break;

        case 1021:
          chooseMessage();
          break;

        default:
          break;
      }

      // Everything below runs only once the animation has reached its end.
      if (!unit.atEnd)
      {
        return;
      }

      // the animation finished: pick the next one.

      if (!unit.isGuarding() && !unit.isStunned() && !unit.isDodging() && !unit.isCasting()
          && !unit.isSprinting() && !unit.isRegenerating() && !unit.isKnockedBack() && !unit.isFinishing())
      {
        // A ready unit returns to idle. After a shot, state 8 keeps firing. A moving unit
        // re-chooses its stance. An enabled unit idles, except in state 6 where it chooses a
        // stance. Disabled units and those stepping aside take the last branch.
        if (unit.isReady())
        {
          unit.setAnimation(unit.getIdleAnim());
        }
        else if (unit.isAfterShot())
        {
          // A unit after a shot in state 8 keeps firing toward the aim point instead of idling.
          if (state != 8)
          {
            unit.lastFacing = unit.facing;

            unit.setAnimation(unit.getIdleAnim());
          }
          else
          {
            fireAtTarget();
          }
        }
        else if (unit.isMoving())
        {
          chooseMessage();
        }
        else if (!unit.isDisabled() && !unit.isSteppingAside())
        {
          if (!unit.isEnabled())
          {
            return;
          }

          if (state != 6)
          {
            unit.setAnimation(unit.getIdleAnim());

            return;
          }

          chooseMessage();
        }
        else
        {
          // A disabled unit or one stepping aside leaves the line and returns to its idle animation.
          unit.movementMode = 0;

          detachFromNeighbors();

          unit.setAnimation(unit.getIdleAnim());

          unit.facing = unit.computeFacing();
        }
      }
      else
      {
        // A unit in one of the special animations keeps its stance. sideFacing is refreshed unless
        // the animation is one of those listed, and then the stance is re-chosen.
        if (!unit.isTaunting() && !unit.isReloading() && !unit.isRecovering() && !unit.isStaggered()
            && !unit.isReadyToDodge() && !unit.isShielded() && !unit.isFinishing())
        {
          unit.sideFacing = unit.getSideFacing();
        }

        chooseMessage();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * On allowed frames of the current code, repeats the last scaled damage from applyDamage.
   * Reaching 0 is handled as hit code 42, which in modes 0 and 1 always gives death animation 135.
   */
  private void applyLingeringDamage() throws Exception
  {
    if (StoryData.isAllowedAction(unit.actionCode, unit.frameOffset))
    {
      unit.health = Math.max(unit.health - damage, 0);

      if (unit.health <= 0)
      {
        handleDepleted(42);
      }
    }
  }

  /**
   * Hook run at the start of every updateFrame, before re-targeting.
   */
  public abstract void beforeUpdate() throws Exception;

  /**
   * Called after this unit's own links have been dropped. The argument is the target, this unit or
   * null, depending on the caller.
   */
  public abstract void handoverTo(Actor a) throws Exception;
}
