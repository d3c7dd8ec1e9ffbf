/*
 * Shows a modal screen with two stat tables (item and equipment) side by side in a framed panel,
 * with a description box underneath. openItem or openWithStats stores the category, item id and
 * three bonus values, resets PendingTable, then rebuilds the panels in a fixed order before
 * calling run(): main panel, stats table, equip table, then layout. That order is needed because
 * buildLayout places the two tables built just before it. step loops input handling, repaint and
 * Timing.sleep(80) until finished is set. The key callbacks only mark entries in PendingTable, and
 * handleEvents later turns those entries into tab moves, confirm or cancel. The outcome is left in
 * selectedAction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Scene {
	/**
	 * selectedIndex picks the highlighted table (0 for item stats, 1 for equip stats). state must
	 * be 1 for handleEvents to act on keys.
	 */
	private int selectedIndex, state;
	private boolean finished;
	private String statusText;
	private TableLayout
		mainPanel, layoutPanel,
		itemStats, equipStats;
	private MessageBox descriptionPanel;
	
	//-----------------------------------------------------
	
	private int itemCategory, itemId, tabCount;

	private Game context;

	private ImageCache resources;

	private SpriteSheet itemSheet;

	/**
	 * selectCurrent stores selectedIndex here and cancel stores 0, so a cancel reads the same as
	 * choosing tab 0.
	 */
	public int selectedAction;
	
	/**
	 * These are the values shown in the equip table. openItem reads them from row itemId of
	 * transitionTable, and openWithStats takes them from its arguments.
	 */
	private int statBonus1, statBonus2, statBonus3;
	
	//-----------------------------------------------------
	
	public InventoryScreen(Game newContext) throws Exception {
		context = newContext;
		state = 0;
		// This must be assigned before loadResources, which fetches itemSheet from it.
		resources = context.imageCache;

		loadResources();
	}
	
	private void loadResources() throws Exception {
		descriptionPanel = new MessageBox();
		descriptionPanel.leftSoftkey = 0;
		descriptionPanel.restart(true);

		itemSheet = resources.getImage("inventoryItems.is");
		
		// The constructor already builds the main menu, and every open call builds it again,
		// replacing mainPanel and layoutPanel.
		buildMainMenu();
	}

	private void enableTabs() {
		// Setting state 1 is what lets handleEvents process keys.
		state = 1;
		tabCount = 2;
	}

	private void buildMainMenu() throws Exception {
		enableTabs();
		
		// setCell's first index stays below the first constructor argument; here cell (0,0) gets
		// the title, and buildLayout puts layoutPanel in (0,1).
		mainPanel = new TableLayout(1, 2);
		layoutPanel = new TableLayout(1, 4);
		mainPanel.background = Background.solidFill(0x050505);
		mainPanel.setBorder(new GridBorder(
			Resources.windowSkinImage,
			0,
			null,
			0
		));
		mainPanel.layoutFlags = 1;
		

		Label2 label = new Label2(Strings.getString(1, 14) + ": ", Resources.fontNames[0]);
		mainPanel.setCell(0, 0, label);
	}
	
	private void buildStatsMenu() throws Exception {
		// The icon goes in (0,1), labels in (1..3,0) and values in (1..3,1); cell (0,0) stays
		// empty.
		itemStats = new TableLayout(4, 2);
		itemStats.setBorder(new GridBorder(2, 1, 0x9F8337, 0x9F8337));
		Label2 label1 = new Label2(Strings.getString(1, 5) + ": ", Resources.fontNames[0]);
		Label2 label2 = new Label2(Strings.getString(1, 6) + ": ", Resources.fontNames[0]);
		Label2 label3 = new Label2(Strings.getString(1, 7) + ": ", Resources.fontNames[0]);
		// 36 is 0x20 | 4, which Widget's paintAt reads as centered both vertically and
		// horizontally.
		label1.alignment =
		label2.alignment =
		label3.alignment = 36;
		
		ItemSlot icon = new ItemSlot(itemSheet, itemCategory);
		itemStats.setCell(0, 1, icon);
		itemStats.setCell(1, 0, label1);
		itemStats.setCell(2, 0, label2);
		itemStats.setCell(3, 0, label3);
		
		Inventory me = context.player;
		
		int stat1 = 0, stat2 = 0, stat3 = 0;
		String prefix1;
		String prefix2;
		String prefix3;
		
		// 0xFF means no item, and the value cells stay empty. Tier 0 shows weapon bonuses, tier 1
		// armor bonuses, and anything else the transitionTable row of equipSlot2.
		if (itemCategory != 0xFF) {
			if (StoryData.getDifficultyTier(itemCategory) == 0) {
				stat1 = me.attackA;
				stat2 = me.attackB;
				stat3 = me.attackC;
			} else if (StoryData.getDifficultyTier(itemCategory) == 1) {
				stat1 = me.defenseA;
				stat2 = me.defenseB;
				stat3 = me.defenseC;
			} else {
				// equipSlot2 is used directly as a row index of transitionTable.
				int i = me.equipSlot2;
				stat1 = StoryData.transitionTable[i][0];
				stat2 = StoryData.transitionTable[i][1];
				stat3 = StoryData.transitionTable[i][2];
			}
			
			// Only a zero or positive value needs an explicit sign; 3 shows as "+3", 0 as "+0",
			// and -2 as "-2".
			prefix1 = (stat1 >= 0) ? "+" : "";
			prefix2 = (stat2 >= 0) ? "+" : "";
			prefix3 = (stat3 >= 0) ? "+" : "";
			
			Label2 text1 = new Label2(prefix1 + stat1, Resources.fontNames[0]);
			Label2 text2 = new Label2(prefix2 + stat2, Resources.fontNames[0]);
			Label2 text3 = new Label2(prefix3 + stat3, Resources.fontNames[0]);
			
			itemStats.setCell(1, 1, text1);
			itemStats.setCell(2, 1, text2);
			itemStats.setCell(3, 1, text3);
		}
		// setActive(true) turns autoSize off, so the table keeps the size its parent gives it.
		itemStats.setActive(true);
	}
	
	private void buildEquipMenu() throws Exception {
		equipStats = new TableLayout(4, 2);
		equipStats.setBorder(new GridBorder(2, 1, 0x9F8337, 0x9F8337));
		Label2 label1 = new Label2(Strings.getString(1, 5) + ": ", Resources.fontNames[0]);
		Label2 label2 = new Label2(Strings.getString(1, 6) + ": ", Resources.fontNames[0]);
		Label2 label3 = new Label2(Strings.getString(1, 7) + ": ", Resources.fontNames[0]);
		label1.alignment =
		label2.alignment =
		label3.alignment = 36;
		
		// Unlike the stats table, the icon here comes from itemId rather than itemCategory.
		ItemSlot icon = new ItemSlot(itemSheet, itemId);
		equipStats.setCell(0, 1, icon);
		equipStats.setCell(1, 0, label1);
		equipStats.setCell(2, 0, label2);
		equipStats.setCell(3, 0, label3);

		int stat1 = 0, stat2 = 0, stat3 = 0;
		String prefix1;
		String prefix2;
		String prefix3;
		
		// With itemId 0xFF, only the icon and labels are shown.
		if (itemId != 0xFF) {
			stat1 = statBonus1;
			stat2 = statBonus2;
			stat3 = statBonus3;
			
			prefix1 = (stat1 >= 0) ? "+" : "";
			prefix2 = (stat2 >= 0) ? "+" : "";
			prefix3 = (stat3 >= 0) ? "+" : "";
			
			Label2 text1 = new Label2(prefix1 + stat1, Resources.fontNames[0]);
			Label2 text2 = new Label2(prefix2 + stat2, Resources.fontNames[0]);
			Label2 text3 = new Label2(prefix3 + stat3, Resources.fontNames[0]);
			
			equipStats.setCell(1, 1, text1);
			equipStats.setCell(2, 1, text2);
			equipStats.setCell(3, 1, text3);
		}
		
		equipStats.setActive(true);
	}

	private void buildLayout() throws Exception {
		Label2 label = new Label2(Strings.getString(1, 15) + ": ", Resources.fontNames[0]);
		
		Label2 label2 = new Label2(Strings.getString(1, 16) + ": ", Resources.fontNames[0]);
		layoutPanel.setCell(0, 0, label);
		layoutPanel.setCell(0, 1, itemStats);
		layoutPanel.setCell(0, 2, label2);
		layoutPanel.setCell(0, 3, equipStats);
		
		layoutPanel.fitRow(0);
		layoutPanel.fitRow(1);
		layoutPanel.fitRow(2);
		layoutPanel.fitRow(3);

		// The screen starts on the equip table. clearHighlights runs first so only one icon cell
		// ends up highlighted.
		selectedIndex = 1;
		clearHighlights();
		selectTab(selectedIndex);
		
		updateDescription();
		
		mainPanel.setActive(true);
		layoutPanel.setActive(true);
		mainPanel.setCell(0, 1, layoutPanel);
		mainPanel.fitRow(0);
	}
	
	//-----------------------------------------------------
	
	public final void step() throws Exception {
		running = true;
		finished = false;
		// Each pass handles input once, repaints and sleeps. The loop ends only after finish()
		// runs through confirm, select or cancel.
		do {
			processInput();

			repaintNow();
			Timing.sleep(80);
		} while (!finished);
	}

	public final void openWithStats(int category, int newItemId, int bonus1, int bonus2, int bonus3) throws Exception {
		statBonus1 = bonus1;
		statBonus2 = bonus2;
		statBonus3 = bonus3;
		
		itemCategory = category;
		itemId = newItemId;
		
		// The key table is reset before the new screen starts reading it.
		PendingTable.reset();
		
		buildMainMenu();
		buildStatsMenu();
		buildEquipMenu();
		buildLayout();
		
		run();
	}

	public final void openItem(int category, int newItemId) throws Exception {
		// newItemId indexes transitionTable directly for the three bonuses.
		statBonus1 = StoryData.transitionTable[newItemId][0];
		statBonus2 = StoryData.transitionTable[newItemId][1];
		statBonus3 = StoryData.transitionTable[newItemId][2];
		
		itemCategory = category;
		itemId = newItemId;
		
		PendingTable.reset();
		
		buildMainMenu();
		buildStatsMenu();
		buildEquipMenu();
		buildLayout();
		
		run();
	}
	
	//-----------------------------------------------------

	private void updateDescription() throws Exception {
		// Tab 0 describes the category and tab 1 the item; any other index keeps the previous
		// statusText.
		if (selectedIndex == 0)
			statusText = Strings.getString(1, StoryData.offsetToSceneId(itemCategory));
		else if (selectedIndex == 1)
			statusText = Strings.getString(1, StoryData.offsetToSceneId(itemId));
		
		descriptionPanel.setText(statusText);
	}

	private void clearHighlights() {
		itemStats.setCellStyle(0, 1, Background.solidFill(0x050505));
		equipStats.setCellStyle(0, 1, Background.solidFill(0x050505));
	}

	private void selectTab(int tabIndex) throws Exception {
		// Wrap-around example with tabCount 2: index 2 becomes 0, and -1 becomes 1. The inner
		// check keeps the index at 0 if tabCount is 0.
		if (tabIndex >= tabCount)
			tabIndex = 0;
		else if (tabIndex < 0) {
			tabIndex = tabCount - 1;
			
			if (tabIndex < 0)
				tabIndex = 0;
		}
		
		selectedIndex = tabIndex;
		
		clearHighlights();
		
		// Only the icon cell (0,1) of the selected table is highlighted.
		if (selectedIndex == 0)
			itemStats.setCellStyle(0, 1, Background.solidFill(0x555555));
		else if (selectedIndex == 1)
			equipStats.setCellStyle(0, 1, Background.solidFill(0x555555));
		
		updateDescription();
	}

	private void finish() {
		finished = true;
	}

	private void previousTab() throws Exception {
		selectTab(selectedIndex - 1);
	}

	private void nextTab() throws Exception {
		selectTab(selectedIndex + 1);
	}

	/**
	 * The row moves do the same as the tab moves, because the two tables are the only choices.
	 */
	private void previousRow() throws Exception {
		selectTab(selectedIndex - 1);
	}

	private void nextRow() throws Exception {
		selectTab(selectedIndex + 1);
	}

	private void confirmSelection() throws Exception {
		selectCurrent();
	}

	private void selectCurrent() {
		selectedAction = selectedIndex;
		finish();
	}

	private void cancel() {
		selectedAction = 0;
		finish();
	}

	//-----------------------------------------------------
	
	private void processInput() throws Exception {
		handleEvents();
	}
	
	//-----------------------------------------------------
	
	private void handleEvents() throws Exception {
		// Each entry is read as a key at index 0, a status at index 1 and a pass counter at index
		// 2.
		if (state == 1) {
			// Each entry holds the key code, its status and a repeat counter
			for (int i = 0; i < PendingTable.entries.length; i++) {
				int key = PendingTable.entries[i][0];
				int ticks = PendingTable.entries[i][2];
				
				//-----------------------------------------------------
				
				if ((PendingTable.entries[i][1] == -1002) ||
				    (PendingTable.entries[i][1] == -1003 && ticks == 0)) {
					// Keys 5 and 53 confirm only on the first pass of a -1002 entry, so holding
					// them never repeats.
					if ((PendingTable.entries[i][1] == -1002 &&
					     ticks == 0 &&
					     (key == 5 ||
					      key == 53))) {
						confirmSelection();
					} else if (PendingTable.entries[i][1] == -1002 && ticks == 0 || (ticks % 2 == 0)) {
						// Each direction accepts two codes: 12288/50 and 4096/52 move back, and
						// 16384/56 and 8192/54 move forward.
						switch (key) {
							case 12288:
							case 50: {
								previousTab();
							}
							break;
							
							case 16384:
							case 56: {
								nextTab();
							}
							break;
							
							case 4096:
							case 52: {
								previousRow();
							}
							break;
							
							case 8192:
							case 54: {
								nextRow();
							}
							break;
						}
					}
					
					// Keys 6 (cancel) and 7 (select) act only on the first pass of an entry.
					if (PendingTable.entries[i][2] == 0) {
						if (key == 6)
							cancel();
						
						if (key == 7)
							selectCurrent();
					}
					
					// This counter drives the repeat timing above and keeps the first-pass-only
					// actions from running twice.
					PendingTable.entries[i][2]++;
				}
			}
			
			PendingTable.clearDone();
		}
	}
	
	//-----------------------------------------------------
	
	public final void draw(Graphics g, boolean isTransition) throws Exception {
		// In portrait the panel gets half of the height left above the description, and otherwise
		// two-thirds. For example, with a description height of 80: 240x320 gives (320-80)/2 =
		// 120, and 320x240 gives 2*160/3 = 106.
		if (MainCanvas.canvasWidth < MainCanvas.canvasHeight)
			mainPanel.setSize(MainCanvas.canvasWidth, (MainCanvas.canvasHeight - descriptionPanel.totalHeight) / 2);
		else
			mainPanel.setSize(MainCanvas.canvasWidth, 2 * (MainCanvas.canvasHeight - descriptionPanel.totalHeight) / 3);
		
		mainPanel.paint(g);
		descriptionPanel.paint(g);
	}
	
	//-----------------------------------------------------

	public final void handleKey(int key) throws Exception {
		// Key events only mark the table; they take effect on the next handleEvents pass inside
		// step's loop.
		PendingTable.markPending(key);
	}

	public final void handleKeyRelease(int event) throws Exception {
		PendingTable.markDone(event);
	}
}
