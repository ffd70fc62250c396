/*
 * Runs the VPN as an Android VpnService that owns one OpenVpnEngine per run and rebroadcasts its
 * status changes. Static settings are stored ahead of time and read by onStartCommand when no
 * engine exists. These include the configure intent, session name, config path and ping
 * parameters. When the engine reports status 4, the service starts a NativeVpnThread. teardown is
 * the common shutdown path: it stops helper threads, the native process and the engine, then calls
 * stopSelf. It is reached from engine status 0, client exit or error, a delayed network loss,
 * revoke, destroy and stopVpn. The static instance lets the static accessors query the running
 * service.
 */
package co.mellevel.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import co.mellevel.lib.util.OpenVpnBroadcasts;

public class OpenVpnService extends VpnService {
    private static PendingIntent configureIntent;
    private static String sessionName;
    private static boolean debug = false;
    public static boolean isDebug() {
        return debug;
    }

    private static boolean connected = false;
    /**
     * Returns 0 when there is no service or engine. Status 0 is also the value that triggers
     * teardown in statusListener.
     */
    public static int getEngineStatus() {
        if(instance != null && instance.engine != null) {
            return instance.engine.getStatus();
        }
        return 0;
    }

    private NetworkReceiver networkReceiver;
    /**
     * 300000 ms is 300 seconds, or five minutes, of lost connectivity before the VPN stops. A
     * value of zero or less disables the delayed stop.
     */
    private static long disconnectDelayMs = 300000;
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isNetworkConnected(context)) {
                handler.removeCallbacks(stopRunnable);
                if (debug) Log.i("openvpn", "Network connected");
            } else {
                if(disconnectDelayMs > 0) {
                    // Removing the pending stop first means repeated disconnect broadcasts restart
                    // the timer rather than queueing several stops.
                    handler.removeCallbacks(stopRunnable);
                    handler.postDelayed(stopRunnable, disconnectDelayMs);
                    if (debug)
                        Log.i("openvpn", String.format(Locale.US,
                                "Network disconnected, VPN would stop after %d seconds", disconnectDelayMs / 1000));
                }
            }
        }
    }

    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(manager == null) return false;
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable e) {
            if(debug) Log.w("openvpn", "Check network exception:" + e.getMessage());
            // A failed check counts as connected, so an exception never schedules a stop.
            return true;
        }
    }

    private static Notification notification;
    private static int idleTimeout = 0;
    private static TcpForwardServer idleMonitor;
    static int pingInterval = 0;
    static List<String> pingTargets;
    static TcpBypassServer pingThread;
    private OpenVpnEngine engine;
    private NativeVpnThread clientThread;
    private OpenVpnEngine.EngineListener statusListener = new OpenVpnEngine.EngineListener() {
        @Override
        public void onStatusChanged(int status) {
            if(debug) Log.i("openvpn", "Current status:" + status);
            // Only status 8 counts as connected; every other status clears the flag.
            connected = status == 8;
            Intent intent = new Intent(OpenVpnBroadcasts.getStatusKey());
            intent.putExtra("status", status);
            sendBroadcast(intent);
            if(status == 4) {
                //start the native client thread once the engine reports status 4
                if(clientThread == null) {
                    clientThread = new NativeVpnThread(OpenVpnService.this);
                    // The client thread's exit or error is routed through clientListener to
                    // stopRunnable, so the native process ending tears the whole VPN down.
                    clientThread.setListener(clientListener);
                    clientThread.start();
                }
            } else if(status == 0) {
                teardown();
            }
        }

        @Override
        public void onError(int resID, String prettyPrint) {
            Log.w("openvpn", resID + " error:" + prettyPrint);
            Intent intent = new Intent(OpenVpnBroadcasts.getStatusKey());
            // Errors reuse the status action with resID in the "status" extra, so receivers tell
            // them apart by the presence of "error".
            intent.putExtra("status", resID);
            intent.putExtra("error", prettyPrint);
            sendBroadcast(intent);
        }
    };

    private NativeVpnThread.ProcessListener clientListener = new NativeVpnThread.ProcessListener() {
        @Override
        public void onStarted() {
            if(debug) Log.i("openvpn", "Client thread started");
        }

        @Override
        public void onStopped() {
            if(debug) Log.i("openvpn", "Client thread stopped");
            // Posting moves teardown off the client thread onto the handler's thread. Removing
            // first cancels any pending delayed network stop so teardown is queued once.
            handler.removeCallbacks(stopRunnable);
            handler.post(stopRunnable);
        }

        @Override
        public void onError(String s) {
            Log.w("openvpn", "Client thread error:" + s);
            handler.removeCallbacks(stopRunnable);
            handler.post(stopRunnable);
        }
    };

    private Handler handler;
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            teardown();
        }
    };

    private static synchronized void setInstance(OpenVpnService instance) {
        OpenVpnService.instance = instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
        OpenVpnBroadcasts.init(this);
        binder = new LocalBinder();
        // A Handler created without a looper binds to the calling thread's looper, here the thread
        // running onCreate.
        handler = new Handler();
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Session stats are loaded here and saved in onDestroy.
        HttpHeaderParser.loadSessionStats(this);
    }

    public class LocalBinder extends Binder {

    }

    private LocalBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only the library's own bind action gets LocalBinder; any other bind falls through to
        // VpnService's default handling.
        if(action != null && action.equals(OpenVpnBroadcasts.getBindServiceKey())) {
            return binder;
        }

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // teardown null-checks each resource, so after an earlier teardown this only clears
        // connected and calls stopSelf again.
        teardown();
        HttpHeaderParser.saveSessionStats(this);
    }

    public static synchronized void setConfigureIntent(PendingIntent pi) {
        configureIntent = pi;
    }

    public static synchronized void setSessionName(String name) {
        sessionName = name;
    }

    public static synchronized void setConfigPath(String path) {
        // A null path is ignored, keeping whatever config path the engine already had.
        if(path != null) {
            OpenVpnEngine.configPath = path;
        }
    }

    public static boolean isIdleActive() {
        return idleMonitor != null && idleMonitor.isRunning();
    }

    public static int getIdleTimeout() {
        return idleTimeout;
    }

    public static void setPingParams(int interval, List<String> pingList) {
        pingInterval = interval;
        pingTargets = pingList;
    }

    public static void connectManagement(String host, int port, boolean silent) {
        OpenVpnEngine.connectManagement(host, port, silent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While an engine exists, repeated start commands change nothing, including the idle and
        // ping helpers.
        if (engine == null) {
            VpnService.Builder builder = new VpnService.Builder();
            if (configureIntent != null) builder.setConfigureIntent(configureIntent);
            if (sessionName != null) builder.setSession(sessionName);

            // The helper is static and started once; a timeout of zero interrupts and drops an
            // existing monitor instead.
            if(idleTimeout > 0) {
                if(idleMonitor == null) {
                    idleMonitor = new TcpForwardServer(this, idleTimeout);
                    idleMonitor.start();
                }
            } else if(idleMonitor != null) {
                idleMonitor.interrupt();
                idleMonitor = null;
            }

            // This follows the same start-once or stop rule as the idle monitor, driven by
            // pingInterval from setPingParams.
            if(pingInterval > 0) {
                if(pingThread == null) {
                    pingThread = new TcpBypassServer(pingInterval);
                    pingThread.start();
                }
            } else if(pingThread != null) {
                pingThread.interrupt();
                pingThread = null;
            }
            // The builder carries the configure intent and session name to the engine, which
            // reports back through statusListener.
            engine = new OpenVpnEngine(this, builder, statusListener);
            engine.start();
        }
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public boolean protect(int socket) {
        if(isDebug()) {
            Log.i("openvpn", "Protecting fd out of VPN:"+socket);
        }
        return super.protect(socket);
    }

    /**
     * Synchronized on the service so that concurrent callers such as stopVpn, the handler and the
     * engine callback do not interleave. Each field is nulled after it is stopped so that a later
     * call skips it.
     */
    private synchronized void teardown() {
        connected = false;
        if(idleMonitor != null) {
            idleMonitor.interrupt();
            idleMonitor = null;
        }
        if(pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }
        if(clientThread != null) {
            clientThread.stopProcess();
            clientThread = null;
        }
        if(engine != null) {
            engine.shutdown();
            engine = null;
        }
        if(notification != null) {
            try {
                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Any pending notification is posted under id 10000 exactly once and then cleared.
                manager.notify(10000, notification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            notification = null;
        }
        if(networkReceiver != null) {
            try {
                // Unregistering can throw if the receiver is already gone; the field is nulled
                // either way so this runs at most once per registration.
                unregisterReceiver(networkReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            networkReceiver = null;
        }
        stopSelf();
    }

    @Override
    public void onRevoke() {
        teardown();
    }

    private static OpenVpnService instance;
    public static OpenVpnService getInstance() {
        return instance;
    }

    public static synchronized boolean isConnected() {
        // Requires a live service as well as the last status being 8.
        return instance != null && connected;
    }

    public static synchronized boolean isEngineActive() {
        return instance != null && instance.engine != null;
    }

    public static synchronized void stopVpn() {
        if (instance != null) {
            try {
                // Exceptions are caught so a static caller never sees a teardown failure.
                instance.teardown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
