/*
 * Keeps a process-wide registry of LandscapeInfo objects keyed by id, reached through geti. put
 * registers an info, subscribes to its onChange and records a delta for it in the collection
 * delta. Later info changes are forwarded on the main thread into that same delta. Deferred
 * validation exists only after initComplete creates its DeferredCall. Validation first applies
 * every info's pending changes, then dispatches the accumulated collection delta as one change
 * event on onChange.
 */
package yo.lib.gl.stage.landscape;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.thread.DeferredCall;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;

public class LandscapeInfoCollection {

    private static LandscapeInfoCollection ourInstance;
    private boolean myDebugInfoMapIterating;
    private LandscapeInfoCollectionDelta myDelta;
    private boolean myInitialized;

    public void initComplete() {
        // May be called only once. It discards the delta collected during setup, so puts made
        // before initialization produce no collection event.
        if(myInitialized) throw new IllegalStateException("already initialized");
        myInitialized = true;
        myDelta = null;
        myValidateAction = new DeferredCall(validate, "LandscapeInfoCollection.validate()");
    }


    public static class NewLandscapes extends rs.lib.core.event.Event {
        public List<LandscapeInfo> landscapes;
        public NewLandscapes() {
            super(Event.Companion.getChange());
        }
    }

    private LandscapeInfoCollection() {
        if(ourInstance != null) {
            AppLog.logSevere("LandscapeInfoCollection() called for the second time");
        }
    }
    
    /**
     * Dispatched when InfoCollection has changed deltas were applied to it or when list of LandscapeInfos changed
     */
    public EventDispatcher onChange = new EventDispatcher<Event>();

	private Listener<rs.lib.core.event.Event> onInfoChange = (Listener<rs.lib.core.event.Event>) event -> {
		// The info's delta is merged under its id through callSoon, so requestDelta runs on the
		// main thread controller rather than on the thread that dispatched the info change.
		final LandscapeInfoDelta infoDelta = (LandscapeInfoDelta)((DataEvent)event).data;
        final String landscapeId = infoDelta.info.getId();
        Engine.getInstance().mainThreadController.callSoon(() -> {
            requestDelta().put(landscapeId, infoDelta);
            return null;
        });
    };

    public synchronized void put(LandscapeInfo info) {
		// After initialization, queued main-thread calls are flushed first so that forwarded info
		// deltas are merged before the new entry. A null info is only logged, and an empty id
		// throws.
		if (myInitialized) Engine.getInstance().mainThreadController.flush();
        if(info == null) {
            AppLog.logSevere("LandscapeInfoCollection.put(), info missing");
            return;
        }
        String id = info.getId();
        if (TextUtils.isEmpty(id)) throw new RuntimeException("landscapeId can't be null");

        if(BuildFlags.profilingEnabled && myInfoMap.containsKey(id)) throw new RuntimeException("Info collection already has item for " + id);
        if(myDebugInfoMapIterating) throw new IllegalStateException("Info map iterating");
        myInfoMap.put(id, info);
        info.onChange.add(onInfoChange);
        // A fresh delta for the new info is recorded under its id in the collection delta.
        LandscapeInfoDelta delta = new LandscapeInfoDelta(info);
        requestDelta().put(id, delta);
    }

    public boolean contains(LandscapeInfo info) {
        String id = info.getId();
        LandscapeInfo found = myInfoMap.get(id);
        return found != null;
    }

    public synchronized LandscapeInfo get(String landscapeId) {
		if(landscapeId == null) throw new RuntimeException("landscapeId can't be null");
		return myInfoMap.get(landscapeId);
    }

    public void remove(String landscapeId) {
    	if(landscapeId == null) throw new RuntimeException("landscapeId can't be null");
		// Pending main-thread calls are flushed before the entry is removed and its listener
		// detached.
		Engine.getInstance().mainThreadController.flush();
    	if(myDebugInfoMapIterating) throw new IllegalStateException("Info map iterating");
    	LandscapeInfo info = myInfoMap.remove(landscapeId);
        info.onChange.remove(onInfoChange);
    }

    public static synchronized LandscapeInfoCollection geti() {
        // Lazily creates the single instance under the class lock.
        if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
        return ourInstance;
    }

    public void apply() {
        Engine.getInstance().mainThreadController.flush();
		// Validation runs immediately only once initComplete has created the action; before that,
		// apply only flushes.
		if(myValidateAction != null) myValidateAction.runNow();
    }
    /**
     * Applies to this collection infos which were invalidated
     */
    private synchronized void applyInvalidInfos() {
		Engine.getInstance().mainThreadController.flush();
        for (String id : myInfoMap.keySet()) {
			// Each info's apply dispatches its own pending delta, which onInfoChange queues on the
			// main thread for merging into the collection delta.
			myInfoMap.get(id).apply();
        }
        myDebugInfoMapIterating = false;
    }
    
    public synchronized LandscapeInfoCollectionDelta requestDelta() {
        // Validation is posted only when a new delta is created, and only once initComplete has
        // created the action.
        if(myDelta != null) return myDelta;
        myDelta = new LandscapeInfoCollectionDelta();
		if(myValidateAction != null) myValidateAction.postCallback();
        return myDelta;
    }

    private HashMap<String, LandscapeInfo> myInfoMap = new HashMap<String, LandscapeInfo>();
    
    private DeferredCall myValidateAction;
    private Runnable validate = new Runnable() {
        @Override
        public void run() {
			Engine.getInstance().mainThreadController.flush();

            if(myValidateAction.isActive()) return;
            applyInvalidInfos();

            // The delta is cleared before dispatch, so changes made by listeners start a new
            // collection delta.
            if(myDelta == null) return;
            LandscapeInfoCollectionDelta delta = myDelta;
            myDelta = null;
            DataEvent e = new DataEvent(rs.lib.core.event.Event.Companion.getChange(), delta);
            onChange.dispatch(e);
        }
    };
}
