/*
 * Maps thread ids to the Controller registered for that thread, so code can find the controller
 * and Deferrer of the thread it runs on. Every read and write of the shared map goes through one
 * static lock, which lets threads register, unregister and look up controllers concurrently.
 */
package rs.lib.defer;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ControllerRegistry {
   public static final ControllerRegistry instance = new ControllerRegistry();
   /**
    * Static, so it is shared by the single instance; keyed by Thread.getId(), so register and
    * every lookup must use the same thread's id.
    */
   private static final HashMap<Long, Controller> controllersByThread = new HashMap();
   private static final Object lock = new Object();

   private ControllerRegistry() {
   }

   public final Controller controllerById(long threadId) {
      Controller controller;
      synchronized(lock) {
         controller = controllersByThread.get(threadId);
      }

      return controller;
   }

   public final Controller controllerOf(Thread thread) {
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      return this.controllerById(thread.getId());
   }

   /**
    * Returns null when the calling thread has no registered controller.
    */
   public final Controller currentController() {
      Thread thread = Thread.currentThread();
      Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
      return this.controllerOf(thread);
   }

   /**
    * Throws NullPointerException if the calling thread never registered a controller or has since
    * been unregistered.
    */
   public final Deferrer currentDeferrer() {
      Controller controller = this.currentController();
      if(controller == null) {
         Intrinsics.throwNpe();
      }

      return controller.getDeferrer();
   }

   /**
    * A second register for the same thread replaces the earlier controller.
    */
   public final void register(Controller controller, Thread thread) {
      Intrinsics.checkParameterIsNotNull(controller, "controller");
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      synchronized(lock) {
         controllersByThread.put(thread.getId(), controller);
      }
   }

   public final void unregister(Thread thread) {
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      synchronized(lock) {
         controllersByThread.remove(thread.getId());
      }
   }
}
