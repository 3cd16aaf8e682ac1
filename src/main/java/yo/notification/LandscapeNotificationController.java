/*
 * Posts a system notification when new landscapes are ready for the home location. start()
 * subscribes to location manager changes and to change events of the home LocationInfo; when home
 * moves, that subscription moves to the new LocationInfo. On a LocationInfo change, with the
 * feature enabled, it asks the location manager which landscapes to announce. It then loads the
 * first one's thumbnail through Picasso and marks them all as notified. When the bitmap arrives,
 * it builds a big-picture notification that opens the app. lastLandscapeId carries the landscape
 * id from the load to the notification.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import yo.activity.ActivityIntents;
import app.R;
import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;

public class LandscapeNotificationController {
    private LocationInfo locationInfo;
    private final Context context;
    private String lastLandscapeId;
    /**
     * The channel is created once, on Android O and later, the first time a notification is shown.
     */
    private NotificationChannel notificationChannel;

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    public void start() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(locationListener);
        String homeId = locationManager.resolveHomeId();
        LocationInfoCollection collection = LocationInfoCollection.geti();
        locationInfo = collection.get(homeId);
        if (locationInfo == null) {
            // No home yet (a first launch): the location listener attaches once home is known.
            AppLog.log("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
            return;
        }
        locationInfo.onChange.add(serverUpdateListener);
    }

    private Listener locationListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onLocationEvent((Event)event);
        }

        public void onLocationEvent(Event event) {
            String locationId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
            // If home is unchanged, it returns so serverUpdateListener is not attached twice.
            if (locationInfo != null && ObjectUtils.equal(locationInfo.getId(), locationId)) return;
            if (locationInfo != null) locationInfo.onChange.remove(serverUpdateListener);
            // A null result leaves no subscription until a later location event resolves home.
            locationInfo = LocationInfoCollection.geti().get(locationId);
            if (locationInfo != null) locationInfo.onChange.add(serverUpdateListener);
        }
    };

    private Listener serverUpdateListener = e -> {
        if (!ForecastFeatures.isLandscapeNotificationEnabled()) return;
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String locationId = locationManager.resolveHomeId();
        String[] ids = locationManager.findLandscapesToNotifyAbout(locationId);
        // Only a non-empty id list leads to a thumbnail load, so loadThumbnail can read ids[0].
        boolean notify = ids.length != 0;
        AppLog.log("handleServerLocationInfoUpdate: notify=" + notify);
        if (!notify) return;
        loadThumbnail(ids);
        // The ids are marked right after the load is queued, so if the thumbnail fails,
        // onBitmapFailed posts nothing and these landscapes are not announced again.
        locationManager.markAllLandscapesNotified(locationId);
    };

    /**
     * The Target is held in a field so it stays referenced while Picasso loads the bitmap.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    private void loadThumbnail(String[] ids) {
        // Only the first landscape's thumbnail and id are used for the notification.
        String id = ids[0];
        String url = LandscapeServer.resolvePhotoThumbnailUrl(id);
        lastLandscapeId = id;
        Picasso.get().load(url).into(thumbnailTarget);
    }

    private void showNotification(Bitmap thumbnail) {
        String string;
        Engine engine = Engine.getInstance();
        Context androidContext = engine.getContext();
        Object notificationManager = androidContext.getSystemService("notification");
        NotificationCompat.Builder message = new NotificationCompat.Builder(androidContext);
        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        string = locationManager.resolveHomeId();

        // Home is resolved again at display time, and nothing is posted if it has no LocationInfo.
        LocationInfo locationInfo = LocationInfoCollection.geti().get(string);
        if (locationInfo == null) {
            return;
        }
        string = locationInfo.formatTitle() + ". " + LocaleManager.translate("New landscapes added");

        bigStyle.setBigContentTitle(string);

        Drawable iconDrawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);

        // Render the launcher icon into a bitmap for the expanded notification
        Bitmap iconBitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap is cleared to transparent so only the icon's own pixels show.
        iconBitmap.eraseColor(0);
        Canvas canvas = new Canvas(iconBitmap);
        // The bounds fill the bitmap, which was sized to the drawable's intrinsic size, so the
        // icon draws unscaled.
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);
        bigStyle.bigLargeIcon(iconBitmap);
        bigStyle.bigPicture(thumbnail);
        bigStyle.setSummaryText(string);
        message.setStyle(bigStyle);

        message.setSmallIcon(R.drawable.ic_yowindow_transparent);
        message.setContentTitle((CharSequence) string);
        message.setPriority(Notification.PRIORITY_HIGH);
        message.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                String channelName = LocaleManager.translate("New landscapes added");
                // The channel id "landscapes" must match the id passed to setChannelId below.
                notificationChannel = new NotificationChannel("landscapes", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager)notificationManager).createNotificationChannel(notificationChannel);
            }
            message.setChannelId("landscapes");
        }

        Intent mainIntent = ActivityIntents.createIntent(androidContext);
        mainIntent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 33 take this
        // intent's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(androidContext, 33, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        message.setContentIntent(pendingIntent);

        Notification notification = message.build();

        Bundle b = new Bundle();
        b.putString("landscapeId", lastLandscapeId);
        Engine.getInstance().firebaseAnalytics.logEvent("new_landscape_notification", b);
        AppLog.log("new_landscape_notification, id=" + lastLandscapeId);
        // The id is cleared after logging. The fixed notification id 31 makes each new
        // notification replace the previous one.
        lastLandscapeId = null;
        ((NotificationManager) notificationManager).notify(31, notification);
    }
}
