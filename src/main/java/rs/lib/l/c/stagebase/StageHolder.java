/*
 * Keeps a non-null Stage given at construction for subclasses to read through getStage; dispose
 * does nothing here and leaves the reference in place.
 */
package rs.lib.l.c.stagebase;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.display.Stage;

public class StageHolder {
   private final Stage stage;

   public StageHolder(Stage myStage) {
      Intrinsics.checkParameterIsNotNull(myStage, "myStage");
      this.stage = myStage;
   }

   protected final Stage getStage() {
      return this.stage;
   }

   public void dispose() {
   }
}
