/*
 * Holds a changed signal for listeners; canHit returns false unless a subclass overrides it.
 */
package rs.lib.display;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

public class SignalSource {
   private Signal<Event> changed = new Signal<>();

   public boolean canHit() {
      return false;
   }

   public final Signal<Event> getChanged() {
      return this.changed;
   }
}
