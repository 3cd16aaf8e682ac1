/*
 * Batches callbacks so they run together later on a controller's thread. defer adds a call to the
 * queue and, if no run is scheduled or in progress, posts the runner through controller.callSoon.
 * When the runner fires, applyQueue runs the queue in rounds until it is empty. cancel and clear
 * reach both the waiting queue and the calls of the round now running. After dispose the lists and
 * the controller are null.
 */
package rs.lib.defer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.CrashLogger;
import rs.lib.core.Logger;

public final class Deferrer {
   /**
    * True while applyQueue runs; defer then only queues, because the running loop will pick the
    * call up in its next round.
    */
   private boolean applying;
   private Controller controller;
   private boolean disposed;
   /**
    * The calls of the round being run; they cannot be removed mid-iteration, so cancel and clear
    * flag them instead.
    */
   private List<DeferredCall> pendingQueue;
   private List<DeferredCall> queue;
   private final Function0<Unit> runner;
   /**
    * True from the callSoon post until the runner starts, so several defers before a run share one
    * post.
    */
   private boolean scheduled;

   public Deferrer(Controller controller) {
      this.controller = controller;
      this.runner = new Function0<Unit>() {
         public Unit invoke() {
            this.run();
            return Unit.INSTANCE;
         }

         public final void run() {
            // Cleared before running, so a defer made after this run has finished schedules a new
            // post.
            Deferrer.this.scheduled = false;
            if(Deferrer.this.disposed) {
               return;
            }

            Deferrer.this.applyQueue();
         }
      };
      this.queue = (List)(new ArrayList());
      this.pendingQueue = (List)(new ArrayList());
   }

   /**
    * Each round takes the current queue, and calls deferred during that round land in a fresh
    * queue for the next round. Example: A defers B, B defers C; rounds run A, then B, then C, the
    * fourth check finds the queue empty, and steps is 3.
    */
   private final void applyQueue() {
      this.applying = true;
      int steps = 0;

      // Calls deferred while running the queue are run in further rounds, at most 121 of them
      do {
         List<DeferredCall> queue = this.queue;
         if(queue == null) {
            Intrinsics.throwNpe();
         }

         if(queue.size() == 0) {
            break;
         }

         ++steps;
         this.runQueue();
      } while(steps <= 120);

      // Cleared before the extra run below, so calls deferred by that run get a new runner post
      // from defer.
      this.applying = false;
      List<DeferredCall> queue = this.queue;
      if(queue == null) {
         Intrinsics.throwNpe();
      }

      if(queue.size() != 0) {
         StringBuilder message = new StringBuilder();
         message = message.append("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=");
         message = message.append(queue.size());
         CrashLogger.Companion.logException(new IllegalStateException(message.toString()));
         this.runQueue();
         List<DeferredCall> remaining = this.queue;
         if(remaining == null) {
            Intrinsics.throwNpe();
         }

         message = (new StringBuilder()).append("after fix, myQueue.length=");
         Logger.debug(message.append(remaining.size()).toString());
      }

      // More than 5 rounds is logged as a warning; more than 120 rounds means the loop was cut
      // off.
      if(steps > 120) {
         CrashLogger.Companion.logException(new IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=" + steps));
      } else if(steps > 5) {
         CrashLogger.Companion.logException(new IllegalStateException("Deferrer.apply(), many steps, be careful, n=" + steps));
      }

   }

   /**
    * The queue is swapped out before iterating, so callbacks that call defer add to the new list
    * and not to the one being walked.
    */
   private final void runQueue() {
      List<DeferredCall> calls = this.queue;
      this.queue = (List)(new ArrayList());
      this.pendingQueue = calls;
      if(calls == null) {
         Intrinsics.throwNpe();
      }

      for(DeferredCall call : calls) {
         if(!call.isCancelled()) {
            call.getCallback().invoke();
         }
      }

      this.pendingQueue = (List)(new ArrayList());
   }

   /**
    * Matches by reference, so the same Function0 instance passed to defer must be passed here.
    * Only the first match is flagged in the running round and only the first match is removed from
    * the queue; a callback deferred twice keeps its other copies.
    */
   public final void cancel(Function0<Unit> callback) {
      Intrinsics.checkParameterIsNotNull(callback, "f");
      Controller controller = this.controller;
      if(controller != null) {
         controller.flush();
      }

      if(!this.disposed) {
         List<DeferredCall> pending = this.pendingQueue;
         if(pending == null) {
            Intrinsics.throwNpe();
         }

         for(DeferredCall call : pending) {
            if(callback == call.getCallback()) {
               call.setCancelled(true);
               break;
            }
         }

         List<DeferredCall> queue = this.queue;
         int index = 0;
         if(queue == null) {
            Intrinsics.throwNpe();
         }

         int size = queue.size();

         while(true) {
            if(index >= size) {
               index = -1;
               break;
            }

            if(callback == queue.get(index).getCallback()) {
               break;
            }

            ++index;
         }

         if(index != -1) {
            queue.remove(index);
         }

      }
   }

   /**
    * Example: two defers before the next run make one callSoon post, and both calls run in the
    * same round.
    */
   public final void defer(Function0<Unit> runnable, String name) {
      Intrinsics.checkParameterIsNotNull(runnable, "runnable");
      Intrinsics.checkParameterIsNotNull(name, "name");
      Controller controller = this.controller;
      if(controller != null) {
         controller.flush();
      }

      DeferredCall call = new DeferredCall(runnable, name);
      List<DeferredCall> queue = this.queue;
      if(queue == null) {
         Intrinsics.throwNpe();
      }

      queue.add(call);
      if(!this.scheduled && !this.applying) {
         this.scheduled = true;
         controller = this.controller;
         if(controller == null) {
            Intrinsics.throwNpe();
         }

         controller.callSoon(this.runner);
      }

   }

   /**
    * Drops the calls deferred so far; calls already taken for running are flagged as cancelled.
    * After dispose nothing is changed.
    */
   public final void clear() {
      if(this.disposed) {
         return;
      }

      for(DeferredCall call : this.pendingQueue) {
         call.setCancelled(true);
      }

      this.queue.clear();
   }

   /**
    * Afterwards defer, schedule and callNext throw NullPointerException, while cancel, clear and
    * flush return without effect.
    */
   public final void dispose() {
      this.disposed = true;
      List<DeferredCall> queue = this.queue;
      if(queue == null) {
         Intrinsics.throwNpe();
      }

      queue.clear();
      this.queue = null;
      this.pendingQueue = null;
      this.controller = null;
   }

   /**
    * Runs the deferred calls now, on the controller's thread, instead of at the next tick.
    */
   public final void flush() {
      if (this.controller != null) {
         this.controller.flush();
      }
      // The applying check keeps a callback that calls flush from starting a nested applyQueue.
      if (!this.disposed && !this.applying) {
         this.applyQueue();
      }
   }

   /**
    * Posts the runner without checking or setting scheduled, so the runner can be posted twice;
    * the later run then finds an empty queue and returns after no rounds.
    */
   public final void schedule() {
      Controller controller = this.controller;
      if(controller == null) {
         Intrinsics.throwNpe();
      }

      controller.callSoon(this.runner);
   }

   /**
    * Posts straight to the controller, bypassing the queue, so cancel, clear and dispose do not
    * affect this call.
    */
   public final void callNext(Function0<Unit> lambda) {
      Intrinsics.checkParameterIsNotNull(lambda, "lambda");
      Controller controller = this.controller;
      if(controller == null) {
         Intrinsics.throwNpe();
      }

      controller.callSoon(lambda);
   }
}
