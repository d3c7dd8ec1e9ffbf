package unnamed;

/**
 * AI behaviour for unit actors.
 * <p>
 * Decides on holding, approaching and attacking from the unit's
 * chances and combat mode.
 */
public final class AiTurn extends UnitAi {

    /**
     * Creates a new unit AI.
     *
     * @param game the main game instance
     * @param unit the unit actor to control
     */
    public AiTurn(Game game, Actor unit) {
        super(game, unit);
    }

    public final void beforeUpdate() throws Exception {
        unit.committed = false;

        if (Timing.randomRange(0, 100) < unit.aggression)
        {
            if (state == 6
                  && (prevUnit != null && prevUnit.isAlive()
                     || nextUnit != null && nextUnit.isAlive()))
            {
                if (prevUnit == null && nextUnit != null)
                {
                    unit.slot = 3;
                }
                else if (prevUnit != null && nextUnit == null)
                {
                    unit.slot = 2;
                }

                Actor activeNeighbor = getActiveNeighbor();

                if ((unit.mode == 0 || unit.mode == 1 || unit.mode == 2)
                      && (unit.isStandingReady()
                         || unit.isShielded()
                         || unit.isRetreating()
                         || unit.isKnockedBack()))
                {
                    if (unit.mode != 2 && !unit.committed)
                    {
                        unit.stunned = Timing.randomRange(0, 100) < unit.dodgeChance;
                    }

                    if (activeNeighbor != null)
                    {
                        if (unit.mode != 2)
                        {
                            boolean block = Timing.randomRange(0, 100) < unit.blockChance;
                            if (block)
                            {
                                unit.stunned = false;
                                unit.committed = true;
                            }
                            else if (unit.isStandingReady())
                            {
                                unit.committed = false;
                                unit.stunned = Timing.randomRange(0, 100) < unit.dodgeChance;
                            }
                        }
                    }
                    else
                    {
                        if (unit.isStandingReady())
                        {
                            boolean proceed = Timing.randomRange(0, 100) < unit.attackChance;
                            if (proceed)
                            {
                                claimSlot(unit.slot, false);
                            }
                        }
                    }
                }
            }

            if (unit.mode == 1)
            {
                if (target != null && target.isAlive())
                {
                    boolean attack = Timing.randomRange(0, 100) < unit.attackChance;
                    if (target.ai.state != 6)
                    {
                        if (unit.isShooting())
                        {
                            if (attack)
                            {
                                updateAnimation();
                            }
                        }
                    }
                }
            }
            else if (unit.mode == 2)
            {
                if (state == 7)
                {
                    if (target != null
                          && target.ai.state != 6)
                    {
                        if (unit.isStandingReady())
                        {
                            boolean attack = Timing.randomRange(0, 100) < unit.attackChance;
                            if (attack)
                            {
                                updateAnimation();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Approaches the given actor in mode 0, otherwise moves away from it.
     *
     * @param target the actor to react to
     */
    public final void handoverTo(Actor target) throws Exception {
        if (unit.mode == 0)
        {
            engageTarget(target);
        }
        else
        {
            setTarget(target);
        }
    }

    /**
     * Runs the parent update, then {@link #updateMeleeTarget} in mode 0 or
     * {@link #scanForEnemy} otherwise.
     */
    public final void updateFrame() throws Exception {
        super.updateFrame();

        if (unit.mode == 0)
        {
            updateMeleeTarget();
        }
        else
        {
            scanForEnemy();
        }
    }

    /**
     * Picks a new target when holding or idle; when lined, updates the
     * idle timer and picks a new target if the unit has no neighbours.
     */
    private void updateMeleeTarget() throws Exception {
        if (state == 4 || state == 2)
        {
            engageTarget(map.findNearestEnemy(unit));
        }
        else if (state == 6)
        {
            Actor neighbor = getNeighbor(unit.slot);
            if (unit.isReady()
                  && neighbor != null
                  && neighbor.isEngaged())
            {
                updateIdleTimer();
            }
            else
            {
                resetIdleTimer();
            }
            if (prevUnit == null && nextUnit == null)
            {
                Actor target = map.findNearestEnemy(unit);
                engageTarget(target);
            }
        }
    }

    /**
     * Reacts to the current target unless lined up with neighbours:
     * approaches it when within inner range, otherwise moves away from it
     * when holding, idle or lined.
     */
    private void scanForEnemy() throws Exception {
        if (state == 6 && (prevUnit != null || nextUnit != null))
        {
            // lined up with neighbours: stay in place
        }
        else
        {
            if (target != null)
            {
                if (isWithinInnerRange(distance))
                {
                    engageTarget(target);
                }
                else
                {
                    if (state != 7)
                    {
                        if (state == 4
                              || state == 2
                              || state == 6)
                        {
                            if (unit.engaged)
                            {
                                unit.stopMoving();
                                unit.setAnimation(14);
                                unit.engaged = false;
                            }
                            setTarget(target);
                        }
                    }
                }
            }
        }
    }
}
