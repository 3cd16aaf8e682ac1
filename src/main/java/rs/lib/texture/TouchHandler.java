/*
 * Routes Android pointer events into the display tree. A down or pointer-down picks a target by
 * hit testing from the stage and captures it with a pointer id; later events from that pointer go
 * straight to the captured target until an up, cancel or pointer-up releases it. Delivery fires
 * the changed signal, then bubbles the event up through interactive ancestors until one leaves
 * propagate cleared.
 */
package rs.lib.texture;

import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.display.StageSignalHolder;

public class TouchHandler extends StageSignalHolder {

   private int activePointerId = -1;
   private DisplayObjectContainer touchTarget = null;


   public TouchHandler(Stage stage) {
      super(stage);
   }

   public void dispatchTouch(PointerEvent e, long timestamp) {
      MotionEvent ev = e.getMotionEvent();
      int action = MotionEventCompat.getActionMasked(ev);
      int index = ev.getActionIndex();
      boolean sameTouch = false;
      // The event belongs to the capture only when the captured pointer sits at this event's
      // action index.
      if (this.activePointerId != -1) {
         sameTouch = ev.findPointerIndex(this.activePointerId) == index;
      }

      DisplayObjectContainer target = null;
      // Actions 0 and 5 are ACTION_DOWN and ACTION_POINTER_DOWN; 1, 3 and 6 are ACTION_UP,
      // ACTION_CANCEL and ACTION_POINTER_UP.
      if (action != 0 && action != 5 && this.touchTarget != null && sameTouch) {
         e.target = this.touchTarget;
         this.dispatchMotion(this.touchTarget, e);
         if (action == 1 || action == 3 || action == 6) {
            this.touchTarget = null;
            this.activePointerId = -1;
         }
      } else {
         target = findTarget(ev.getX(), ev.getY());

         // climb up to the nearest interactive ancestor
         while(target != null && !target.isInteractive()) {
            target = target.parent;
         }

         if (target == null) {
            target = getStage();
         }

         if (action == 0 || action == 5) {
            this.touchTarget = target;
            // Records the id of pointer 0, not of the pointer at the action index.
            this.activePointerId = ev.getPointerId(0);
            if (target != null) {
               target.setHit(true);
            }
         }

         if (target == null) {
            target = getStage();
         }

         // Without a capture, an event is delivered only when its target is the stage.
         if (this.touchTarget != null || target == getStage()) {
            this.dispatchMotion(target, e);
         }
      }

   }

   public DisplayObjectContainer findTarget(float x, float y) {
      return this.findInteractiveChild(this.getStage(), x, y, false);
   }

   /**
    * Scans children last to first, so the topmost hit wins and the first descendant found is
    * returned. With no hit below, the container itself is returned when it is interactive, or a
    * TextureSprite2 inside an interactive ancestor, and passes hitTestObject; an invisible
    * container hides its whole subtree.
    */
   private DisplayObjectContainer findInteractiveChild(DisplayObjectContainer container, float x, float y, boolean insideInteractive) {
      if (!container.isVisible()){
         return null;
      } else {
         int i = container.getChildren().size();

         while(true) {
            --i;
            if (i < 0) {
               if (!container.isInteractive() && (!(insideInteractive) || !(container instanceof TextureSprite2))) {
                  container = null;
               } else if (!hitTestObject(container, x, y)) {
                  container = null;
               }

               return container;
            }

            DisplayObject child = container.getChildAt(i);
            if (child instanceof DisplayObjectContainer) {
               DisplayObjectContainer childContainer = ((DisplayObjectContainer)child);
               // insideInteractive turns true below any interactive container other than the stage
               // and stays true down the tree.
               DisplayObjectContainer parent = this.findInteractiveChild(childContainer, x, y, container.isInteractive() && (container != getStage()) || insideInteractive);
               if (parent != null) {
                  container = parent;
                  break;
               }
            }
         }
      }

      return container;
   }

   private void dispatchMotion(DisplayObjectContainer target, PointerEvent e) {
      e.target = target;
      getChanged().dispatch(e);

      while(target != null) {
         if (target.isInteractive()) {
            // Each interactive handler gets the event with propagate cleared and must set it again
            // to let the event continue upward.
            e.propagate = false;
            e.target = target;
            // Hit state is true while the point lies on the target or any visible descendant.
            target.setHit(hitTestTree(target, e.getX(), e.getY()));
            target.getOnMotion().dispatch(e);
            if (!e.propagate) {
               return;
            }
         }
         target = target.parent;
      }
   }

   private boolean hitTestObject(DisplayObject obj, float localX, float localY) {
      // maps the point through the inverse of the object's world transform
      boolean result = false;
      if (obj.wantHitTest()) {
         float [] transform = obj.getWorldTransform();
         // el is one over the determinant. Example: transform [2, 0, 0, 0, 2, 0] gives el 0.25 and
         // maps (10, 6) to (5, 3). A zero determinant makes el infinite.
         float el = 1.0F / (transform[0] * transform[4] + -transform[3] * transform[1]);
         float globalX = el * transform[4] * localX - el * transform[1] * localY + (transform[1] * transform[5] - transform[4] * transform[2]) * el;
         float globalY = el * -transform[3] * localX + el * transform[0] * localY + (-transform[0] * transform[5] + transform[3] * transform[2]) * el;
         result = obj.hitTest(globalX, globalY);
      }

      return result;
   }

   private boolean hitTestTree(DisplayObject obj, float localX, float localY) {
      boolean result = false;
      if (obj != null && obj.isVisible()) {
         // Depth-first: the object itself is tested before its children, in child order.
         if (hitTestObject(obj, localX, localY)) {
            result = true;
         } else if (obj instanceof DisplayObjectContainer) {
            DisplayObjectContainer cont = (DisplayObjectContainer)obj;
            int size = cont.getChildren().size();

            for (int i = 0; i < size; i++) {
               if (hitTestTree(cont.getChildAt(i), localX, localY)) {
                  return true;
               }
            }
         }

         return result;
      } else {
         return result;
      }
   }
}
