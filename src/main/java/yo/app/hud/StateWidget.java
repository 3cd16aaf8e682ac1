/*
 * Keeps an enabled flag on a landscape panel in step with the app's paused state, listening to the
 * app's pause and resume signals while on stage. Subscribing, unsubscribing and clearing host at
 * dispose are each posted to the main thread, and the flag is set through the app's thread
 * controller. When the flag turns true, a running errorChecker is stopped.
 */
package yo.app.hud;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import app.AppController;

public class StateWidget extends LandscapePanel {
	private AppController host;
	
	private Listener weatherListener = (Listener<Event>) (Event ev)->{ updateEnabled(); };
	private Listener locationListener = (Listener<Event>) (Event ev)->{ updateEnabled(); };
	
	private boolean enabled = true;
	
	public StateWidget(AppController host) {
		super(host.getView().mainView.yoStage);
		this.host = host;
	}
	
	@Override
	public void doDispose() {
		super.doDispose();
		Engine.getInstance().mainThreadController.callSoon(()->{
			host = null;
			return null;
		});
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		Engine.getInstance().mainThreadController.callSoon(()->{
			// host is null once the dispose task has run, so a stage-add task queued after it
			// subscribes nothing.
			if (host != null) {
				host.pauseSignal.add(weatherListener);
				host.resumeSignal.add(locationListener);
				updateEnabled();
			}
			
			return null;
		});
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		Engine.getInstance().mainThreadController.callSoon(()->{
			host.pauseSignal.remove(weatherListener);
			host.resumeSignal.remove(locationListener);
			
			return null;
		});
	}
	
	private void updateEnabled()
	{
		// Reads the paused state now and applies it later on the app's thread; for example, a
		// pause signal yields true and enables the state.
		boolean hasWeather = host.isPaused();
		host.getThreadController().callSoon(()->{
			setEnabledState(hasWeather);
			return null;
		});
	}
	
	private void setEnabledState(boolean value)
	{
		// Equal values return early, so applyEnabledState runs only on a change.
		if (this.enabled == value) return;
		this.enabled = value;
		
		applyEnabledState();
	}
	
	private void applyEnabledState()
	{
		// While the app is paused the content error check stops; it restarts with the next
		// content event.
		if (enabled && errorChecker != null && errorChecker.isRunning()) {
			errorChecker.stop();
		}
	}
}
