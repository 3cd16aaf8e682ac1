/*
 * Keeps an ordered list of child display objects and pushes the container's state down the tree.
 * Adding or removing a child rewires its parent and stage root, marks its world transform, alpha,
 * clip and visibility stale, and calls the child's afterAdded or afterRemoved hook; removals and
 * indexed adds flush the thread controller first. The world-state invalidations walk the subtree
 * but skip a container already flagged, unless a transform invalidation is forced. updateTransform
 * and updateColorTransform work parent before children, and the color composite is rebuilt lazily
 * when read while flagged stale.
 */
package rs.lib.display;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.Logger;
import rs.lib.core.color.ColorTransform;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

public class DisplayObjectContainer extends DisplayObject {
   private boolean myReported;
   private boolean myInteractive;
   private Signal<Event> onMotion = new Signal<>();
   private ArrayList<DisplayObject> children = new ArrayList<>();
   private boolean isHit;
   /**
    * Composite handed to readers: the container's own transform, the parent's array shared by
    * reference, or the base class's concatenated array, depending on which of the two inputs
    * exist.
    */
   private float[] myLastColorTransform;

   public DisplayObjectContainer() {
      this.myRenderable = false;
      this.myColor = -1;
   }

   public boolean isInteractive() {
      return this.myInteractive;
   }

   public void setInteractive(boolean interactive) {
      if(this.myInteractive != interactive) {
         this.myInteractive = interactive;
      }

   }

   @Override
   public Stage getStageRoot() {
      return super.getStageRoot();
   }

   @Override
   public void setStageRoot(Stage stage) {
      super.setStageRoot(stage);
      // Passes the stage to each child in order. When setting the stage leaves a child disposed, i
      // and n step back by one so the loop revisits the same slot and stops one earlier, which
      // holds only if the disposed child has left this list.
      int i = 0;

      for(int n = this.children.size(); i < n; ++i) {
         Object item = this.children.get(i);
         Intrinsics.checkExpressionValueIsNotNull(item, "children[i]");
         DisplayObject d = (DisplayObject)item;
         d.setStageRoot(stage);
         if(d.isDisposed()) {
            --i;
            --n;
         }
      }

      // The hook runs only when attaching to a stage, after every child has received it; detaching
      // with null skips it.
      if(stage != null) {
         this.doAfterChildrenAdded();
      }

   }

   @Override
   public float[] getCompositeColorTransform() {
      // The composite is rebuilt only while flagged stale, and the rebuild also makes each child
      // apply its color transform.
      if(this.myColorTransformInvalid) {
         this.updateColorTransform();
      }

      return this.myLastColorTransform;
   }

   @Override
   protected void setCompositeColorTransform(float[] transform) {
      super.setCompositeColorTransform(transform);
      // Mirrored here so the getter returns the value just set once the flag is clear.
      this.myLastColorTransform = transform;
   }

   public final Signal<Event> getOnMotion() {
      return this.onMotion;
   }

   public final void setOnMotion(Signal<Event> onMotion) {
      Intrinsics.checkParameterIsNotNull(onMotion, "<set-?>");
      this.onMotion = onMotion;
   }

   public final ArrayList<DisplayObject> getChildren() {
      return this.children;
   }

   public final void setChildren(ArrayList<DisplayObject> children) {
      Intrinsics.checkParameterIsNotNull(children, "<set-?>");
      this.children = children;
   }

   protected final boolean getMyInteractive() {
      return this.myInteractive;
   }

   protected final void setMyInteractive(boolean myInteractive) {
      this.myInteractive = myInteractive;
   }

   public final boolean isHit() {
      return this.isHit;
   }

   public final void setHit(boolean isHit) {
      this.isHit = isHit;
   }

   protected final float[] getMyLastColorTransform() {
      return this.myLastColorTransform;
   }

   protected final void setMyLastColorTransform(float[] myLastColorTransform) {
      this.myLastColorTransform = myLastColorTransform;
   }

   @Override
   public void dispose() {
      // A second dispose is reported through the logger and otherwise ignored, so children are not
      // disposed twice.
      if(this.isDisposed()) {
         String message = "DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name;
         Logger.error(message);
      } else {
         // Subclass hook, run while the children are still attached.
         this.doBeforeChildrenDispose();
         int i = 0;

         // Reads index 0 n times, n being the count at the start; each child's dispose is expected
         // to take it out of this list so the next child moves into slot 0.
         for(int n = this.children.size(); i < n; ++i) {
            Object item = this.children.get(0);
            Intrinsics.checkExpressionValueIsNotNull(item, "children[0]");
            DisplayObject d = (DisplayObject)item;
            d.dispose();
         }

         // Base cleanup runs only after the children have been disposed.
         super.dispose();
      }

   }

