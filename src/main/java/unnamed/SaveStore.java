package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static save state kept in a single record file.
 */
public abstract class SaveStore {
   public static boolean saveLoaded;
   public static int turn;
   public static int endurance;
   public static int combatSkill;
   public static int agility;
   public static int gold;
   public static int weaponSkill;
   public static int mealCount;
   public static int arrows;
   public static int stamina;
   public static int potions;
   public static int flags;
   public static int location;
   public static int lastEvent;
   public static int[] itemIds;
   public static int[] itemCounts;

   public static boolean hasSave() {
      if (!(new SaveFile("loneWolf.cfg")).exists()) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Layout is the 13 values in this order, then the id count and the item count, then the ids and
    * then the counts. loadState reads in the same order. Failures are printed and never reach the
    * caller.
    */
   public static void saveState(int turn, int endurance, int combatSkill, int agility, int gold, int weaponSkill, int mealCount, int arrows, int stamina, int potions, int flags, int location, int lastEvent, int[] itemIds, int[] itemCounts) {
      try {
         SaveFile file;
         if (!(file = new SaveFile("loneWolf.cfg")).exists()) {
            file.createStore();
         }

         DataOutputStream stream = new DataOutputStream(new RecordOutputStream(file));
         int i;
         try {
            stream.writeInt(turn);
            stream.writeInt(endurance);
            stream.writeInt(combatSkill);
            stream.writeInt(agility);
            stream.writeInt(gold);
            stream.writeInt(weaponSkill);
            stream.writeInt(mealCount);
            stream.writeInt(arrows);
            stream.writeInt(stamina);
            stream.writeInt(potions);
            stream.writeInt(flags);
            stream.writeInt(location);
            stream.writeInt(lastEvent);
            // The two lengths are stored separately, so the arrays may differ in length.
            stream.writeInt(itemIds.length);
            stream.writeInt(itemCounts.length);

            for(i = 0; i < itemIds.length; ++i) {
               stream.writeInt(itemIds[i]);
            }

            for(i = 0; i < itemCounts.length; ++i) {
               stream.writeInt(itemCounts[i]);
            }
         } finally {
            stream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A missing file leaves every field unchanged. A failure partway through leaves the fields read
    * so far updated.
    */
   public static void loadState() {
      try {
         SaveFile file;
         if (!(file = new SaveFile("loneWolf.cfg")).exists()) {
            return;
         }

         DataInputStream stream = new DataInputStream(new RecordStreamReader(file));
         try {
            turn = stream.readInt();
            endurance = stream.readInt();
            combatSkill = stream.readInt();
            agility = stream.readInt();
            gold = stream.readInt();
            weaponSkill = stream.readInt();
            mealCount = stream.readInt();
            arrows = stream.readInt();
            stamina = stream.readInt();
            potions = stream.readInt();
            flags = stream.readInt();
            location = stream.readInt();
            lastEvent = stream.readInt();
            // The stored lengths size the new arrays directly.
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
