package unnamed;

/**
 * Per-tick and input behaviour for the player-controlled actor.
 */
public final class ActorBehavior2 extends ActorBehavior {
  // Fields.
  private int lastTimeA;
  private int lastTimeB;
  private int lastTimeC;
  private int lastTimeD;
  public PlayerState player;

  /**
   * Creates a new `ActorBehavior2` for the supplied game and player.
   */
  public ActorBehavior2(Game2 game, PlayerState player) {
    super(game, player);
    this.player = player;
    resetCounters();
  }

  /**
   * Clears the last-press times used for double-tap detection. Called from the
   * constructor.
   */
  private void resetCounters() {
    lastTimeA = 0;
    lastTimeB = 0;
    lastTimeC = 0;
    lastTimeD = 0;
  }

  /**
   * Runs once per tick. In state 1 the turret on the actor's cell is picked up
   * or swapped; in state 6 the movement flags follow the hold inputs; in state 8
   * the actor settles once it has come to rest.
   */
  @Override
  public final void process() throws Exception {
    if (state == 1) {

      // 255 means no turret stands on the actor's cell; any other value indexes world.turrets.
      int tileIndex = world.findTurretAt((GridEntity) actor, world.cellWidth);
      if (tileIndex == 255) {

        // No turret on this cell.
        if (actor.isAnimating()) {

          // Moves the actor onto the anchor's column, one row above it.
          actor.posX = anchor.posX;
          // Positions are 16.16 fixed point, so 65536 is one whole unit.
          actor.posZ = anchor.posZ - 65536;
          actor.movementMode = 1;
          actor.playAnim(139);
          actor.pendingStep = false;
          actor.direction = 1;

          anchor.playAnim(140);
          anchor.idleTimer = 0;
        } else {
          clearSelection();
        }
      } else {

        Creature turret = world.turrets[tileIndex];

        int id = world.turrets[tileIndex].getType();

        // Items with a slot (0, 1 or 2) go into the actor's equipment slots.
        int tier = StoryData.getDifficultyTier(id);
        // -1 marks an item without a slot, which skips the switch and is used up below.
        if (tier != -1) {
          switch (tier) {

            case 0:
              // Empty slot A (255) takes the item directly.
              if (actor.slotA == 255) {

                // Remove the collected turret from the field before assigning it.
                world.removeTurret(tileIndex);
                game.world.isAirborne(tileIndex);

                actor.slotA = id;
                stepOffset();
                actor.snapTo(turret.spawnX,turret.spawnY,turret.spawnZ);
                return;
              }

              // Slot A is taken: let the placer decide on a swap, with input
              // disabled meanwhile.
              game.input.inputEnabled = false;
              game.placer.tryPlace(player.slotA, id, turret.spawnX, turret.spawnY, turret.spawnZ);
              game.input.inputEnabled = true;
              // Any other value means the swap was refused: slot and turret stay as they were, and
              // the return after the switch ends the tick.
              if (game.placer.placed == 1) {

                // The spawn position is read before setupTurret hands this tile index to the
                // previously held item.
                int spawnX = turret.spawnX;
                int spawnY = turret.spawnY;
                int spawnZ = turret.spawnZ;
                // The item held in slot A goes back onto the field in the picked-up turret's
                // place.
                world.setupTurret(tileIndex,actor.slotA);

                // Assigned only after setupTurret, which must still receive the old slot A value.
                actor.slotA = id;
                actor.snapTo(spawnX,spawnY,spawnZ);
                stepOffset();

                // Shows the message for the item just gained.
                game.showEvent(1, StoryData.offsetToSceneId(id));
                return;
              }
              break;

            case 1:
              // Empty slot B (255) takes the item directly.
              if (actor.slotB == 255) {

                // Remove the collected turret from the field before assigning it.
                world.removeTurret(tileIndex);
                game.world.isAirborne(tileIndex);

                actor.slotB = id;
                stepOffset();

                // Shows the message for the item just gained.
                game.showEvent(1, StoryData.offsetToSceneId(id));
                actor.snapToAlt(turret.spawnX,turret.spawnY,turret.spawnZ);
                return;
              }

              // Slot B is taken: let the placer decide on a swap, with input
              // disabled meanwhile.
              game.input.inputEnabled = false;
              game.placer.tryPlace(player.slotB, id, turret.spawnX, turret.spawnY, turret.spawnZ);
              game.input.inputEnabled = true;
              if (game.placer.placed == 1) {

                int spawnX = turret.spawnX;
                int spawnY = turret.spawnY;
                int spawnZ = turret.spawnZ;
                // Same order as slot A: the old slot B value is passed on before it is
                // overwritten.
                world.setupTurretUpgrade(tileIndex,actor.slotB);

                actor.slotB = id;
                actor.snapToAlt(spawnX,spawnY,spawnZ);
                stepOffset();

                // Shows the message for the item just gained.
                game.showEvent(1, StoryData.offsetToSceneId(id));
                return;
              }
              break;

            case 2:
              // Empty slot C (255) takes the item directly.
              if (actor.slotC == 255) {

                // Remove the collected turret from the field before assigning it.
                world.removeTurret(tileIndex);
                game.world.isAirborne(tileIndex);

                actor.slotC = id;
                stepOffset();

                // Shows the message for the item just gained.
                game.showEvent(1, StoryData.offsetToSceneId(id));
                return;
              }

              // Slot C is taken: let the placer decide on a swap, with input
              // disabled meanwhile.
              game.input.inputEnabled = false;
              game.placer.tryPlace(player.slotC, id);
              game.input.inputEnabled = true;
              if (game.placer.placed == 1) {

                // Slot C has no spawn position, so the actor is not moved here.
                world.refreshTurret(tileIndex,actor.slotC);

                actor.slotC = id;
                stepOffset();

                // Shows the message for the item just gained.
                game.showEvent(1, StoryData.offsetToSceneId(id));
              }
              break;

            default:
              break;
          }
          // Slot items never reach the direct-use code below, whether swapped or not.
          return;
        }

        // Items without a slot are used up directly.
        world.removeTurret(tileIndex);
        game.world.isAirborne(tileIndex);
        // Item 24 adds 3 gold; the message shows only when gold was 0 before this pickup.
        if (id == 24) {

          // The first pickup also shows a message.
          if (player.gold == 0) {
            game.showMessage(null, Strings.format(2, 16));
          }
          player.gold += 3;
        } else if (id == 16) {
          // Item 16 adds 4 to its stat, every other item adds 1.
          player.addStat(id, 4);
        } else {
          player.addStat(id, 1);
        }
        if (id == 18) {
          game.showHint(43);
        } else if (id == 17) {
          game.showHint(42);
        } else if (id == 15) {
          game.showHint(44);
        } else if (id == 1) {
          game.showHint(45);
        } else if (id == 2) {
          game.showHint(46);
        } else if (id == 1) {
          game.showHint(45);
        } else if (id == 0) {
          game.showHint(47);
        } else {
          // Items with no hint of their own show their scene event instead.
          game.showEvent(1, StoryData.offsetToSceneId(id));
        }

        stepOffset();
      }
    } else if (state == 6) {
      // Movement is blocked only when grounded and an existing hold input is pressed; moveHeld is
      // set in both branches.
      if (!actor.isGrounded() || (holdA == null || !holdA.isPressed()) && (holdB == null || !holdB.isPressed())) {

        // Not grounded, or neither hold input is pressed.
        actor.moveBlocked = false;
        actor.moveHeld = true;
      } else {

        actor.moveBlocked = true;
        actor.moveHeld = true;
      }
    } else if (state == 8 && actor.isSettled()) {
      settle();
    }
  }

