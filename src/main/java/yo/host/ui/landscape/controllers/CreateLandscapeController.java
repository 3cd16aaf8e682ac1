package yo.host.ui.landscape.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.PermissionCallback;
import yo.host.config.options.SkyEraserParams;
import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.event.ObservableList;
import yo.host.ui.landscape.event.model.LandscapeSelection;
import yo.host.ui.landscape.event.model.MessageState;
import yo.host.ui.landscape.event.model.NavigationRequest;
import yo.host.ui.landscape.event.model.edit.LandscapeEditRequest;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.utils.StreamUtils;

/**
 * Controller implements landscape creation and import business logic.
 */
public class CreateLandscapeController {
    /**
     * Dispatched only after a permission request was granted and the gallery was opened.
     */
    public EventDispatcher storageGranted = new EventDispatcher();
    private final Context context;
    private MutableLiveData<LandscapeSelection> permissionRequestState;
    private MutableLiveData<NavigationRequest> navigationState;
    private final MutableLiveData<LandscapeEditRequest> landscapeEditRequests = new ObservableList<>();
    private MutableLiveData<MessageState> messageState;
    private Uri photoUri;
    private Picasso picasso = Picasso.get();
    private String editedLandscapeId;
    private LandscapeViewItemRepository discoveryTabs;
    private LandscapeOrganizerParams landscapeState;

    public CreateLandscapeController(Context context) {
      this.context = context;
    }

    /**
     * Handles results from activities that were started for result: the gallery, camera, editor.
     *
     * @param requestCode request
     * @param resultCode result
     * @param data payload
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logFormatted("CreateLandscapeController", "onActivityResult: request=%d, result=%d, %s", requestCode, resultCode, data);
        // Request codes 5 and 7 both go to import handling, 8 and 9 both go to editor handling.
        // The editor handler gets the code so it can add the selected id to its error report only
        // for 8. Any other code is ignored.
        switch (requestCode) {
            case 2:
                onCameraResult(resultCode, data);
                break;
            case 3:
                onGalleryResult(resultCode, data);
                break;
            case 5:
            case 7:
                onImportResult(resultCode, data);
                break;
            case 8:
            case 9:
                onEditorResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Restores internal state from bundle.
     */
    public void onRestoreState(Bundle savedInstanceState) {
        AppLog.logTagged("CreateLandscapeController", "onRestoreInstanceState");
        // onSaveState writes these keys only for non-null values, so a missing key leaves the
        // current field as it is.
        if (savedInstanceState.containsKey("extra_photo_file_uri")) {
            photoUri = savedInstanceState.getParcelable("extra_photo_file_uri");
        }
        if (savedInstanceState.containsKey("extra_edited_landscape_id")) {
            editedLandscapeId = savedInstanceState.getString("extra_edited_landscape_id", null);
        }
        // Defaults to false when the bundle was saved without this key.
        galleryAndCameraDiscovery = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
    }

    /**
     * Keeps the camera target uri and the edited id across activity recreation while the camera or
     * editor is open. Without photoUri, onCameraResult would drop the taken photo.
     */
    public void onSaveState(Bundle outState) {
        AppLog.logTagged("CreateLandscapeController", "onSaveInstanceState");
        if (photoUri != null) {
            outState.putParcelable("extra_photo_file_uri", photoUri);
        }
        if (editedLandscapeId != null) {
            outState.putString("extra_edited_landscape_id", editedLandscapeId);
        }
        outState.putBoolean("extra_gallery_and_camera_buttons_discovery", galleryAndCameraDiscovery);
    }

