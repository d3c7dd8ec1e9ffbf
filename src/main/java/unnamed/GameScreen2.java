/*
 * Runs a menu scene that shows one label at a time over a dimmed background, until a leaving item
 * is chosen. step() loads resources, then loops: it ticks timing, polls queued key events,
 * repaints and waits a frame, and it releases everything once finished is set. The labels and
 * codes arrays run in parallel, and cursor indexes both. Keys reach the scene through
 * PendingTable: handleKey and handleKeyRelease mark entries, and pollEvents reads them and moves
 * the cursor or acts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends Scene
{
	private boolean finished;
	private MessageBox menu;
	private MenuScreen stage;
	private String[] labels;
	private int[] codes;
	private int cursor;
	private Background background;


	public GameScreen2() throws Exception
	{
	}

	private void release()
	{
		stage.release();
		background = null;
		menu = null;
		stage = null;
		System.gc();
	}
	
	public final void step() throws Exception
	{
		// Not drawn until its resources exist (Scene.run has raised the flag).
		running = false;
		PendingTable.reset();
		initResources();
		initScreen();
		updateLabel();
		running = true;
		do
		{
			Timing.tick();
			update();
			repaintNow();
			Timing.waitFrame(80);
		}
		while (!finished);
		running = false;
		release();
	}

	private void initResources() throws Exception
	{
		menu = new MessageBox();
		stage = new MenuScreen();
		if (MainCanvas.isAlphaSupported())
		{
			background = Background.tintFill(0x050505, 150);
		}
		else
		{
			background = Background.checkerFill(0x050505, 3);
		}
	}

	private void initScreen() throws Exception
	{
		finished = false;
		Strings.setFont(Resources.fontNames[0]);
		menu.leftSoftkey = 5;
		menu.rightSoftkey = 6;
		menu.restart(true);
		loadMenuItems();
		menu.setText(labels[cursor]);
		// Coordinates are shifted into 16.16 fixed point: centred horizontally, and raised from
		// the bottom edge by half the height of bar frame 2.
		stage.setPosition2D(MainCanvas.halfWidth << 16, (MainCanvas.canvasHeight - (menu.barSheet.getFrameHeight(2) / 2)) << 16);
	}

	private void loadMenuItems() throws Exception
	{
		cursor = 0;
		labels = GeometryUtil.formatInts(Resources.spriteGroupO, 0);
		codes = Resources.spriteGroupP;
		if (MenuConfig.getCount() > 0)
		{
			for (int i = 0; i < MenuConfig.getCount(); i++)
			{
				// Each config entry is inserted at 4+i with code 100+i, so two entries land at
				// indices 4 and 5 with codes 100 and 101, and later base items move down together
				// in both arrays.
				labels = GeometryUtil.insertStringAt(labels, 4 + i, MenuConfig.getMenuName(i));
				codes = GeometryUtil.insertIntAt(codes, 4 + i, 100 + i);
			}
		}
	}

	/**
	 * Read after step returns to learn which item ended the menu.
	 */
	public final int getCurrentCode()
	{
		return codes[cursor];
	}

	private void update() throws Exception
	{
		pollEvents();
	}

	private void updateLabel()
	{
		if (Timing.isFastMode())
		{
			labels[1] = Strings.getString(0, 2);
		}
		else
		{
			labels[1] = Strings.getString(0, 1);
		}
	}

	public final void draw(Graphics graphics, boolean fullRepaint) throws Exception
	{
		GraphicsUtil.clipToScreen(graphics);
		background.paint(graphics, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		menu.paint(graphics);
		GraphicsUtil.clipToScreen(graphics);
	}

	private void handleAction() throws Exception
	{
		// Codes 0 and 4 end the loop; code 2 runs a titled scene and then falls through to
		// default.
		switch (codes[cursor])
		{
			case 0:
			case 4:
				finished = true;
				return;
			case 3:
				Timing.setFastMode(!Timing.isFastMode());
				Timing.setSlowMode(!Timing.isSlowMode());
				updateLabel();
				menu.setText(labels[cursor]);
				break;
			case 2:
				GameScene.runTitledScene(Strings.getString(0, 7), Strings.getString(0, 8), true);
			default:
				break;
		}
	}

	private void previousItem() throws Exception
	{
		// Moving back from index 0 wraps to the last item.
		if (--cursor < 0)
		{
			cursor = codes.length - 1;
		}
		menu.setText(labels[cursor]);
	}

	private void nextItem() throws Exception
	{
		if (++cursor >= codes.length)
		{
			cursor = 0;
		}
		menu.setText(labels[cursor]);
	}

	private void pollEvents() throws Exception
	{
		for (int i = 0; i < PendingTable.entries.length; i++)
		{
			int keyCode = PendingTable.entries[i][0];
			int ticks = PendingTable.entries[i][2];
			int kind;
			// Each entry holds key code, kind and a tick count; kind -1002 is handled on every
			// tick, and kind -1003 only on its first.
			if ((kind = PendingTable.entries[i][1]) == -1002 || (kind == -1003 && ticks == 0))
			{
				if (kind == -1002 && ticks == 0 && (keyCode == 5 || keyCode == 53))
				{
					handleAction();
				}
				else if (kind == -1002 && ticks == 0 || ticks % 2 == 0)
				{
					// A -1002 entry moves on its first tick and then on every even tick (0, 2,
					// 4…), so a held key repeats every second frame.
					if (keyCode == 0x1000 || keyCode == 52 || keyCode == 6)
					{
						previousItem();
					}
					else if (keyCode == 0x2000 || keyCode == 54 || keyCode == 7)
					{
						nextItem();
					}
				}
				// The count advances only for handled entries, which is what paces the repeat
				// above.
				PendingTable.entries[i][2]++;
			}
		}
		PendingTable.clearDone();
	}

	public final void handleKey(int keyCode)
	{
		PendingTable.markPending(keyCode);
	}

	public final void handleKeyRelease(int keyCode) throws Exception
	{
		PendingTable.markDone(keyCode);
	}


}
