/*
 * Runs scripted conversations stored in dialogs.scr. The constructor reads an index of per-dialog
 * offsets. showDialog reopens the file, skips to one dialog and reads its lines as rows of ten
 * shorts. It then walks them in order, showing text or choice menus through ChoiceDialog and
 * applying inventory and energy changes gated by checkConditions. It stops at the first line whose
 * action goes to Game.handleResult.
 */
package unnamed;

import java.io.DataInputStream;

public final class DialogScript {
   private short dialogCount;
   private short lineCount;
   private short[][] dialogIndex;
   private short[][] lines;
   public DataInputStream stream;
   private Game game;
   private ChoiceDialog dialogView;

   public DialogScript(Game game) throws Exception {
      this.game = game;
      this.dialogView = new ChoiceDialog(game.imageCache);
      this.loadIndex();
   }

   private void loadIndex() throws Exception {
      this.stream = new DataInputStream(Timing.openStream("dialogs.scr"));
      // A leading byte is read and discarded before the dialog count.
      this.stream.readByte();
      this.dialogCount = this.stream.readShort();
      this.dialogIndex = new short[this.dialogCount][2];

      for(int index = 0; index < this.dialogCount; ++index) {
         for(int col = 0; col < 2; ++col) {
            this.dialogIndex[index][col] = this.stream.readShort();
         }
      }

      this.stream.close();
   }

   public final void showDialog(int index) throws Exception {
      PendingTable.reset();
      Inventory inventory = this.game.player;
      this.stream = new DataInputStream(Timing.openStream("dialogs.scr"));
      // Column 0 of the index is a byte offset from the start of the file, which is why the stream
      // is reopened before skipping.
      this.stream.skip((long)this.dialogIndex[index][0]);
      this.lineCount = this.stream.readShort();
      this.lines = new short[this.lineCount][10];

      for(int line = 0; line < this.lineCount; ++line) {
         for(int column = 0; column < 10; ++column) {
            this.lines[line][column] = this.stream.readShort();
         }
      }

      this.stream.close();
      int line = 0;
      boolean stop = false;

      do {
         short group = this.lines[line][0];
         short target = this.lines[line][1];
         short condA = this.lines[line][2];
         short condB = this.lines[line][3];
         short addIndex = this.lines[line][4];
         short removeIndex = this.lines[line][5];
         short actionId = this.lines[line][6];
         short actionArg = this.lines[line][7];
         short socialFlag = this.lines[line][8];
         // Action 3 shows nothing and leaves line unchanged. It reaches handleResult below, which
         // sets stop, so that line is not read again.
         if (actionId != 3) {
            // 255 marks a lone text line. Any other value groups the consecutive lines that share
            // it into one menu; for example, three lines with group 7 give three choices.
            if (group != 255) {
               int count = 0;
               int scan = line;

               do {
                  ++count;
                  ++scan;
               } while(scan < this.lineCount && this.lines[scan][0] == group);

               // Conditions come from the group's first line only.
               if (this.checkConditions(condA, condB)) {
                  scan = line;
                  String[] choices = new String[count];

                  for(int k = 0; k < count; ++scan) {
                     choices[k] = Strings.getString(3, this.lines[scan][9]);
                     ++k;
                  }

                  this.dialogView.openChoices((int)target, choices);
                  int selected = this.dialogView.selectedIndex + line;
                  actionId = this.lines[selected][6];
                  actionArg = this.lines[selected][7];
                  removeIndex = this.lines[selected][5];
               } else {
                  actionId = 255;
                  actionArg = 255;
               }

               // scan ends one past the group whether or not the menu was shown.
               line = scan;
            } else {
               if (this.checkConditions(condA, condB)) {
                  String text = Strings.getString(3, this.lines[line][9]);
                  this.dialogView.openText((int)target, text);
               } else {
                  // A text line whose conditions fail triggers no action.
                  actionId = 255;
               }

               ++line;
            }
         }

         if (SocialConfig.enabled && socialFlag != 255) {
            SocialConfig.hasStoredData();
         }

         // The value 254 works on the energy gauge instead of a slot. It takes precedence over slot
         // changes and ignores the conditions.
         if (removeIndex == 254) {
            inventory.energy = 0;
         } else if (addIndex == 254) {
            inventory.energy = inventory.getMaxEnergy();
         } else {
            if (removeIndex != 255 && this.checkConditions(condA, condB)) {
               inventory.removeCount(removeIndex, 1);
            }

            // Conditions are evaluated again after the removal, so the add sees the inventory as
            // just changed.
            if (addIndex != 255 && this.checkConditions(condA, condB)) {
               inventory.addCount(addIndex, 1);
            }
         }

         // 0 and 255 let the walk continue; any other action ends the dialog after handleResult.
         if (actionId != 255 && actionId != 0) {
            this.game.handleResult(actionId, actionArg);
            stop = true;
         }
      } while(line < this.lineCount && !stop);

      PendingTable.reset();
   }

   /**
    * A value of 255 disables a condition. condA 254 requires the energy at its maximum and condB
    * 254 requires it below. Otherwise slot condA must be held and slot condB must not be.
    */
   private boolean checkConditions(int condA, int condB) {
      Inventory inventory = this.game.player;
      // condA 254 skips every other test, including condB.
      if (condA == 254) {
         if (inventory.energy < inventory.getMaxEnergy()) {
            return false;
         }
      } else if (condB == 254) {
         if (inventory.energy >= inventory.getMaxEnergy()) {
            return false;
         }
      } else {
         if (condA != 255 && !inventory.hasSlot(condA)) {
            return false;
         }

         if (condB != 255 && inventory.hasSlot(condB)) {
            return false;
         }
      }

      return true;
   }
}
