/*
 * Shows a wait page with a location title, current temperature and weather icon, a caption, a task
 * label and a progress bar, each centered horizontally. The page keeps its own Location and
 * MomentModel, bound to the id given through setLocationId. Listeners on them and on the screen's
 * current task are added in doAttach and removed in doDetach. Each reflect method copies model or
 * task state into the text fields, icon or bar, and most then invalidate so doLayout repositions
 * them. doLayout stacks the title and weather downward from the upper middle, and the progress
 * bar, task label and caption upward from the bottom.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.gl.control.ProgressBar2;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class ProgressWaitPage extends WaitScreenPage {
	/**
	 * Id last passed to setLocationId; while it is null the title shows defaultMessage and the
	 * weather is hidden, even though myLocation keeps whatever id it had before.
	 */
	private String myLocationId;
	
	private TextField myTitleTxt;
	private DisplayObjectContainer myWeatherContainer;
	private WeatherIcon myWeatherIcon;
	private TextField myTemperatureTxt;
	private TextField myYoWindowTxt;
	private TextField myTaskLabelTxt;
	private ProgressBar2 myProgressIndicator;
	
	private Listener onMomentModelChange = (event) -> {
		reflectWeather();
	};
	
	private Listener onLocationChange = (event) -> {
		updateTitle();
	};
	
	private MomentModel myMomentModel;
	private Location myLocation;
	
	
	private Listener onTaskProgress = (event) -> {
		reflectTaskProgress();
	};

	/**
	 * A label change only repositions the label itself, using the progress bar position from the
	 * last doLayout, instead of invalidating the whole page.
	 */
	private Listener onTaskLabelChange = (event) -> {
		reflectTaskLabel();
		layoutTaskLabel();
	};

	/**
	 * Message to show if no location is selected for this page
	 */
	public String defaultMessage = "";
	
	public ProgressWaitPage(WaitScreen screen, LocationManager lm) {
		super(screen);
		// The page owns this location and moment model and releases both in doDispose; the model
		// is enabled only between doAttach and doDetach.
		myLocation = new Location(lm, "progressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");

		TextField titleTxt = new TextField(screen.mediumFontStyle);
		titleTxt.setMaxWidth(DisplayConfig.density * 250);
		myTitleTxt = titleTxt;
		addChild(myTitleTxt);
		
		myWeatherContainer = new DisplayObjectContainer();
		addChild(myWeatherContainer);
		
		{
			TextField text = new TextField(screen.temperatureFontStyle);
			myTemperatureTxt = text;
			myTemperatureTxt.setText("?");
			myWeatherContainer.addChild(myTemperatureTxt);
		}
		
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;

		{
			TextField txt = new TextField(screen.mediumFontStyle);
			myYoWindowTxt = txt;
			myYoWindowTxt.setText(LocaleManager.translate("YoWindow Weather"));
			myYoWindowTxt.setAlpha(0.7f);
			addChild(myYoWindowTxt);
		}
		
		{
			TextField txt = new TextField(screen.mediumFontStyle);
			myTaskLabelTxt = txt;
			myTaskLabelTxt.setAlpha(0.7f);
			addChild(myTaskLabelTxt);
		}
		
		{
			ProgressBar2 indicator = new ProgressBar2();
			myProgressIndicator = indicator;
			myProgressIndicator.setBarColor(0x498cc9);
			myProgressIndicator.setTrackColor(0x1f5d94);
			myProgressIndicator.setInset(0.0f);
			addChild(indicator);
		}
		
		setInteractive(true);
		
		// Sets the first label text from the screen task's label, or the translated Loading text
		// when the label is null.
		reflectTaskLabel();
	}
	
	@Override
	protected void doDispose () {
		
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
		super.doDispose();
	}
	
	@Override
	protected void doAttach () {
		
		invalidate();

		myMomentModel.setEnabled(true);
		myMomentModel.onChange.add(onMomentModelChange);

		myLocation.onChange.add(onLocationChange);

		if (myScreen.getTask() != null) {
			myScreen.getTask().getOnProgressSignal().add(onTaskProgress);
			myScreen.getTask().getOnLabelChangeSignal().add(onTaskLabelChange);
		}
		
		// Changes made while detached were not heard, so the current progress, title and weather
		// are copied in once after subscribing.
		reflectTaskProgress();
		updateTitle();
		reflectWeather();
	}
	
	@Override
	protected void doDetach () {
		
		myMomentModel.onChange.remove(onMomentModelChange);
		myLocation.onChange.remove(onLocationChange);
		myMomentModel.setEnabled(false);
		if (myScreen.getTask() != null) {
			myScreen.getTask().getOnProgressSignal().remove(onTaskProgress);
			myScreen.getTask().getOnLabelChangeSignal().remove(onTaskLabelChange);
		}
	}

	@Override
	protected void doTaskChange(Task2 task, Task2 oldTask) {
		// Moves the progress listener from the old task to the new one, then redraws the bar for
		// the new task.
		if (oldTask != null)
			oldTask.getOnProgressSignal().remove(onTaskProgress);
		if (task != null)
			task.getOnProgressSignal().add(onTaskProgress);
		reflectTaskProgress();
		invalidate();
	}
	
	private void reflectTaskProgress () {
		Task2 task = myScreen.getTask();
		// A missing task or a total of zero hides the bar, which also keeps the division below
		// from dividing by zero.
		boolean taskDefined = task != null && task.getTotalUnits() != 0;
		myProgressIndicator.setVisible(taskDefined);
		if (taskDefined) {
			float units = task.getUnits();
			// -1 means the total is unknown
			if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
				// Units above a known total are logged and clamped, so 5 of 4 units is drawn as 4
				// of 4, a full bar.
				AppLog.logSevere("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
				units = task.getTotalUnits();
			}
			// The fraction times 100 is the percentage passed to the bar; 3 of 4 units gives 75.
			float p = units / task.getTotalUnits();
			myProgressIndicator.setProgress(p * 100);
		}
	}
	
	@Override
	protected void doLayout () {
		float sx = getStage().getViewController().getScale();
		float margin = 8 * sx;
		
		float y = margin;
		{
			TextField text = myTitleTxt;
			
			text.setX((float)Math.floor(myWidth / 2 - text.getTextWidth() / 2));
			
			// The title sits above the vertical middle by its own height, one margin and 64 scaled
			// pixels, but never higher than the top margin; with height 800, text height 20 and
			// scale 1, y is 400 - 20 - 8 - 64 = 308.
			y = Math.max(margin, getHeight()/2 - text.getTextHeight() - margin - 64*sx);
			text.setY( (float)Math.floor( y ));
			
			y += text.getTextHeight();
		}
		
		// On phones the weather block shows only while the stage orientation is locked; on other
		// devices it always shows.
		boolean showWeather = !DisplayConfig.isPhone || getStage().isOrientationLocked();
		myWeatherContainer.setVisible(showWeather);
		if (myWeatherContainer.isVisible()) {
			// handle weather
			{
				TextField text = myTemperatureTxt;
				// An empty temperature text takes no vertical space.
				if (text.getText() != null && !text.getText().equals("")) {
					text.setX((float) Math.floor(myWidth / 2 - text.getTextWidth() / 2));
					y += margin;
					text.setY((float) Math.floor(y));
					y += text.getTextHeight();
				}
			}
			// handle weather icon
			if (myWeatherIcon != null && myWeatherIcon.isVisible()) {
				y += margin;
				// The icon is drawn at 1.5 times its size, so centering uses the scaled width.
				myWeatherIcon.setX((float) Math.floor(myWidth / 2 - myWeatherIcon.getWidth() * 1.5f / 2));
				myWeatherIcon.setY((float) Math.floor(y));
				myWeatherIcon.setScaleX(1.5f);
				myWeatherIcon.setScaleY(1.5f);
				y += myWeatherIcon.getHeight();
			}
		}
		
		{
			int padding = 15;
			myProgressIndicator.setX(getWidth()/4);
			// The bottom block is laid out upward: the bar is 15 scaled pixels above the bottom
			// edge, half the width wide and starting at a quarter of the width, the task label is
			// one margin above the bar, and the caption is one margin above the label.
			float progressY = myHeight - padding * sx;
			myProgressIndicator.setY(progressY);
			myProgressIndicator.setSize(getWidth()/2, 8 * sx);

			TextField taskLabel = myTaskLabelTxt;
			float taskY = progressY - taskLabel.getTextHeight() - margin;
			taskLabel.setX((float)Math.floor(myWidth/2 - taskLabel.getTextWidth()/2));
			taskLabel.setY((float)Math.floor(taskY));
			
			TextField ywLabel = myYoWindowTxt;
			float ywY = taskY - ywLabel.getTextHeight() - margin;
			ywLabel.setX((float)Math.floor(myWidth/2 - ywLabel.getTextWidth()/2));
			ywLabel.setY((float)Math.floor(ywY));
		}
		
		
	}
	
	private void layoutTaskLabel () {
		float sx = getStage().getViewController().getScale();
		TextField taskLabel = myTaskLabelTxt;
		float taskX = (float)Math.floor(getWidth()/2 - taskLabel.getTextWidth()/2);
		// Uses the same 8 * scale gap as doLayout, whose margin is also 8 times the scale.
		float taskY = (float)Math.floor(myProgressIndicator.getY() - 8 * sx - taskLabel.getTextHeight());
		taskLabel.setX(taskX);
		taskLabel.setY(taskY);
	}

	private void reflectTaskLabel () {
		TextField label = myTaskLabelTxt;
		String defaultText = LocaleManager.translate("Loading") + "...";
		Task2 task = myScreen.getTask();
		String text = task.getLabel() != null ? task.getLabel() : defaultText;
		label.setText(text);
	}
	
	private void updateTitle () {
		String title = null;
		// Looked up by the location's resolved id, so the title belongs to whatever place that id
		// resolves to.
		LocationInfo info = LocationInfoCollection.geti().get(myLocation.getResolvedId());
		if (myLocationId == null || info == null) {
			title = LocaleManager.translate(defaultMessage);
		}
		else {
			title = info.formatTitleWithSubtitle();
			// With a location set but no fixed home id in the manager, the title is left empty.
			if (myLocation.getManager().getFixedHomeId() == null)
				title = "";
		}
		myTitleTxt.setText(title);
	}
	
	private void reflectWeather () {
		
		String locationId = myLocationId;
		if (locationId == null) {
			myTemperatureTxt.setText("");
			if (myWeatherIcon != null)
				myWeatherIcon.setVisible(false);
			invalidate();
			return;
		}
		
		// Weather shows only when a temperature is known (not NaN) and the weather data has not
		// expired; this one flag drives both the temperature text and the icon.
		boolean visible = !Float.isNaN(myMomentModel.weather.temperature.getValue()) && !myMomentModel.weather.isExpired();
		
		myTemperatureTxt.setVisible(visible);
		if (visible) {
			String txt = " " + WeatherUtil.formatTemperature(myMomentModel.weather, false);
			myTemperatureTxt.setText(txt);
		}
		
		// The icon is created lazily, the first time weather is reflected while a location id is
		// set.
		if (myWeatherIcon == null) {
			TextureRegion[] regionList = GlResources.getInstance().uiAtlas.getRegions("weather_icons_large");
			myWeatherIcon = new WeatherIcon(regionList);
			myWeatherContainer.addChild(myWeatherIcon);
		}
		myWeatherIcon.setVisible(visible);
		if (visible) {
			myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		}
		invalidate();
	}
	
	public void setLocationId(String value) {
		// The same value is ignored; a null value leaves myLocation on its old id, and the reflect
		// calls then show the default title and hide the weather.
		if (ObjectUtils.equal(myLocationId, value)) return;
		myLocationId = value;
		if (myLocation != null) {
			if (value != null) {
				myLocation.setId(value);
			}
		}
		updateTitle();
		reflectWeather();
	}
}
