/*
 * Binds a non-null Stage fixed at construction to a changed signal created per instance;
 * subclasses read the stage through getStage, and listeners subscribe through getChanged.
 */
package rs.lib.display;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

public class StageSignalHolder {
   private final Stage stage;
   private Signal<Event> changed;

   public StageSignalHolder(Stage myStage) {
      Intrinsics.checkParameterIsNotNull(myStage, "myStage");
      this.stage = myStage;
      this.changed = new Signal<>();
   }

   protected final Stage getStage() {
      return this.stage;
   }

   public final Signal<Event> getChanged() {
      return this.changed;
   }
}