    /**
     * Called when user requests to select photo from the gallery.
     */
    public void onBrowseForPhoto() {
        AppLog.logTagged("CreateLandscapeController", "onBrowseForPhoto");
        if (AppLog.verboseLogging || DeviceInfo.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            openGallery();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Opens the clicked landscape in editor. An already selected landscape is opened by {@link #editCurrentLandscape()}.
     *
     * @param landscapeEntry data for single landscape.
     */
    public void onLandscapeItemClick(LandscapeEntry landscapeEntry) {
        // A landscape other than the selected one opens with code 7, so its result goes to
        // onImportResult. The selected one opens with code 8, so its result goes to
        // onEditorResult.
        if (landscapeState.getSelectedLandscapeId() == null || !landscapeEntry.id.equals(landscapeState.getSelectedLandscapeId())) {
            openLandscapeEditor(landscapeEntry.id, 7);
        } else {
            editCurrentLandscape();
        }
    }

    /**
     * Called if user clicks edit button, when the landscape organizer is active.
     */
    public void onEditClick() {
        editCurrentLandscape();
    }

    /**
     * Opens the selected landscape in editor.
     * Used by onEditClick and onLandscapeItemClick.
     */
    private void editCurrentLandscape() {
        // The assertion only reports a null id; the check below still keeps the editor from
        // opening with null.
        ObjectUtils.assertNotNull(landscapeState.getSelectedLandscapeId(), "Selected landscape null");
        if (landscapeState.getSelectedLandscapeId() != null) {
            openLandscapeEditor(landscapeState.getSelectedLandscapeId(), 8);
        }
    }

    /**
     * Opens landscape editor.
     *
     * @param landscapeId landscape to be edited or used for a new landscape.
     * @param requestCode request code that comes back in onActivityResult.
     */
    private void openLandscapeEditor(String landscapeId, int requestCode) {
        //save edited id to be able to delete cached image
        this.editedLandscapeId = landscapeId;
        // The landscape id travels as the request uri; the result handlers read it back with
        // getData().toString().
        NavigationRequest request = new NavigationRequest();
        request.requestCode = requestCode;
        request.uri = Uri.parse(landscapeId);
        navigationState.setValue(request);
    }

    /**
     * Requests storage permission with proper UI message, then opens the gallery.
     */
    private void requestStoragePermission() {
        LandscapeSelection landscapeSelection = new LandscapeSelection();
        landscapeSelection.callback = new PermissionCallback() {
            @Override
            public void onPermissionResult(int[] grantResults) {
                // An empty result array, as after an interrupted request, counts as denial, and
                // nothing is opened or dispatched.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                openGallery();
                storageGranted.dispatch(null);
            }
        };
        landscapeSelection.isSelected = true;
        landscapeSelection.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        landscapeSelection.requestCode = 123;
        landscapeSelection.message = LocaleManager.translate("A permission required to open files");
        permissionRequestState.setValue(landscapeSelection);
    }

    /**
     * Opens photo gallery to select the photo to create landscape from.
     */
    private void openGallery() {
        NavigationRequest request = new NavigationRequest();
        request.requestCode = 3;
        navigationState.setValue(request);
    }

    /**
     * Called when photo was selected from the gallery.
     *
     * @param resultCode result. If {@link Activity#RESULT_OK} then opens sky eraser.
     * @param data intent.
     */
    private void onGalleryResult(int resultCode, Intent data) {
        // Logged for every gallery result, cancelled ones included.
        if (landscapeState.galleryDiscovery)
            Engine.getInstance().firebaseAnalytics.logEvent("lo_discovery_photo_selected", new Bundle());
        // Cancelled picks and results without data are ignored. Gallery photos are not removed and
        // are not flagged as camera photos.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // 1) get photo source
            Uri imageUri = data.getData();
            openInSkyEraser(imageUri, false, false);
            galleryAndCameraDiscovery = false;
        }
    }

    /**
     * Called when a landscape file opened from the list returns with changes.
     * Deletes the cached thumbnail of the edited landscape and updates the "author" category.
     */
    private void onImportResult(int resultCode, Intent data) {
        // Only results that report changes clear the thumbnail and refresh the category.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && data.getBooleanExtra("extra_has_changes", false)) {
            if (editedLandscapeId != null) {
                String landscapeId = data.getData().toString();
                // Prefers the id remembered when the file was opened; the returned id is used only
                // when both are equal.
                deleteCachedFile(!landscapeId.equals(editedLandscapeId) ? editedLandscapeId : landscapeId);
            }
            discoveryTabs.reloadCategoryItems("author");
        }
    }

    /**
     * Called when a landscape editor activity returns result.
     * If landscape was updated, deletes its cached thumbnail and publishes an edit request.
     *
     * @param requestCode request code.
     * @param resultCode result. Handled only if {@link Activity#RESULT_OK} and the landscape was updated.
     * @param data intent that indicates edit result.
     */
    private void onEditorResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or unchanged edits leave caches, params and analytics untouched.
        if (resultCode != Activity.RESULT_OK || !data.getBooleanExtra("param_landscape_updated", false)) {
            return;
        }
        // These steps run before the landscape lookup, so they happen even when the lookup below
        // fails.
        GmtCorrectionStore.onPhotoLandscapeMade();
        Engine.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
        applyExtraParams(data);
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        String editedLandscapeId = data.getData().toString();
        LandscapeInfo landscapeInfo = collection.get(editedLandscapeId);
        String currentLandscapeId = landscapeState.getSelectedLandscapeId();
        // Fallback: if the returned id is unknown to the collection and differs from the selected
        // id, the selected landscape's thumbnail is deleted instead. The edit request still
        // carries the returned id.
        boolean canUseCurrentLandscapeId = landscapeInfo == null && currentLandscapeId != null && editedLandscapeId != null && !currentLandscapeId.equals(editedLandscapeId);
        if (!canUseCurrentLandscapeId && landscapeInfo == null) {
            StringBuilder errors = new StringBuilder();
            errors.append("editedLandscapeId=");
            errors.append(editedLandscapeId);
            // Only code 8 opens the selected landscape, so only then is the current id relevant to
            // the report.
            if (requestCode == 8) {
                errors.append("\n");
                errors.append("currentLandscapeId=");
                errors.append(currentLandscapeId);
            }
            String message = errors.toString();
            // Profiling builds fail fast. Other builds report the failure and publish no edit
            // request.
            if (BuildFlags.profilingEnabled) {
                throw new RuntimeException("landscapeInfo null: " + message);
            } else {
                AppLog.logAnalyticsAssert("landscapeInfo null", message);
            }
        } else {
            deleteCachedFile(canUseCurrentLandscapeId ? currentLandscapeId : editedLandscapeId);
            LandscapeEditRequest editRequest = new LandscapeEditRequest();
            editRequest.landscapeId = editedLandscapeId;
            editRequest.thumbnailUrl = null;
            landscapeEditRequests.setValue(editRequest);
        }
    }

