/*
 * Drives a debug workflow that puts the scene into a preset state and saves rendered frames as PNG
 * files. showPresetMenu pauses the stage and lists presets. Picking a number calls applyScenario,
 * which fixes the clock, loads weather JSON from assets, renames the location and prepares the
 * landscape for the current locale. startShots walks takeNextShot, prepareShot, shootToFile and
 * takeScreenshot for each locale in turn, and onShotDone advances scenarioIndex and stops after
 * the last one. Scene work runs on the host's thread controller, while dialogs, toasts and file
 * writes are posted to the engine's main thread.
 */
package app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;

import yo.app.hud.LandscapeHud;
import yo.app.view.ViewHolder;
import yo.host.skin.WaitScreenController;
import yo.host.startup.AppConfig;
import yo.host.ui.PresetAdapter;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

/**
 * Debug tool that stages preset scenes (time, weather JSON, location, landscape) and saves PNG
 * store screenshots. It can loop over every entry in yo.app.LocaleManager.
 */
public class ScreenshotController {
    /**
     * Settings for one preset: the asset names of current and forecast weather JSON, a fixed start
     * time, an optional moment time, a landscape id and a fallback location name.
     */
    private static class ShotScenario {
        public String currentSource;
        public String forecastSource;
        /**
         * applyScenario reads this flag on devices that are neither tablets nor special devices,
         * to decide whether the inspector folder opens.
         */
        boolean seasonalFallback = false;
        /**
         * applyScenario reads this flag on tablets, to decide whether the inspector folder opens.
         */
        boolean openLandscape = false;
        long startTime;
        long forecastStartTime;
        /**
         * A value of 0 means there is no fixed moment, and applyScenario then sends the moment
         * live.
         */
        long endTime;
        long forecastEndTime;
        /**
         * This id is passed to glSelectLandscape; the value "photo_lansdcape" is first replaced by
         * a per-locale id in loadLandscapeThenRun.
         */
        String landscapeId;
        /**
         * This name is used when the locale's city entry for this preset is null; the first two
         * presets leave it null.
         */
        String locationName;

