/*
 * Offers a share menu and carries out the chosen share: a screenshot of the weather view or the
 * current picture landscape as a file. A screenshot share sets the sharing flag, shows a
 * cancelable wait dialog and defers the capture to the app view's thread controller, which renders
 * one frame in the chosen layout and reads its pixels. The capture then posts back to the main
 * thread to save a JPEG in the cache dir and open a chooser. Landscape sharing either passes an
 * existing URI, turns a local file into a share URI, or zips a downloaded landscape folder on a
 * worker task. The sharing and cancelled flags and the dialog are shared across these steps, and
 * results from the host's intent launcher end the busy state and hide the dialog.
 */
package yo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.display.Stage;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.task2.ThreadTask;
import rs.lib.texture.SceneRenderer;
import rs.lib.time.DateRange;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;

import app.ActivityResultController;
import yo.app.hud.LandscapeHud;
import yo.app.view.ViewHolder;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;
import yo.lib.utils.IoUtils;
import yo.skyeraser.utils.StreamUtils;
import yo.host.startup.AppConfig;

public class ShareController {
    /**
     * shareText and shareSubject are filled before a capture and read by startShareIntent after
     * it.
     */
    private MainFragment host;
    private String shareText;
    private String shareSubject;
    private AlertDialog progressDialog;
	/**
	 * True from shareScreenshotWithText until dismissWaitDialog; while set, share() ignores new
	 * requests.
	 */
	private boolean sharing;
    /**
     * Reset at the start of each screenshot share and set by the wait dialog's cancel; capture and
     * save steps check it between stages.
     */
    private boolean cancelled;

    /**
     * Cancelling only records the flag; work already scheduled keeps running and checks it.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
			cancelled = true;
        }
    };

    // 1 - full screenshot, 2 - square screenshot
	private int screenshotMode = 1;

	public ShareController(MainFragment host) {
        this.host = host;
    }

	public void release() {
	}

	/**
	 * Shows the menu unless a share is still in progress.
	 */
	public void share() {
		Engine.getInstance().mainThreadController.flush();
		if (sharing) {
			AppLog.log("Share requested while sharing, skipped");
			return;
		}
		showShareMenu();
	}

