/*
 * Plays stages through GameDriver's simulated keys, polling each effect with a Check until it
 * holds or a timeout fails the test. The tests run in name order: c opens stage 100 and keeps its
 * Game in the static fight field, d to f go on fighting in it, and g waits for that stage to end
 * and leaves from the next one. Every other test enters a stage with enter or play and leaves
 * through quit, back to the title, so the next test finds the title again. The helpers are static
 * and package-visible, and PlayWorldTest imports them statically.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a stage as the level prompt starts it: the walk-in, moving, fighting, the AI characters,
 * the status bar and the end of a stage by its fight. Tests that go on with the stage the one
 * before left start without the title (GameDriver.start waits for it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** New game -> the level code -> the stage number; closes the stage picture and declines the checkpoint save. */
    static Game enter(final int stage) throws Exception {
        start();
        // The level code typed into the prompt is simply the stage number in decimal.
        levelPrompt(Integer.toString(stage));
        through("stage " + stage, new Check() {
            public boolean holds() {
                Scene s = top();
                // getLevelId is static, so the instanceof test and the ready flag keep a Game left
                // over from an earlier stage from passing.
                return s instanceof Game && Game.getLevelId() == stage && ((Game) s).ready;
            }
        });
        return (Game) top();
    }

    /** Waits for play (state 1) after the walk-in, then flushes a release the Game may still hold. */
    static Game play(int stage) throws Exception {
        final Game game = enter(stage);
        waitUntil("play", new Check() {
            public boolean holds() throws Exception {
                // Both fields must hold at once; state 1 alone is not taken as play.
                return getInt(game, "state") == 1 && getInt(game, "mapPhase") == 2;
            }
        }, 20000);
        key('#');
        return game;
    }

    /**
     * Leaves the stage through the pause menu's quit entry (code 4), closing what comes first: a
     * notice (stage 1 explains resting), or the next stage's picture when the stage has just ended.
     */
    static void quit() throws Exception {
        waitUntil("the pause menu", new Check() {
            public boolean holds() {
                // The Check runs on every poll, so each pass closes whatever is on top with FIRE
                // or, from the Game itself, asks for the pause menu with the left soft key.
                if (top() instanceof GameScene || top() instanceof ChoiceDialog || top() instanceof GameScreen) {
                    key(FIRE);
                } else if (top() instanceof Game) {
                    key(LEFT_SOFT);
                }
                // The menu counts only once it is running, so keys are not sent to a menu that is
                // still opening.
                return top() instanceof GameScreen2 && top().running;
            }
        }, 40000);
        GameScreen2 menu = (GameScreen2) top();
        // At most ten steps to the right, so a menu that never shows code 4 still ends the loop.
        for (int i = 0; i < 10 && menu.getCurrentCode() != 4; i++) {
            key(RIGHT);
        }
        key(FIRE);
        // Waits for the title, which the next test's start expects.
        toTitle();
    }

    /** Holds a key until done holds. */
    static void hold(int code, Check done, long ms) throws Exception {
        canvas().keyPressed(code);
        try {
            waitUntil("the effect of key " + code, done, ms);
        } finally {
            canvas().keyReleased(code);
            // Gives the Game's frame time to see the release before anything else is sent.
            Thread.sleep(200);
        }
    }

    @Test
    public void aWalkInIgnoresKeysThenTheBarsFadeAndPlayBegins() throws Exception {
        final Game game = enter(2);
        waitUntil("the walk-in", new Check() {
            public boolean holds() throws Exception {
                // State 3 is the walk-in, when the player enters on its own.
                return getInt(game, "state") == 3;
            }
        }, 10000);
        int startX = game.player.posX;
        // Facing 3 is the walk-in's direction; the b test shows RIGHT gives facing 3 and LEFT
        // gives facing 2.
        assertEquals(3, game.player.facing);
        assertTrue(getInt(game, "fadeRemaining") > 0);
        // A LEFT press during the walk-in must have no effect; later asserts show the player still
        // moved right and still faces right.
        key(LEFT);
        // paused in the frame the walk-in ends, the stage resumes in play
        while (getInt(game, "state") == 3) {
            Thread.sleep(1);
        }
        // Hiding and showing the canvas pauses the stage, which brings up the GameScreen2 menu;
        // FIRE below resumes it.
        canvas().hideNotify();
        canvas().showNotify();
        waitFor(GameScreen2.class);
        key(FIRE);
        waitFor(Game.class);
        waitUntil("play", new Check() {
            public boolean holds() throws Exception {
                return getInt(game, "state") == 1;
            }
        }, 10000);
        assertTrue(game.player.posX > startX);
        assertEquals(0, getInt(game, "fadeRemaining"));
        assertEquals(0, game.player.actionCode);
        assertFalse(game.player.hasPath());
        // Standing still for 500 ms with the same facing and position shows the earlier LEFT press
        // was not kept and acted on late.
        int x = game.player.posX;
        Thread.sleep(500);
        assertEquals(3, game.player.facing);
        assertEquals(x, game.player.posX);
        quit();
    }

    @Test
    public void bKeysMoveThePlayerAndTheViewFollows() throws Exception {
        final Game game = play(2);
        final Inventory player = game.player;
        final int x = player.posX, z = player.posZ, viewX = game.renderer.viewX;
        hold(RIGHT, new Check() {
            public boolean holds() {
                // 40 pixels in 16.16 units.
                return player.posX >= x + (40 << 16);
            }
        }, 5000);
        assertEquals(3, player.facing);
        // Moving right changes only x, never depth.
        assertEquals(z, player.posZ);
        waitUntil("the view to follow", new Check() {
            public boolean holds() {
                return game.renderer.viewX > viewX;
            }
        }, 3000);
        final int x2 = player.posX;
        // A single LEFT both turns the player (facing 2) and moves it left.
        key(LEFT);
        assertEquals(2, player.facing);
        assertTrue(player.posX < x2);
        // '8' raises posZ, '2' lowers it while running, and '9' raises both x and z.
        hold('8', new Check() {
            public boolean holds() {
                return player.posZ > z;
            }
        }, 3000);
        final int z3 = player.posZ;
        hold('2', new Check() {
            public boolean holds() {
                return player.posZ < z3 && player.isRunning();
            }
        }, 3000);
        final int x4 = player.posX, z4 = player.posZ;
        hold('9', new Check() {
            public boolean holds() {
                return player.posX > x4 && player.posZ > z4;
            }
        }, 3000);
        Thread.sleep(300);
        final int x5 = player.posX;
        // Two quick LEFT taps make a step back: the player moves left but keeps facing right (3).
        tap(LEFT);
        tap(LEFT);
        waitUntil("a step back", new Check() {
            public boolean holds() {
                return player.facing == 3 && player.posX < x5;
            }
        }, 3000);
        // 0 makes the player passive (hostile searches pass it by), and 0 again ends it.
        key('0');
        assertTrue(player.passive);
        key('0');
        assertFalse(player.passive);
        quit();
    }

    /** Taps a key long enough for the Game's frame to see the press, then the release. */
    static void tap(int code) throws Exception {
        canvas().keyPressed(code);
        Thread.sleep(100);
        canvas().keyReleased(code);
        Thread.sleep(100);
    }

    static int track(Game game) throws Exception {
        // Reads the Game's currentTrack field by name.
        return getInt(game, "currentTrack");
    }

    /**
     * Shared by tests c to g; name order ensures c sets it first.
     */
    private static Game fight;

    @Test
    public void cAnOpponentClosesInKeepsTheLineAndHits() throws Exception {
        fight = play(100);
        final Inventory player = fight.player;
        // Actor 1 on stage 100 is the opponent these fight tests use.
        final Actor giak = fight.map.actors[1];
        final int giakX = giak.posX;
        tap('0');
        assertTrue(player.passive);
        hold(RIGHT, new Check() {
            public boolean holds() {
                // The player walks until the gap along x drops below 150 pixels, close enough that
                // an active player would be sought.
                return giak.posX - player.posX < (150 << 16);
            }
        }, 8000);
        Thread.sleep(1000);
        // State 2 while passive; once passive ends, state 4 (closing in) and then 6 (standing in
        // line) are expected.
        assertEquals("a passive player is not sought", 2, giak.ai.state);
        assertEquals(giakX, giak.posX);
        tap('0');
        assertFalse(player.passive);
        waitUntil("the opponent to close in", new Check() {
            public boolean holds() {
                return giak.ai.state == 4 && giak.posX < giakX;
            }
        }, 5000);
        waitUntil("the line", new Check() {
            public boolean holds() {
                return giak.ai.state == 6 && player.ai.state == 6;
            }
        }, 5000);
        assertTrue(player.ai.nextUnit == giak && giak.ai.prevUnit == player);
        // In line the two stand exactly UnitAi.spacing apart on x, at the same depth.
        assertEquals(UnitAi.spacing, giak.posX - player.posX);
        assertEquals(player.posZ, giak.posZ);
        waitUntil("a hit", new Check() {
            public boolean holds() {
                return player.health < 100;
            }
        }, 30000);
    }

    @Test
    public void dStatusBarShowsThePlayerBetweenItsNeighboursAndTheMessageLine() throws Exception {
        final Inventory player = fight.player;
        final Actor giak = fight.map.actors[1];
        // get and getInt read non-public fields by name.
        final Object healthBar = get(fight.statusBar.mainSlot, "primaryBox");
        Check barFollows = new Check() {
            public boolean holds() throws Exception {
                return getInt(healthBar, "value") == player.health;
            }
        };
        waitUntil("the health bar", barFollows, 1000);
        assertEquals(player.maxHealth, getInt(healthBar, "maxValue"));
        assertTrue(player.health < 100);
        // The opponent stands on the player's +x side, so only the right slot is in use and the
        // left one stays off.
        assertTrue(fight.statusBar.rightSlot.enabled);
        assertFalse(fight.statusBar.leftSlot.enabled);
        assertEquals(giak.health, getInt(get(fight.statusBar.rightSlot, "primaryBox"), "value"));
        assertEquals(fight.sprites[giak.animator.headIndex], fight.statusBar.rightSlot.label);
        Object rightBar = get(fight.statusBar.rightSlot, "primaryBox");
        int mainX = fight.statusBar.mainSlot.posX, barHeight = getInt(rightBar, "barHeight");
        // Recomputing the slots must keep the main slot's x and the bar height unchanged.
        fight.statusBar.updateSlots(); // as after a change of the screen's size
        assertEquals(mainX, fight.statusBar.mainSlot.posX);
        assertEquals(barHeight, getInt(rightBar, "barHeight"));
        final MessageBox line = fight.statusBar.screen;
        // In a fight, '*' shows message (4, 5) on the message line, which then scrolls left as
        // scrollX falls.
        tap('*');
        assertEquals(Strings.getString(4, 5), line.message);
        assertTrue(line.messageVisible);
        final int start = getInt(line, "scrollX");
        waitUntil("the message to scroll", new Check() {
            public boolean holds() throws Exception {
                return getInt(line, "scrollX") < start;
            }
        }, 5000);
        final int health = player.health;
        waitUntil("another hit", new Check() {
            public boolean holds() {
                return player.health < health;
            }
        }, 30000);
        // After the second hit the bar must catch up with the new health within a second.
        waitUntil("the health bar", barFollows, 1000);
    }

    @Test
    public void eHitsTakeTheAttackersPowerAndADodgeTakesNothing() throws Exception {
        final Inventory player = fight.player;
        final Actor giak = fight.map.actors[1];
        int health = player.health;
        boolean dodged = false;
        // '5' is tapped for eight seconds; the dodge flag is checked both right after a tap and
        // 100 ms later so a short dodge is not missed.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            tap('5');
            dodged |= player.isDodging();
            Thread.sleep(100);
            dodged |= player.isDodging();
        }
        assertTrue("the player dodged", dodged);
        // No hit may land in that window.
        assertEquals(health, player.health);
        final int before = player.health;
        waitUntil("a hit", new Check() {
            public boolean holds() {
                return player.health < before;
            }
        }, 30000);
        // A hit takes exactly the attacker's power from the player's health.
        assertEquals(giak.getPower(), before - player.health);
    }

    @Test
    public void fAttacksLowerTheNeighboursHealthUntilItDiesAndItsDeathPlaysToTheEnd() throws Exception {
        final Inventory player = fight.player;
        final Actor giak = fight.map.actors[1];
        // The special attack needs full energy (set here instead of some 80 s of recovery), and
        // acts only while both fighters stand ready.
        for (int i = 0; i < 20 && !(player.isHeavyAttack() || player.isThrowing()); i++) {
            waitUntil("both fighters ready", new Check() {
                public boolean holds() {
                    return player.isStandingReady() && giak.isStandingReady();
                }
            }, 10000);
            player.energy = player.getMaxEnergy();
            tap('*');
            // The press must start draining energy even if the special attack itself has not begun
            // yet.
            assertTrue(player.draining);
        }
        assertTrue(player.isHeavyAttack() || player.isThrowing());
        final int energy = player.energy;
        waitUntil("the energy to drain", new Check() {
            public boolean holds() {
                return player.energy < energy;
            }
        }, 1000);
        final Object energyBar = get(fight.statusBar.mainSlot, "secondaryBox");
        waitUntil("the energy bar to follow", new Check() {
            public boolean holds() throws Exception {
                return getInt(energyBar, "value") < energy;
            }
        }, 1000);
        waitUntil("the special attack to end", new Check() {
            public boolean holds() {
                return player.isStandingReady() && giak.isStandingReady();
            }
        }, 10000);
        int health = giak.health;
        // RIGHT is tapped as an attack until the opponent dies, failing after 60 s.
        for (long end = System.currentTimeMillis() + 60000; !giak.dead; ) {
            assertTrue("the opponent still stands", System.currentTimeMillis() < end);
            tap(RIGHT);
            if (giak.health != health) {
                int lost = health - giak.health;
                // Each loss is the attacker's power, power minus the target's armour, or whatever
                // health was left when it reached 0.
                assertTrue("lost " + lost, lost == player.getPower() || giak.health == 0
                        || lost == player.getPower() - giak.getArmor());
                health = giak.health;
            }
        }
        assertEquals(0, giak.health);
        waitUntil("the end of the death", new Check() {
            public boolean holds() {
                return giak.atEnd;
            }
        }, 5000);
        // The death must end on one of these three actions.
        assertTrue(giak.actionCode == 87 || giak.actionCode == 88 || giak.actionCode == 136);
        // Death clears the line link on both sides.
        assertTrue(player.ai.nextUnit == null && giak.ai.prevUnit == null);
    }

    @Test
    public void gTheStageEndsOnceNoOpponentIsLeft() throws Exception {
        waitUntil("the end of stage 100", new Check() {
            public boolean holds() {
                // The stage ends when its Game is no longer the top scene.
                return top() != fight;
            }
        }, 5000);
        assertEquals(1, getInt(fight, "resultCode"));
        // resultCode 1 with resultValue set to the scene that follows stage 100 in StoryData.
        assertEquals(StoryData.getNextScene(100), getInt(fight, "resultValue"));
        waitUntil("the next stage", new Check() {
            public boolean holds() throws Exception {
                // The next stage's picture is closed with FIRE whenever it is on top and running.
                if (top() instanceof GameScreen && top().running) {
                    key(FIRE);
                }
                return top() instanceof Game && Game.getLevelId() == 1 && getInt(top(), "state") == 1
                        && getInt(top(), "mapPhase") == 2;
            }
        }, 30000);
        // Flushes a release as play does, then leaves through the pause menu.
        key('#');
        quit();
    }
}
