/*
 * Runs System.gc on a background thread, and collect starts none while the last one's instance is
 * still set.
 */
package unnamed;

public class GarbageCollector implements Runnable {
   private static GarbageCollector instance = null;

   public static void collect() {
      if(instance == null) {
         instance = new GarbageCollector();
         (new Thread(instance)).start();
      }

   }

   public void run() {
      System.gc();
      instance = null;
   }
}
