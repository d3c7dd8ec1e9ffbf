/*
 * Shows a scrolling text screen: a header image above a wrapped message, laid out in windowed
 * table panels with a cue bar. The constructor builds the layout once. step then runs a fade-in, a
 * tick/scroll/repaint loop of about 100 ms per pass and a fade-out, and finally frees the layout
 * and its images. Key presses set a scroll state that each scroll call turns into speed, and the
 * message moves by changing the body panel's vertical padding. A key release clears that state,
 * and three release ids end the loop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene{
	private int	state;
	private String	title;
	private String	message;
	private TableLayout	rootPanel;
	private TableLayout	textPanel;
  private TableLayout headerPanel;
	private TableLayout	bodyPanel;
	private ImageCache arrowRepo;
	private int	bufferX; // (in pixels)
	private int	bufferY; // scroll key state: 0 none, 1 accelerate, 2 decelerate
	private int	scrollLimit; // (in pixels)
	/**
	 * Speed in 16.16 fixed point, in pixels per scroll call; only the integer part, speedY >> 16,
	 * moves the text.
	 */
	private int	speedY;
	private int	stepY;
	private int	panelWidth;
	private boolean	showArrows;
	private boolean	finished;
	private MessageBox cue;
	
	public GameScreen(String title, String message) throws Exception {
		state = 0;
		// init runs between these two calls, and the finally block stops the worker even if init
		// throws.
		GeometryUtil.runInWorker(Resources.hudLayer);
		arrowRepo = new ImageCache();
		this.message = message;
		this.title = title;
		try {
			init();
		} finally {
			GeometryUtil.stopWorker(Resources.hudLayer);
		}
		// Only from here on does handleKey react to scroll keys.
		state = 1;
	}

	private void init() throws Exception {
        cue = new MessageBox();
        cue.leftSoftkey = 0;
        ItemRow headImage = new ItemRow(arrowRepo.getImage(title));
        // The text column takes the header width, capped at the canvas width less a twentieth; on
        // a 240-pixel canvas the cap is 228.
        panelWidth = Math.min(MainCanvas.canvasWidth - MainCanvas.canvasWidth / 20, headImage.totalWidth);
        message = Strings.wrap(message, panelWidth);
        rootPanel = new TableLayout(1, 2);
        bodyPanel = new TableLayout(1, 1);
        textPanel = new TableLayout(1, 1);
        headerPanel = new TableLayout(1, 1);
        if (MainCanvas.isAlphaSupported())
            headerPanel.setBorder(new GridBorder(Resources.alphaGradientImage, 0, Resources.alphaGradientImage, 0));
        rootPanel.setAutoSize(false);
        headerPanel.setActive(true);
        rootPanel.setActive(true);
        rootPanel.setOrigin(0, 0);
        rootPanel.setBorder(new GridBorder(Resources.windowSkinImage, 0, null, 0));
        textPanel.setCell(0, 0, headerPanel);
        textPanel.setCellStyle(0, 0, Background.frameFill(headImage));
        textPanel.setColumnWidth(0, headImage.totalWidth);
        // On a landscape screen where the header takes at least two thirds of the height, its row
        // gets only half the image height.
        if (MainCanvas.canvasWidth >= MainCanvas.canvasHeight && headImage.height >= 2 * MainCanvas.canvasHeight / 3)
            textPanel.setRowHeight(0, headImage.height / 2);
        else
            textPanel.setRowHeight(0, headImage.height);
        Widget body = new Label2(message, Resources.fontNames[0]);
        bodyPanel.setCell(0, 0, body);
        bodyPanel.paddingY = 0;
        body.alignment = 12;
        bodyPanel.alignment = 12;
        bodyPanel.setColumnWidth(0, panelWidth);
        rootPanel.setCell(0, 0, textPanel);
        rootPanel.setCell(0, 1, bodyPanel);
        rootPanel.fitRow(0);
        rootPanel.fitColumn(0);
        int buff = MainCanvas.canvasHeight / 10;
        // Scrolling is enabled when the body plus a tenth of the screen does not fit below the
        // header, three cue bar heights and a twentieth of the screen.
        showArrows = bodyPanel.getRowHeight(0) + buff > MainCanvas.canvasHeight - rootPanel.getRowHeight(0) - 3 * cue.barSheet.getFrameHeight(1) - MainCanvas.canvasHeight / 20;
        if (showArrows) {
            // Scrolling starts on its own: -13107 >> 16 is -1, so the padding drops one pixel per
            // call until it reaches the top bound. One accelerate gives 29491, whose shift is 0,
            // which halts the text. A second gives 72089, which raises the padding one pixel per
            // call.
            speedY = -13107;
            stepY = 42598;
            bufferY = 0;
            // This is the largest padding the body can have: the canvas height less the header and
            // two and a half window-skin frame heights. The body starts at this value.
            scrollLimit = MainCanvas.canvasHeight - headImage.height - 25 * Resources.windowSkinImage.getFrameHeight(0) / 10;
            bufferX = scrollLimit;
        } else {
            // Without scrolling, the body sits half a window-skin frame below its row, and speedY
            // stays 0, so scroll never changes it.
            bufferX = Resources.windowSkinImage.getFrameHeight(0) / 2;
            speedY = 0;
            bufferY = 0;
        }
    }

	public final void step() throws Exception {
		running = true;
		finished = false;
		PendingTable.reset();
		// scroll runs once before the fade-in, so the first painted frame already has the body's
		// padding.
		scroll();
		new ScreenFade(328965).startFadeIn();
		do {
			Timing.tick();
			scroll();
			repaintNow();
			Timing.sleep(100);
		} while (!finished);
		new ScreenFade(328965).startFadeOut();
		running = false;
		PendingTable.reset();
		// release nulls rootPanel and clears arrowRepo, so this screen cannot be stepped or drawn
		// again afterwards.
		release();
	}

	private void release(){
		rootPanel = null;
		arrowRepo.clearImages();
		arrowRepo = null;
	}

	private void accelerate(){
		speedY += stepY;
	}

	private void decelerate(){
		speedY -= stepY;
	}

	private void finish(){
		finished = true;
	}

	private void scroll() {
		if (showArrows) {
			if (bufferY == 1)
				accelerate();
			else if (bufferY == 2)
				decelerate();
			// Only whole pixels of speed move the text. A positive speed below 65536 moves
			// nothing, while any negative speed moves at least one pixel, because the shift rounds
			// down.
			bufferX += speedY >> 16;
			// Clamping applies only while moving toward a bound. Stopping there zeroes the speed,
			// so a held key must build it up again.
			if (bufferX < -bodyPanel.totalHeight && speedY < 0) {
				speedY = 0;
				bufferX = -bodyPanel.totalHeight;
			} else if (bufferX > scrollLimit && speedY > 0) {
				bufferX = scrollLimit;
				speedY = 0;
			}
		}
		// This runs even when scrolling is off, so the fixed offset set by init is applied on
		// every call.
		bodyPanel.paddingY = bufferX;
	}

	public final void draw(Graphics g, boolean contentChanged)
			throws Exception {
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		rootPanel.setSize(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		rootPanel.paint(g);
		cue.paint(g);
		// x is a vertical position: the header row height plus one window-skin frame height.
		int x = rootPanel.getRowHeight(0) + Resources.windowSkinImage.getFrameHeight(0);
		int endLoop = MainCanvas.halfWidth - panelWidth / 2;
		int canvasCenter = 0;
		if (MainCanvas.isAlphaSupported()) {
			// The gradient strip repeats across the text column and is clipped to it. endLoop is
			// the drawing x and canvasCenter the width covered so far; at least one copy is drawn
			// even if panelWidth is 0.
			g.setClip(endLoop, 0, panelWidth, MainCanvas.canvasHeight);
			do {
				Resources.alphaGradientImage.drawFrame(g, 0, endLoop, x, -16777196, 0);
				endLoop += Resources.alphaGradientImage.getFrameWidth(0);
			} while ((canvasCenter += Resources.alphaGradientImage.getFrameWidth(0)) < panelWidth);
		}
		// Resets the clip that was narrowed for the gradient.
		GraphicsUtil.clipToScreen(g);
	}

	public final void handleKey(int keyCode) throws Exception {
		// Scroll keys are ignored until construction ends, and also when the text fits without
		// scrolling.
		if (state == 1 && showArrows) {
			if (keyCode == 12288 || keyCode == 50) {
				bufferY = 2;
			} else if (keyCode == 16384 || keyCode == 56) {
				bufferY = 1;
			}
		}
	}

	public final void handleKeyRelease(int eventId) throws Exception {
		if (eventId == 6
				|| eventId == 53
				|| eventId == 5) {
			finish();
		}
		// Any release stops accelerating or decelerating, so speed changes only while a key is
		// held; the current speed carries on.
		bufferY = 0;
	}
}
