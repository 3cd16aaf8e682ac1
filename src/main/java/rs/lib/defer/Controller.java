package rs.lib.defer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.task.Task2;
import rs.lib.core.event.Signal;
import rs.lib.timer.RsTimer;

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

   /**
    * The timer that paces the ticker (about 30 ticks a second while it runs), made on first use:
    * call it on this controller's thread.
    */
   RsTimer getTimer();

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

   /**
    * post for a Callable; its result is dropped, an exception that it throws is rethrown
    * unchecked on this thread.
    */
   default void post(java.util.concurrent.Callable<?> c) {
      post(() -> {
         try {
            c.call();
         } catch (RuntimeException e) {
            throw e;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }
}