        private ShotScenario() {
        }
    }
    private final AppController host;
    /**
     * The path is relative to the app storage folder and is read when the main-thread save runs.
     */
    private String shotName;
    private AlertDialog progressDialog;
    /**
     * grabBitmap checks this flag between render steps; when it is true, capture ends with a
     * Cancelled toast and no file.
     */
    private boolean cancelled;
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface anInterface) {

        }
    };
    private AlertDialog presetDialog;
    /**
     * Holds the index of the last applied preset, or -1 until one is chosen, and startShots does
     * nothing while it is -1. It also picks the city, the photo landscape entry and the number in
     * the file name (index + 1).
     */
    private int scenarioSelected = -1;
    private ArrayList<ShotScenario> scenarios;
    private boolean unusedFlag = false;
    /**
     * This flag is true while a moon point override sits on the sky model, so clearMoonPoint knows
     * whether to remove it.
     */
    private boolean moonPointSet = false;
    /**
     * Holds the play state saved when the menu opens and restored on dismiss; togglePlay flips it
     * so the restored value follows the user's last choice.
     */
    private boolean wasPlaying = false;
    /**
     * Indexes the locale list during a run; onShotDone advances it after each shot and wraps it to
     * 0 at the list size.
     */
    private int scenarioIndex = 0;
    /**
     * Set in takeNextShot and cleared in onShotDone, so a shot requested while another is running
     * is refused.
     */
    private boolean shotInProgress = false;
    /**
     * Only while this flag is true does onShotDone chain the next locale's shot.
     */
    private boolean looping = false;

    public ScreenshotController(AppController host) {
        this.host = host;
    }

    /**
     * Stores the target name and asks the host for permissions. Only the first result decides: an
     * empty array or a first value other than PERMISSION_GRANTED shows a toast instead of
     * capturing.
     */
    public void takeScreenshot(String shotName) {
        this.shotName = shotName;
        this.host.checkPermissions(new PermissionCallback() {
            public void onPermissionResult(int[] resultList) {
                if(resultList.length == 0 || resultList[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(ScreenshotController.this.host.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
                } else {
                    ScreenshotController.this.startCapture();
                }
            }
        });
    }

    /**
     * The wait dialog is shown on the calling thread, and rendering plus pixel readback run as a
     * task on the host's thread controller.
     */
    private void startCapture() {
        showProgressDialog();
        this.host.getThreadController().post(new Callable() {
            public Object call() {
                capture();
                return null;
            }
        });
    }

    private void capture() {
        final Bitmap bitmap = grabBitmap();
        // A null bitmap means grabBitmap saw the cancelled flag, so the main thread only shows a
        // toast and hides the dialog.
        if(bitmap == null) {
            Engine.getInstance().mainThreadController.post(new Callable() {
                public Object call() {
                    Toast t = Toast.makeText(host.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT);
                    t.show();
                    progressDialog.hide();
                    return null;
                }
            });
        }
        else {
            Engine.getInstance().mainThreadController.post(new Callable() {
                public Object call() {
                    // The full path joins external storage, the app storage folder and shotName:
                    // for example, shotName "store_shots/de/t2.png" ends in that same relative
                    // path under the app folder.
                    String path = Environment.getExternalStorageDirectory().getPath() + "/" + AppConfig.getStorageDirName() + "/" + shotName;

                    // Everything before the last slash is the folder, and mkdirs creates it with
                    // any missing parents so the output stream can open.
                    int i = path.lastIndexOf("/");
                    if (i == -1)
                        throw new RuntimeException("Unexpected path, \"/\" missing");
                    String dirPath = path.substring(0, i);
                    File file = new File(dirPath);
                    file.mkdirs();
                    try {
                        AppLog.log("exportBitmap(), path=" + path);
                        saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, path);
                    } catch (Exception e) {
                        AppLog.logSevere("file save error...\n" + e);
                    }
                    // Recycling frees the bitmap's pixels, so it must not be used after this line.
                    bitmap.recycle();

                    progressDialog.hide();

                    // onShotDone goes back to the host's thread controller, where the shot state
                    // and the next preparation live.
                    host.getThreadController().post(new Callable() {
                        public Object call() {
                            onShotDone();
                            return null;
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Runs after every saved shot, even one not started by startShots, so each shot advances
     * scenarioIndex. For example, with 3 locales, the shot at index 2 moves it to 3, which equals
     * the size, so it resets to 0 and clears looping. Otherwise, and only during a run, the next
     * locale is shot.
     */
    private void onShotDone() {
        shotInProgress = false;
        scenarioIndex++;

        if(scenarioIndex == yo.app.LocaleManager.getLocales().size()) {
            scenarioIndex = 0;
            looping = false;
            return;
        }

        if(looping) {
            takeNextShot();
        }
    }

	/**
	 * Renders one frame, then reads pixels from the origin over the whole container size into a
	 * bitmap. The cancelled flag is checked before and after each step.
	 */
	private Bitmap grabBitmap() {
		Bitmap result = null;
		ViewHolder view = host.getView();
		if(cancelled) return null;

		view.getRenderer().onDrawFrame(null);

		if(cancelled) return null;

        Stage container = view.getContainer();
        // Width and height are truncated to int before the read: for example, a width of 1080.6
        // reads 1080 pixels.
        result = BitmapUtil.readPixelsToBitmap(0, 0, (int) container.getWidth(), (int) container.getHeight());

		if(cancelled) return null;

		// The bitmap is marked opaque before it is saved.
		result.setHasAlpha(false);

        return result;
	}
	
	/**
	 * Bitmap.compress ignores the quality argument for lossless PNG, so the 0 here has no effect
	 * on the output. The toast needs the fragment's activity, which is why capture calls this
	 * method from the main thread.
	 */
	protected void saveBitmap(Bitmap b, Bitmap.CompressFormat format, int quality, String path) throws IOException {
		FileOutputStream stream = new FileOutputStream(path);
		b.compress(format, quality, stream);
		stream.flush();
		stream.close();
        Toast t = Toast.makeText(this.host.getFragment().getActivity(), "shot taken, path: " + path, Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Builds a new cancelable dialog on each call; progressDialog keeps the latest one so capture
     * can hide it.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getFragment().getActivity());
        builder.setMessage(LocaleManager.translate("Please wait..."))
                .setCancelable(true)
                .setTitle("Taking screenshot");

        builder.setOnCancelListener(onCancelListener);

        progressDialog = builder.create();
        progressDialog.show();
    }

    @SuppressLint("NewApi")
    public void showPresetMenu() {
        // The stage is paused on the host's thread, and its previous play state is remembered for
        // the dismiss handler.
        this.host.getThreadController().post(new Callable<Object>() {
            public Object call() throws Exception {
                YoStage stage = host.getView().currentView.stage;
                wasPlaying = stage.isPlay();
                if(stage.isPlay())
                    stage.setPlay(false);
                return null;
            }
        });

        // The dialog is built once and reused, so later calls only show it again.
        if(presetDialog == null) {
		    LayoutInflater inflater = (LayoutInflater) this.host.getFragment().getActivity()
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View presetsView = inflater.inflate(R.layout.simple_list_layout, null);
            ArrayList<PresetAdapter.PresetItem> presetItems = new ArrayList<PresetAdapter.PresetItem>();
            // The values "0" to "8" index the list from buildScenarios, where in New Year mode the
            // first two entries are the winter town scenes. The last three items carry command
            // words instead of numbers.
            if(NewYearMonitor.DEBUG) {
                presetItems.add(new PresetAdapter.PresetItem("New Year, night", "0"));
                presetItems.add(new PresetAdapter.PresetItem("New Year, day", "1"));
            }
            else {
                presetItems.add(new PresetAdapter.PresetItem("Village, Current, Summer, day", "0"));
                presetItems.add(new PresetAdapter.PresetItem("Village, Summer, night", "1"));
            }

            presetItems.add(new PresetAdapter.PresetItem("Airport, Summer, night", "2"));
            presetItems.add(new PresetAdapter.PresetItem("Seaside, Thunderstorm", "3"));
            presetItems.add(new PresetAdapter.PresetItem("Oriental, Winter", "4"));
            presetItems.add(new PresetAdapter.PresetItem("Town, Winter", "5"));
            presetItems.add(new PresetAdapter.PresetItem("Americana, Spring", "6"));
            presetItems.add(new PresetAdapter.PresetItem("Valley, Autumn", "7"));
            presetItems.add(new PresetAdapter.PresetItem("Photo, fair", "8"));
            presetItems.add(new PresetAdapter.PresetItem("Reset YoStage context", "resetYoStageContext"));
            presetItems.add(new PresetAdapter.PresetItem("Play/Pause", "pause"));
            presetItems.add(new PresetAdapter.PresetItem("Start shots process", "shotsProcess"));

            final ListView presetList = (ListView)presetsView.findViewById(R.id.list);
            ListAdapter adapter = new PresetAdapter(
                this.host.getFragment().getActivity(),
                R.layout.dummy_list_item,
                R.id.dummy_list_item,
                presetItems.toArray(new PresetAdapter.PresetItem[presetItems.size()])
            );
            presetList.setAdapter(adapter);

            presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The preset value is read on the UI thread, and the work it triggers is
                    // posted to the host's thread controller.
                    final String presetId = ((PresetAdapter.PresetItem)presetList.getAdapter().getItem(position)).value;
                    host.getThreadController().post(new Callable() {
                        public Object call() {
                            onPresetSelected(presetId);
                            return null;
                        }
                    });
                }
            });

		    AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getFragment().getActivity());
            builder.setView(presetsView);
            // Dismissing the menu restores the play state held in wasPlaying, including any change
            // made by togglePlay.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    host.getThreadController().post(new Callable() {
                        public Object call() {
                            host.getView().currentView.stage.setPlay(wasPlaying);
                            return null;
                        }
                    });

                }
            });
            presetDialog = builder.create();
        }

        presetDialog.show();
    }

    /**
     * A numeric id applies that preset: "3" parses to 3 and calls applyScenario(3). A word fails
     * to parse, leaves -1 and is matched by the string checks below; numeric ids match none of
     * those words.
     */
    private void onPresetSelected(String descr) {
        int presetIndex = -1;
        try {
            presetIndex = Integer.parseInt(descr);
        } catch (NumberFormatException ignored) {
        }

        if(presetIndex != -1) {
            applyScenario(presetIndex, null);
        }

        if(descr.equals("resetYoStageContext")) {
            resetScenario();
        } else if(descr.equals("pause")) {
            togglePlay();
        } else if(descr.equals("shotsProcess")) {
            startShots();
        }

    }

    /**
     * Flips wasPlaying rather than reading the stage, so the dismiss handler restores the toggled
     * state.
     */
    private void togglePlay() {
        YoStage stage = this.host.getView().currentView.stage;
        {
            wasPlaying = !wasPlaying;
            stage.setPlay(wasPlaying);
        }
    }

    /**
     * Builds the scenario list on first use. It then clears any moon point, fixes the clock, sets
     * or releases the moment, renames the location and installs debug weather JSON. Finally it
     * refreshes the moment model, sets the inspector folder, and prepares the landscape for the
     * current scenarioIndex with an empty completion.
     */
    public void applyScenario(int index, Runnable onReady) {
        if(scenarios == null) {
            scenarios = buildScenarios();
        }

        scenarioSelected = index;

        clearMoonPoint();

        ShotScenario scenario = scenarios.get(index);

        AppController appController = this.host;
        LandscapeHud hud = appController.getView().currentView;
        MomentModel momentModel = appController.getModel().getMoment();
        Location location = momentModel.location;
        float timeZone = momentModel.moment.getTimeZone();
        // The float time zone is truncated to int before it is subtracted, so 5.5 counts as 5.
        TimeUtils.setFixedNow(scenario.startTime-(int)timeZone);
        if(scenario.endTime != 0L) {
            momentModel.moment.setGmt(scenario.endTime-(int)timeZone);
        }
        else
            momentModel.moment.goLive();
        LocationInfo info = location.getInfo();
        info.setName(scenario.locationName);
        LocationManager manager = location.getManager();
        manager.invalidate();
        manager.apply();
        long now = TimeUtils.getNow();
        JSONObject obj = null;
        // Weather is read from assets as "weather/<name>.js". I/O and parse errors are only
        // printed, so a failed read leaves obj null and the check below throws.
        String base = "weather/" + scenario.currentSource + ".js";
        try {
            obj = JsonUtil.readAssetObject(base);
        }
        catch(IOException e) {
            e.printStackTrace();

        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        if(obj == null)
            throw new RuntimeException("json load error, path: " + base);
        // The current-weather data is re-timed against now, which comes from the fixed clock set
        // above; the forecast is re-timed by the time zone instead.
        DebugWeatherUtil.adjustCurrentDomStartTime(obj, now);
        location.weather.current.setDebugJson(obj);

        try {
            obj = JsonUtil.readAssetObject("weather/" + scenario.forecastSource + ".js");
        }
        catch(IOException e) {
            e.printStackTrace();

        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        if(obj == null)
            throw new RuntimeException("json load error, path: " + base);

        DebugWeatherUtil.adjustForecastDomStartTime(obj, timeZone);
        location.weather.forecast.setDebugJson(obj);

        // All moment data is invalidated, the moment cache dropped and the model applied, and only
        // then are listeners notified of the change.
        momentModel.invalidateAll();
        momentModel.moment.invalidateCache();
        momentModel.apply();

        momentModel.moment.notifyChanged();
        if(index == 1) {
            if(!DisplayConfig.isSpecialDevice) {
            }
        }
        // Special devices always open the inspector folder, tablets follow openLandscape and other
        // devices follow seasonalFallback. For example, the town preset opens on a phone, while
        // the valley preset stays closed.
        boolean isOpen = false;
        if(DisplayConfig.isSpecialDevice)
            isOpen = true;
        else if(DisplayConfig.isTablet)
            isOpen = scenario.openLandscape;
        else
            isOpen = scenario.seasonalFallback;
        // The folder is only touched when the info panel has one.
        if (hud.getInfoPanel().getInspectorFolder() != null) hud.getInfoPanel().getInspectorFolder().setOpen(isOpen);

        // Uses the current scenarioIndex, so the locale and city stay those of the last locale
        // shot or prepared.
        prepareShot(scenarioIndex, new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * A null id skips straight to the season wait. When glSelectLandscape returns a task, the code
     * waits for that task to finish, then for a running wait screen, and then for the season load.
     * A null task falls through to the season wait at once.
     */
    private void loadLandscapeThenRun(String currentPageFromBackStack, Runnable onReady) {
        if(currentPageFromBackStack != null) {
            String id;
            if("photo_lansdcape".equals(currentPageFromBackStack)) {
                // The years array is indexed by scenarioSelected (8 for the photo preset), and a
                // null entry falls back to "640" before the id is turned into an address.
                yo.app.LocaleManager.LocaleInfo locale = (yo.app.LocaleManager.LocaleInfo)yo.app.LocaleManager.getLocales().get(this.scenarioIndex);
                id = locale.years[this.scenarioSelected];
                if(id == null) {
                    id = "640";
                }

                currentPageFromBackStack = "http://landscape.example/l/" + id;
            }

            Task2 t;
            t = host.glSelectLandscape(currentPageFromBackStack, true);

            if(t != null) {
                t.getOnFinishSignal().addOnce(new Listener() {
                    public void onEvent(Object event) {
                        TaskEvent e = (TaskEvent) event;
                        e.getTypedTarget();

                        // wait until the wait screen is gone before going on
                        WaitScreenController c = host.getController().getHostView();
                        // When the wait screen is still running, the next step waits for its
                        // finish signal; addOnce makes that listener fire a single time.
                        if(c != null && c.isRunning()) {

                            c.onFinishSignal.addOnce(new Listener() {
                                public void onEvent(Object event) {
                                    waitForSeasonLoad(onReady);
                                }
                            });
                        }
                        else
                            waitForSeasonLoad(onReady);
                    }
                });
                return;
            }
        }

        waitForSeasonLoad(onReady);
    }

    /**
     * Applies the stage model and, if a season is still loading, defers setupScreenshot2 until
     * onSeasonLoadFinish fires.
     */
    private void waitForSeasonLoad(final Runnable onReady) {
        final YoStage stage = this.host.getView().currentView.stage;
        final Landscape landscape = stage.getLandscape();

        stage.getStageModel().apply();
        
        if(landscape.isSeasonLoading()) {

            landscape.onSeasonLoadFinish.add(new Listener() {
            public void onEvent(Object event) {
                onSeasonLoad((Event)event);
            }

            public void onSeasonLoad(Event event) {
                // The listener removes itself on the first event, so later season loads do not set
                // up the shot again.
                landscape.onSeasonLoadFinish.remove(this);
                setupScreenshot2(onReady);
            }
            });
        }
        else {
            setupScreenshot2(onReady);
        }
    }

    /**
     * Passes the landscape the preset index as a string, for example "2". Preset 2 also gets the
     * moon point override. onReady runs last, which during a run is shootToFile.
     */
    private void setupScreenshot2(Runnable onReady) {
        YoStage stage = this.host.getView().currentView.stage;
        Landscape landscape = stage.getLandscape();
        landscape.setupScreenshot("" + this.scenarioSelected);
        if(this.scenarioSelected == 2) {
            this.showMoonPoint();
        }

        if(onReady != null) {
            onReady.run();
        }
    }

    private void clearMoonPoint() {
        if(this.unusedFlag) {
        }
        // The override is removed only if one was set.
        if(this.moonPointSet) {
            hideMoonPoint();
        }
    }

    public void showMoonPoint() {
        this.moonPointSet = true;
        YoStage stage = this.host.getView().currentView.stage;
        SkyModel model = stage.getLandscape().getView().getSkyModel();
        // Places the moon at 58% of the sky width and 200 vector-scaled units above the bottom:
        // width 1000, height 800 and scale 2 give (580, 400).
        model.screenshotMoonPoint = new Point2(0.58F * model.getWidth(), model.getHeight() - 200.0F * stage.getLandscape().getView().getVectorScale());
        model.requestDelta();
        model.apply();
    }

    /**
     * Clears the override; unlike showMoonPoint, it calls neither requestDelta nor apply on the
     * sky model.
     */
    public void hideMoonPoint() {
        this.moonPointSet = false;
        YoStage stage = this.host.getView().currentView.stage;
        SkyModel model = stage.getLandscape().getView().getSkyModel();
        model.screenshotMoonPoint = null;
    }

    /**
     * Reverses applyScenario: it clears the moon point, passes 0 to setFixedNow, sends the moment
     * live, drops both debug JSON sets, clears the location name and reapplies the model.
     */
    private void resetScenario() {
        this.clearMoonPoint();
        TimeUtils.setFixedNow(0);
        MomentModel momentModel = this.host.getModel().getMoment();
        Location location = momentModel.location;
        momentModel.moment.goLive();
        momentModel.moment.invalidateCache();
        location.weather.current.setDebugJson(null);
        location.weather.forecast.setDebugJson(null);
        LocationInfo info = location.getInfo();
        info.setName(null);
        momentModel.invalidateAll();
        momentModel.apply();
    }

    /**
     * A preset must be chosen first. The run then starts from locale 0 with looping on.
     */
    public void startShots() {
        if(this.scenarioSelected == -1) {
            return;
        }
        this.looping = true;
        this.scenarioIndex = 0;
        this.takeNextShot();
    }

    public void takeNextShot() {
        // A request during a running shot is dropped, with a toast on the main thread, so two
        // captures never overlap.
        if(this.shotInProgress) {
            Engine.getInstance().mainThreadController.post(new Callable() {
                public Object call() {
                    Toast t = Toast.makeText(host.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT);
                    t.show();
                    return null;
                }
            });
            return;
        }

        this.shotInProgress = true;

        this.prepareShot(this.scenarioIndex, new Runnable() {
            public void run() {
                ScreenshotController.this.shootToFile();
            }
        });
    }

    /**
     * Applies the locale at localeIndex globally, then sets the city from localeInfo.cities by
     * preset index. Preset 1 reads index 0, so both first presets share a city, and a null entry
     * falls back to the scenario's locationName.
     */
    private void prepareShot(int localeIndex, final Runnable onReady) {
        AppController appController = this.host;
        LandscapeHud hud = appController.getView().currentView;
        Location location = appController.getModel().getMoment().location;
        LocationInfo info = location.getInfo();
        yo.app.LocaleManager.LocaleInfo localeInfo = (yo.app.LocaleManager.LocaleInfo)yo.app.LocaleManager.getLocales().get(localeIndex);
        yo.app.LocaleManager.applyLocale(localeInfo);
        ShotScenario scenario = this.scenarios.get(this.scenarioSelected);
        if(this.scenarioSelected != -1) {
            int cityIndex = this.scenarioSelected;
            if(cityIndex == 1) {
                cityIndex = 0;
            }

            String city = localeInfo.cities[cityIndex];
            if(city == null) {
                city = scenario.locationName;
            }

            info.setName(city);
            LocationManager manager = location.getManager();
            manager.invalidate();
            manager.apply();
        }

        this.loadLandscapeThenRun(scenario.landscapeId, onReady);
    }

    /**
     * Names the file "store_shots/<language>/<orientation><preset+1>[_ny].png". Orientation is "t"
     * on tablets and "p" otherwise, and "tv" on special devices overrides both. For example,
     * preset 2 on a phone gives "p3.png". takeScreenshot is posted to the main thread, where the
     * permission check and the dialog run.
     */
    private void shootToFile() {
        int i = this.scenarioSelected+1;
        yo.app.LocaleManager.LocaleInfo locale = (yo.app.LocaleManager.LocaleInfo)yo.app.LocaleManager.getLocales().get(this.scenarioIndex);
        final  String path = "store_shots/" + locale.language;
        String orientation = DisplayConfig.isTablet?"t":"p";
        boolean isVideoScreen = DisplayConfig.isSpecialDevice;
        if(isVideoScreen)
            orientation = "tv";
        final  String shotName = path + "/" + orientation + i + (NewYearMonitor.DEBUG?"_ny":"") + ".png";
        Engine.getInstance().mainThreadController.post(new Callable() {
            public Object call() {
                takeScreenshot(shotName);
                return null;
            }
        });
    }

    /**
     * The list order must match the menu values "0" to "8". Two entries depend on
     * NewYearMonitor.DEBUG and seven are fixed, so the list always has nine entries.
     */
    private ArrayList<ShotScenario> buildScenarios() {
        ArrayList<ShotScenario> scenarios = new ArrayList<ShotScenario>();
        if(NewYearMonitor.DEBUG) {
            ShotScenario ny = new ShotScenario();
            ny.currentSource = "currentWinter";
            ny.forecastSource = "forecastWinter";
            ny.startTime = TimeUtils.fromYmdHms(2017, 1, 11, 10, 30, 0);
            ny.endTime = TimeUtils.fromYmdHms(2017, 1, 11, 18, 30, 0);
            ny.openLandscape = true;
            ny.landscapeId = "com.yowindow.town";
            scenarios.add(ny);
            ShotScenario ny2 = new ShotScenario();
            ny2.currentSource = "currentWinter";
            ny2.forecastSource = "forecastWinter";
            ny2.startTime = TimeUtils.fromYmdHms(2017, 1, 11, 10, 30, 0);
            ny2.openLandscape = false;
            ny2.landscapeId = "com.yowindow.town";
            scenarios.add(ny2);
        }
        else {

            ShotScenario village0 = new ShotScenario();
            village0.currentSource = "currentSummerDay";
            village0.forecastSource = "forecastSummer";
            village0.startTime = TimeUtils.fromYmdHms(2015, 6, 10, 6, 20, 0);
            village0.forecastStartTime = TimeUtils.fromYmdHms(2015, 1, 10, 9, 30, 0);
            village0.openLandscape = true;
            village0.seasonalFallback = true;
            village0.landscapeId = "com.yowindow.village";
            scenarios.add(village0);
            ShotScenario village1 = new ShotScenario();
            village1.currentSource = "currentSummerDay";
            village1.forecastSource = "forecastSummer";
            village1.startTime = TimeUtils.fromYmdHms(2015, 6, 10, 9, 30, 0);
            village1.forecastStartTime = TimeUtils.fromYmdHms(2015, 1, 10, 9, 30, 0);
            village1.endTime = TimeUtils.fromYmdHms(2015, 6, 10, 20, 53, 0);
            village1.forecastEndTime = TimeUtils.fromYmdHms(2015, 1, 10, 19, 58, 0);
            village1.seasonalFallback = true;
            village1.openLandscape = false;
            village1.landscapeId = "com.yowindow.village";
            scenarios.add(village1);
        }

        ShotScenario airport = new ShotScenario();
        airport.currentSource = "currentSummerNight";
        airport.forecastSource = "forecastSummer";
        airport.startTime = TimeUtils.fromYmdHms(2015, 6, 2, 0, 35, 0);
        airport.openLandscape = false;
        airport.landscapeId = "com.yowindow.airport";
        airport.locationName = "New York";
        scenarios.add(airport);
        ShotScenario seaside = new ShotScenario();
        seaside.currentSource = "currentThunderstorm";
        seaside.forecastSource = "forecastThunderstorm";
        seaside.startTime = TimeUtils.fromYmdHms(2014, 7, 22, 14, 5, 0);
        seaside.forecastStartTime = TimeUtils.fromYmdHms(2014, 2, 10, 8, 30, 0);
        seaside.openLandscape = true;
        seaside.landscapeId = "com.yowindow.seaside";
        seaside.locationName = "Bali";
        scenarios.add(seaside);
        ShotScenario oriental = new ShotScenario();
        oriental.currentSource = "currentWinter";
        oriental.forecastSource = "forecastWinter";
        oriental.startTime = TimeUtils.fromYmdHms(2015, 12, 25, 11, 12, 0);
        oriental.openLandscape = true;
        oriental.landscapeId = "com.yowindow.oriental";
        oriental.locationName = "Tokyo";
        scenarios.add(oriental);
        ShotScenario town = new ShotScenario();
        town.currentSource = "currentWinter";
        town.forecastSource = "forecastWinter";
        town.startTime = TimeUtils.fromYmdHms(2015, 1, 1, 11, 12, 0);
        town.seasonalFallback = true;
        town.openLandscape = true;
        town.landscapeId = "com.yowindow.town";
        town.locationName = "Prague";
        scenarios.add(town);
        ShotScenario americana = new ShotScenario();
        americana.currentSource = "currentSummerDay";
        americana.forecastSource = "forecastSummer";
        americana.startTime = TimeUtils.fromYmdHms(2015, 5, 10, 9, 15, 0);
        americana.endTime = TimeUtils.fromYmdHms(2015, 5, 11, 18, 54, 0);
        americana.landscapeId = "com.yowindow.americana";
        americana.seasonalFallback = true;
        americana.openLandscape = true;
        americana.locationName = "Mansfield";
        scenarios.add(americana);
        ShotScenario valley = new ShotScenario();
        valley.currentSource = "currentAutumnDay";
        valley.forecastSource = "forecastAutumn";
        valley.startTime = TimeUtils.fromYmdHms(2015, 10, 10, 17, 15, 0);
        valley.landscapeId = "com.yowindow.valley";
        valley.seasonalFallback = false;
        valley.openLandscape = true;
        valley.locationName = "Innsbruck";
        scenarios.add(valley);
        ShotScenario photo = new ShotScenario();
        photo.currentSource = "currentFair";
        photo.forecastSource = "forecastThunderstorm";
        photo.startTime = TimeUtils.fromYmdHms(2015, 10, 10, 16, 30, 0);
        // This marker id is what loadLandscapeThenRun replaces with the locale's own landscape id.
        photo.landscapeId = "photo_lansdcape";
        photo.seasonalFallback = false;
        photo.openLandscape = true;
        photo.locationName = "New York";
        scenarios.add(photo);

        return scenarios;
    }
}
