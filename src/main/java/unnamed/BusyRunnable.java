package unnamed;

/**
 * Runnable that shows the canvas overlay and flags itself busy meanwhile.
 */
public abstract class BusyRunnable implements Runnable
{


  // Simple fields.

  /**
   * True while `run` is working.
   */
  public volatile boolean busy;


  // Public methods.

  @Override
  public void run()
  {
    // busy is volatile so other threads see it set while showOverlay runs.
    busy = true;
    MainCanvas.showOverlay();
    busy = false;
  }

}
