/*
 * Saves and restores player progress as one record of ints in the store named loneWolf.cfg. The
 * record holds thirteen scalar values, then the lengths of the item id and item count arrays, then
 * both arrays. loadState reads it back into the static fields in the same order saveState writes
 * it, so the two must keep identical order. Both methods catch every exception and only print its
 * stack trace.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class SaveStore {
   public static boolean saveLoaded;
   public static int levelId;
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
   public static int[] itemIds;
   public static int[] itemCounts;

   /**
    * Reports only whether the store exists, not whether its record can be read.
    */
   public static boolean hasSave() {
      if (!(new SaveFile("loneWolf.cfg")).exists()) {
         return false;
      } else {
         return true;
      }
   }

   public static void saveState(int levelId, int health, int energy, int attackA, int equipSlot0, int equipSlot1, int equipSlot2, int attackB, int attackC, int defenseA, int gold, int defenseB, int defenseC, int[] itemIds, int[] itemCounts) {
      try {
         SaveFile file;
         // Creates the store on the first save; later saves reuse the same name.
         if (!(file = new SaveFile("loneWolf.cfg")).exists()) {
            file.createStore();
         }

         DataOutputStream stream = new DataOutputStream(new RecordOutputStream(file));
         int i;
         try {
            stream.writeInt(levelId);
            stream.writeInt(health);
            stream.writeInt(energy);
            stream.writeInt(attackA);
            stream.writeInt(equipSlot0);
            stream.writeInt(equipSlot1);
            stream.writeInt(equipSlot2);
            stream.writeInt(attackB);
            stream.writeInt(attackC);
            stream.writeInt(defenseA);
            stream.writeInt(gold);
            stream.writeInt(defenseB);
            stream.writeInt(defenseC);
            // Both lengths precede either array so loadState can size both first. Two ids with two
            // counts make 19 ints, 76 bytes.
            stream.writeInt(itemIds.length);
            stream.writeInt(itemCounts.length);

            for(i = 0; i < itemIds.length; ++i) {
               stream.writeInt(itemIds[i]);
            }

            for(i = 0; i < itemCounts.length; ++i) {
               stream.writeInt(itemCounts[i]);
            }
         } finally {
            // The stream closes even when a write fails; the outer catch then prints the error,
            // and the caller gets no sign of failure.
            stream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadState() {
      try {
         SaveFile file;
         // With no store, the static fields keep their current values.
         if (!(file = new SaveFile("loneWolf.cfg")).exists()) {
            return;
         }

         DataInputStream stream = new DataInputStream(new RecordStreamReader(file));
         try {
            levelId = stream.readInt();
            health = stream.readInt();
            energy = stream.readInt();
            attackA = stream.readInt();
            equipSlot0 = stream.readInt();
            equipSlot1 = stream.readInt();
            equipSlot2 = stream.readInt();
            attackB = stream.readInt();
            attackC = stream.readInt();
            defenseA = stream.readInt();
            gold = stream.readInt();
            defenseB = stream.readInt();
            defenseC = stream.readInt();
            // If a read fails part way, fields read so far hold new values and the rest keep old
            // ones.
            int i = stream.readInt();
            int j = stream.readInt();
            itemIds = new int[i];
            itemCounts = new int[j];

            int k;
            for(k = 0; k < i; ++k) {
               itemIds[k] = stream.readInt();
            }

            for(k = 0; k < j; ++k) {
               itemCounts[k] = stream.readInt();
            }
         } finally {
            stream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
