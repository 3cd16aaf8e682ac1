/*
 * Overlay panel that reports the loading state of the current landscape's content: a message
 * label, a progress bar and a retry button in a vertical layout. It is hidden when nothing is
 * loading or failed. It subscribes to the content task's start, progress, error and finish
 * signals, and moves those subscriptions when the stage switches landscapes. After a failure it
 * schedules retries through the errorChecker AutoRepeater while the network is up. While offline
 * it registers a connectivity receiver and resumes once connected. updateView derives all text,
 * visibility and progress from the task. doDispose unsubscribes, stops errorChecker and
 * unregisters the receiver.
 */
package yo.app.hud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import rs.lib.AppLog;
import rs.lib.AutoRepeater;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.task.CompositeTask;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.ProgressBar2;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.GlResources;
import yo.lib.gl.stage.LandscapeChangeEvent;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

public class LandscapePanel extends SkinControl {
	/**
	 * Tracks whether connectivityReceiver is registered, so each registration is paired with
	 * exactly one unregister. Every unregister site checks and clears it.
	 */
	private boolean receiverRegistered;
	private final Listener<Event> contentStartListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleContentStart(event);
		}

		public void handleContentStart(Event e) {
			// A new run that starts while retries are scheduled makes errorChecker step back its
			// retry before the view refreshes.
			if(LandscapePanel.this.errorChecker.isRunning())
				LandscapePanel.this.errorChecker.stepBackRetry();
			LandscapePanel.this.updateView();
		}
	};
	private final Listener<Event> contentProgressListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleContentProgress(event);
		}

		public void handleContentProgress(Event event) {
			CompositeTask t = LandscapePanel.this.landscape.getContentTask();
			// The ratio is scaled to percent: 3 of 12 units gives 0.25, which becomes 25. A task
			// with 0 of 0 units yields NaN, which is replaced with 0.
			float p = (float)t.getUnits() / (float)t.getTotalUnits();
			if(Float.isNaN(p))
				p = 0;
			p = p * 100;
			LandscapePanel.this.progressBar.setProgress(p);
		}
	};
	private final Listener<Event> contentErrorListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleContentError(event);
		}

		public void handleContentError(Event event) {
			// Runs first so that an error while offline arms the connectivity receiver.
			LandscapePanel.this.updateReceiver();
			CompositeTask contentTask = LandscapePanel.this.landscape.getContentTask();
			if(contentTask.getError() != null) {
				// An error without a matching error event is treated as an inconsistent task state
				// and thrown.
				if(contentTask.getErrorEvent() == null)
					throw new IllegalStateException("contentTask.getErrorEvent() is null, error=" + contentTask.getError() + ", contentTask.isFinished()=" + contentTask.isFinished());
				// Retries are scheduled only when the network is available. The offline case
				// relies on the receiver instead.
				if(Engine.getInstance().isNetworkAvailable())
					LandscapePanel.this.errorChecker.scheduleNextRetry();
			}

			LandscapePanel.this.updateView();
		}
	};
	private final Listener<Event> contentFinishListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleContentFinish(event);
		}

		public void handleContentFinish(Event event) {
			CompositeTask contentTask = LandscapePanel.this.landscape.getContentTask();
			// Pending thread work is flushed and retry state reset. The receiver is no longer
			// needed once the task has finished.
			LandscapePanel.this.getThreadController().flush();
			LandscapePanel.this.errorChecker.reset();
			if(LandscapePanel.this.receiverRegistered) {
				LandscapePanel.this.receiverRegistered = false;
				Engine.getInstance().getContext().unregisterReceiver(LandscapePanel.this.connectivityReceiver);
			}

			// A cancelled task leaves the view as it was.
			if(!contentTask.isCancelled())
				LandscapePanel.this.updateView();
		}
	};
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the connectivity change action, which is the one the receiver is registered
			// for, triggers a check.
			if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
				LandscapePanel.this.onConnectivityChanged(context);
		}
	};
	private Listener landscapeChangeListener = new Listener<LandscapeChangeEvent>() {
		@Override
		public void onEvent(LandscapeChangeEvent e) {
			this.handleLandscapeChange(e);
		}

		// Listeners leave the old landscape's task. If that landscape still has content tasks,
		// they are resumed with a first argument of false, unlike resumeContent.
		public void handleLandscapeChange(LandscapeChangeEvent event) {
			Landscape oldLandscape = event.oldLandscape;
			if(oldLandscape != null) {
				CompositeTask contentTask = oldLandscape.getContentTask();
				contentTask.getOnStartSignal().remove(LandscapePanel.this.contentStartListener);
				contentTask.getOnProgressSignal().remove(LandscapePanel.this.contentProgressListener);
				contentTask.getOnErrorSignal().remove(LandscapePanel.this.contentErrorListener);
				contentTask.getOnFinishSignal().remove(LandscapePanel.this.contentFinishListener);
				if(oldLandscape.haveContentTasks())
					oldLandscape.resumeContentTasks(false,true);
			}

			// newLandscape is dereferenced without a check, so a change event must always carry
			// one.
			CompositeTask contentTask = event.newLandscape.getContentTask();
			contentTask.getOnStartSignal().add(LandscapePanel.this.contentStartListener);
			contentTask.getOnProgressSignal().add(LandscapePanel.this.contentProgressListener);
			contentTask.getOnErrorSignal().add(LandscapePanel.this.contentErrorListener);
			contentTask.getOnFinishSignal().add(LandscapePanel.this.contentFinishListener);
			LandscapePanel.this.landscape = event.newLandscape;
			LandscapePanel.this.errorChecker.reset();
			// If the new landscape has already failed, it is resumed at once with a follow-up
			// check scheduled.
			if(contentTask.getError() != null)
				LandscapePanel.this.resumeContent(true);

			LandscapePanel.this.updateView();
		}
	};
	private Listener retryListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			this.handleRetry(event);
		}

		public void handleRetry(Event event) {
			// A manual retry resets errorChecker before resuming, so scheduled retries start over.
			LandscapePanel.this.errorChecker.reset();
			LandscapePanel.this.resumeContent(true);
		}
	};
	/**
	 * Run by errorChecker. It resumes only if the task is still in error, and passes false so this
	 * resume does not schedule another check itself.
	 */
	private final Runnable errorCheckRunnable = new Runnable() {

		@Override
		public void run() {
			if(LandscapePanel.this.landscape.getContentTask().getError() != null)
				LandscapePanel.this.resumeContent(false);
		}
	};
	/**
	 * When true, updateView keeps the panel invisible whatever the content state.
	 */
	protected boolean hidden;
	private YoStage stage;
	private SkinnedButton messageLabel;
	private ProgressBar2 progressBar;
	private final SkinnedButton retryButton;
	private Landscape landscape;
	protected AutoRepeater errorChecker;

	public LandscapePanel(YoStage stage) {
		// The layout is built in a static helper because the super call must come first.
		super(new LayoutControl(LandscapePanel.createLayout(stage.getStage())));
		this.hidden = false;
		this.stage = stage;
		this.name = "landscapePanel";
		// Stays invisible until updateView finds something to report.
		this.setVisible(false);
		ViewController viewController = stage.getStage().getViewController();
		float scaleFactor = viewController.getScale();

		SkinnedButton messageLabel = new SkinnedButton();
		messageLabel.name = "yo-transparent-button";
		messageLabel.setAlphaKey("alpha");
		messageLabel.setColorKey("color");
		// The message label ignores input; only the retry button below is interactive.
		messageLabel.setInteractive(false);
		messageLabel.init();
		messageLabel.ensureTextField().setFontStyle(viewController.getFontManager().getDefaultFontStyle());
		messageLabel.setVisible(false);
		this.getContent().addChild(messageLabel);
		this.messageLabel = messageLabel;
		ProgressBar2 progressBar = new ProgressBar2();
		progressBar.setBarColor(16777215);
		progressBar.setTrackColor(16777215);
		progressBar.setBarAlpha(0.8F);
		progressBar.setTrackAlpha(0.2F);
		progressBar.setHeight(8 * scaleFactor);
		this.getContent().addChild(progressBar);
		this.progressBar = progressBar;
		SkinnedButton retryButton = new SkinnedButton();
		retryButton.name = "yo-transparent-button";
		retryButton.setAlphaKey("alpha");
		retryButton.setColorKey("color");
		retryButton.init();
		retryButton.ensureTextField().setFontStyle(viewController.getFontManager().getDefaultFontStyle());
		retryButton.ensureTextField().setText(LocaleManager.translate("Retry"));
		retryButton.setAlignment(SkinnedButton.ALIGN_RIGHT);
		if(DisplayConfig.isSpecialDevice)
			retryButton.setFocusable(true);
		retryButton.holdEvents = true;
		retryButton.pressEvent.add(this.retryListener);
		TextureSprite2 icon = GlResources.getInstance().uiAtlas.getFrame("reload");
		retryButton.setPendingLabel(icon);
		retryButton.setPivotX(0 * scaleFactor);
		retryButton.setPivotY(0 * scaleFactor);
		// The touch target is at least 44 scaled units in each direction, e.g. 88 at scale 2.
		retryButton.minTouchWidth = 44 * scaleFactor;
		retryButton.minTouchHeight = 44 * scaleFactor;
		retryButton.setVisible(false);
		this.getContent().addChild(retryButton);
		this.retryButton = retryButton;
		stage.onLandscapeChange.add(this.landscapeChangeListener);
		this.landscape = stage.getLandscape();
		// The stage may have no landscape yet. In that case the task listeners are attached on the
		// first landscape change.
		if(this.landscape != null) {
			CompositeTask contentTask = this.landscape.getContentTask();
			contentTask.getOnStartSignal().add(this.contentStartListener);
			contentTask.getOnProgressSignal().add(this.contentProgressListener);
			contentTask.getOnErrorSignal().add(this.contentErrorListener);
			contentTask.getOnFinishSignal().add(this.contentFinishListener);
		}

		// Created after the listeners are added. Those listeners use errorChecker only when task
		// signals fire later.
		this.errorChecker = new AutoRepeater(this.errorCheckRunnable);
		this.errorChecker.name = "LandscapePanel, stage=" + stage.getStage().name;
	}

	@Override
	public void doDispose() {
		// Mirrors the cleanup that happens for an old landscape on a landscape change.
		this.stage.onLandscapeChange.remove(this.landscapeChangeListener);
		if(this.landscape != null) {
			CompositeTask oldContentTask = this.landscape.getContentTask();
			oldContentTask.getOnStartSignal().remove(this.contentStartListener);
			oldContentTask.getOnProgressSignal().remove(this.contentProgressListener);
			oldContentTask.getOnErrorSignal().remove(this.contentErrorListener);
			oldContentTask.getOnFinishSignal().remove(this.contentFinishListener);
			if(this.landscape.haveContentTasks())
				this.landscape.resumeContentTasks(false,true);
		}

		this.landscape = null;
		this.errorChecker.stop();
		this.errorChecker = null;
		if(this.receiverRegistered) {
			this.receiverRegistered = false;
			Engine.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
		}

		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Rechecks whether to wait for connectivity each time the panel joins a stage.
		this.updateReceiver();
		if(this.landscape != null) {
			CompositeTask currentTask = this.landscape.getContentTask();
			TaskError error = currentTask.getError();
			// An error on a task that is still running is resumed. An error on a task that is not
			// running is only logged as an assertion.
			if(error != null)
				if(currentTask.isRunning())
					this.resumeContent(true);
				else
					AppLog.assertLabeled("contentTask.getError() != null, but task not running, contentTask.getError()=" + error);
		}

		this.updateView();
	}

	private void onConnectivityChanged(Context context) {
		// Looks up the platform connectivity service by name. "Connected" requires an active
		// network that reports isConnected.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean connected = netInfo != null && netInfo.isConnected();
		if(connected) {
			// Once connected there is nothing left to wait for, so the receiver is unregistered
			// before resuming on the stage thread.
			boolean schedule = this.receiverRegistered;
			if(schedule) {
				this.receiverRegistered = false;
				Engine.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
			}

			Stage stage = this.getStage();
			stage.getThreadController().callSoon(() -> {
				LandscapePanel.this.resumeContent(true);
				return null;
			});
		}

	}

	/**
	 * Extra spacing at the end of the column scales with the display, e.g. 8 at scale 2.
	 */
	private static VerticalLayout createLayout(Stage stage) {
		float scaleFactor = stage.getViewController().getScale();
		VerticalLayout l = new VerticalLayout();
		l.setAlign(5);
		l.setEndSpacing(4 * scaleFactor);
		return l;
	}

	private void updateReceiver() {
		if(this.landscape != null) {
			// Wait for connectivity while the content failed and the device is offline
			boolean isError = this.landscape.getContentTask().getError() != null && !Engine.getInstance().isNetworkAvailable();
			// Registers only once. Otherwise, when there is no error or the network is back, it
			// unregisters. Without a landscape nothing changes.
			if(isError) {
				if(!this.receiverRegistered) {
					this.receiverRegistered = true;
					IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
					Engine.getInstance().getContext().registerReceiver(this.connectivityReceiver, filter);
				}
			} else if(this.receiverRegistered) {
				this.receiverRegistered = false;
				Engine.getInstance().getContext().unregisterReceiver(this.connectivityReceiver);
			}
		}

	}

	/**
	 * Resumes with a first argument of true. The flag decides whether a follow-up check is
	 * scheduled. The view is refreshed right away to show loading.
	 */
	private void resumeContent(boolean scheduleNextCheck) {
		this.landscape.resumeContentTasks(true,scheduleNextCheck);
		this.updateView();
	}

	private void updateView() {
		boolean visible;

		// Nothing can be shown before a landscape is set.
		if(this.landscape == null)
			return;
		CompositeTask contentTask = this.landscape.getContentTask();
		Landscape landscape = this.stage.getLandscape();
		float scaleFactor = this.stage.getStage().getViewController().getScale();
		// The text wraps at the display width minus 20 scaled units, e.g. 1080 - 40 = 1040 at
		// scale 2.
		this.messageLabel.getTextField().setMaxWidth(DisplayConfig.getWidth() - 20 * scaleFactor);
		TaskError taskError = contentTask.getError();

		// The quoted name is taken from the stage's current landscape and is left out when that
		// landscape has no info.
		String placeId = landscape.info != null?landscape.info.getManifest().getName():null;
		// An error message reads, for example, Landscape "Forest" Error when there is no user
		// message. With a user message, that message goes on a new line instead of "Error".
		if(taskError != null) {
			String errorMessage = LocaleManager.translate("Landscape");
			if(placeId != null)
				errorMessage = errorMessage + " " + "\"" + placeId + "\"";
			if(!TextUtils.isEmpty(taskError.getUserMessage()))
				errorMessage = errorMessage + "\n" + LocaleManager.translate(taskError.getUserMessage());
			else
				errorMessage = errorMessage + " " + LocaleManager.translate("Error");

			this.messageLabel.setText(errorMessage);
			visible = true;
		} else if(contentTask.isRunning()) {
			String s = LocaleManager.translate("Loading landscape...");
			this.messageLabel.setText(s);
			visible = true;
		} else {
			visible = false;
		}

		this.messageLabel.setVisible(visible);

		// The progress bar shows only while the task runs without an error.
		boolean pb = contentTask.isRunning() && taskError == null;
		this.progressBar.setVisible(pb);

		float p = (float)contentTask.getUnits() / (float)contentTask.getTotalUnits();
		if(Float.isNaN(p))
			p = 0;
		p = p * 100;
		this.progressBar.setProgress(p);
		boolean hasError = taskError != null;
		// An error without an error event throws in profiling builds and is reported as an
		// analytics assert in all others.
		if(hasError && contentTask.getErrorEvent() == null) {
			String s = "error=" + taskError + ", contentTask.isFinished()=" + contentTask.isFinished() + ", landscape=" + this.landscape + ", error.constructionStack...\n" + ObjectUtils.stackTraceToString(taskError.getConstructionStack()) + "\nlog...\n" + AppLog.getRecentLog();
			if(BuildFlags.profilingEnabled)
			throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + s);
			AppLog.logAnalyticsAssert("LandscapePanel, contentTask.getErrorEvent() is null",s);
		}

		if(!hasError && this.errorChecker.isRunning())
			;
		// The retry button is shown whenever there is an error, independent of the running state.
		this.retryButton.setVisible(hasError);
		// The panel is visible only when the message is visible and hidden is false.
		this.setVisible(!this.hidden?visible:false);
		// Invalidates and then applies so the layout is recomputed immediately with the new
		// visibilities.
		this.invalidate();
		this.apply();
	}
}
