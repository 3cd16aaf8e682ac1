/*
 * Turns push messages from Firebase Cloud Messaging into system notifications that open the main
 * activity, and logs refreshed registration tokens. onMessageReceived handles each message that
 * has a notification part. It copies the data payload into a launch intent, builds the
 * notification with an optional bundled sound, creates the notification channel on Android O and
 * later, and posts the result. The channel is created lazily and kept in a field for the life of
 * the service instance.
 */
package yo.host.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.core.BuildFlags;

import yo.activity.MainActivity;
import app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Cached after the first message on Android O and later, so later messages skip creating the
     * channel.
     */
    private NotificationChannel channel;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppLog.log("YoFirebaseMessagingService.onMessageReceived()");
        Map<String, String> data = message.getData();
        // Messages without a notification part, such as data-only messages, produce no
        // notification.
        if (message != null && message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String body = message.getNotification().getBody();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Every data key/value pair becomes a string extra, so MainActivity can read the
            // payload when the user taps the notification.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            PendingIntent activityIntent;
            // Request code 0 with FLAG_ONE_SHOT: the pending intent can be fired once; later
            // messages reuse the same request code and replace its extras.
            activityIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_yowindow_transparent)
                            .setLargeIcon(logo)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setContentIntent(activityIntent);
            // The defaults cover vibration and lights only; sound is set separately below, so a
            // message with no usable sound stays silent.
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            String sound = message.getNotification().getSound();
            if (sound != null) {
                // The sound name is looked up as a raw resource in this package, where 0 means not
                // found. An unknown name falls back to chimes_notification, and if that is also
                // missing no sound is set.
                int soundResourceId = getResources().getIdentifier(sound, "raw", getPackageName());
                if (soundResourceId == 0) {
                    soundResourceId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
                }
                if (soundResourceId != 0) {
                    Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundResourceId);
                    notificationBuilder.setSound(soundUri);
                }
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (this.channel == null) {
                    String channelName = LocaleManager.translate("News and discounts");
                    this.channel = new NotificationChannel("firebase", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    manager.createNotificationChannel(this.channel);
                }
                // On Android O and later, a notification without a channel id is not shown, so the
                // builder must name the channel created above.
                notificationBuilder.setChannelId("firebase");
            }

            Notification notification = notificationBuilder.build();
            // The notification id is fixed at 20, so each new message replaces the previous
            // notification instead of adding another.
            manager.notify(20, notification);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is written to the log only in debug builds.
        if (BuildFlags.debugMode) {
            AppLog.log("Firebase token or androidAppInstanceId=" + s);
        }
    }

}
