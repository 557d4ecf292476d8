/*
 * Shows the tracking notification and keeps this service in the foreground with it. The title,
 * text and sub-text come from the start intent's extras, and a tap opens MainActivity. On Android
 * O and later a low-importance channel is registered first, because the builder there needs a
 * channel id. Every start reuses one notification id, so a new start replaces the shown text
 * rather than adding a second notification.
 */
package mn.btgt.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the tracking notification shown. MainActivity.updateNotification
 * starts it with inputTitle, inputExtra and inputTime; notificationStop stops it.
 */
public class NotificationService extends Service {
    public static final String CHANNEL_ID = "tracker_channel";
    /**
     * Fixed id, so each startForeground call updates this same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // a tap opens the main screen
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder
                .setContentTitle(intent.getStringExtra("inputTitle"))
                .setContentText(intent.getStringExtra("inputExtra"))
                .setSubText(intent.getStringExtra("inputTime"))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // The system does not recreate the service after killing it, so the next update must start
        // it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
