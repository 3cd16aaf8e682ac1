/*
 * Builds and shows the overflow popup menu and the surprise and debug dialogs it opens, and routes
 * each tap to the host fragment, an activity or the GL-thread controller. The constructor
 * subscribes to configuration changes. attach() takes the task queue from the host and starts
 * mirroring the sky's cloud value into the cloudy flag. release() undoes both and clears host and
 * queue, so it belongs at the end of the lifecycle. showMenu() rebuilds menuItems, which
 * MenuAdapter and the item click listener both index by list position; scene work is posted with
 * taskQueue.callSoon, while cloudy is written back on the main thread.
 */
package yo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import com.crashlytics.android.Crashlytics;

import app.AppController;
import app.R;
import app.ScreenshotController;
import app.controller.AppViewController;
import yo.app.animation.physics.FootballScreen;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import rs.lib.ActionConstants;
import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.DrawableUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.DisplayDumper;
import rs.lib.locale.LocaleManager;
import rs.lib.thread.GlThreadController;
import rs.lib.ui.PopupUtils;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.ui.PresetAdapter;
import yo.host.ui.PresetAdapter.PresetItem;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.HostDebugOptions;
import yo.host.startup.AppConfig;
import yo.host.startup.BuildInfo;
import yo.host.startup.LicenseManager;
import yo.host.ui.PaidFeatureDialog;
import yo.host.ui.StoreLauncher;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.skyeraser.utils.StreamUtils;

/**
 * Lint's hardcoded-gravity warning is suppressed because showMenu picks LEFT or RIGHT itself from
 * LocaleManager.mirrorLayout instead of using START/END.
 */
@SuppressLint("RtlHardcoded")
public class OverflowMenuController implements View.OnClickListener {
	/**
	 * Entry of the overflow menu list
	 */
	private static class MenuItem {
		public int id;
		/**
		 * Type is one of the four TYPE_ constants and doubles as the ListView view type, so it
		 * must stay below getViewTypeCount().
		 */
		public int type = TYPE_ITEM;
		/**
		 * -1 means no icon, and MenuAdapter then clears the ImageView.
		 */
		public int iconRes = -1;
		public String title;
		public String subtitle;

		public MenuItem(int id, int iconRes, String title) {
			// Passing 0 gives TYPE_ITEM, the ordinary tinted-icon row.
			this(id, 0, iconRes, title);
		}

		public MenuItem(int id, int type, int iconRes, String title) {
			this.id = id;
			this.type = type;
			this.iconRes = iconRes;
			this.title = title;
		}

		public static MenuItem createSeparator() {
			// Separators carry id 0 and icon 0; the click listener returns on their type before
			// reading either field.
			MenuItem item = new MenuItem(0, 0, "separator");
			item.type = TYPE_SEPARATOR;
			return item;
		}
	}
	
	/**
	 * These values are used directly as adapter view types, so they must stay contiguous from 0 to
	 * match getViewTypeCount() returning 4.
	 */
	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final static int TYPE_FB_READER_ITEM = 2;
	private final static int TYPE_SALE_ITEM = 3;
	/**
	 * Cleared to null by release(); every path that uses the host afterwards would fail.
	 */
	private MainFragment host;
	/**
	 * GL-thread queue taken from the host in attach(); null before attach and after release, which
	 * updateCloudState checks before reading the scene.
	 */
	private GlThreadController taskQueue;
	/**
	 * Non-null exactly while the menu is open; showMenu refuses to open a second one and
	 * dismissMenu resets it.
	 */
	private PopupWindow popupWindow;
	/**
	 * Rebuilt from scratch on every showMenu, so positions seen by the adapter and the click
	 * listener always refer to the current build.
	 */
	private ArrayList<MenuItem> menuItems;
	private PresetAdapter presetAdapter;
	/**
	 * Both dialogs are created lazily on first use and kept for reuse afterwards.
	 */
	private Dialog surpriseDialog;
	private Dialog debugDialog;
	private ListView listView;

