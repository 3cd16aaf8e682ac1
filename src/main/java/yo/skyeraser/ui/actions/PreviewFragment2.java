/*
 * Shows a photo being turned into a landscape in one of three modes: 1 previews the photo over a
 * GL sky stage, 2 sets the horizon level, and 3 pans and crops. setMode must run before
 * onCreateView, because the mode decides which views, buttons and menus are set up. setupViews
 * starts a composite preload queue holding stageTask and bitmapLoadTask. When the GL surface is
 * created, the location, moment model and YoStage are built and their texture preload is added to
 * that queue. When the queue finishes, the stage is initialised on the render context and the
 * splash is hidden. Horizon changes flow from PreviewPhotoView into the photo's manifest and into
 * the stage's landscape.
 */
package yo.skyeraser.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import rs.lib.Engine;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.ControllerRegistry;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task2.LoadTask;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import app.R;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.skyeraser.SkyEraserView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.image.BitmapUtils;
import yo.skyeraser.loader.PhotoLoader;
import yo.skyeraser.util.AppLog;
import yo.skyeraser.ui.transition.ViewTransitioner;
import yo.skyeraser.ui.view.PreviewPhotoView;

/**
 * Abstract base; subclasses supply the log tag and may hook onViewsCreated. The two listener
 * interfaces receive horizon drags and view resizes, registered in mode 2 by setPreviewBitmap.
 */
public abstract class PreviewFragment2 extends BaseEditFragment implements PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {
    /**
     * Current preview bitmap, owned here: setPreviewBitmap recycles the one it replaces and
     * recycle() frees it. A bitmap given through setPreloadedBitmap makes mode 1 skip building one
     * from photo data.
     */
    private Bitmap photo;
    // 1 - preview, 2 - horizon level, 3 - pan and crop
    private int mode = 1;
    private PreviewPhotoView previewView;
    /**
     * Member of the preload queue; setPreviewBitmap marks it done on every call, including a call
     * with null.
     */
    private LoadTask bitmapLoadTask;
    /**
     * Member of the preload queue, marked done from the surface-created callback once the stage
     * object exists.
     */
    private LoadTask stageTask;
    private Location location;
    private MomentModel momentModel;
    private SkyEraserView glView;
    private Button button;
    /**
     * Holds stageTask, bitmapLoadTask and, after surface creation, the stage texture preload; its
     * finish callback is preloadFinishListener.
     */
    private CompositeTask loadTaskQueue;
    private PanAndCropController cropController;
    private ViewGroup cropContainer;
    private View splashView;
    private View containerView;
    private int menuRes;

    /**
     * Set by initStage; gates listener removal on destroy and whether the splash may be hidden.
     */
    private boolean stageReady = false;
    private boolean accepted;
    /**
     * Set when isProgressShowing saves a landscape without sky outside crop mode; hideProgress
     * then sends the host to orientation 2 instead of initFragment.
     */
    private boolean skyPending;
    private LocationManager locationManager;
    private YoStage stage;
    /**
     * applyHorizonToStage only runs through updateSkyHorizon after initStage has set this.
     */
    private boolean stageLoaded;
    /**
     * Hour of day driven by swipes, kept in [0, 24) after the first scroll; starts at -1.
     */
    private float hour = -1;
    private GestureDetector gestureDetector;
    /**
     * Pixels of swipe per hour: a twenty-fourth of the photo width, or of the crop container width
     * in mode 3, so one full width covers a day.
     */
    private float hourWidth;
    /**
     * True while the mode 2 PhotoLoader runs; onGlPreloadFinish then leaves hiding the splash to
     * the loader's finish callback.
     */
    private boolean loaderRunning;
    private Handler handler2 = new Handler();

    /**
     * Reused point for Matrix.mapPoints in getHorizonPixelY.
     */
    private float[] pointBuffer = new float[2];
    /**
     * Cleared in onCreateView, set in onDestroyView; async callbacks check it because the surface
     * or preload can finish after the view is gone.
     */
    private boolean destroyed;

