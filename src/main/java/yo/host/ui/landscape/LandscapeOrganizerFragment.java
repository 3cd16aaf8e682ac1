/*
 * Builds the landscape organizer screen: a vertical list of category rows, each holding a
 * horizontal list or a two-row grid of landscape thumbnails, with top-section and speed-dial child
 * fragments above it. createContentView wires the views and then registers observers on the view
 * model's LiveData streams, which drive progress, dialogs, action mode, toasts, permission
 * requests, scrolling, row refreshes and navigation requests that become activity launches. User
 * input goes back to the view model through click, long-click, action-mode and scroll callbacks.
 * The maps categoryLists and categoryListsByPosition are filled as category rows bind. They let
 * thumbnail-loaded events, item changes and scroll requests reach the right inner list. Activity
 * results go first to a restoration handler when one exists, and otherwise to the view model.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.android.util.DrawableUtils;
import rs.lib.android.util.IntentFactory;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;
import rs.lib.util.ScreenUtils;

import app.ActivityResultController;
import app.PermissionCallback;
import app.PermissionRequester;
import app.R;
import yo.app.view.ads.RewardedVideoWithFallbackController;
import yo.host.StoragePermissionWizard;
import yo.host.ui.StoreLauncher;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.event.model.ActionModeState;
import yo.host.ui.landscape.event.model.DialogState;
import yo.host.ui.landscape.event.model.ItemScrollState;
import yo.host.ui.landscape.event.model.NavigationRequest;
import yo.host.ui.landscape.event.model.LandscapeSelection;
import yo.host.ui.landscape.event.model.ShowcaseState;
import yo.host.ui.landscape.event.model.ProgressState;
import yo.host.ui.landscape.event.model.MessageState;
import yo.host.ui.landscape.event.model.state.CategoryReloadResult;
import yo.host.ui.landscape.event.model.state.ItemStateChange;
import yo.host.ui.landscape.event.model.state.TopSectionVisibility;
import yo.host.ui.landscape.thumbnail.ItemSizeCalculator;
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader;
import yo.lib.android.BaseFragment;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.transition.ViewTransitioner;
import yo.skyeraser.ui.view.ProgressView;

/**
 * Fragment with the landscape organizer UI: landscape categories, their landscapes and related actions.
 */
public class LandscapeOrganizerFragment extends BaseFragment {
    /**
     * Log tag for every AppLog call in this class; the constructor also passes it to the base
     * fragment.
     */
    private static final String TAG = "LandscapeOrganizerFragment";
    private ProgressView progressView;
    private LandscapeOrganizerViewModel viewModel;
    private StoragePermissionWizard restorer;
    private ActivityResultController activityResultHandler;
    private AlertDialog unlockDialog;
    private ActionMode actionMode;
    private RecyclerView categoriesList;
    private CategoriesAdapter categoriesAdapter;
    /**
     * One pool handed to every inner category list, so landscape item views scrolled out of one
     * row can be reused by another; all inner adapters inflate the same item layout.
     */
    private RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Inner landscape list per category id, used to route thumbnail-loaded, item-change and
     * category-change events to one row. Entries are added or overwritten on every bind and
     * removed only when updateCategoryState sees a removed category.
     */
    private Map<String, RecyclerView> categoryLists = new HashMap<>();
    /**
     * Inner list per outer adapter position, recorded only on a holder's first bind; scrollToItem
     * looks lists up here by category index.
     */
    private SparseArray<RecyclerView> categoryListsByPosition = new SparseArray<>();
    private View topSection;
    /**
     * Set when an item scroll is deferred or started, and not cleared anywhere in this class. Once
     * it is true, bindCategory no longer applies the stored ItemScrollState, so the bind-time
     * scroll runs at most once per fragment instance.
     */
    private boolean pendingScroll;
    private Drawable lockIcon;
    private PermissionRequester permissionHelper;
    private LandscapeThumbnailLoader thumbnailManager;
    /**
     * Edge length in pixels of a square thumbnail, computed once per view creation. Item layouts,
     * stub rows, the loader's target size, scroll offsets and fitsOnScreen all use it, so loaded
     * images match their slots.
     */
    private int thumbnailSize;
    private Button eraserButton;
    private RewardedVideoWithFallbackController rewardedVideoController;
    /**
     * Kept as a field so scrollToCategory can call scrollToPositionWithOffset on the outer list
     * directly.
     */
    private LinearLayoutManager layoutManager;

    public LandscapeOrganizerFragment() {
        setLogTag(TAG);
    }

