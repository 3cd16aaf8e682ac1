/*
 * Base for the sky-eraser edit screens: it loads the photo data from the host activity, shows
 * progress, saves the landscape and shows fading hints. On view creation it requests photo data
 * when the current data is missing, recycled or has no photo, and otherwise posts a delivery of
 * the existing data. Either way the result goes through onPhotoDataLoaded, which hides progress.
 * Saving has two paths chosen by DeviceInfo.useScopedStorage: a storage-access wizard, possibly
 * followed by landscape migration, or a runtime WRITE_EXTERNAL_STORAGE request. Both paths end in
 * saveLandscapeNow, and onFinished then marks the screen as changed. Progress shows in the
 * activity's inline ProgressView when there is one, and otherwise in a modal ProgressDialog.
 */
package yo.skyeraser.ui.actions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import rs.lib.android.util.DeviceInfo;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;
import app.ActivityResultController;
import app.R;
import yo.host.Host;
import yo.host.StoragePermissionWizard;
import yo.host.migration.MoveLandscapesTask;
import yo.host.ui.landscape.controllers.LandscapeMigrationController;
import yo.host.ui.landscape.event.ObservableList;
import yo.host.ui.landscape.event.model.ProgressState;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.data.PhotoRequestHandler;
import yo.skyeraser.ui.view.ProgressView;
import yo.skyeraser.ui.view.TransientNotification;
import yo.skyeraser.util.AppLog;
import yo.skyeraser.util.SystemUiHelper;

/**
 * Subclasses supply the title and the editable flag. Attaching to an activity that is not a
 * StepNavigator throws ClassCastException, and getProgressView is read through a cast to
 * SkyEraserActivity.
 */
public abstract class BaseEditFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, PhotoLandscapeHelper.Callback2 {

    private static final String CLASS_NAME = BaseEditFragment.class.getCanonicalName();

    private Handler handler;

    private StepNavigator listener;

    private boolean restored;

    private ProgressDialog progressDialog;

    /**
     * saveOnExit and finishOnExit come from the fragment arguments. progressFlag is what
     * isHintShown and hasChanges report, and onFinished sets it to true after a save.
     */
    private boolean finishOnExit, saveOnExit, progressFlag;

    protected final String tag;

    private View hintView;

    /**
     * Also used as a token by HideHintRunnable; hideHint resets it to 0 so that pending auto-hides
     * stop matching.
     */
    private long hintShownTime; // time of last hint show

    private static final int SAVE_PERMISSION_REQUEST_CODE = 11;

    private ProgressView progressView;

    private ActivityResultController activityResultHandler;

    /**
     * Built in the constructor with this fragment and activityResultHandler, so wizard results
     * arrive through onActivityResult.
     */
    private final StoragePermissionWizard permissionHelper;

    private boolean wizardListenerAdded;

    /**
     * Read by the one wizard listener when it fires, so the listener uses the isNew of the most
     * recent save request rather than the first.
     */
    private boolean wizardSaveIsNew;

    /**
     * At most one runtime permission request is tracked; a new request replaces any earlier one
     * that has not been answered.
     */
    private PendingPermission pendingPermission;

    private LandscapeMigrationController landscapeManager;

    /**
     * Fed by landscapeManager; the observer in onCreate turns its visible flag into showProgress2
     * or hideProgress2 calls.
     */
    private MutableLiveData<ProgressState> landscapeState;

