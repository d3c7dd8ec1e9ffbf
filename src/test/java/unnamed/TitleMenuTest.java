/*
 * Moves through the title menu with key presses and checks the selection, labels and flags it
 * changes, including the running level-code sum. Each test starts fresh; the last, named z so it
 * runs last, picks Exit and waits for the runner to stop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's entries, driven through the canvas's key handlers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @Before
    public void atTitle() throws Exception {
        start();
    }

    private static int selected() throws Exception {
        return getInt(title(), "selectedIndex");
    }

    private static String label() throws Exception {
        return ((String[]) get(title(), "menuLabels"))[selected()];
    }

    /** Selects the entry with the given action. */
    private static void select(int action) throws Exception {
        // Steps right until the selected entry's action matches, at most ten presses, then fails
        // if it never did.
        for (int i = 0; i < 10 && ((int[]) get(title(), "menuActions"))[selected()] != action; i++) {
            key(RIGHT);
        }
        assertEquals(action, ((int[]) get(title(), "menuActions"))[selected()]);
    }

    @Test
    public void aNavigationWrapsAndCountsTheLevelCode() throws Exception {
        String[] labels = (String[]) get(title(), "menuLabels");
        assertEquals("New game", labels[0]);
        GameRunner.levelCodeSum = 0;
        // LEFT from the first entry wraps to the last, '6' wraps back to the first, and RIGHT_SOFT
        // moves to the second.
        key(LEFT);
        assertEquals(labels.length - 1, selected());
        key('6');
        assertEquals(0, selected());
        key(RIGHT_SOFT);
        assertEquals(1, selected());
        key(LEFT_SOFT);
        key(UP);
        key(DOWN);
        assertEquals(0, selected());
        // The expected sum for these six presses is 50+3+3+50+5+9 = 120.
        assertEquals(50 + 3 + 3 + 50 + 5 + 9, GameRunner.levelCodeSum);
    }

    @Test
    public void bOptionToggleFlipsBothFlagsAndTheLabel() throws Exception {
        select(3);
        // The option entry flips both timing flags at once; its label shows string 2 while fast
        // mode is on and string 1 otherwise, and a second FIRE restores both.
        boolean fast = Timing.isFastMode();
        boolean slow = Timing.isSlowMode();
        key(FIRE);
        assertEquals(!fast, Timing.isFastMode());
        assertEquals(!slow, Timing.isSlowMode());
        assertEquals(Strings.getString(0, Timing.isFastMode() ? 2 : 1), label());
        key(FIRE);
        assertEquals(fast, Timing.isFastMode());
        assertEquals(Strings.getString(0, fast ? 2 : 1), label());
    }

    private static void opensTitledText(int action) throws Exception {
        select(action);
        key(FIRE);
        waitUntil("the text screen", new Check() {
            public boolean holds() {
                return top() instanceof GameScene && top().running;
            }
        }, 5000);
        Scene text = top();
        // '8' and '2' leave the text screen on top; RIGHT_SOFT closes it back to the title.
        key('8');
        key('2');
        assertTrue(top() == text);
        key(RIGHT_SOFT);
        waitUntil("the text screen to close", new Check() {
            public boolean holds() throws Exception {
                return top() == title();
            }
        }, 5000);
    }

    @Test
    public void cHelpOpensAndCloses() throws Exception {
        opensTitledText(2);
    }

    @Test
    public void dAboutOpensAndCloses() throws Exception {
        opensTitledText(4);
    }

    @Test
    public void zExitEndsTheRunner() throws Exception {
        select(-1);
        // Exit's action is -1, and FIRE on it ends the runner, after which no scene is on top.
        assertFalse(title().getSelectedAction() != -1);
        key(FIRE);
        waitUntil("the runner to end", new Check() {
            public boolean holds() {
                return top() == null;
            }
        }, 10000);
    }
}