    /**
     * Order of setup: toolbar and title, thumbnail loader, the outer list with its decoration and
     * listeners, then the view model and all observers. After that come viewModel.onCreate and
     * reloadLandscapes, and on first creation only, the child fragments.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's support action bar while this view exists;
        // onDestroyView sets it back to null.
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackClickListener(getActivity()));
        // The Up arrow is shown only when DisplayConfig marks the device as a phone; the
        // navigation click listener is set either way.
        if (DisplayConfig.isPhone) {
            androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }

        String titleText = LocaleManager.translate("Landscapes");
        setActivityTitle(titleText);

        permissionHelper = new PermissionRequester(this);

        progressView = (ProgressView) view.findViewById(R.id.progress_view);

        topSection = view.findViewById(R.id.top_section);
        // The loader is given the same square size as the item layouts built in
        // createItemViewHolder and StubViewHolder.
        thumbnailSize = ItemSizeCalculator.calculateItemSize(getActivity());
        thumbnailManager = new LandscapeThumbnailLoader(getActivity());
        thumbnailManager.setSize(new Point2(thumbnailSize, thumbnailSize));
        // These listeners read the viewModel field only when they fire, so it does not matter that
        // the field is assigned further down in this method.
        thumbnailManager.updateSignal.add((Listener<Event>) (event) -> {
            viewModel.markCategoriesShown();
        });

        // The event carries the entry and its position within its category's inner list. Only that
        // one position is rebound. If no row for the category has bound yet, the event is logged
        // and dropped.
        thumbnailManager.loadedItems.add((event) -> {
            int pos = event.index;
            LandscapeEntry entry = event.item;
            RecyclerView list = categoryLists.get(entry.categoryId);
            if (list == null) {
                AppLog.logFormatted(TAG, "onThumbnailReady: list NOT found for %s", entry.categoryId);
            } else {
                list.getAdapter().notifyItemChanged(pos);
            }

        });

        categoriesList = (RecyclerView) view.findViewById(R.id.categories_list);
        // 92dp is converted to pixels once and applied as bottom space under the last adapter row
        // only. At density 3 that gives 276px.
        final int bottomMargin = ViewMatrixUtil.dpToPx(getActivity(), 92);
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The last row is judged against the adapter's current count, including a trailing
                // loading or error row. With 5 categories and a loading row the count is 6, so
                // only position 5 gets the margin.
                int childAdapterPosition = parent.getChildAdapterPosition(view);
                if (childAdapterPosition == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomMargin;
                } else {
                    outRect.bottom = 0;
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setNestedScrollingEnabled(true);
        // A tap while a fling is still settling stops the fling at once. Returning false means
        // this listener never takes the gesture, so the list and its item views still handle it
        // normally.
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    AppLog.logFormattedIfDebug(TAG, "stopScroll");
                    rv.stopScroll();
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // Starts with no categories; rows appear when reload() copies the view model's list, which
        // happens on any visibility-state value or on a removed category.
        categoriesAdapter = new CategoriesAdapter(Collections.emptyList());
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Remembers the last state so onFragmentAttached is called once per change into
            // DRAGGING rather than on repeated callbacks with the same state.
            private int lastScrollState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
                if (lastScrollState != scrollState) {
                    if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        viewModel.onFragmentAttached();
                    }
                    lastScrollState = scrollState;
                }
            }
        });



        // The view model is scoped to this fragment. Every observer below uses the fragment as its
        // lifecycle owner, so callbacks stop when it is destroyed.
        viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel.class);

        // A null status is ignored; otherwise the status's visible flag chooses between showing
        // and hiding the progress overlay.
        viewModel.getShowcaseStatus().observe(this, (ProgressState status) -> {
            if (status == null) {
                return;
            }

            if (status.visible) {
                showProgress(status);
            } else {
                hideProgress();
            }
        });

        viewModel.getSettingsEvent().observe(this, (TopSectionVisibility visibility) -> {
            setTopSectionVisible(visibility);
        });

        // The Boolean value itself is not read: any emission, true or false, rebuilds the outer
        // list from the view model's current landscapes.
        viewModel.getVisibilityState().observe(this, (Boolean visible) -> {
            checkActivityReady();
        });

        viewModel.getPhotoStatus().observe(this, (ActionModeState actionState) -> {
            toggleActionMode(actionState);
        });

        viewModel.getSelectionEvent().observe(this, (ItemStateChange change) -> {
            updateItemState(change);
        });

        viewModel.getMergedState().observe(this, (CategoryReloadResult result) -> {
            updateCategoryState(result);
        });

        viewModel.getPermissionEvent().observe(this, (LandscapeSelection state) -> {
            requestPermission(state);
        });

        viewModel.getNavigationEvent().observe(this, (NavigationRequest action) -> {
            handleAction(action);
        });

        viewModel.getAlertEvent().observe(this, (MessageState toast) -> {
            showToast(toast);
        });

        // Posting to the list defers the scroll to a later main-thread turn, after layout queued
        // by the same update; category scrolls from here are never centered.
        viewModel.getScrollToCategory().observe(this, (Integer order) -> {
            categoriesList.post(() -> scrollToCategory(order, false));
        });
        viewModel.getCategoryScrollEvent().observe(this, (ItemScrollState state) -> {
            categoriesList.post(() -> handleItemScrollState(state));
        });

        viewModel.getRestoringState().observe(this, (Boolean state) -> {
            updateEraserButton(state);
        });

        viewModel.getExitEvent().observe(this, (DialogState state) -> {
            handleUnlockDialog(state);
        });

        viewModel.getDialogEvent().observe(this, (DialogState state) -> {
            showConfirmDialog(state);
        });

        viewModel.getStorageWarningEvent().observe(this, (Boolean restore) -> {
            handleRestoration(restore);
        });

        View testSection = view.findViewById(R.id.test_section);
        testSection.setVisibility(View.GONE);
        view.findViewById(R.id.test_button).setOnClickListener((w) -> {
            StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
        });

        // Tinted once and shared by every locked item's icon.
        lockIcon = DrawableUtils.getTintedDrawable(getActivity(), R.drawable.ic_key_24dp, 0xC1FFFFFF);

        // Arguments and saved state reach the view model before the first load, and after all
        // observers above are registered.
        viewModel.onCreate(getArguments(), savedInstanceState);
        viewModel.reloadLandscapes();

        // Child fragments are added only on first creation. After recreation the child fragment
        // manager restores them itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            TopSectionFragment topFragment = new TopSectionFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.speed_dial_section, new LandscapeSpeedDialFragment()).replace(R.id.top_section, topFragment).commit();
        }

        return view;
    }

    /**
     * Releases the toolbar from the activity's action bar so the activity does not keep a toolbar
     * from a destroyed view.
     */
    @Override
    public void onDestroyView() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar((Toolbar) null);
        super.onDestroyView();
    }

    /**
     * Resets the thumbnail loader without its flag, starts its dispose timer, and disposes the ad
     * and permission helpers. Nulling those fields makes the null checks in onResume, onPause and
     * onRequestPermissionsResult skip them afterwards. The view model is told last.
     */
    @Override
    public void onReleaseResources() {
        thumbnailManager.reset(false);
        thumbnailManager.startDisposeTimer();
        if (rewardedVideoController != null) {
            rewardedVideoController.dispose();
            rewardedVideoController = null;
        }
        if (permissionHelper != null) {
            permissionHelper.release();
            permissionHelper = null;
        }
        viewModel.onDestroyFragment();
    }

    /**
     * Results go to permissionHelper, which holds the callbacks registered by requestPermission;
     * after release they are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * activityResultHandler exists only after handleRestoration created one. A result it reports
     * as used stops here; every other result, and all results before then, go to the view model.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultHandler != null) {
            boolean used = activityResultHandler.handleActivityResult(requestCode, resultCode, data);
            if (used) {
                return;
            }
        }

        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    /**
     * Maps each request code from the view model to the launcher that opens the matching screen.
     * The same code is passed on to startActivityForResult, so onActivityResult can hand it back
     * to the view model. Codes 7 and 8 share a launcher, as do 11 to 13. Code 10 opens a URI
     * without waiting for a result, and unknown codes are ignored.
     */
    private void handleAction(NavigationRequest action) {
        switch (action.requestCode) {
            case 2:
                captureImage(action);
                break;
            case 3:
                openPhotoSource(action.requestCode);
                break;
            case 4:
                startPickerIntent(action);
                break;
            case 5:
                openEraserProperties(action);
                break;
            case 6:
                shareLandscape(action);
                break;
            case 7:
            case 8:
                openEraserLandscape(action);
                break;
            case 9:
                openEraserNewPhoto(action);
                break;
            case 10:
                StoreLauncher.openUri(getActivity(), action.uri);
                break;
            case 11:
            case 12:
            case 13:
                startPickerForResult(action.requestCode);
                break;
            default:
                break;
        }
    }

    /**
     * The caller's request code is kept so the picked result reaches the view model under the code
     * it asked for.
     */
    private void startPickerForResult(int requestCode) {
        startActivityForResult(IntentFactory.getPickerIntent(), requestCode);
    }

    /**
     * The ad controller is resumed only if one exists; onHintRequested is called on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rewardedVideoController != null) {
            rewardedVideoController.onActivityResume();
        }
        viewModel.onHintRequested();
    }

    /**
     * The ad controller is paused before the base fragment's own pause handling.
     */
    @Override
    public void onPause() {
        if (rewardedVideoController != null) {
            rewardedVideoController.onActivityPause();
        }

        super.onPause();
    }

    /**
     * All saved state is written by the view model.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        viewModel.onSaveState(outState);
    }

    /**
     * The view model decides; true means the back press was handled here and goes no further.
     */
    @Override
    public boolean consumeBackPressed() {
        return viewModel.onBackPressed();
    }

    /**
     * Reloads the outer adapter from the view model's current landscapes list.
     */
    private void checkActivityReady() {
        categoriesAdapter.reload();
    }

    private void setTopSectionVisible(TopSectionVisibility state) {
        topSection.setVisibility(state.visible ? View.VISIBLE : View.GONE);
    }


    /**
     * A null or hidden state does nothing. Each visible state builds a new dialog that is not
     * stored, so it can only be closed by the user. Only Yes reaches the view model; No and cancel
     * just close it.
     */
    private void showConfirmDialog(DialogState state) {
        if (state == null || state.visible == false) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(state.message);
        builder.setPositiveButton(LocaleManager.translate("Yes"), (dialog, which) -> {
            viewModel.onDownloadAction();
        });

        builder.setNegativeButton(LocaleManager.translate("No"), (dialog, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(dialog1 -> {
        });
        dialog.show();
    }

    /**
     * A visible state opens a new unlock dialog; a hidden state dismisses the stored one if any.
     * The field is cleared in both hidden cases.
     */
    private void handleUnlockDialog(DialogState state) {
        if (state == null) {
            return;
        }

        if (state.visible) {
            showUnlockDialog();
        } else {
            if (unlockDialog != null) {
                unlockDialog.dismiss();
            }

            unlockDialog = null;
        }
    }

    /**
     * The shown dialog is stored after show(). Its dismiss listener clears the field however the
     * dialog closes, so a non-null field means the dialog is on screen.
     */
    private void showUnlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String titleText = LocaleManager.translate("Get Full Version");
        builder.setTitle(titleText);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.unlock_landscape_dialog, null);
        Button unlockButton = (Button) v.findViewById(R.id.install_full_version);
        unlockButton.setText(LocaleManager.translate("Unlock landscape"));
        unlockButton.setOnClickListener((w) -> {
            viewModel.onDefaultClick();
        });

        TextView unlockText = (TextView) v.findViewById(R.id.install_full_version_text);
        unlockText.setText(LocaleManager.translate("All the landscapes available in Full Version of YoWindow"));

        builder.setView(v);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(((dialog1) -> {
            unlockDialog = null;
        }));

        dialog.show();
        unlockDialog = dialog;
    }

    /**
     * Collapses the button with a transition only when it is visible and restoring is false; while
     * eraserButton is null nothing happens.
     */
    private void updateEraserButton(boolean restoring) {
        if (eraserButton == null) {
            return;
        }

        if (eraserButton.getVisibility() == View.VISIBLE && !restoring) {
            ViewTransitioner transitioner = new ViewTransitioner(eraserButton);
            transitioner.collapse();
        }
    }

    /**
     * Only a true value starts the storage-permission wizard in restoration mode, using an
     * ActivityResultController with request code 14 that onActivityResult consults first. Only an
     * OK wizard result leads to onRequestStorage.
     */
    private void handleRestoration(Boolean error) {
        if (!error) {
            return;
        }

        activityResultHandler = new ActivityResultController(14);
        restorer = new StoragePermissionWizard(this, activityResultHandler);
        restorer.resultDispatcher.add((result) -> {
            onRestoreConfirmed(result == StoragePermissionWizard.WizardResult.OK);
        });
        restorer.start(StoragePermissionWizard.WizardMode.RESTORATION);
    }

    private void onRestoreConfirmed(boolean ok) {
        if (ok) {
            viewModel.onRequestStorage();
        }
    }

    /**
     * Sends the landscape through a chooser: the request's extras go in first, so the subject,
     * text and HTML extras set after them replace any same-key values. The custom MIME type and
     * optional ClipData carry the content, and the chooser is started for a result under the
     * request's code.
     */
    private void shareLandscape(NavigationRequest action) {
        String chooserTitle = LocaleManager.translate("Share");
        String subject = LocaleManager.translate("YoWindow Weather") + " | " + LocaleManager.translate("Landscape");
        String mimeTyp = "application/yowindow";
        // The same notice is sent as plain text and as HTML so receivers can use whichever form
        // they support.
        String title = LocaleManager.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                LocaleManager.translate("Download YoWindow Weather") + " https://app-link.example/get\n";
        String message = LocaleManager.translate("YoWindow Weather app required to open the landscape.") +
                "\n<br/><a href=\"https://app-link.example/get\">Download YoWindow Weather</a>\n<br/>";

        Intent shareIntent = new Intent();
        shareIntent.putExtras(action.extras);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType(mimeTyp);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, message);
        // ClipData is attached only when the request supplies it.
        if (action.clipData != null) {
            shareIntent.setClipData(action.clipData);
        }
        // FLAG_ACTIVITY_NEW_TASK is added to any flags already on the intent.
        shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooser = Intent.createChooser(shareIntent, chooserTitle);
        startActivityForResult(chooser, action.requestCode);
    }

    private void startPickerIntent(NavigationRequest action) {
        Intent intent = IntentFactory.getPhotoPickerIntent();
        startActivityForResult(intent, action.requestCode);
    }

    /**
     * The camera is launched only when some activity can handle image capture; otherwise the
     * request is dropped without a message. EXTRA_OUTPUT tells the camera app to write the full
     * image to the request's URI.
     */
    private void captureImage(NavigationRequest action) {
        String action2 = MediaStore.ACTION_IMAGE_CAPTURE;
        Intent intent = new Intent(action2);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, action.uri);
            startActivityForResult(intent, action.requestCode);
        }
    }

    /**
     * Opens the sky-eraser activity with the properties action and the request's URI as data; the
     * result returns under the request's code.
     */
    private void openEraserProperties(NavigationRequest action) {
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
        intent.setData(action.uri);
        startActivityForResult(intent, action.requestCode);
    }

    /**
     * Opens the sky-eraser activity with this action string and the request's URI as data; codes 7
     * and 8 both come here.
     */
    private void openEraserLandscape(NavigationRequest action) {
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        String action2 = "ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity";
        intent.setAction(action2);
        intent.setData(action.uri);
        startActivityForResult(intent, action.requestCode);
    }

    /**
     * Like the other sky-eraser launches, but also copies the request's extras onto the intent.
     */
    private void openEraserNewPhoto(NavigationRequest action) {
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        String action2 = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
        intent.setAction(action2);
        intent.setData(action.uri);
        intent.putExtras(action.extras);
        startActivityForResult(intent, action.requestCode);
    }

    /**
     * Picks from external image storage through a chooser; the empty EXTRA_INITIAL_INTENTS array
     * adds no extra entries to it.
     */
    private void openPhotoSource(int requestCode) {
        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        String chooserTitle = LocaleManager.translate("Photo source");
        Intent chooser = Intent.createChooser(photoIntent, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[0]);
        startActivityForResult(chooser, requestCode);
    }

    /**
     * Text and duration are passed straight from the state to Toast.makeText.
     */
    private void showToast(MessageState state) {
        Toast.makeText(getActivity(), state.text, state.duration).show();
    }

    /**
     * Precondition: the selection must name a permission, or this throws IllegalStateException.
     * Exactly one permission is requested. An empty result array is ignored. A grant passes the
     * results to the selection's own callback, and a denial shows the error dialog, whose Retry
     * calls this method again as often as the user chooses.
     */
    private void requestPermission(LandscapeSelection selection) {
        if (selection.permission == null) {
            throw new IllegalStateException("state.permission is null");
        }

        permissionHelper.requestPermissions(selection.requestCode, new String[]{selection.permission}, new PermissionCallback() {
            @Override
            public void onPermissionResult(int[] grantResults) {
                if (grantResults.length == 0) {
                    return;
                }

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selection.callback.onPermissionResult(grantResults);
                } else {
                    showErrorDialog(selection);
                }
            }
        });
    }

    /**
     * Both the title and the selection's message go through translation. Cancel just closes the
     * dialog, and Retry requests the same permission again.
     */
    private void showErrorDialog(LandscapeSelection selection) {
        String message = selection.message;
        String titleText = LocaleManager.translate("Landscapes");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(LocaleManager.translate(message)).setCancelable(true).setTitle(LocaleManager.translate(titleText)).setNegativeButton(LocaleManager.translate("Cancel"), (dialog, id) -> {
        }).setPositiveButton(LocaleManager.translate("Retry"), (dialog, id1) -> {
            requestPermission(selection);
        });
        builder.create().show();
    }

    /**
     * Finds the inner list by category id and tells its adapter about one position. updated wins
     * if both flags are set, and neither flag does nothing. The adapter reads the list it was
     * given, so the change must already be in that list.
     */
    private void updateItemState(ItemStateChange state) {
        RecyclerView list = categoryLists.get(state.categoryId);
        if (list == null) {
            AppLog.logFormatted(TAG, "onItemStateChanged: no list for category %s", state.categoryId);
            return;
        }

        AppLog.logFormattedIfDebug(TAG, "onItemStateChanged: cat=%s, item=%d, updated=%b, removed=%b", state.categoryId, state.position, state.updated, state.removed);
        if (state.updated) {
            list.getAdapter().notifyItemChanged(state.position);
        } else if (state.removed) {
            list.getAdapter().notifyItemRemoved(state.position);
        }
    }

    /**
     * Three cases: an updated category rebinds its outer row by index; a removed category reloads
     * the whole outer list and drops its map entry; otherwise the inner list gets the category's
     * current landscapes from the view model.
     */
    private void updateCategoryState(CategoryReloadResult result) {
        AppLog.logFormattedIfDebug(TAG, "onCategoryStateChanged: onCategoryStateChanged %s", result.categoryId);

        if (result.updated) {
            // the category view itself changed
            AppLog.logTagged(TAG, "onCategoryStateChanged: updating category view");
            int index = categoriesAdapter.indexOfCategory(result.categoryId);
            categoriesAdapter.notifyItemChanged(index);
        } else if (result.removed) {
            // the category is removed
            AppLog.logFormatted(TAG, "onCategoryStateChanged: removing category %s", result.categoryId);

            categoriesAdapter.reload();
            // The category list is reloaded first, then the removed category's list is dropped
            // from the categoryId map.
            categoryLists.remove(result.categoryId);
        } else {
            // the landscapes of the category changed
            RecyclerView list = categoryLists.get(result.categoryId);
            if (list == null) {
                AppLog.logFormattedIfDebug(TAG, "onCategoryStateChanged: item list NOT found");
                return;
            }

            LandscapeItemsAdapter adapter = (LandscapeItemsAdapter) list.getAdapter();
            // Despite the variable name this is the list of category view models, one per
            // category; if it is still null the change is logged, asserted and skipped.
            List<LandscapeViewModel> categories = viewModel.getLandscapes().getValue();
            if (categories == null) {
                AppLog.logSevereTagged(TAG, "onCategoryStateChanged: categories NOT loaded");
                AppLog.assertLabeled("categories NOT loaded");
                return;
            }

            LandscapeViewModel category = CollectionUtils.find(categories, new CollectionUtils.Predicate<LandscapeViewModel>() {
                @Override
                protected boolean condition() {
                    return ((LandscapeViewModel) item).categoryId.equals(result.categoryId);
                }
            });

            if (category == null) {
                AppLog.logSevereTagged(TAG, "onCategoryStateChanged: category NOT found");
                AppLog.assertLabeled("category NOT found");
                return;
            }

            // The inner adapter switches to the found category and its landscapes list and redraws
            // all of its items.
            adapter.updateItems(category, category.landscapes);
        }
    }

    /**
     * Inactive finishes any running mode and clears the field. Active with no mode starts one.
     * Active with a running mode calls invalidate, which reruns onPrepareActionMode with the
     * ActionModeState captured when the mode started, so menu visibility follows that captured
     * object.
     */
    private void toggleActionMode(ActionModeState state) {
        if (!state.active) {
            if (actionMode != null) {
                actionMode.finish();
            }
            actionMode = null;
        } else if (actionMode == null && state.active) {
            startActionMode(state);
        } else if (actionMode != null && state.active) {
            actionMode.invalidate();
        }
    }

    /**
     * The callback itself stores the new mode in actionMode when the menu is created.
     * onDestroyActionMode reports to the view model however the mode ends, including the user
     * closing it.
     */
    private void startActionMode(ActionModeState state) {
        AppLog.logFormattedIfDebug(TAG, "startActionMode");
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.user_landsacpes_action_menu, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                boolean handled = false;
                MenuItem edit = menu.findItem(R.id.action_edit);
                MenuItem props = menu.findItem(R.id.action_props);
                MenuItem share = menu.findItem(R.id.action_share);
                // Edit, properties and share items are shown or hidden from the captured state's
                // flags; delete is always left as inflated.
                edit.setVisible(state.editVisible);
                props.setVisible(state.propsVisible);
                share.setVisible(state.shareVisible);

                return handled;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Each menu item calls its view model method; only delete reports the click as
                // handled.
                boolean handled = false;
                if (item.getItemId() == R.id.action_delete) {
                    AppLog.logFormattedIfDebug(TAG, "onDeleteItemClick");
                    viewModel.onProviderAction();
                    handled = true;
                } else {
                    if (item.getItemId() == R.id.action_share) {
                        AppLog.logFormattedIfDebug(TAG, "onShareItemClick");
                        viewModel.onLicenseAction();
                    } else if (item.getItemId() == R.id.action_edit) {
                        AppLog.logFormattedIfDebug(TAG, "onEditItemClick");
                        viewModel.onWeatherAction();
                    } else if (item.getItemId() == R.id.action_props) {
                        AppLog.logFormattedIfDebug(TAG, "onOpenItemPropsClick");
                        viewModel.onHelpAction();
                    }
                }

                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                AppLog.logFormattedIfDebug(TAG, "onDestroyActionMode");
                viewModel.onPreviewAction();
            }


        });
    }

    /**
     * Scrolls the outer list to the category first when asked, centered if centerCategory is set,
     * and then always tries the inner item scroll.
     */
    private void handleItemScrollState(ItemScrollState state) {
        AppLog.logFormatted(TAG, "onItemScrollStateChanged: state=%s", state);
        if (state.scrollCategory) {
            scrollToCategory(state.categoryIndex, state.centerCategory);
        }

        scrollToItem(state.categoryIndex, state.itemIndex);
    }

    /**
     * Index 0 or below goes to the top. Otherwise the row is placed so its bottom meets the bottom
     * of the content section. Row height is the bound view's height plus base_content_margin if it
     * is laid out, else thumbnailSize plus 50dp. Example: content 1200px, thumbnail 300px, 50dp =
     * 150px, so the estimate is 450 and the offset 750. A sticky scroll uses half the content
     * height, 600, instead.
     */
    private void scrollToCategory(int category, boolean sticky) {
        AppLog.logFormatted(TAG, "scrollToCategory: %d", category);

        if (category <= 0) {
            categoriesList.scrollToPosition(0);
        } else {
            View contentView = findView(R.id.content_section);
            int stubHeight = thumbnailSize + ViewMatrixUtil.dpToPx(getActivity(), 50);

            View item = categoriesList.getLayoutManager().findViewByPosition(category);
            if (item != null && item.getHeight() > 0) {
                stubHeight = item.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            }

            int offset = contentView.getHeight() - stubHeight;
            if (sticky) {
                offset = contentView.getHeight() / 2;
            }

            layoutManager.scrollToPositionWithOffset(category, offset);
        }
    }

    /**
     * Removes every cancel listener added by showProgress, so they live only while the overlay is
     * shown.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressView.cancelSignal.removeAll();
    }

    /**
     * A cancel on the overlay calls onShowcaseClick. The text falls back to a translated wait
     * message when the status text is null or empty, and cancelability comes from the status.
     */
    private void showProgress(ProgressState status) {
        progressView.cancelSignal.add((e) -> {
            viewModel.onShowcaseClick();
        });

        progressView.setVisibility(View.VISIBLE);

        String text = LocaleManager.translate("Please wait...");

        if (!TextUtils.isEmpty(status.text)) {
            text = status.text.toString();
        }
        progressView.setText(text);
        progressView.setCancelable(status.cancelable);
    }

    /**
     * Returns early when detached. Some targets are deferred: pendingScroll is set and nothing
     * scrolls. For category 0 that happens when fitsOnScreen(index) is true; for any other
     * category it happens when index is below 2. An inner list not yet recorded by position also
     * stops the scroll.
     */
    private void scrollToItem(int category, int index) {
        AppLog.logFormatted(TAG, "scrollToItem: %d -> %d", category, index);

        if (getActivity() == null) {
            return;
        }

        boolean categoryNotLoaded = index < 2;
        if (category == 0) {
            categoryNotLoaded = fitsOnScreen(index);
        }
        if (categoryNotLoaded) {
            AppLog.logTagged(TAG, "scrollToItem: category NOT loaded yet");
            pendingScroll = true;
            return;
        }

        RecyclerView list = categoryListsByPosition.get(category);
        if (list == null) {
            AppLog.logTagged(TAG, "scrollToItem: category NOT loaded yet");
            return;
        }

        // The last item scrolls into view plainly. Any other item is placed half a thumbnail from
        // the list's start edge: with 300px thumbnails its start sits 150px in.
        if (index == list.getAdapter().getItemCount() - 1) {
            list.scrollToPosition(index);
        } else {
            pendingScroll = true;
            int offset = Math.round(thumbnailSize / 2.0F);
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(index, offset);
        }

    }

    /**
     * Divides the first value from getScreenSize by the thumbnail size using integer division,
     * then doubles it. Example: 1080 / 300 = 3, times 2 = 6, so indices 0 to 5 return true and
     * index 6 returns false.
     */
    private boolean fitsOnScreen(int categoryIndex) {
        return categoryIndex + 1 <= ScreenUtils.getScreenSize(getActivity())[0] / Math.round(thumbnailSize) * 2;
    }


    /**
     * Each holder reports its own view type so bindHolder can branch on it: 0 loading, 1 and 2
     * category rows, 3 load error, 4 refreshing stub.
     */
    private abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract int getViewType();
    }

    /**
     * Trailing row shown while the showcase state is loading; it binds no data.
     */
    private class LoadingViewHolder extends BaseViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }

    /**
     * Trailing row shown when the showcase state is an error. Its texts are set once at creation,
     * and the retry listener is attached on each bind.
     */
    private class ErrorViewHolder extends BaseViewHolder {
        private final TextView text;
        private final Button button;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            text.setText(LocaleManager.translate("Landscape load error"));
            button = itemView.findViewById(R.id.button);
            button.setText(LocaleManager.translate("Retry"));
        }

        @Override
        public int getViewType() {
            return 3;

        }

        public void setRetryListener() {
            button.setOnClickListener((w) -> {
                viewModel.onRetryShowcaseLoad();
            });
        }
    }

    /**
     * Row used while a category is refreshing: five empty landscape item layouts, each sized like
     * a real thumbnail, with nothing bound to them.
     */
    private class StubViewHolder extends BaseViewHolder {
        private final ViewGroup thumbnails;

        public StubViewHolder(View itemView) {
            super(itemView);
            thumbnails = (ViewGroup) itemView.findViewById(R.id.thumbnails);
            LayoutInflater inflater = (LayoutInflater) itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < 5; i++) {
                View itemView2 = inflater.inflate(R.layout.landscape_organizer_landscape_item, thumbnails, false);
                View thumbnailSection = itemView2.findViewById(R.id.thumbnail_section);
                ViewGroup.LayoutParams thumbParams = thumbnailSection.getLayoutParams();
                thumbParams.width = Math.round(thumbnailSize);
                thumbParams.height = Math.round(thumbnailSize);
                ViewGroup.LayoutParams itemParams = itemView2.getLayoutParams();
                itemParams.width = Math.round(thumbnailSize);
                thumbnails.addView(itemView2);
            }
        }

        @Override
        public int getViewType() {
            return 4;
        }
    }

    /**
     * Category row whose inner list layout depends on the view type fixed at creation: type 2 gets
     * a two-row horizontal grid and type 1 a single horizontal line. RecyclerView reuses holders
     * only for the same type, so the layout never has to change.
     */
    private class CategoryViewHolder extends BaseViewHolder {

        private final TextView title;
        private final RecyclerView list;
        private final View buttonsDivider;
        private final RecyclerView.LayoutManager layoutManager;
        private int viewType;
        private final Button findButton;
        private final Button addButton;
        private final Button editButton;
        private final TextView link;
        private final ImageView newIcon;

        public CategoryViewHolder(View itemView, int viewType) {
            super(itemView);
            newIcon = itemView.findViewById(R.id.iv_new);

            this.viewType = viewType;
            title = (TextView) itemView.findViewById(R.id.title);
            buttonsDivider = itemView.findViewById(R.id.category_buttons_divider);
            editButton = (Button) itemView.findViewById(R.id.edit_button);
            findButton = (Button) itemView.findViewById(R.id.find_button);
            addButton = (Button) itemView.findViewById(R.id.add_button);
            link = (TextView) itemView.findViewById(R.id.link);
            list = (RecyclerView) itemView.findViewById(R.id.list);
            if (viewType == 2) {
                layoutManager = new GridLayoutManager(itemView.getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            } else {
                // Focus handling applies only to single-line rows; grid rows keep default focus
                // search.
                layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false) {
                    @Override
                    public View onInterceptFocusSearch(View focused, int focusDirection) {
                        int position = getPosition(focused);
                        // keep the focus on the edge item instead of leaving the list sideways
                        if ((position == getItemCount() - 1 && focusDirection == View.FOCUS_RIGHT) ||
                                (position == 0 && focusDirection == View.FOCUS_LEFT)) {
                            return focused;
                        }

                        // Returning null lets the normal focus search run, so up and down can move
                        // focus out of this row.
                        if (focusDirection == View.FOCUS_UP || focusDirection == View.FOCUS_DOWN) {
                            return null;
                        }

                        return super.onInterceptFocusSearch(focused, focusDirection);
                    }
                };

            }

            list.setLayoutManager(layoutManager);
            list.setRecycledViewPool(sharedViewPool);
            // While this row scrolls, the outer list's layout is frozen and it is unfrozen again
            // at IDLE; freezing is skipped if the outer list is computing a layout at that moment.
            // onHideFragment fires once per change into DRAGGING.
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {

                private int lastScrollState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }
                    if (lastScrollState != newState) {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            viewModel.onHideFragment();
                        }

                        lastScrollState = newState;
                    }
                }
            });

        }

        /**
         * Sets the title, the new badge, the buttons, the link and the inner list for one
         * category. Listeners are set again on every bind because the holder may have shown
         * another category.
         */
        public void bindCategory(int position, LandscapeViewModel category) {
            title.setText(LocaleManager.translate(category.title));
            newIcon.setVisibility(category.isNew ? View.VISIBLE : View.GONE);
            buttonsDivider.setVisibility(View.GONE);
            boolean hasButtonPanel = category.showAddButton || category.showEditButton;
            // A hidden find button keeps its space as INVISIBLE when an add or edit button is
            // shown, and is GONE otherwise. Example: find off and add on gives an INVISIBLE find
            // button.
            int buttonVisible = hasButtonPanel ? View.INVISIBLE : View.GONE;
            findButton.setVisibility(category.showFindButton ? View.VISIBLE : buttonVisible);
            if (category.showFindButton) {
                Drawable icon = DrawableUtils.getDrawableTintedWithColorRes(getActivity(), R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color);
                findButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                findButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.half_content_margin));
                findButton.setOnClickListener((w) -> {
                    viewModel.onOpenFileClick();
                });
                findButton.setText(LocaleManager.translate("Restore") + "...");
            }

            addButton.setVisibility(category.showAddButton ? View.VISIBLE : View.GONE);
            if (category.showAddButton) {
                Drawable icon = DrawableUtils.getDrawableTintedWithColorRes(getActivity(), R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color);
                addButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                addButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.half_content_margin));
                addButton.setOnClickListener((w) -> {
                    viewModel.onFabClick();
                });
                addButton.setText(LocaleManager.translate("Add") + "...");
            }
            link.setVisibility(category.showLink ? View.VISIBLE : View.GONE);
            if (category.showLink) {
                String text = LocaleManager.translate("Create high quality landscapes");
                SpannableString termsString = new SpannableString(text);
                termsString.setSpan(new UnderlineSpan(), 0, termsString.length(), 0);
                link.setText(termsString);
                link.setOnClickListener((w) -> {
                    viewModel.onTutorialClick(category);
                });
            }

            editButton.setVisibility(category.showEditButton ? View.VISIBLE : View.GONE);
            if (category.showEditButton) {
                Drawable icon = DrawableUtils.getDrawableTintedWithColorRes(getActivity(), R.drawable.ic_edit_24dp, R.color.yobrand_text_color);
                editButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                editButton.setText(LocaleManager.translate("Edit") + "...");
                editButton.setOnClickListener((w) -> {
                    viewModel.onSettingsClick();
                });
            }

            // The divider shows only when the find button appears together with the edit or add
            // button.
            if ((category.showEditButton && category.showFindButton) ||
                    (category.showAddButton && category.showFindButton)) {
                buttonsDivider.setVisibility(View.VISIBLE);
            }

            List<LandscapeEntry> items = category.landscapes;
            // The first bind creates the adapter and records the list by position and by categoryId.
            // Later binds reuse the adapter and only refresh the categoryId entry, because a
            // recycled holder can now show another category.
            if (list.getAdapter() == null) {
                LandscapeItemsAdapter adapterhh = new LandscapeItemsAdapter(category, items);
                categoryListsByPosition.put(position, list);
                categoryLists.put(category.categoryId, list);
                list.setAdapter(adapterhh);
            } else {
                list.getItemAnimator().setChangeDuration(0L);
                categoryLists.put(category.categoryId, list);
                LandscapeItemsAdapter adapter = (LandscapeItemsAdapter) list.getAdapter();
                adapter.updateItems(category, category.landscapes);
            }

            // Applies a stored item scroll when its category binds, but only while no other scroll
            // has set pendingScroll.
            if (!pendingScroll) {
                ItemScrollState data = viewModel.getCategoryScrollEvent().getValue();
                if (data != null && data.categoryIndex == position) {
                    pendingScroll = true;
                    scrollToLandscape(list, data.itemIndex);
                }
            }
        }

        /**
         * Places the item half a thumbnail from the list's start edge, the same offset
         * scrollToItem uses.
         */
        private void scrollToLandscape(RecyclerView list, int index) {
            AppLog.logFormatted(TAG, "scrollToLandscape: %d", index);
            int offset = Math.round(thumbnailSize / 2.0F);
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(index, offset);
        }

        @Override
        public int getViewType() {
            return viewType;
        }

    }

    /**
     * Rows 0 to itemCount - 1 are categories from a snapshot taken by reload(). One extra trailing
     * row appears while the showcase state is loading or in error.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private List<LandscapeViewModel> categories;
        /**
         * Category count of the current snapshot; it marks where the trailing row begins.
         */
        private int itemCount;


        public CategoriesAdapter(List<LandscapeViewModel> categories) {
            super();
            this.categories = categories;
            this.itemCount = categories.size();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            BaseViewHolder holder = null;
            if (viewType == 0) {
                View v = inflater.inflate(R.layout.landscape_category_loading_item, parent, false);
                holder = new LoadingViewHolder(v);
            } else if (viewType == 3) {
                View v = inflater.inflate(R.layout.landscape_category_error_loading_item, parent, false);
                holder = new ErrorViewHolder(v);
            } else if (viewType == 4) {
                View v = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                holder = new StubViewHolder(v);
            } else {
                View v = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
                holder = new CategoryViewHolder(v, viewType);
            }

            return holder;
        }

        /**
         * Loading rows bind nothing and error rows only get their retry listener. Categories bind
         * their data, and stubs bind none. When the last category position binds, stub or not,
         * onShowcaseEnabled is called: with itemCount 5, that is position 4.
         */
        public void bindHolder(BaseViewHolder holder, int position) {
            if (holder.getViewType() == 0) {
                // Do nothing
            } else if (holder.getViewType() == 3) {
                ((ErrorViewHolder) holder).setRetryListener();
            } else {
                if (holder.getViewType() == 2 || holder.getViewType() == 1) {
                    LandscapeViewModel category = categories.get(position);
                    CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
                    viewHolder.bindCategory(position, category);
                }
                if (itemCount - 1 == position) {
                    viewModel.onShowcaseEnabled();
                }
            }
        }

        /**
         * Positions past the categories exist only while the showcase state is loading or in
         * error: error gives 3, loading gives 0, and anything else throws. Category rows are a
         * stub (4) while refreshing, a grid (2) when selectedIndex is 0, and a line (1) otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            if (position > itemCount - 1) {
                ShowcaseState state = viewModel.getShowcaseState().getValue();
                if (state.isError()) {
                    type = 3;
                } else if (state.isLoading()) {
                    type = 0;
                } else {
                    throw new IllegalStateException("Inavalid loading state");
                }
            } else {
                LandscapeViewModel category = categories.get(position);
                if (category.refreshing) {
                    type = 4;
                } else if (category.selectedIndex == 0) {
                    type = 2;
                } else {
                    type = 1;
                }
            }

            return type;
        }

        /**
         * Example: 5 categories with the showcase loading gives 6 rows; with no state value the
         * count is just the categories.
         */
        @Override
        public int getItemCount() {
            int count = itemCount;
            ShowcaseState state = viewModel.getShowcaseState().getValue();
            if (state != null && state.isLoading()) {
                count++;
            }

            if (state != null && state.isError()) {
                count++;
            }

            return count;
        }

        public void reload() {
            // A copy: the view model changes its list in place, and the rows must keep matching
            // the count they were built with until the next reload.
            categories = new ArrayList<>(viewModel.getLandscapes().getValue());
            itemCount = categories.size();
            notifyDataSetChanged();
        }

        /**
         * Searches the snapshot, not the view model's live list, and returns whatever
         * CollectionUtils.indexOf reports.
         */
        public int indexOfCategory(String category) {
            return CollectionUtils.indexOf(categories, new CollectionUtils.Predicate<LandscapeViewModel>() {
                @Override
                protected boolean condition() {
                    return ((LandscapeViewModel) item).categoryId.equals(category);
                }
            });
        }
    }

    /**
     * Inner adapter for one category row. It reads the entry list it was given directly, so
     * changes to that list show after a notify call.
     */
    private class LandscapeItemsAdapter extends RecyclerView.Adapter<LandscapeItemViewHolder> {

        private LandscapeViewModel category;
        private List<LandscapeEntry> items;

        public LandscapeItemsAdapter(LandscapeViewModel category, List<LandscapeEntry> items) {
            this.category = category;
            this.items = items;
        }

        @Override
        public LandscapeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(LandscapeItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Every item uses the same layout with the thumbnail section and the item width set to
         * thumbnailSize. On special devices items can also take focus in touch mode for D-pad
         * navigation.
         */
        public LandscapeItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            View thumbnailSection = itemView.findViewById(R.id.thumbnail_section);
            ViewGroup.LayoutParams thumbParams = thumbnailSection.getLayoutParams();
            thumbParams.width = Math.round(thumbnailSize);
            thumbParams.height = Math.round(thumbnailSize);
            ViewGroup.LayoutParams itemParams = itemView.getLayoutParams();
            itemParams.width = Math.round(thumbnailSize);
            if (DisplayConfig.isSpecialDevice) {
                itemView.setFocusableInTouchMode(true);
            }

            return new LandscapeItemViewHolder(itemView);
        }

        public void bindItem(LandscapeItemViewHolder holder, int position) {
            LandscapeEntry entry = items.get(position);
            holder.bind(position, category, entry);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the category and the list together and redraws all items; no per-item diff is
         * computed.
         */
        public void updateItems(LandscapeViewModel category, List<LandscapeEntry> items2) {
            AppLog.logFormattedIfDebug(TAG, "updateItems: %s", this.category.categoryId);
            this.category = category;
            this.items = items2;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of one landscape thumbnail cell; bind sets all of them from a single entry.
     */
    private class LandscapeItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView pictureView;
        private final ImageView lockedIcon;
        private final View tintView;
        private final View selectorView;
        private final ImageView newLockedIcon;
        private final ImageView newIcon;
        private final ViewGroup bottomRightIcon;
        private final View footerView;
        private final TextView footerText;

        public LandscapeItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.text);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            tintView = itemView.findViewById(R.id.tint);
            selectorView = itemView.findViewById(R.id.selector);
            lockedIcon = (ImageView) itemView.findViewById(R.id.iv_locked);
            newLockedIcon = (ImageView) itemView.findViewById(R.id.iv_new_locked);
            newIcon = (ImageView) itemView.findViewById(R.id.iv_new);
            bottomRightIcon = (ViewGroup) itemView.findViewById(R.id.bottom_right_icon);
            footerView = itemView.findViewById(R.id.footer);
            footerText = (TextView) footerView.findViewById(R.id.text);
        }

        /**
         * The position passed to the loader comes back as the loadedItems event index, which is
         * how the right cell is refreshed later. Nothing is requested for a disabled category or
         * an entry without a thumbnail URL.
         */
        public void bind(int position, LandscapeViewModel category, LandscapeEntry entry) {
            String imageUrl = entry.thumbnailUrl;
            if (category.enabled && !TextUtils.isEmpty(imageUrl)) {
                thumbnailManager.loadThumbnail(itemView.getContext(), position, entry, pictureView);
            }

            if (entry.isNear) {
                NearLandscapeEntry item = (NearLandscapeEntry) entry;
                boolean isNew = item.isNew;
                boolean locked = !item.unlocked;
                // For near entries the lock icon follows unlocked, and the two new icons are
                // shown one at a time depending on whether the entry is locked.
                lockedIcon.setVisibility(!locked ? View.GONE : View.VISIBLE);
                if (locked) {
                    lockedIcon.setImageDrawable(lockIcon);
                }
                newLockedIcon.setVisibility(isNew && locked ? View.VISIBLE : View.GONE);
                newIcon.setVisibility(isNew && !locked ? View.VISIBLE : View.GONE);
            } else {
                // For other entries the three icons follow isNew and updated: new only shows
                // newIcon, updated only shows lockedIcon, both show newLockedIcon, and neither
                // shows none.
                boolean isNew = entry.isNew;
                boolean updated = entry.updated;
                newIcon.setVisibility(isNew && !updated ? View.VISIBLE : View.GONE);
                lockedIcon.setVisibility(!isNew && updated ? View.VISIBLE : View.GONE);
                newLockedIcon.setVisibility(isNew && updated ? View.VISIBLE : View.GONE);
            }

            titleView.setVisibility(entry.showTitle ? View.VISIBLE : View.GONE);

            if (entry.showTitle) {
                String title = entry.name;
                // The title shows only when there is text, even for entries that are
                // marked showTitle.
                titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
                titleView.setText(title);
            }

            // Old listeners are removed first because this holder may have served another entry.
            itemView.setOnLongClickListener(null);
            itemView.setOnFocusChangeListener(null);
            itemView.setOnClickListener(null);
            selectorView.setActivated(entry.selected);
            // On special devices the selected entry also takes focus, so D-pad
            // navigation starts from it.
            if (DisplayConfig.isSpecialDevice && entry.selected) {
                itemView.setSelected(true);
                itemView.requestFocus();
            }

            // INVISIBLE rather than GONE keeps the tint in the layout for unchecked entries.
            tintView.setVisibility(entry.checked ? View.VISIBLE : View.INVISIBLE);
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.setSelected(hasFocus);
            });

            // The view model's return value decides whether the long click is consumed.
            // getAdapterPosition is read at click time, so it reflects moves made after binding.
            itemView.setOnLongClickListener((v) -> {
                return viewModel.onLandscapeLongClick(getAdapterPosition(), entry);
            });

            // Clicks reach the view model only while the fragment is visible.
            itemView.setOnClickListener((v) -> {
                AppLog.logFormatted(TAG, "onItemClick %s -> %d", entry.categoryId, getAdapterPosition());
                if (isVisible()) {
                    viewModel.onLandscapeClick(getAdapterPosition(), entry);
                }
            });

            bottomRightIcon.setVisibility(entry.hasNightView ? View.VISIBLE : View.GONE);

            // The downloads footer is shown only for entries marked showDownloads, with the count
            // formatted by formatCount.
            footerView.setVisibility(!entry.showDownloads ? View.GONE : View.VISIBLE);
            if (entry.showDownloads) {
                footerText.setText(HexFormatter.INSTANCE.formatCount(entry.downloads));
            }
        }
    }

    /**
     * Holds the activity weakly so the toolbar's listener does not keep it reachable. Once the
     * activity has been collected, a click does nothing.
     */
    private static class BackClickListener implements View.OnClickListener {
        private final WeakReference<Activity> activityRef;

        public BackClickListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().onBackPressed();
        }
    }
}
