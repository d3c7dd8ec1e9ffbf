/*
 * Builds and paints screen backgrounds. Static factories pick a type and set only the fields that
 * type reads, and paint switches on that type to cover a destination rectangle. Checker and tint
 * backgrounds are prebuilt ARGB images one tenth of the canvas high, which paint then tiles. A
 * frame background paints its ItemRow centred on the canvas instead of filling the rectangle. The
 * constructor is private, so every instance comes from a factory.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {
	private int type; // 0 fill, 1 vertical shade, 2 horizontal shade, 3 image, 4 frame
	private int color; // only used for type 0
	private int col1, col2, col3; // only used for types 1 and 2
	private Image img;
	private ItemRow frame;

	/** Creates a solid background of specified color */
	public static Background solidFill(int color) {
		Background b = new Background();
		b.type = 0;
		b.color = color;
		return b;
	}

	/** Tiles the specified image to fill canvas */
	private static Background imageFill(Image tile) {
		Background b = new Background();
		b.type = 3;
		b.img = tile;
		return b;
	}

	public static Background frameFill(ItemRow frame) {
		Background b = new Background();
		b.type = 4;
		b.frame = frame;
		return b;
	}

	/**
	 * @param size
	 *            : ranges 0~6, 0 no fill, 6 full fill
	 */
	public static Background checkerFill(int color, int size) {
		// The tile is a full canvas wide and a tenth of the canvas high; paint tiles it over
		// whatever rectangle it is given.
		Image tile = makeCheckerImage(MainCanvas.canvasWidth,
				MainCanvas.canvasHeight / 10, color, size);
		return imageFill(tile);
	}

	/**
	 * Same as solidFill on platforms without alpha blending support.
	 */
	public static Background tintFill(int color, int transparency) {
		// Without alpha blending the transparency is ignored and the color is painted fully
		// opaque.
		if (MainCanvas.isAlphaSupported()) {
			Image tile = makeSolidImage(MainCanvas.canvasWidth,
					MainCanvas.canvasHeight / 10, color, transparency);
			return imageFill(tile);
		}
		return solidFill(color);
	}

	private Background() {
	}

	/** Paints this background into the given rectangle. */
	public final void paint(Graphics g, int destX, int destY, int destW,
			int destH) {
		switch (type) {
		case 0:
			g.setColor(color);
			g.fillRect(destX, destY, destW, destH);
			break;
		case 3:
			GraphicsUtil2.tileImage(g, img, destX, destY, destW, destH);
			break;
		case 1:
			GraphicsUtil2.fillGradientVertical(g, destX, destY, destW, destH,
					col1, col2, col3);
			break;
		case 2:
			GraphicsUtil2.fillGradientHorizontal(g, destX, destY, destW, destH,
					col1, col2, col3);
			break;
		case 4:
			// Only destY is used: the row is centred horizontally on the canvas, with its vertical
			// centre half its height below destY.
			frame.paint(g, MainCanvas.halfWidth, destY + frame.height / 2,
					-16777213);
			break;
		}
	}

	private static Image makeCheckerImage(int w, int h, int color, int size) {

		// Both sizes are raised past the next multiple of four, since the fill loop writes whole
		// four-by-four cells; a size already divisible by four still gains four, so a width of 240
		// becomes 244 and a height of 30 becomes 32.
		int w2 = w + (4 - w % 4);
		int h2 = h + (4 - h % 4);
		// 4x4 pattern pixels, named by row and column
		int r2c0, r1c0, r0c0, r3c0;
		int r1c3, r0c3, r3c3, r2c3;
		int r1c2, r0c2, r3c2, r2c2;
		int r1c1, r0c1, r3c1, r2c1;
		// Lit pixels are forced opaque; unlit ones stay 0, which is fully transparent.
		int patternColor = color | 0xFF000000;
		r2c3 = r2c2 = r2c1 = r2c0 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c2 = r0c1 = r0c0 = r3c3 = r3c2 = r3c1 = r3c0 = 0;

		// Sizes above 6 act as 6, and negative sizes hit the default case, leaving the tile
		// transparent. Sizes 1 to 5 light 2, 4, 8, 12 and 14 of the 16 cells, with 3 giving an
		// even checkerboard.
		int thickness = Math.min(6, size);
		if (thickness >= 6) {
			r2c3 = r2c2 = r2c1 = r2c0 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c2 = r0c1 = r0c0 = r3c3 = r3c2 = r3c1 = r3c0 = patternColor;
		} else {
			switch (thickness) {
			case 5:
				r2c3 = r2c1 = r2c0 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c2 = r0c1 = r3c3 = r3c2 = r3c1 = r3c0 = patternColor;
				break;
			case 4:
				r2c3 = r2c1 = r1c3 = r1c2 = r1c1 = r1c0 = r0c3 = r0c1 = r3c3 = r3c2 = r3c1 = r3c0 = patternColor;
				break;
			case 3:
				r3c3 = r3c1 = r1c3 = r1c1 = r2c2 = r2c0 = r0c2 = r0c0 = patternColor;
				break;
			case 2:
				r2c2 = r2c0 = r0c2 = r0c0 = patternColor;
				break;
			case 1:
				r0c0 = r2c2 = patternColor;
				break;
			default:
				break;
			}
		}

		int[] pArray = new int[w2 * h2];
		int initLoopCap = w2 / 4, initLoopCnt = 0;
		int loopCap = w2 * h2, loopCnt = 0;
		// Each pass writes four full image rows, one per pattern row, so pixel x,y takes the cell
		// at column x mod 4 and row y mod 4; h2 being a multiple of four keeps the last pass
		// inside the array.
		while (loopCnt < loopCap) {
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				pArray[loopCnt++] = r0c0;
				pArray[loopCnt++] = r0c1;
				pArray[loopCnt++] = r0c2;
				pArray[loopCnt++] = r0c3;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				pArray[loopCnt++] = r1c0;
				pArray[loopCnt++] = r1c1;
				pArray[loopCnt++] = r1c2;
				pArray[loopCnt++] = r1c3;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				pArray[loopCnt++] = r2c0;
				pArray[loopCnt++] = r2c1;
				pArray[loopCnt++] = r2c2;
				pArray[loopCnt++] = r2c3;
			}
			initLoopCnt = initLoopCap;
			while (--initLoopCnt >= 0) {
				pArray[loopCnt++] = r3c0;
				pArray[loopCnt++] = r3c1;
				pArray[loopCnt++] = r3c2;
				pArray[loopCnt++] = r3c3;
			}
		}
		return Image.createRGBImage(pArray, w2, h2, true);
	}

	private static Image makeSolidImage(int w, int h, int color, int alpha) {

		int newAlpha = alpha;
		// Alpha is clamped to 0..255 before it becomes the top byte, so 300 becomes fully opaque
		// and -5 fully transparent; any alpha already in color is dropped.
		newAlpha = Math.max(0, Math.min(255, newAlpha));
		newAlpha <<= 24;
		newAlpha = newAlpha | (color & 0x00FFFFFF);
		int loopCap = w * h, loopCnt = 0;
		// padded so the four-pixel steps cannot run past the end
		int[] pArray = new int[loopCap + 4];
		// Each pass writes four pixels and can run up to three past w*h, which the four extra
		// slots absorb.
		while (loopCnt < loopCap) {
			pArray[loopCnt++] = newAlpha;
			pArray[loopCnt++] = newAlpha;
			pArray[loopCnt++] = newAlpha;
			pArray[loopCnt++] = newAlpha;
		}
		return Image.createRGBImage(pArray, w, h, true);
	}

}