    public BaseEditFragment(String tag) {
        this.tag = tag;

        activityResultHandler = new ActivityResultController(SAVE_PERMISSION_REQUEST_CODE);
        permissionHelper = new StoragePermissionWizard(this, activityResultHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(tag, "onCreate: state=%s", savedInstanceState);
        handler = new Handler();
        Bundle bundle = getArguments();
        if (bundle != null) {
            saveOnExit = bundle.getBoolean("arg_save_on_exit", false);
            finishOnExit = bundle.getBoolean("arg_finish_on_exit", false);
        }

        // Only onSaveInstanceState writes extra_restored, so restored is true only when this
        // instance is recreated from saved state.
        restored = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);

        landscapeState = new ObservableList<>();
        // Observed with this fragment as lifecycle owner, so migration progress updates stop once
        // the fragment is destroyed.
        landscapeState.observe(this, state -> {
            if (state.visible) showProgress2();
            else hideProgress2();
        });

        landscapeManager = new LandscapeMigrationController();
        landscapeManager.setViewState(landscapeState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.debug(tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (StepNavigator) activity;
            getFragmentManager().addOnBackStackChangedListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAcceptListener");
        }

        // Null here means showProgress2 falls back to a ProgressDialog.
        progressView = ((SkyEraserActivity) getActivity()).getProgressView();
    }

    protected StepNavigator getListener() {
        return listener;
    }

    public void setStatusBarVisible(boolean visible) {
        // The status bar is changed only on screens where isStatusBarVisible returns true;
        // elsewhere the call does nothing.
        if (isStatusBarVisible()) {
            SystemUiHelper.updateSystemUi(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), visible, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info(tag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug(tag, "onStart");
    }

    @Override
    public void onStop() {
        AppLog.debug(tag, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.debug(tag, "onDestroy");
        // Lets the controller deliver any result it still holds before the migration is cancelled
        // and the controller dropped.
        activityResultHandler.dispatchResult();
        landscapeManager.cancelMigration();
        landscapeManager = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(tag, "onDestroyView");
        recycle();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultHandler.handleActivityResult(requestCode, resultCode, data);
    }

    protected void recycle() {
        AppLog.debug(tag, "recycle");
    }

    protected abstract String getTitle();

    protected void updateTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Both the activity and its support action bar may be missing, for example after detach;
        // in that case the title is left unchanged.
        if (activity == null || activity.getSupportActionBar() == null) return;
        String title = getTitle();
        activity.getSupportActionBar().setTitle(title);
    }

    protected void showProgressDialog() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // The progressDialog == null check keeps it to one dialog; dismissProgressDialog clears
        // the field so a later call can show a new one.
        if (activity != null && progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(LocaleManager.translate("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    /**
     * Is progress bar showing.
     *
     * @return true if progress bar is showing
     */
    protected boolean isProgressVisible() {
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    protected void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);

            // The inline view is always reset to indeterminate with the "Please wait..." text,
            // whatever it showed before.
            ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);

            progressBar.setIndeterminate(true);

            TextView progressText = (TextView) progressView.findViewById(R.id.progress_text);

            progressText.setText(LocaleManager.translate("Please wait..."));
        }
    }

    protected void hideProgressView() {
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean requiresPhotoData = requiresPhotoData();
        AppLog.info(tag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        // requestPhotoData shows progress, and onPhotoDataLoaded hides it when the request
        // finishes.
        if (requiresPhotoData) {
            requestPhotoDataOnce();
        } else {
            // Posted rather than called directly, so onPhotoDataLoaded runs after the subclass's
            // onViewCreated body has finished.
            handler.post(() -> loadPhotoDataDelayed());
        }

        SystemUiHelper.updateSystemUi(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), isStatusBarVisible(), false);
    }

    protected boolean isStatusBarVisible() {
        return true;
    }

    private void loadPhotoDataDelayed() {
        PhotoData data = getPhotoData();
        if (data != null) onPhotoDataLoaded(data);
    }

    public void requestPhotoData(int country) {
        AppLog.info(tag, "requestPhotoData");
        showProgress2();
        // The editable flag from the subclass goes with the request; the callback hands the loaded
        // data to onPhotoDataLoaded.
        getDataHolder().requestPhotoData(country, isEditable(), data -> {
            AppLog.info(tag, "onRequestFinished");
            onPhotoDataLoaded(data);
        });
    }

    protected void showProgress2() {
        AppLog.info(tag, "showProgress");
        if (progressView != null) {
            showProgress();
        } else {
            showProgressDialog();
        }
    }

    protected void hideProgress2() {
        AppLog.info(tag, "hideProgress");
        if (progressView != null) hideProgressView();
        // The dialog is dismissed even when the inline view exists, which also closes a dialog
        // shown before progressView was set.
        dismissProgressDialog();
    }

    public void onPhotoDataLoaded(PhotoData data) {
        AppLog.info(tag, "onPhotoDataLoaded");
        hideProgress2();
    }

    public final void requestPhotoDataOnce() {
        requestPhotoData(0);
    }

    /**
     * @return true if fragment needs a sourcePhotoData to perform the function
     */
    protected boolean requiresPhotoData() {
        PhotoData data = getPhotoData();
        return data == null || data.isRecycled() || data.photo == null;
    }

    protected PhotoData getPhotoData() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // Returns null rather than throwing when the activity is gone or does not implement
        // PhotoRequestHandler.
        return activity != null && activity instanceof PhotoRequestHandler ? ((PhotoRequestHandler) activity).getPhotoData() : null;
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    synchronized public PhotoRequestHandler getDataHolder() {
        Object activity = getActivity();

        // A null activity casts to null without error; only a non-null activity of another type
        // reaches the catch.
        try {
            return (PhotoRequestHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement SkyEraserDataHolder");
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only the visible screen updates the title, so screens hidden in the back stack do not
        // overwrite it.
        if (isVisible()) updateTitle();
    }

    public boolean isProgressShowing() {
        return isProgressVisible();
    }

    public abstract boolean isEditable();

    public EditorCallbacks getEditActionHost() {
        return getActivity() instanceof EditorCallbacks ? (EditorCallbacks) getActivity() : null;
    }

    public PreferenceStore getLandscapeParams() {
        return getActivity() instanceof PreferenceStore ? (PreferenceStore) getActivity() : null;
    }

    public boolean isHintShown() {
        return progressFlag;
    }

    protected void setHintShown(boolean hintShown) {
        this.progressFlag = hintShown;
    }

    protected void saveLandscape(boolean isNew) {
        // With scoped storage the save goes through the storage wizard; otherwise it goes through
        // the runtime write permission.
        if (DeviceInfo.useScopedStorage) {
            saveLandscapeWithPermissionCheck(isNew);
            return;
        }

        saveWithStoragePermission(isNew);
    }

    private void saveLandscapeWithPermissionCheck(final boolean isNew) {
        // When storage access already exists, the wizard is skipped and the save runs at once.
        if (!Host.getInstance().getModel().getLandscapeStorage().hasAccess()) {

            // The listener is added once; it saves with the isNew value of the latest call.
            wizardSaveIsNew = isNew;
            if (!wizardListenerAdded) {
                wizardListenerAdded = true;
                permissionHelper.resultDispatcher.add(result -> {
                    saveLandscapeIfConfirmed(result == StoragePermissionWizard.WizardResult.OK, wizardSaveIsNew);
                });
            }

            permissionHelper.start(StoragePermissionWizard.WizardMode.SAVE_LANDSCAPE);
            return;
        }

        saveLandscapeNow(isNew);
    }

    private void saveLandscapeIfConfirmed(boolean confirmed, boolean isNew) {
        if (confirmed) {
            // When landscapes must first be moved, the save runs from the migration's finished
            // signal. Each such call adds one more listener before the migration starts.
            if (MoveLandscapesTask.isMoveNeeded(getActivity())) {
                landscapeManager.finishedSignal.add(result -> {
                    saveLandscapeInternal(isNew);
                });
                landscapeManager.startMigration();
                return;
            }

            saveLandscapeInternal(isNew);
        }
    }

    private void saveLandscapeInternal(boolean isNew) {
        saveLandscapeNow(isNew);
    }

    private void saveWithStoragePermission(final boolean isNew) {
        // Denied: a dialog offers Retry, which runs this method again. Granted, including
        // immediately on API levels below M: the save proceeds.
        requestPermissionSafely(granted -> {
            if (!granted) {
                showPermissionDeniedDialog(isNew);
                return;
            }

            saveLandscapeNow(isNew);
        }, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, SAVE_PERMISSION_REQUEST_CODE);
    }

    /**
     * When isNew is false, the photo data must report isNewLandscape, or an IllegalStateException
     * is thrown. Its file name is then checked for an existing landscape before writing. When
     * isNew is true, the save starts directly.
     */
    private void saveLandscapeNow(boolean isNew) {
        PhotoRequestHandler callback = getDataHolder();
        PhotoData data = callback.getPhotoData();
        if (!isNew) {
            // If landscape with the same name exists, ask whether to replace it
            LandscapeInfo info = getDataHolder().getPhotoData().landscapeInfo;
            if (!data.isNewLandscape())
                throw new IllegalStateException("It is NOT a new landscape");

            boolean exists = false;

            // Without scoped storage, the helper's cached-file check is used; the meaning of the
            // argument 1 is not shown here.
            if (!DeviceInfo.useScopedStorage) exists = getDataHolder().getLandscapeHelper().hasCachedFile(data, 1);
            else {
                androidx.documentfile.provider.DocumentFile storageRoot = Host.getInstance().getModel().getLandscapeStorage().getDir("my");
                // Without the "my" directory nothing is saved: only an "Error" toast is shown, and
                // no progress is started.
                if (storageRoot == null) {
                    Toast.makeText(getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
                    return;
                }

                String fileName = PhotoLandscapeHelper.getLandscapeFileName(info);
                exists = storageRoot.findFile(fileName) != null;
            }

            // A name clash opens an overwrite dialog. Yes starts the same save as below, and
            // Cancel or dismissal leaves everything as it was. When the activity is gone, nothing
            // is shown and nothing is saved.
            if (exists) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(LocaleManager.translate("Landscape"));
                    builder.setMessage(LocaleManager.format("The landscape \"{0}\" already exists. Overwrite it?", info.getManifest().getName()));
                    builder.setPositiveButton(LocaleManager.translate("Yes"), (dialog, which) -> {
                        showProgress2();
                        getDataHolder().saveLandscape(() -> onFinished());
                    });
                    builder.setNegativeButton(LocaleManager.translate("Cancel"), (dialog, which) -> {
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
                return;
            }
        }

        showProgress2();
        getDataHolder().saveLandscape(() -> onFinished());
    }

    @Override
    public void onFinished() {
        // getLandscapeParams returns null when the activity is not a PreferenceStore; the call
        // assumes it is one.
        getLandscapeParams().putBoolean("param_landscape_updated", true);
        setHintShown(true);
        hideProgress();
    }

    public void showPermissionDeniedDialog(final boolean isNewLandscape) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = LocaleManager.translate(LocaleManager.translate("New landscape"));
        // The message is about the storage permission, and Retry goes back through
        // saveWithStoragePermission with the same isNew.
        builder.setMessage(LocaleManager.translate("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true).setTitle(title).setNegativeButton(LocaleManager.translate("Cancel"), (dialog, which) -> {
        }).setPositiveButton(LocaleManager.translate("Retry"), (dialog, which) -> saveWithStoragePermission(isNewLandscape));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void hideProgress() {
        hideProgress2();
    }

    protected void showHint(ViewGroup container, String text, long millis) {
        showHint(container, text, false, millis);
    }

    protected void showHint(ViewGroup container, String text) {
        showHint(container, text, false, -1l);
    }

    /**
     * Shows text in the first child of container, creating a TransientNotification there on first
     * use. movingBoundaries picks the highlighted style, and a timeout of zero or less means the
     * hint stays until hideHint.
     */
    protected void showHint(ViewGroup container, String text, final boolean movingBoundaries, long autoHideHelpTimeout) {
        AppLog.debug(tag, "showHint: message=%s", text);
        // A hint from an earlier call starts fading out before the new one is shown.
        if (hintView != null) hideHint();
        Activity activity = getActivity();
        if (activity != null) {
            final TransientNotification help;
            // Reusing the child keeps one notification per container; hideHint only makes it
            // invisible, so it stays in place for the next call.
            if (container.getChildCount() == 0) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View child = inflater.inflate(R.layout.view_transient_notification, container, false);
                container.addView(child);
                help = (TransientNotification) child;
            } else {
                help = (TransientNotification) container.getChildAt(0);
            }

            TextView message = (TextView) help.findViewById(R.id.message);
            message.setText(text);

            hintView = help;

            Animation animation = AnimationUtils.loadAnimation(help.getContext(), R.anim.fade_in);
            animation.setDuration(500L);
            animation.setInterpolator(new LinearInterpolator());
            final View childView = help;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation1) {
                    if (movingBoundaries)
                        help.showHighlight();
                    else help.showNormal();
                }

                @Override
                public void onAnimationEnd(Animation animation1) {
                    childView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation1) {
                }
            });

            childView.startAnimation(animation);

            // Example: a hint at 1000 ms with a 3000 ms timeout, then another at 2000 ms; the
            // first runnable sees 1000 ≠ 2000 and leaves the second hint up.
            hintShownTime = System.currentTimeMillis();
            if (autoHideHelpTimeout > 0) {
                handler.postDelayed(new HideHintRunnable(hintShownTime), autoHideHelpTimeout);
            }
        }
    }

    protected void hideHint() {
        // Zeroing the time makes every pending HideHintRunnable miss its match.
        hintShownTime = 0;
        if (hintView != null) {
            AppLog.debug(tag, "hideToast");

            View view = hintView;

            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
            animation.setDuration(500L);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation1) {
                }

                @Override
                public void onAnimationEnd(Animation animation1) {
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation1) {
                }
            });

            view.startAnimation(animation);

            // Cleared at once, so a new showHint does not fade out a view that is already fading.
            hintView = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are ignored unless they are for the pending permission with the same request
        // code; other requests leave the pending entry in place.
        if (pendingPermission == null || !ObjectUtils.contains(permissions, pendingPermission.permission)
                || (pendingPermission.requestCode != requestCode)) {
            return;
        }

        // Only the first grant result is read, since requestPermissionSafely always asks for one
        // permission.
        boolean ok = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        pendingPermission.listener.onPermissionResult(ok);
        pendingPermission = null;
    }

    protected SkyEraserActivity getSkyEraserActivity() {
        return (SkyEraserActivity) getActivity();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionSafely(PermissionResultListener listener, String permission, int requestCode) {
        // Runtime permissions do not exist below M, so the listener is told the permission is
        // granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onPermissionResult(true);
        } else {
            int hasPermission = getActivity().checkSelfPermission(permission);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionResult(true);
            } else {
                // The request is recorded before it is made, so that onRequestPermissionsResult
                // can match the answer to its listener.
                pendingPermission = new PendingPermission(requestCode, listener, permission);
                requestPermissions(new String[]{permission}, requestCode);
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isRestored() {
        return restored;
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }

    /**
     * Back press from the activity; true when the screen took it (a save or progress in the way).
     */
    public boolean onBackPressed() {
        // The base returns whether the inline progress view is visible; subclasses change this by
        // overriding isProgressShowing.
        return isProgressShowing();
    }

    /**
     * Whether the edits of this screen live only in memory and must be kept aside if the activity
     * is destroyed for recreation.
     */
    public boolean requiresBackup() {
        return false;
    }

    /**
     * Whether the landscape was changed on this screen.
     */
    public boolean hasChanges() {
        return isHintShown();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    private class HideHintRunnable implements Runnable {
        private long hintTime;

        private HideHintRunnable(long hintShownTime) {
            this.hintTime = hintShownTime;
        }

        @Override
        public void run() {
            // Hides only if no newer hint was shown and hideHint has not run since this runnable
            // was posted.
            if (hintShownTime == hintTime && hintView != null) hideHint();
        }
    }

    public interface PermissionResultListener {
        void onPermissionResult(boolean result);
    }

    private class PendingPermission {
        private int requestCode;
        private PermissionResultListener listener;
        private final String permission;

        public PendingPermission(int requestCode, PermissionResultListener listener, String permission) {
            this.listener = listener;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }
}
