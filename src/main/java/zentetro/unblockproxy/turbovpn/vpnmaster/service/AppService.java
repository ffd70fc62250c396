/*
 * Bound and started service that runs a background loop ticking about once a second while it
 * lives. Each tick posts a traffic delta to the notification if the screen is on, and every
 * thirtieth tick stops the VPN when a remotely enabled P2P check finds a P2P app. A screen-state
 * receiver registered in onCreate controls the traffic updates. Callers reach the instance through
 * the local binder and call onVpnConnected, which builds and loads native ad providers chosen by
 * remote config; they can then list the providers or stop one by type.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.sdk.AdSdkManager;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.AdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.DuAdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.FacebookAdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.MobvistaAdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.AppUtils;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.NotificationHelper;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppService extends Service {
    private Context context;
    /**
     * Handler() binds to the looper of the thread creating the service, so trafficRunnable runs
     * there rather than on the check thread.
     */
    private Handler handler = new Handler();

    private P2pCheckThread p2pCheckThread;
    private NotificationHelper notificationHelper;

    /**
     * Totals from the previous trafficRunnable run; 0 means there is no baseline yet.
     */
    private long lastDownBytes = 0;
    private long lastUpBytes = 0;
    private ScreenReceiver screenReceiver;
    /**
     * ScreenReceiver writes this and the check thread reads it, hence atomic; it starts true, so
     * updates flow before any screen broadcast arrives.
     */
    private AtomicBoolean screenOn = new AtomicBoolean(true);
    /**
     * getNativeAds hands out this same list, so callers see later clears and additions by
     * onVpnConnected.
     */
    private List<AdProvider> adProviders = new ArrayList<>();

    public AppService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder exposing this instance directly, which only works for
        // callers in the same process.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notificationHelper = NotificationHelper.getInstance(getApplicationContext());
        screenReceiver = new ScreenReceiver();
        IntentFilter filterOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // One receiver registered under two filters gets both actions, and the single
        // unregisterReceiver in onDestroy removes both registrations.
        registerReceiver(screenReceiver, filterOn);

        IntentFilter filterOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filterOff);
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                screenOn.set(true);
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                screenOn.set(false);
            }
        }
    }

    /**
     * Rebuilds the providers from native_ad_config using the array for the lowercased country, or
     * else "default", and stops after count entries (default 3). Example: with count 2 and
     * ["du","x","facebook"], index 0 adds Du, index 1 matches nothing and breaks, so only Du
     * loads.
     */
    public void onVpnConnected(final Context context) {
        adProviders.clear();
        JSONObject config = StatAgent.getConfigObject("native_ad_config");

        if (config != null) {
            try {
                int count = config.optInt("count", 3);
                String country = AppUtils.getCountry(context).toLowerCase(Locale.US);
                // If neither key exists this throws, and the empty catch keeps whatever was added
                // before the exception, which here is nothing.
                JSONArray arrays = config.has(country) ? config.getJSONArray(country) : config.getJSONArray("default");
                if (arrays != null && arrays.length() > 0) {
                    for (int i = 0; i < arrays.length(); i++) {
                        String type = arrays.getString(i);
                        if (TextUtils.equals(type, "facebook")) {
                            adProviders.add(new FacebookAdProvider(context));
                        }
                        if (TextUtils.equals(type, "du")) {
                            adProviders.add(new DuAdProvider(context));
                        }
                        if (TextUtils.equals(type, "mobvista")) {
                            adProviders.add(new MobvistaAdProvider(context));
                        }
                        // A count of 0 or less never equals i, so every entry is used.
                        if (i == count - 1) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Fall back to the default providers when the config yields none
        if (adProviders.size() == 0) {
            adProviders.add(new FacebookAdProvider(context));
            adProviders.add(new DuAdProvider(context));
        }

        for (AdProvider ad : adProviders) {
            ad.load();
        }
    }

    /**
     * Stops only the first provider whose type matches; a second provider of the same type keeps
     * running.
     */
    public void handleAdAction(String type) {
        for (AdProvider ad : adProviders) {
            if (TextUtils.equals(type, ad.getType())) {
                ad.stop();
                break;
            }
        }
    }

    public List<AdProvider> getNativeAds() {
        return adProviders;
    }

    /**
     * Loop that ends only on interruption or another throwable; the counter starts at 1, so the
     * first P2P check runs on tick 30, about thirty seconds in.
     */
    private class P2pCheckThread extends Thread {
        private Context context;
        public P2pCheckThread(Context context) {
            this.context = context;
        }

        public void run() {
            long count = 1;
            try {
                while (true) {
                    // Every 30 seconds, stop the VPN if a P2P app is found and the check is enabled
                    if (count % 30 == 0) {
                        if (isP2pCheckEnabled() && AppUtils.isP2pAppInstalled(this.context)) {
                            OpenVpnService.stopVpn();
                            ToastUtils.show(context, R.string.main_notify_no_p2p);
                        }
                    }

                    if (count % 5 == 0) {

                    }

                    // While the screen is off no run happens and the baselines stay old, so the
                    // first run after it turns on reports the whole off period as one delta.
                    if (screenOn.get()) {
                        handler.post(trafficRunnable);
                    }
                    Thread.sleep(1000);
                    count++;
                }
            } catch (Throwable e) {
                // The interrupt sent from onDestroy surfaces here, usually from sleep, and ends
                // the thread.
                e.printStackTrace();
            }
        }

        private boolean isP2pCheckEnabled() {
            // The config is read on every check, so remote changes apply without a restart; a
            // missing object or key means the check is off.
            JSONObject dropP2p = StatAgent.getConfigObject("drop_p2p");
            return dropP2p != null && dropP2p.optBoolean("check_p2p_app", false);
        }
    }

    // Reports the traffic since the previous run to the notification
    private Runnable trafficRunnable = new Runnable() {
        @Override
        public void run() {
            long[] bytes = AppUtils.getTrafficBytes(context);
            // A zero total counts as no baseline. Example: a first run at 5000/800 sets both
            // baselines and reports 0/0, and a later run at 6200/900 reports 1200 down and 100 up.
            if (lastDownBytes == 0) {
                lastDownBytes = bytes[0];
            }

            if (lastUpBytes == 0) {
                lastUpBytes = bytes[1];
            }

            long down = bytes[0] - lastDownBytes;
            long up = bytes[1] - lastUpBytes;
            lastDownBytes = bytes[0];
            lastUpBytes = bytes[1];
            if (notificationHelper != null) {
                notificationHelper.updateTraffic(down, up);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        // Interrupting makes the pending or next sleep throw, which ends the loop.
        if (p2pCheckThread != null) {
            p2pCheckThread.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running thread, so one instance runs one loop;
        // START_STICKY asks the system to recreate the service after it is killed.
        if (p2pCheckThread == null) {
            p2pCheckThread = new P2pCheckThread(this);
            p2pCheckThread.start();
        }
        return START_STICKY;
    }

    public void initAdSdk(Context context) {
        AdSdkManager.initialize(context);
        AdSdkManager.start();
    }
}
