/*
 * Posts at most one notification after an update run. notifyNewItems checks the setting and the
 * count, ensures the channel exists on newer Android, adds light and sound as chosen, and builds
 * the title from the new count and the summed unread counts. Every post uses the same id, so each
 * run replaces the previous notice.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.feeds.FeedStore;

import com.valrebex.MainListActivity;
import com.valrebex.R;
import com.valrebex.Settings;

/**
 * Posts the "new articles" notification after a background update run. Tapping it opens the main
 * list with the action "from_notification".
 */
public class UpdateNotifier {

    /**
     * Must match the channel created below, or the notification is not shown on API 26 and up.
     */
    static final String CHANNEL_ID = "valrebex_channel_id";

    /**
     * Shown only while notification_new_only is on and the run found new articles. The title
     * carries the new count and the total unread count.
     */
    public static void notifyNewItems(Context context, int newArticleCount) {
        if (Settings.isNotificationNewOnly(context) && newArticleCount > 0) {
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Called before every post. Recreating an existing channel leaves its importance
                // and the user's changes in place.
                createNotificationChannel(context);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.status_icon_2);
            builder.setAutoCancel(true);
            if (Settings.isNotificationAlertLight(context)) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            if (Settings.isNotificationAlertSound(context)) {
                String sound = Settings.getNotificationSoundUri(context);
                if (sound != null) {
                    // The stored string is parsed as a URI. With sound off or no URI stored, no
                    // sound is set on the builder.
                    builder.setSound(Uri.parse(sound));
                }
            }
            // The badge number is the new count, not the unread total.
            builder.setNumber(newArticleCount);
            Intent contentIntent = new Intent(context, MainListActivity.class);
            contentIntent.setAction("from_notification");
            // SINGLE_TOP delivers the tap to a list already on top instead of opening a second
            // copy.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with UPDATE_CURRENT keeps one PendingIntent across runs; IMMUTABLE
            // declares the mutability newer Android requires.
            PendingIntent pendingContent = PendingIntent.getActivity(context, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingContent);
            // Example: feeds with 3 and 5 unread give a total of 8, so a run with 2 new articles
            // formats the title with 2 and 8.
            int total = 0;
            for (int count : FeedStore.getUnreadCounts(context).values()) {
                total += count;
            }
            String title = String.format(context.getString(R.string.notification_format), newArticleCount, total);
            builder.setContentTitle(title);

            NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The summary uses id 2.
            nmgr.notify(2, builder.build());
        }
    }

    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance shows the notice without a sound or heads-up pop-up.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Feed update", importance);
        channel.setDescription("New articles after a feed update");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }
}