   protected void doBeforeChildrenDispose() {
   }

   public void addChild(DisplayObject child) {
      Intrinsics.checkParameterIsNotNull(child, "child");
      if(!this.myReported) {
         this.myReported = true;
      }

      // A child that already has a parent is detached first, which also clears its stage root; if
      // that parent is this container, the child ends up moved to the end of the list.
      if(child.parent != null) {
         DisplayObjectContainer parent = child.parent;
         if(parent == null) {
            Intrinsics.throwNpe();
         }

         parent.removeChild(child);
      }

      // The parent is set before the invalidations and the color update, so a child container's
      // updateColorTransform composes with this container's composite.
      child.parent = this;
      child.invalidateWorldAlpha();
      child.invalidateWorldClipRect();
      child.invalidateWorldTransform(true);
      child.invalidateWorldVisible();
      child.updateColorTransform();
      child.setStageRoot(this.getStage());
      // Appended after the stage root is set; afterAdded runs last, once the child is fully in
      // place.
      this.children.add(child);
      child.afterAdded();
   }

   public void addChildAt(DisplayObject child, int index) {
      Intrinsics.checkParameterIsNotNull(child, "child");
      // Pending thread work is flushed before the list changes.
      this.getThreadController().flush();
      // An index equal to size means append; anything outside 0..size throws before any change.
      if(index < 0 || index > this.children.size()) {
         throw new IndexOutOfBoundsException();
      } else if(child.parent == this) {
         this.children.remove(child);
         if(index >= this.children.size()) {
            this.children.add(child);
         } else {
            this.children.add(index, child);
         }

      } else {
         // Detaching from the other parent does not change this list, so the index checked above
         // still holds.
         if(child.parent != null) {
            DisplayObjectContainer parent = child.parent;
            if(parent == null) {
               Intrinsics.throwNpe();
            }

            parent.removeChild(child);
         }

         if(index == this.children.size()) {
            this.children.add(child);
         } else {
            this.children.add(index, child);
         }

         child.parent = this;
         child.invalidateWorldAlpha();
         child.invalidateWorldClipRect();
         child.invalidateWorldTransform(true);
         child.invalidateWorldVisible();
         child.setStageRoot(this.getStageRoot());
         child.afterAdded();
      }
   }

   public final DisplayObject getChildAt(int index) {
      // ArrayList.get throws IndexOutOfBoundsException outside 0..size-1.
      Object item = this.children.get(index);
      Intrinsics.checkExpressionValueIsNotNull(item, "children[index]");
      return (DisplayObject)item;
   }

   public final DisplayObject getChildByName(String name) {
      Intrinsics.checkParameterIsNotNull(name, "name");
      int i = 0;

      // Linear scan returning the first child whose name equals name, or null; Intrinsics.areEqual
      // copes with a child whose name is null.
      for(int n = this.children.size(); i < n; ++i) {
         Object item = this.children.get(i);
         Intrinsics.checkExpressionValueIsNotNull(item, "children[i]");
         DisplayObject d = (DisplayObject)item;
         if(Intrinsics.areEqual(d.name, name)) {
            return d;
         }
      }

      return null;
   }

   public void removeChild(DisplayObject child) {
      Intrinsics.checkParameterIsNotNull(child, "child");
      this.getThreadController().flush();
      int index = this.children.indexOf(child);
      // Removing an object that is not a child throws, with both objects in the message, rather
      // than doing nothing.
      if(index == -1) {
         StringBuilder message = (new StringBuilder()).append("child not found, child=").append(child).append(", this=");
         throw new RuntimeException(message.append(this).toString());
      } else {
         // Parent and stage root are cleared before the list removal, and afterRemoved runs only
         // once the child is out of the list.
         child.parent = null;
         if(child.getStageRoot() != null) {
            child.setStageRoot(null);
         }

         this.children.remove(index);
         child.afterRemoved();
      }
   }

   public final void removeChildren() {
      this.getThreadController().flush();
      int i = 0;

      // n is fixed at the start and each removeChild shortens the list, so index 0 is always the
      // next child; an empty list removes nothing.
      for(int n = this.children.size(); i < n; ++i) {
         Object item = this.children.get(0);
         Intrinsics.checkExpressionValueIsNotNull(item, "children[0]");
         this.removeChild((DisplayObject)item);
      }

   }

