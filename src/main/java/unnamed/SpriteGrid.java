/*
 * step runs a blocking loop that ticks Timing, checks whether to finish and repaints until
 * spriteGridDone is set. An animated grid fades in before the loop, fades out after it and sleeps
 * 40 ms per pass. stop asks the loop to end. An animated grid still runs until its frame counter
 * reaches SEQUENCE_LENGTH, while a plain grid ends on the next check. Each draw shows one glyph
 * frame near the bottom-right corner and advances through FRAME_SEQUENCE. Any overlayText is drawn
 * on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGrid extends Scene {
	 
	/* -------- Attributes ------- */
	
	public static final int[] FRAME_SEQUENCE = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
	/**
	 * 30 entries: frames 0 to 9 three times.
	 */
	public static final int SEQUENCE_LENGTH = SpriteGrid.FRAME_SEQUENCE.length;
	public static String overlayText;
	private SpriteSheet glyphs;
	private int frameCounter = 0;
	private int glyphIndex;
	private boolean spriteGridDone = false;
	private boolean quit = false;
	public boolean isAnimated;
	/**
	 * volatile, so other threads see the running state that step sets and clears.
	 */
	public volatile boolean isRunning;
	
	/* -------- Internal code ------- */
	
	public SpriteGrid(SpriteSheet glyphs, int x, int y, boolean isAnimated) throws Exception {
		this.glyphs = glyphs;
		this.isAnimated = isAnimated;
	}
	
	@Override
	public final void step() throws Exception {
		this.running = true;
		/* init code */
		this.spriteGridDone = false;
		this.quit = false;
		this.isRunning = true;
		// Reset on each step, so a grid can be run again after it finished.
		this.frameCounter = 0;
		if(isAnimated)
			new ScreenFade(0).startFadeIn();
		
		/* main code */
		do {			
			Timing.tick();
			checkFinished();
			this.repaintNow();
			if(this.isAnimated)
				Timing.sleep(40);
		} while(!this.spriteGridDone);
		
		if(isAnimated)
			new ScreenFade(0).startFadeOut();
		
		this.running = false;
		this.isRunning = false;
	}
	
	public final void stop() {
		// An animated grid finishes through checkFinished once its counter is full, so its
		// sequence is not cut short.
		if(this.isAnimated)
			this.quit = true;
		else
			this.spriteGridDone = true;
	}
	
	private void checkFinished() {
		if(!this.isAnimated && this.quit){
			this.spriteGridDone = true;
			return;
		}
		
		// The counter stops at 30. An animated grid therefore shows at least 30 passes of 40 ms or
		// more, about 1.2 seconds, before quit ends it.
		if(this.frameCounter < SpriteGrid.SEQUENCE_LENGTH) {
			this.frameCounter++;
		} else {
			if(this.quit)
				this.spriteGridDone = true;
		}
	}
	
	private void animateGlyphs() throws Exception {
		if(this.glyphs != null)
			this.nextGlyph();
	}
	
	private void nextGlyph() {
		++this.glyphIndex;
		// Wraps after the last of the 30 entries, so the glyph cycles for as long as draw is
		// called.
		if(this.glyphIndex >= SpriteGrid.FRAME_SEQUENCE.length) {
			this.glyphIndex = 0;
		}
	}
	
	public final void draw(Graphics g, boolean full) throws Exception {
		if(this.isAnimated) {
			/* Clear the screen */
			GraphicsUtil.clipToScreen(g);
			GraphicsUtil.fillScreenBackground(g, 0x050505);
		}
		
		if(this.glyphs != null) {
			this.glyphs.drawFrame(g, SpriteGrid.FRAME_SEQUENCE[this.glyphIndex], MainCanvas.canvasWidth
							- 15, MainCanvas.canvasHeight
							- 15,-16777176, 0);
		}
		// The glyph advances once per draw, so the animation speed follows the repaint rate.
		this.animateGlyphs();
		if (overlayText != null) {
			g.setColor(0x00FF00);
			g.drawString(SpriteGrid.overlayText, 0, 0, 0);	
		}
		GraphicsUtil.clipToScreen(g);
	}
	
	public final void handleKey(int keyState) {
	}
	
	public final void handleKeyRelease(int type) {
	}

}