	private void showShareMenu() {
		// keys and labels are parallel lists, and the dialog index maps back through keys; a
		// portrait phone with a picture landscape gives keys square, screenshot, file in that
		// order.
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("screenshot");
		ArrayList<String> labels = new ArrayList<String>(Arrays.asList(LocaleManager.translate("Screenshot")));

		int orientation = this.host.getResources().getConfiguration().orientation;
		if (DisplayConfig.isPhone & orientation == Configuration.ORIENTATION_PORTRAIT) {
			keys.add(0, "square");
			labels.add(0, LocaleManager.translate("Square"));
		}

		LandscapeInfo landscapeInfo = host.getAppViewController().getView().currentView.stage.getLandscape().info;
		if (ObjectUtils.equal(landscapeInfo.getManifest().getType(), "picture")) {
			keys.add("file");
			labels.add(LocaleManager.translate("Landscape file"));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
		builder.setTitle(LocaleManager.translate("Share"));
		CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
		builder.setItems(items, (dialog, which) -> {
			String key = keys.get(which);
			if ("file".equals(key)) {
				shareLandscapeFile();
			} else if ("square".equals(key)) {
				// Orientation is checked again at click time, so a device rotated since the menu
				// opened falls back to the full screenshot.
				screenshotMode = 1;
				int orientation1 = host.getResources().getConfiguration().orientation;
				if (DisplayConfig.isPhone & orientation1 == Configuration.ORIENTATION_PORTRAIT) {
					screenshotMode = 2;
				}
				shareScreenshot();
			} else if ("screenshot".equals(key)) {
				screenshotMode = 1;
				shareScreenshot();
			}
		});
		builder.show();
	}

	private void shareScreenshot() {
		this.shareScreenshotWithText(this.buildShareText());
	}

	/**
	 * shareSubject is not set here; startShareIntent uses whatever buildShareText last stored. The
	 * capture runs later on the app view's thread controller, after the wait dialog is shown.
	 */
	public void shareScreenshotWithText(String text) {
		this.shareText = text;
		sharing = true;
		cancelled = false;
		this.showWaitDialog();
		host.getAppViewController().getThreadController().callSoon(() -> {
			this.captureAndShare();
			return null;
		});
	}

	/**
	 * The worker zips every file directly inside the landscape's local folder into "<manifest
	 * name>.yla" in the external cache, replacing any earlier archive. Every early return leaves
	 * the result null, so the finish handler then only dismisses the wait dialog.
	 */
	private void shareDownloadableLandscape(final LandscapeInfo info) {
		AppLog.log("shareDownloadableLandscape: sharing " + info.getId());
		ThreadTask task = new ThreadTask<File>() {
			@Override
			protected void doRun() {
				Context activity = host.getActivity();
				String shortId = PhotoLandscape.parseShortId(info.getId());
				File landscapeDir = DeviceInfo.getOrCreateDir(activity, "landscape/" + shortId);
				File cacheDir = activity.getExternalCacheDir();
				if (cacheDir == null) {
					AppLog.log("shareDownloadableLandscape: can't get cache dir");
					return;
				}
				String name = info.getManifest().getName() + ".yla";
				File yla = new File(cacheDir, name);
				if (yla.exists()) yla.delete();
				File[] fileList = landscapeDir.listFiles();
				if (fileList == null || fileList.length == 0) {
					AppLog.log("shareDownloadableLandscape: can't get landscape file list");
					return;
				}
				ZipOutputStream outputStream = null;
				FileInputStream input = null;
				try {
					outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(yla)));
					// Entries are flat, named by file name only; each input is closed and nulled
					// before the next file opens, so the finally block never closes it twice.
					for (File file : fileList) {
						input = new FileInputStream(file);
						ZipEntry entry = new ZipEntry((file.getName()));
						outputStream.putNextEntry(entry);
						StreamUtils.copy(input, outputStream);
						IoUtils.closeSilently(input);
						input = null;
						outputStream.closeEntry();

					}
					outputStream.flush();
				} catch (IOException e) {
					AppLog.log("shareDownloadableLandscape: problem creating yla");
					return;
				} finally {
					IoUtils.closeSilently(input);
					IoUtils.closeSilently(outputStream);
				}
				AppLog.log("shareDownloadableLandscape: yla created");
				setResult(yla);
			}
		};
		// On finish the dialog is dismissed first, then a null file or a null share URI ends the
		// flow without a share.
		task.getOnFinishSignal().add(event -> {
			File file = (File)task.getResult();
			boolean success = file != null;
			this.dismissWaitDialog(false);
			if (success) {
				String title = info.getManifest().getName();
				// Names starting with "landscape_" are left out of the subject, giving "<app> |
				// Landscape" instead of "<app> | Landscape | <name>".
				if (title != null && title.startsWith("landscape_")) title = null;
				String subject = LocaleManager.translate("YoWindow Weather") + " | " + LocaleManager.translate("Landscape");
				if (title != null) subject += " | " + title;
				Uri shareUri = this.toShareUri(file);
				if (shareUri != null) {
					this.shareByUri(subject, shareUri);
				}
			}
		});

