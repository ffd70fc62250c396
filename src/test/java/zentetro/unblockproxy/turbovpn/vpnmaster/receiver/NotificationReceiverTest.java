package zentetro.unblockproxy.turbovpn.vpnmaster.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.util.OpenVpnBroadcasts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.NotificationHelper;

// The VPN status broadcast as the notification's status: 3 connecting, 8 connected, 0 disconnected, others kept
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusBroadcastSetsNotificationStatus() {
        assertEquals(app.getString(R.string.check_status_connecting), statusAfter(3));
        assertEquals(app.getString(R.string.check_status_connecting), statusAfter(4));
        assertEquals(app.getString(R.string.check_status_connected), statusAfter(8));
        assertEquals(app.getString(R.string.tap_to_connect), statusAfter(0));
    }

    private String statusAfter(int status) {
        app.sendBroadcast(new Intent(OpenVpnBroadcasts.getStatusKey()).putExtra("status", status));
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.NOTIFICATION_ID);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
