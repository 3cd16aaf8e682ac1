/*
 * Shows a fading weather status panel over the GL scene: a row with a status label and a reload
 * button, a hidden pencil "Change" button, and a details line with the station name or connection
 * state. While on stage it listens to the moment model, to new weather tasks of the location, to
 * its notification timer and to pointer motion, and each of these ends in update(). update()
 * recomputes texts, visibility and target alpha from the current weather, its error and the task
 * state. When a weather task finishes without being cancelled, the timer is restarted with a delay
 * of 1000, or 3000 after a manual load, so the update time or error stays shown. Taps on the panel
 * dispatch onAction when the change button shows, otherwise onErrorAction when an error is held;
 * the reload button asks the location to reload weather.
 */
package yo.lib.gl.ui.weather;

import android.text.TextUtils;

import java.util.List;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.l.c.host.ViewController;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.WrapperTask;
import rs.lib.timer.RsTimer;
import rs.lib.download.OfflineState;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.Pressable;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.GlResources;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherStatePanel extends SkinControl {
	private MomentModel myMomentModel;
	private RsTimer myNotificationTimer;
	private TextureSprite2 myPencilIcon;
	private LayoutControl myHorizontalContainer;
	private SkinnedButton myLabelButton;
	private SkinnedButton myChangeButton;
	private SkinnedButton myDetailsButton;
	private SkinnedButton myReloadButton;
	private TextureSprite2 mySmallPencilIcon;
	/**
	 * Timer delays used after a finished task; the longer one is chosen when hasManualTask() finds
	 * a manually requested load.
	 */
	private static final long NOTIFICATION_DELAY = 1000;
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000;
	/**
	 * Dispatched on a tap when the change button is visible; onErrorAction is dispatched instead
	 * when it is hidden and an error is held.
	 */
	public EventDispatcher onAction = new EventDispatcher(); 
	public EventDispatcher onErrorAction = new EventDispatcher(); 
	/**
	 * Set on every update(), so it always matches what the label last reported.
	 */
	private TaskError myCurrentError;
	/**
	 * If true, weather errors are reported: an error label and a reload button are shown
	 * and expired weather is flagged. Otherwise these are not shown.
	 */
	public boolean showWeatherErrorFeedback = true;
	
	
	public WeatherStatePanel(MomentModel momentModel) {
		super(new LayoutControl(createRootLayout()));
		
		myMomentModel = momentModel;
		name = "weatherStatePanel";
		myNotificationTimer = new RsTimer(NOTIFICATION_DELAY, 1);

		// The panel starts hidden at zero alpha; update() fades it in by setting a target alpha.
		setVisible(false);
		setAlpha(0);
	}
	
	private static VerticalLayout createRootLayout() {
		VerticalLayout layout = new VerticalLayout();
		layout.setAlign(5);
		return layout;
	}

	@Override
	public void doDispose() {
		// The timer is stopped before the reference is dropped so no tick calls update() after
		// disposal.
		myNotificationTimer.stop();
		myNotificationTimer = null;
		super.doDispose();
	}
	
	@Override
	protected void doInit() {
		ViewController uiController = getStage().getViewController();
		
		myPencilIcon = GlResources.getInstance().uiAtlas.getFrame("pencil");
		myPencilIcon.setScaleX(1);
		myPencilIcon.setScaleY(1);

		// A second pencil sprite at 0.8 scale is used by setEditable() for the details button,
		// separate from the full-size one on the change button.
		mySmallPencilIcon = GlResources.getInstance().uiAtlas.getFrame("pencil");
		mySmallPencilIcon.setScaleX(0.8f);
		mySmallPencilIcon.setScaleY(0.8f);
		
		HorizontalLayout row = new HorizontalLayout();
		row.setCrossAlignment(2);
		myHorizontalContainer = new LayoutControl(row);
		// Skipping invisible children lets the row collapse when the reload button is hidden.
		myHorizontalContainer.setSkipInvisible(true);
		getContent().addChild(myHorizontalContainer);

		SkinnedButton button = new SkinnedButton();

        button.holdEvents = true;
        button.name = "yo-transparent-button";
        button.setAlphaKey("alpha");
        button.setColorKey("color");
        button.init();
        button.ensureTextField().setText("");
		// The label, change and details buttons are not interactive; taps are handled by the panel
		// as a whole through handleMotion.
		button.setInteractive(false);
		myLabelButton = button;
		myHorizontalContainer.addChild(button);
		button.validate();
		
		SkinnedButton reloadButton = new SkinnedButton();

        reloadButton.holdEvents = true;
        reloadButton.setAlphaKey("alpha");
        reloadButton.setColorKey("color");
        myReloadButton = reloadButton;
        reloadButton.name = "yo-transparent-button";
		// The reload button is the only child wired to an action of its own.
		reloadButton.pressEvent.add(onReloadAction);

        float scale = uiController.getScale();
        
        reloadButton.setPendingLabel(GlResources.getInstance().uiAtlas.getFrame("reload"));
        reloadButton.setPivotX(0 * scale);
        reloadButton.setPivotY(0 * scale);
        // The touch area is kept at least 44 units in view scale even when the reload icon is
        // smaller.
        reloadButton.minTouchWidth = 44 * scale;
        reloadButton.minTouchHeight = 44 * scale;
        myHorizontalContainer.addChild(reloadButton);
		
        
		button = new SkinnedButton();
        button.holdEvents = true;
        button.name = "yo-transparent-button";
        button.setAlphaKey("alpha");
        button.setColorKey("color");

        button.init();
        button.setPaddingTop(0);
        button.setMinHeight(0);
		button.ensureTextField().setText(LocaleManager.translate("Change"));
        button.setPendingLabel(myPencilIcon);
		button.setAlignment(SkinnedButton.ALIGN_RIGHT);
		button.setInteractive(false);

		myChangeButton = button;
		button.validate();
		getContent().addChild(button);
		button.setVisible(false);

		button = new SkinnedButton();
		button.name = "yo-transparent-button";
		button.holdEvents = true;
        button.setAlphaKey("alpha");
        button.setColorKey("color");

        button.init();
        button.setPaddingTop(0);
        button.setMinHeight(0);
    

        // update() fills in the description text.
        button.ensureTextField().setText("");
        // Limits the station description to 300 units in view scale.
        button.ensureTextField().setMaxWidth(300 * scale);
		button.setInteractive(false);
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		myDetailsButton = button;
		button.setVisible(false);
		button.validate();
		getContent().addChild(button);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The thread controller is flushed before subscribing and reading the current task.
		getThreadController().flush();
		float scale = getStage().getViewController().getScale();
		HorizontalLayout row = (HorizontalLayout)myHorizontalContainer.getLayoutAlgorithm();
		row.setStartOffset(scale * 10);
		
		myNotificationTimer.getTickSignal().add(tickNotification);
		getOnMotion().add(handleMotion);

		myMomentModel.onChange.add(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
		// onNewTask only reports later launches, so a task already running when the panel is added
		// is picked up here.
		myCurrentWeatherTask = myMomentModel.location.weather.getWeatherTask();
		AppLog.log("WeatherStatePanel, doStageAdded() myCurrentWeatherTask=" + myCurrentWeatherTask);
		if (myCurrentWeatherTask != null) {
			myCurrentWeatherTask.getOnFinishSignal().add(onWeatherTaskFinish);
			myCurrentWeatherTask.getOnProgressSignal().add(onWeatherTaskProgress);
		}
		update();
	}
	
	@Override
	protected void doStageRemoved() {
		AppLog.log("WeatherStatePanel, doStageRemoved() myCurrentWeatherTask=" + myCurrentWeatherTask);
		// Listeners are taken off the tracked task before clearing it, so a later finish does not
		// reach a detached panel.
		if (myCurrentWeatherTask != null) {
			myCurrentWeatherTask.getOnFinishSignal().remove(onWeatherTaskFinish);
			myCurrentWeatherTask.getOnProgressSignal().remove(onWeatherTaskProgress);
			myCurrentWeatherTask = null;
		}

		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
		myNotificationTimer.getTickSignal().remove(tickNotification);
		getOnMotion().remove(handleMotion);
		
		super.doStageRemoved();
	}

	public void update() {
		Task2 weatherTask = myMomentModel.location.weather.getWeatherTask();
		MomentWeather weather = myMomentModel.weather;
		LocationInfo info = myMomentModel.location.getInfo();
		StationInfo status = null;
		StationInfo stationInfo = null;
		// Station info is only resolved for "current" weather, falling back to the server's
		// station info when the location has none.
		if (ObjectUtils.equal(weather.getSource(), "current")) {
			status = info.getStationInfo();
			if (status == null) {
				status = info.getServerInfo().getStationInfo();
			}
			
			stationInfo = status;
		}
		
		boolean isPws = stationInfo != null && stationInfo.isPws();
		// A personal station counts as out of order when the network is up and the weather itself
		// carries no error.
		boolean pwsOutOfOrder = isPws && Engine.getInstance().isNetworkAvailable() && weather.getError() == null;

		TaskError error = weather.getError();
		// With no error on the weather, the error of the original weather it substitutes is used
		// instead.
		if (error == null && weather.originalWeather != null) error = weather.originalWeather.error;
		
		// Reload is offered only when no task runs, an error exists, the network is available,
		// feedback is enabled, and the error is not "internetAccessLocked".
		myReloadButton.setVisible(weatherTask == null && error != null && Engine.getInstance().isNetworkAvailable() && showWeatherErrorFeedback && !ObjectUtils.equal(error.getId(), "internetAccessLocked"));
		myHorizontalContainer.invalidateAll();
		
		boolean updating = weatherTask != null && !weatherTask.isFinished();
		// The panel is shown while a load is in progress or while the notification timer runs;
		// some branches below override this.
		boolean showTask = updating || myNotificationTimer.isRunning();
		myCurrentError = error;
		
		String text = null;
		if (error != null) {
			text = LocaleManager.translate(error.getUserMessage());
			if (text == null) text =  LocaleManager.translate("Update error");
		}
		boolean showChange = false;
		boolean showExpired = false;
		
		boolean fullTimeInfo = myMomentModel.moment.isLive();
		// The label branches are checked in priority order: updating, an error during the
		// notification period, no weather, expired weather, the update time during the
		// notification period, then debug or hidden.
		if (updating) {
			myLabelButton.getTextField().setText(LocaleManager.translate("Updating weather") + "...");
			myLabelButton.setPendingLabel((TextureSprite2)null);
		}
		else if (error != null && showWeatherErrorFeedback && !ObjectUtils.equal(error.getId(), "internetAccessLocked") && myNotificationTimer.isRunning()) {
			myLabelButton.getTextField().setText(LocaleManager.translate(text));
			showChange = true;
		}
		else if (!weather.have) {
			text = LocaleManager.translate("No weather");
			if (!Engine.getInstance().isNetworkAvailable()) {
				text = LocaleManager.translate("No connection");
			}
			myLabelButton.getTextField().setText(text);
			showTask = true;
		}
		else if ((weather.isExpired() || (weather.isSubstituted() && weather.originalWeather.expired)) && showWeatherErrorFeedback && !OfflineState.isOffline()) {
			showExpired = true;
			text = LocaleManager.translate("Weather expired");
			if (weather.isSubstituted()) text = LocaleManager.translate("Forecast displayed");
			if (pwsOutOfOrder) text = LocaleManager.translate("Station is out of order");
			myLabelButton.getTextField().setText(text);
			showTask = true;
		}
		else if (myNotificationTimer.isRunning()) {
			myLabelButton.getTextField().setText(WeatherUtil.formatUpdateTime(weather, fullTimeInfo));
		}
		else if (BuildFlags.debugMode) {
			showTask = myIsPressed;
		}
		else {
			showTask = false;
		}
		myLabelButton.setVisible(true);
		myChangeButton.setVisible(pwsOutOfOrder && (showChange || showExpired));

		// Nothing is recomputed for the details line or alpha when the panel is hidden and is to
		// stay hidden.
		if (showTask || isVisible()) {
			if (myDetailsButton != null) {
				// During a load the description is hidden unless there is an error or no network.
				boolean showDescription = !updating || error != null || !Engine.getInstance().isNetworkAvailable();
				if (myDetailsButton.isVisible() != showDescription) {
					myDetailsButton.setVisible(showDescription);
					getContent().invalidate();
					invalidate();
				}
				if (showDescription) {
					String t = "";
					// Example: a non-PWS station with id "X" and name "Y" gives "Airport X - Y".
					if (ObjectUtils.equal(weather.getSource(), "current")) {
						if (stationInfo != null && stationInfo.getName() != null) {
							t = stationInfo.getName();
							if (t != null) {
								String id = stationInfo.getCleanId();
								if (id != null) t = id + " - " + t;
								if (!stationInfo.isPws()) t = LocaleManager.translate("Airport") + " " + t;
							}
						}
					}
					if (stationInfo != null && showExpired) {
						t += "\n" + WeatherUtil.formatUpdateTime(weather, fullTimeInfo);
					}
					// With weather present but no network, the station text is replaced by "No
					// connection".
					if (!Engine.getInstance().isNetworkAvailable() && weather.have) t = LocaleManager.translate("No connection");
					myDetailsButton.ensureTextField().setText(t);
					// An empty description hides the details button.
					myDetailsButton.setVisible(!TextUtils.isEmpty(t));
					myDetailsButton.invalidate();
					invalidate();
				}
			}
			// Alpha is reset to zero before becoming visible so the fade starts from transparent.
			if (showTask && !isVisible()) {
				setAlpha(0);
			}
			setTargetAlpha(showTask ? 1 : 0);
			invalidate();
			myLabelButton.invalidate();
			myHorizontalContainer.invalidate();
			validate();
		}
	}

	private void onTouchBegan(PointerEvent e) {
		AppLog.log("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		// A touch already consumed upstream does not press the panel.
		if (e.consumed) return;
		setPressed(true);
	}

	private void onTouchMove(PointerEvent e) {
		reflectPress();
	}
	
	private void onTouchEnd(PointerEvent e) {
		AppLog.log("WeatherStatePanel.onTouchEnd()");
		// An action fires only if the press began on the panel and the pointer is still over it on
		// release.
		if (myIsPressed && isHit()) {
			if (!e.consumed) {
				if (myChangeButton.isVisible()) {
					onAction.dispatch(null);
				}
				else if (myCurrentError != null) {
					onErrorAction.dispatch(null);
				}
			}
		}
		setPressed(false);
	}

	/**
	 * The weather error shown by the last update(), null when there is none.
	 */
	public TaskError getCurrentError() {
		return myCurrentError;
	}

	@Override
	public void setPressed(boolean value) {
		// Repeated calls with the same value do nothing, so update() is not run twice.
		if (myIsPressed == value) return;
		myIsPressed = value;
		reflectPress();
	}
	
	public void cancelPress() {
		setPressed(false);
	}
	
	private void reflectPress() {
		// The skin shows pressed only while the pointer is still over the panel.
		boolean visiblyPressed = myIsPressed && isHit();
		if (mySkin instanceof Pressable) {
			((Pressable)mySkin).setPressed(visiblyPressed);
		}
		// update() is called because in debug builds visibility follows the pressed state.
		update();
	}

	
	private boolean myIsEditable = false;
	private Listener<Event> onReloadAction = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The reload is deferred to the main thread controller with a forced reload flag of
			// true.
			Engine.getInstance().mainThreadController.callSoon(()->{
	            myMomentModel.location.weather.reload(true);
	            return null;
			});
		}
	};
	
	public void setEditable(boolean value) {
		if (myIsEditable == value) return;
		myIsEditable = value;
		// Editable panels receive touches; the small pencil marks the details line as editable.
		setInteractive(value);
		if (myDetailsButton != null) {
			myDetailsButton.setPendingLabel(value ? mySmallPencilIcon : null);
		}
	}
	
	private Listener<Event> onMomentModelChange = (event) -> {
		MomentModelDelta delta = (MomentModelDelta)((DataEvent)event).data;
		// Only deltas touching weather, or marked as all, cause a redraw.
		if (delta.all || delta.weather) update();
	};
	
	private Listener<Event> onLocationWeatherTaskLaunch = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			AppLog.log("WeatherStatePanel.onLocationWeatherTaskLaunch()");
			getThreadController().flush();
			// A still-tracked previous task is reported as a non-fatal exception, and then
			// replaced without removing its listeners.
			if (myCurrentWeatherTask != null) {
				Crashlytics.logException(new IllegalStateException("myCurrentWeatherTask is not null"));
			}
			CompositeTask compositeTask = (CompositeTask)((TaskEvent)event).getTypedTarget();
			// A task that already finished is not tracked; update() still runs to refresh the
			// state.
			if (!compositeTask.isFinished()) {
				myCurrentWeatherTask = compositeTask;
				compositeTask.getOnProgressSignal().add(onWeatherTaskProgress);
				compositeTask.getOnFinishSignal().add(onWeatherTaskFinish);
			}
			update();
		}
	};
	
	// True if any weather load in the task tree was requested manually
	private boolean hasManualTask (CompositeTask compositeTask) {
		List<Task2> children = compositeTask.getChildren();
		int n = children.size();
		boolean hasManual = false;
		for (int i = 0; i < n; i++) {
			Task2 child = children.get(i);
			// Wrapper tasks are unwrapped so nested composites are searched recursively.
			if (child instanceof WrapperTask) {
				child = ((WrapperTask)child).getTypedTask();
			}
			if (child instanceof CompositeTask) {
				if (hasManualTask((CompositeTask)child)) hasManual = true;
			}
			else {
				// A wrapper that wraps another wrapper is unwrapped once more here.
				if (child instanceof WrapperTask) {
					child = ((WrapperTask)child).getTypedTask();
				}
				// Every leaf must be a WeatherLoadTask after unwrapping, otherwise the cast
				// throws.
				WeatherLoadTask subtask = (WeatherLoadTask)child;
				if (subtask.getRequest().manual) hasManual = true;
			}
		}
		// All children are visited even after a manual one is found.
		return hasManual;
	}
	
	private Listener<Event> onWeatherTaskFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			AppLog.log("WeatherStatePanel, onWeatherTaskFinish() myCurrentWeatherTask=" + myCurrentWeatherTask);
			CompositeTask compositeTask = myCurrentWeatherTask;
			// The finished task is detached and cleared before any early return, so the next
			// launch starts from a null field.
			myCurrentWeatherTask.getOnFinishSignal().remove(onWeatherTaskFinish);
			myCurrentWeatherTask.getOnProgressSignal().remove(onWeatherTaskProgress);
			myCurrentWeatherTask = null;
			// A cancelled task shows no notification.
			if (compositeTask.isCancelled()) return;
			boolean manual = hasManualTask(compositeTask);
			myWasManualUpdate = manual;
			myNotificationTimer.setDelay(myWasManualUpdate ? MANUAL_UPDATE_NOTIFICATION_DELAY : NOTIFICATION_DELAY);
			// Stopping first restarts a timer that may still be running from an earlier task.
			myNotificationTimer.stop();
			myNotificationTimer.start();
			update();
		}
	};

	private CompositeTask myCurrentWeatherTask;
	
	/**
	 * Progress events are subscribed but change nothing.
	 */
	private Listener<Event> onWeatherTaskProgress = (event) -> {};
	
	private Listener<Event> tickNotification = (event) -> update();
	
	
	private Listener<Event> handleMotion = (event) -> {
		PointerEvent pe = (PointerEvent) event;
		if (pe.isDown()) {
			onTouchBegan(pe);
		}
		else if (pe.isMove()) {
			onTouchMove(pe);
		}
		else if (pe.isUp()) {
			onTouchEnd(pe);
		}
		// Every motion event is marked consumed after handling, so onTouchEnd reads the flag as
		// set by earlier handlers.
		pe.consumed = true;
	};
	
	/**
	 * Set on each non-cancelled finish and used only to choose the timer delay.
	 */
	private boolean myWasManualUpdate = false;
}
