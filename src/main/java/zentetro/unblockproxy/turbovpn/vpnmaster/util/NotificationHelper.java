/*
 * Keeps one ongoing notification whose title follows the VPN status and whose text shows the
 * download and upload amounts. The single instance stores the status and both counts, and any
 * update of either rebuilds and reposts the whole notification under the same id, replacing the
 * one already shown.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.activity.VpnMainActivity;

// The one ongoing notification: VPN status and up/down speed
public class NotificationHelper {
    /**
     * Public, so that other code can post or cancel under the same id.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "vpn_status";
    private static NotificationHelper instance;

    private Context context;
    private NotificationManager manager;
    private int status = 0;
    private long down = 0;
    private long up = 0;

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not keep an activity
            // alive.
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    private NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification must belong to a channel; low importance keeps this one
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    // 3: connecting, 8: connected, 0: disconnected
    public void updateStatus(int status) {
        this.status = status;
        show();
    }

    // bytes since the last update, one second ago
    public void updateTraffic(long down, long up) {
        this.down = down;
        this.up = up;
        show();
    }

    private void show() {
        // Any status other than 8 or 3, such as 0, shows the tap-to-connect title.
        int text = status == 8 ? R.string.check_status_connected
                : status == 3 ? R.string.check_status_connecting : R.string.tap_to_connect;
        Intent intent = new Intent(context, VpnMainActivity.class);
        // The activity is launched from outside any task of its own, which needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The channel constructor exists only from Android 8, so older versions use the builder
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_hare_connect)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(text))
                .setContentText(context.getString(R.string.notify_speed,
                        Formatter.formatFileSize(context, down), Formatter.formatFileSize(context, up)))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
