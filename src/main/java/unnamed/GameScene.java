/*
 * Shows one text string in a scrolling panel below a message bar and blocks until a key closes it.
 * Each static runner builds an instance through the private constructor, picks full or half-height
 * layout with setFullLayout, then calls run(). step() is the frame loop; it works on key events
 * that handleKey and handleKeyRelease record in PendingTable. runScene and runSceneSkipping return
 * false only when key 7 ended the scene, so callers read them as yes or no.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends Scene {
    private Widget style;
    private ScrollPanel scrollView;
    private MessageBox titleBar;
    private int lastWidth;
    private int lastHeight;
    /**
     * Set only by key 7. The runners return its negation, so 7 means no and the other exit keys
     * mean yes.
     */
    private boolean exitKeyPressed;
    private boolean playIntro;
    private boolean playOutro;
    private int introId;
    private int outroId;
    /**
     * Scroll step in pixels, one twentieth of the canvas height, e.g. 16 on a 320-pixel canvas.
     */
    private int margin;
    /**
     * setFullLayout keeps fullLayout and halfLayout as opposites.
     */
    private boolean fullLayout;
    private boolean halfLayout;
    private boolean exitRequested;


    public static boolean runScene(String sceneName, boolean autoDelay) throws Exception {
        GameScene scene;
        (scene = new GameScene(sceneName)).setFullLayout(autoDelay);
        scene.run();
        return !scene.exitKeyPressed;
    }

    /**
     * Same as runScene, but with titleBar.rightSoftkey set to 1. Callers use the result as a yes/no
     * answer.
     */
    public static boolean runSceneSkipping(String sceneName, boolean displayTime) throws Exception {
        GameScene scene = new GameScene(sceneName);
        scene.setFullLayout(displayTime);
        scene.titleBar.rightSoftkey = 1;
        scene.run();
        return !scene.exitKeyPressed;
    }

    public static void runTitledScene(String title_, String sceneName, boolean background) throws Exception {
        GameScene scene = new GameScene(sceneName);
        scene.setFullLayout(background);
        scene.setTitle(title_);
        scene.style.alignment = 12;
        scene.run();
    }

    private GameScene(String sceneName_) throws Exception {
        // The label draws its text in the first font of Resources.fontNames. Resources.loadAll
        // must have run first, because the skin images and resourceLoader used below are set
        // there.
        style = new Label2(sceneName_, Resources.fontNames[0]);
        scrollView = new ScrollPanel(style);
        titleBar = new MessageBox();
        scrollView.setAutoSize(false);
        scrollView.setActive(true);
        style.setActive(true);
        scrollView.setOrigin(0, 0);
        scrollView.alignment = 12;
        scrollView.setRenderer(Background.solidFill(328965));
        scrollView.setBorder(new GridBorder(Resources.windowSkinImage, 0, Resources.windowSkinImage, 0));
        scrollView.setLabels(Resources.resourceLoader.getImage("scrollbarSkin.is"), 0);
        titleBar.leftSoftkey = 0;
        titleBar.restart(true);
        margin = MainCanvas.canvasHeight / 20;
    }

    private void setTitle(String sceneName_) throws Exception {
        titleBar.setText(sceneName_);
    }

    private void setFullLayout(boolean fullLayout_) throws Exception {
        fullLayout = fullLayout_;
        halfLayout = !fullLayout;
    }

    public final void step() throws Exception {
        PendingTable.reset();
        running = true;
        exitRequested = false;
        // Zeroing the last size means the size comparison in updateLayout sees a change on its
        // first call.
        lastWidth = lastHeight = 0;
        exitKeyPressed = false;
        updateLayout();
        if (playIntro) {
            (new ScreenFade(introId)).startFadeIn();
        }
        // One pass per frame: tick timing, act on queued keys, draw via repaintNow, then wait with
        // 80 passed to Timing.waitFrame. The exit flag is checked after drawing, so the frame in
        // which an exit key is handled is still painted.
        while (true) {
            Timing.tick();
            handleInput();
            repaintNow();
            Timing.waitFrame(80);
            if (exitRequested) {
                break;
            }
        }
        if (playOutro) {
            (new ScreenFade(outroId)).startFadeOut();
        }
    }

    public final void onLoad() throws Exception {
        updateLayout();
    }

    private void updateLayout() throws Exception {
        int width = MainCanvas.canvasWidth;
        // Height left for the panel once the message bar's height is taken off; the half layout
        // uses half of it. Example: a 320 canvas minus a 20-pixel bar gives 300, so 150.
        int height = MainCanvas.canvasHeight - titleBar.totalHeight;
        if (fullLayout) {
            scrollView.setPosition(width, height);
            scrollView.setSize(width, height);
        } else if (halfLayout) {
            scrollView.setPosition(width, height / 2);
            scrollView.setSize(width, height / 2);
        } else if (width != lastWidth || height != lastHeight) {
            if (scrollView.getContentWidth() > width || scrollView.getContentHeight() > height) {
                scrollView.content.setActive(true);
                scrollView.onUpdate();
            }
            if (scrollView.content.getContentHeight() < height) {
                scrollView.restoreContent();
            }
            lastWidth = width;
            lastHeight = height;
        }
    }

    private void handleInput() throws Exception {
        int idx = 0;
        // Each entry holds the key code at [0], the event type at [1] and at [2] a pass counter
        // that this loop raises on every frame it sees the entry.
        while (idx < PendingTable.entries.length) {
            int keyCode = PendingTable.entries[idx][0];
            int pressCount = PendingTable.entries[idx][2];
            int eventType = PendingTable.entries[idx][1];
            // react on the first press and on every second repeat
            if (eventType == -1002 && (pressCount == 0 || pressCount % 2 == 0)) {
                if (pressCount == 0) {
                    // Exit keys act only on the counter-0 pass, so holding one does not fire it
                    // again. 5, 6 and 53 (the digit 5 as MainCanvas.mapKeyCode passes it) close
                    // with a yes; 7 closes with a no.
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case 53:
                            exitRequested = true;
                            break;
                        case 7:
                            exitRequested = true;
                            exitKeyPressed = true;
                    }
                }
                // 12288 and 16384 are what MainCanvas.mapKeyCode returns for the up and down game
                // actions, and 50 and 56 are the digits 2 and 8. Both pairs scroll by margin on
                // every even pass while held.
                switch (keyCode) {
                    case 12288:
                    case 50:
                        scrollView.scrollLeft(margin);
                        break;
                    case 16384:
                    case 56:
                        scrollView.scrollRight(margin);
                        break;
                }
            }
            // The counter rises for every entry, matched or not, and this is what spaces out the
            // repeats above.
            PendingTable.entries[idx][2]++;
            ++idx;
        }
        PendingTable.clearDone();
    }

    public final void draw(Graphics g, boolean needsRepaint) throws Exception {
        // The message bar is painted first and the scroll panel after it, so the panel is on top
        // wherever they overlap; needsRepaint is not used.
        titleBar.paint(g);
        scrollView.paint(g);
    }

    /**
     * Key callbacks only record the key, and the reaction comes on the next pass of step's loop.
     */
    public final void handleKey(int keyCode_) throws Exception {
        PendingTable.markPending(keyCode_);
    }

    public final void handleKeyRelease(int keyCode_) throws Exception {
        PendingTable.markDone(keyCode_);
    }
}
