package rs.lib.defer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.core.Task2;
import rs.lib.core.event.Signal;

/**
 * Per-thread scheduler that backs Deferrer and RsTimer.
 */
public interface Controller {
   void addListener(Task2 task);

   void callNextFrame(Function0<Unit> callback);

   void callSoon(Function0<Unit> callback);

   void callWithDelay(Function0<Unit> callback, long delay);

   void cancelCall(Function0<Unit> callback);

   void flush();

   Deferrer getDeferrer();

   Signal getTicker();

   boolean isAlive();

   boolean isDisposed();

   /**
    * callSoon for a Runnable (Java callers with a lambda that returns nothing).
    */
   default void post(Runnable r) {
      callSoon(() -> {
         r.run();
         return Unit.INSTANCE;
      });
   }
}
