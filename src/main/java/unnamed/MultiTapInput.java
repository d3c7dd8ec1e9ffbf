package unnamed;

public final class MultiTapInput {

   private static final char[][] numberTable = {
      {'0'}, {'1'}, {'2'}, {'3'}, {'4'},
      {'5'}, {'6'}, {'7'}, {'8'}, {'9'}
   };

   private static final char[] punctuation = {'.', ',', '-', '¿', '?', '¡', '!', '@', ':', '/', '(', ')', '1'};

   private static final char[][] emptyTable = new char[0][];

   private static final char[][] letterTable = {
      {'0'},
      punctuation,
      {'a', 'b', 'c', 'á', '2'},
      {'d', 'e', 'f', 'é', '3'},
      {'g', 'h', 'i', 'í', '4'},
      {'j', 'k', 'l', '5'},
      {'m', 'n', 'o', 'ó', 'ñ', '6'},
      {'p', 'q', 'r', 's', '7'},
      {'t', 'u', 'v', 'ú', 'ü', '8'},
      {'w', 'x', 'y', 'z', '9'},
      {'A', 'B', 'C', 'Á', '2'},
      {'D', 'E', 'F', 'É', '3'},
      {'G', 'H', 'I', 'Í', '4'},
      {'J', 'K', 'L', '5'},
      {'M', 'N', 'O', 'Ó', 'Ñ', '6'},
      {'P', 'Q', 'R', 'S', '7'},
      {'T', 'U', 'V', 'Ú', 'Ü', '8'},
      {'W', 'X', 'Y', 'Z', '9'}
   };

   private char[][] table;
   private int mode;
   private int maxLength;
   private char[] buffer;
   public int cursor;
   private int length;
   private boolean pending;
   private boolean upperCase;
   private boolean numericMode;
   private int lastKey;
   private char[] allowedChars;
   private Stopwatch timer;

   public MultiTapInput(int mode, int capacity, int lastKey) {
      this(mode, capacity, lastKey, null);
   }

   private MultiTapInput(int mode, int capacity, int lastKey, char[] allowed) {
      this.mode = mode;
      switch (mode) {
         case 0:
            this.table = numberTable;
            break;
         case 2:
            this.table = letterTable;
            break;
         case 1:
         default:
            this.table = emptyTable;
      }

      this.maxLength = Math.max(capacity + 1, 1);
      this.lastKey = lastKey;
      this.allowedChars = allowed;
      this.timer = new Stopwatch();
      this.reset();
   }

   private synchronized void reset() {
      this.buffer = new char[this.maxLength];
      this.cursor = 0;
      this.length = 0;
      this.pending = false;
      this.upperCase = false;
   }

   public final synchronized String getText() {
      return this.length > 0 ? new String(this.buffer, 0, this.length) : null;
   }

   public final synchronized boolean isMultiTapActive() {
      return this.pending && this.timer.elapsedMillis() < 1000;
   }

   public final synchronized void pressKey(int key) {
      switch (key) {
         case 48:
            this.cycleChars(0);
            break;
         case 49:
            this.cycleChars(1);
            break;
         case 50:
            this.cycleChars(this.upperCase ? 10 : 2);
            break;
         case 51:
            this.cycleChars(this.upperCase ? 11 : 3);
            break;
         case 52:
            this.cycleChars(this.upperCase ? 12 : 4);
            break;
         case 53:
            this.cycleChars(this.upperCase ? 13 : 5);
            break;
         case 54:
            this.cycleChars(this.upperCase ? 14 : 6);
            break;
         case 55:
            this.cycleChars(this.upperCase ? 15 : 7);
            break;
         case 56:
            this.cycleChars(this.upperCase ? 16 : 8);
            break;
         case 57:
            this.cycleChars(this.upperCase ? 17 : 9);
            break;
         default:
            this.handleControl(key);
      }

      this.timer.start();
   }

   public final synchronized void releaseKey(int key) {
      switch (key) {
         case 48:
            this.cycleCharsOnRelease(0);
            break;
         case 49:
            this.cycleCharsOnRelease(1);
            break;
         case 50:
            this.cycleCharsOnRelease(this.upperCase ? 10 : 2);
            break;
         case 51:
            this.cycleCharsOnRelease(this.upperCase ? 11 : 3);
            break;
         case 52:
            this.cycleCharsOnRelease(this.upperCase ? 12 : 4);
            break;
         case 53:
            this.cycleCharsOnRelease(this.upperCase ? 13 : 5);
            break;
         case 54:
            this.cycleCharsOnRelease(this.upperCase ? 14 : 6);
            break;
         case 55:
            this.cycleCharsOnRelease(this.upperCase ? 15 : 7);
            break;
         case 56:
            this.cycleCharsOnRelease(this.upperCase ? 16 : 8);
            break;
         case 57:
            this.cycleCharsOnRelease(this.upperCase ? 17 : 9);
      }
   }

