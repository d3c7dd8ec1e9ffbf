/*
 * Plays a full-screen fade in a given color over seven timed steps. startFadeIn or startFadeOut
 * sets the phase and runs the scene. step then walks steps 0 to 6, building a new 16-pixel-high
 * strip for the middle steps and repainting. draw tiles that strip down the screen, or fills the
 * screen solid at the step where it is fully covered. With alpha blending the strip is a uniform
 * translucent color; without it, an opaque pattern lights more or fewer pixels in place of
 * opacity.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Transition effects */
public final class ScreenFade extends Scene {
	/**
	 * When false, both start methods return without fading.
	 */
	private static boolean enabled = true;
	private int phase; // 0:off, 1:fadeIn, 2:fadeOut
	private int step; // [0..6]
	private int fadeColor; // ARGB (4 bytes)
	private boolean hasAlpha; // blending support
	private Image stripImage; // bar-effect strip image;
	private int stepMillis;
	private Stopwatch fadeTimer;

	public ScreenFade(int fadeColor) {
		this(fadeColor, 400);
	}

	private ScreenFade(int fadeColor, int duration) {
		this.fadeColor = fadeColor;
		// With the default 400 ms, integer division gives 57 ms per step.
		stepMillis = duration / 7;
		hasAlpha = MainCanvas.isAlphaSupported();
		fadeTimer = new Stopwatch();
		phase = 0;
	}

	public final void startFadeIn() throws Exception {
		if (enabled)
			runFade(1);
	}

	public final void startFadeOut() throws Exception {
		if (enabled)
			runFade(2);
	}

	private final void runFade(int dir) throws Exception {
		phase = dir;
		// The finally block resets the phase and drops the strip even if run throws, so step does
		// nothing until another start.
		try {
			run();
		} finally {
			phase = 0;
			stripImage = null;
		}
	}

	public final void step() throws Exception {
		if (phase != 0) {
			running = true;
			for (step = 0; step < 7; step++) {
				fadeTimer.start();
				// Steps 0 and 6 need no strip, because draw either fills solid or draws nothing
				// there. Fading out, coverage rises with the step from 1 to 5; fading in, it falls
				// from 5 to 1.
				if (step != 0 && step != 6) {
					buildStrip(phase == 2 ? step : 6 - step);
				}
				repaintNow();
				fadeTimer.sleepFor(stepMillis);
			}
		}
	}

	private void buildStrip(int value) {

		int r3c0, r3c1, r3c2, r3c3, r0c0, r0c1, r0c2, r0c3, r1c0, r1c1, r1c2, r1c3, r2c0, r2c1, r2c2, r2c3;
		r2c3 = r2c2 = r2c1 = r2c0 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c2 = r0c1 = r0c0 = r3c3 = r3c2 = r3c1 = r3c0 = 0;
		if (hasAlpha) {
			// Alpha grows with value: 1 gives 36 and 5 gives 182. These bits are ORed into
			// fadeColor rather than replacing its top byte.
			int newAlpha = value * 255 / 7;
			newAlpha <<= 24;
			int alphaColor = fadeColor | newAlpha;
			r2c3 = r2c2 = r2c1 = r2c0 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c2 = r0c1 = r0c0 = r3c3 = r3c2 = r3c1 = r3c0 = alphaColor;
		} else {
			// No alpha blending support
			fadeColor |= 255 << 24; // make the color opaque
			// Values 5 down to 1 light 14, 12, 8, 4 and 2 pixels of each four-by-four cell; any
			// other value leaves the strip transparent.
			switch (value) {
			case 5:
				r2c3 = r2c1 = r2c0 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c2 = r0c1 = r3c3 = r3c2 = r3c1 = r3c0 = fadeColor;
				break;
			case 4:
				r2c3 = r2c1 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c1 = r3c3 = r3c2 = r3c1 = r3c0 = fadeColor;
				break;
			case 3:
				r3c3 = r3c1 = r1c3 = r1c1 = r2c2 = r2c0 = r0c2 = r0c0 = fadeColor;
				break;
			case 2:
				r2c2 = r2c0 = r0c2 = r0c0 = fadeColor;
				break;
			case 1:
				r0c0 = r2c2 = fadeColor;
				break;
			}
		}
		// 4xn Xing pattern
		int xingWidth = MainCanvas.canvasWidth + (4 - MainCanvas.canvasWidth % 4);
		int stripPixels[] = new int[xingWidth * 16];
		int initLoopCap = xingWidth / 4, initLoopCnt = 0;
		int loopCap = xingWidth * 16, loopCnt = 0;
		while (loopCnt < loopCap) {
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = r0c0;
				stripPixels[loopCnt++] = r0c1;
				stripPixels[loopCnt++] = r0c2;
				stripPixels[loopCnt++] = r0c3;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = r1c0;
				stripPixels[loopCnt++] = r1c1;
				stripPixels[loopCnt++] = r1c2;
				stripPixels[loopCnt++] = r1c3;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = r2c0;
				stripPixels[loopCnt++] = r2c1;
				stripPixels[loopCnt++] = r2c2;
				stripPixels[loopCnt++] = r2c3;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = r3c0;
				stripPixels[loopCnt++] = r3c1;
				stripPixels[loopCnt++] = r3c2;
				stripPixels[loopCnt++] = r3c3;
			}
		}
		stripImage = Image.createRGBImage(stripPixels, xingWidth, 16, true);
	}

	public final void draw(Graphics g, boolean b) throws Exception {
		// Fading in, step 0 is fully covered and step 6 draws nothing; fading out, it is the
		// reverse. setColor ignores the alpha byte of fadeColor.
		if (step > 0 && step < 6) {
			if (stripImage != null) {
				// The strip is drawn again every 16 pixels down the screen.
				for (int y = 0; y < MainCanvas.canvasHeight; y += 16) {
					g.drawImage(stripImage, 0, y, 20);
				}
			}
		} else if ((phase == 1 && step == 0) || (phase == 2 && step == 6)) {
			g.setColor(fadeColor);
			g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		}
	}

	public final void handleKey(int key) throws Exception {
	}

}