    /**
     * The thumbnail is looked up through the collection, so the id must still be known there.
     */
    private void deleteCachedFile(String landscapeId) {
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        File thumbFile = new PhotoLandscapeHelper(context).getThumbnailFile(landscapeInfo);
        thumbFile.delete();
        //Invalidate picasso cache for this file
        picasso.invalidate(thumbFile);
    }

    private void applyExtraParams(Intent data) {
        //get outcoming params from the params bundle and put them to the params store
        if (data.getExtras() != null && data.hasExtra("extra_params")) {
            Bundle bundle = data.getBundleExtra("extra_params");
            SkyEraserParams store = new SkyEraserParams();
            store.fromBundle(bundle);
        }
    }

    /**
     * Called when a camera app returned.
     * @param resultCode result. If {@link Activity#RESULT_OK} and {@link #photoUri} is not null then opens sky eraser.
     * @param data not used, the photo is taken from {@link #photoUri}.
     */
    private void onCameraResult(int resultCode, Intent data) {
        if (landscapeState.galleryDiscovery)
            Engine.getInstance().firebaseAnalytics.logEvent("lo_discovery_camera_result", new Bundle());
        //Process the camera photo
        if ((resultCode == Activity.RESULT_OK) && (photoUri != null)) {
            // Cleared before opening, so a repeated camera result cannot reopen the same photo.
            Uri imageUri = photoUri;
            photoUri = null;
            // Camera photos are removed after the landscape is made.
            openInSkyEraser(imageUri, true, true);
            galleryAndCameraDiscovery = false;
        }
    }

