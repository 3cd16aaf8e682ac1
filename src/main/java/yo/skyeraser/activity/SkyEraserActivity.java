/*
 * Runs the sky-eraser editing flow: the launching intent's action picks how a PhotoData is built,
 * from a loaded landscape, a capture result, an intent extra or saved state. Loading results wait
 * in pendingResult until handlePendingResult shows the first fragment through FragmentNavigator,
 * either at once, on the next main-loop pass or in onPostResume. Fragments drive the flow back
 * through the implemented interfaces: step navigation, photo-data requests, saving and boolean
 * preferences. photoData is the state they all share. Finishing returns the photo's URI together
 * with the stored boolean extras and, when an edit fragment is on the back stack, its has-changes
 * flag.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import app.R;
import yo.skyeraser.core.BitmapBackupManager;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.SaveLandscapeTask;
import yo.lib.android.BaseActivity;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.loader.PhotoDataLoader;
import yo.skyeraser.data.PhotoRequestHandler;
import yo.skyeraser.ui.actions.BaseEditFragment;
import yo.skyeraser.ui.actions.EditorCallbacks;
import yo.skyeraser.ui.actions.PreferenceStore;
import yo.skyeraser.ui.actions.StepNavigator;
import yo.skyeraser.ui.transition.FragmentNavigator;
import yo.skyeraser.ui.view.ProgressView;
import yo.skyeraser.util.AppLog;
import yo.skyeraser.util.StorageHelper;
import yo.skyeraser.util.SystemUiHelper;
import yo.skyeraser.util.UiThreadHelper;

public class SkyEraserActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, PhotoRequestHandler, StepNavigator, EditorCallbacks, PreferenceStore {
    /**
     * Set only by markNewPhoto and read in handlePendingResult, where it allows a media scan of
     * the landscape's local file.
     */
    private boolean newPhoto;
    /**
     * True from the start of loader 1 until onPhotoLoaded; requests made meanwhile only join
     * pendingListeners.
     */
    private boolean loading;
    /**
     * Holds the latest caller's callback, even when a save is already running, so the running task
     * notifies whoever asked last.
     */
    private PhotoLandscapeHelper.Callback2 saveCallback;
    /**
     * Receivers waiting for the running photo load; each is notified once and the list is then
     * cleared.
     */
    private List<PhotoRequestHandler.PhotoDataReceiver> pendingListeners = new ArrayList<>(2);
    /**
     * Read by openFromUri on an external launch, so it must be set before this activity starts.
     */
    public static Uri sourceUri;
    private Toolbar toolbar;
    public boolean discoveryMode;
    private ProgressView progressView;
    /**
     * Non-null while a load result still waits for its first screen; handlePendingResult clears
     * it.
     */
    private PhotoLandscapeHelper.LoadResult pendingResult;
    private PhotoData photoData;
    private PhotoLandscapeHelper landscapeLoader;
    /**
     * Also assigned in the external-launch branch, because that branch returns before the general
     * assignment near the end of onInitialize.
     */
    private BitmapBackupManager maskCache;
    public static boolean externalLaunch = false;
    /**
     * Non-null only while a save runs; it is saved into the instance state, and onAfterDestroy
     * defers releasing the photo until it is done.
     */
    private SaveLandscapeTask saveTask;
    /**
     * Booleans set by fragments through putBoolean; every result intent receives a copy of them.
     */
    private Bundle extras;

    public SkyEraserActivity() {
        super(LocaleManager.translator);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // In discovery mode the create and new-photo paths each log an analytics event.
        discoveryMode = intent.getBooleanExtra("discovery", false);
        if (discoveryMode) {
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("dse_on_create", bundle);
        }
        setContentView(R.layout.sky_eraser_main);

        progressView = (ProgressView) findViewById(R.id.progress_container);
        extras = new Bundle();
        toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the support action bar is
        // available here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // Must run before the action branches below, because every one of them uses
        // landscapeLoader.
        initCore(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // On a fresh start the intent action picks the entry path; the first action is matched
        // exactly and the others ignoring case, and an unknown action finishes at once.
        if (savedInstanceState == null) {
            if ("action_open_any".equals(getIntent().getAction())) {
                try {
                    // An external launch opens sourceUri directly and returns, skipping the system
                    // UI setup and the posted pending-result check below.
                    if (externalLaunch) {
                        maskCache = BitmapBackupManager.getInstance(getApplicationContext());
                        openFromUri();
                        return;
                    } else {
                        // Request code 100 is handled in onActivityResult, which builds the
                        // PhotoData from the picked item.
                        startActivityForResult(landscapeLoader.createCaptureIntent(), 100);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show();
                }
            } else if ("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity".equalsIgnoreCase(getIntent().getAction())) {
                openLandscape();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA".equalsIgnoreCase(getIntent().getAction())) {
                loadIntentPhoto();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO".equalsIgnoreCase(getIntent().getAction())) {
                openNewPhoto();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES".equalsIgnoreCase(getIntent().getAction())) {
                openProperties();
            } else {
                finish();
            }
        } else {
            // On recreation the photo comes back from the saved state; if a save was running when
            // the state was saved, the new instance finishes at once.
            photoData = savedInstanceState.getParcelable("extra_photo_data");
            boolean saving = savedInstanceState.getBoolean("extra_is_saving", false);
            if (saving) {
                finish();
                return;
            }
        }
        SystemUiHelper.setupSystemUi(this, (ViewGroup) getWindow().getDecorView(), true, false);
        maskCache = BitmapBackupManager.getInstance(getApplicationContext());
        // Initialization waits for the translations, so the activity may be resumed already; a
        // result set here is then handled on the next pass of the main loop.
        UiThreadHelper.post(() -> {
            if (pendingResult != null && !isFinishing()) handlePendingResult();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marking the photo tells onAfterDestroy to keep the mask in the backup cache instead of
        // releasing everything.
        boolean requiresBackup = isBackupRequired();
        AppLog.debug("SkyEraserActivity", "onSaveInstanceState: requiresBackup=%b", requiresBackup);
        if (requiresBackup) {
            photoData.needsBackup = true;
        }
        outState.putParcelable("extra_photo_data", photoData);
        // Read back on recreation, where a true value makes the new instance finish.
        outState.putBoolean("extra_is_saving", saveTask != null);
    }

    private boolean isBackupRequired() {
        // Backup is needed only when an edit fragment is on the back stack and reports that it
        // needs one.
        BaseEditFragment fragment = findEraserFragment();
        return fragment != null && fragment.requiresBackup();
    }

    @Override
    protected void onAfterDestroy() {
        AppLog.debug("SkyEraserActivity", "doDestroy");
        // Three cases: a running save defers release, a mask marked for backup is cached and its
        // bitmaps recycled while photoData is kept, and otherwise the photo is released and
        // dropped.
        if (photoData != null) {
            if (saveTask != null) {
                // Release the photo only after the running save has finished.
                saveTask.runWhenDone(() -> {
                    photoData.release();
                    photoData = null;
                });
                // The field is cleared now; the deferred release still runs when the task is done.
                saveTask = null;
            } else if (photoData.mask != null && photoData.needsBackup) {
                // Keep the edited mask so a recreated activity can restore it.
                maskCache.backup("mask", photoData.mask);
                photoData.recycleBitmaps();
                photoData.mask = null;
            } else {
                photoData.release();
                photoData = null;
            }
        }
    }

    private void loadIntentPhoto() {
        // The photo arrives ready-made in the intent, and newPhoto stays false so no media scan
        // happens; it is shown at once without setting pendingResult.
        photoData = getIntent().getParcelableExtra("extra_photo_data");
        newPhoto = false;
        handlePendingResult();
    }

    /**
     * Loads exactly like openLandscape; the difference appears in handlePendingResult, which opens
     * the settings sheet for this action.
     */
    private void openProperties() {
        openLandscape();
    }

    private void openLandscape() {
        final Intent intent = getIntent();
        showProgress();
        // Loader id 2 is restarted, so each call loads the intent's landscape again in the
        // background while the progress view is shown.
        getSupportLoaderManager().restartLoader(2, null, new LoaderManager.LoaderCallbacks<PhotoLandscapeHelper.LoadResult>() {
            @Override
            public Loader<PhotoLandscapeHelper.LoadResult> onCreateLoader(int i, Bundle bundle) {
                return new AsyncTaskLoader(getApplicationContext()) {
                    @Override
                    public Object loadInBackground() {
                        return load();
                    }

                    @Override
                    protected void onStartLoading() {
                        // Nothing is cached between starts, so every start forces a new background
                        // load.
                        forceLoad();
                    }

                    public PhotoLandscapeHelper.LoadResult load() {
                        AppLog.info("SkyEraserActivity", "onOpenLandscape: ...");
                        return landscapeLoader.loadFromIntent(intent);
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<PhotoLandscapeHelper.LoadResult> loader, PhotoLandscapeHelper.LoadResult result) {
                // The result is used once; destroying loader 2 keeps it from being delivered to
                // these callbacks again.
                getSupportLoaderManager().destroyLoader(loader.getId());
                hideProgress();
                // An invalid result finishes the activity, after a toast only for error code -1.
                if (!result.isValid()) {
                    showLoadError(result);
                    finish();
                } else {
                    LandscapeInfo info = result.getLandscape();

                    // False whenever the landscape has no manifest or no default view, so those
                    // cases never turn sky editing on through this flag.
                    boolean wantSky = info.getManifest() != null && info.getDefaultView() != null && info.getManifest().getDefaultView().wantSky();
                    // A content URI that is not a photo is edited as the landscape itself, with
                    // sky editing only if the view wants sky; anything else keeps the URI, and a
                    // photo always gets sky editing, for example a photo result makes the next
                    // screen the intro.
                    if (!result.isPhoto() && result.isContentUri()) {
                        photoData = PhotoData.fromLandscape(info);
                        photoData.setSkyEditing(wantSky);
                    } else {
                        photoData = new PhotoData(info, result.uri);
                        photoData.setSkyEditing(result.isPhoto() || wantSky);
                    }
                    // This must run after setSkyEditing, because only a photo without sky editing
                    // counts as new.
                    markNewPhoto();
                    pendingResult = result;
                    handlePendingResult();
                }
            }

            @Override
            public void onLoaderReset(Loader<PhotoLandscapeHelper.LoadResult> loader) {
            }
        });
    }

    private void showLoadError(PhotoLandscapeHelper.LoadResult result) {
        // Other error codes finish without any message.
        if (result.errorCode == -1) {
            Toast.makeText(this, LocaleManager.translate("Storage access denied"), Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void openNewPhoto() {
        if (discoveryMode) {
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("dse_open_new_photo", bundle);
        }
        // The launching intent itself is treated as a successful capture result with request code
        // 100.
        PhotoLandscapeHelper.LoadResult result = landscapeLoader.handleCaptureResult(100, Activity.RESULT_OK, getIntent());
        if (!result.isValid()) {
            finish();
        } else {
            photoData = new PhotoData(result.getLandscape(), result.uri);
            // This runs before sky editing is switched on, so newPhoto reflects the state the
            // PhotoData was constructed with.
            markNewPhoto();
            photoData.setSkyEditing(true);
            // This path leaves the result waiting; the posted check in onInitialize or
            // onPostResume shows it.
            pendingResult = result;
        }
    }

    private void markNewPhoto() {
        // newPhoto is only ever set to true here, never reset.
        if (photoData != null && !photoData.isSkyEditing()) {
            newPhoto = true;
        }
    }

    private void initCore(Bundle bundle) {
        landscapeLoader = new PhotoLandscapeHelper(this);
    }

    @Override
    protected void goBack() {
        rs.lib.AppLog.logTagged("SkyEraserActivity", "doBackPressed");
        BaseEditFragment fragment = findEraserFragment();
        // The edit fragment gets the first chance at the back press, and a true return consumes
        // it.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.goBack();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BaseEditFragment fragment = findEraserFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up button acts like back, but falls through to popping the back stack;
            // popping the last entry finishes the activity via onBackStackChanged.
            case android.R.id.home:
                BaseEditFragment fragment = findEraserFragment();
                if (fragment == null || !fragment.onBackPressed()) {
                    getSupportFragmentManager().popBackStack();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private BaseEditFragment findEraserFragment() {
        BaseEditFragment fragment = null;
        List<Fragment> list = getSupportFragmentManager().getFragments();
        // This returns null whenever the back stack is empty, even if fragments are attached;
        // otherwise the list is scanned from the end, so the last-added edit fragment wins.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            for (int i = list.size() - 1; i >= 0; i--) {
                Fragment f = list.get(i);
                if (f instanceof BaseEditFragment) {
                    fragment = (BaseEditFragment) f;
                    break;
                }
            }
        }
        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void goToStep(int step) {
        // Steps 1 and 10 both open the default settings, 4 and 6 do nothing, 5 finishes with the
        // photo, 7 finishes with no result set, and any unlisted step throws.
        switch (step) {
            case 1:
                FragmentNavigator.showSettingsDefault(getSupportFragmentManager(), true);
                break;
            case 2:
                FragmentNavigator.showPreviewDefault(getSupportFragmentManager(), false, true, false);
                break;
            case 3:
                // With sky editing, step 3 shows a preview without saving; otherwise it returns
                // the photo straight away.
                if (photoData.isSkyEditing()) {
                    FragmentNavigator.showPreviewNoSave(getSupportFragmentManager(), false);
                } else {
                    finishWithPhoto();
                }
                break;
            case 4:
            case 6:
                break;
            case 5:
                finishWithPhoto();
                break;
            case 7:
                finish();
                break;
            case 8:
                FragmentNavigator.showLevel(getSupportFragmentManager(), true, false);
                break;
            case 10:
                FragmentNavigator.showSettingsDefault(getSupportFragmentManager(), true);
                break;
            default:
                throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + step);
        }
    }

    /**
     * After a save the editor closes with the landscape as its result.
     */
    @Override
    public void initFragment() {
        // This avoids a second finish, and skips the null photo that finishWithPhoto would
        // dereference.
        if (isFinishing() || photoData == null) return;
        finishWithPhoto();
    }

    /**
     * Step 2 moves on to pan and crop; any other value goes back one screen.
     */
    @Override
    public void setOrientation(int orientation) {
        if (orientation == 2) {
            FragmentNavigator.showPreviewDefault(getSupportFragmentManager(), false, true, true);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void stepBack(int step) {
    	// The step value is ignored; each call pops exactly one back-stack entry.
    	getSupportFragmentManager().popBackStack();
    }

    @Override
    public void finishEditing() {
        finishWithPhoto();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Values land only in extras, so an intent extra with the same key still wins in
        // getBoolean.
        extras.putBoolean(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Intent extras take precedence over stored values; for example, if the intent carries
        // param_remove_source=true, a later putBoolean(false) still yields true here.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            if (b.containsKey(key)) {
                return getIntent().getExtras().getBoolean(key);
            }
        }
        return extras.getBoolean(key, defaultValue);
    }

    private void finishWithPhoto() {
        Intent resultIntent = new Intent();
        Uri uri;
        if (photoData.hasUri()) {
            uri = photoData.getUri();
        } else {
            String filename = photoData.landscapeInfo.getLocalPath();
            if (TextUtils.isEmpty(filename)) {
                finishWithResult(resultIntent, Activity.RESULT_CANCELED);
                return;
            }
            uri = Uri.parse("file://" + filename);
        }
        resultIntent.setData(uri);

        BaseEditFragment fragment = findEraserFragment();
        // The has-changes extra is included only when an edit fragment is on the back stack.
        if (fragment != null) {
            boolean hasChanges = fragment.hasChanges();
            resultIntent.putExtra("extra_has_changes", hasChanges);
        }
        // For sky editing, the URI string is registered as a new LandscapeInfo key carrying the
        // photo's manifest, replacing any entry with that key.
        if (photoData.isSkyEditing()){
            LandscapeInfoCollection infos = LandscapeInfoCollection.geti();
            String key = uri.toString();
            if (infos.get(key) != null) {
                infos.remove(key);
            }
            LandscapeInfo info = new LandscapeInfo(key);
            info.setManifest(photoData.landscapeInfo.getManifest());
            LandscapeInfoCollection.geti().put(info);
        }
        finishWithResult(resultIntent, Activity.RESULT_OK);
    }

    private void finishWithResult(Intent resultIntent, int result) {
        AppLog.debug("SkyEraserActivity", "finishWithResult");
        // Every result, cancelled ones included, carries the stored boolean extras.
        addSavedExtras(resultIntent);
        setResult(result, resultIntent);
        finish();
    }

    private void addSavedExtras(Intent resultIntent) {
        resultIntent.putExtras(extras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before isReady() reports true are dropped.
        if (!isReady()) {
            return;
        }
        switch (requestCode) {
            case 100:
                PhotoLandscapeHelper.LoadResult result = landscapeLoader.handleCaptureResult(requestCode, resultCode, data);
                if (!result.isValid()) {
                    finish();
                } else {
                    photoData = new PhotoData(result.getLandscape(), result.uri);
                    markNewPhoto();
                    // onActivityResult runs before the activity resumes, so onPostResume picks
                    // this result up.
                    pendingResult = result;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public PhotoLandscapeHelper getLandscapeHelper() {
        return landscapeLoader;
    }

    @Override
    public void requestPhotoData(int rotation, boolean requiresMask, final PhotoDataReceiver receiver) {
        AppLog.debug("SkyEraserActivity", "requestPhotoData: loading=%b, rotation=%b, requiresMask=%b", loading, rotation, requiresMask);
        // A receiver that is already waiting is not added twice.
        int index = pendingListeners.indexOf(receiver);
        if (index != -1) {
            AppLog.debug("SkyEraserActivity", "requestPhotoData: already listening");
            return;
        }
        pendingListeners.add(receiver);
        // A request made during a load only waits for that load, so its rotation and requiresMask
        // are not used; the loader keeps the first request's values.
        if (loading) {
            AppLog.debug("SkyEraserActivity", "requestPhotoData: already loading");
            return;
        }
        AppLog.debug("SkyEraserActivity", "requestPhotoData: loading ...");
        loading = true;
        getSupportLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<PhotoData>() {
            @Override
            public Loader<PhotoData> onCreateLoader(int i, Bundle bundle) {
                // Loader id 1 starts from the current photoData and applies the requested rotation
                // and mask need.
                PhotoDataLoader photoLoader = new PhotoDataLoader(getApplicationContext());
                photoLoader.setPhotoData(photoData);
                photoLoader.setRotation(rotation);
                photoLoader.setRequiresMask(requiresMask);
                return photoLoader;
            }

            @Override
            public void onLoadFinished(Loader<PhotoData> loader, PhotoData data) {
                AppLog.debug("SkyEraserActivity", "onLoadFinished: %s", data);
                onPhotoLoaded(data);
            }

            @Override
            public void onLoaderReset(Loader<PhotoData> loader) {
            }
        });
    }

    private void onPhotoLoaded(PhotoData data) {
        // Loader 1 is destroyed and loading is cleared, so the next request starts a fresh load.
        getSupportLoaderManager().destroyLoader(1);
        loading = false;
        // A null result is reported as an analytics assertion with the intent's action and data,
        // then the activity shows an error and finishes.
        if (data == null) {
            rs.lib.AppLog.logAnalyticsAssert("loadPhotoOrLandscapeError", "action=" + getIntent().getAction() + ",data=" + getIntent().getData());
            Toast.makeText(this, LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Merged into the existing photoData before the waiting receivers are notified, so
            // they see the updated shared state.
            setPhotoData(data);
            for (PhotoDataReceiver listener : pendingListeners) {
                listener.onPhotoDataLoaded(data);
            }
            pendingListeners.clear();
        }
    }

    @Override
    public void saveLandscape(PhotoLandscapeHelper.Callback2 callback) {
        AppLog.debug("SkyEraserActivity", "saveLandscape");
        saveCallback = callback;
        // Only one save task runs at a time; a second call only swaps the callback.
        if (saveTask != null) {
            AppLog.debug("SkyEraserActivity", "saveLandscape: already running");
            return;
        }
        // When the task is done, saveTask is cleared before the latest callback runs.
        saveTask = new SaveLandscapeTask(this, photoData, () -> {
            saveTask = null;
            if (saveCallback != null) {
                saveCallback.onFinished();
            }
        });
        // Read through getBoolean, so an intent extra for this key takes precedence over a value a
        // fragment stored.
        saveTask.setDeleteSource(getBoolean("param_remove_source", false));
        saveTask.execute();
    }

    @Override
    public PhotoData getPhotoData() {
        return photoData;
    }

    public void setPhotoData(PhotoData photo) {
        // The first load adopts the object; later loads copy into it, so references to photoData
        // held elsewhere stay current.
        if (photoData == null) {
            photoData = photo;
        } else {
            photoData.copyFrom(photo);
        }
    }

    private void openFromUri() {
        Intent resultIntent = new Intent();
        // sourceUri is wrapped in an intent and run through the same capture-result handling as
        // request code 100.
        resultIntent.setData(sourceUri);

        PhotoLandscapeHelper.LoadResult result = landscapeLoader.handleCaptureResult(100, Activity.RESULT_OK, resultIntent);
        if (!result.isValid()) {
            finish();
        } else {
            photoData = new PhotoData(result.getLandscape(), result.uri);
            // Posted so the fragment transaction runs after onInitialize returns; it is skipped if
            // the activity has begun finishing by then.
            UiThreadHelper.post(() -> {
                if (isFinishing()) return;
                if (externalLaunch) {
                    FragmentNavigator.showLevel(getSupportFragmentManager(), true, true);
                } else if (result.isPhoto()) {
                    throw new Error("NOT implemented");
                } else {
                    FragmentNavigator.showLevelFragment(getSupportFragmentManager(), true, true, false);
                }
            });
        }
    }

    @Override
    public void onBackStackChanged() {
        // Popping the last fragment closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Handles a result that arrived while the activity was not yet showing, such as one from
        // onActivityResult.
        if (pendingResult != null) {
            handlePendingResult();
        }
    }

    private void handlePendingResult() {
        boolean handled = false;

        // The log line records the intent's action and data and the photo state.
        StringBuilder b = new StringBuilder();
        b.append("handlePendingResult: ");
        Intent intent = getIntent();
        if (intent != null) {
            String prefix = "";
            b.append(prefix);
            b.append("action=");
            b.append(intent.getAction());
            b.append(", ");
            b.append("url=");
            b.append(intent.getData());
        }
        b.append(", photoData ");
        if (photoData != null) {
            b.append(photoData.toString());
        }
        rs.lib.AppLog.logTagged("SkyEraserActivity", b.toString());

        // Assumes photoData is set; sky editing always leads to the intro, whatever the action.
        if (photoData.isSkyEditing()) {
            FragmentNavigator.showIntro(getSupportFragmentManager(), true);
        } else {
            String action = getIntent().getAction();
            // With a null action, nothing is shown, though pendingResult is still cleared.
            if (action != null) {
                switch (action) {
                    case "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES":
                        openPropertiesSheet();
                        handled = true;
                        break;
                }
                if (!handled) {
                    // A new photo's local file is scanned only when media scanning is enabled.
                    if (StorageHelper.isMediaScanEnabled(this) && newPhoto) {
                        String filename = photoData.landscapeInfo.getLocalPath();
                        StorageHelper.scanFile(this, filename);
                    }
                    // A view that wants sky opens the editor unless extra_select_action is false,
                    // which opens the options screen instead; any other view opens the preview.
                    if (photoData.landscapeInfo.getManifest().getDefaultView().wantSky()) {
                        if (getIntent().getBooleanExtra("extra_select_action", true)) {
                            FragmentNavigator.showEditor(getSupportFragmentManager(), true, true);
                        } else {
                            FragmentNavigator.showOptionsDefault(getSupportFragmentManager(), true, true, true);
                        }
                    } else {
                        FragmentNavigator.showPreview(getSupportFragmentManager(), true, true, true, true);
                    }
                }
            }
        }
        // Cleared so a later onPostResume does not show the first screen again.
        pendingResult = null;
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    private void openPropertiesSheet() {
        FragmentNavigator.showSettings(getSupportFragmentManager(), true, true);
    }
}
