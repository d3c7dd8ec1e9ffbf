package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;
import static unnamed.PlayTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What goes on around the player in a stage: the music, shots, particles, running into others,
 * the player's own death ending the run, and the units' steps and misses. (A second class only to
 * keep each run short.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayWorldTest {

    private static Object music() throws Exception {
        return get(Timing.class, "player");
    }

    /** Walks right until the stage's opponent closes in and the two stand in a line. */
    private static void meet(final Game game, final Actor opponent) throws Exception {
        hold(RIGHT, new Check() {
            public boolean holds() {
                return opponent.ai.state == 4;
            }
        }, 8000);
        waitUntil("the line", new Check() {
            public boolean holds() {
                return game.player.ai.state == 6 && opponent.ai.state == 6;
            }
        }, 8000);
    }

    @Test
    public void aMusicTurnsToTheCombatTrackAndBack() throws Exception {
        final Game game = play(100);
        final Actor giak = game.map.actors[1];
        assertEquals(0, track(game));
        Object calm = music();
        assertTrue(calm != null);
        meet(game, giak);
        assertEquals(2, track(game));
        final Object combat = music();
        assertNotSame(calm, combat);
        for (long end = System.currentTimeMillis() + 60000; !giak.dead; ) {
            assertTrue(top() == game && System.currentTimeMillis() < end);
            tap(RIGHT);
        }
        waitUntil("the calm track", new Check() {
            public boolean holds() throws Exception {
                return track(game) == 0;
            }
        }, 3000);
        assertNotSame(combat, music());
        quit();
    }

    @Test
    public void bArrowsFlyHitAndVanishAndOthersStopThePlayer() throws Exception {
        final Game game = play(18);
        final Inventory player = game.player;
        final Actor archer = game.map.actors[1];
        final Actor enemy = game.map.actors[2];
        final ProjectileManager shots = game.projectiles;
        final Debris[] arrow = new Debris[1];
        waitUntil("an arrow of the allied archer", new Check() {
            public boolean holds() {
                for (int i = 0; i < shots.primaryShots.length; i++) {
                    if (shots.primaryShots[i] != null && shots.primaryShots[i].owner == archer) {
                        arrow[0] = shots.primaryShots[i];
                    }
                }
                return arrow[0] != null;
            }
        }, 15000);
        final int x = arrow[0].getX();
        waitUntil("the arrow to fly", new Check() {
            public boolean holds() {
                return arrow[0].getX() > x;
            }
        }, 2000);
        waitUntil("the arrow to vanish", new Check() {
            public boolean holds() {
                for (int i = 0; i < shots.primaryShots.length; i++) {
                    if (shots.primaryShots[i] == arrow[0]) {
                        return false;
                    }
                }
                return true;
            }
        }, 5000);
        waitUntil("a hit on the enemy archer", new Check() {
            public boolean holds() {
                return enemy.isKnockedBack();
            }
        }, 15000);
        // Resting (* out of a fight) is refused while the enemy archer takes aim at the player.
        waitUntil("the enemy archer to aim at the player", new Check() {
            public boolean holds() {
                return enemy.ai.target == player && enemy.ai.state >= 4 && enemy.ai.state <= 7;
            }
        }, 10000);
        assertTrue(!player.engaged && player.ai.state == 1);
        tap('*');
        assertEquals(Strings.getString(4, 4), game.statusBar.screen.message);
        // Running into the allied archer: the player stops at its body.
        hold('8', new Check() {
            public boolean holds() {
                return player.posZ > archer.posZ - archer.bodyLength;
            }
        }, 5000);
        canvas().keyPressed('8');
        Thread.sleep(1500);
        canvas().keyReleased('8');
        Thread.sleep(200);
        assertTrue(player.posZ < archer.posZ - archer.bodyLength / 2);
        // The map's edge stops the player as well.
        final int[] last = {player.posX, 0};
        hold(LEFT, new Check() {
            public boolean holds() {
                last[1] = last[0] == player.posX ? last[1] + 1 : 0;
                last[0] = player.posX;
                return last[1] > 40;
            }
        }, 15000);
        assertTrue(player.posX >= 0 && player.posX < (60 << 16));
        // So do the tiles: the sky band (the two top rows) is not walkable.
        last[0] = player.posZ >> 16;
        last[1] = 0;
        hold(UP, new Check() {
            public boolean holds() {
                last[1] = last[0] == player.posZ >> 16 ? last[1] + 1 : 0;
                last[0] = player.posZ >> 16;
                return last[1] > 40;
            }
        }, 15000);
        assertTrue(player.posZ >= 2 * game.map.cellHeight && player.posZ < 3 * game.map.cellHeight);
        quit();
    }

    @Test
    public void cTheWizardsBallsAndTheirSparks() throws Exception {
        final Game game = play(3);
        final Actor wizard = game.map.actors[1];
        final Actor giak = game.map.actors[2];
        final ProjectileManager shots = game.projectiles;
        final ParticleEmitter particles = game.renderer.particles;
        final Debris[] ball = new Debris[1];
        waitUntil("a ball of the wizard", new Check() {
            public boolean holds() {
                for (int i = 0; i < shots.secondaryShots.length; i++) {
                    if (shots.secondaryShots[i] != null && shots.secondaryShots[i].owner == wizard) {
                        ball[0] = shots.secondaryShots[i];
                    }
                }
                return ball[0] != null;
            }
        }, 15000);
        // The cast bursts into 25 embers, drawn by the renderer as plain blocks of colour. Some
        // of them may not move on screen (speeds drawn as 0, or equal in depth and height).
        final Particle[] burst = new Particle[25];
        final int[][] start = new int[burst.length][];
        final boolean[] drawn = new boolean[burst.length];
        for (int i = 0; i < burst.length; i++) {
            burst[i] = particles.embers[(particles.emberIndex + 50 - burst.length + i) % 50];
            assertTrue(burst[i] != null);
            start[i] = new int[] {burst[i].screenX, burst[i].screenY};
        }
        waitUntil("the embers to move and be drawn", new Check() {
            public boolean holds() throws Exception {
                Widget2[] queue = (Widget2[]) get(game.renderer, "drawQueue");
                boolean moved = false;
                for (int i = 0; i < burst.length; i++) {
                    for (int j = 0; j < queue.length; j++) {
                        drawn[i] |= queue[j] == burst[i];
                    }
                    moved |= drawn[i] && (burst[i].screenX != start[i][0] || burst[i].screenY != start[i][1]);
                }
                return moved;
            }
        }, 2000);
        waitUntil("the embers to expire", new Check() {
            public boolean holds() {
                for (int i = 0; i < particles.embers.length; i++) {
                    for (int j = 0; j < burst.length; j++) {
                        if (particles.embers[i] == burst[j]) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, 5000);
        final int health = giak.health;
        waitUntil("the ball to hit the GIAK and vanish", new Check() {
            public boolean holds() {
                for (int i = 0; i < shots.secondaryShots.length; i++) {
                    if (shots.secondaryShots[i] == ball[0]) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
        assertEquals(StoryData.activeMode, ball[0].state);
        assertTrue(giak.health < health);

        quit();
    }

    @Test
    public void dThePlayersDeathEndsTheRun() throws Exception {
        final Game game = play(100);
        final Inventory player = game.player;
        meet(game, game.map.actors[1]);
        waitUntil("the defeat text", new Check() {
            public boolean holds() throws Exception {
                return top() instanceof GameScene && top().running;
            }
        }, 120000);
        assertTrue(player.dead && player.atEnd && player.health == 0);
        assertEquals(Strings.getString(2, 17), ((String) get(get(top(), "style"), "text")).replace('\n', ' '));
        key(FIRE);
        toTitle();
        assertEquals(0, getInt(game, "resultCode"));
    }

    /** Stage 3's units, acted on while the Game waits in its pause menu: player, wizard, GIAK. */
    @Test
    public void eUnitsMissWithNoNeighbourKeepClearOfOthersAndStayLinkedBothWays() throws Exception {
        final Game game = play(3);
        waitUntil("the pause menu", new Check() {
            public boolean holds() {
                if (top() instanceof Game) {
                    key(LEFT_SOFT);
                }
                return top() instanceof GameScreen2 && top().running;
            }
        }, 20000);
        final Inventory player = game.player;
        final Actor wizard = game.map.actors[1];
        final Actor giak = game.map.actors[2];
        // An attack with no neighbour on its side misses.
        giak.setAnimation(29);
        giak.ai.processEvent();
        assertEquals(28, giak.actionCode);
        wizard.setAnimation(1014);
        wizard.ai.processEvent();
        assertEquals(1016, wizard.actionCode);
        wizard.setAnimation(1018);
        wizard.ai.processEvent();
        assertEquals(1020, wizard.actionCode);
        // A step toward -x is stopped by an actor where it would go, not by one behind.
        giak.posX = 420 << 16;
        giak.posZ = player.posZ = 200 << 16;
        giak.setAnimation(90);
        player.posX = giak.posX - (20 << 16);
        giak.ai.moveInDirection(2);
        assertEquals(90, giak.actionCode);
        player.posX = giak.posX + (10 << 16);
        giak.ai.moveInDirection(2);
        assertEquals(106, giak.actionCode);
        // Stepping away from the player, the GIAK passes by the wizard on the point straight ahead.
        player.posX = giak.posX - (100 << 16);
        wizard.posX = giak.posX + giak.bodySize;
        wizard.posZ = giak.posZ;
        giak.ai.target = player;
        giak.ai.orbitTarget();
        assertTrue(giak.targetSpeedZ < 0);
        // Hit, the wizard reappears around the GIAK, even with the player standing on its spot.
        wizard.posX = player.posX = giak.posX - (60 << 16);
        wizard.posZ = player.posZ = giak.posZ + (60 << 16);
        wizard.setAnimation(1002);
        wizard.ai.processEvent();
        assertEquals(getInt(wizard.ai, "midRange") >> 16, Math.hypot(wizard.posX - giak.posX,
                wizard.posZ - giak.posZ) / 65536, 1);
        // The player's miss takes it past the GIAK, and each links back to the other.
        player.posX = giak.posX - (100 << 16);
        player.posZ = giak.posZ;
        giak.ai.joinNeighbor(player);
        player.setAnimation(95);
        player.ai.processEvent();
        assertTrue(player.ai.prevUnit == giak && giak.ai.nextUnit == player);
        quit();
    }
}
