package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the application at its outer scope: loads resources, shows the splash screens, drives the title menu and starts each level.
 */
public final class GameRunner extends Scene {


  // Simple Fields.
  public static boolean busy;


  // Instance fields.
  private int phase;

  /**
   * Index of the logo frame currently shown.
   */
  private int logoIndex;
  private TitleScreen titleScreen;

  /**
   * Sum the title menu adds up per key press; playLevel asks for the level number when this is 72.
   */
  public static int levelCodeSum;

  // Methods.
  /**

   * Loads everything, shows the splash screens, then loops over the title menu until it returns -1.
   * Any exception is printed and shown on screen before returning.

   * @throws Exception On failure.

   */
  @Override
  public final void step() throws Exception
  {
    try
    {
      levelCodeSum = 0;
      System.gc();

      Resources.loadAll();
      loadResources();

      // busy stays true through the splash screens and is cleared only when the menu loop
      // starts.
      busy = true;
      // The worker on hudLayer runs only while the title menu is being built.
      GeometryUtil.runInWorker(Resources.hudLayer);

      createTitleScreen();

      GeometryUtil.stopWorker(Resources.hudLayer);

      showLogos();
      showStartSplash();

      // Phase 3 draws the plain background behind the menu.
      phase = 3;
      busy = false;
      do
      {
        levelCodeSum = 0;
        runTitleMenu();
        // 0 starts a new game, 1 loads the save, -1 leaves the loop; any other value shows the
        // menu again.
        if (titleScreen.getSelectedAction() == 0)
        {
          // Start a new game
          SaveStore.saveLoaded = false;
          playLevel();
        }
        else if (titleScreen.getSelectedAction() == 1)
        {
          // Start the game from the saved state
          SaveStore.saveLoaded = true;
          SaveStore.loadState();
          playLevel();
        }
      }
      while (titleScreen.getSelectedAction() != -1);
    }
    catch (Exception error)
    {
      // Prints the trace and keeps the error visible for a while.
      error.printStackTrace();
      GraphicsUtil.showLoading(error.toString(),"Game run");
      MainCanvas.repaintNow();
      // Keeps the error on screen for 10 seconds.
      Timing.sleep(10000L);
    }
  }


  private static void loadResources() throws Exception
  {
    Strings.load(Strings.read("txt.stg"));
    Strings.addFont(Resources.fontNames[1]);
    Strings.addFont(Resources.fontNames[0]);
    // Font 0 is selected last, so it is the active font after loading.
    Strings.setFont(Resources.fontNames[0]);
    Strings.clear();
  }


  /**
   * Creates the title menu driver.
   */
  private void createTitleScreen() throws Exception
  {
    titleScreen = new TitleScreen();
  }


  private void showSplash(int index) throws Exception {
    // Picks the logo frame that phase 2 draws.
    logoIndex = index;
    new ScreenFade(0x050505).startFadeIn();
    repaintNow();
    // Each splash stays for 2000 ms, so n logos take at least 2n seconds.
    Timing.sleep(2000);
    new ScreenFade(0x050505).startFadeOut();
  }


  /**
   * Shows every frame of `Resources.logosImage` as a splash, then releases the image from the resource loader.
   */
  private void showLogos() throws Exception {
    phase = 2;
    for (int i = 0; i < Resources.logosImage.frameCount; i++) {
      showSplash(i);
    }
    Resources.resourceLoader.releaseImage(Resources.logosImage);
  }


  /**
   * Selects the first font and shows the text splash.
   */
  private void showStartSplash() throws Exception {
    phase = 1;
    Strings.setFont(Resources.fontNames[0]);
    new ScreenFade(0x050505).startFadeIn();
    repaintNow();
    Timing.sleep(2000);
    new ScreenFade(0x050505).startFadeOut();
  }


  private void runTitleMenu() throws Exception
  {
    PendingTable.reset();
    titleScreen.run();
  }


  /**
   * Creates and starts a level session, either from the save or from level 0.
   * When levelCodeSum is 72 the level number is asked for first.
   */
  private static void playLevel() throws Exception
  {
	System.gc();
	Timing.tick();	  
    Game2 game = null; 
    if (levelCodeSum == 72)
    {
        TextInputScreen inputText = new TextInputScreen("Nivel", 3, 0);
        inputText.run();        
        // Non-numeric input throws NumberFormatException, which ends step through its catch block.
        int level = Integer.parseInt(inputText.result);        
    	inputText.dispose();       	
        game = new Game2(level);
    }
    else
    {
        // A loaded save starts at its stored turn, a new game at level 0.
        game = new Game2(SaveStore.saveLoaded ? SaveStore.levelId : 0);
    }
    game.run();

    PendingTable.reset();
    System.gc();
  }


  /**
   * Renders the current visual state into the back buffer.
   * @throws Exception On failure.
   */
  @Override
  public final void draw(Graphics graphics, boolean flag) throws Exception
  {
    graphics.setClip(0,0,MainCanvas.canvasWidth,MainCanvas.canvasHeight);
    // While loading, the loading screen replaces every phase.
    if (!GraphicsUtil.loading)
    {
      switch (phase)
      {
        case 1:
          GraphicsUtil.fillScreenBackground(graphics,0x050505);
          // Uses the font selected in showStartSplash()
          String text = Strings.getString(0,0);
          // Clipped to two thirds of the canvas width, for example 160 px on a 240 px canvas.
          text = Strings.clip(text,2 * MainCanvas.canvasWidth / 3);
          Strings.drawString(graphics,MainCanvas.halfWidth,MainCanvas.halfHeight,0xFF000003,text);
          break;

        case 2:
          GraphicsUtil.fillScreenBackground(graphics,0);
          Resources.logosImage.drawFrame(graphics,logoIndex,MainCanvas.halfWidth,MainCanvas.halfHeight,0xFF000003,0);
          break;

        case 3:
        case 5:
          GraphicsUtil.fillScreenBackground(graphics,0);
          break;

        case 7:
          graphics.setColor(0);
          graphics.fillRect(0,0,MainCanvas.canvasWidth,MainCanvas.canvasHeight);
          break;
      }
    }
    else {
      GraphicsUtil.drawLoadingScreen(graphics);
    }
  }


  /**
   * Ignores keys.
   */
  @Override
  public final void handleKey(int key)
  {
  }


  /**
   * Ignores events.
   */
  @Override
  public final void handleKeyRelease(int event)
  {
  }

}
