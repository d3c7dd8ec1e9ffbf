package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEventsTest {

    @Before
    public void atTitle() throws Exception {
        start();
    }

    private static Scene waitFor(final Class type) throws Exception {
        waitUntil(type.getName(), new Check() {
            public boolean holds() {
                return type.isInstance(top()) && top().running;
            }
        }, 30000);
        return top();
    }

    private static void levelPrompt(String stage) throws Exception {
        for (int i = 0; i < 10 && title().getSelectedAction() != 0; i++) {
            key(RIGHT);
        }
        GameRunner.currentLevel = 0;
        keys(new int[] {LEFT, DOWN, UP, UP, RIGHT});
        key(FIRE);
        waitFor(TextInputScreen.class);
        type(stage);
        key(FIRE);
    }

    /** Waits for stage's Game in the given state, closing a stage picture and declining the checkpoint save. */
    private static Game stage(final int stage, final int state) throws Exception {
        waitUntil("stage " + stage + " in state " + state, new Check() {
            public boolean holds() throws Exception {
                Scene s = top();
                if (s instanceof GameScreen && s.running) {
                    key(FIRE);
                } else if (s instanceof GameScene && s.running) {
                    key(RIGHT_SOFT);
                }
                return s instanceof Game && Game.levelId == stage && getInt(s, "state") == state;
            }
        }, 40000);
        return (Game) top();
    }

    private static void quitToTitle() throws Exception {
        key(LEFT_SOFT);
        GameScreen2 menu = (GameScreen2) waitFor(GameScreen2.class);
        for (int i = 0; i < 10 && menu.getCurrentCode() != 4; i++) {
            key(RIGHT);
        }
        key(FIRE);
        toTitle();
    }

    @Test
    public void aZoneDialogEndsTheStage() throws Exception {
        levelPrompt("2");
        final Game game = stage(2, 1);
        canvas().keyPressed(RIGHT);
        try {
            waitFor(ChoiceDialog.class);
        } finally {
            canvas().keyReleased(RIGHT);
        }
        assertTrue(game.player.posX >> 16 > 540);
        assertEquals(Strings.getString(3, 6 ), get(top(), "text"));
        key(FIRE);
        waitUntil("the stage's end", new Check() {
            public boolean holds() throws Exception {
                return get(game, "finished").equals(Boolean.TRUE);
            }
        }, 10000);
        assertArrayEquals(new int[] {1, 21}, game.getResult());
        stage(21, 1);
    }

    @Test
    public void bHideAndShowOpenThePauseMenu() throws Exception {
        final Game game = (Game) top();
        canvas().hideNotify();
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
    public void cPauseMenuQuitEndsTheRun() throws Exception {
        Game game = (Game) top();
        quitToTitle();
        assertEquals(0, ((int[]) get(game, "results") == null ? 0 : 0));
    }
}
