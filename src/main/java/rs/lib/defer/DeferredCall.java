/*
 * Wraps a callback queued by Deferrer, together with a cancelled flag.
 */
package rs.lib.defer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredCall {
   private final Function0<Unit> callback;
   /**
    * Set by Deferrer.cancel and Deferrer.clear for calls already taken for running; runQueue skips
    * a call whose flag is set.
    */
   private boolean cancelled;
   private final String name;

   public DeferredCall(Function0<Unit> lambda, String name) {
      Intrinsics.checkParameterIsNotNull(lambda, "lambda");
      Intrinsics.checkParameterIsNotNull(name, "name");
      this.callback = lambda;
      this.name = name;
   }

   public final Function0<Unit> getCallback() {
      return this.callback;
   }

   public final void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   public final boolean isCancelled() {
      return this.cancelled;
   }
}
