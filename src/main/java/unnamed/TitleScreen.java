/*
 * Title menu scene. step loads resources while a worker runs on the HUD layer, fades in, then
 * ticks every 80 ms until an entry sets finished, and finally fades out and frees everything.
 * Phase 0 shows a logo panel for 20 ticks. Phase 1 shows the cover picture and a message bar
 * holding the label of the current entry. menuLabels and menuActions are parallel arrays: the 4
 * and 6 number keys move through them and the 5 key runs the selected action. handleKey only
 * queues presses in PendingTable; processEvents consumes them during loop ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends Scene
{
    private int phase; // 0=splash,1=main
    /**
     * Set only by actions 0, 1 and -1, and it ends the loop in step.
     */
    private boolean finished;
    private ImageCache loader;
    private SpriteSheet titleFont;
    private ItemRow coverPicture;
    private MessageBox messageBox;
    private HeaderBar titleBar, menuPanel;
    private MenuScreen cursor;

    /**
     * Index i in both arrays describes one entry, so every insert must hit both at the same
     * position.
     */
    private String[] menuLabels;
    private int[] menuActions;
    private int selectedIndex;

    /**
     * Counts ticks in phase 0.
     */
    private int frameCounter;

    public TitleScreen() throws Exception
    {
    }

    /**
     * Called at the end of step after running is cleared, because draw dereferences titleFont,
     * menuPanel, coverPicture and messageBox. The image cache is cleared before its reference is
     * dropped.
     */
    private void dispose()
    {
        cursor.release();
        titleBar.clearIcon();
        menuPanel.clearIcon();
        titleFont = null;
        coverPicture = null;
        messageBox = null;
        titleBar = menuPanel = null;
        cursor = null;
        loader.clearImages();
        loader = null;
        System.gc();
    }

    public final void step() throws Exception
    {
        // Not drawn until its resources exist (Scene.run has raised the flag); the loading
        // indicator above it keeps being painted meanwhile.
        running = false;
        PendingTable.reset();
        // The worker on Resources.hudLayer runs only while resources load and the menu is built,
        // and is stopped before the fade-in.
        GeometryUtil.runInWorker(Resources.hudLayer);
        initResources();
        initGame();
        // Must run after initGame, because it writes into the menuLabels array that buildMenu
        // creates.
        updateToggleLabel();
        GeometryUtil.stopWorker(Resources.hudLayer);
        running = true;
        new ScreenFade(0).startFadeIn();
        // Each iteration advances time, runs one logic tick, repaints synchronously and sleeps 80
        // ms. Phase 0's 20 ticks therefore take at least about 1.6 s.
        do
        {
            Timing.tick();
            tickIntro();
            repaintNow();
            Timing.sleep(80);
        } while (!finished);
        new ScreenFade(0).startFadeOut();
        running = false;
        dispose();
    }

    private void initResources() throws Exception
    {
        loader = new ImageCache();
        coverPicture = new ItemRow(loader.getImage("picCover.is"));
        titleFont = loader.getImage("coverTitle.si");
        messageBox = new MessageBox();
        titleBar = new HeaderBar(1, 2, titleFont.getFrameHeight(0), null);
        // Portrait screens leave four title-font frame heights above the centre and landscape
        // screens five. With halfHeight=160 and frames 20 pixels tall, that is y=80 or y=60.
        int i = MainCanvas.canvasWidth < MainCanvas.canvasHeight ? MainCanvas.halfHeight-4*titleFont.getFrameHeight(0) : MainCanvas.halfHeight-5*titleFont.getFrameHeight(0);
        menuPanel = new HeaderBar(1, i, titleFont.getFrameHeight(0), Resources.logoImage);
        cursor = new MenuScreen();
    }

    private void initGame() throws Exception
    {
        phase = 0;
        frameCounter = 0;
        finished = false;
        Strings.setFont(Resources.fontNames[0]);
        messageBox.leftSoftkey = 5;
        messageBox.rightSoftkey = 6;
        messageBox.restart(true);
        buildMenu();
        messageBox.setText(menuLabels[selectedIndex]);
        // Both coordinates are shifted left 16 bits. The cursor sits at the horizontal centre and
        // half a bar frame above the bottom: height 320 with a 40-pixel frame gives 300<<16.
        cursor.setPosition2D(MainCanvas.halfWidth<<16, (MainCanvas.canvasHeight-messageBox.barSheet.getFrameHeight(2)/2)<<16);
    }

    /**
     * Insertion order fixes the indices that updateToggleLabel and updateSoundLabel write to.
     * Without a save, index 0 holds the speed label and index 2 the social entry. A save entry
     * inserted at 0 shifts both by one, to 1 and 3. Custom entries are inserted before the save
     * entry, so it shifts them too.
     */
    private void buildMenu() throws Exception
    {
        selectedIndex = 0;
        menuLabels = GeometryUtil.formatInts(Resources.spriteGroupM, 0);
        menuActions = Resources.spriteGroupN;
        if (MenuConfig.getCount() > 0)
        {
            // Custom entries take consecutive positions 4, 5, ... in MenuConfig order, with action
            // codes 100, 101, ...
            for (int i = 0; i < MenuConfig.getCount(); i++)
            {
                menuLabels = GeometryUtil.insertStringAt(menuLabels, 4+i, MenuConfig.getMenuName(i));
                menuActions = GeometryUtil.insertIntAt(menuActions, 4+i, 100+i);
            }
        }
        if (SaveStore.hasSave())
        {
            menuLabels = GeometryUtil.insertStringAt(menuLabels, 0, Strings.getString(0, 3));
            menuActions = GeometryUtil.insertIntAt(menuActions, 0, 1);
        }
        int i = (SaveStore.hasSave()) ? 1 : 0;
        menuLabels = GeometryUtil.insertStringAt(menuLabels, 2+i, Strings.getString(5, (SocialConfig.enabled)?2:3));
        menuActions = GeometryUtil.insertIntAt(menuActions, 2+i, 5);
    }

    /**
     * Once step returns, this gives the code of the entry that ended the loop, because finished is
     * set only by activateSelected for that entry.
     */
    public final int getSelectedAction()
    {
        return menuActions[selectedIndex];
    }

    private void tickIntro() throws Exception
    {
        if (phase == 0)
        {
            // On the 21st tick the screen fades out, the scene switches to the menu phase and then
            // fades in. Input is only processed after that switch.
            if (++frameCounter > 20)
            {
                frameCounter = 0;
                new ScreenFade(0).startFadeOut();
                phase = 1;
                new ScreenFade(0).startFadeIn();
            }
        }
        else
        {
            processEvents();
        }
    }

    private void updateToggleLabel()
    {
        // The offset skips the save entry when it exists. The label text follows Timing's current
        // fast mode.
        int i = ((SaveStore.hasSave())?1:0);
        if (Timing.isFastMode())
        {
            menuLabels[1+i] = Strings.getString(0, 2);
        }
        else
        {
            menuLabels[1+i] = Strings.getString(0, 1);
        }
    }

    private void updateSoundLabel()
    {
        int i = (SaveStore.hasSave())?1:0;
        int j = (SocialConfig.enabled)?2:3;
        // Writes the same slot buildMenu filled: string 2 when the social setting is on, string 3
        // when it is off.
        menuLabels[2+i] = Strings.getString(5, j);
    }

    public final void draw(Graphics g, boolean bl) throws Exception
    {
        GraphicsUtil.clipToScreen(g);
        GraphicsUtil.fillScreen(g, 0);
        if (phase == 0)
        {
            // Phase 0 draws title-font frame 0 and the panel, then string 15 wrapped to the canvas
            // width minus 6 pixels at the panel's vertical middle.
            titleFont.drawFrame(g, 0, MainCanvas.halfWidth, menuPanel.computeAnchorY(), -16777213, 0);
            menuPanel.paint(g);
            Strings.drawString(g, MainCanvas.halfWidth, menuPanel.computeAnchorY()+(menuPanel.height/2), -16777183, Strings.wrap(Strings.getString(15), MainCanvas.canvasWidth-6));
        }
        else
        {
            coverPicture.paint(g, MainCanvas.halfWidth, MainCanvas.halfHeight, -16777213);
            messageBox.paint(g);
        }
        GraphicsUtil.clipToScreen(g);
    }

    private void activateSelected() throws Exception
    {
        switch (menuActions[selectedIndex])
        {
        // These codes end the menu loop; the entry's code stays readable through
        // getSelectedAction.
        case 0:
        case 1:
        case -1:
            finished = true;
            return;
        case 2:
            GameScene.runTitledScene(Strings.getString(0, 7), Strings.getString(0, 8), true);
            return;
        case 3:
            // The fast and slow flags are both flipped. The label and bar text are refreshed
            // because the selected entry is this toggle.
            Timing.setFastMode(!Timing.isFastMode());
            Timing.setSlowMode(!Timing.isSlowMode());
            updateToggleLabel();
            messageBox.setText(menuLabels[selectedIndex]);
            return;
        case 4:
            GameScene.runTitledScene(Strings.getString(0, 5), Strings.getString(0, 6), true);
            return;
        case 5:
            // The bar is hidden while the setting and label change, then shown again.
            messageBox.visible = false;
            if (SocialConfig.enabled)
            {
                SocialConfig.disable();
            }
            else
            {
                SocialConfig.load();
            }
            updateSoundLabel();
            messageBox.setText(menuLabels[selectedIndex]);
            messageBox.visible = true;
            return;
        default:
            return;
        }
    }

    /**
     * Wraps around: with 5 entries, moving back from index 0 lands on 4.
     */
    private void selectPrevious() throws Exception
    {
        if (--selectedIndex < 0)
        {
            selectedIndex = menuActions.length-1;
        }
        messageBox.setText(menuLabels[selectedIndex]);
    }

    private void selectNext() throws Exception
    {
        if (++selectedIndex >= menuActions.length)
        {
            selectedIndex = 0;
        }
        messageBox.setText(menuLabels[selectedIndex]);
    }

    /**
     * Each entry holds key code, event type and repeat count. Type -1002 entries are handled on
     * every pass, and -1003 entries only when their count is 0. The 5 key (code 5 or 53) activates
     * only on a fresh -1002 entry. Navigation runs on the first pass of either type and on even
     * counts of a held -1002 entry. For example, holding 6 calls selectNext at counts 0, 2, 4, so
     * once every other tick.
     */
    private void processEvents() throws Exception
    {
        for (int i = 0; i < PendingTable.entries.length; i++)
        {
            int keyCode = PendingTable.entries[i][0];
            int repeatCount = PendingTable.entries[i][2];
            int eventType;
            if (((eventType=PendingTable.entries[i][1]) == -1002) || ((eventType == -1003) && (repeatCount == 0)))
            {
                if ((eventType == -1002) && (repeatCount == 0) && ((keyCode == 5) || (keyCode == 53)))
                {
                    activateSelected();
                }
                else if (((eventType == -1002) && (repeatCount == 0)) || (repeatCount % 2 == 0))
                {
                    switch (keyCode)
                    {
                    // Codes 12288 and 16384 only add to GameRunner.levelCodeSum. The navigation
                    // keys add to it as well: 50 for previous, 3 for next.
                    case 12288:
                        GameRunner.levelCodeSum += 5;
                        break;
                    case 16384:
                        GameRunner.levelCodeSum += 9;
                        break;
                    case 4096:
                    case 6:
                    case 52:
                        GameRunner.levelCodeSum += 50;
                        selectPrevious();
                        break;
                    case 8192:
                    case 7:
                    case 54:
                        GameRunner.levelCodeSum += 3;
                        selectNext();
                        break;
                    }
                }
                // Every handled entry's count rises, so a -1003 entry is not handled a second
                // time.
                PendingTable.entries[i][2]++;
            }
        }
        PendingTable.clearDone();
    }

    /**
     * Only queues the key; the menu reacts in processEvents on a later loop tick.
     */
    public final void handleKey(int keyCode){
        PendingTable.markPending(keyCode);
    }

    public final void handleKeyRelease(int event) throws Exception{
        PendingTable.markDone(event);
    }
}
