/*
 * Drives a CropImageView in which the user rotates, pans and zooms the photo, and keeps each
 * screen orientation's pivot and undisclosed size in the landscape manifest of the fragment's
 * PhotoData. bindView has to run first: it finds the views, applies the configuration's
 * orientation, and sets up the rotate buttons and the confirm label. setPhoto then snapshots both
 * orientations' entries and hands the bitmap to the editor. On a configuration change or a pause,
 * storeOrientation writes the editor's state back under the current orientation, and
 * hasOrientationChanged compares the manifest against the snapshot.
 */
package yo.skyeraser.ui.actions;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;

import app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.util.AppLog;

public class PanAndCropController {
    private static final String TAG = "PanAndCropController";
    /**
     * Static, so it is shared by every controller: the hint appears once, until pause clears the
     * flag.
     */
    private static boolean hintShown;
    private final BaseEditFragment fragment;

    private CropImageView editorView;
    private int rotationCount = 0;
    private ViewGroup previewContainer;
    private View guideSection;
    private View rotateLeftButton;
    private View rotateRightButton;
    private Button confirmButton;
    private Handler handler;
    private int orientation;
    /**
     * Stays -1 until bindView calls updateConfirmButton.
     */
    private int menuResId = -1;
    /**
     * This flag and cropEnabled are read in bindView, so their setters must be called before
     * bindView to change the buttons or the editor; cropEnabled is also checked in setPhoto.
     */
    private boolean rotationEnabled = true;
    private boolean cropEnabled = true;
    private boolean accepting;
    /**
     * Null until setPhoto, so hasOrientationChanged returns false before then.
     */
    private OrientationSnapshot snapshot;

    public PanAndCropController(BaseEditFragment fragment) {
        this.fragment = fragment;
    }

    public void releaseEditorResources () {
        if (editorView != null) {
            editorView.release();
        }
    }

    /**
     * The editor view is looked up before applyOrientation, which passes the orientation straight
     * to it.
     */
    public void bindView(View view) {
        editorView = (CropImageView) view.findViewById(R.id.editor_view);
        editorView.setCropEnabled(cropEnabled);
        handler = new Handler();

        applyOrientation(getResources().getConfiguration().orientation);

        previewContainer = (ViewGroup) view.findViewById(R.id.preview_container);
        editorView.setCropEventListener(new CropImageView.CropEventListener() {
            @Override
            public void onCropStarted() {
            }

            @Override
            public void onCropFinished() {
            }
        });

        guideSection = view.findViewById(R.id.guide_section);

        rotateLeftButton = view.findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(view1 -> rotate(0));
        // INVISIBLE, unlike GONE, keeps the buttons' space in the layout.
        rotateLeftButton.setVisibility(rotationEnabled ? View.VISIBLE : View.INVISIBLE);
        rotateRightButton = view.findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(view1 -> rotate(1));
        rotateRightButton.setVisibility(rotationEnabled ? View.VISIBLE : View.INVISIBLE);

        confirmButton = (Button) view.findViewById(R.id.button);
        updateConfirmButton();
    }

    /**
     * Sets the menu id and the button label together; the host reads the menu through
     * getMenuResId.
     */
    private void updateConfirmButton() {
        if (accepting) {
            menuResId = R.menu.sky_eraser_accept;
            confirmButton.setText(LocaleManager.getDoneLabel());
        } else {
            menuResId = R.menu.sky_eraser_forward;
            confirmButton.setText(LocaleManager.translate("Next"));
        }
    }

    private Resources getResources() {
        return fragment.getResources();
    }

    private void applyOrientation(int orientation) {
        AppLog.logFormattedIfDebug(TAG, "setCurrentOrientation: orientation=%d", orientation);
        this.orientation = orientation;
        editorView.setCurrentOrientation(this.orientation);
    }

