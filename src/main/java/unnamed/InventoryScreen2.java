/*
 * Runs a modal inventory scene with two views over the player's Inventory. Mode 0 lists the three
 * equipSlot items with their per-item and total stat modifiers. Mode 1 shows all
 * Inventory.SLOT_COUNT slots as a four-column grid, with blinking usable items and stack counts.
 * enter() loads images, builds every panel once, picks the starting mode and calls run(); step()
 * then loops tick, repaintNow and an 80 ms sleep until an exit key sets finished, and release()
 * drops all references. Keys reach processInput only through PendingTable, filled by handleKey and
 * handleKeyRelease.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen2 extends Scene {
    /**
     * Number of selectable slots in the current view: 3 in mode 0, player.findFreeSlot() in mode
     * 1; selectSlot wraps selectedSlot within it.
     */
    public static int itemCount;

    private int selectedSlot;
    private int mode;
    /**
     * Input gate: processInput ignores every key until activate() sets this to 1.
     */
    private int ready;
    /**
     * Set by requestExit, which ends the step() loop.
     */
    private boolean finished;
    /**
     * Alternates the selected grid cell between two colours in draw.
     */
    private boolean blinkOn;
    private int gold;
    private int weight;
    private String hintText;
    private TableLayout mainPanel;
    private TableLayout rootPanel;
    private TableLayout itemsPanel;
    private TableLayout headsPanel;
    private TableLayout gridPanel;
    private TableLayout statsPanel;
    private MessageBox dialogBox;
    private int cellWidth;
    private int cellHeight;
    private Game gameState;
    private ImageCache resources;
    private Inventory player;
    private SpriteSheet itemSheet;
    private SpriteSheet headsImage;
    private Label2 labelA;
    private Label2 labelB;
    private int columns;
    private int rows;
    private Background background;
    /**
     * Starts at 1 in activate(); draw uses its parity to pace the blink.
     */
    private int frameCounter;

    public InventoryScreen2() throws Exception {
        // Zero keeps processInput from reacting before enter() has built the panels.
        ready = 0;

        blinkOn = false;
    }

    /**
     * Must run after gameState is set, because it reads the image cache from it.
     */
    private void loadResources() throws Exception {
        resources = gameState.imageCache;
        // makeFlags(1) gives a ten-entry array with only index 1 true, passed as the load option
        // for this sheet.
        headsImage = resources.getImage("headsDialog.is",
                makeFlags(1));
        dialogBox = new MessageBox();
        dialogBox.leftSoftkey = 1;
        dialogBox.rightSoftkey = 6;
        dialogBox.restart(true);
        itemSheet = resources.getImage("inventoryItems.is");

        // Cell sizes scale from a 480 by 640 reference: a 240 by 320 canvas gives cellWidth 30 and
        // cellHeight 20.
        cellWidth = (MainCanvas.canvasWidth * 60) / 480;
        cellHeight = (MainCanvas.canvasHeight * 40) / 640;

        // Alpha-capable canvases get a translucent tint; others get a checker fill. Either way,
        // draw paints it before the panels.
        if (MainCanvas.isAlphaSupported()) {
            background = Background.tintFill(328965, 150);
            return;
        }

        background = Background.checkerFill(328965, 3);
    }

    private void activate() {
        ready = 1;
        frameCounter = 1;
    }

    /**
     * Opens input via activate(), then creates the layouts. TableLayout takes columns then rows,
     * matching the setCell(column, row) calls that follow.
     */
    private void buildPanels() throws Exception {
        activate();

        player = gameState.player;
        mainPanel = new TableLayout(1, 1);
        // Four rows: title, item and stats strip, the mode caption, and the mode's panel that
        // setMode places.
        rootPanel = new TableLayout(1, 4);
        // Three columns: the heads slot, an empty spacer column cellWidth wide, and the stats
        // panel.
        itemsPanel = new TableLayout(3, 1);
        statsPanel = new TableLayout(1, 2);
        mainPanel.background = Background.solidFill(328965);
        mainPanel.setBorder(new GridBorder(Resources.windowSkinImage, 0, null, 0));

        mainPanel.alignment = 12;

        mainPanel.setActive(true);
        mainPanel.layoutFlags = 1;

        // labelA and labelB are the row-2 captions that setMode swaps for mode 0 and mode 1.
        labelA = new Label2(new StringBuffer().append(Strings.getString(1, 1))
                .append(": ").toString(),
                Resources.fontNames[0]);
        labelB = new Label2(new StringBuffer().append(Strings.getString(1, 3))
                .append(": ").toString(),
                Resources.fontNames[0]);
    }

    /**
     * Needs player from buildPanels. Gold and weight are captured into labels here; refreshStats
     * later replaces those labels.
     */
    private void buildInfoPanel() throws Exception {
        gold = player.gold;
        weight = player.getWeight();

        Widget goldLabel = new Label2(new StringBuffer().append(Strings.getString(1, 9))
                .append(": ").append(gold).toString(),
                Resources.fontNames[0]);
        Widget weightLabel = new Label2(new StringBuffer().append(Strings.getString(1, 10))
                .append(": ").append(weight).toString(),
                Resources.fontNames[0]);
        Widget titleLabel = new Label2(new StringBuffer().append(Strings.getString(1, 2))
                .append(": ").toString(),
                Resources.fontNames[0]);

        ItemSlot headsSlot = new ItemSlot(headsImage, 1);

        titleLabel.alignment = 36;
        goldLabel.alignment = 34;
        weightLabel.alignment = 34;

        statsPanel.setCell(0, 0, goldLabel);
        statsPanel.setCell(0, 1, weightLabel);
        // Row 1 gets a fixed cellHeight while row 0 is fitted to its content.
        statsPanel.setRowHeight(1, cellHeight);
        statsPanel.fitRow(0);
        statsPanel.setActive(true);

        itemsPanel.setCell(0, 0, headsSlot);
        itemsPanel.setCell(2, 0, statsPanel);
        itemsPanel.setColumnWidth(1, cellWidth);
        itemsPanel.fitColumn(0);
        itemsPanel.fitColumn(2);
        itemsPanel.setActive(true);

        // Portrait canvases at least 200 wide get a strip 1.5 cellHeight tall, others 2
        // cellHeight: with cellHeight 20 that is 30 or 40.
        if ((MainCanvas.canvasWidth >= 200)
                && (MainCanvas.canvasWidth <= MainCanvas.canvasHeight)) {
            itemsPanel.setRowHeight(0, (3 * cellHeight) / 2);
        } else {
            itemsPanel.setRowHeight(0, (4 * cellHeight) / 2);
        }

        rootPanel.setCell(0, 0, titleLabel);
        rootPanel.setCell(0, 1, itemsPanel);
    }

    /**
     * Resets itemCount for the chosen mode, puts that mode's panel in root row 3 and its caption
     * in row 2, then relays out. The relayout also moves the selection back to slot 0.
     */
    private void setMode(int mode) throws Exception {
        this.mode = mode;

        if (mode == 0) {
            itemCount = 3;
            rootPanel.setCell(0, 3, headsPanel);
            rootPanel.setCell(0, 2, labelA);
        } else if (mode == 1) {
            itemCount = player.findFreeSlot();
            rootPanel.setCell(0, 3, gridPanel);
            rootPanel.setCell(0, 2, labelB);
        }

        layoutPanels();
    }

    /**
     * Returns ten flags where only flags[index] is true; an index outside 0..9 gives all false.
     */
    private static boolean[] makeFlags(int index) {
        boolean[] flags = new boolean[10];

        for (int i = 0; i < flags.length; i++) {
            flags[i] = (i == index);
        }

        return flags;
    }

    /**
     * Builds the mode-0 table. Row 0 holds the three stat names in columns 1 to 3. Column 0 holds
     * the equipped item icons in rows 1 to 3 and the totals caption in row 4. Each item row lists
     * that item's three modifiers.
     */
    private void buildStatsPanel() throws Exception {
        selectedSlot = 0;
        itemCount = 3;
        headsPanel = new TableLayout(4, 5);

        // Canvases 200 pixels wide or less shorten each stat name to its first four characters
        // plus a dot.
        String attackName = MainCanvas.canvasWidth > 200
                ? Strings.getString(1, 5)
                : new StringBuffer().append(Strings.getString(1, 5).substring(0, 4))
                        .append(".").toString();
        String defenseName = MainCanvas.canvasWidth > 200
                ? Strings.getString(1, 6)
                : new StringBuffer().append(Strings.getString(1, 6).substring(0, 4))
                        .append(".").toString();
        String armorName = MainCanvas.canvasWidth > 200
                ? Strings.getString(1, 7)
                : new StringBuffer().append(Strings.getString(1, 7).substring(0, 4))
                        .append(".").toString();

        Widget attackLabel = new Label2(attackName, Resources.fontNames[0]);
        Widget defenseLabel = new Label2(defenseName, Resources.fontNames[0]);
        Widget armorLabel = new Label2(armorName, Resources.fontNames[0]);

        attackLabel.alignment = 36;
        defenseLabel.alignment = 36;
        armorLabel.alignment = 36;

        Label2 totalsLabel = new Label2(new StringBuffer().append(Strings.getString(1, 8))
                .append(": ").toString(),
                Resources.fontNames[0]);

        ItemSlot head = null;
        ItemSlot shield = null;
        ItemSlot cloak = null;

        headsPanel.setBorder(new GridBorder(1, 1, 3355443, 3355443));

        // 255 marks an empty slot. Its icon cell stays null and its modifier row is left blank, so
        // it adds zero to the totals.
        if (player.equipSlot0 != 255) {
            head = new ItemSlot(itemSheet, player.equipSlot0);
        }

        if (player.equipSlot1 != 255) {
            shield = new ItemSlot(itemSheet, player.equipSlot1);
        }

        if (player.equipSlot2 != 255) {
            cloak = new ItemSlot(itemSheet, player.equipSlot2);
        }

        headsPanel.setCell(0, 1, head);
        headsPanel.setCell(0, 2, shield);
        headsPanel.setCell(0, 3, cloak);
        headsPanel.setCell(0, 4, totalsLabel);
        headsPanel.setCell(1, 0, attackLabel);
        headsPanel.setCell(2, 0, defenseLabel);
        headsPanel.setCell(3, 0, armorLabel);
        // Column 0 and rows 1 to 4 take their size from frame 19 of the item sheet.
        headsPanel.setColumnWidth(0, itemSheet.getFrameWidth(19));

        for (int i = 1; i < headsPanel.rowCount; i++) {
            headsPanel.setRowHeight(i, itemSheet.getFrameHeight(19));
        }

        int attackA = 0;
        int attackB = 0;
        int attackC = 0;
        int defenseA = 0;
        int defenseB = 0;
        int defenseC = 0;
        int armorA = 0;
        int armorB = 0;
        int armorC = 0;
        Inventory actor = gameState.player;

        // The equipSlot0 row shows the actor's attackA/B/C, the equipSlot1 row its defenseA/B/C,
        // and the equipSlot2 row the StoryData.transitionTable entry for that slot's item.
        if (player.equipSlot0 != 255) {
            attackA = actor.attackA;
            attackB = actor.attackB;
            attackC = actor.attackC;
            // A plus sign is prefixed only for zero or more; negative values already print their
            // minus.
            headsPanel.setCell(1, 1, new Label2(new StringBuffer()
                    .append((attackA >= 0) ? "+" : "")
                    .append(attackA).toString(), Resources.fontNames[0]));
            headsPanel.setCell(2, 1, new Label2(new StringBuffer()
                    .append((attackB >= 0) ? "+" : "")
                    .append(attackB).toString(), Resources.fontNames[0]));
            headsPanel.setCell(3, 1, new Label2(new StringBuffer()
                    .append((attackC >= 0) ? "+" : "")
                    .append(attackC).toString(), Resources.fontNames[0]));
        }

        if (player.equipSlot1 != 255) {
            defenseA = actor.defenseA;
            defenseB = actor.defenseB;
            defenseC = actor.defenseC;
            headsPanel.setCell(1, 2, new Label2(new StringBuffer()
                    .append((defenseA >= 0) ? "+" : "")
                    .append(defenseA).toString(), Resources.fontNames[0]));
            headsPanel.setCell(2, 2, new Label2(new StringBuffer()
                    .append((defenseB >= 0) ? "+" : "")
                    .append(defenseB).toString(), Resources.fontNames[0]));
            headsPanel.setCell(3, 2, new Label2(new StringBuffer()
                    .append((defenseC >= 0) ? "+" : "")
                    .append(defenseC).toString(), Resources.fontNames[0]));
        }

        if (player.equipSlot2 != 255) {
            armorA = StoryData.transitionTable[player.equipSlot2][0];
            armorB = StoryData.transitionTable[player.equipSlot2][1];
            armorC = StoryData.transitionTable[player.equipSlot2][2];
            headsPanel.setCell(1, 3, new Label2(new StringBuffer()
                    .append((armorA >= 0) ? "+" : "")
                    .append(armorA).toString(), Resources.fontNames[0]));
            headsPanel.setCell(2, 3, new Label2(new StringBuffer()
                    .append((armorB >= 0) ? "+" : "")
                    .append(armorB).toString(), Resources.fontNames[0]));
            headsPanel.setCell(3, 3, new Label2(new StringBuffer()
                    .append((armorC >= 0) ? "+" : "")
                    .append(armorC).toString(), Resources.fontNames[0]));
        }

        // Each total sums one stat column over the three item rows, so totalAttack adds the first
        // modifier of every item.
        int totalAttack = attackA + defenseA + armorA;
        int totalDefense = attackB + defenseB + armorB;
        int totalArmor = attackC + defenseC + armorC;

        // Totals print the base value, then the signed sum: baseValueA 10 with totalAttack -2
        // shows 10-2, and with 3 shows 10+3.
        headsPanel.setCell(1, 4, new Label2(new StringBuffer()
                .append(player.baseValueA)
                .append((totalAttack >= 0) ? "+" : "")
                .append(totalAttack).toString(), Resources.fontNames[0]));
        headsPanel.setCell(2, 4, new Label2(new StringBuffer()
                .append(player.baseValueB)
                .append((totalDefense >= 0) ? "+" : "")
                .append(totalDefense).toString(), Resources.fontNames[0]));
        headsPanel.setCell(3, 4, new Label2(new StringBuffer()
                .append(player.baseValueC)
                .append((totalArmor >= 0) ? "+" : "")
                .append(totalArmor).toString(), Resources.fontNames[0]));
    }

    /**
     * Lays the slots out four per row; rows is SLOT_COUNT divided by 4 with integer division.
     */
    private void buildGrid() throws Exception {
        selectedSlot = 0;
        itemCount = player.findFreeSlot();
        columns = 4;
        rows = Inventory.SLOT_COUNT / columns;
        gridPanel = new TableLayout(columns, rows);
        gridPanel.setBorder(new GridBorder(1, 1, 3355443, 3355443));
        fillGrid();
    }

    /**
     * Rebuilds every grid cell from the player's slots, so it is rerun after an item is consumed.
     * Slot i goes to column i % columns and row i / columns: slot 9 lands in column 1, row 2.
     */
    private void fillGrid() throws Exception {
        for (int i = 0; i < Inventory.SLOT_COUNT; i++) {
            if (player.getSlotId(i) != 255) {
                gridPanel.setCell(i % columns, i / columns,
                        new ItemSlot(itemSheet, player.getSlotId(i)));
            } else {
                gridPanel.setCell(i % columns, i / columns, null);
            }

            // Every column and row gets frame 14's size; each pass of the loop sets the same
            // values again.
            gridPanel.setColumnWidth(i % columns,
                    itemSheet.getFrameWidth(14));
            gridPanel.setRowHeight(i / columns,
                    itemSheet.getFrameHeight(14));
        }
    }

    /**
     * Fits the four root rows to their current content, then resets the selection to slot 0, which
     * refreshes highlight and hint. Last, it reinstalls rootPanel in mainPanel so the new mode
     * panel shows.
     */
    private void layoutPanels() throws Exception {
        rootPanel.fitRow(0);
        rootPanel.fitRow(1);
        rootPanel.fitRow(2);
        rootPanel.fitRow(3);
        selectedSlot = 0;
        fillBackground();
        selectSlot(selectedSlot);
        updateHint();
        rootPanel.setActive(true);
        mainPanel.setCell(0, 0, rootPanel);
        mainPanel.fitRow(0);
        mainPanel.setActive(true);
    }

    /**
     * Each pass handles input, then calls repaintNow, then pauses 80 ms. release() runs only after
     * exit, so the scene needs enter() again before reuse.
     */
    public final void step() throws Exception {
        running = true;
        finished = false;

        // Only key 6 in processInput ends this loop, so step blocks its caller until then.
        do {
            tick();
            repaintNow();
            Timing.sleep(80L);
        } while (!finished);

        release();
    }

    /**
     * Drops panel, sheet and game references. clearImages must run before resources is nulled.
     * Only enter() rebuilds them.
     */
    private void release() {
        mainPanel = null;
        rootPanel = null;
        itemsPanel = null;
        headsPanel = null;
        gridPanel = null;
        statsPanel = null;
        dialogBox = null;
        player = null;
        labelA = null;
        labelB = null;
        background = null;
        gameState = null;
        itemSheet = null;
        headsImage = null;
        resources.clearImages();
        resources = null;
    }

    /**
     * Order matters: loadResources needs gameState, each build step uses fields made by earlier
     * ones, and setMode needs both headsPanel and gridPanel before it lays out. PendingTable.reset
     * runs before activate() opens input.
     */
    public final void enter(int mode, Game gameState) throws Exception {
        this.gameState = gameState;
        loadResources();
        PendingTable.reset();
        this.mode = mode;

        buildPanels();
        buildInfoPanel();
        buildStatsPanel();
        buildGrid();
        setMode(mode);
        run();
    }

    /**
     * The selected slot's item id is mapped through StoryData.offsetToSceneId to a string index;
     * string 17 is used when the slot holds 255. In mode 0 only indices 0 to 2 set a hint, so any
     * other index keeps the previous hintText.
     */
    private void updateHint() throws Exception {
        if (mode == 0) {
            if (selectedSlot == 0) {
                if (player.equipSlot0 != 255) {
                    hintText = Strings.getString(1,
                            StoryData.offsetToSceneId(player.equipSlot0));
                } else {
                    hintText = Strings.getString(1, 17);
                }
            } else if (selectedSlot == 1) {
                if (player.equipSlot1 != 255) {
                    hintText = Strings.getString(1,
                            StoryData.offsetToSceneId(player.equipSlot1));
                } else {
                    hintText = Strings.getString(1, 17);
                }
            } else if (selectedSlot == 2) {
                if (player.equipSlot2 != 255) {
                    hintText = Strings.getString(1,
                            StoryData.offsetToSceneId(player.equipSlot2));
                } else {
                    hintText = Strings.getString(1, 17);
                }
            }
        } else if (mode == 1) {
            if (player.getSlotId(selectedSlot) != 255) {
                hintText = Strings.getString(1,
                        StoryData.offsetToSceneId(player.getSlotId(selectedSlot)));
            } else {
                hintText = Strings.getString(1, 17);
            }
        }

        dialogBox.setText(hintText);
    }

    /**
     * Resets the unselected style on each selectable cell: in mode 0 the first itemCount icon
     * cells of column 0, in mode 1 every grid cell.
     */
    private void fillBackground() throws Exception {
        if (mode == 0) {
            for (int i = 0; i < itemCount; i++) {
                headsPanel.setCellStyle(0, 1 + i,
                        Background.solidFill(328965));
            }
        } else if (mode == 1) {
            for (int i = 0; i < Inventory.SLOT_COUNT; i++) {
                gridPanel.setCellStyle(i % columns, i / columns,
                        Background.solidFill(328965));
            }
        }
    }

    /**
     * Wraps the index into 0..itemCount-1: with itemCount 3, index 3 becomes 0 and -1 becomes 2;
     * with itemCount 0 both become 0. Only mode 0 colours the selection here; draw colours it in
     * mode 1.
     */
    private void selectSlot(int index) throws Exception {
        if (index >= itemCount) {
            index = 0;
        } else if (index < 0) {
            index = itemCount - 1;

            if (index < 0) {
                index = 0;
            }
        }

        selectedSlot = index;
        fillBackground();

        if (mode == 0) {
            headsPanel.setCellStyle(0, 1 + selectedSlot,
                    Background.solidFill(5592405));
        }

        updateHint();
    }

    /**
     * Each use removes four of item 16 or one of any other item. The grid, selectable count, hint
     * and gold and weight labels are then rebuilt to match the changed inventory.
     */
    private void useSelected() throws Exception {
        int slotId;

        if ((slotId = player.getSlotId(selectedSlot)) == 16) {
            player.removeCount(player.getSlotId(selectedSlot), 4);
        } else {
            player.removeCount(player.getSlotId(selectedSlot), 1);
        }

        fillGrid();
        itemCount = player.findFreeSlot();
        updateHint();
        refreshStats();
    }

    /**
     * The dialog shows right softkey icon 6 in mode 0 and 5 in mode 1.
     */
    private void toggleMode() throws Exception{
        setMode((mode == 0) ? 1 : 0);

        if (mode == 0) {
            dialogBox.rightSoftkey = 6;
        } else {
            dialogBox.rightSoftkey = 5;
        }
    }

    private void requestExit() {
        finished = true;
    }

    private void selectPrevious() throws Exception {
        selectSlot(selectedSlot - 1);
    }

    private void selectNext() throws Exception {
        selectSlot(selectedSlot + 1);
    }

    /**
     * Both page moves step by a single slot, the same as selectPrevious and selectNext.
     */
    private void selectPreviousPage() throws Exception {
        selectSlot(selectedSlot - 1);
    }

    private void selectNextPage() throws Exception {
        selectSlot(selectedSlot + 1);
    }

    /**
     * Only mode 1 reacts, and only to items 12, 13 and 14. Each adds its own charge and bonus
     * amounts before useSelected consumes one unit; other slots are ignored.
     */
    private void useItemAt() throws Exception {
        if (mode == 1) {
            int slotId;

            if ((slotId = player.getSlotId(selectedSlot)) == 14) {
                player.addCharge(20);
                useSelected();
            } else if (slotId == 12) {
                player.addCharge(33);
                player.addBonus(5);
                useSelected();
            } else if (slotId == 13) {
                player.addCharge(5);
                player.addBonus(66);
                useSelected();
            }
        }
    }

    /**
     * frameCounter climbs to 10001, and the following tick sets it back to 1.
     */
    private void tick() throws Exception {
        processInput();

        if (frameCounter++ > 10000) {
            frameCounter = 1;
        }
    }

    /**
     * Builds new gold and weight labels from current player values. Their alignment is set after
     * setCell, on the same label objects.
     */
    private void refreshStats() throws Exception {
        gold = player.gold;
        weight = player.getWeight();

        Widget goldLabel = new Label2(new StringBuffer().append(Strings.getString(1, 9))
                .append(": ").append(gold).toString(),
                Resources.fontNames[0]);
        Widget weightLabel = new Label2(new StringBuffer().append(Strings.getString(1, 10))
                .append(": ").append(weight).toString(),
                Resources.fontNames[0]);

        statsPanel.setCell(0, 0, goldLabel);
        statsPanel.setCell(0, 1, weightLabel);
        goldLabel.alignment = 34;
        weightLabel.alignment = 34;
    }

    /**
     * Scans PendingTable entries laid out as key code, event code and repeat count. Entries with
     * event -1002, or with -1003 at repeat count 0, are handled and then have their repeat count
     * raised. clearDone runs after the scan.
     */
    private void processInput() throws Exception {
        if (ready == 1) {
            for (int i = 0; i < PendingTable.entries.length; i++) {
                int key = PendingTable.entries[i][0];
                int repeatCount = PendingTable.entries[i][2];

                if ((PendingTable.entries[i][1] == -1002)
                        || ((PendingTable.entries[i][1] == -1003) && (repeatCount == 0))) {
                    // Keys 5 and 53 use the selected item only on the first pass. After that they
                    // fall to the navigation branch, where they match no move.
                    if ((repeatCount == 0) && ((key == 5) || (key == 53))) {
                        useItemAt();
                    } else if (((PendingTable.entries[i][1] == -1002) && (repeatCount == 0))
                            || (repeatCount % 2 == 0)) {
                        // Each pair of codes maps to one move. Moves fire on the first pass and
                        // then on even repeat counts, so a key held through counts 0, 1, 2, 3
                        // moves at 0 and 2.
                        if ((key == 12288) || (key == 50)) {
                            selectPrevious();
                        } else if ((key == 16384) || (key == 56)) {
                            selectNext();
                        } else if ((key == 4096) || (key == 52)) {
                            selectPreviousPage();
                        } else if ((key == 8192) || (key == 54)) {
                            selectNextPage();
                        }
                    }

                    // Exit and mode toggle act only at repeat count 0, so holding those keys does
                    // not repeat them.
                    if (PendingTable.entries[i][2] == 0) {
                        if (key == 6) {
                            requestExit();
                        }

                        if (key == 7) {
                            toggleMode();
                        }
                    }

                    PendingTable.entries[i][2]++;
                }
            }

            PendingTable.clearDone();
        }
    }

    /**
     * Paints the background, then mainPanel sized to leave dialogBox.totalHeight free, then the
     * mode-1 extras, and last the dialog on top.
     */
    public final void draw(Graphics graphics, boolean fullRepaint) throws Exception {
        background.paint(graphics, 0, 0, MainCanvas.canvasWidth,
                MainCanvas.canvasHeight);
        mainPanel.setSize(MainCanvas.canvasWidth,
                MainCanvas.canvasHeight - dialogBox.totalHeight);
        mainPanel.paint(graphics);

        if (mode == 1) {
            int slotId;

            // While the selected slot holds item 12, 13 or 14, blinkOn flips on each draw with an
            // even frameCounter; any other item keeps it off.
            if (((slotId = player.getSlotId(selectedSlot)) == 14)
                    || (slotId == 12) || (slotId == 13)) {
                if (frameCounter % 2 == 0) {
                    blinkOn = !blinkOn;
                }
            } else {
                blinkOn = false;
            }

            // The selected grid cell uses 10453815 while blinkOn and otherwise 5592405, the same
            // colour as the mode-0 highlight.
            gridPanel.setCellStyle(selectedSlot % columns, selectedSlot / columns,
                    Background.solidFill(blinkOn ? 10453815 : 5592405));
            // Counts are drawn in fontNames[1], and fontNames[0] is set again after the loop.
            Strings.setFont(Resources.fontNames[1]);

            for (int i = 0; i < Inventory.SLOT_COUNT; i++) {
                int column = i % columns;
                int row = i / columns;
                // Places each count near the cell's lower right: x is gridX plus (column + 1)
                // column widths minus 2, and y is gridY plus (row + 1) row heights. With width 20,
                // column 1 gives gridX + 38.
                int cellX = gridX() + gridPanel.getColumnWidth(column)
                        + ((column * gridPanel.getColumnWidth(column)) - 2);
                int cellY = gridY() + gridPanel.getRowHeight(row)
                        + (row * gridPanel.getRowHeight(row));

                // Only items 12, 13, 14, 16 and 24 get a stack count drawn.
                if (((slotId = player.getSlotId(i)) == 14) || (slotId == 12)
                        || (slotId == 13) || (slotId == 16) || (slotId == 24)) {
                    Strings.drawString(graphics, cellX, cellY, -16777176,
                            Integer.toString(player.getSlotCount(i)));
                }
            }

            Strings.setFont(Resources.fontNames[0]);
        }

        dialogBox.paint(graphics);
    }

    /**
     * Centres the grid on halfWidth and then adds its offset. With halfWidth 120 and totalWidth 80
     * this gives 80 + offsetX.
     */
    private int gridX() {
        return (MainCanvas.halfWidth - (gridPanel.totalWidth / 2)) + gridPanel.offsetX;
    }

    /**
     * Top of the grid: the heights of root rows 0 to 2, plus the main, root and grid offsets, the
     * root padding and the main border's gapY.
     */
    private int gridY() {
        return rootPanel.getRowHeight(0) + rootPanel.getRowHeight(1)
                + rootPanel.getRowHeight(2) + mainPanel.offsetY
                + rootPanel.paddingY + rootPanel.offsetY
                + gridPanel.offsetY + mainPanel.border.gapY;
    }

    /**
     * Only queues the key; processInput acts on it during the next tick.
     */
    public final void handleKey(int keyCode) throws Exception {
        PendingTable.markPending(keyCode);
    }

    /**
     * Marks the entry in PendingTable; processInput calls clearDone after each scan.
     */
    public final void handleKeyRelease(int eventCode) throws Exception {
        PendingTable.markDone(eventCode);
    }
}
