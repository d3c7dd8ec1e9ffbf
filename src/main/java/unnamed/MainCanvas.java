/*
 * Single full-screen canvas that every scene draws on, with all of its state in static fields. On
 * its first call show() builds the instance, records its size and detects alpha support; it then
 * makes the canvas current. Scenes are stacked with pushScreen and popScreen in an array of ten.
 * paint draws every running scene from the bottom of the stack up. mapKeyCode translates key
 * events, which go only to the top scene, and only while it is running and no overlay is active.
 * Size changes reach every scene through onLoad.
 */
package unnamed;

import com.mayhemstudio.framework.seed.v2r4.AppLink;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    /**
     * width and height are the sizes last read from the canvas. canvasWidth and canvasHeight, with
     * their halves, are the sizes the scenes lay out against.
     */
    public static int width;
    public static int height;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Set once in show(): true when the width is at least 176. Only then does paint poll for size
     * changes.
     */
    private static boolean wideScreen;
    /**
     * Stack of scenes, with the bottom at index 0 and the top at screenCount - 1.
     */
    private static Scene[] screens;
    private static int screenCount;
    private static boolean needsRepaint;
    private static BusyRunnable overlay;
    private static boolean overlayRequested;
    private static boolean overlayReady;
    private static Image snapshot;
    private static int snapshotX;
    private static int snapshotY;
    private static boolean snapshotConsumed;
    private static boolean snapshotAllowed;
    private static String debugText;
    private static boolean alphaSupported;
    private static boolean offscreenEnabled;
    private static int transitionMode;
    private static int transitionOffset;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Image transitionImage;
    private static Graphics transitionGraphics;
    private static MainCanvas instance;


    public static void show() {
        if (instance == null) {
            instance = new MainCanvas();
            instance.setFullScreenMode(true);
            width = instance.getWidth();
            height = instance.getHeight();
            setBufferSize(width, height);
            wideScreen = width >= 176;
            screens = new Scene[10];
            screenCount = 0;
            needsRepaint = true;
            snapshot = null;
            snapshotX = 0;
            snapshotY = 0;
            snapshotConsumed = false;
            snapshotAllowed = false;
            alphaSupported = detectAlphaSupport();
        }
        // Runs on every call, so show() also makes the canvas current again after another
        // displayable was shown.
        Display.getDisplay(AppLink.midlet).setCurrent(instance);
    }

    /**
     * Sets the layout sizes and their halves by integer division, e.g. a width of 175 gives
     * halfWidth 87.
     */
    private static void setBufferSize(int w_, int h_) {
        offscreenEnabled = false;
        canvasWidth = w_;
        halfWidth = w_ / 2;
        canvasHeight = h_;
        halfHeight = h_ / 2;
        if (offscreenEnabled) {
            offscreenImage = Image.createImage(w_, h_);
            offscreenGraphics = offscreenImage.getGraphics();
            transitionImage = Image.createImage(width, h_);
            transitionGraphics = transitionImage.getGraphics();
        }
    }

    /**
     * Compares the stored size with the canvas's current size. On a change it stores the new size,
     * remakes any snapshot at that size and calls onLoad on each scene from top to bottom.
     */
    private static void checkSizeChanged() {
        if (width != instance.getWidth() || height != instance.getHeight()) {
            width = instance.getWidth();
            height = instance.getHeight();
            setBufferSize(width, height);
            refreshSnapshot();
            int idx = screenCount;
            while (--idx >= 0) {
                // Each scene's onLoad is caught on its own, so one failure is printed and the
                // other scenes still lay themselves out.
                try {
                    screens[idx].onLoad();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            needsRepaint = true;
        }
    }

    public static final boolean isAlphaSupported() {
        return alphaSupported;
    }

    /**
     * Tests whether the display keeps translucent pixels. It needs more than four alpha levels. It
     * then builds a 15x15 ARGB image and reads it back. The result is true only if all four
     * channels of the first pixel lie strictly between 0 and 255 and every even-indexed pixel
     * equals it.
     */
    private static boolean detectAlphaSupport() {
        boolean result = false;
        if (Display.getDisplay(AppLink.midlet).numAlphaLevels() > 4) {
            // 225 ints make one 15x15 image. Only even indices are ever written, so the odd ones
            // stay 0 throughout.
            int[] buf = new int[225];
            int seed = (int)System.currentTimeMillis();
            int idx = 10;
            // Ten throwaway images are built from changing pixel data, seeded from the clock,
            // before the test image.
            while (--idx >= 0) {
                for (int i = 0; i < buf.length; i += 2) {
                    buf[i] = seed++;
                }
                Image.createRGBImage(buf, 15, 15, true);
            }
            for (int i = 0; i < buf.length; i += 2) {
                buf[i] = -2139062144;
            }
            Image img = Image.createRGBImage(buf, 15, 15, true);
            // Reads the pixels back into the same buffer, overwriting what was written.
            img.getRGB(buf, 0, 15, 0, 0, 15, 15);
            int first = buf[0];
            int a0 = first >> 24 & 255;
            int r0 = first >> 16 & 255;
            int g0 = first >> 8 & 255;
            int b0 = first & 255;
            if (a0 != 0 && r0 != 0 && g0 != 0 && b0 != 0 && a0 != 255 && r0 != 255 && g0 != 255 && b0 != 255) {
                result = true;
                for (int i = 0; i < buf.length; i += 2) {
                    if (buf[i] != first) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * There is no bounds check: an eleventh push throws ArrayIndexOutOfBoundsException, and so
     * does a pop on an empty stack. Both set needsRepaint, so the next paint passes true to the
     * scenes.
     */
    public static void pushScreen(Scene screen_) {
        screens[screenCount++] = screen_;
        needsRepaint = true;
    }

    public static void popScreen() {
        // Clears the slot so the stack no longer refers to the removed scene.
        screens[--screenCount] = null;
        needsRepaint = true;
    }

    public static void repaintNow() {
        // serviceRepaints blocks until paint has returned, so the caller goes on only after the
        // frame is drawn.
        instance.repaint();
        instance.serviceRepaints();
    }

    public static final void showOverlay() {
        overlayRequested = true;
    }

    /**
     * An overlay blocks input only when all four hold: it exists, showOverlay was called, it is
     * marked ready and its busy flag is set.
     */
    private static final boolean isOverlayActive() {
        if (overlay == null) {
            return false;
        } else if (!overlayRequested) {
            return false;
        } else if (!overlayReady) {
            return false;
        } else if (!overlay.busy) {
            return false;
        }
        return true;
    }

    /**
     * Creates the snapshot only if none exists. Before creating it at canvasWidth by canvasHeight,
     * it requests garbage collection and sleeps 250 ms.
     */
    private static void captureSnapshot() {
        if (snapshot == null) {
            System.gc();
            Timing.sleep(250L);
            snapshot = Image.createImage(canvasWidth, canvasHeight);
            snapshot.getGraphics();
            setSnapshotAllowed(true);
        }
    }

    private static void releaseSnapshot() {
        resetSnapshotDraw();
        snapshot = null;
        System.gc();
    }

    /**
     * Does nothing without a snapshot; otherwise it replaces the snapshot with a new one at the
     * current canvas size.
     */
    private static void refreshSnapshot() {
        if (hasSnapshot()) {
            releaseSnapshot();
            captureSnapshot();
        }
    }

    private static boolean hasSnapshot() {
        return snapshot != null;
    }

    /**
     * Returns true at most once until resetSnapshotDraw clears the flag again.
     */
    private static boolean claimSnapshotDraw() {
        if (hasSnapshot() && !snapshotConsumed) {
            snapshotConsumed = true;
            return true;
        }
        return false;
    }

    private static void resetSnapshotDraw() {
        snapshotConsumed = false;
    }

    private static void setSnapshotAllowed(boolean allow) {
        snapshotAllowed = allow;
    }

    private MainCanvas() {
        super(false);
    }

    /**
     * Updates only the layout sizes. width and height keep their old values until checkSizeChanged
     * sees the difference during paint.
     */
    public final void sizeChanged(int w_, int h_) {
        setBufferSize(w_, h_);
    }

    public final void hideNotify() {
        int idx = screenCount;
        while (--idx >= 0) {
            screens[idx].onShow();
        }
        needsRepaint = true;
    }

    public final void showNotify() {
        int idx = screenCount;
        while (--idx >= 0) {
            screens[idx].onHide();
        }
    }

    /**
     * Synchronized like the key handlers, so no key event is dispatched while the scenes are being
     * drawn.
     */
    public final synchronized void paint(Graphics g) {
        try {
            if (wideScreen) {
                checkSizeChanged();
            }
            if (offscreenEnabled) {
                g = offscreenGraphics;
            }
            // The snapshot is drawn once, at its offset, beneath the scenes, and the offset is
            // then reset to the top-left corner.
            if (snapshot != null && snapshotAllowed && claimSnapshotDraw()) {
                g.drawImage(snapshot, snapshotX, snapshotY, 20);
                snapshotX = 0;
                snapshotY = 0;
                resetSnapshotDraw();
            }
            // Scenes are drawn from the bottom of the stack up, so later ones paint over earlier
            // ones. Scenes whose running flag is false are skipped but stay on the stack.
            if (screenCount > 0) {
                int idx = 0;
                while (idx < screenCount) {
                    if (screens[idx].running) {
                        screens[idx].draw(g, needsRepaint);
                    }
                    ++idx;
                }
            } else {
                g.setColor(16777215);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }
            if (offscreenEnabled) {
                if (transitionMode == 1) {
                    drawRippleHorizontal(g, transitionOffset);
                } else if (transitionMode == 2) {
                    drawRippleVertical(g, transitionOffset);
                }
            }
            // Cleared only after every scene has drawn without throwing. After an exception it
            // stays set, and the next paint passes true again.
            needsRepaint = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (debugText != null) {
            g.setColor(0);
            g.fillRect(0, 0, width, 25);
            g.setColor(255);
            g.drawString(debugText, 5, 5, 20);
        }
    }

    private static void drawRippleHorizontal(Graphics g, int offset_) {
        int scrX = 0;
        int bufX = 1;
        while (scrX < canvasWidth - 1) {
            transitionGraphics.drawRegion(offscreenImage, scrX, 0, 2, canvasHeight, 0, bufX, 0, 0);
            ++scrX;
            bufX += 2;
        }
        transitionGraphics.drawRegion(offscreenImage, 0, 0, 1, canvasHeight, 0, 0, 0, 0);
        transitionGraphics.drawRegion(offscreenImage, canvasWidth - 1, 0, 1, canvasHeight, 0, width - 1, 0, 0);
        int scrY = 0;
        int bufY = offset_ + 1;
        while (scrY < canvasHeight - 1) {
            g.drawRegion(transitionImage, 0, scrY, width, 2, 0, 0, bufY, 0);
            ++scrY;
            bufY += 2;
        }
        g.drawRegion(transitionImage, 0, 0, width, 1, 0, 0, 0, 0);
        g.drawRegion(transitionImage, 0, canvasHeight - 1, width, 1, 0, 0, height - 1, 0);
    }

    private static void drawRippleVertical(Graphics g, int offset_) {
        int px = 0;
        int sx = 0;
        while (px < canvasWidth) {
            transitionGraphics.drawRegion(offscreenImage, px, 0, 1, canvasHeight, 0, sx, 0, 0);
            ++sx;
            transitionGraphics.drawRegion(offscreenImage, px, 0, 2, canvasHeight, 0, sx, 0, 0);
            px += 2;
            ++sx;
            ++sx;
        }
        int py = 0;
        int sy = offset_;
        while (py < canvasHeight) {
            g.drawRegion(transitionImage, 0, py, width, 1, 0, 0, sy, 0);
            ++sy;
            g.drawRegion(transitionImage, 0, py, width, 2, 0, 0, sy, 0);
            py += 2;
            ++sy;
            ++sy;
        }
    }

    /**
     * Only the top scene receives keys, and only while it is running; mapKeyCode translates the
     * code first.
     */
    public final synchronized void keyPressed(int keyCode) {
        try {
            if (isOverlayActive()) {
                return;
            }
            if (screenCount > 0 && screens[screenCount - 1].running) {
                screens[screenCount - 1].handleKey(mapKeyCode(keyCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        try {
            if (isOverlayActive()) {
                return;
            }
            if (screenCount > 0 && screens[screenCount - 1].running) {
                screens[screenCount - 1].handleKeyRelease(this.mapKeyCode(keyCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalises device key codes. The absolute value is checked first against a fixed list
     * (digits 48 to 57, 35, 42, 5 to 8 and 99) and returned unchanged if found. Otherwise the game
     * action picks a code: up 12288, left 4096, right 8192, down 16384. Anything else gives 0.
     * Example: -1 is not in the list, so if the device reports it as UP the result is 12288.
     */
    private int mapKeyCode(int keyCode) {
        int absCode = keyCode < 0 ? -keyCode : keyCode;
        switch (absCode) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 99:
                return absCode;
        }
        switch (getGameAction(keyCode)) {
            case 1:
                return 12288;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 16384;
        }
        if (keyCode == -5) {
            return 5;
        }
        if (keyCode == -6) {
            return 6;
        }
        if (keyCode == -7) {
            return 7;
        }
        return 0;
    }

    public final synchronized void pointerPressed(int x_, int y_) {
        try {
            if (isOverlayActive()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void pointerReleased(int x_, int y_) {
        try {
            if (isOverlayActive()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void pointerDragged(int x_, int y_) {
        try {
            if (isOverlayActive()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        new Object();
    }
}
