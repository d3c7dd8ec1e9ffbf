package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Events inside a stage: zone dialogs and choices, scripted scenes, item pick-up (attack key on
 * the item), the inventory, the pause menu, the tutorial and interruptions. Stages are reached
 * through the level prompt; the tests share one run and each leaves the game where the next
 * starts (a-d: stages 2 and 21; f-g: stages 4 and 8).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEventsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /** Holds a key for a few frames: dialogs poll every 100 ms and confirm only a held key. */
    private static void hold(int code) {
        canvas().keyPressed(code);
        Timing.sleep(300);
        canvas().keyReleased(code);
        Timing.sleep(200);
    }

    /** Waits for the stage's Game in the given state (1: after the walk-in or script). */
    private static Game stage(final int stage, final int state) throws Exception {
        through("stage " + stage + " in state " + state, new Check() {
            public boolean holds() throws Exception {
                Scene s = top();
                return s instanceof Game && Game.levelId == stage && getInt(s, "state") == state
                        && (state != 1 || getInt(s, "mapPhase") == 2);
            }
        });
        if (state == 1) {
            // A key released during the walk-in or script (a picture closed by FIRE) is read on
            // the first frame of play, where a release wins over a press: a tap of an unused key
            // takes that frame.
            key('#');
        }
        return (Game) top();
    }

    /** Holds a key in play until the check holds. */
    private static void walk(int code, Check until) throws Exception {
        canvas().keyPressed(code);
        try {
            waitUntil("the walk's end", until, 20000);
        } finally {
            canvas().keyReleased(code);
            // a release and a press in one frame: the release wins
            Timing.sleep(250);
        }
    }

    private static void quitToTitle() throws Exception {
        key(LEFT_SOFT);
        GameScreen2 menu = (GameScreen2) waitFor(GameScreen2.class);
        while (menu.getCurrentCode() != 4) {
            key(RIGHT);
        }
        key(FIRE);
        toTitle();
    }

    private static String dialogText() throws Exception {
        return (String) get(waitFor(ChoiceDialog.class), "text");
    }

    @Test
    public void aZoneDialogEndsTheStage() throws Exception {
        levelPrompt("2");
        final Game game = stage(2, 1);
        walk(RIGHT, new Check() {
            public boolean holds() {
                return top() instanceof ChoiceDialog;
            }
        });
        assertTrue(game.player.posX >> 16 > 540);
        short[][] lines = (short[][]) get(get(game, "dialogScript"), "lines");
        assertEquals(Strings.getString(3, lines[0][9]), dialogText());
        hold(FIRE);
        waitUntil("the stage's end", new Check() {
            public boolean holds() throws Exception {
                return get(game, "finished").equals(Boolean.TRUE);
            }
        }, 10000);
        assertEquals(1, getInt(game, "resultCode"));
        assertEquals(21, getInt(game, "resultValue"));
        stage(21, 1);
    }

    @Test
    public void bPickingUpArrowsAddsFour() throws Exception {
        // stage 21: the walk-in ends on a bundle of arrows (16)
        Game game = (Game) top();
        assertEquals(1, game.map.items.length);
        hold(FIRE);
        assertEquals(0, game.map.items.length);
        assertEquals(16, game.player.getSlotId(0));
        assertEquals(4, game.player.getSlotCount(0));
    }

    @Test
    public void cHideAndShowOpenThePauseMenu() throws Exception {
        Game game = (Game) top();
        canvas().hideNotify();
        assertEquals("hidden, the stage pauses", 5, getInt(game, "state"));
        canvas().showNotify();
        GameScreen2 menu = (GameScreen2) waitFor(GameScreen2.class);
        assertEquals(0, menu.getCurrentCode());
        key(FIRE);
        waitFor(Game.class);
        int x = game.player.posX;
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, getInt(game, "state"));
        assertTrue(game.player.posX > x);
    }

    @Test
    public void dPauseMenuQuitEndsTheRun() throws Exception {
        Game game = (Game) top();
        quitToTitle();
        assertEquals(0, getInt(game, "resultCode"));
    }

    @Test
    public void eScriptMovesTheCameraAndEndsInPlay() throws Exception {
        levelPrompt("10");
        final Game game = stage(10, 2);
        final ScriptRunner script = (ScriptRunner) get(game, "scriptRunner");
        final int startX = script.cameraX >> 16;
        waitUntil("the camera's pan", new Check() {
            public boolean holds() {
                return (script.cameraX >> 16) - startX >= 200;
            }
        }, 15000);
        assertEquals(2, getInt(game, "state"));
        stage(10, 1);
        quitToTitle();
    }

    @Test
    public void fScriptDialogChoiceChainsAndEndsTheStage() throws Exception {
        levelPrompt("4");
        final Game game = stage(4, 2);
        String first = dialogText();
        assertEquals(0, getInt(top(), "mode"));
        hold(FIRE);
        // the first line gives the potion
        assertTrue(game.player.hasSlot(14));
        assertFalse(first.equals(dialogText()));
        hold(FIRE);
        ChoiceDialog choices = (ChoiceDialog) waitFor(ChoiceDialog.class);
        assertEquals(1, getInt(choices, "mode"));
        hold(DOWN);
        hold(FIRE);
        // "Ask about the road" runs dialog 5, whose last line ends the stage
        waitUntil("dialog 5", new Check() {
            public boolean holds() throws Exception {
                return top() instanceof ChoiceDialog && getInt(top(), "mode") == 0;
            }
        }, 10000);
        assertEquals(1, choices.selectedIndex);
        hold(FIRE);
        hold(FIRE);
        waitUntil("the stage's end", new Check() {
            public boolean holds() throws Exception {
                return get(game, "finished").equals(Boolean.TRUE);
            }
        }, 10000);
        assertEquals(8, getInt(game, "resultValue"));
        stage(8, 1);
    }

    @Test
    public void gInventoryUsesAPotion() throws Exception {
        // stage 8, after dialog 1 gave a potion in stage 4
        Game game = (Game) top();
        assertEquals(14, game.player.getSlotId(0));
        assertEquals(1, game.player.getSlotCount(0));
        hold(RIGHT_SOFT);
        InventoryScreen2 inventory = (InventoryScreen2) waitFor(InventoryScreen2.class);
        assertEquals(0, getInt(inventory, "mode"));
        game.player.health = 50;
        hold(RIGHT_SOFT);
        assertEquals(1, getInt(inventory, "mode"));
        TableLayout panel = (TableLayout) get(inventory, "mainPanel");
        int pinned = panel.getRowHeight(0) - 1;
        panel.setRowHeight(0, pinned);
        assertEquals("the panel spreads no height, and keeps a pinned row", pinned, panel.getRowHeight(0));
        // a tap released before the screen's next frame still uses the item
        canvas().keyPressed(FIRE);
        canvas().keyReleased(FIRE);
        Timing.sleep(300);
        assertEquals(70, game.player.health);
        assertEquals(255, game.player.getSlotId(0));
        hold(LEFT_SOFT);
        waitFor(Game.class);

        // a full inventory keeps its items when a new kind comes, and the grid selects every slot
        for (int i = 0; i < Inventory.SLOT_COUNT; i++) {
            game.player.slotIds[i] = i;
            game.player.slotCounts[i] = 1;
        }
        game.player.addCount(16, 4);
        assertEquals(0, game.player.getSlotId(0));
        assertEquals(1, game.player.getSlotCount(0));
        assertFalse(game.player.hasSlot(16));
        hold(RIGHT_SOFT);
        waitFor(InventoryScreen2.class);
        hold(RIGHT_SOFT);
        assertEquals(Inventory.SLOT_COUNT, InventoryScreen2.itemCount);
        hold(LEFT_SOFT);
        waitFor(Game.class);
        quitToTitle();
    }

    @Test
    public void hItemPickupSwapsEquipment() throws Exception {
        levelPrompt("36");
        final Game game = stage(36, 1);
        // the walk-in ends on the sword (21); stage 36 gives the axe (22)
        assertEquals(22, game.player.equipSlot0);
        hold(FIRE);
        InventoryScreen compare = (InventoryScreen) waitFor(InventoryScreen.class);
        assertEquals(22, getInt(compare, "itemCategory"));
        assertEquals(21, getInt(compare, "itemId"));
        int power = game.map.items[0].bonusA;
        hold(FIRE);
        waitFor(Game.class);
        assertEquals(21, game.player.equipSlot0);
        assertEquals(power, game.player.attackA);
        assertEquals(22, game.map.items[0].getKind());

        // keeping the current item changes nothing
        hold(FIRE);
        waitFor(InventoryScreen.class);
        key(UP);
        hold(FIRE);
        waitFor(Game.class);
        assertEquals(21, game.player.equipSlot0);
        assertEquals(22, game.map.items[0].getKind());
        quitToTitle();
    }

    @Test
    public void iTutorialRunsItsPhasesToTheEnd() throws Exception {
        toTitle();
        for (int i = 0; i < 10 && title().getSelectedAction() != 0; i++) {
            key(RIGHT);
        }
        key(FIRE);
        through("the tutorial's first prompt", new Check() {
            public boolean holds() {
                return top() instanceof ChoiceDialog;
            }
        });
        Scene[] screens = (Scene[]) get(MainCanvas.class, "screens");
        final Game game = (Game) screens[getInt(MainCanvas.class, "screenCount") - 2];
        assertEquals(Strings.getString(2, 2) + "~~" + Strings.getString(2, 10), dialogText());
        hold(FIRE);
        waitFor(Game.class);
        assertFalse(getBool(game, "firstAttackDone"));
        key(RIGHT);
        assertEquals(Strings.getString(2, 3) + "~~" + Strings.getString(2, 11), dialogText());
        hold(FIRE);
        assertTrue(getBool(game, "firstAttackDone"));
        // Light attacks (toward the master in the line), heavy attacks (* at full energy; the test
        // fills the gauge instead of waiting a minute each), then throws (toward the master as it
        // attacks); each phase ends in the next prompt.
        phase(game, 0, Strings.getString(2, 4) + "~~" + Strings.getString(2, 12));
        phase(game, 1, Strings.getString(2, 5) + "~~" + Strings.getString(2, 13));
        phase(game, 2, Strings.getString(2, 6));
        assertEquals(Strings.getString(2, 7), dialogText());
        waitUntil("the tutorial's end", new Check() {
            public boolean holds() throws Exception {
                if (top() instanceof ChoiceDialog) {
                    hold(FIRE);
                }
                return getInt(game, "resultCode") == 1 && getInt(game, "resultValue") == 1;
            }
        }, 20000);
        waitFor(GameScreen.class);
    }

    private static void phase(final Game game, final int kind, final String prompt) throws Exception {
        final Inventory player = game.player;
        final Actor master = game.map.actors[GameMap.scale];
        waitUntil("the prompt " + prompt, new Check() {
            public boolean holds() throws Exception {
                if (top() instanceof ChoiceDialog) {
                    return true;
                }
                int toward = master.posX > player.posX ? RIGHT : LEFT;
                if (player.ai.state != 6 || kind == 0) {
                    PlayTest.tap(toward);
                } else if (kind == 1) {
                    player.energy = player.getMaxEnergy();
                    PlayTest.tap('*');
                } else if (master.isEngaged()) {
                    PlayTest.tap(toward);
                }
                return false;
            }
        }, 90000);
        assertEquals(prompt, dialogText());
        hold(FIRE);
        assertTrue(master.isAlive());
    }

    private static boolean getBool(Object owner, String name) throws Exception {
        return ((Boolean) get(owner, name)).booleanValue();
    }
}