    private Listener surfaceListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onSurfaceCreated((Event)e);
        }

        // Builds the location, moment model and stage for the new surface, then queues the stage's
        // texture preload so the preload finish waits for it.
        private void onSurfaceCreated(Event e) {
            AppLog.log(tag, "onEvent: onSurfaceCreated");
            if (destroyed) {
                return;
            }

            location = new Location(locationManager, "skyEraserPreview");
            location.setId("2640729");
            momentModel = new MomentModel(location,  "Main moment model");

            // In horizon mode the moment is moved to the day's sunrise and applied before the
            // stage is built on this model.
            if (mode == 2) {
                long time = momentModel.day.getSunRiseSetTime().getSunrise();
                momentModel.moment.setLocalTime(time);
                momentModel.apply();
            }

            stage = new YoStage(momentModel, glView.renderer, null);
            CompositeTask glPreloadTask = stage.getTextureController().requestLoadTask();
            loadTaskQueue.add(glPreloadTask);

            // stageTask is completed on the main thread controller rather than on the calling
            // thread.
            Engine.getInstance().mainThreadController.callSoon(() -> {
                stageTask.done();
                return null;
            });
        }
    };

    /*
The skyEraserPreview is ready to render
*/
    private Task2.OnFinishListener preloadFinishListener = new Task2.OnFinishListener() {
        @Override
        public void onFinish(TaskEvent e) {
            if (destroyed) {
                return;
            }
            // Stage setup touches GL state, so it is posted to the renderer's context; initStage
            // must run first because updateSkyHorizon needs stageLoaded.
            glView.renderer.getRenderContext().callSoon(() -> {
                onGlPreloadFinish();
                updateSkyHorizon();
                return null;
            });
        }
    };

    /**
     * Added to the renderer's stage in initStage; keeps the YoStage sized to it.
     */
    private Listener stageResizeListener = (Listener<Event>) e -> {
        updateStageBounds();
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // All touches go to the detector; its result decides whether the container consumes
            // the event.
            return gestureDetector.onTouchEvent(event);
        }
    };
    private GestureDetector.OnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what lets the detector go on to report scrolls.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hideHint();

            // distanceX is the previous x minus the current x, so dragging right advances time:
            // with hourWidth 40, a 20 px drag right gives distanceX -20 and +0.5 h.
            float deltaHour = -distanceX / hourWidth;

            hour += deltaHour;
            // Wraps into [0, 24) for negative values too: -0.5 % 24 is -0.5, plus 24 is 23.5, and
            // 23.5 % 24 stays 23.5.
            hour = ((hour % 24) + 24) % 24;

            // tint the preview with the stage ambient light of the new hour
            stage.getThreadController().callSoon(() -> {
                // Runs on the stage thread: sets the real hour, applies the moment and stage
                // models, and reads the resulting ambient light colour.
                MomentModel model = stage.getStageModel().momentModel;
                stage.getStageModel().moment.setLocalRealHour(hour);
                model.apply();
                stage.getStageModel().apply();
                int ambientLightColor = stage.getStageModel().light.getAmbientLightColor();
                Activity activity = getActivity();
                if (activity != null) {
                    // The activity can be gone by the time the stage thread runs this; the filter
                    // multiplies each preview channel by the ambient colour and adds nothing.
                    activity.runOnUiThread(() -> {
                        LightingColorFilter lightingColorFilter = new LightingColorFilter(ambientLightColor, 0);
                        previewView.setColorFilter(lightingColorFilter);
                    });
                }
                return null;
            });

            return true;
        }

    };
    private ViewGroup guideSection;

    protected PreviewFragment2(String tag) {
        super(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.preview_layout, container, false);
        // Reset because the same instance may create its view again after onDestroyView.
        destroyed = false;
        setupViews(fragmentView);
        if (mode == 2) {

            if (getSkyEraserActivity().discoveryMode) {
                // The analytics event for each mode is logged only in discovery mode.
                Engine.getInstance().firebaseAnalytics.logEvent("dse_horizon_level", new Bundle());
            }

            guideSection = (ViewGroup) fragmentView.findViewById(R.id.guide_section);
        } else if (mode == 1) {

            if (getSkyEraserActivity().discoveryMode) {
                Engine.getInstance().firebaseAnalytics.logEvent("dse_preview", new Bundle());
            }

            guideSection = (ViewGroup) fragmentView.findViewById(R.id.preview_guide_section);
        } else if (mode == 3) {

            if (getSkyEraserActivity().discoveryMode) {
                Engine.getInstance().firebaseAnalytics.logEvent("dse_crop", new Bundle());
            }

            // Crop mode inflates its frame into the crop container and binds a controller with
            // rotation disabled to it.
            cropContainer = (ViewGroup) fragmentView.findViewById(R.id.crop_view_container);
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true);
            cropController = new PanAndCropController(this);
            cropController.setRotationEnabled(false);
            cropController.bindView(cropContainer);

            guideSection = (ViewGroup) fragmentView.findViewById(R.id.preview_guide_section);
            // Replaces the button found in setupViews with the crop frame's own button. The click
            // finishes when the photo has no sky or the view wants none; otherwise it goes
            // forward, which stores the crop orientation first.
            button = (Button) cropContainer.findViewById(R.id.button);
            button.setOnClickListener(v->{
                if (getPhotoData() == null) return;
                LandscapeViewManifest view = getPhotoData().landscapeInfo.getManifest().getDefaultView();
                boolean done = !getPhotoData().hasSky() || !view.wantSky();
                if (done) {
                    acceptAndClose();
                } else {
                    goForward();
                }
            });
        } else {
            throw new IllegalArgumentException("Unexpected mode " + mode);
        }

        // Runs after all mode-specific views exist.
        onViewsCreated();

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (cropController != null) {
            cropController.detachViews();
        }
        // Teardown order: detach the GL view, mark its render context disposed, then dispose the
        // stage, moment model and location before releasing the view.
        if (glView != null) {
            ViewGroup landscapeContainer = (ViewGroup)glView.getParent();
            landscapeContainer.removeView(glView);
            glView.renderer.getRenderContext().setDisposed(true);
            if (stage != null) {
                if (stageReady) {
                    stage.onResize.remove(stageResizeListener);
                }
                stage.dispose();
                stage = null;
            }
            if (momentModel != null) {
                momentModel.dispose();
                momentModel = null;
            }
            if (location != null) {
                location.dispose();
                location = null;
            }
            glView.release();
            glView = null;
        }
    }

    @Override
    protected String getTitle() {
        // Translated title chosen by mode; any mode other than 2 or 3 is titled Preview.
        if (mode == 2)
            return LocaleManager.translate("Horizon Level");
        else if (mode == 3)
            return LocaleManager.translate("Pan and Crop");
        else
            return LocaleManager.translate("Preview");
    }

    @Override
    public boolean isEditable() {
        // Editable when there is no photo data yet, or when the default view wants sky.
        return getPhotoData() != null ? getPhotoData().landscapeInfo.getManifest().getDefaultView().wantSky() : true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Mode 2 stays on the empty menu until onPhotoDataLoaded sets menuRes; mode 3 shows
        // nothing when the controller reports no menu id.
        menu.clear();
        if (mode == 2 && menuRes > 0) {
            inflater.inflate(menuRes, menu);
        } else if (mode == 3) {
            int menuResId = cropController.getMenuResId();
            if (menuResId > 0) {
                inflater.inflate(menuResId, menu);
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both ids are checked separately; any other item returns false so other handlers can take
        // it.
        boolean result = false;
        if (item.getItemId() == R.id.forward) {
            goForward();
            result = true;
        }
        if (item.getItemId() == R.id.accept) {
            acceptAndClose();
            result = true;
        }
        return result;
    }

    private void acceptAndClose() {
        // Stores the crop placement before saving; accepted makes hideProgress in mode 3 call
        // initFragment.
        if (cropController != null) {
            cropController.storeOrientation();
        }
        accepted = true;
        saveLandscape(true);
    }

    private void setupViews(View view) {
        stageLoaded = false;
        splashView = view.findViewById(R.id.splash);

        AppLog.log(tag, "init: mode=%d", mode);

        // Engine and BitmapManager are initialised with the application context only if no
        // instance exists yet.
        Context context = getContext().getApplicationContext();
        Engine engine = Engine.getInstance();
        if (engine == null) {
            Engine.init(context);
        }

        BitmapManager bitmapManager = BitmapManager.getInstance();
        if (bitmapManager == null) {
            BitmapManager.init(context);
        }

        //setup preloading task
        CompositeTask preloadTask = new CompositeTask();

        locationManager = Host.getInstance().getModel().getLocationManager();

        // Created with the application context; surfaceListener builds the stage once the GL
        // surface exists.
        glView = new SkyEraserView(context);
        glView.listeners.add(surfaceListener);

        ViewGroup parent;
        parent = (ViewGroup) view.findViewById(R.id.main_content);

        // Crop mode insets the GL view by 5 mm on three sides. At the bottom it leaves the button
        // height plus two content margins; the cast requires the parent's params to be FrameLayout
        // params.
        if (mode == 3) {
            int p = 5;
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, p, view.getContext().getResources().getDisplayMetrics());

            //change parent layout
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)lp;
            fp.leftMargin = margin;
            fp.rightMargin = margin;
            fp.topMargin = margin;
            fp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght) + getResources().getDimensionPixelSize(R.dimen.base_content_margin)*2;
            parent.setLayoutParams(fp);
        }

        if (parent != null)
            parent.addView(glView);

        // stageTask joins the queue before it starts, so the queue cannot finish until the surface
        // callback completes it.
        stageTask = new LoadTask();
        preloadTask.add(stageTask);

        containerView = view.findViewById(R.id.container);
        previewView = (PreviewPhotoView)view.findViewById(R.id.preview_view);

        //task to copy bitmap into preview
        bitmapLoadTask = new LoadTask();
        bitmapLoadTask.setName("bitmapLoadTask");
        preloadTask.add(bitmapLoadTask);
        bitmapLoadTask.start();
        // With a preloaded bitmap in preview mode, the bitmap task completes at once.
        if (mode == 1 && photo != null) {
            setPreviewBitmap(photo);
        }

        // Only preview mode turns swipes into hour changes; the card's bottom margin is zeroed,
        // keeping its other margins.
        if (mode == 1) {
            gestureDetector = new GestureDetector(context, scrollListener);
            containerView.setOnTouchListener(touchListener);

            ViewGroup my = (ViewGroup)view.findViewById(R.id.card_view);
            ViewGroup.LayoutParams layoutParams = my.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)layoutParams;
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
                my.setLayoutParams(lp);
            }
        }

        loadTaskQueue = preloadTask;
        // The finish callback is attached before start so a queue that completes quickly still
        // reports.
        loadTaskQueue.setOnFinishCallback(preloadFinishListener);
        loadTaskQueue.start();

        button = (Button)view.findViewById(R.id.button);
        // The bottom button shows only in horizon mode; its click makes the same finish-or-forward
        // choice as the crop button.
        if (mode == 2) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(v->{
            if (getPhotoData() == null) return;
            LandscapeViewManifest view1 = getPhotoData().landscapeInfo.getManifest().getDefaultView();
            boolean done = !getPhotoData().hasSky() || !view1.wantSky();
            if (done) {
                acceptAndClose();
            } else {
                goForward();
            }
        });
    }

    @Override
    public void onResize() {
        // Resize reruns everything that depends on the photo rectangle: the stage horizon, the
        // guide position and the drag threshold.
        updateSkyHorizon();
        layoutGuideSection();
        updateHorizonThreshold();
    }

    private void goForward() {
        // Mode 2 goes to step 2; mode 3 stores the crop first and goes to step 1; mode 1 does
        // nothing.
        if (mode == 2) {
            getListener().goToStep(2);
        } else if (mode == 3) {
            cropController.storeOrientation();
            getListener().goToStep(1);
        }
    }

    @Override
    public void recycle() {
        // Frees the owned bitmap, clears the view's copy and releases the crop editor; a later
        // onCreateView would build a new controller.
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
        if (previewView != null) {
            previewView.clearPhoto();
        }
        if (cropController != null) {
            cropController.releaseEditorResources();
            cropController = null;
        }
    }

    /**
     * Returns the horizon in view pixels, or -1 (always in mode 3), which applyHorizonToStage
     * treats as nothing to apply.
     */
    private int getHorizonPixelY() {
        int y = -1;
        if (mode == 1) {
            pointBuffer[0] = 0;
            // Maps the photo-space point (0, horizonLevel argument, defaulting to the photo
            // height) through the display matrix: a scale of 0.5 and a y offset of 100 turn 800
            // into 500.
            pointBuffer[1] = getArguments().getInt("horizonLevel", photo.getHeight());

            Matrix matrix = previewView.getPhotoMatrix();
            matrix.mapPoints(pointBuffer);

            y = (int)pointBuffer[1];
        } else if (mode == 2) {
            y = (int) previewView.getThumbVerticalPosition();
        }
        return y;
    }

    @Override
    public void onPhotoDataLoaded(final PhotoData photoData) {
        AppLog.log(tag, "onPhotoDataLoaded");

        // Horizon mode shows the preview and hint, lays out the guide, and picks Done with the
        // accept menu or Next with the forward menu.
        if (mode == 2 && photoData != null) {
            Bitmap previewBitmap = createPreviewBitmap(photoData);
            setPreviewBitmap(previewBitmap);

            showHint(guideSection, LocaleManager.translate("Set horizon level"));

            layoutGuideSection();

            updateHorizonThreshold();

            LandscapeViewManifest view = getPhotoData().landscapeInfo.getManifest().getDefaultView();
            boolean done = !getPhotoData().hasSky() || !view.wantSky();
            if (done) {
                button.setText(LocaleManager.getDoneLabel());
                menuRes = R.menu.sky_eraser_accept;
            } else {
                button.setText(LocaleManager.translate("Next"));
                menuRes = R.menu.sky_eraser_forward;
            }
        } else if (mode == 1 && isHorizonPreview()) {
            // Preview mode builds its bitmap only while none exists and both image and mask are
            // loaded.
            boolean previewReady = photo == null && photoData.image != null && photoData.mask != null;
            if (previewReady) {
                Bitmap previewBitmap = createPreviewBitmap(photoData);
                setPreviewBitmap(previewBitmap);
            }
        } else if (mode == 3 && photoData != null) {
            boolean previewReady = photo == null && photoData.image != null && photoData.mask != null;
            LandscapeInfo info = photoData.landscapeInfo;
            LandscapeManifest man = info.getManifest();
            LandscapeViewManifest view = man.getDefaultView();
            boolean want = view.wantSky();
            // A view that wants no sky needs no mask, so the image alone is enough.
            if (!want && photoData.image != null) {
                previewReady = true;
            }
            if (previewReady) {
                ObjectUtils.assertNotNull(glView, "myGlView null");
                if (glView == null) {
                    String message = String.format("myGlView null. mode=%s, destroyed=%b",
                            mode, destroyed);
                    rs.lib.AppLog.assertLabeled(message);
                    return;
                }
                // The GL sky is hidden when the view wants none.
                glView.setVisibility(want ? View.VISIBLE : View.INVISIBLE);

                hourWidth = cropContainer.getWidth() / 24f;

                // Completes bitmapLoadTask; the built bitmap goes to the crop controller, not to
                // the preview view.
                setPreviewBitmap((Bitmap)null);
                Bitmap previewBitmap = createPreviewBitmap(photoData);
                cropController.setPhoto(photoData, previewBitmap);
                cropController.setSkyColorBackground(true);
                boolean accepting = !want || !photoData.hasSky();
                cropController.setAccepting(accepting);
            }
        }

        // Rebuilds the options menu so a newly chosen menuRes takes effect.
        getActivity().invalidateOptionsMenu();

    }

    private void layoutGuideSection() {
        RectF rect = previewView.getPhotoRect();
        // Measured unconstrained to learn its natural height.
        guideSection.measure(0,0);
        int h = guideSection.getMeasuredHeight();
        // If the guide fits above the photo, it is lifted to end two margins above the photo: top
        // 300, height 120, margin 16 gives a translation of 148.
        if (h < rect.top) {
            int px = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            ViewCompat.setTranslationY(guideSection, rect.top - h - px*2);
        }  else {
            ViewCompat.setTranslationY(guideSection, 0);
        }
    }

    private void updateHorizonThreshold() {
        int h = guideSection.getMeasuredHeight();
        int innerMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        // Threshold is guide height plus margin plus translation: 120 + 16 + 148 gives 284.
        previewView.setMaxHorizonThreshold((int) (h + (innerMargin + ViewCompat.getTranslationY(guideSection))));
    }

    private Bitmap createPreviewBitmap(PhotoData photoData) {

        AppLog.log(tag, "createPreviewBitmap");
        int orientation = photoData.landscapeInfo.getManifest().getDefaultView().getRotation();
        // Odd multiples of 90 swap width and height: 90 and 270 give 1 and 3, while 180 gives 2
        // and keeps them.
        boolean swapSize = ((orientation/90) % 2) != 0;
        Bitmap image = photoData.image;
        int w = image.getWidth();
        int h = image.getHeight();
        if (swapSize) {
            int t = w;
            w = h;
            h = t;
        }
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        output.eraseColor(0x00000000);

        Canvas canvas = new Canvas(output);
        Matrix matrix = new Matrix();
        // The rotation is built from the unrotated size, then image and mask are drawn through it
        // onto a transparent ARGB canvas.
        BitmapUtils.applyRotation(matrix, orientation, photoData.image.getWidth(), photoData.image.getHeight());
        canvas.concat(matrix);

        canvas.drawBitmap(photoData.image, 0, 0, null);

        if (photoData.mask != null) {
            Paint maskPaint = new Paint();
            // DST_OUT keeps photo alpha times one minus mask alpha, so opaque mask pixels are cut
            // out; the mask is drawn at the image's origin under the same matrix.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(photoData.mask, 0, 0, maskPaint);
        }
        return output;
    }

    @Override
    protected boolean requiresPhotoData() {
        // Preview mode needs photo data only when no bitmap was handed over.
        return (mode == 2 || mode == 3) ? super.requiresPhotoData() : isHorizonPreview();
    }

    @Override
    public void onHorizonLevelChanged(float level) {

        // Writes the level into the photo's manifest, then to the stage landscape if loaded.
        applyHorizonLevel();
        updateSkyHorizon();
    }

    private void updateSkyHorizon() {
        if (stageLoaded) {
            applyHorizonToStage();
        } else {
            AppLog.log(tag, "updateSkyHorizon: stage NOT loaded yet");
        }
    }

    private void applyHorizonLevel() {
        if (getPhotoData() == null) {
            return;
        }
        PhotoData photoData = getPhotoData();
        LandscapeInfo info = photoData.landscapeInfo;
        LandscapeManifest man = info.getManifest();
        LandscapeViewManifest view = man.getDefaultView();
        float horizonPos = previewView.getHorizonLevel();
        // Converts preview pixels to full-image pixels: a level of 400 at scale 2.5 stores 1000.
        view.setHorizonLevel((int)(horizonPos*photoData.scale));
        info.invalidateAll();
        info.apply();
    }

    @Override
    public void onStop() {
        // Horizon mode saves the current level into the manifest before stopping.
        if (mode == 2) {
            if (getPhotoData() != null) {
                applyHorizonLevel();
                LandscapeInfo info = getPhotoData().landscapeInfo;
                LandscapeViewManifest view = info.getManifest().getDefaultView();
                AppLog.log(tag, "onStop: level=%d", view.getHorizonLevel());
            }
        }
        super.onStop();
    }

    public void setPreviewBitmap(Bitmap image) {
        AppLog.log(tag, "onPreviewReady");

        // The previous bitmap is recycled only after the view holds the new one, and never when
        // the same bitmap is passed in again.
        Bitmap recycleBitmap = photo != null && photo != image ? photo : null;

        if (image != null) {
            photo = image;
            previewView.setPhoto(photo);
        }

        if (photo != null)
            hourWidth = photo.getWidth() / 24f;

        bitmapLoadTask.done();

        if (recycleBitmap != null) {
            recycleBitmap.recycle();
        }

        // Horizon mode reads the stored level and divides it by scale back to preview pixels. If
        // none is set, it starts at half the image height, marks it changed, and runs a
        // PhotoLoader.
        if (mode == 2) {
            previewView.setHorizonLevelListener(this);
            PhotoData photoData = getPhotoData();
            boolean set;
            int h;
            LandscapeInfo info = photoData.landscapeInfo;
            LandscapeViewManifest view = info.getManifest().getDefaultView();
            set = view.isHorizonLevelSet();
            h = view.getHorizonLevel();
            float horizonLevel = (float)h/photoData.scale;
            if (!set) {
                horizonLevel = photoData.image.getHeight()/2;
                previewView.setHorizonLevelChanged(true);
            }
            previewView.setHorizonLevel(horizonLevel);
            previewView.setResizeListener(this);

            if (!set) {
                int id = 10;
                loaderRunning = true;
                getLoaderManager().initLoader(id, null, new LoaderManager.LoaderCallbacks<Object>() {
                    @Override
                    public Loader<Object> onCreateLoader(int id, Bundle args) {
                        // The loader shows progress; when it finishes, the level is reread from
                        // the manifest, the stage updated, and the loader destroyed.
                        showProgress();
                        PhotoLoader photoLoader = new PhotoLoader(getActivity());
                        photoLoader.setSource(getDataHolder().getPhotoData());
                        return photoLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Object> loader, Object data) {
                        AppLog.logTagged(tag, "onLoadFinished: ");
                        PhotoData photoDataLoaded = getPhotoData();
                        LandscapeViewManifest manifest = photoDataLoaded.landscapeInfo.getManifest().getDefaultView();
                        previewView.setHorizonLevel((float)manifest.getHorizonLevel()/photoDataLoaded.scale);

                        updateSkyHorizon();

                        getLoaderManager().destroyLoader(loader.getId());
                        loaderRunning = false;
                        // If the stage is already initialised, the loader's finish hides the
                        // splash, since onGlPreloadFinish skipped that while it ran.
                        if (stageReady) {
                            hideProgress2();
                            ViewTransitioner.fadeOutAndHide(splashView);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Object> loader) {

                    }
                });
            }

            if (stageReady) {
                hideProgress2();
                ViewTransitioner.fadeOutAndHide(splashView);
            }

        }
    }

    private void onGlPreloadFinish() {
        AppLog.log(tag, "glOnPreloadFinish");

        initStage();

        // Parsed as mode 1, or mode 3, or a bitmap present with no loader running.
        boolean ready =  mode == 1 || mode == 3 || photo != null && !loaderRunning;

        if (ready) {
            // With no bitmap outside crop mode, the host is asked to init the fragment; otherwise
            // the splash fades out.
            handler2.post(() -> {
                hideProgress2();
                if (photo == null && mode != 3) {
                    EditorCallbacks editActionHost = getEditActionHost();
                    if (editActionHost != null) {
                        editActionHost.initFragment();
                    }
                } else {
                    ViewTransitioner.fadeOutAndHide(splashView);
                }
            });
        }
    }

    private void initStage() {
        // Order matters: init, set the stub landscape, apply the horizon, and attach to the
        // renderer stage before sizing and listening for resizes.
        stageReady = true;
        Stage parentStage = glView.renderer.stage;

        stage.init();
        stage.setStubLandscape();
        applyHorizonToStage();
        parentStage.addChild(stage);

        updateStageBounds();
        parentStage.getOnResize().add(stageResizeListener);

        // Set last, so updateSkyHorizon calls that come in during setup are skipped.
        stageLoaded = true;

        if (mode == 1) {
            showSwipeHint();
        }
    }

    private void showSwipeHint() {
        handler2.post(() -> showHint(guideSection, LocaleManager.translate("Swipe the screen to see weather changes over time")));
    }

    private void updateStageBounds() {
        Stage glStage = glView.renderer.stage;
        // A zero width means the renderer stage has no size yet; the resize listener sets the
        // bounds later.
        if (glStage.getWidth() == 0) {
            return;
        }
        stage.setBounds(0, 0, glStage.getWidth(), glStage.getHeight());
    }

    private void applyHorizonToStage() {
        int horizonPixelY = getHorizonPixelY();
        if (horizonPixelY == -1) {
            return;
        }

        Landscape landscape = stage.getLandscape();

        // Landscape changes must run on the stage's thread, so they are posted there unless
        // already on it; the landscape is captured at call time.
        if (ControllerRegistry.instance.currentController() != stage.getThreadController()) {
            stage.getThreadController().callSoon(() -> {
                setLandscapeHorizon(landscape, horizonPixelY);
                return null;
            });
        } else {
            setLandscapeHorizon(landscape, horizonPixelY);
        }
    }

    private void setLandscapeHorizon(Landscape landscape, int horizonPixelY) {
        LandscapeViewManifest view = landscape.info.getManifest().getDefaultView();
        // Writes the view-pixel horizon into the landscape's manifest, then invalidates and
        // applies info before applying the landscape.
        view.setHorizonLevel(horizonPixelY);
        landscape.info.invalidateAll();
        landscape.info.apply();
        landscape.apply();
    }

    public void setPreloadedBitmap(Bitmap preloadedBitmap) {
        // Call before the view is created; it makes isHorizonPreview false for mode 1.
        photo = preloadedBitmap;
    }

    @Override
    public boolean isProgressShowing() {
        boolean result;
        // Only consulted when the base class shows no progress of its own.
        if (!(result = super.isProgressShowing())) {
            PhotoData photoData = getPhotoData();
            if (mode == 3) {
                // Crop mode saves immediately when the placement changed and the hint is shown;
                // otherwise a photo with sky gets wantSky set and its name cleared.
                if (hasOrientationChangedSafe()) {
                    cropController.storeOrientation();
                    if (isHintShown()) {
                        saveLandscape(true);
                        return true;
                    }
                }
                if (photoData != null&& getPhotoData().hasSky()) {
                    LandscapeInfo info = photoData.landscapeInfo;
                    LandscapeManifest man = info.getManifest();
                    LandscapeViewManifest view = man.getDefaultView();
                    view.setWantSky(true);
                    man.setName("");
                }
                result = false;
            } else {
                // Other modes save only when the photo has no sky, the horizon was moved, and the
                // crop changed or no controller exists.
                if (photoData != null && !getPhotoData().hasSky() && previewView.isHorizonLevelChanged() && hasOrientationChangedSafe()) {
                    result = true;
                    skyPending = true;
                    saveLandscape(true);
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isHintShown() {
        // In crop mode the hint counts as shown when the crop placement changed.
        return mode == 3 ? cropController.hasOrientationChanged() : super.isHintShown();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mode == 3) {
            cropController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void hideProgress() {
        // Routes the host before the base hides progress: crop mode finishes on exit or accept and
        // otherwise goes to orientation 1; other modes go to 2 only when the sky is pending.
        if (mode == 3) {
            if (isFinishOnExit() || accepted) {
                getEditActionHost().initFragment();
            } else {
                getEditActionHost().setOrientation(1);
            }
        } else {
            if (skyPending) {
                getEditActionHost().setOrientation(2);
            } else {
                getEditActionHost().initFragment();
            }
        }

        super.hideProgress();
    }

    public void setMode(int mode) {
        // Must run before onCreateView; the mode is not reset afterwards.
        this.mode = mode;
    }

    /**
     * Called at the end of onCreateView, once the views of the mode are set up.
     */
    protected void onViewsCreated() {
    }

    /**
     * Crop placement changed since the photo was shown; without a crop controller a change is
     * assumed.
     */
    private boolean hasOrientationChangedSafe() {
        return cropController == null || cropController.hasOrientationChanged();
    }

    /**
     * The preview is built from the photo data, not from a bitmap handed over beforehand.
     */
    private boolean isHorizonPreview() {
        // Also false once setPreviewBitmap has stored any bitmap, so preview mode stops needing
        // photo data after that.
        return photo == null;
    }
}
