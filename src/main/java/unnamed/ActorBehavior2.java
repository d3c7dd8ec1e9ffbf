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
  public Inventory player;

  /**
   * Creates a new `ActorBehavior2` for the supplied game and player.
   */
  public ActorBehavior2(Game game, Inventory player) {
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
   * The attack key was pressed. In state 1 the item on the actor's cell is
   * picked up or swapped; in state 6 the guard and dodge flags follow the held
   * attack key; in state 8 the aiming ends once the actor has come to rest.
   */
  public final void process() throws Exception {
    if (state == 1) {

      // 255 means no item stands on the actor's cell; any other value indexes map.items.
      int tileIndex = map.findItemAt(player, map.cellWidth);
      if (tileIndex == 255) {

        // No item on this cell.
        if (player.isFinishing()) {

          // Moves the actor onto the pursued actor's column, one row above it.
          player.posX = pursuit.posX;
          // Positions are 16.16 fixed point, so 65536 is one whole unit.
          player.posZ = pursuit.posZ - 65536;
          player.movementMode = 1;
          player.setAnimation(139);
          player.passive = false;
          player.sideFacing = 1;

          pursuit.setAnimation(140);
          pursuit.ai.resetIdleTimer();
        } else {
          pursuit = null;
        }
      } else {

        Creature item = map.items[tileIndex];

        int id = map.items[tileIndex].getKind();

        // Items with a slot (0, 1 or 2) go into the actor's equipment slots.
        int tier = StoryData.getDifficultyTier(id);
        // -1 marks an item without a slot, which skips the switch and is used up below.
        if (tier != -1) {
          switch (tier) {

            case 0:
              // Empty slot A (255) takes the item directly.
              if (player.equipSlot0 == 255) {

                // Remove the collected item from the field before assigning it.
                map.removeItem(tileIndex);
                game.renderer.removeLabel(tileIndex);

                player.equipSlot0 = id;
                sendStateMessage();

                // Shows the message for the item just gained.
                game.showLabel(1, StoryData.offsetToSceneId(id));
                player.snapTo(item.bonusA,item.bonusB,item.bonusC);
                return;
              }

              // Slot A is taken: let the placer decide on a swap, with input
              // disabled meanwhile.
              game.statusBar.visible = false;
              game.inventory.openWithStats(player.equipSlot0, id, item.bonusA, item.bonusB, item.bonusC);
              game.statusBar.visible = true;
              // Any other value means the swap was refused: slot and item stay as they were, and
              // the return after the switch ends the tick.
              if (game.inventory.selectedAction == 1) {

                // The bonuses are read before setupItem hands this tile index to the
                // previously held item.
                int bonusA = item.bonusA;
                int bonusB = item.bonusB;
                int bonusC = item.bonusC;
                // The item held in slot A goes back onto the field in the picked-up item's
                // place.
                map.setupItem(tileIndex,player.equipSlot0);

                // Assigned only after setupItem, which must still receive the old slot A value.
                player.equipSlot0 = id;
                player.snapTo(bonusA,bonusB,bonusC);
                sendStateMessage();

                // Shows the message for the item just gained.
                game.showLabel(1, StoryData.offsetToSceneId(id));
                return;
              }
              break;

            case 1:
              // Empty slot B (255) takes the item directly.
              if (player.equipSlot1 == 255) {

                // Remove the collected item from the field before assigning it.
                map.removeItem(tileIndex);
                game.renderer.removeLabel(tileIndex);

                player.equipSlot1 = id;
                sendStateMessage();

                // Shows the message for the item just gained.
                game.showLabel(1, StoryData.offsetToSceneId(id));
                player.snapToAlt(item.bonusA,item.bonusB,item.bonusC);
                return;
              }

              // Slot B is taken: let the placer decide on a swap, with input
              // disabled meanwhile.
              game.statusBar.visible = false;
              game.inventory.openWithStats(player.equipSlot1, id, item.bonusA, item.bonusB, item.bonusC);
              game.statusBar.visible = true;
              if (game.inventory.selectedAction == 1) {

                int bonusA = item.bonusA;
                int bonusB = item.bonusB;
                int bonusC = item.bonusC;
                // Same order as slot A: the old slot B value is passed on before it is
                // overwritten.
                map.setupItemUpgrade(tileIndex,player.equipSlot1);

                player.equipSlot1 = id;
                player.snapToAlt(bonusA,bonusB,bonusC);
                sendStateMessage();

                // Shows the message for the item just gained.
                game.showLabel(1, StoryData.offsetToSceneId(id));
                return;
              }
              break;

            case 2:
              // Empty slot C (255) takes the item directly.
              if (player.equipSlot2 == 255) {

                // Remove the collected item from the field before assigning it.
                map.removeItem(tileIndex);
                game.renderer.removeLabel(tileIndex);

                player.equipSlot2 = id;
                sendStateMessage();

                // Shows the message for the item just gained.
                game.showLabel(1, StoryData.offsetToSceneId(id));
                return;
              }

              // Slot C is taken: let the placer decide on a swap, with input
              // disabled meanwhile.
              game.statusBar.visible = false;
              game.inventory.openItem(player.equipSlot2, id);
              game.statusBar.visible = true;
              if (game.inventory.selectedAction == 1) {

                // Slot C keeps no bonuses here; Inventory reads its transitionTable row.
                map.refreshItem(tileIndex,player.equipSlot2);

                player.equipSlot2 = id;
                sendStateMessage();

                // Shows the message for the item just gained.
                game.showLabel(1, StoryData.offsetToSceneId(id));
              }
              break;

            default:
              break;
          }
          // Slot items never reach the direct-use code below, whether swapped or not.
          return;
        }

        // Items without a slot are used up directly.
        map.removeItem(tileIndex);
        game.renderer.removeLabel(tileIndex);
        // Item 24 adds 3 gold; the message shows only when gold was 0 before this pickup.
        if (id == 24) {

          // The first pickup also shows a message.
          if (player.gold == 0) {
            game.showText(null, Strings.getString(2, 16));
          }
          player.gold += 3;
        } else if (id == 16) {
          // Item 16 adds 4 to its stat, every other item adds 1.
          player.addCount(id, 4);
        } else {
          player.addCount(id, 1);
        }
        if (id == 18) {
          game.showText(null, Strings.getString(2, 43));
        } else if (id == 17) {
          game.showText(null, Strings.getString(2, 42));
        } else if (id == 15) {
          game.showText(null, Strings.getString(2, 44));
        } else if (id == 1) {
          game.showText(null, Strings.getString(2, 45));
        } else if (id == 2) {
          game.showText(null, Strings.getString(2, 46));
        } else if (id == 1) {
          game.showText(null, Strings.getString(2, 45));
        } else if (id == 0) {
          game.showText(null, Strings.getString(2, 47));
        } else {
          // Items with no hint of their own show their scene event instead.
          game.showLabel(1, StoryData.offsetToSceneId(id));
        }

        sendStateMessage();
      }
    } else if (state == 6) {
      // The actor gets ready to dodge only when grounded and an attack key (5 or 53) is held; the
      // guard is held in both branches.
      if (!player.isGrounded() || !isHeld(5) && !isHeld(53)) {

        // Not grounded, or neither attack key is held.
        player.stunned = false;
        player.committed = true;
      } else {

        player.stunned = true;
        player.committed = true;
      }
    } else if (state == 8 && player.isGrounded()) {
      handleMove();
    }
  }

  /**
   * The key is held down: it is the pending (-1002) key of PendingTable.
   */
  private static boolean isHeld(int key) {
    return PendingTable.entries[0][0] == key && PendingTable.entries[0][1] == -1002;
  }

  // Input, called by Game.
  /**
   * Attacks (or steps) toward the facing side, heavy attack. Only acts in state 6.
   */
  public final void onTap() throws Exception {
    if (state == 6) {
      claimSlot(player.facing, true);
    }
  }

  /**
   * While the actor's controller is in state 1, turns passive (skipped by
   * hostile searches) off if it is on, otherwise on unless in state 6.
   */
  public final void toggleFlag() throws Exception {
    if (player.ai.state != 1) {
      return;
    }
    if (player.passive) {
      player.passive = false;
      return;
    }
    // In state 6 passive can be cleared but never set.
    if (state == 6) {
      return;
    }
    player.passive = true;
  }
  /**
   * In state 6 this releases the guard; every other state ignores it.
   */
  public final void onCancel() throws Exception {
    if (state == 1) {
      return;
    }
    if (state == 6) {
    	player.committed = false;
    }
  }

  /**
   * Handles the up direction; what it does depends on the state. A `rightKey`
   * of 0 enables double-tap detection; while scrolling it also enlarges the
   * scroll step.
   */
  public final void scrollUp(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsedMillis();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeC;
        // Because lastTimeC starts at 0, a press less than 250 ms after the timer's zero also
        // counts as a second tap.
        if (released < 250) {
          orderMoveBack();
        } else if (!player.isAnimating() || player.atEnd) {

          // Steps only once the previous animation has finished.
          player.sideFacing = 2;
          player.moveUp();
        }
        // Stored on every press, even one that did nothing, so each press within 250 ms of the
        // previous one repeats.
        lastTimeC = now;
      } else if (!player.isAnimating() || player.atEnd) {

        player.sideFacing = 2;
        player.moveUp();
      }
    } else if (state == 6) {

      moveInDirection(0);
      player.moveUp();
    } else if (state == 8) {

      // Moves the aim point, not further than offset from the actor.
      int scroll = player.aimY - (3932160 + (rightKey << 16));
      int limit = player.posZ - offset;
      player.aimY = scroll > limit ? scroll : limit;
      player.dirty = false;
    }
  }

  /**
   * @see #scrollUp(int)
   */
  public final void scrollDown(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsedMillis();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeD;
        if (released < 250) {
          orderMoveForward();
        } else if (!player.isAnimating() || player.atEnd) {

          // Steps only once the previous animation has finished.
          player.sideFacing = 1;
          player.moveDown();
        }
        lastTimeD = now;
      } else if (!player.isAnimating() || player.atEnd) {

        player.sideFacing = 1;
        player.moveDown();
      }
    } else if (state == 6) {

      // Only moves while the actor is grounded.
      if (player.isGrounded()) {
        moveInDirection(1);
        player.moveDown();
      }
    } else if (state == 8) {

      // Mirrors `scrollUp`.
      int scroll = player.aimY + (3932160 + (rightKey << 16));
      // aimY never exceeds posZ + offset.
      int limit = player.posZ + offset;
      player.aimY = scroll < limit ? scroll : limit;
      player.dirty = false;
    }
  }

  /**
   * @see #scrollUp(int)
   */
  public final void scrollLeft(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsedMillis();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeA;
        if (released < 250) {
          orderMoveToSide(3);
        } else if (!player.isAnimating() || player.atEnd) {

          // Steps only once the previous animation has finished.
          player.moveLeft();
        }
        lastTimeA = now;
      } else if (!player.isAnimating() || player.atEnd) {

        player.moveLeft();
      }
    } else if (state == 6) {

      claimSlot(2, false);
    } else if (state == 8) {

      // Horizontal counterpart of the vertical scrolling.
      int scroll = player.aimX - (3932160 + (rightKey << 16));
      // aimX never drops below posX - offset.
      int limit = player.posX - offset;
      player.aimX = scroll > limit ? scroll : limit;
      player.dirty = false;
    }
  }

  /**
   * @see #scrollUp(int)
   */
  public final void scrollRight(int rightKey) throws Exception {
    if (state == 1) {
      if (rightKey == 0) {

        int now = game.timer.elapsedMillis();

        // Two presses within 250 ms count as a double tap.
        int released = now - lastTimeB;
        if (released < 250) {
          orderMoveToSide(2);
        } else if (!player.isAnimating() || player.atEnd) {

          // Steps only once the previous animation has finished.
          player.moveRight();
        }
        lastTimeB = now;
      } else if (!player.isAnimating() || player.atEnd) {

        player.moveRight();
      }
    } else if (state == 6) {

      // Mirrors `scrollLeft`.
      claimSlot(3, false);
    } else if (state == 8) {

      // Horizontal counterpart of the vertical scrolling.
      int scroll = player.aimX + (3932160 + (rightKey << 16));
      int limit = player.posX + offset;
      player.aimX = scroll < limit ? scroll : limit;
      player.dirty = false;
    }
  }

  /**
   * Stops the actor.
   */
  public final void onReset() throws Exception {
    player.stopMoving();
  }
}
