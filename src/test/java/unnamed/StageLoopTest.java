package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageLoopTest {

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

    @Test
    public void explore() throws Exception {
        levelPrompt("2");
        GameScreen pic = (GameScreen) waitFor(GameScreen.class);
        System.out.println("pic " + get(pic, "title") + " / " + get(pic, "message") + " arrows " + get(pic, "showArrows"));
        key(FIRE);
        final Game game = (Game) waitFor(Game.class);
        System.out.println("level " + Game.levelId + " state " + get(game, "state"));
        waitUntil("play", new Check() {
            public boolean holds() throws Exception {
                return getInt(game, "state") == 1;
            }
        }, 20000);
        canvas().keyPressed(RIGHT);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 40 && top() == game; i++) {
            Thread.sleep(100);
            if (i % 5 == 0) System.out.println("x " + (game.player.posX >> 16) + " gold " + game.player.gold + " ai " + game.player.ai.state + " anim " + game.player.frame + " atEnd " + ((AnimatedSprite) game.player).atEnd + " animating " + game.player.isAnimating() + " pt " + PendingTable.entries[0][0] + "," + PendingTable.entries[0][1] + "," + PendingTable.entries[0][2]);
        }
        canvas().keyReleased(RIGHT);
        System.out.println("after " + (System.currentTimeMillis() - t0) + " top " + top());
        for (int i = 0; i < 40; i++) {
            Scene s = top();
            System.out.println("top " + s + " level " + Game.levelId);
            if (s instanceof ChoiceDialog) key(FIRE);
            else if (s instanceof GameScene) key(RIGHT_SOFT);
            else Thread.sleep(500);
            if (s instanceof Game && Game.levelId == 21) break;
        }
        Game g2 = (Game) top();
        System.out.println("gold " + g2.player.gold + " health " + g2.player.health);
    }
}
