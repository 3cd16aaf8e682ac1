/*
 * Holds a process-wide offline flag behind a lock and dispatches changeSignal, with a null event,
 * each time the flag actually changes.
 */
package rs.lib.download;

import rs.lib.event.EventDispatcher;

public class OfflineState {
   public static EventDispatcher changeSignal = new EventDispatcher();
   private static Object lock = new Object();
   private static boolean offline = false;

   public static boolean isOffline() {
      synchronized(lock) {
         return offline;
      }
   }

   public static void setOffline(boolean offline) {
      synchronized(lock) {
         if(OfflineState.offline == offline) {
            return;
         }

         OfflineState.offline = offline;
      }

      // Dispatched outside the lock, so listeners can call isOffline without blocking.
      changeSignal.dispatch(null);
   }
}