   private void handleControl(int key) {
      switch (key) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         default:
            break;
         case 6:
            if (this.lastKey == 6) {
               this.deleteChar();
            }
            break;
         case 7:
            if (this.lastKey == 7) {
               this.deleteChar();
            }
            break;
         case 8:
            this.deleteChar();
            break;
         case 35:
            this.insertSpace();
            break;
         case 42:
            this.toggleCaseMode();
            break;
         case 4096:
            this.moveLeft();
            break;
         case 8192:
            this.moveRight();
      }

      this.pending = false;
   }

   private void cycleChars(int index) {
      // Mode 1 has no letter table: its digit keys type only in numeric mode.
      if (this.length == this.maxLength - 1 || !this.numericMode && index >= this.table.length) {
         this.pending = false;
      } else {
         char[] chars = this.numericMode ? numberTable[index] : this.table[index];
         if (chars.length == 1) {
            if (this.isAllowed(chars[0])) {
               this.writeChar(chars[0], false);
            }
         } else {
            if (this.pending && this.timer.elapsedMillis() < 1000) {
               char last = this.buffer[this.cursor - 1];

               for (int i = 0; i < chars.length; i++) {
                  if (last == chars[i]) {
                     char next = this.nextAllowed(chars, i + 1);
                     if (next != 0) {
                        this.appendChar(next, true);
                     }

                     return;
                  }
               }
            }

            if (this.cursor < this.maxLength) {
               char next = this.nextAllowed(chars, 0);
               if (next != 0) {
                  this.appendChar(next, false);
               }
            } else {
               this.pending = false;
            }
         }
      }
   }

   private void cycleCharsOnRelease(int index) {
      if (this.pending && this.timer.elapsedMillis() > 1000) {
         char[] chars = this.table[this.numericMode ? 0 : index];
         char last = this.buffer[this.cursor - 1];

         for (int i = 0; i < chars.length; i++) {
            if (last == chars[i]) {
               char next = chars[chars.length - 1];
               if (this.isAllowed(next)) {
                  this.writeChar(next, true);
               }

               return;
            }
         }

         this.pending = false;
      }
   }

   private void moveLeft() {
      if (this.cursor > 0) {
         this.cursor--;
      }
   }

   private void moveRight() {
      if (!this.pending && this.cursor < this.length) {
         this.cursor++;
      }
   }

   private void toggleCaseMode() {
      this.switchCaseState();
   }

   private void insertSpace() {
      this.tryInsertSpace();
   }

   private void deleteChar() {
      if (this.cursor > 0) {
         for (int i = this.cursor; i < this.length; i++) {
            this.buffer[i - 1] = this.buffer[i];
         }

         this.cursor--;
         this.length--;
      }
   }

   private void tryInsertSpace() {
      if (this.mode != 0 && this.length < this.maxLength - 1 && this.isAllowed(' ')) {
         this.writeChar(' ', false);
      }
   }

   // Cycles lower case -> upper case -> digits -> lower case
   private void switchCaseState() {
      if (this.mode != 0) {
         if (this.numericMode) {
            this.numericMode = false;
         } else if (this.upperCase) {
            this.numericMode = true;
            this.upperCase = false;
         } else {
            this.upperCase = true;
         }
      }
   }

   private boolean isAllowed(char c) {
      if (this.allowedChars != null) {
         int i = this.allowedChars.length;

         while (--i >= 0) {
            if (this.allowedChars[i] == c) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   private char nextAllowed(char[] chars, int start) {
      int i = start;

      do {
         if (i >= chars.length) {
            i = 0;
         }

         if (this.isAllowed(chars[i])) {
            return chars[i];
         }
      } while (i++ != start);

      return '\u0000';
   }

   private void writeChar(char c, boolean overwrite) {
      if (overwrite) {
         this.buffer[this.cursor - 1] = c;
      } else {
         for (int i = Math.min(this.length, this.maxLength - 1); i > this.cursor; i--) {
            this.buffer[i] = this.buffer[i - 1];
         }

         this.buffer[this.cursor] = c;
         this.cursor = Math.min(this.cursor + 1, this.maxLength - 1);
         this.length = Math.min(this.length + 1, this.maxLength - 1);
      }
   }

   private void appendChar(char c, boolean overwrite) {
      this.writeChar(c, overwrite);
      this.pending = true;
   }
}
