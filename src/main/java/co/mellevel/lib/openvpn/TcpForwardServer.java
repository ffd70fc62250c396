package co.mellevel.lib.openvpn;

import android.content.Context;
import android.net.TrafficStats;

/**
 * The idle monitor: stops the VPN once the app's traffic (the client's tunnel runs under the app's uid)
 * has not moved for the idle timeout.
 */
public class TcpForwardServer extends Thread {
    // how ForwardRuleManager routes an app: around the VPN or through it
    public enum ForwardMode {
        DIRECT, FORWARD
    }

    private Context context;
    private int idleTimeout;
    private volatile boolean running;

    public TcpForwardServer(Context context, int idleTimeout) {
        this.context = context.getApplicationContext();
        this.idleTimeout = idleTimeout;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;
        int uid = context.getApplicationInfo().uid;
        long lastBytes = -1;
        try {
            while (!isInterrupted()) {
                long bytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                if (bytes == lastBytes) {
                    OpenVpnService.stopVpn();
                    break;
                }
                lastBytes = bytes;
                sleep(idleTimeout * 1000L);
            }
        } catch (InterruptedException ignored) {
        }
        running = false;
    }
}