		task.start();
	}

    private void shareLandscapeFile() {
        ObjectUtils.assertMainThread();
		ViewHolder view = host.getAppViewController().getView();
		LandscapeInfo landscapeInfo = view.currentView.stage.getLandscape().info;
		if (ObjectUtils.equal(landscapeInfo.getManifest().getType(), "picture")) {
			if (landscapeInfo.getId().startsWith("http")) {
				this.showWaitDialog();
				shareDownloadableLandscape(landscapeInfo);
			} else {
				Uri uri;
				if (landscapeInfo.getId().startsWith("file://")) {
					String fullPath = landscapeInfo.getLocalPath();
					uri = this.toShareUri(new File(fullPath));
					if (uri == null) {
						return;
					}
				} else {
					uri = Uri.parse(landscapeInfo.getId());
				}
				String title = landscapeInfo.getManifest().getName();
				if (title != null && title.startsWith("landscape_")) title = null;
				String subject = LocaleManager.translate("YoWindow Weather") + " | " + LocaleManager.translate("Landscape");
				if (title != null) subject += " | " + title;
				shareByUri(subject, uri);
			}
		}
    }

    /**
     * Sends the landscape under a custom MIME type with plain and HTML bodies that link to the app
     * download. When the launcher reports a result whose first extra is true, the host's busy
     * state ends; the progress dialog is hidden on every result.
     */
    private void shareByUri(String subject, Uri uri) {
        AppLog.log("shareLandscapeByUri: " + uri);

        ObjectUtils.assertMainThread();

        String text = LocaleManager.translate("YoWindow Weather app required to open the landscape.")
                + "\n"
                + LocaleManager.translate("Download YoWindow Weather")
                + " https://app.example/download\n";

        String html = LocaleManager.translate("YoWindow Weather app required to open the landscape.")
                + "\n<br/><a href=\"https://app.example/download\">Download YoWindow Weather</a>\n<br/>";

        String addTitle = LocaleManager.translate("Share");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        intent.setType("application/yowindow");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityResultController launcher = this.host.getIntentLauncher();
        launcher.onResult.add(e -> {
            if ((boolean) e.extras[0]) {
                this.host.endBusy();
            }
            this.hideProgressDialog();
        });
        intent = Intent.createChooser(intent, addTitle);
        launcher.startForResult(host, intent);
    }

    /**
     * Below API 24 a plain file URI is used; from API 24 a content URI from the app's FileProvider
     * authority. If the file lies outside the provider's configured paths, getUriForFile throws
     * IllegalArgumentException, which is reported and turned into a null result that callers must
     * check.
     */
    private Uri toShareUri(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
			try {
				uri = FileProvider.getUriForFile(this.host.getContext(), "yo.app.fileprovider", file);
			} catch (IllegalArgumentException e) {
				Toast.makeText(host.getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
				String exception = String.format("file=%s,exists=%b,isFile=%b", file.getAbsolutePath(), file.exists(), file.isFile());
				AppLog.logAnalyticsAssert("Unable to share landscape", exception);
				uri = null;
			}
        }
        return uri;
    }

    /**
     * Built on the main activity and cancelable, so back or an outside tap sets the cancelled flag
     * through the listener.
     */
    private void showWaitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getMainActivity());

        builder.setMessage(LocaleManager.translate("Please wait..."))
                .setCancelable(true)
                .setTitle("YoWindow");
        builder.setOnCancelListener(cancelListener);
        this.progressDialog = builder.create();
        this.progressDialog.show();
    }

	/**
	 * Clears the sharing flag along with the dialog, so share() accepts requests again.
	 */
	private void dismissWaitDialog(boolean cancelled) {
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
		sharing = false;
	}

	/**
	 * Runs on the thread controller the capture was scheduled on; everything after the pixel read
	 * is posted to the main thread because it touches files, the activity and the dialog.
	 */
	private void captureAndShare() {

        final Bitmap bmp = this.captureBitmap();

        Engine.getInstance().mainThreadController.callSoon(() -> {
            // The cancel check comes first, so a null bitmap from a cancelled capture is never
            // saved or recycled.
            if (cancelled) {
                dismissWaitDialog(cancelled);
                return null;
            }
            Context activity = host.getActivity();
            File cacheDir = activity.getExternalCacheDir();
            // Falls back to the internal cache when external storage is unavailable.
            if (cacheDir == null) cacheDir = activity.getCacheDir();
            if (cacheDir == null) {
                dismissWaitDialog(true);
            } else {
                // A fixed name means each screenshot overwrites the previous one in the cache.
                File file = new File(cacheDir, "/yowindow_screenshot.jpg");
                if (file.exists()) {
                    file.delete();
                }

                try {
                    saveBitmap(bmp, Bitmap.CompressFormat.JPEG, 100, file.getAbsolutePath());
                } catch (Exception e) {
                    AppLog.logSevere("file save error...\n" + e);
                }

                // The pixels are freed once compressed; the bitmap must not be used after this.
                bmp.recycle();

                File imageFile = new File(file.getAbsolutePath());
                Uri uri;
                // Same URI rules as toShareUri, but a failure here also dismisses the wait dialog
                // before returning.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(imageFile);
                } else {
					try {
						uri = FileProvider.getUriForFile(this.host.getContext(), "yo.app.fileprovider", imageFile);
					} catch (IllegalArgumentException e) {
						Toast.makeText(host.getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
						String exception = String.format("file=%s,exists=%b,isFile=%b", imageFile.getAbsolutePath(), imageFile.exists(), imageFile.isFile());
						AppLog.logAnalyticsAssert("Unable to share screenshot", exception);
						dismissWaitDialog(true);
						return null;
					}
                }
                this.startShareIntent(uri);
                dismissWaitDialog(cancelled);
            }
            return null;
        });
	}

	/**
	 * beginBusy is paired with endBusy in the result listener, which runs it only when the first
	 * result extra is true.
	 */
	private void startShareIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_SUBJECT, this.shareSubject);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		List<Parcelable> interceptors = new ArrayList<>();

		Intent wrapper = Intent.createChooser(intent, LocaleManager.translate("Share"));
		wrapper.putExtra(Intent.EXTRA_INITIAL_INTENTS, interceptors.toArray(new Parcelable[] {}));

		host.beginBusy();
		ActivityResultController launcher = this.host.getIntentLauncher();
		launcher.onResult.add(e -> {
			if ((boolean) e.extras[0]) host.endBusy();
			this.hideProgressDialog();
		});
		launcher.startForResult(host, wrapper);
	}
	
    /**
     * Hides the dialog and drops the reference but leaves the sharing flag unchanged.
     */
    public void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.hide();
            this.progressDialog = null;
        }
    }

    /**
     * Also stores shareSubject as a side effect. A live moment keeps the plain title; today and
     * tomorrow get forecast wording. Another day inside the forecast range reads like "Weather
     * forecast for <weekday> (<month> <day>) in <title>", and outside it "<title>, <month> <day>".
     * A weather line and a tag line with the short link follow.
     */
    private String buildShareText() {
        MomentModel momentModel = this.host.getLocationModel().getMoment();
        Moment moment = momentModel.moment;
        Location location = momentModel.location;
        LocationInfo info = location.getInfo();
        String title = info.formatTitle();
        this.shareSubject = LocaleManager.translate("YoWindow Weather") + ": " + title;
        if (!moment.isLive()) {
            if (moment.isToday()) {
                title = LocaleManager.format("Today in {0} (forecast)", title);
            } else if (moment.isTomorrow()) {
                title = LocaleManager.format("Tomorrow in {0} (forecast)", title);
            } else {
                long localTime = moment.getCurrentLocalTime();
                long time = moment.getTime();
                // TimeUtils.getMonth is used directly as a list index here, so it is zero-based.
                String monthName = DateNames.getLongMonthNames().get(TimeUtils.getMonth(localTime));
                String date = monthName + " " + TimeUtils.getDayOfMonth(localTime);
                DateRange dayRange = location.weather.forecast.getGmtRange();
                boolean isSpecific = dayRange != null && dayRange.contains(time);
                if (isSpecific) {
                    // getDayOfWeek is shifted down by one to index the zero-based day-name list.
                    String dayName = DateNames.getLongDayNames().get(TimeUtils.getDayOfWeek(localTime) - 1);
                    String day = dayName + " (" + date + ")";
                    title = LocaleManager.format("Weather forecast for {0} in {1}", day, title);
                } else {
                    title += ", " + date;
                }
            }
        }
        MomentWeather weather = momentModel.weather;
        // The weather line is added only when weather data is present; each part appears only when
        // that value is provided.
        if (weather.have) {
            String weatherText = "";
            YoNumber temperature = weather.temperature;
            if (temperature.isProvided()) {
                weatherText += UnitFormatter.getInstance().formatValue("temperature", temperature.getValue(), true);
            }
            YoString condition = weather.sky.description;
            if (condition.isProvided()) {
                weatherText += ", " + LocaleManager.translate(condition.getValue());
            }
            title += "\n" + weatherText;
        }

        title += ", #" + LocaleManager.translate("YoWindow Weather") + " " + AppConfig.getShortLink() + " #Android";
        return title;
    }

	/**
	 * Switches the view to the screenshot layout, renders one frame, then restores layout 0 before
	 * reading pixels from the origin. Square mode reads a width-by-width area, so a 1080x1920
	 * container yields 1080x1080. A cancel seen after rendering or after reading returns null.
	 */
	private Bitmap captureBitmap() {
		ViewHolder view = host.getAppViewController().getView();
		LandscapeHud currentView = view.currentView;
		SceneRenderer stage = view.getRenderer();
		currentView.setLayoutState(this.screenshotMode);
        currentView.apply();
        stage.onDrawFrame(null);
		currentView.setLayoutState(0);
        if (cancelled) return null;

        Stage containerStage = view.getContainer();
        int w = (int) containerStage.getWidth();
        int h = (int) containerStage.getHeight();
		Bitmap bmp = BitmapUtil.readPixelsToBitmap(0, 0, w, this.screenshotMode == 2 ? w : h);
        if (cancelled) return null;

		// Marks the bitmap opaque, since the JPEG it is saved to has no alpha channel.
		bmp.setHasAlpha(false);
		return bmp;
	}

	/**
	 * Compresses straight into the file at the given path; the caller passes JPEG at quality 100.
	 */
	protected void saveBitmap(Bitmap bmp, Bitmap.CompressFormat format, int quality, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		bmp.compress(format, quality, fos);
		fos.flush();
		fos.close();
    }

    private MainActivity getMainActivity() {
        return this.host.getMainActivity();
    }

}
