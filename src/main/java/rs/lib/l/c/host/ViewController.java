package rs.lib.l.c.host;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import rs.lib.core.DisplayDensity;
import rs.lib.display.Stage;
import rs.lib.render.font.FontManager;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * Starts at depth 2 and scale 1 until setLevel or the setters change them.
 */
public class ViewController {
   private int depth;
   private float scale;
   private Stage stage;
   private SignalSlots stageHolder;
   private Dispatcher dispatcher;
   private Signal<Event> changed;

   public ViewController(Stage stage) {
      Intrinsics.checkParameterIsNotNull(stage, "stage");
      this.depth = 2;
      this.scale = 1.0F;
      this.changed = new Signal<>();
      this.stage = stage;
      // Called from the constructor, so an override runs before any subclass fields are
      // initialised.
      this.dispatcher = this.createDispatcher();
   }

   public final void setDepth(int depth) {
      this.depth = depth;
   }

   public final void setScale(float scale) {
      this.scale = scale;
   }

   public final float getScale() {
      return this.scale;
   }

   public final void setStageHolder(SignalSlots stageHolder) {
      this.stageHolder = stageHolder;
   }

   public final SignalSlots getStageHolder() {
      return this.stageHolder;
   }

   /**
    * The fonts of the stage.
    */
   public final FontManager getFontManager() {
      return this.stage != null ? this.stage.getFontManager() : null;
   }

   public final Signal<Event> getChanged() {
      return this.changed;
   }

   public final Dispatcher getDispatcher() {
      return this.dispatcher;
   }

   protected Dispatcher createDispatcher() {
      return new Dispatcher(this);
   }

   /**
    * Throws if called twice, because the second call finds the dispatcher already null.
    */
   public void dispose() {
      this.stage = null;
      Dispatcher dispatcher = this.dispatcher;
      if(dispatcher == null) {
         Intrinsics.throwNpe();
      }

      dispatcher.reset();
      this.dispatcher = null;
   }

   /**
    * Keeps depth and scale in step; setDepth or setScale alone can leave them mismatched.
    */
   public void setLevel(int level) {
      this.depth = level;
      this.scale = DisplayDensity.instance.getScale(level);
   }

   /**
    * The key lookups always return zero or null here; only the null-key check is enforced.
    */
   public int getIntValue(String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      return 0;
   }

   public float getFloatValue(String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      return 0.0F;
   }

   public Object getValue(String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      return null;
   }

   public void applyScheme(HashMap<String, Object> scheme) {
      Intrinsics.checkParameterIsNotNull(scheme, "scheme");
   }

   /**
    * Brings the view up to date before more is added to it; nothing to do here. A control calls
    * it from its init, before it is in its parent's list, so the queued controls are left to the
    * scheduled pass, where its tree can be walked.
    */
   public void prepare() {
   }

   /**
    * Despite the name this clears nothing; it only dispatches the changed signal with a null
    * event.
    */
   public void clearChanged() {
      this.changed.dispatch(null);
   }
}
