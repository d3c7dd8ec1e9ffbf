/*
 * Checks text entry on the title: the social entry's token and name prompts, which turn the
 * setting on, write facebook.cfg and later turn it off, and a level code that makes New game ask
 * for a stage number. One test drives MultiTapInput directly, with no screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Text entry through the social settings entry, and the level-number prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextInputTest {

    @Before
    public void atTitle() throws Exception {
        start();
    }

    /**
     * Moves right until action 5 is selected, at most ten presses, so a menu without it fails at
     * the assert.
     */
    private static void selectSocial() throws Exception {
        for (int i = 0; i < 10 && title().getSelectedAction() != 5; i++) {
            key(RIGHT);
        }
        assertEquals(5, title().getSelectedAction());
    }

    private static String label() throws Exception {
        return ((String[]) get(title(), "menuLabels"))[getInt(title(), "selectedIndex")];
    }

    private static DataInputStream socialRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("facebook.cfg", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void aCancellingTheTokenChangesNothing() throws Exception {
        selectSocial();
        key(FIRE);
        waitFor(GameScene.class);
        key(FIRE);
        TextInputScreen token = (TextInputScreen) waitFor(TextInputScreen.class);
        type("2");
        // RIGHT_SOFT cancels the token prompt, leaving result null, the setting off and no record
        // store written at all.
        key(RIGHT_SOFT);
        toTitle();
        assertNull(token.result);
        assertFalse(SocialConfig.enabled);
        assertEquals(Strings.getString(5, 3), label());
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }

    @Test
    public void bTypedTokenAndNameTurnTheSettingOnAndOff() throws Exception {
        selectSocial();
        key(FIRE);
        waitFor(GameScene.class);
        key(FIRE);
        TextInputScreen token = (TextInputScreen) waitFor(TextInputScreen.class);
        key('2');
        type("2#3*4");
        key(-8);
        key(FIRE);
        // A running prompt with no result yet tells the name prompt apart from the finished token
        // prompt, which token still refers to.
        waitUntil("the name prompt", new Check() {
            public boolean holds() {
                return top() instanceof TextInputScreen && top() != null && top().running
                        && ((TextInputScreen) top()).result == null;
            }
        }, 10000);
        assertEquals("B D", token.result);
        type("8");
        type("9999");
        key(FIRE);
        waitFor(GameScene.class);
        key(FIRE);
        toTitle();
        assertTrue(SocialConfig.enabled);
        assertEquals(Strings.getString(5, 2), label());
        DataInputStream saved = socialRecord();
        // The record holds the on flag, the token, then the stored user name, read in that order.
        assertTrue(saved.readBoolean());
        assertEquals("B D", saved.readUTF());
        assertEquals(SocialConfig.userName, saved.readUTF());

        // With the setting on, FIRE on the same entry and on the confirmation turns it off with no
        // text prompts, and the record's flag is rewritten as false.
        key(FIRE);
        waitFor(GameScene.class);
        key(FIRE);
        toTitle();
        assertFalse(SocialConfig.enabled);
        assertEquals(Strings.getString(5, 3), label());
        assertFalse(socialRecord().readBoolean());
    }

    @Test
    public void cLevelCodeAsksForTheStage() throws Exception {
        while (getInt(title(), "selectedIndex") != 0) {
            key(RIGHT);
        }
        // The sum is reset so only these five presses count; they bring it to 72 while New game
        // stays selected.
        GameRunner.levelCodeSum = 0;
        keys(new int[] {LEFT, DOWN, UP, UP, RIGHT});
        assertEquals(72, GameRunner.levelCodeSum);
        assertEquals(0, title().getSelectedAction());
        // At that sum, FIRE on New game opens a prompt for the stage number instead of the stage
        // picture, and typing 3 starts stage 3.
        key(FIRE);
        TextInputScreen prompt = (TextInputScreen) waitFor(TextInputScreen.class);
        type("3");
        key(FIRE);
        assertEquals("3", prompt.result);
        through("stage 3", new Check() {
            public boolean holds() {
                return top() instanceof Game && Game.getLevelId() == 3;
            }
        });
    }

    @Test
    public void aDigitKeysInModeOneTypeOnlyInNumericMode() {
        // In the mode given as 1, a digit alone types nothing; after two '*' presses the same
        // digit types "2".
        MultiTapInput input = new MultiTapInput(1, 5, 6);
        input.pressKey('2');
        assertNull(input.getText());
        input.pressKey('*');
        input.pressKey('*');
        input.pressKey('2');
        assertEquals("2", input.getText());
    }
}
