/*
 * Holds the state of one photo-landscape edit. The constructor uses the landscape id to decide
 * whether the edit starts from a new photo uri or from a saved landscape, and whether that
 * landscape is reached through a scoped-storage document. The loader fills in the bitmaps and
 * sizes later, and the editor screens read the flags and bitmaps. updateManifest copies the final
 * size into the manifest, and release or recycleBitmaps frees the bitmaps. copyFrom and the Parcel
 * pair each list the fields by hand, so a new field must be added to every one of them.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import rs.lib.android.util.DeviceInfo;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

/**
 * The photo landscape being edited: its landscape info and manifest, the decoded photo, the sky
 * mask (opaque where the sky is erased) and where the photo came from. Parcelling keeps the
 * landscape and sources but not the bitmaps, which are loaded again.
 */
public class PhotoData implements Parcelable {

    /**
     * Must not be null for normal use: isNewLandscape, hasUri, getUri and updateManifest read it
     * without a check. Only toString and writeToParcel allow for null.
     */
    public LandscapeInfo landscapeInfo;

    /**
     * The photo as decoded for editing, possibly sampled down.
     */
    public Bitmap photo;

    /**
     * The image shown by the preview screens; the same bitmap as photo.
     */
    public Bitmap image;

    /**
     * Sky mask, null until loaded; once set, isEditable turns false. recycleBitmaps recycles it
     * but keeps the reference, which is why hasSky also checks isRecycled. Only release sets it to
     * null.
     */
    public Bitmap mask;

    /**
     * The photo file a new landscape is made from; null when editing a saved landscape.
     */
    public Uri sourceUri;
    /**
     * Equals sourceUri for a new photo and is null otherwise. isNewPhoto tests only this field, so
     * fromLandscape gives false.
     */
    public Uri photoUri;

    /**
     * Size of the photo as stored, after the EXIF rotation.
     */
    public int width;
    public int height;
    /**
     * The size the manifest receives. The loader copies width and height here, and updateManifest
     * falls back to width and height while these are 0.
     */
    public int photoWidth;
    public int photoHeight;

    /**
     * Stored photo pixels per decoded pixel.
     */
    public int sampleSize = 1;
    /**
     * The loader sets this to sampleSize as a float, e.g. 4 becomes 4.0.
     */
    public float scale = 1;

    /**
     * When set, the loader fetches a mask that the backup manager keeps under the name "mask",
     * then clears this flag, so the restore is tried only once.
     */
    public boolean needsBackup;

    private Uri documentUri;
    private boolean documentStorage;
    private boolean skyEditing;
    private boolean maskEnabled = true;
    private boolean horizonEdit = true;
    private boolean cropEdit = true;
    /**
     * Set by release or copied by copyFrom. It is not written to the parcel, so an instance read
     * back starts unreleased with no photo, and isRecycled stays true until the loader decodes
     * again.
     */
    private boolean released;

    public PhotoData(LandscapeInfo landscapeInfo, Uri uri) {
        this.landscapeInfo = landscapeInfo;
        // A landscape without an id is a new photo: the uri is the picture itself. Otherwise the
        // uri is the landscape file, which the landscape info already points at: with scoped
        // storage a document of the landscape folder, which a save reads and writes again.
        if (landscapeInfo == null || landscapeInfo.getId() == null) {
            sourceUri = uri;
            photoUri = uri;
        } else if (DeviceInfo.useScopedStorage) {
            documentUri = landscapeInfo.getUri();
            documentStorage = true;
        }
    }

    public static PhotoData fromLandscape(LandscapeInfo info) {
        return new PhotoData(info, null);
    }

    public boolean isNewPhoto() {
        return photoUri != null;
    }

    /**
     * True until the landscape is first written to a file.
     */
    public boolean isNewLandscape() {
        // A landscape with an id, a local path or a document uri counts as already written.
        return landscapeInfo.getId() == null && landscapeInfo.getLocalPath() == null && documentUri == null;
    }

    /**
     * A photo can be decoded at any size while it has no mask; with a mask it must match the
     * mask's size.
     */
    public boolean isEditable() {
        return mask == null;
    }

    public boolean hasSky() {
        return mask != null && !mask.isRecycled();
    }

    public boolean isSkyEditing() {
        return skyEditing;
    }

    public void setSkyEditing(boolean skyEditing) {
        this.skyEditing = skyEditing;
    }

    public boolean isDocumentStorage() {
        return documentStorage;
    }

