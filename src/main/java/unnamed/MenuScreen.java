package unnamed;

public final class MenuScreen extends AnimatedSprite {


    static
    {
      int[]    values = {0,1,2,3};
      byte[][] sequences = {{2}, {0}, {1, 1, 1}, {1}};
      byte[][] sequencesCopy = {{2}, {0}, {1, 1, 1}, {1}};
    }

    // Fields.
    private FrameWidget   palette;
    private SpriteSheet camera;
    private ImageCache    menu;


    // Constructors.

    /**
     * Creates a new `MenuScreen` instance.
     * @throws Exception On failure.
     */
    public MenuScreen() throws Exception
    {
      // palette is still null here, so this call resets nothing.
      reset();
    }


    // Methods.

    /**
     * Resets the sprite and the palette's draw anchor, if a palette is set.
     * @throws Exception On failure.
     */
    public final void reset() throws Exception
    {
      // Without a palette the sprite itself is not reset either.
      if (palette != null)
      {
        super.reset();
        palette.drawAnchor = 0xFF000003;
      }
    }


    /**
     * Drops the references held by this screen.
     */
    public final void release()
    {
      if (palette != null)
      {
        // After release, reset does nothing until palette is set again.
        palette = null;
      }
      if (camera != null)
      {
        camera = null;
      }
      if (menu != null)
      {
        menu = null;
      }
    }
  }
