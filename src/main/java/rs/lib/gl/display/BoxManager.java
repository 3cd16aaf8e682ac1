/*
 * Collects invalidated boxes and validates them later in one deferred call on the stage thread.
 * For each pending box, the pass climbs to its topmost Box ancestor and validates that subtree
 * top-down. Every box visited is taken out of the queue, so boxes reached through an ancestor are
 * not handled again. Boxes that are disposed, hidden or off stage are skipped together with their
 * subtrees.
 */
package rs.lib.gl.display;

import java.util.HashSet;
import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.l.c.stagebase.StageHolder;
import rs.lib.thread.DeferredCall;

public class BoxManager extends StageHolder {
	private HashSet<Box> pendingBoxes;
	private DeferredCall validateTask;
	
	private Runnable validateRunnable = new Runnable() {

		@Override
		public void run() {
			if (!getStage().getThreadController().isAlive()) {
				throw new RuntimeException("Bad thread");
			}
			
			if (pendingBoxes == null) {
				// nothing to validate
				return;
			}
			
			// The pending set is detached before the walk, so invalidations raised during
			// validation go into a fresh set and a new posted call.
			HashSet<Box> queue = pendingBoxes;
			pendingBoxes = null;
			
			// repeat till queue is empty
			int i = 200;
			int startCount = queue.size();
			while(true) {
				if (queue.isEmpty()) {
					break;
				}
				
				Box control = queue.iterator().next();
				queue.remove(control);
				
				Box rootControl = getRootBox(control);
				
				validateTree(queue, rootControl);
				
				i--;
				int count = 200 - i;
				if(count > startCount + 30) {
					AppLog.assertFailed("RsBoxManager.validateAllControls(), too many iterations, count=" + count + ", startCount=" + startCount);
				}
				if(i == 0) {
					AppLog.logSevere("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated");
					return;
				}
			}
			
			
		}
	};
	
	public BoxManager(Stage stage) {
		super(stage);
	}
	
	@Override
	public void dispose() {
		if (validateTask != null) {
			validateTask.cancelCall();
			validateTask = null;
		}
	}
	
	private Box getRootBox (Box box) {
		// Climbs while the parent is a Box; the first non-Box or null parent ends the climb, so
		// the result is the highest Box in the unbroken chain.
		Box rootWidget = box;
		DisplayObject displayObject = box;

		while(displayObject != null) {
			displayObject = displayObject.parent;
			if (displayObject instanceof Box) {
				rootWidget = (Box)displayObject;
			}
			else {
				break;
			}
		}

		return rootWidget;
	}

	private void validateTree(HashSet<Box> set, Box box) {
		set.remove(box);
		
		float t = System.currentTimeMillis();
		
		// The box has already been removed from the set, so a skipped box and its subtree are not
		// retried in this pass.
		if(box.isDisposed() || !box.myIsContentVisible || box.getStage() == null)
		{
			return;
		}

		box.validate();

        int count = box.getChildren().size();
        for(int i = 0; i < count; i++) {
            DisplayObject displayObject = box.getChildAt(i);
            if(!(displayObject instanceof Box)) continue;
            validateTree(set, (Box)displayObject);
        }		
	}

	/**
	 * Adding the same box twice is absorbed by the set. One DeferredCall is created and reused,
	 * and it is posted again on every call.
	 */
	public void scheduleValidate(Box box) {
		getStage().getThreadController().flush();
        if(validateTask == null) {
        	validateTask = new DeferredCall(validateRunnable, "RsBoxManager.validateAllBoxes()");
        }
        if(pendingBoxes == null) {
        	pendingBoxes = new HashSet<Box>();
        }
        pendingBoxes.add(box);
		validateTask.postCallback();
	}
}
