package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Transition effects */
public final class ScreenFade extends Scene {
	private static boolean enabled = true;
	private int phase; // 0:off, 1:fadeIn, 2:fadeOut
	private int step; // [0..6]
	private int fadeColor; // ARGB (4 bytes)
	private boolean hasAlpha; // blending support
	private Image stripImage; // bar-effect strip image;
	private int stripHeight;
	private Stopwatch fadeTimer;

	public ScreenFade(int fadeColor) {
		this(fadeColor, 400);
	}

	private ScreenFade(int fadeColor, int duration) {
		this.fadeColor = fadeColor;
		// Used as the sleep per step: 400 / 7 = 57 ms, so the seven steps take about 400 ms.
		stripHeight = duration / 7;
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

	/**
	 * The finally block resets phase and drops the strip even if run throws, so draw never shows
	 * leftover fade state.
	 */
	private final void runFade(int dir) throws Exception {
		phase = dir;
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
			// Steps 0 and 6 are a full fill or nothing; steps 1 to 5 use the strip. Fade-out
			// raises coverage 1 to 5, and fade-in lowers it 5 to 1.
			for (step = 0; step < 7; step++) {
				fadeTimer.start();
				if (step != 0 && step != 6) {
					buildStrip(phase == 2 ? step : 6 - step);
				}
				resetAll();
				fadeTimer.sleepFor(stripHeight);
			}
		}
	}

	private void buildStrip(int value) {

		int p13, p12, p11, p10, p9, p8, p7, p6, p5, p4, p3, p2, p1, p16, p15, p14;
		p14 = p15 = p16 = p1 = p2 = p3 = p4 = p5 = p6 = p7 = p8 = p9 = p10 = p11 = p12 = p13 = 0;
		if (hasAlpha) {
			// Example: value 3 gives alpha 3 * 255 / 7 = 109.
			int newAlpha = value * 255 / 7;
			newAlpha <<= 24;
			int alphaColor = fadeColor | newAlpha;
			p14 = p15 = p16 = p1 = p2 = p3 = p4 = p5 = p6 = p7 = p8 = p9 = p10 = p11 = p12 = p13 = alphaColor;
		} else {
			// No alpha blending support
			fadeColor |= 255 << 24; // make the color opaque
			switch (value) {
			case 5:
				p14 = p16 = p1 = p2 = p3 = p4 = p5 = p6 = p7 = p8 = p10 = p11 = p12 = p13 = fadeColor;
				break;
			case 4:
				p14 = p16 = p2 = p3 = p4 = p5 = p6 = p8 = p10 = p11 = p12 = p13 = fadeColor;
				break;
			case 3:
				p10 = p12 = p2 = p4 = p15 = p1 = p7 = p9 = fadeColor;
				break;
			case 2:
				p15 = p1 = p7 = p9 = fadeColor;
				break;
			case 1:
				p9 = p15 = fadeColor;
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
				stripPixels[loopCnt++] = p9;
				stripPixels[loopCnt++] = p8;
				stripPixels[loopCnt++] = p7;
				stripPixels[loopCnt++] = p6;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = p5;
				stripPixels[loopCnt++] = p4;
				stripPixels[loopCnt++] = p3;
				stripPixels[loopCnt++] = p2;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = p1;
				stripPixels[loopCnt++] = p16;
				stripPixels[loopCnt++] = p15;
				stripPixels[loopCnt++] = p14;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				stripPixels[loopCnt++] = p13;
				stripPixels[loopCnt++] = p12;
				stripPixels[loopCnt++] = p11;
				stripPixels[loopCnt++] = p10;
			}
		}
		stripImage = Image.createRGBImage(stripPixels, xingWidth, 16, true);
	}

	public final void draw(Graphics g, boolean b) throws Exception {
		if (step > 0 && step < 6) {
			if (stripImage != null) {
				// Anchor 20 is TOP | LEFT. The 16-row strip is tiled down the whole canvas.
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
