package unnamed;

/**
 * Runs stages one after another. The colour and palette parameters are static and shared with
 * every caller of applyParams.
 */
public final class Game2 {
   public boolean done;
   public static int fadeSpeed;
   public static int tintRed;
   public static int tintGreen;
   public static int tintBlue;
   public static int fogRed;
   public static int fogGreen;
   public static int fogBlue;
   public static int brightness;
   public static int contrast;
   public static int saturation;
   public static int hue;
   public static int alpha;
   public static int[] palette;
   public static int[] paletteAlt;
   private int[] results;
   private Game loader;
   private int stage;

   public Game2(int stage) throws Exception {
      this.stage = stage;
   }

   private void runLoop() throws Exception {
      PendingTable.reset();
      this.start();

      do {
         this.loadStage();
      } while (!this.done);

      System.gc();
   }

   private void start() {
      this.done = false;
      resetDefaults();
   }

   /**
    * Allocates fresh palettes of Inventory.SLOT_COUNT, with the palette filled with 255 and the
    * alternate with 0.
    */
   private static void resetDefaults() {
      palette = new int[Inventory.SLOT_COUNT];
      paletteAlt = new int[Inventory.SLOT_COUNT];
      fadeSpeed = 100;
      tintRed = 0;
      tintGreen = 0;
      tintBlue = 255;
      fogRed = 255;
      fogGreen = 255;
      fogBlue = 0;
      brightness = 0;
      contrast = 0;
      saturation = 0;
      hue = 0;
      alpha = 0;

      for (int i = 0; i < palette.length; i++) {
         palette[i] = 255;
         paletteAlt[i] = 0;
      }
   }

   public static void applyParams(
         int fadeSpeed,
         int tintRed,
         int tintGreen,
         int tintBlue,
         int fogRed,
         int fogGreen,
         int fogBlue,
         int brightness,
         int contrast,
         int saturation,
         int hue,
         int alpha,
         int[] newPalette,
         int[] newPaletteAlt) {
      // Makes sure the arrays exist before copying. Only palette.length entries are read, so both
      // inputs need at least Inventory.SLOT_COUNT entries.
      if (Game2.palette == null) {
         resetDefaults();
      }

      Game2.fadeSpeed = fadeSpeed;
      Game2.tintRed = tintRed;
      Game2.tintGreen = tintGreen;
      Game2.tintBlue = tintBlue;
      Game2.fogRed = fogRed;
      Game2.fogGreen = fogGreen;
      Game2.fogBlue = fogBlue;
      Game2.brightness = brightness;
      Game2.contrast = contrast;
      Game2.saturation = saturation;
      Game2.hue = hue;
      Game2.alpha = alpha;

      for (int i = 0; i < Game2.palette.length; i++) {
         Game2.palette[i] = newPalette[i];
      }

      for (int i = 0; i < Game2.paletteAlt.length; i++) {
         Game2.paletteAlt[i] = newPaletteAlt[i];
      }
   }

   public final void run() throws Exception {
      this.runLoop();
   }

   private void loadStage() throws Exception {
      System.gc();
      PendingTable.reset();
      this.loadStagePics();

      // Stage 0 restores the defaults every time it is entered.
      if (this.stage == 0) {
         resetDefaults();
      }

      if (StoryData.getKfsFile(this.stage) != null) {
         this.loader = new Game(this.stage, StoryData.getMapFile(this.stage), StoryData.getKfsFile(this.stage));
      } else {
         this.loader = new Game(this.stage, StoryData.getMapFile(this.stage));
      }

      // results is taken after the stage has run. The Game is dropped before the next stage so it
      // can be collected.
      this.loader.run();
      this.results = this.loader.getResult();
      this.loader = null;
      int loaderResult = this.results[0];

      // Result 1 shows the night picture for the stage just played, then moves to results[1]. That
      // order matters because loadNightPics reads this.stage. Result 0 or 2 ends the run, and any
      // other value replays the same stage. Stage 38 always ends after its picture.
      if (this.stage != 38) {
         if (loaderResult == 1) {
            this.loadNightPics();
            this.stage = this.results[1];
         } else if (loaderResult == 0 || loaderResult == 2) {
            this.markDone();
         }
      } else {
         this.loadNightPics();
         this.markDone();
      }

      PendingTable.reset();
      System.gc();
   }

   /**
    * Stages without a case show no picture.
    */
   private void loadStagePics() throws Exception {
      GameScreen batch = null;

      switch (this.stage) {
         case 0:
            batch = new GameScreen("picTown.is", Strings.getString(4, 0));
            break;
         case 1:
            batch = new GameScreen("picMonastery.is", Strings.getString(4, 1));
            break;
         case 2:
            batch = new GameScreen("picBook.is", Strings.getString(4, 11));
            break;
         case 3:
            batch = new GameScreen("picBook.is", Strings.getString(4, 12));
            break;
         case 9:
            batch = new GameScreen("picBook.is", Strings.getString(4, 8));
            break;
         case 12:
            batch = new GameScreen("picBook.is", Strings.getString(4, 17));
            break;
         case 19:
            batch = new GameScreen("picBook.is", Strings.getString(4, 9));
            break;
         case 20:
            batch = new GameScreen("picBook.is", Strings.getString(4, 10));
            break;
         case 27:
            batch = new GameScreen("picBook.is", Strings.getString(4, 15));
      }

      if (batch != null) {
         batch.run();
      }
   }

   private void loadNightPics() throws Exception {
      GameScreen batch = null;

      switch (this.stage) {
         case 4:
            batch = new GameScreen("picNight.is", Strings.getString(4, 13));
            break;
         case 10:
            batch = new GameScreen("picPrince.is", Strings.getString(4, 14));
            break;
         case 29:
            batch = new GameScreen("picNight.is", Strings.getString(4, 16));
            break;
         case 30:
            batch = new GameScreen("picBook.is", Strings.getString(4, 18));
            break;
         case 38:
            batch = new GameScreen("picKing.is", Strings.getString(4, 2));
      }

      if (batch != null) {
         batch.run();
      }
   }

   private void markDone() throws Exception {
      this.done = true;
   }
}