	/**
	 * Dispatches a tapped row by its numeric id. The ids 12 to 21 and the test items are checked
	 * with independent ifs, while 2 to 16 form one else-if chain; all of them fall through to
	 * dismissMenu at the end unless a branch returns.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FeatureFlags feature = Host.getInstance().getPreferences();
			MenuItem item = menuItems.get(position);
			// Separator rows are inert, so the tap is ignored and the menu stays open.
			if (item.type == TYPE_SEPARATOR) {
				return;
			}
			LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
			int actionId = (int)item.id;
			RewardedVideoController videoController = host.getAppViewController();
			
			if (actionId == 12) {
				LocationInfo info = host.getCurrentLocationInfo();
				if (info != null) {
					info.isUsa();
				}
				// With a full licence or an active trial the radar opens directly; otherwise a
				// paid-feature dialog decides.
				boolean getFullVersion = licenseManager.isUnlocked() || licenseManager.isTrialActive();
				if (getFullVersion) {
					host.openRadar();
				} else {
					// The stored trial counter is reduced by at most one per tap, and only when a
					// previous opening exists and lies on a different day; for example a counter
					// of 3 with the last opening yesterday becomes 2 and is saved.
					int daysLeft;
					long now = TimeUtils.getNow();
					long openedAt = GmtCorrectionStore.getRadarOpenedAt();
					if (BuildFlags.loggingEnabled) GmtCorrectionStore.setRadarDaysLeft(0);
					daysLeft = GmtCorrectionStore.getRadarDaysLeft();
					if (daysLeft != 0 && TimeUtils.diffDays(openedAt, now) != 0 && openedAt != 0) {
						daysLeft--;
						GmtCorrectionStore.setRadarDaysLeft(daysLeft);
					}
					PaidFeatureDialog dialog = new PaidFeatureDialog(host.getActivity(), LocaleManager.translate("Radar") + "/" + LocaleManager.translate("Map"), LocaleManager.translate("See where rain and clouds are moving."), 3);
					dialog.setImageResId(R.drawable.radar_preview);
					dialog.setImageFolder("http://skyapp.example/img/forever/radar_preview", "ru");

					dialog.setTrialDaysLeft(daysLeft);
					// A negative counter is recorded to Crashlytics as a non-fatal exception with
					// its value attached, and the dialog is still shown.
					if (daysLeft < 0) {
						Crashlytics.setLong("daysLeft", (long)daysLeft);
						Crashlytics.logException(new Exception("daysLeft < 0"));
					}
					
					// True only with logging off, a recorded opening, and more than 30 * 60 * 1000
					// = 1,800,000 ms (30 minutes) since that opening.
					boolean longTimeNotOpened = !BuildFlags.loggingEnabled && openedAt != 0 && (now - openedAt) > 30 * 60 * 1000 ? true : false;
					// By De Morgan the rewarded video is attached only when logging is off, no
					// trial days remain, an earlier opening exists and it was over 30 minutes ago;
					// e.g. daysLeft 0 and last opening 45 minutes ago attaches it, while 10
					// minutes ago does not.
					if (!(!BuildFlags.loggingEnabled && daysLeft > 0 || openedAt == 0 || !longTimeNotOpened)) {
						RewardedVideoOwner videoOwner = videoController.onHostReady();
						dialog.setupRewardedVideo(videoOwner, videoController.getInterstitialOwner());
					}
					// The opening time is saved only when the dialog grants access, and that
					// timestamp feeds both the day check and the 30-minute check on the next tap.
					dialog.show(() -> {
						GmtCorrectionStore.setRadarOpenedAt(now);
						host.openRadar();
					});
				}
			}
			
			// Ids 14 and 15 are only added to the list in debug builds with file logging or
			// profiling on.
			if (actionId == 14) new ScreenshotController(videoController).takeScreenshot("storeShots");

			if (actionId == 15) taskQueue.callSoon(() -> {
				// Video capture plays the promo scenarios on the live scene.
				new yo.app.debug.ScenarioRunner(videoController).playNext();
				return null;
			});

			// Landscape organizer is opened with a null argument.
			if (actionId == 21) host.openLocationOrganizer();
			if (actionId == 17) host.openLandscapeOrganizer(null);
			if (actionId == 20) {
				Intent intent = new Intent(getMainActivity(), WeatherSettingsActivity.class);
				host.startActivity(intent);
			}
			if (actionId == 1) host.openSettings();

			// Starting here the ids form one else-if chain, so at most one of these actions runs
			// per tap.
			if (actionId == 2) share();
			else if (actionId == 4) updateWeather();
			else if (actionId == 5) {
				Bundle bundle = new Bundle();
				bundle.putString("name", "menu_open_wallpaper");
				Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, bundle);
				host.changeWallpaper();
			}
			else if (actionId == 10) {
				Bundle bundle = new Bundle();
				bundle.putString("name", "menu_rate");
				Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, bundle);
				GmtCorrectionStore.markRated();
				// With the remote flag off the Play Store opens and the method returns before
				// dismissMenu; with it on the widget controller is shown instead.
				if (!feature.getBoolean("five_star_trick")) {
					host.openPlayStore();
					return;
				}
				host.getWidgetController().show(true);
			}
			else if (actionId == 11) host.openHelp();
			else if (actionId == 18) {
				// Action runs only when the remote config supplies a URL; a null value makes the
				// tap just close the menu.
				String url = feature.getString("fb_reader_menu_item_url");
				if (url != null) {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(url));
					getMainActivity().startActivity(intent);

					Bundle bundle = new Bundle();
					bundle.putString("name", "fb_reader_menu_item_tap");
					Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, bundle);
				}
			}
			else if (actionId == 19) StoreLauncher.openFullVersion(host.getActivity(), false);
			else if (actionId == 16) {
				String url = feature.getString("overflow_notification_url");
				if (url != null) {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(url));
					// Unlike the reader item, a missing handler for this URL is caught and
					// reported with a translated toast.
					try {
						getMainActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getMainActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
					}
				}
			}

			// Ids 101 and 102 are only listed when logging or host debug options are enabled.
			if (actionId == 101) host.getOverlayController().startUpdateTest();
			if (actionId == 102) showDebugMenu();
			
			dismissMenu();
		}
	};

	/**
	 * Closes an open menu when the screen orientation changes, since its measured width and anchor
	 * offset were computed for the old layout.
	 */
	private Listener orientationListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onConfigurationChanged((Event)e);
		}

		public void onConfigurationChanged(Event event) {
			ConfigurationChangeEvent e = (ConfigurationChangeEvent)event;
			// The stored orientation starts at 0, so the first event with a real orientation value
			// counts as a change.
			if (orientation != e.configuration.orientation) {
				orientation = e.configuration.orientation;
				if (popupWindow != null) {
					dismissMenu();
				}
			}
		}
	};

	/**
	 * Fired by the weather model's onChange, which attach() registers and release() removes.
	 */
	private Listener weatherListener = (Listener<Event>) event -> updateCloudState();
	private int orientation = 0;
	/**
	 * Tracks whether weatherListener is registered, so release() removes it only when attach's
	 * queued task actually added it.
	 */
	private boolean listening = false;
	/**
	 * Written only on the main thread by updateCloudState and read by showSurpriseMenu to decide
	 * whether the cloud surprise is offered.
	 */
	private boolean cloudy = false;

	public OverflowMenuController(MainFragment host) {
		this.host = host;
		// Subscribed here but unsubscribed in release(), so every constructed controller needs a
		// matching release.
		host.getMainActivity().configurationChanged.add(orientationListener);
	}

	public void release() {
		host.getMainActivity().configurationChanged.remove(orientationListener);
		if (listening) {
			listening = false;
			// The model is reached through the host, which is why this removal has to happen
			// before host is set to null below.
			host.getAppViewController().getModel().getMoment().weather.onChange.remove(weatherListener);
		}
		this.taskQueue = null;
		this.host = null;
	}
	
	public void attach() {
		// Must run before any cloud update; until then taskQueue is null and updateCloudState
		// returns immediately.
		this.taskQueue = host.getAppViewController().getThreadController();
		// Registration happens on the GL queue and is skipped if the queue was disposed before the
		// task ran, leaving listening false.
		taskQueue.callSoon(() -> {
			if (!taskQueue.isDisposed()) {
				updateCloudState();
				listening = true;
				host.getAppViewController().getModel().getMoment().weather.onChange.add(weatherListener);
			}
			return null;
		});
	}
	
	public void showMenu() {
		// Items are rebuilt even when the call is then rejected because a popup is already open.
		buildMenuItems();
		if (popupWindow != null) {
			AppLog.assertFailed("Popup menu is already open");
			return;
		}

		Engine engine = Engine.getInstance();
		// Pending main-thread tasks, such as a queued cloudy update, are run before the menu is
		// laid out.
		engine.mainThreadController.flush();
		LayoutInflater i = (LayoutInflater)host.getActivity().getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View menuLayout = i.inflate(R.layout.overflow_menu_layout, null);

		// The three header buttons are routed to onClick, separately from the list rows.
		menuLayout.findViewById(R.id.refresh).setOnClickListener(this);
		menuLayout.findViewById(R.id.alarm).setOnClickListener(this);
		menuLayout.findViewById(R.id.surprise).setOnClickListener(this);

		listView = (ListView)menuLayout.findViewById(R.id.overflow_menu_list);

		MenuAdapter menuAdapter = new MenuAdapter();
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(itemClickListener);

		// Measuring needs the adapter before the popup exists; e.g. a widest row of 200 px gives a
		// list width of (int)(200 * 1.05) = 210.
		int adapterWidth = measureMaxWidth(host.getActivity(), menuAdapter);
		final float PADDING = 1.05f;
		listView.getLayoutParams().width = (int)(adapterWidth * PADDING);

		popupWindow = new PopupWindow(host.getActivity());
		popupWindow.setContentView(menuLayout);
		// These fixed 500 px sizes are superseded by the WRAP_CONTENT layout mode set below.
		popupWindow.setWidth(500);
		popupWindow.setHeight(500);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(host.getActivity().getResources().getDrawable(R.drawable.overflow_rect));
		popupWindow.setOutsideTouchable(true);
		PopupUtils.setElevation(popupWindow, 8);

		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Outside touches and the back key dismiss the popup without going through dismissMenu, so
		// this hook clears the field and restores the system UI in that case too.
		popupWindow.setOnDismissListener(() -> {
			dismissMenu();
		});
		View anchor = host.getActivity().findViewById(R.id.main_content);

		// Offsets scale with the stage scale, e.g. a scale of 2.5 gives (int)(4 * 2.5) = 10 px
		// from the top and side.
		float density = host.getAppViewController().getView().getStage().getViewController().getScale();
		int x = (int)(4 * density);
		int y = (int)(4 * density);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// A failure to show is logged rather than thrown, which leaves popupWindow set even though
		// nothing is visible.
		try {
			int gravity = Gravity.TOP | (LocaleManager.mirrorLayout ? Gravity.LEFT : Gravity.RIGHT);
			popupWindow.showAtLocation(anchor, gravity, x, y);
		}
		catch (Exception e) {
			AppLog.logException(e);
		}

		// Preload ads for users without the full version
		if (Host.getInstance().getModel().getLicenseManager().isLocked()) {
			// Preloading is skipped on API level 26 only; on other levels each ad owner loads only
			// if it is neither loading nor loaded.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) { 
				RewardedVideoOwner videoOwner = host.getAppViewController().onHostReady();
				if (!videoOwner.isLoading() && !videoOwner.isLoaded()) videoOwner.load();
				InterstitialOwner interstitialOwner = host.getAppViewController().getInterstitialOwner();
				if (!interstitialOwner.isLoading() && !interstitialOwner.isLoaded()) interstitialOwner.load();	
			}
		}
	}
	
	private void buildMenuItems() {
		
		// Read fresh from the resources for this build and separate from the orientation field
		// that the listener keeps.
		int orientation = host.getActivity().getResources().getConfiguration().orientation;

		menuItems = new ArrayList<>();

		FeatureFlags feature = Host.getInstance().getPreferences();
		LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
		if (licenseManager.isLocked()) {
			long discountSale = feature.getSaleDiscount();
			// A zero discount hides the sale row; e.g. 30 is formatted into the sale pattern as
			// "30" and translated.
			if (discountSale != 0) {
				String msg = LocaleManager.format("Sale! {0}% off", "" + discountSale);
				// Sale row uses TYPE_SALE_ITEM, so it gets its own layout and an untinted icon.
				MenuItem item = new MenuItem(19, TYPE_SALE_ITEM, R.drawable.ic_yowindow_24, LocaleManager.translate(msg));
				item.subtitle = LocaleManager.translate("Get Full Version");
				menuItems.add(item);
			}
		}
		
		if (BuildFlags.loggingEnabled || HostDebugOptions.isEnabled()) {
			menuItems.add(new MenuItem(101, R.drawable.ic_yowindow_24, "Test"));	
		}
		
		if (HostDebugOptions.isEnabled() || BuildFlags.loggingEnabled) {
			menuItems.add(new MenuItem(102, -1, "Debug"));	
		}
		
		if (BuildFlags.debugMode) {
			if (AppLog.fileLogging) {
				MenuItem menuItem = new MenuItem(14, -1, LocaleManager.translate("Store shots"));
				menuItems.add(menuItem);
			}
			if (AppLog.profiling) {
				MenuItem menuItem = new MenuItem(15, -1, LocaleManager.translate("Video capture"));
				menuItems.add(menuItem);
			}
		}

		// locations
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && DisplayConfig.isPhone) {
			MenuItem menuItem = new MenuItem(21, R.drawable.ic_location_city_grey_24dp, LocaleManager.translate("Locations"));
			menuItems.add(menuItem);
		}

		// landscapes
		if (feature.getBoolean("show_landscape_menu_item")) {
			MenuItem menuItem = new MenuItem(17, R.drawable.ic_landscape_gray600_24dp, LocaleManager.translate("Landscape"));
			menuItems.add(menuItem);
		}
		
		// weather
		MenuItem weatherMenuItem = new MenuItem(20, R.drawable.ic_cloud_queue_grey_24dp, LocaleManager.translate("Weather"));
		menuItems.add(weatherMenuItem);
		LocationInfo info = host.getCurrentLocationInfo();
		// Missing location info counts as outside the USA.
		boolean isUsa = info != null ? info.isUsa() : false;
		boolean forecareRadarEnabled = isUsa;
		// The remote flag can force the radar item on for any location, but the icon and label
		// still follow the location below.
		if (feature.getBoolean("foreca_radar_enabled")) forecareRadarEnabled = true;
		int radarIcon = R.drawable.ic_map_grey600_24dp;
		String radarLabel = LocaleManager.translate("Map");

		// Radar wording is used for the USA or any radar country, and map wording otherwise.
		if (isUsa || (info != null && LocationConstants.isForecaRadarCountry(info.getCountryId()))) {
			radarIcon = R.drawable.ic_radar_grey600_24dp;
			radarLabel = LocaleManager.translate("Radar");
		}
		if (forecareRadarEnabled) {
			MenuItem menuItem = new MenuItem(12, radarIcon, radarLabel);
			menuItems.add(menuItem);
		}

		
		String s = LocaleManager.translate("Options");
		// When no translation replaces the source word, the English label Settings is shown
		// instead.
		if (s.equals("Options")) s = "Settings";
		MenuItem settingsItem = new MenuItem(1, R.drawable.ic_settings_vector_grey600_24dp, s);
		menuItems.add(settingsItem);

		MenuItem separator = MenuItem.createSeparator();
		menuItems.add(separator);

		// share
		MenuItem shareItem = new MenuItem(2, R.drawable.ic_share_grey600_24dp, LocaleManager.translate("Share"));
		menuItems.add(shareItem);

		boolean useAsWallpaperShown = true;
		boolean liveWallpaperVisible = false;
		
		// Wallpaper row requires JELLY_BEAN or later and a store value other than the excluded
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && BuildInfo.store != AppConfig.Store.AMAZON) {
			WallpaperManager wm = WallpaperManager.getInstance(host.getActivity());
			if (wm != null) {
				WallpaperInfo wallpaperInfo = null;
				// A failure to read wallpaper info is treated like having no live wallpaper.
				try {
					wallpaperInfo = wm.getWallpaperInfo();
				} catch (Exception e) {
					// ok, continue
				}
				
				if (wallpaperInfo != null) {
					// Counts as visible only when this app's wallpaper service is the current one
					// and the host reports busy.
					liveWallpaperVisible = "yo.wallpaper.Wallpaper".equals(wallpaperInfo.getServiceName()) && Host.getInstance().isBusy();	
				}
				

				ComponentName c = new ComponentName(host.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
				Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, c);
				// Row is offered only if some activity can handle the live-wallpaper chooser
				// intent for this component.
				boolean resolved = DeviceInfo.canResolveIntent(host.getActivity(), i);
				useAsWallpaperShown = !liveWallpaperVisible && resolved;
				
				// Any exception from the permission or support checks hides the row.
				try {
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						if (!wm.isSetWallpaperAllowed()) useAsWallpaperShown = false;
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!wm.isWallpaperSupported()) useAsWallpaperShown = false;
					}
				}
				catch (Exception e) {
					useAsWallpaperShown = false;
				}
				
				if (useAsWallpaperShown) {
					shareItem = new MenuItem(5, R.drawable.ic_now_wallpaper_grey600_24dp, LocaleManager.translate("Set As Wallpaper"));
					menuItems.add(shareItem);
				}	
			}
		}

		// Rate row needs website links off, no earlier rating, and at least 25 launches, so the
		// 25th launch is the first to show it.
		if (!AppConfig.useWebsiteLinks && !GmtCorrectionStore.isRated() && GmtCorrectionStore.getLaunchCount() >= 25) {
			String rateMenuItemTitle = LocaleManager.translate("Rate YoWindow");
			shareItem = new MenuItem(10, R.drawable.ic_heart_outline_grey600_24dp, rateMenuItemTitle);
			menuItems.add(shareItem);
		}
		
		// Help row is always added and calls host.openHelp().
		shareItem = new MenuItem(11, R.drawable.ic_ambulance, LocaleManager.translate("Problem?"));
		menuItems.add(shareItem);

		boolean fbReaderInstalled = DeviceInfo.isPackageInstalled(getMainActivity(), "org.geometerplus.zlibrary.ui.android") || DeviceInfo.isPackageInstalled(getMainActivity(), "com.fbreader");
		
		// Despite its name, this holds whether the licence is locked.
		boolean getFullVersion = Host.getInstance().getModel().getLicenseManager().isLocked();
		// Reader promo needs a locked licence without trial and neither file logging nor
		// profiling; debug builds skip the install, remote-flag and store checks.
		if (getFullVersion && !licenseManager.isTrialActive() && 
			(BuildFlags.debugMode || !fbReaderInstalled && 
			feature.getBoolean("fb_reader_show_menu_item") && BuildInfo.store != AppConfig.Store.HUAWEI) &&
			!AppLog.fileLogging &&
			!AppLog.profiling) {
			String title = feature.getString("fb_reader_menu_item_text");
			
			if (BuildFlags.debugMode) {
			}

			// Promo row is preceded by its own separator so it reads as a distinct block.
			MenuItem sep = MenuItem.createSeparator();
			menuItems.add(sep);
			MenuItem readFbMenuItem = new MenuItem(18, TYPE_FB_READER_ITEM, R.drawable.ic_fb_reader, title);
			menuItems.add(readFbMenuItem);
		}
		String overflowNotificationTitle = feature.getString("overflow_notification_text");
		// Added whenever the remote text differs from the empty string.
		if (!"".equals(overflowNotificationTitle)) {
			MenuItem item = new MenuItem(16, R.drawable.ic_yowindow_24, LocaleManager.translate(overflowNotificationTitle));
			menuItems.add(item);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Each header button closes the menu first, then starts its action.
		switch(view.getId()) {
			case R.id.refresh:
				dismissMenu();
				updateWeather();
				break;
			case R.id.alarm:
				dismissMenu();
				AlarmListActivity.start(getMainActivity());
				break;
			case R.id.surprise:
				dismissMenu();
				showSurpriseMenu();
				break;
		}
	}

	private void share() {
		Bundle bundle = new Bundle();
		bundle.putString("name", "menu_share");
		Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, bundle);
		// The share action logs its event and asks the host to refresh the weather.
		host.refreshWeather();
	}
	
	private void updateWeather() {
		Bundle bundle = new Bundle();
		bundle.putString("name", "menu_update_weather");
		Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, bundle);
		// Reload goes through the view controller rather than the host fragment.
		host.getAppViewController().reloadWeather();
	}
	
	private void dismissMenu() {
		// Repeat calls do nothing once the field is null, which lets the popup's dismiss hook call
		// back into this method.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			host.updateSystemUi();
		}
	}
	
	private void updateCloudState() {
		// Guards against calls before attach, after release, or after the queue is disposed.
		if (taskQueue == null || taskQueue.isDisposed()) {
			return;
		}
		String value = host.getAppViewController().getView().mainView.yoStage
				.getStageModel().momentModel.weather.sky.clouds.getValue();

		// Three sky values count as cloudy; any other value, including null, clears the flag.
		boolean isCloudy = ObjectUtils.equal(value, "partlyCloudy") || 
				ObjectUtils.equal(value, "fair") ||
				ObjectUtils.equal(value, "mostlyCloudy");

		// The flag is handed to the main thread, where the surprise menu reads it.
		Engine.getInstance().mainThreadController.callSoon(() -> {
			cloudy = isCloudy;
			return null;
		});
	}

	private MainActivity getMainActivity() {
	    return host.getMainActivity();
    }

	/**
	 * List adapter over menuItems; the list is replaced on each showMenu, but this adapter reads
	 * the field on each call, so it follows the current build.
	 */
	private class MenuAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MenuAdapter() {
			this.inflater = (LayoutInflater)getMainActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position).id;
		}

		@Override 
		public int getItemViewType(int position) {
			return menuItems.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every TYPE_ constant, because ListView sizes its recycling pools from
			// this count and rejects types outside it.
			return 4;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem item = menuItems.get(position);
			View view = convertView;
			// Recycled views already match the row's layout because ListView only offers
			// convertViews of the same view type.
			if (view == null) {
				view = createView(parent, item.type);
			}
			
			if (item.type != TYPE_SEPARATOR) {
				TextView textView = (TextView)view.findViewById(R.id.title);
				TextView subtitleView = (TextView)view.findViewById(R.id.summary);
				ImageView icon = (ImageView)view.findViewById(R.id.icon);

				textView.setText(item.title);

				// Only layouts that contain a summary view show the subtitle; plain rows lack one.
				if (subtitleView != null) {
					subtitleView.setText(item.subtitle);	
				}
				
				if (item.type == TYPE_FB_READER_ITEM) {
					TextView adMarkView = (TextView)view.findViewById(R.id.ad_mark);
					if (adMarkView != null) {
						String s = LocaleManager.translate("Advertising");
						// With no translation available the short English mark Ad is shown.
						if ("Advertising".equals(s)) s = "Ad";
						adMarkView.setText(s);
					}
				}
				
				if (item.iconRes != -1) {
					// Only ordinary rows get tinted icons; sale, reader and the Test row with id
					// 101 keep the resource's own colours.
					boolean vector = item.type == TYPE_ITEM && item.id != 101;
					if (vector) {
						Drawable vectorDrawable = DrawableUtils.getTintedDrawable(getMainActivity(), item.iconRes, R.color.default_icon_color);
						icon.setImageDrawable(vectorDrawable);
					}
					else {
						icon.setImageResource(item.iconRes);
					}

					
				}
				else {
					// Recycled rows without an icon must clear the previous one, otherwise a stale
					// icon would remain.
					icon.setImageDrawable(null);
				}
			}

			return view;
		}

		private View createView(ViewGroup parent, int type) {
			View view = null;
			switch (type) {
			case TYPE_FB_READER_ITEM:
				view = inflater.inflate(R.layout.fb_reader_menu_list_item, parent, false);
				break;
			case TYPE_SEPARATOR:
				view = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
				break;
			case TYPE_SALE_ITEM:
				view = inflater.inflate(R.layout.discount_sale_menu_list_item, parent, false);
				break;
			default:
				view = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
			}
			return view;
		}
	}

	/**
	 * Measures every adapter row with unconstrained specs inside a throwaway FrameLayout and
	 * returns the widest measured width, or 0 for an empty adapter.
	 */
	public static int measureMaxWidth(Context context, Adapter adapter) {
		final FrameLayout view = new FrameLayout(context);
		int maxWidth = 0;
		View itemView = null;
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Previous row's view is passed back as convertView, so one view is rebound and
			// measured for each position.
			itemView = adapter.getView(i, itemView, view);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			final int itemWidth = itemView.getMeasuredWidth();
			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}

	private void showSurpriseMenu() {
		ArrayList<PresetItem> items = new ArrayList<>(Arrays.asList(
			new PresetItem("⚽ " + LocaleManager.translate("Football"), "football"),
			new PresetItem("🎈 " + LocaleManager.translate("Fiesta"), "fiesta")
		));
		
		// Cloud surprise is listed first, and only when the last cloud update reported a cloudy
		// sky.
		if (cloudy) {
			items.add(0, new PresetItem("☁ " + LocaleManager.translate("Amelie"), "amelie"));
		}

		// First call builds the dialog and its click handler; later calls only refill the existing
		// adapter with the fresh list.
		if (surpriseDialog == null) {
			final Context context = getMainActivity();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			final View view = inflater.inflate(R.layout.surprise_list_layout, null);
			TextView textView = (TextView)view.findViewById(R.id.textView);
			
			textView.setText(LocaleManager.translate("Surprises"));

			final ListView listView = (ListView)view.findViewById(R.id.list);
			presetAdapter = new PresetAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, items);

			listView.setAdapter(presetAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Controller is captured once, when the dialog is first built.
				private final AppController appController = host.getAppViewController();
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PresetItem item = (PresetItem)listView.getAdapter().getItem(position);
					String name = item.value;
					if (name != null) {
						Bundle bundle = new Bundle();
						bundle.putString("name", "menu_surprise");
						Engine.getInstance().firebaseAnalytics.logEvent(ActionConstants.actionKey, bundle);
					}

					// Each surprise is queued on the GL thread, and the dialog is dismissed right
					// away without waiting for it to run.
					if (name.equals("amelie")) playAmelie(); 
					else if (name.equals("football")) playFootball(); 
					else if (name.equals("fiesta")) playFiesta();

					surpriseDialog.dismiss();
				}

				private void playAmelie() {
					taskQueue.callSoon(() -> {
						if (!taskQueue.isDisposed()) {
							appController.getView().mainView.yoStage.getLandscape().specialEvent("amelie");
						}
						return null;
					});
					
				}

				private void playFootball() {
					taskQueue.callSoon(() -> {
						if (!taskQueue.isDisposed()) {
							AppViewController appViewController = appController.getController();
							// A new football game is attached only when no game is already
							// running.
							if (appViewController.getGame() == null) {
								appViewController.attachGame(new FootballScreen(appController));
							}
						}
						return null;
					});
				}

				private void playFiesta() {
					taskQueue.callSoon(() -> {
						appController.getView().mainView.yoStage.getLandscape().specialEvent("fiesta");
						return null;
					});
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setView(view);
			surpriseDialog = builder.create();
		} else {
			presetAdapter.clear();
			presetAdapter.addAll(items);
			presetAdapter.notifyDataSetChanged();
		}
		surpriseDialog.show();
	}

	private void showDebugMenu() {
		// Dialog and its item list are built once, so build flags are read only on first use.
		if (debugDialog == null) {
			final Context context = getMainActivity();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.simple_list_layout, null);
			ArrayList<PresetItem> items = new ArrayList<>(Arrays.asList(
				new PresetItem("Dump Sprite Tree", "dumpSpriteTree"),
				new PresetItem("Dump memory", "dumpMemory"),
				new PresetItem("Dump Options", "dumpOptions"),
				new PresetItem("Call garbage collector", "gc"),
				new PresetItem("Clean landscape cache", "cleanLandscapeCache"),
				new PresetItem("New landscapes guide", "newLandscapesGuide"),
				new PresetItem("Check showcase updates", "checkShowcaseUpdates"),
				new PresetItem("Test 2", "test2")
			));
			
			// Server item is placed first, and only in profiling builds.
			if (BuildFlags.profilingEnabled) items.add(0, new PresetItem("Server", "server"));

			if (BuildFlags.loggingEnabled) {
				items.add(new PresetItem("Umbrella reminder", "umbrellaReminder"));
				items.add(new PresetItem("TimeSwipeTutorial", "timeSwipeTutorial"));
			}

			final ListView listView = (ListView)view.findViewById(R.id.list);
			listView.setAdapter(new PresetAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item,
					items.toArray(new PresetItem[0])));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PresetItem item = (PresetItem) listView.getAdapter()
							.getItem(position);
					String name = item.value;
					// Server and tutorial items are matched with independent ifs before the
					// else-if chain below.
					if (name.equals("server")) {
						showServerDialog();
						debugDialog.dismiss();
					}
					
					if (name.equals("timeSwipeTutorial")) {
						// Tutorial start and the dismissal both run later on the GL queue.
						taskQueue.callSoon(()-> {
							host.getAppViewController().getController().getTutorial().start2();
							debugDialog.dismiss();
							return null;
						});
					}
					
					// Dump and gc items leave the dialog open so several can be run in a row.
					if (name.equals("dumpSpriteTree")) dumpSpriteTree(); 
					else if (name.equals("dumpMemory")) dumpMemory(); 
					else if (name.equals("dumpOptions")) dumpOptions(); 
					else if (name.equals("gc")) Runtime.getRuntime().gc();
					else if (name.equals("cleanLandscapeCache")) {
						cleanLandscapeCache2();
						debugDialog.dismiss();
					}
					else if (name.equals("umbrellaReminder")) {
						resetUmbrellaReminder();
						debugDialog.dismiss();
					}
					else if (name.equals("newLandscapesGuide")) {
						debugDialog.dismiss();
						host.getOverlayController().showUpdateGuide();
					}
					else if (name.equals("checkShowcaseUpdates")) {
						// Showcase version check is scheduled with a one-second delay.
						CheckShowcaseVersionWorker.enqueueWithDelay(1000L, Host.getInstance().getContext());
						debugDialog.dismiss();
					}
					else if (name.equals("test2")) {
						host.getOverlayController().startFlexibleUpdateTest();	
						debugDialog.dismiss();
					}
				}

				private void dumpSpriteTree() {
					taskQueue.callSoon(() -> {
						String dump = DisplayDumper.dump(host.getAppViewController().getView().getStage());
						AppLog.log(dump);
						return null;
					});
				}

				private void dumpMemory() {
					// Collection runs first so the logged memory figures reflect freed objects.
					System.gc();
					AppLog.log(AppLog.memoryInfo());
				}

				private void dumpOptions() {
					taskQueue.callSoon(() -> {
						// Options are read and logged on the GL queue.
						Options options = Options.getRead();
						String s = options.toString();
						AppLog.log(s);
						return null;
					});
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view);
			debugDialog = builder.create();
		}
		debugDialog.show();
	}

	/**
	 * Deletes the landscape directory and both appdata directories, under the files dir and the
	 * storage dir, but logs only the first deletion's result.
	 */
	private void cleanLandscapeCache2() {
		Context context = Engine.getInstance().getContext();
		File dir = LandscapeServer.resolveFile("landscape");
		boolean result = StreamUtils.deleteDirectory(dir);
		AppLog.log("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result);
		
		StreamUtils.deleteDirectory(new File(context.getFilesDir(), "appdata"));
		StreamUtils.deleteDirectory(new File(DeviceInfo.getStorageDir(context), "appdata"));

		Toast.makeText(getMainActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show();
	}
	
	private void resetUmbrellaReminder() {
		// Debug: a forced rain check re-arms the umbrella reminder for the selected location.
		Host.getInstance().getNotificationHelper().forceRainCheck();
	}
	
	private void showServerDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getMainActivity());

		alert.setTitle("Server URL");

		// Set an EditText view to get user input 
		final EditText input = new EditText(getMainActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Field starts with the saved override, or with the server's current URL when no override
		// exists.
		String url = HostDebugOptions.getServerUrl();
		if (url == null) url = YoServer.geti().getServerUrl();
		
		input.setText(url);
		int length = url.length();
		
		int index = url.indexOf(".skyapp.example");
		// E.g. a URL of length 30 whose suffix starts at index 9 puts the cursor at 9; without the
		// suffix it goes to 30, the end.
		input.setSelection(index != -1 ? index : length); // put cursor before the domain suffix
		alert.setView(input);
		alert.setPositiveButton("OK", (dialogInterface, whichButton) -> {
			String value = input.getText().toString();
			saveServerUrl(value);
		});

		alert.setNegativeButton(LocaleManager.translate("Cancel"), (dialogInterface, whichButton) -> dialogInterface.cancel());
		AlertDialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(4 /*WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE*/);
		dialog.show();
		
		// Keyboard is shown or hidden in a post so the call runs after the focus change is
		// applied; this listener is set before requestFocus below so that first focus also shows
		// it.
		input.setOnFocusChangeListener((view, hasFocus) -> {
			view.post(() -> {
				InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
				    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				} else {
				    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			});
		});
		input.requestFocus();
	}

	private void saveServerUrl(String url) {
		// Empty input removes the stored override, and the server then falls back to the fixed
		// default URL below.
		if ("".equals(url)) url = null;
		HostDebugOptions.setServerUrl(url);
		
		if (url == null) url = "http://android1.skyapp.example";
		
		YoServer.geti().setServerUrl(url);	
	}
}
