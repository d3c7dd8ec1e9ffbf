package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract scene base class, run through the MainCanvas screen stack.
 */
public abstract class Scene {

    public boolean running;

    /**
     * Pushes this scene onto the screen stack with its running flag raised
     * (so it is painted and gets keys), runs {@link #step()}, and pops it
     * again afterwards.
     */
    public final void run() throws Exception {
        running = true;
        MainCanvas.pushScreen(this);
        try {
            step();
        } finally {
            running = false;
            MainCanvas.popScreen();
        }
    }

    /**
     * Forces an immediate repaint of the canvas.
     */
    public static void repaintNow() {
        MainCanvas.repaintNow();
    }

    

    // ── Overridable lifecycle hooks ──

    public void onLoad() throws Exception {}

    /** Scene body, run by {@link #run()}. */
    public abstract void step() throws Exception;

    /** Draw all visual content to the provided Graphics. */
    public abstract void draw(Graphics graphics, boolean full) throws Exception;

    /** Handle key events. */
    public abstract void handleKey(int key) throws Exception;

    public void handleKeyRelease(int key) throws Exception {}

    
    public void onShow() {}

    public void onHide() {}
    
}
