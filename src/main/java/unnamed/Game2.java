/*
 * Drives a sequence of stages, showing an intro picture screen for some of them before running a
 * Game built from that stage's StoryData files. Each Game's result array then picks the next stage
 * or ends the run. Code 1 shows any closing screen and moves to the stage in results[1], and codes
 * 0 and 2 end the run. Any other code leaves stage unchanged, so the same stage runs again, and
 * stage 38 always ends after its closing screen.
 */
package unnamed;

/**
 * Runs stages one after another. The player values carried from stage to stage (what Inventory
 * starts with) are static and shared with every caller of applyParams.
 */
public final class Game2 {
   /**
    * Set only by markDone. runLoop keeps loading stages until it is true.
    */
   public boolean done;
   public static int health;
   public static int energy;
   public static int attackA;
   public static int equipSlot0;
   public static int equipSlot1;
   public static int equipSlot2;
   public static int attackB;
   public static int attackC;
   public static int defenseA;
   public static int gold;
   public static int defenseB;
   public static int defenseC;
   public static int[] slotIds;
   public static int[] slotCounts;
   /**
    * Result array of the last Game: [0] is the outcome code and [1] the next stage when that code
    * is 1.
    */
   private int[] results;
   private Game loader;
   /**
    * Selects the StoryData files and the picture screens for the next loadStage call.
    */
   private int stage;

   public Game2(int stage) throws Exception {
      this.stage = stage;
   }

   private void runLoop() throws Exception {
      PendingTable.reset();
      this.start();

      // Because done is tested after the body, at least one stage always runs.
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
    * Allocates fresh slot arrays of Inventory.SLOT_COUNT, with the ids filled with 255 (empty) and
    * the counts with 0.
    */
   private static void resetDefaults() {
      slotIds = new int[Inventory.SLOT_COUNT];
      slotCounts = new int[Inventory.SLOT_COUNT];
      health = 100;
      energy = 0;
      attackA = 0;
      equipSlot0 = 255;
      equipSlot1 = 255;
      equipSlot2 = 255;
      attackB = 0;
      attackC = 0;
      defenseA = 0;
      gold = 0;
      defenseB = 0;
      defenseC = 0;

      for (int i = 0; i < slotIds.length; i++) {
         slotIds[i] = 255;
         slotCounts[i] = 0;
      }
   }

   public static void applyParams(
         int health,
         int energy,
         int attackA,
         int equipSlot0,
         int equipSlot1,
         int equipSlot2,
         int attackB,
         int attackC,
         int defenseA,
         int gold,
         int defenseB,
         int defenseC,
         int[] newSlotIds,
         int[] newSlotCounts) {
      // Makes sure the arrays exist before copying. Only slotIds.length entries are read, so both
      // inputs need at least Inventory.SLOT_COUNT entries.
      if (Game2.slotIds == null) {
         resetDefaults();
      }

      Game2.health = health;
      Game2.energy = energy;
      Game2.attackA = attackA;
      Game2.equipSlot0 = equipSlot0;
      Game2.equipSlot1 = equipSlot1;
      Game2.equipSlot2 = equipSlot2;
      Game2.attackB = attackB;
      Game2.attackC = attackC;
      Game2.defenseA = defenseA;
      Game2.gold = gold;
      Game2.defenseB = defenseB;
      Game2.defenseC = defenseC;

      // Copies into the existing arrays, so any holder of slotIds or slotCounts sees the new
      // values. Entries past their length in the inputs are ignored.
      for (int i = 0; i < Game2.slotIds.length; i++) {
         Game2.slotIds[i] = newSlotIds[i];
      }

      for (int i = 0; i < Game2.slotCounts.length; i++) {
         Game2.slotCounts[i] = newSlotCounts[i];
      }
   }

   public final void run() throws Exception {
      this.runLoop();
   }

   private void loadStage() throws Exception {
      System.gc();
      PendingTable.reset();
      this.loadStagePics();

      // The defaults are applied after the intro screen and before the Game is built, so stage 0
      // always starts from fresh player values.
      if (this.stage == 0) {
         resetDefaults();
      }

      // A stage with a kfs file gets the three-argument Game; otherwise only its map file is
      // passed.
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

      // Example: stage 4 returning {1, 5} shows picNight for stage 4 and then sets stage to 5.
      // Returning {0, ...} or {2, ...} ends the loop.
      if (this.stage != 38) {
         if (loaderResult == 1) {
            // Called before stage is replaced, so the closing screen belongs to the stage just
            // finished.
            this.loadNightPics();
            this.stage = this.results[1];
         } else if (loaderResult == 0 || loaderResult == 2) {
            this.markDone();
         }
      } else {
         // Stage 38 ends the run whatever its result code is.
         this.loadNightPics();
         this.markDone();
      }

      PendingTable.reset();
      System.gc();
   }

   private void loadStagePics() throws Exception {
      GameScreen batch = null;

      // Stages without a case here go straight to their Game with no intro screen.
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