  // Overrides.
  /**
   * Resumes moving in the facing direction. Only acts in state 6.
   */
  @Override
  public final void onTap() throws Exception {
    if (state == 6) {
      startMove(actor.facingDir, true);
    }
  }

  /**
   * While the actor's sprite is in state 1, clears a pending step if one is
   * set, otherwise sets one unless this behaviour is in state 6.
   */
  @Override
  public final void toggleFlag() throws Exception {
    if (actor.sprite.state != 1) {
      return;
    }
    if (actor.pendingStep) {
      actor.pendingStep = false;
      return;
    }
    // In state 6 a pending step can be cleared but never set.
    if (state == 6) {
      return;
    }
    actor.pendingStep = true;
  }
  /**
   * In state 6 this releases the held movement; every other state ignores it.
   */
  @Override
  public final void onCancel() throws Exception {
    if (state == 1) {
      return;
    }
    if (state == 6) {
    	actor.moveHeld = false;
    }
  }

  /**
   * Handles the up direction; what it does depends on the state. A `rightKey`
   * of 0 enables double-tap detection; while scrolling it also enlarges the
   * scroll step.
   */
  @Override
  public final void scrollUp(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsed();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeC;
        // Because lastTimeC starts at 0, a press less than 250 ms after the timer's zero also
        // counts as a second tap.
        if (released < 250) {
          repeatUp();
        } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

          // Steps only once the previous animation has finished.
          actor.direction = 2;
          actor.moveUp();
        }
        // Stored on every press, even one that did nothing, so each press within 250 ms of the
        // previous one repeats.
        lastTimeC = now;
      } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

        actor.direction = 2;
        actor.moveUp();
      }
    } else if (state == 6) {

      faceDirection(0);
      actor.moveUp();
    } else if (state == 8) {

      // Scrolls the view, not further than scrollLimit from the actor.
      int scroll = actor.scrollV - (3932160 + (rightKey << 16));
      int limit = actor.posZ - scrollLimit;
      actor.scrollV = scroll > limit ? scroll : limit;
      ((ScrollingEntity) actor).dirty = false;
    }
  }

  /**
   * @see #scrollUp(int)
   */
  @Override
  public final void scrollDown(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsed();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeD;
        if (released < 250) {
          repeatDown();
        } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

          // Steps only once the previous animation has finished.
          actor.direction = 1;
          actor.moveDown();
        }
        lastTimeD = now;
      } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

        actor.direction = 1;
        actor.moveDown();
      }
    } else if (state == 6) {

      // Only moves while the actor is grounded.
      if (actor.isGrounded()) {
        faceDirection(1);
        actor.moveDown();
      }
    } else if (state == 8) {

      // Mirrors `scrollUp`.
      int scroll = actor.scrollV + (3932160 + (rightKey << 16));
      // scrollV never exceeds posZ + scrollLimit.
      int limit = actor.posZ + scrollLimit;
      actor.scrollV = scroll < limit ? scroll : limit;
      ((ScrollingEntity) actor).dirty = false;
    }
  }

  /**
   * @see #scrollUp(int)
   */
  @Override
  public final void scrollLeft(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsed();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeA;
        if (released < 250) {
          beginScroll(3);
        } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

          // Steps only once the previous animation has finished.
          actor.moveLeft();
        }
        lastTimeA = now;
      } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

        actor.moveLeft();
      }
    } else if (state == 6) {

      // In debug mode sideways moves start only once skipIntro is set.
      if (!Game2.debugMode || game.skipIntro) {
        startMove(2, false);
      }
    } else if (state == 8) {

      // Horizontal counterpart of the vertical scrolling.
      int scroll = actor.scrollH - (3932160 + (rightKey << 16));
      // scrollH never drops below posX - scrollLimit.
      int limit = actor.posX - scrollLimit;
      actor.scrollH = scroll > limit ? scroll : limit;
      ((ScrollingEntity) actor).dirty = false;
    }
  }

  /**
   * @see #scrollUp(int)
   */
  @Override
  public final void scrollRight(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsed();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeB;
        if (released < 250) {
          beginScroll(2);
        } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

          // Steps only once the previous animation has finished.
          actor.moveRight();
        }
        lastTimeB = now;
      } else if (!actor.isAnimating() || ((AnimatedSprite) actor).atEnd) {

        actor.moveRight();
      }
    } else if (state == 6) {

      // Mirrors `scrollLeft`.
      if (!Game2.debugMode || game.skipIntro) {
        startMove(3, false);
      }
    } else if (state == 8) {

      // Horizontal counterpart of the vertical scrolling.
      int scroll = actor.scrollH + (3932160 + (rightKey << 16));
      int limit = actor.posX + scrollLimit;
      actor.scrollH = scroll < limit ? scroll : limit;
      ((ScrollingEntity) actor).dirty = false;
    }
  }

  /**
   * Stops the actor.
   */
  @Override
  public final void onReset() throws Exception {
    actor.stop();
  }
}
