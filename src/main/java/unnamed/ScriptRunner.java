package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Plays a .kfs scene script while the Game is in state 2, one update per 100 ms frame. The file is
 * plain UTF-8 text, one line per entry, fields separated by single spaces: FRAME TARGET ARGS.
 * FRAME is the script frame the line runs on (0 = the first update); lines come in frame order.
 * Lines starting with # and empty lines are skipped.
 * - CAMERA or an actor type name (StoryData.parseCharacterType), ARGS "dx dz [action]": a key
 *   frame. On FRAME the target stands dx, dz world units (x and z, the units of the .mp records)
 *   from where it stood when the script started, and it moves in a straight line to its next key
 *   frame. The camera starts on the player; an actor name moves the first actor of that type,
 *   which faces the way it moves and starts action (Actor.setAnimation) when one is given.
 * - DIALOG, ARGS "index": runs that dialog of dialogs.scr (Game.runScene).
 * - TEXT, ARGS "group id": shows that string (Game.showText).
 * The script ends on the frame of its last line by calling Game.startFadeOut.
 */
public final class ScriptRunner {
   /** 16.16 world x and z the camera follows. */
   public int cameraX;
   public int cameraY;
   private Game game;
   /**
    * One row per line: frame, target (-1 camera, 0 and up actor type, -2 dialog, -3 text), then
    * up to three args (-1 when an actor key frame has no action).
    */
   private int[][] lines;
   /**
    * Per key frame line: the actor it moves (null for the camera), its 16.16 x and z, and the
    * line of the target's next key frame (-1 none).
    */
   private Actor[] actors;
   private int[] posX;
   private int[] posZ;
   private int[] next;
   private int frame;
   private int current;
   private boolean running;

   public ScriptRunner(Game game) {
      this.game = game;
   }

   public final void load(String kfsFile) throws Exception {
      DataInputStream stream = Timing.openStream(kfsFile);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = stream.read()) != -1) {
         bytes.write(b);
      }

      stream.close();
      String[] text = GeometryUtil.splitString(new String(bytes.toByteArray(), "UTF-8"), '\n');
      int count = 0;
      this.lines = new int[text.length][];

      for (int i = 0; i < text.length; ++i) {
         String line = text[i].trim();
         if (line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }

         String[] fields = GeometryUtil.splitString(line, ' ');
         int[] row = new int[]{Integer.parseInt(fields[0]), 0, 0, 0, -1};
         if (fields[1].equals("DIALOG")) {
            row[1] = -2;
         } else if (fields[1].equals("TEXT")) {
            row[1] = -3;
         } else {
            row[1] = StoryData.parseCharacterType(fields[1]);
         }

         for (int j = 2; j < fields.length; ++j) {
            row[j] = Integer.parseInt(fields[j]);
         }

         this.lines[count++] = row;
      }

      int[][] rows = new int[count][];
      System.arraycopy(this.lines, 0, rows, 0, count);
      this.lines = rows;
      this.next = new int[count];

      // Each key frame is linked to the next key frame of the same target.
      for (int i = 0; i < count; ++i) {
         this.next[i] = -1;
         for (int j = i + 1; this.lines[i][1] >= -1 && j < count; ++j) {
            if (this.lines[j][1] == this.lines[i][1]) {
               this.next[i] = j;
               break;
            }
         }
      }
   }

   /**
    * Runs after the actors are placed: the camera goes to the player, and every key frame is turned
    * into world coordinates from where its target stands now.
    */
   public final void reset() throws Exception {
      this.frame = 0;
      this.current = 0;
      this.running = false;
      this.cameraX = this.game.player.posX;
      this.cameraY = this.game.player.posZ;
      this.actors = new Actor[this.lines.length];
      this.posX = new int[this.lines.length];
      this.posZ = new int[this.lines.length];

      for (int i = 0; i < this.lines.length; ++i) {
         int type = this.lines[i][1];
         int originX = this.cameraX;
         int originZ = this.cameraY;
         if (type >= 0) {
            for (int j = 0; this.actors[i] == null; ++j) {
               if (this.game.map.actors[j].getKind() == type) {
                  this.actors[i] = this.game.map.actors[j];
               }
            }

            originX = this.actors[i].posX;
            originZ = this.actors[i].posZ;
         }

         this.posX[i] = originX + GameMap.toFixed(this.lines[i][2]);
         this.posZ[i] = originZ + GameMap.toFixed(this.lines[i][3]);
      }
   }

   public final void start() {
      this.running = true;
   }

   public final void stop() {
      this.running = false;
   }

   /**
    * Runs the lines of this frame, then puts every target on its path between two key frames.
    */
   public final void update() throws Exception {
      if (!this.running) {
         return;
      }

      for (; this.current < this.lines.length && this.lines[this.current][0] <= this.frame; ++this.current) {
         int i = this.current;
         int[] line = this.lines[i];
         if (line[1] == -2) {
            this.game.runScene(line[2]);
         } else if (line[1] == -3) {
            this.game.showText(null, Strings.getString(line[2], line[3]));
         } else if (line[1] >= 0) {
            Actor actor = this.actors[i];
            if (this.next[i] != -1 && this.posX[this.next[i]] != this.posX[i]) {
               actor.facing = this.posX[this.next[i]] < this.posX[i] ? 2 : 3;
            }

            if (line[4] != -1) {
               actor.setAnimation(line[4]);
            }
         }
      }

      for (int i = 0; i < this.lines.length; ++i) {
         int n = this.next[i];
         if (this.lines[i][1] >= -1 && this.lines[i][0] <= this.frame
               && (n == -1 ? this.lines[i][0] == this.frame : this.frame < this.lines[n][0])) {
            int x = this.posX[i];
            int z = this.posZ[i];
            if (n != -1) {
               long done = this.frame - this.lines[i][0];
               long length = this.lines[n][0] - this.lines[i][0];
               x += (int) ((this.posX[n] - (long) this.posX[i]) * done / length);
               z += (int) ((this.posZ[n] - (long) this.posZ[i]) * done / length);
            }

            if (this.actors[i] == null) {
               this.cameraX = x;
               this.cameraY = z;
            } else {
               this.actors[i].setPosition(x, this.actors[i].posY, z);
            }
         }
      }

      if (this.current == this.lines.length) {
         this.running = false;
         this.game.startFadeOut();
      }

      ++this.frame;
   }
}
