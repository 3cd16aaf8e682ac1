/*
 * Holds the metadata for one landscape id: local path, manifest-driven views, per-orientation
 * settings, flags and timestamps, and the Landscape class to instantiate. Setters for tracked
 * values call invalidateAll. That lazily creates a LandscapeInfoDelta and posts the deferred
 * validate call, and apply forces validate to run at once. Validate takes the pending delta and
 * dispatches it as one change DataEvent on onChange, so several changes made before validation
 * produce a single event. View list entry 0 is the default view throughout.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import rs.lib.thread.DeferredCall;
import rs.lib.core.BuildFlags;
import rs.lib.defer.Controller;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;
import yo.lib.gl.landscapes.NativeLandscapeIds;

public class LandscapeInfo {
    
    public static final String TYPE_PICTURE = "picture";

    public static final String TYPE_PLUGIN = "plugin";

    public static final String FILE_EXTENTION = "yla";

    public static final String CONTENT_SCHEME_PREFIX = "content://";

    public static final String NATIVE_ID_PREFIX = "com.yowindow.";

    public static final String PICTURE_ID_PREFIX = "picture.";

    public static final String FILE_SCHEME_PREFIX = "file://";

    public static final String FILE_NAME_SUFFIX = ".yla";

    public static final String MANIFEST_FILE_EXTENTION = "ywlj";

    public static final String PHOTO_FILE_NAME = "photo.jpg";

    public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";

    public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";

    public static final String MASK_FILE_NAME = "mask.png";

    public static final String MANIFEST_FILE_NAME = "landscape.ywlj";

    public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new2";

    public static final String MIME_TYPE = "application/yowindow";

    public static final String ID_GLOBAL = "#global";
    
    public static boolean isContentUrl(String url) {
        return url.startsWith("content://");
    }
    
    private String myId;

    @Deprecated
    private long myUnlockTimestamp;

    private long myFilesExpirationGmt;

    private long myTimestamp;

	private long myServerVersionCheckTimestamp;
    
    private boolean myIsNew;
    private boolean myIsNotified = true;
    private boolean myIsReloadPending;
    
    private Class<Landscape> myClass;

    private ArrayList<LandscapeViewInfo> myViews = new ArrayList<LandscapeViewInfo>();
    
    private LandscapeManifest myManifest;
    
    private String myLocalPath;
    
    /**
     * Creates the info with a null controller for its deferred validation call.
     */
    public LandscapeInfo(String id) {
    	this(id, null);
    }

    public LandscapeInfo(String id, Controller controller) {
        // The default view is added first so that index 0 holds it before any manifest arrives.
        myViews.add(new LandscapeViewInfo(this));
        myId = id;
        if(myId != null && myId.startsWith(FILE_SCHEME_PREFIX)) {
            setLocalPath(myId.replace(FILE_SCHEME_PREFIX, ""));
        }
        onChange = new EventDispatcher<rs.lib.core.event.Event>();
        // Wrapping validate in a DeferredCall lets requestDelta post it for later and apply run it
        // immediately.
        myValidateAction = new DeferredCall(validate, "Landscape.validate()", controller);
    }
    
    public LandscapeManifest getManifest() {
        return myManifest;
    }
    
    public boolean hasManifest() {
        return myManifest != null;
    }
    
    /**
     * The manifest's default view is assigned to view 0. Entries of the manifest's view list are
     * then read from index 1 on, with entry 0 skipped. Each is matched by id against existing
     * views, and a new LandscapeViewInfo is appended only for an unknown id, so setting a manifest
     * again reuses and updates earlier view objects.
     */
    public void setManifest(LandscapeManifest manifest) {
        myManifest = manifest;
        LandscapeViewInfo defaultViewInfo = myViews.get(0);
        defaultViewInfo.setManifest(manifest.getDefaultView());
        ArrayList<LandscapeViewManifest> viewInfoList = manifest.getViews();
        LandscapeViewManifest cur;
        int n = viewInfoList.size();
        for(int i = 1; i < n; i++) {
            cur = viewInfoList.get(i);
            LandscapeViewInfo viewInfo = findViewById(cur.getId());
            if(viewInfo == null) {
            	viewInfo = new LandscapeViewInfo(this);
                myViews.add(viewInfo);
            }
            viewInfo.setManifest(cur);
        }
    }
    
    public synchronized void setLocalPath(String value) {
    	if(BuildFlags.profilingEnabled && value != null && value.startsWith("file://")) throw new RuntimeException("path must NOT contain schema");
    	if(BuildFlags.profilingEnabled && myId != null && myId.startsWith("content://")) throw new RuntimeException("Document landscapes do NOT have local path");
        myLocalPath = value;
    }
    
    public synchronized String getLocalPath(){
        return myLocalPath;
    }

    @Deprecated
    public void setUnlockTimestamp(long timestamp) {
        if(myUnlockTimestamp == timestamp) return;
        myUnlockTimestamp = timestamp;
        invalidateAll();
    }

    public boolean isNew() {
        return myIsNew;
    }

    public void setNew(boolean isNew) {
        // Returning early when the value is unchanged means no delta is requested and no change
        // event is dispatched for a no-op; the other tracked setters follow the same pattern.
        if(myIsNew == isNew) return;
        myIsNew = isNew;
        invalidateAll();
    }

    public boolean isNotified() {
        return myIsNotified;
    }

    public void setNotified(boolean isNotified) {
        if(myIsNotified == isNotified) return;
        myIsNotified = isNotified;
        invalidateAll();
    }

    public boolean isReloadPending() {
        return myIsReloadPending;
    }

    public void setReloadPending(boolean isReloadPending) {
        if(myIsReloadPending == isReloadPending) return;
        myIsReloadPending = isReloadPending;
        invalidateAll();
    }

    public void setFilesExpirationGmt(long filesExpirationGmt) {
        if(myFilesExpirationGmt == filesExpirationGmt) return;
        myFilesExpirationGmt = filesExpirationGmt;
        invalidateAll();
    }

    public long getFilesExpirationGmt() {
        return myFilesExpirationGmt;
    }

    public long getTimestamp() {
        return myTimestamp;
    }

    /**
     * This setter and the server version check setter do not invalidate, so changing these values
     * never triggers onChange by itself.
     */
    public void setTimestamp(long timestamp) {
        myTimestamp = timestamp;
    }

	public long getServerVersionCheckTimestamp() {
		return myServerVersionCheckTimestamp;
	}

	public void setServerVersionCheckTimestamp(long serverVersionCheckTimestamp) {
		myServerVersionCheckTimestamp = serverVersionCheckTimestamp;
	}
    
    public boolean isContentUri() {
        return isContentUrl(myId);
    }
    
    public Uri getUri() {
    	return Uri.parse(myId);
    }
    
    private LandscapeInfoDelta myDelta = null;
    
    /**
     * The same delta object collects changes until validate consumes it. The validate call is
     * posted on every request, not only when the delta is created.
     */
    public synchronized LandscapeInfoDelta requestDelta() {
        if(myDelta == null) myDelta = new LandscapeInfoDelta(this);
        myValidateAction.postCallback();
        return myDelta;
    }
    
    /**
     * Runs validation synchronously, so any pending delta is dispatched before this returns.
     */
    public synchronized void apply() {
        myValidateAction.runNow();
    }
    
    public void invalidateAll() {
        // Flags the pending delta as covering the whole info rather than individual fields.
        requestDelta().all = true;
    }

    public synchronized String getId() {
        return myId;
    }

    /**
     * Dispatched when LandscapeInfo has changed
     */
    public EventDispatcher onChange;

    private DeferredCall myValidateAction;
        
    private Runnable validate = new Runnable() {
        @Override
        public void run() {
            synchronized (LandscapeInfo.this){
                // With no pending delta nothing is dispatched. The delta is cleared before
                // dispatch so that changes requested by listeners during dispatch go into a fresh
                // delta.
                if(myDelta == null) return;
                LandscapeInfoDelta delta = myDelta;
                myDelta = null;
                DataEvent e = new DataEvent(rs.lib.core.event.Event.Companion.getChange(), delta);
                onChange.dispatch(e);
            }
        }
    };
    
    public synchronized void setLandscapeClass(Class<Landscape> klass) {
        myClass = klass;
    }
    
    public synchronized Class<Landscape> getLandscapeClass() {
        return myClass;
    }

    public static boolean isNative(String id) {
        // A null id gives false here and in isLocal and isRemote; isRemote matches only ids
        // starting with http: or https:.
        return id == null ? false : NativeLandscapeIds.isNative(id);
    }

    public static boolean isLocal(String id) {
        return id == null ? false : id.startsWith("file://");
    }

    public static boolean isRemote(String id) {
        return id == null ? false : id.startsWith("http:") || id.startsWith("https:");
    }

    public static String normalizeId(String id)
    {
        if(id == null) return null;
        if(id.indexOf(FILE_SCHEME_PREFIX) == 0) {
            return id.substring(FILE_SCHEME_PREFIX.length());
        }
        return id;
    }

    public static String buildLocalLandscapeId(File file) {
        return "file://" + file.getAbsolutePath();
    }

    private LandscapeViewInfo.OrientationInfo myPortraitInfo = new LandscapeViewInfo.OrientationInfo();
    private LandscapeViewInfo.OrientationInfo myLandscapeInfo = new LandscapeViewInfo.OrientationInfo();

    @Deprecated
    private boolean myIsUnlocked = false;

    // orientation: 1 - portrait, 2 - landscape
    public synchronized LandscapeViewInfo.OrientationInfo getOrientationInfo(int orientation) {
        // Only 1 (portrait) or 2 (landscape) is accepted; any other value throws
        // IllegalArgumentException. The stored object itself is returned, so a caller's edits to
        // it change this info without an event.
        LandscapeViewInfo.OrientationInfo ref = null;
        if(orientation == 1) ref = myPortraitInfo;
        else if(orientation == 2) ref = myLandscapeInfo;
        else {
            throw new IllegalArgumentException("orienation=" + orientation);
        }
        return ref;
    }
    public synchronized void setOrientationInfo(int orientation, LandscapeViewInfo.OrientationInfo value) {
        if(orientation == 1) myPortraitInfo = value;
        else if(orientation == 2) myLandscapeInfo = value;
        else {
            throw new IllegalArgumentException("orienation=" + orientation);
        }
    }

    public LandscapeViewInfo getDefaultView() {
        return myViews.get(0);
    }

    /**
     * The search starts at index 1, so the default view is never returned; the result is null when
     * no view's manifest id matches.
     */
    public LandscapeViewInfo findViewById(String name) {
        LandscapeViewInfo result = null;
        LandscapeViewInfo cur;
        int n = myViews.size();
        for(int i = 1; i < n; i++) {
            cur = myViews.get(i);
            if(ObjectUtils.equal(cur.getManifest().getId(), name)) {
                result = cur;
                break;
            }
        }
        return result;
    }

    public synchronized String toString() {
        // A missing manifest is printed as an empty string.
        String manifestString = myManifest ==null ? "" : myManifest.toString();
        return String.format("id=%s, manifest=%s, path=%s", myId, manifestString, myLocalPath);
    }
}
