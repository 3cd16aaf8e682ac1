/*
 * Keeps the app's options as one JSON object in a single shared instance and writes it to the file
 * at the path given to instantiate. Changes are announced with invalidate, which posts a deferred
 * validate step, or with apply, which runs that step at once. The step runs on the main thread: it
 * fires onBeforeSave, starts a disk save and then fires onChange. Only one save task runs at a
 * time. A request made while one runs sets a pending flag, and the finish listener then starts one
 * more save. Readers need setLoaded to have been called first, and invalidate needs
 * enableModifications first.
 */
package yo.lib.model.repository;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.thread.DeferredCall;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.event.EventDispatcher;

public class Options {
	public static boolean LOAD_TEST_FILE = false;
	private static Options ourInstance;

	private String myPath = null;
	private boolean myIsLoaded = false;
	/**
	 * Set when save() is called while a save is running; several such calls still lead to just one
	 * follow-up save.
	 */
	private boolean myIsSavePending;
	private JSONObject myData = new JSONObject();
	private final DeferredCall myValidateAction;
	private boolean myIsModificationsEnabled;
	private JsonDiskSaveTask myRunningSaveTask;
	private boolean myMainThreadProtectionEnabled;
	
	private final Runnable onValidate = new Runnable() {
		
		@Override
		public void run() {
			if (!Engine.getInstance().isMainThread()) throw new RuntimeException("Not main thread");
			if (myData == null) {
				Crashlytics.logException(new IllegalStateException("Options.getData() is null, skipped"));
				return;
			}
			// Listeners of onBeforeSave may still write into the data, so they run before the save
			// task is built from it. onChange fires once save() returns, which can be before the
			// file is written.
			onBeforeSave.dispatch(null);
			save();
			onChange.dispatch(null);
		}
	};
	private Listener<Event> onSaveTaskFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			myRunningSaveTask.getOnFinishSignal().remove(onSaveTaskFinish);
			myRunningSaveTask = null;
			// a save requested while the previous one was running starts now
			if (myIsSavePending) {
				myIsSavePending = false;
				myRunningSaveTask = new SaveTask();
				myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
				myRunningSaveTask.start();
				AppLog.log("Options, save finish");
			}
		}
	};
	public EventDispatcher onSaveTaskLaunch = new EventDispatcher();
	public String testAssetsPath = null;
	public EventDispatcher<Object> onBeforeSave = new EventDispatcher<Object>();
	public EventDispatcher<Event> onChange = new EventDispatcher<Event>();

	private class SaveTask extends JsonDiskSaveTask {

		public SaveTask() {
			// The task gets the path and data held at construction, so a follow-up save picks up
			// the data as it stands when the previous save finishes.
			super(myPath, myData);
		}

		@Override
		protected void doStart() {
			TaskEvent e = new TaskEvent(TaskEvent.EVENT_TYPES.getStartType());
			e.setTarget(this);
			// Listeners hear of the launch before the disk write begins.
			Options.this.onSaveTaskLaunch.dispatch(e);
			super.doStart();
		}
		

	}

	public Options() {
		// A second construction is only logged; instantiate then replaces the shared instance.
		if (ourInstance != null) {
			AppLog.logSevere("Options already created");
		}
		myValidateAction = new DeferredCall(onValidate, "Options.validate");
	}
	
	public static Options instantiate(String path) {
		ourInstance = new Options();
		ourInstance.myPath = path;
		return ourInstance;
	}

	public JSONObject getJson() {
		return myData;
	}
	
	public void enableMainThreadProtection() {
		myMainThreadProtectionEnabled = true;
	}

	public void setJson(JSONObject data) {
		if (myMainThreadProtectionEnabled) Engine.getInstance().mainThreadController.flush();
		myData = data;
	}
	
	public void enableModifications() {
		myIsModificationsEnabled = true;
	}
	
	public Options invalidate() {
		if (!myIsModificationsEnabled) throw new IllegalStateException("Options modification is not allowed yet");
		myValidateAction.postCallback();
		return this;
	}
	
	public Options apply() {
		myValidateAction.runNow();
		return this;
	}

	private void save() {
		AppLog.log("Options.save()");
		if (!Engine.getInstance().isMainThread()) throw new RuntimeException("Not main thread");
		if (myPath == null) {
			AppLog.logSevere("Options.save(), path missing, skipped");
			return;
		}
		if (myRunningSaveTask != null) {
			AppLog.log("Options.save(), Attemt to save while saving");
			myIsSavePending = true;
			return;
		}
		myRunningSaveTask = new SaveTask();
		myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
		myRunningSaveTask.start();
	}

	public synchronized boolean isLoaded() {
		return myIsLoaded;
	}
	

	public synchronized void setLoaded(boolean value) {
		myIsLoaded = true;
	}
	
	public static Options getWrite() {
		if (!Engine.getInstance().isMainThread()) throw new RuntimeException("Not main thread");
		return getRead();
	}
	
	public static Options getToLoad() {
		return ourInstance;
	}
	
	public static Options getToListen() {
		return ourInstance;
	}

	public static Options getRead() {
		// getRead and getWrite refuse to return the instance until setLoaded was called; getToLoad
		// and getToListen skip this check.
		if (!ourInstance.myIsLoaded) throw new IllegalStateException("Options are not loaded yet");
		return ourInstance;
	}
	
	public static Options geti(boolean isWriteAction) {
		return isWriteAction ? getWrite(): getRead();
	}
	
	public String getPath() {
		return myPath;
	}

	@Override
	public String toString() {
		return JsonUtil.toText(myData);
	}


}