   protected void doAfterChildrenAdded() {
   }

   @Override
   public void updateTransform() {
      // Own transform first, then each child, so children work from an updated parent.
      super.updateTransform();
      int i = 0;

      for(int n = this.children.size(); i < n; ++i) {
         this.children.get(i).updateTransform();
      }

   }

   @Override
   public void invalidateWorldTransform(boolean parameterized) {
      // Without the parameterized flag, an already-invalid container returns at once, relying on
      // its subtree being invalid already; with it, the walk reaches every descendant and passes
      // the flag on.
      if(parameterized || !this.myWorldTransformInvalid) {
         super.invalidateWorldTransform(parameterized);
         int i = 0;

         for(int n = this.children.size(); i < n; ++i) {
            this.children.get(i).invalidateWorldTransform(parameterized);
         }
      }

   }

   @Override
   public void invalidateWorldAlpha() {
      // Same early exit: once this container is flagged, its subtree is taken as flagged, so
      // repeated calls stop here.
      if(!this.myWorldAlphaInvalid) {
         super.invalidateWorldAlpha();
         int i = 0;

         for(int n = this.children.size(); i < n; ++i) {
            this.children.get(i).invalidateWorldAlpha();
         }
      }

   }

   @Override
   public void invalidateWorldClipRect() {
      // Same early-exit rule as the alpha invalidation.
      if(!this.myWorldClipRectInvalid) {
         super.invalidateWorldClipRect();
         int i = 0;

         for(int n = this.children.size(); i < n; ++i) {
            this.children.get(i).invalidateWorldClipRect();
         }
      }

   }

   @Override
   public void invalidateWorldVisible() {
      // Same early-exit rule as the alpha invalidation.
      if(!this.myWorldVisibleInvalid) {
         super.invalidateWorldVisible();
         int i = 0;

         for(int n = this.children.size(); i < n; ++i) {
            this.children.get(i).invalidateWorldVisible();
         }
      }

   }

   @Override
   public void invalidateColorTransform() {
      // No early exit here: every descendant is flagged on each call, children before this
      // container's own flag.
      int i = 0;

      for(int n = this.children.size(); i < n; ++i) {
         Object item = this.children.get(i);
         Intrinsics.checkExpressionValueIsNotNull(item, "children[i]");
         ((DisplayObject)item).invalidateColorTransform();
      }

      this.myColorTransformInvalid = true;
   }

   @Override
   public void updateColorTransform() {
      // Stays null when there is no parent or the parent has no composite.
      float[] parentTransform = (float[])null;
      if(this.parent != null) {
         DisplayObjectContainer parent = this.parent;
         if(parent == null) {
            Intrinsics.throwNpe();
         }

         // Reading the parent's composite rebuilds the parent first if it is stale, so staleness
         // resolves from the top down.
         parentTransform = parent.getCompositeColorTransform();
      }

      // Three cases: no parent composite means the own transform is used, possibly null; no own
      // transform means the parent's array is shared by reference; with both, the product is
      // written into the base class's array, created as an identity once and then reused.
      if(parentTransform == null) {
         this.myLastColorTransform = this.myColorTransform;
      } else if(this.myColorTransform == null) {
         this.myLastColorTransform = parentTransform;
      } else {
         if(super.getCompositeColorTransform() == null) {
            this.setCompositeColorTransform(ColorTransform.instance.identity());
         }

         // The base class's array is used directly; the overridden getter would re-enter this method while still invalid.
         ColorTransform.concat(this.myColorTransform, parentTransform, super.getCompositeColorTransform());
         this.myLastColorTransform = super.getCompositeColorTransform();
      }

      // The flag is cleared before the children apply theirs, so a child reading this composite
      // does not start another rebuild.
      this.myColorTransformInvalid = false;
      int i = 0;

      for(int n = this.children.size(); i < n; ++i) {
         Object item = this.children.get(i);
         Intrinsics.checkExpressionValueIsNotNull(item, "this.children[i]");
         ((DisplayObject)item).applyColorTransform();
      }

   }

   @Override
   public void dragged() {
      // Children are notified before this container.
      int i = 0;

      for(int n = this.children.size(); i < n; ++i) {
         Object item = this.children.get(i);
         Intrinsics.checkExpressionValueIsNotNull(item, "this.children[i]");
         ((DisplayObject)item).dragged();
      }

      super.dragged();
   }
}
