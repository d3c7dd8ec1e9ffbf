/*
 * Measures milliseconds since start() and sleeps off whatever is left of a fixed duration.
 */
package unnamed;

public final class Stopwatch {
   private long startTime;

   public final void start() {
      this.startTime = System.currentTimeMillis();
   }

   public final int elapsedMillis() {
      return (int)(System.currentTimeMillis() - this.startTime);
   }

   // Sleeps for whatever remains of the given duration since start().
   public final void sleepFor(long duration) {
      // If the elapsed time already exceeds the duration, no sleep happens.
      if((duration -= this.elapsedMillis()) > 0L) {
         try {
            Thread.sleep(duration);
         } catch (Exception e) {
            ;
         }

      }
   }
}
