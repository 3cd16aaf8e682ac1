/*
 * Collects the organizer's outcome in public fields and copies part of it into an intent through
 * writeTo.
 */
package yo.host.ui.landscape.organizer.model.result;

import android.content.Intent;

/**
 * What the landscape organizer ends with: the chosen landscape (null: the default one) and what
 * happened on the way, written into the result intent that the main screen reads.
 */
public class LandscapeOrganizerResult {
    public int resultCode;
    public String landscapeId;
    public String thumbnailUrl;
    /** A landscape was downloaded or edited. */
    public boolean modified;
    /** The landscape was unlocked on the way. */
    public boolean unlocked;
    /** The selection moved into or out of the user's own landscapes. */
    public boolean authorChanged;
    /** The landscape is chosen for every place ("Everywhere I go"), not only for this location. */
    public boolean selectToGeoLocation;
    /** The gallery and camera buttons were discovered (used) in the organizer. */
    public boolean galleryDiscovery;

    /**
     * Writes six extras: the id, the thumbnail url, and the modified, unlocked,
     * selectToGeoLocation and galleryDiscovery flags. resultCode and authorChanged do not go into
     * the intent, and a null id or url is stored as a null extra.
     */
    public void writeTo(Intent intent) {
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_landscape_thumbnail_url", thumbnailUrl);
        intent.putExtra("extra_landscape_modified", modified);
        intent.putExtra("extra_landscape_unlocked", unlocked);
        intent.putExtra("extra_select_to_geo_location", selectToGeoLocation);
        intent.putExtra("extra_gallery_and_camera_buttons_discovery", galleryDiscovery);
    }

    @Override
    public String toString() {
        // Log form with only the code, the id and two flags, for example
        // LandscapeOrganizerResult{code=-1, landscapeId=null, modified=false, unlocked=false}.
        return "LandscapeOrganizerResult{code=" + resultCode + ", landscapeId=" + landscapeId + ", modified=" + modified + ", unlocked=" + unlocked + "}";
    }
}
