/*
 * Shows a screen offering home-screen widgets, with a looping demo video and a button. The button
 * either sends the user to the home screen or, where the launcher supports pinning (Android O and
 * later), asks to pin a widget. onInitialize builds the views and registers the activity as the
 * surface callback. Once the surface exists, surfaceCreated runs playVideo on a background thread,
 * which prepares a MediaPlayer from an asset, sizes the SurfaceView to the video's aspect ratio
 * and then starts looping playback on the UI thread. onStop releases the player.
 */
package yo.wallpaper.view;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.ui.widget.PinHelper;
import yo.lib.android.BaseActivity;

public class WidgetsOfferActivity extends BaseActivity implements SurfaceHolder.Callback {

	private SurfaceView videoView;
	private MediaPlayer mediaPlayer;
	private PinHelper pinHelper;

	public WidgetsOfferActivity() {
		// The base activity is handed the host's UI runner.
		super(Host.getInstance().uiRunner);
	}

	@Override
	protected void onInitialize(Bundle bundle) {
		setContentView(R.layout.widgets_offer_layout);
		TextView text = (TextView) findViewById(R.id.add_widgets);
		text.setText(LocaleManager.translate("Add YoWindow widgets - watch the weather forecast with comfort"));
		Button button = (Button) findViewById(R.id.widgets_offer_ok_button);
		// The click listener and the pin branch below both need this button, so initialization
		// stops here if the layout lacks it.
		if (button == null) {
			AppLog.assertFailed("button missing");
			return;
		}
		button.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		});

		boolean wallpaperPinSupported = false;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// isRequestPinAppWidgetSupported exists only from API 26, so on older devices the flag
		// stays false and the plain button is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			wallpaperPinSupported = appWidgetManager.isRequestPinAppWidgetSupported();
		}

		if (wallpaperPinSupported) {
			button.setVisibility(View.GONE);
			final Button createWidgetButton = (Button) findViewById(R.id.create_widget_button);
			createWidgetButton.setVisibility(View.VISIBLE);
			createWidgetButton.setText(LocaleManager.translate("Add widget to Home Screen"));
			// The lambda reads pinHelper at click time; the field is assigned further down in this
			// method, before any click can arrive.
			createWidgetButton.setOnClickListener(v -> pinHelper.requestPin());
		}


		videoView = (SurfaceView) findViewById(R.id.widgets_offer_video_view);
		videoView.getHolder().addCallback(this);

		pinHelper = new PinHelper(this);
	}

	@Override
	protected void onStop() {
		if (mediaPlayer != null) {
			// Errors while releasing are swallowed, so super.onStop always runs.
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.release();
				}
			} catch (Exception e) {

			}
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs on a worker thread, because prepare() blocks until the asset is parsed. The panel sizes
	 * are read here, after the surface exists and layout has given them real values.
	 */
	private void playVideo() {
		ViewGroup videoPanel = (ViewGroup) findViewById(R.id.video_panel);
		int videoPanelWidth = videoPanel.getWidth();
		int videoPanelHeight = videoPanel.getHeight();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(videoView.getHolder());

		try {
			AssetFileDescriptor fd = getAssets().openFd("wallpaper_wigets_short.mp4");
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			mediaPlayer.prepare();
		} catch (IOException e) {
			AppLog.assertFailed(ObjectUtils.stackTraceToString(e));
			// On failure the player is dropped and neither the layout nor playback is touched.
			mediaPlayer = null;
			return;
		}
		final int videoWidth = mediaPlayer.getVideoWidth();
		final int videoHeight = mediaPlayer.getVideoHeight();
		final ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
		View rootView = findViewById(R.id.root_view);
		// In landscape the video fills the panel height and its width follows the aspect ratio.
		// For example, a 1280x720 video in a 600 px high panel gets 1280*600/720 = 1066 px of
		// width.
		boolean landscape = rootView.getWidth() >= rootView.getHeight();
		if (landscape) {
			layoutParams.height = videoPanelHeight;
			layoutParams.width = (int)(videoWidth * ((float) videoPanelHeight / videoHeight));
		}
		else {
			layoutParams.width = videoPanelWidth;
			// In portrait the width fills the panel. For example, a 720 px wide panel and a
			// 1280x720 video give a height of 720*720/1280 = 405 px.
			layoutParams.height = (int)(videoHeight * ((float)videoPanelWidth / videoWidth));
		}

		// View changes are only allowed on the UI thread, so the computed params and the start of
		// playback are posted there.
		runOnUiThread(() -> {
			videoView.setLayoutParams(layoutParams);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		new Thread(this::playVideo).start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
}
