/*
 * Shows the choice of erasing the photo's sky, with a looping tutorial video fitted over a before
 * image. The video player is built once the TextureView's surface is available; once prepared it
 * is sized to the image's on-screen bounds, resized on every layout change of that image, and
 * reset and released in onStop. The stopped flag guards each asynchronous player step against
 * running after onStop. Three exits leave the screen: the Erase button or forward menu item goes
 * to step 8, autodetect builds a sky mask on an IO task and opens a preview without saving, and
 * Skip fills in the manifest's name and horizon, turns the sky off and opens the default preview.
 */
package yo.skyeraser.ui.actions;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.imaging.BitmapProcessor;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.database.IOExecutorTask;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.ui.transition.FragmentNavigator;

public class EraseChoiceFragment extends BaseEditFragment {
    private ImageView imageBefore;
    private TextureView surfaceView;
    /**
     * A new player is created each time the surface becomes available; it is set to null when the
     * tutorial asset can't be opened, which onStop checks before touching it.
     */
    private MediaPlayer player;
    /**
     * Cleared when a surface becomes available and set by onStop; checked before setDataSource,
     * prepareAsync, the prepared callback and the posted start, so callbacks arriving after onStop
     * leave the player alone.
     */
    private boolean stopped;

    public EraseChoiceFragment() {
        super("EraseChoiceFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);
        // The analytics event is logged only in discovery mode.
        if (getSkyEraserActivity().discoveryMode) {
            Engine.getInstance().firebaseAnalytics.logEvent("dse_erase_choice", new Bundle());
        }
        imageBefore = (ImageView) result.findViewById(R.id.image_before);
        surfaceView = (TextureView) result.findViewById(R.id.surface_view);
        // Playback can only begin here, because the player renders into a Surface built from this
        // view's SurfaceTexture.
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                stopped = false;
                startPreviewVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        Button next = (Button) result.findViewById(R.id.next);
        next.setText(LocaleManager.translate("Erase the sky"));
        next.setOnClickListener(v -> goNext());
        Button autodetect = (Button) result.findViewById(R.id.autodetect);
        autodetect.setOnClickListener(view -> loadPhotoDataDelayed());
        // Autodetect is hidden, not just disabled, when BitmapProcessor reports it is unsupported.
        autodetect.setVisibility(BitmapProcessor.companion.isSupported() ? View.VISIBLE : View.GONE);
        TextView skip = (TextView) result.findViewById(R.id.link);
        String text = LocaleManager.translate("Skip");
        SpannableString content = new SpannableString(text);
        // The underline spans the whole translated text, from 0 to its length, whatever language
        // it is in.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        skip.setText(content);
        skip.setOnClickListener(v -> skip());
        TextView prompt = (TextView) result.findViewById(R.id.label_prompt);
        prompt.setText(LocaleManager.translate("Do you want the sky to reflect the weather?") + " " + LocaleManager.translate("Erase the sky - we will replace it with YoWindow Sky"));

        // Without this, onCreateOptionsMenu would not be called and the forward item would not
        // appear.
        setHasOptionsMenu(true);

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The forward menu item has the same effect as the Erase button.
        if (menuItem.getItemId() == R.id.forward) {
            goNext();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Progress is shown first, the mask is built off the UI thread in doRun, and the finish signal
     * hides progress and opens a preview that does not save.
     */
    private void loadPhotoDataDelayed () {
        showProgress();

        IOExecutorTask task = new IOExecutorTask () {
            @Override
            protected void doRun () {
                createSkyMask();
            }
        };

        task.getOnFinishSignal().add(signal -> {
            hideProgressView();

            FragmentNavigator.showPreviewNoSave(getActivity().getSupportFragmentManager(), false);
        });

        task.start();
    }

    /**
     * Recycles the previous mask before replacing it so its bitmap memory is freed; the field is
     * nulled first, so if process throws it holds null rather than a recycled bitmap.
     */
    private void createSkyMask() {
        PhotoData photoData = getPhotoData();

        if (photoData.mask != null && !photoData.mask.isRecycled()) {
            photoData.mask.recycle();
        }
        photoData.mask = null;
        BitmapProcessor bmProcessor = new BitmapProcessor(getContext());
        photoData.mask = bmProcessor.process(photoData.photo);
    }

    /**
     * Writes the skip settings into the manifest, then opens the default preview.
     */
    private void skip() {
        PhotoData photoData = getPhotoData();
        saveLandscape(photoData);
        FragmentNavigator.showPreviewDefault(getActivity().getSupportFragmentManager(), false, true, false);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("New landscape");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    private void goNext() {
        getListener().goToStep(8);
    }

    @Override
    protected void hideProgress() {
        super.getEditActionHost().initFragment();
        super.hideProgress();
    }

    /**
     * Derives the landscape name from the photo URI. For a last segment "IMG_01.JPEG" the name
     * becomes "img_01.jpeg", then "img_01.jpg", and the result "img_01". For a content URI the
     * queried display name, defaulting to "landscape", is used only when the segment does not end
     * in .jpg or .png.
     */
    private void saveLandscape(PhotoData photoData) {
        LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
        LandscapeViewManifest view = manifest.getDefaultView();
        Uri imageUri = photoData.photoUri;
        String name = imageUri.getLastPathSegment().toLowerCase().replace("jpeg", "jpg");
        String result = "landscape";
        if ("content".equalsIgnoreCase(imageUri.getScheme())) {
            result = PhotoLandscapeHelper.queryDisplayName(getActivity(), imageUri, result);
        }
        if (name.endsWith(".jpg") || name.endsWith(".png")) {
            result = name.substring(0, name.length() - 4);
        }

        if (!view.isHorizonLevelSet()) {
            // The horizon defaults to the middle row, in full-resolution pixels: with a loaded
            // height of 999 and sampleSize 2, integer division gives 499 and the level becomes
            // 998.
            view.setHorizonLevel((photoData.photo.getHeight() / 2) * photoData.sampleSize);
        }

        photoData.updateManifest();

        PhotoLandscapeHelper creator = new PhotoLandscapeHelper(getActivity());
        // The derived name is passed through getUniqueName, starting from 1, before it is stored
        // in the manifest.
        name = creator.getUniqueName(result, 1);
        manifest.setName(name);

        // Skipping keeps the photo's own sky, so the sky is turned off for this view.
        view.setWantSky(false);
    }

    /**
     * On an IOException the failure is logged as an assertion, the player is dropped and
     * preparation never starts; otherwise prepareAsync leads to onVideoPrepared.
     */
    private void startPreviewVideo() {
        player = new MediaPlayer();
        SurfaceTexture surfaceTexture = surfaceView.getSurfaceTexture();
        player.setSurface(new Surface(surfaceView.getSurfaceTexture()));
        player.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));
        try {
            AssetManager assets = getContext().getAssets();
            String path = "tutorial/paris_scroll.mp4";
            AssetFileDescriptor fd = assets.openFd(path);
            if (!stopped) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        }
        catch (IOException e) {
            String s = ObjectUtils.stackTraceToString(e);
            AppLog.assertFailed(s);
            player = null;
            return;
        }
        if (!stopped) player.prepareAsync();
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        if (stopped) return;

        updateVideoLayout();
    }

    /**
     * Maps the drawable's intrinsic size into the ImageView's bounds with ScaleToFit.CENTER and
     * sizes the video view by the resulting scale. For a 1000x500 image in an 800x800 view the
     * scale is 0.8, so the video view becomes 800x400. CENTER keeps the aspect ratio, so the X and
     * Y scales match.
     */
    private void updateVideoLayout() {
        Drawable d = imageBefore.getDrawable();
        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();

        RectF surfaceArea = new RectF();
        RectF imageArea = new RectF();
        surfaceArea.set(0, 0, imageWidth, imageHeight);
        imageArea.set(0, 0, imageBefore.getWidth(), imageBefore.getHeight());

        Matrix m = new Matrix();
        m.setRectToRect(surfaceArea, imageArea, Matrix.ScaleToFit.CENTER);

        float[] matrixValues = new float[9];
        m.getValues(matrixValues);

        final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.height = (int)(imageHeight * matrixValues[Matrix.MSCALE_Y]);
        layoutParams.width = (int)(imageWidth * matrixValues[Matrix.MSCALE_X]);
        imageBefore.addOnLayoutChangeListener(layoutListener);
        // The layout change and the start are posted to the handler, since this method also runs
        // from a layout-change callback. The isPlaying check lets later resizes leave a running
        // loop alone.
        getHandler().post(() -> {
            surfaceView.setLayoutParams(layoutParams);
            if (!stopped && !player.isPlaying()) {
                player.setLooping(true);
                player.start();
            }
        });
    }

    @Override
    public void onStop() {
        // Cleanup runs only if a player exists. The layout listener is removed first, so a later
        // layout pass can't reach the released player; stopped is set only on this path.
        if (player != null) {
            imageBefore.removeOnLayoutChangeListener(layoutListener);
            resetPlayer();
            releasePlayer();
            stopped = true;
        }

        super.onStop();;
    }

    /**
     * Any exception from release is swallowed, so a player in a bad state doesn't keep onStop from
     * reaching super.onStop.
     */
    private void releasePlayer() {
        try {
            player.release();
        }
        catch (Exception e) {

        }
    }

    /**
     * Any exception from reset is swallowed for the same reason as in releasePlayer.
     */
    private void resetPlayer() {
        try {
            player.reset();
        }
        catch (Exception e) {

        }
    }

    /**
     * Reruns the video sizing whenever the before image is laid out again, for example when its
     * bounds change.
     */
    private View.OnLayoutChangeListener layoutListener = (view, i, i1, i2, i3, i4, i5, i6, i7) -> updateVideoLayout();
}