    /**
     * Sends a selected photo uri to the sky eraser. Optionally removes origin image and sends specific flags to the eraser.
     *
     * @param uri photo source.
     * @param removeSourceImage set true if the source photo must be removed after the landscape creation.
     * @param isCameraPhoto true - if the photo was taken using camera.
     */
    public void openInSkyEraser(Uri uri, boolean removeSourceImage, boolean isCameraPhoto) {
        if (landscapeState.galleryDiscovery)
            Engine.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
        Bundle extras = new Bundle();
        //put extra params to SkyEraser
        Bundle bundle = new SkyEraserParams().toBundle();
        // The params store may yield no bundle; then the key is left out.
        if (bundle != null) {
            extras.putBundle("extra_params", bundle);
        }
        extras.putBoolean("param_remove_source", removeSourceImage);
        // The "discovery" flag always mirrors removeSourceImage, so it is true only for camera
        // photos here.
        boolean discovery = removeSourceImage;
        extras.putBoolean("discovery", discovery);
        extras.putBoolean("extra_is_camera_photo", isCameraPhoto);
        NavigationRequest request = new NavigationRequest();
        request.requestCode = 9;
        request.extras = extras;
        request.uri = uri;
        navigationState.setValue(request);
    }

    /**
     * Opens a landscape file.
     *
     * @param landscapeEntry landscape entry.
     */
    public void openLandscapeFile(LandscapeEntry landscapeEntry) {
        this.editedLandscapeId = landscapeEntry.id;
        NavigationRequest request = new NavigationRequest();
        request.requestCode = 5;
        request.uri = Uri.parse(landscapeEntry.id);
        navigationState.setValue(request);
    }

    public void setDiscoveryTabs(LandscapeViewItemRepository tabs) {
        this.discoveryTabs = tabs;
    }

    public void setPermissionRequests(MutableLiveData<LandscapeSelection> permissionRequests) {
        this.permissionRequestState = permissionRequests;
    }

    public void setNavigationState(MutableLiveData<NavigationRequest> navigation) {
        this.navigationState = navigation;
    }

    public void setMessageState(MutableLiveData<MessageState> messageState) {
        this.messageState = messageState;
    }

    public LiveData<LandscapeEditRequest> getEditedLandscapes() {
        return landscapeEditRequests;
    }

    /**
     * Opens camera for taking photo.
     */
    public void openCamera() {
        AppLog.logTagged("CreateLandscapeController", "onOpenCamera");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // from Android N file:// uris violate the VmPolicy, so a FileProvider is used instead.
            // convert File to content:// uri
            File photo = createPhotoFile();
            // createPhotoFile may fail and return null; the error message is shown and no camera
            // is opened.
            if (photo == null) {
                messageState.setValue(new MessageState(LocaleManager.translate("Error"), 0));
                return;
            }
            photoUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", photo);
        } else {
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            photoUri = Uri.fromFile(new File(storageDir, generatePhotoName() + ".jpg"));
        }
        // On the pre-N path this check guards the uri built from the public pictures dir.
        if (photoUri == null) {
            messageState.setValue(new MessageState(LocaleManager.translate("Error"), 0));
        } else {
            NavigationRequest request = new NavigationRequest();
            request.requestCode = 2;
            request.uri = photoUri;
            navigationState.setValue(request);
        }
    }

    private File createPhotoFile() {
        File file = StreamUtils.createFile(context, generatePhotoName(), ".jpg");
        return file;
    }

    private String generatePhotoName() {
        // Names have one-second resolution, so two photos taken within the same second get the
        // same name.
        return "camera_landscape_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Must be called before any handler, because landscapeState is used without null checks. It
     * also resets the discovery flag, which a later onRestoreState may override.
     */
    public void setLandscapeState(LandscapeOrganizerParams landscapeState) {
        this.landscapeState = landscapeState;
        this.galleryAndCameraDiscovery = landscapeState.galleryDiscovery;
    }

    private boolean galleryAndCameraDiscovery;

    public boolean isGalleryAndCameraDiscovery() {
        return galleryAndCameraDiscovery;
    }
}
