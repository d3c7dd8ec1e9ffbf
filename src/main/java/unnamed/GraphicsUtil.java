/*
 * Static drawing helpers for a MIDP Graphics context: full-screen clip and fills, per-channel
 * colour shifting clamped to 0..255, a banded vertical gradient, a loading screen and a splash
 * message. The gradient uses GeometryUtil.divideFixed and shifts results right by 16 to get whole
 * pixels and channel values. showLoading writes the shared static title, subtitle and loading
 * fields, which drawLoadingScreen later reads to paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicsUtil
{
    public static boolean loading;
    // Text string for loading screen
    public static String subtitle = null;
    public static String title = null;

    public static void clipToScreen(Graphics g)
    {
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    public static void fillScreen(Graphics g, int color)
    {
            g.setColor(color);
            g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    /**
     * Adds an offset to one channel value and saturates the result. For example, 230+50 gives 255
     * and 20-50 gives 0.
     */
    public static int clampedSum(int a, int b)
    {
            if ((a + b) > 255) return 255;
            if ((a + b) < 0) return 0;
            return a + b;
    }

    /**
     * Shifts the red, green and blue bytes by the same amount, each saturated on its own, and
     * drops the alpha byte. For example, 0x010101 with 50 gives 0x333333 (1+50=51=0x33), and with
     * -50 gives 0.
     */
    public static int addRgb(int color, int amount)
    {
            return (clampedSum(((color >> 16) & 0xFF), amount) << 16) | (clampedSum(((color >> 8) & 0xFF), amount) << 8) | clampedSum((color & 0xFF), amount);
    }

    public static void fillScreenBackground(Graphics g, int color)
    {
            g.setColor(color);
            g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int steps, int startColor, int endColor)
    {
        int i;
        int lastYPos = 0;

        // A negative height is treated as an empty area.
        if (h < 0) { h = 0; }

        // Make sure it doesn't go off the screen.
        if ((y + h) > MainCanvas.canvasHeight)
        {
            h = MainCanvas.canvasHeight - y;
        }
        int startR = (startColor >> 16) & 0xFF;
        int startG = (startColor >> 8) & 0xFF;
        int startB = startColor & 0xFF;
        int endR = (endColor >> 16) & 0xFF;
        int endG = (endColor >> 8) & 0xFF;
        int endB = endColor & 0xFF;
        int blendR = 0;
        int blendG = 0;
        int blendB = 0;
        // Per-band colour and height increments are kept in fixed point, so fractional steps add
        // up without truncation drift. For example, h=100 and steps=8 give 12.5 pixels per band.
        int deltaR = GeometryUtil.divideFixed(endR - startR, steps);
        int deltaG = GeometryUtil.divideFixed(endG - startG, steps);
        int deltaB = GeometryUtil.divideFixed(endB - startB, steps);
        int deltaH = GeometryUtil.divideFixed(h, steps);
        
        // Runs steps+1 bands. The first steps bands are deltaH>>16 tall and the last one fills the
        // remainder, so the total is exactly h. With h=100 and steps=8 there are eight 12-pixel
        // bands (96) and a final 4-pixel band drawn in the end colour.
        for (i = 0; i <= steps; i++)
        {
            // Band i uses start plus i times the delta. clampedSum keeps each channel within
            // 0..255 if rounding overshoots.
            g.setColor(
                            clampedSum(startR, blendR >> 16),
                            clampedSum(startG, blendG >> 16),
                            clampedSum(startB, blendB >> 16)
                    );
            if (i < steps) {
                g.fillRect(x, y + lastYPos, w, deltaH >> 16);
            } else {
                g.fillRect(x, y + lastYPos, w, h - lastYPos);
            }
            lastYPos += deltaH >> 16;
            blendR += deltaR;
            blendG += deltaG;
            blendB += deltaB;
        }
    }

    
    /**
     * Blocks the calling thread: it repaints at once, then sleeps 3000 ms so the text stays
     * visible.
     */
    public static void showLoading(String s1, String s2)
    {
        loading = true;
        title = s1;
        subtitle = s2;
        // Draw them to the screen
        MainCanvas.repaintNow();
        // Wait three seconds
        Timing.sleep(3000L);
    }

    public static void drawLoadingScreen(Graphics g)
    {
        g.setColor(0, 0, 100);
        g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if (title != null)
        {
            g.setColor(0, 255, 255);
            // Anchor 24 is TOP|RIGHT, so the text is right-aligned to the canvas edge. The title
            // sits at a quarter of the height and the subtitle at three quarters.
            g.drawString(title, MainCanvas.canvasWidth, MainCanvas.halfHeight/2, 24);
        }
        if (subtitle != null)
        {
            g.setColor(0, 255, 255);
            g.drawString(subtitle, MainCanvas.canvasWidth, MainCanvas.halfHeight + (MainCanvas.halfHeight/2), 24);
        }
    }

    // Draw a splash screen with a message in it 
    public static void drawSplash(Graphics g) throws Exception
    {
        // The splash always uses a fixed 320x240 area whatever the canvas size. The full-screen
        // clip is restored afterwards.
        g.setClip(0, 0, 320, 240);
        g.setColor(0xFFFFFF); // White
        g.fillRect(0, 0, 320, 240);
        // The message is centred in that area and wrapped to 240 pixels.
        Strings.drawString(g, 320/2, 240/2, -16777213, Strings.wrap(Strings.getString(0, 8), 240));
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
    }
}
