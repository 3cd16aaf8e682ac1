/*
 * Delegates location-info lookup to the host's job manager: onLocationChanged stores the fix and
 * enqueues a download of its coordinates tagged "blid", isActive reports whether that job is still
 * pending, start() cancels it, and getLastLocation returns the stored fix.
 */
package yo.host.location;

import android.location.Location;

import yo.host.Host;

/**
 * Location info downloader used while the app is in background.
 */
public class BackgroundLocationInfoDownloader extends GeoLocationProvider {
    protected Location location;

    @Override
    public void onLocationChanged(Location location, boolean alwaysTakeNew){
        // A new fix is rejected while a job is pending, so callers must cancel through start()
        // first.
        if(isActive()){
            throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
        }

        this.location = location;

        Host.getInstance().getJobManager().downloadGeoLocationInfo2(this.location.getLatitude(), this.location.getLongitude(), "blid");
    }

    @Override
    public void start(){
        Host.getInstance().getJobManager().cancelGeoLocationInfoDownload();

    }

    @Override
    public boolean isActive(){
        return Host.getInstance().getJobManager().isGeoLocationInfoDownloadPending();
    }

    @Override
    public Location getLastLocation(){
        return location;
    }


}
