package zentetro.unblockproxy.turbovpn.vpnmaster.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.format.Formatter;

import co.mellevel.lib.VpnEvents;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.AdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.AppUtils;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.NotificationHelper;

// AppService's check thread (the speed in the notification while the screen is on, the P2P check), and the native
// ad providers it loads once connected, as chosen by the online config "native_ad_config"
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AppService> service;

    @After
    public void tearDown() throws Exception {
        // the check thread runs until interrupted
        Field thread = AppService.class.getDeclaredField("p2pCheckThread");
        thread.setAccessible(true);
        if (service != null) ((Thread) thread.get(service.get())).interrupt();
        StatAgent.setCachedConfig(null);
        OpenVpnService.stopVpn();
    }

    @Test
    public void speedShownWhileScreenOnAndP2pAppStopsVpn() throws Exception {
        StatAgent.setCachedConfig(new JSONObject("{drop_p2p: {check_p2p_app: true}}"));
        PackageInfo p2p = new PackageInfo();
        p2p.packageName = "com.utorrent.client";
        shadowOf(app.getPackageManager()).installPackage(p2p);
        OpenVpnService vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(100);
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        VpnEvents.await(() -> text() != null);

        ShadowTrafficStats.setTotalRxBytes(3000);
        ShadowTrafficStats.setTotalTxBytes(600);
        VpnEvents.await(() -> speed(2000, 500).equals(text()));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        ShadowTrafficStats.setTotalRxBytes(9000);
        long end = System.currentTimeMillis() + 2500;
        VpnEvents.await(() -> System.currentTimeMillis() > end);
        assertEquals(speed(2000, 500), text());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        VpnEvents.await(() -> speed(6000, 0).equals(text()));

        // every 30 seconds
        VpnEvents.await(() -> app.getString(R.string.main_notify_no_p2p).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }

    private String speed(long down, long up) {
        return app.getString(R.string.notify_speed, Formatter.formatFileSize(app, down), Formatter.formatFileSize(app, up));
    }

    private String text() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.NOTIFICATION_ID);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }


    private List<String> providersFor(String adConfig) throws Exception {
        StatAgent.setCachedConfig(adConfig == null ? null
                : new JSONObject().put("native_ad_config", new JSONObject(adConfig)));
        AppService service = Robolectric.buildService(AppService.class).create().get();
        service.onVpnConnected(service);
        List<String> types = new ArrayList<>();
        for (AdProvider ad : service.getNativeAds()) {
            types.add(ad.getType());
        }
        return types;
    }

    @Test
    public void countryListUpToCountElseDefaultListElseFacebookAndDu() throws Exception {
        String country = AppUtils.getCountry(RuntimeEnvironment.getApplication()).toLowerCase(Locale.US);
        // "count" bounds the entries read, known or not
        assertEquals(asList("mobvista", "du"), providersFor("{count: 2, '" + country
                + "': ['mobvista', 'du', 'facebook'], default: ['facebook']}"));
        assertEquals(asList("du"), providersFor("{count: 2, '" + country + "': ['other', 'du', 'facebook']}"));
        assertEquals(asList("du", "mobvista", "facebook"),
                providersFor("{'" + country + "x': ['facebook'], default: ['du', 'mobvista', 'facebook', 'du']}"));
        // facebook and du when the config names none
        assertEquals(asList("facebook", "du"), providersFor(null));
        assertEquals(asList("facebook", "du"), providersFor("{default: ['other']}"));
    }
}
