/*
 * Pairs a start and an end signal for a host view controller. start and reset do nothing here;
 * fire dispatches a null event on the end signal only, and nothing in this class dispatches the
 * start signal.
 */
package rs.lib.l.c.host;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

public class Dispatcher {
   private ViewController host;
   private Signal<Event> startSignal;
   private Signal<Event> endSignal;

   public Dispatcher(ViewController myHost) {
      Intrinsics.checkParameterIsNotNull(myHost, "myHost");
      this.host = myHost;
      this.startSignal = new Signal<>();
      this.endSignal = new Signal<>();
   }

   public final Signal<Event> getStartSignal() {
      return this.startSignal;
   }

   public final Signal<Event> getEndSignal() {
      return this.endSignal;
   }

   public void start() {
   }

   public void reset() {
   }

   public void fire() {
      this.endSignal.dispatch(null);
   }
}
