/*
 * Passes the status code from an incoming broadcast to the shared notification helper, so the
 * notification shows that status.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zentetro.unblockproxy.turbovpn.vpnmaster.util.NotificationHelper;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra("status", 0);
        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
        // Only the codes 3, 8 and 0 are passed on and any other value is ignored; a missing extra
        // reads as 0.
        if (status == 3){
            notificationHelper.updateStatus(3);
        } else if (status == 8){
            notificationHelper.updateStatus(8);
        } else if (status == 0){
            notificationHelper.updateStatus(0);
        }
    }
}