    public void setDocumentStorage(boolean documentStorage) {
        this.documentStorage = documentStorage;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void setDocumentUri(Uri documentUri) {
        this.documentUri = documentUri;
    }

    /**
     * Whether the landscape is reached through a URI rather than a local file path.
     */
    public boolean hasUri() {
        // A document uri counts on its own. Otherwise the landscape needs an id, so a new photo
        // without an id gives false here.
        return documentUri != null || (landscapeInfo.getId() != null && landscapeInfo.isContentUri());
    }

    public Uri getUri() {
        return documentUri != null ? documentUri : landscapeInfo.getUri();
    }

    public void setMaskEnabled(boolean maskEnabled) {
        this.maskEnabled = maskEnabled;
    }

    public boolean canErase() {
        return maskEnabled;
    }

    public void setHorizonEdit(boolean horizonEdit) {
        this.horizonEdit = horizonEdit;
    }

    public boolean isHorizonEdit() {
        return horizonEdit;
    }

    public boolean canEditHorizon() {
        return horizonEdit;
    }

    public void setCropEdit(boolean cropEdit) {
        this.cropEdit = cropEdit;
    }

    public boolean isCropEdit() {
        return cropEdit;
    }

    public boolean canCrop() {
        return cropEdit;
    }

    /**
     * Writes the stored photo size into the default view of the manifest.
     */
    public void updateManifest() {
        LandscapeManifest manifest = landscapeInfo.getManifest();
        if (manifest == null) return;
        LandscapeViewManifest view = manifest.getDefaultView();
        // A positive photoWidth wins, e.g. photoWidth 0 with width 4000 gives 4000. If either side
        // ends up 0, the view keeps its old size.
        int w = photoWidth > 0 ? photoWidth : width;
        int h = photoHeight > 0 ? photoHeight : height;
        if (w > 0 && h > 0) {
            view.setWidth(w);
            view.setHeight(h);
        }
    }

    public boolean isRecycled() {
        return released || photo == null || photo.isRecycled();
    }

    public boolean isReleased() {
        return released;
    }

    public void recycleBitmaps() {
        if (photo != null && !photo.isRecycled()) photo.recycle();
        // The loader makes image the same bitmap as photo, so image is recycled only when it is a
        // separate bitmap. The isRecycled checks let a repeated call skip bitmaps already freed.
        if (image != null && image != photo && !image.isRecycled()) image.recycle();
        if (mask != null && !mask.isRecycled()) mask.recycle();
        photo = null;
        image = null;
    }

    public void release() {
        recycleBitmaps();
        mask = null;
        released = true;
    }

    /**
     * Takes over the bitmaps, sizes and flags of another load of the same landscape.
     */
    public void copyFrom(PhotoData other) {
        if (other == this) return;
        // Bitmaps are shared, not duplicated, so recycling them through either instance affects
        // both. needsBackup is left as it was.
        landscapeInfo = other.landscapeInfo;
        photo = other.photo;
        image = other.image;
        mask = other.mask;
        sourceUri = other.sourceUri;
        photoUri = other.photoUri;
        width = other.width;
        height = other.height;
        photoWidth = other.photoWidth;
        photoHeight = other.photoHeight;
        sampleSize = other.sampleSize;
        scale = other.scale;
        documentUri = other.documentUri;
        documentStorage = other.documentStorage;
        skyEditing = other.skyEditing;
        maskEnabled = other.maskEnabled;
        horizonEdit = other.horizonEdit;
        cropEdit = other.cropEdit;
        released = other.released;
    }

    @Override
    public String toString() {
        return "PhotoData{id=" + (landscapeInfo == null ? null : landscapeInfo.getId())
                + ", source=" + sourceUri
                + ", photo=" + (photo == null ? null : photo.getWidth() + "x" + photo.getHeight())
                + ", mask=" + (mask != null)
                + ", sampleSize=" + sampleSize
                + ", skyEditing=" + skyEditing + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor exactly: three strings, three uris,
        // five ints, one float, six booleans.
        String id = landscapeInfo == null ? null : landscapeInfo.getId();
        out.writeString(id);
        out.writeString(landscapeInfo == null ? null : landscapeInfo.getLocalPath());
        LandscapeManifest manifest = landscapeInfo == null ? null : landscapeInfo.getManifest();
        out.writeString(manifest == null ? null : manifest.serializeToString());
        out.writeParcelable(sourceUri, flags);
        out.writeParcelable(photoUri, flags);
        out.writeParcelable(documentUri, flags);
        // The reader uses fixed-size arrays, and Parcel rejects a length mismatch, so growing
        // either array means changing the reader too.
        out.writeIntArray(new int[]{width, height, photoWidth, photoHeight, sampleSize});
        out.writeFloat(scale);
        out.writeBooleanArray(new boolean[]{needsBackup, documentStorage, skyEditing, maskEnabled, horizonEdit, cropEdit});
    }

    private PhotoData(Parcel in) {
        String id = in.readString();
        String localPath = in.readString();
        String manifestJson = in.readString();
        // A new LandscapeInfo is built from the id, the path and the serialized manifest. When no
        // manifest was written an empty one is set, so later manifest reads still find one.
        landscapeInfo = new LandscapeInfo(id);
        if (localPath != null) landscapeInfo.setLocalPath(localPath);
        LandscapeManifest manifest = new LandscapeManifest();
        if (manifestJson != null) manifest.deserialize(manifestJson);
        landscapeInfo.setManifest(manifest);
        ClassLoader loader = Uri.class.getClassLoader();
        sourceUri = in.readParcelable(loader);
        photoUri = in.readParcelable(loader);
        documentUri = in.readParcelable(loader);
        int[] sizes = new int[5];
        in.readIntArray(sizes);
        width = sizes[0];
        height = sizes[1];
        photoWidth = sizes[2];
        photoHeight = sizes[3];
        sampleSize = sizes[4];
        scale = in.readFloat();
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        needsBackup = flags[0];
        documentStorage = flags[1];
        skyEditing = flags[2];
        maskEnabled = flags[3];
        horizonEdit = flags[4];
        cropEdit = flags[5];
    }

    public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };
}
