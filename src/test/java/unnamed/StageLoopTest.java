/*
 * Plays the stage run through the canvas's key handlers and checks it through fields read by name
 * and the loneWolf.cfg record store. Each test starts at the title, but the tests run in name
 * order and the store outlives start(): a needs no save yet, b declines its checkpoint, c writes
 * the save that d continues from, and e jumps to stage 38. The helpers poll the scene on top and
 * press a key for each dialog, picture or prompt they meet, so each wait both watches the game and
 * moves it on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The run of stages (Game2) as the title starts it: stage pictures, a stage ending through its zone
 * or its fight and the next one starting with the player's values, the checkpoint save and
 * Continue, and the end of the run after stage 38.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageLoopTest {

    /**
     * start() runs before every test and does not clear the record store, which is why d can read
     * what c saved.
     */
    @Before
    public void atTitle() throws Exception {
        start();
    }

    /** After a failure, closes what is open and leaves the stage, so the next test starts at the title. */
    @After
    public void backToTitle() throws Exception {
        // Each poll takes one step toward the title: a stage in play is left through the pause
        // menu, a picture or dialog is closed with FIRE, and any other running GameScene, such as
        // the checkpoint prompt, gets RIGHT_SOFT, which declines it. The wait ends only with the
        // title on top, running and in phase 1.
        waitUntil("the title after the test", new Check() {
            public boolean holds() throws Exception {
                if (top() instanceof Game && getInt(top(), "state") == 1) {
                    quit();
                } else if ((top() instanceof GameScreen || top() instanceof ChoiceDialog) && top().running) {
                    key(FIRE);
                } else if (top() instanceof GameScene && top().running) {
                    key(RIGHT_SOFT);
                }
                return top() == title() && getInt(title(), "phase") == 1 && title().running;
            }
        }, 120000);
    }

    /** Waits for the stage's Game in play (state 1), closing its script's dialog lines. */
    private static Game play(final int stage) throws Exception {
        // A picture or a GameScene at this point means the run went somewhere the test did not
        // expect, so it fails at once instead of using up the 30-second wait.
        waitUntil("stage " + stage + " in play", new Check() {
            public boolean holds() throws Exception {
                if (top() instanceof GameScene || top() instanceof GameScreen) {
                    throw new AssertionError("unexpected " + top() + " before stage " + stage);
                }
                if (top() instanceof ChoiceDialog && top().running) {
                    key(FIRE);
                }
                return top() instanceof Game && Game.getLevelId() == stage && getInt(top(), "state") == 1;
            }
        }, 30000);
        return (Game) top();
    }

    /** Checks the picture on top and closes it. */
    private static void picture(String file, int caption, int closeKey) throws Exception {
        GameScreen picture = (GameScreen) waitFor(GameScreen.class);
        assertEquals(file, get(picture, "title"));
        // The message holds line breaks where the string table has spaces, so they become spaces
        // before comparing.
        assertEquals(Strings.getString(4, caption), ((String) get(picture, "message")).replace('\n', ' '));
        key(closeKey);
        waitUntil("the picture to close", new Check() {
            public boolean holds() {
                return !(top() instanceof GameScreen);
            }
        }, 10000);
    }

    /** Answers the checkpoint prompt (string 17): FIRE yes, RIGHT_SOFT no. */
    private static void checkpoint(int answer) throws Exception {
        GameScene prompt = (GameScene) waitFor(GameScene.class);
        // Checking the prompt's style text against string 17 makes sure the key answers the
        // checkpoint and not some other prompt.
        assertEquals(Strings.getString(17), get(get(prompt, "style"), "text"));
        key(answer);
    }

    /**
     * Holds RIGHT until done holds, pressing it again when the player stood still for a while out
     * of a fight (a release handled in the same frame drops the press).
     */
    private static void walkRight(Game game, Check done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        try {
            canvas().keyPressed(RIGHT);
            int x = game.player.posX;
            // done is polled about every 100 ms, and every tenth poll compares the position with
            // the one a second earlier.
            for (int i = 1; !done.holds(); i++) {
                assertTrue("walking took too long", System.currentTimeMillis() < end);
                Thread.sleep(100);
                if (i % 10 == 0) {
                    // No movement outside a fight (ai state 6) means the press was dropped, so
                    // RIGHT is released and pressed again; in a fight the player may stand still
                    // while striking, so it stays held.
                    if (game.player.posX == x && game.player.ai.state != 6) {
                        canvas().keyReleased(RIGHT);
                        Thread.sleep(100);
                        canvas().keyPressed(RIGHT);
                    }
                    x = game.player.posX;
                }
            }
        } finally {
            // Released on success, timeout and failure alike, so a held RIGHT never carries into
            // the next step.
            canvas().keyReleased(RIGHT);
        }
    }

    /** Walks into the stage's zone and reads its dialog to the end. */
    private static void walkIntoZone(final Game game) throws Exception {
        walkRight(game, new Check() {
            public boolean holds() {
                return top() instanceof ChoiceDialog;
            }
        });
        waitUntil("the zone dialog to end the stage", new Check() {
            public boolean holds() {
                if (top() instanceof ChoiceDialog && top().running) {
                    key(FIRE);
                }
                return top() != game;
            }
        }, 20000);
    }

    /** Presses FIRE where the player stands (picks up the item there) until picked holds. */
    private static void pickUp(Check picked) throws Exception {
        // At most ten presses; the final assert reports a pick-up that never happened.
        for (int i = 0; i < 10 && !picked.holds(); i++) {
            key(FIRE);
        }
        assertTrue(picked.holds());
    }

    /** Leaves the stage through the pause menu's last entry (code 4, result 0). */
    private static void quit() throws Exception {
        final Scene stage = top();
        waitUntil("the pause menu", new Check() {
            public boolean holds() {
                // Each poll either opens the pause menu from the stage with LEFT_SOFT or closes a
                // dialog or prompt covering it, until the menu is on top and running.
                if (top() == stage) {
                    key(LEFT_SOFT);
                } else if ((top() instanceof ChoiceDialog || top() instanceof GameScene) && top().running) {
                    key(FIRE);
                }
                return top() instanceof GameScreen2 && top().running;
            }
        }, 10000);
        GameScreen2 pause = (GameScreen2) top();
        // At most four LEFT presses; the assert stops the test if code 4 was never reached.
        for (int i = 0; i < 4 && pause.getCurrentCode() != 4; i++) {
            key(LEFT);
        }
        assertEquals(4, pause.getCurrentCode());
        key(FIRE);
        toTitle();
    }

    /** The values a stage hands on (Game.step) and the save keeps, in their order. */
    private static int[] values(Inventory p) {
        // The order matches the save record's 12 ints, so c compares this array with the saved one
        // directly.
        return new int[] {p.health, p.energy, p.attackA, p.equipSlot0, p.equipSlot1, p.equipSlot2, p.attackB,
            p.attackC, p.defenseA, p.gold, p.defenseB, p.defenseC};
    }

    /** loneWolf.cfg's record: stage, the 12 values, then the item ids and counts. */
    private static int[][] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("loneWolf.cfg", false);
        DataInputStream in;
        // The record's bytes are wrapped before the store closes, and the stream is read
        // afterwards from those bytes.
        try {
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        } finally {
            store.closeRecordStore();
        }
        // Row 0 holds the stage and row 1 the 12 values; rows 2 and 3 are sized from the two
        // lengths, which both come before either list.
        int[][] record = {{in.readInt()}, new int[12], null, null};
        for (int i = 0; i < 12; i++) {
            record[1][i] = in.readInt();
        }
        record[2] = new int[in.readInt()];
        record[3] = new int[in.readInt()];
        for (int i = 0; i < record[2].length; i++) {
            record[2][i] = in.readInt();
        }
        for (int i = 0; i < record[3].length; i++) {
            record[3][i] = in.readInt();
        }
        return record;
    }

    private static int slotOf(Inventory player, int item) {
        for (int i = 0; i < player.slotIds.length; i++) {
            if (player.slotIds[i] == item) {
                return i;
            }
        }
        throw new AssertionError("item " + item + " not held");
    }

    @Test
    public void aNewGameShowsTheStagePictureThenTheStage() throws Exception {
        // With no save, action 0 (New game) is selected, and FIRE opens the first stage picture.
        assertFalse(SaveStore.hasSave());
        assertEquals(0, title().getSelectedAction());
        key(FIRE);
        GameScreen picture = (GameScreen) waitFor(GameScreen.class);
        assertEquals("picTown.is", get(picture, "title"));
        assertEquals(Strings.getString(4, 0), ((String) get(picture, "message")).replace('\n', ' '));
        // RIGHT_SOFT and '8' leave the picture open; LEFT_SOFT closes it.
        key(RIGHT_SOFT);
        key('8');
        assertTrue(top() == picture);
        key(LEFT_SOFT);
        Game tutorial = play(0);
        quit();
        assertEquals(0, Game.getLevelId());
        assertEquals(0, getInt(tutorial, "resultCode"));
    }

    @Test
    public void bZoneEndsTheStageAndTheNextStartsWithThePlayersValues() throws Exception {
        levelPrompt("2");
        picture("picBook.is", 11, FIRE);
        final Game near = play(2);
        // A GameScene that comes up on a press is closed with FIRE so the next press reaches the
        // stage again.
        pickUp(new Check() {
            public boolean holds() {
                if (top() instanceof GameScene && top().running) {
                    key(FIRE);
                }
                return near.player.gold > 0;
            }
        });
        walkIntoZone(near);
        assertEquals(1, getInt(near, "resultCode"));
        assertEquals(21, getInt(near, "resultValue"));
        // Declining the checkpoint writes no save, which the hasSave check below relies on.
        checkpoint(RIGHT_SOFT);
        Game forest = play(21);
        assertNotSame(near, forest);
        assertFalse(SaveStore.hasSave());
        // The next stage gets its own Game; gold comes over as 3, health is raised to at least 20
        // (a player at 12 starts at 20, one at 35 stays at 35), and the slots carry over
        // unchanged.
        assertEquals(3, forest.player.gold);
        assertEquals(Math.max(near.player.health, 20), forest.player.health);
        assertArrayEquals(near.player.slotIds, forest.player.slotIds);
        quit();
    }

    @Test
    public void cCheckpointSavesTheStageWithTheValuesAndTitleListsContinueFirst() throws Exception {
        levelPrompt("4");
        // Stage 4 asks for no checkpoint; its script's dialog gives item 14, and its first choice
        // ends the stage (action 1 -> stage 8).
        final Game[] stage = new Game[1];
        // Dialogs cover the stage at most polls, so its Game is kept in the array the first time
        // it is seen on top; the loop ends once that Game is finished.
        waitUntil("stage 4's dialog to end it", new Check() {
            public boolean holds() throws Exception {
                if (top() instanceof GameScene || top() instanceof GameScreen) {
                    throw new AssertionError("unexpected " + top() + " in stage 4");
                }
                if (top() instanceof Game && Game.getLevelId() == 4) {
                    stage[0] = (Game) top();
                } else if (top() instanceof ChoiceDialog && top().running) {
                    key(FIRE);
                }
                return stage[0] != null && ((Boolean) get(stage[0], "finished")).booleanValue();
            }
        }, 30000);
        picture("picNight.is", 13, FIRE);
        checkpoint(FIRE);
        Inventory player = play(8).player;
        Inventory handedOn = stage[0].player;
        // Item 14 from stage 4's dialog arrives in stage 8 with count 1, and all ids and counts
        // match stage 4's player.
        assertEquals(1, player.slotCounts[slotOf(player, 14)]);
        assertArrayEquals(handedOn.slotIds, player.slotIds);
        assertArrayEquals(handedOn.slotCounts, player.slotCounts);

        // The save holds stage 8 and the handed-on values, with health raised to 20 the same way
        // as at a stage change.
        int[][] save = saved();
        assertEquals(8, save[0][0]);
        int[] expected = values(handedOn);
        expected[0] = Math.max(expected[0], 20);
        assertArrayEquals(expected, save[1]);
        assertArrayEquals(handedOn.slotIds, save[2]);
        assertArrayEquals(handedOn.slotCounts, save[3]);
        quit();
        // With a save, the title lists Continue first and selects action 1.
        assertEquals(1, title().getSelectedAction());
        assertEquals(Strings.getString(0, 3), ((String[]) get(title(), "menuLabels"))[0]);
    }

    @Test
    public void dContinueStartsTheSavedStageWithTheSavedValues() throws Exception {
        int[][] save = saved();
        assertEquals(1, title().getSelectedAction());
        key(FIRE);
        Inventory player = play(save[0][0]).player;
        int[] now = values(player);
        // Energy refills by itself once play starts.
        assertTrue(now[1] >= save[1][1]);
        // Once energy is known not to have dropped, it is set to the saved value so the other 11
        // values compare exactly.
        now[1] = save[1][1];
        assertArrayEquals(save[1], now);
        assertArrayEquals(save[2], player.slotIds);
        assertArrayEquals(save[3], player.slotCounts);
        assertEquals(1, player.slotCounts[slotOf(player, 14)]);
        quit();
    }

    @Test
    public void eRunEndsAfterStage38AndItsPicture() throws Exception {
        levelPrompt("38");
        checkpoint(RIGHT_SOFT);
        final Game castle = play(38);
        final Actor guard = castle.map.actors[1];
        // RIGHT walks up to the guard, then (in the fight, state 6) strikes toward it.
        walkRight(castle, new Check() {
            public boolean holds() {
                return top() != castle;
            }
        });
        // The stage ended with the guard dead, and its closing picture is picKing with caption 2.
        assertTrue(guard.dead);
        picture("picKing.is", 2, FIRE);
        toTitle();
        assertEquals(1, getInt(castle, "resultCode"));
        // The result value is StoryData's next scene for 38, yet the run goes back to the title,
        // and the level id stays 38.
        assertEquals(StoryData.getNextScene(38), getInt(castle, "resultValue"));
        assertEquals(38, Game.getLevelId());
    }
}
