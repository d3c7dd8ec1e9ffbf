package unnamed;

import com.mayhemstudio.framework.seed.v2r4.AppLink;

import javax.microedition.midlet.MIDlet;

/**
 * Start class: shows the canvas and runs the game on its own thread. The MIDlet destroys itself
 * when the game runner returns (title menu exit).
 */
public final class GameMidlet extends MIDlet {
    private Thread runner;

    /**
     * Also called on resume after pauseApp; the canvas is then only made current again and the
     * game thread is not started twice.
     */
    protected final void startApp() {
        AppLink.midlet = this;
        MainCanvas.show();
        if (runner == null) {
            runner = new Thread() {
                public final void run() {
                    try {
                        new GameRunner().run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    notifyDestroyed();
                }
            };
            runner.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