    /**
     * Direction 0 rotates by -90 degrees and direction 1 by +90; any other value rotates by 0. The
     * manifest is rotated and its horizon reset, the stored display params are cleared, and the
     * bitmap is reloaded with the new rotation already set on the editor.
     */
    private void rotate(int direction) {
        rotationCount++;

        int value = 0;

        if (direction == 0) {
            value = -90;
        } else if (direction == 1) {
            value = 90;
        }

        PhotoData photoData = getSession();
        LandscapeInfo info = photoData.landscapeInfo;
        LandscapeViewManifest viewManifest = info.getManifest().getDefaultView();
        viewManifest.rotate(value);
        viewManifest.resetHorizonLevel();

        editorView.setPhotoRotation(viewManifest.getRotation());
        resetPivotAndScale();
        editorView.setPhotoBitmap(photoData.photo, orientation);
    }

    /**
     * Clears the manifest's display-mode params and the editor's orientation info, so both
     * orientations start fresh after a rotation.
     */
    private void resetPivotAndScale() {
        AppLog.logFormattedIfDebug(TAG, "resetPivotAndScale");
        LandscapeManifest manifest = getSession().landscapeInfo.getManifest();
        manifest.resetDisplayModeParams();
        editorView.setLandscapeOrientationInfo(null);
    }

    private PhotoData getSession() {
        return fragment.getPhotoData();
    }

    public void setPhoto(PhotoData photoData, Bitmap preparedBitmap) {
        LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
        LandscapeViewManifest viewManifest = manifest.getDefaultView();
        LandscapeManifest.OrientationInfo portraitOrientationInfo = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
        // The snapshot holds what copy() returns, taken before editing begins, so later
        // comparisons run against these values.
        portraitOrientationInfo = portraitOrientationInfo != null ? portraitOrientationInfo.copy() : null;
        LandscapeManifest.OrientationInfo landscapeOrientationInfo = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);
        landscapeOrientationInfo = landscapeOrientationInfo != null ? landscapeOrientationInfo.copy() : null;
        snapshot = new OrientationSnapshot(portraitOrientationInfo, landscapeOrientationInfo);

        confirmButton.setVisibility(View.VISIBLE);
        // Rebuilds the options menu so it picks up menuResId.
        getHostActivity().invalidateOptionsMenu();

        // After detachViews the editor is gone and only the snapshot and confirm button are
        // updated. Otherwise the saved orientation info, sample size and rotation are applied
        // before the bitmap.
        if (editorView != null) {
            applyOrientationInfo();
            editorView.setRealPhotoSampleSize(photoData.sampleSize);
            editorView.setPhotoRotation(viewManifest.getRotation());
            editorView.setPhotoBitmap(preparedBitmap, orientation);

            if (cropEnabled) {
                showHintOnce();
            }
        }
    }

    private Activity getHostActivity() {
        return fragment.getActivity();
    }

    private void showHintOnce() {
        if (hintShown) return;
        ViewGroup section = (ViewGroup) guideSection;
        // The hint text is two translated lines joined by a newline.
        fragment.showHint(section, LocaleManager.translate("Arrange the landscape on the screen") + "\n" + LocaleManager.translate("Zoom with your fingers"));
        hintShown = true;
    }

    public int getMenuResId() {
        return menuResId;
    }

    /**
     * True only once setPhoto has run and either orientation's entry differs from its snapshot.
     */
    public boolean hasOrientationChanged() {
        return snapshot != null && !snapshot.matches(getSession().landscapeInfo);
    }

    /**
     * Does nothing until the editor reports setup finished. The pivot y and undisclosed width are
     * clamped to the full photo size: a pivot y of 3001 on a 3000-pixel-high photo is stored as
     * 3000. A new entry replaces whatever the current orientation held.
     */
    public void storeOrientation() {
        AppLog.logFormattedIfDebug(TAG, "storeOrientationParams: orientation=%d", orientation);
        boolean setupFinished = this.editorView.isSetupFinished();

        if (!setupFinished) {
            AppLog.logFormattedIfDebug(TAG, "storeOrientationParams: setupFinished", setupFinished);
        } else {
            LandscapeInfo info = getSession().landscapeInfo;
            PointF pivot = editorView.getPhotoPivot();
            if (pivot.y > getSession().photoHeight) {
                AppLog.logFormattedIfDebug(TAG, "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, getSession().photoHeight);
                pivot.y = getSession().photoHeight;
            }
            rs.lib.display.Point2 skySize = editorView.getUndisclosedSize();
            if (skySize.x > getSession().photoWidth) {
                AppLog.logFormattedIfDebug(TAG, "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!",
                        skySize.x,
                        getSession().photoWidth);
                skySize.x = getSession().photoWidth;
            }

            if (BuildFlags.debugMode) {
                float scale = this.editorView.getPhotoScale();
            }

            LandscapeManifest.OrientationInfo orientationInfo = new LandscapeManifest.OrientationInfo();
            orientationInfo.setPivot(new rs.lib.display.Point2(pivot.x, pivot.y));
            orientationInfo.setUndisclosedSize(skySize);
            info.getManifest().setOrientationInfo(orientation, orientationInfo);
        }
    }

    /**
     * State is stored only while the photo data exists and is not released; clearing hintShown
     * lets the hint show again on the next setPhoto.
     */
    public void pause() {
        PhotoData photoData = getSession();
        if (photoData != null && !photoData.isReleased()) {
            storeOrientation();
        }

        hintShown = false;
    }

    public void detachViews() {
        editorView = null;
    }

    /**
     * Returns null when there is no photo data, or when the manifest holds nothing for the current
     * orientation.
     */
    private LandscapeManifest.OrientationInfo getCurrentOrientationInfo () {
        LandscapeManifest.OrientationInfo orientationInfo;
        if(getSession() == null) {
            AppLog.logFormattedIfDebug(TAG, "getLandscapeOrientationInfo: NO photo data available yet!");
            orientationInfo = null;
        } else {
            // setup for portrait or landscape
            LandscapeInfo info = getSession().landscapeInfo;
            orientationInfo = info.getManifest().getOrientationInfo(orientation);
        }

        return orientationInfo;
    }

    /**
     * The order matters: the editor's state is stored under the old orientation before the new one
     * is applied and its saved info loaded.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        storeOrientation();
        applyOrientation(newConfig.orientation);
        applyOrientationInfo();
    }

    /**
     * When nothing is stored for this orientation, the editor keeps its current placement.
     */
    private void applyOrientationInfo () {
        AppLog.logFormattedIfDebug(TAG, "applyLandscapeOrientationInfo");
        LandscapeManifest.OrientationInfo orientationInfo = getCurrentOrientationInfo();
        if (orientationInfo == null) {
            AppLog.logFormattedIfDebug(TAG, "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
        } else {
            editorView.setLandscapeOrientationInfo(orientationInfo);
        }
    }

    public void setRotationEnabled (boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
    }

    /**
     * Uses editorView, so it requires bindView and no detachViews since.
     */
    public void setSkyColorBackground(boolean isOn) {
        editorView.setSkyColorBackground(isOn);
    }

    /**
     * Holds the portrait and landscape entries as they stood at setPhoto.
     */
    private class OrientationSnapshot {
        private LandscapeManifest.OrientationInfo portraitInfo;
        private LandscapeManifest.OrientationInfo landscapeInfo;

        public OrientationSnapshot(LandscapeManifest.OrientationInfo portraitInfo, LandscapeManifest.OrientationInfo landscapeInfo) {
            this.portraitInfo = portraitInfo;
            this.landscapeInfo = landscapeInfo;
        }

        public boolean matches(LandscapeInfo info) {
            LandscapeManifest manifest = info.getManifest();
            LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
            LandscapeManifest.OrientationInfo orientationInfoLandscape = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);

            return sameInfo(orientationInfo, portraitInfo) && sameInfo(orientationInfoLandscape, landscapeInfo);
        }

        private boolean sameInfo(LandscapeManifest.OrientationInfo info1, LandscapeManifest.OrientationInfo info2) {
            // Two nulls count as equal; otherwise the result is info1.equals(info2). Because &&
            // binds tighter than ||, no extra parentheses are needed.
            return info1 == null && info2 == null || (info1 != null && info1.equals(info2));
        }
    }

    /**
     * The label and menu id are rebuilt only when the value actually changes.
     */
    public void setAccepting (boolean value) {
        boolean wasAccepting = accepting;
        accepting = value;
        boolean changed = accepting != wasAccepting;
        if (changed) {
            updateConfirmButton();
        }
    }
}
