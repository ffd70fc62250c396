package co.mellevel.lib.openvpn;

import android.util.Log;

import java.net.InetAddress;
import java.util.List;

/**
 * The ping thread: every interval (seconds) it pings the targets that setPingParams gave.
 */
public class TcpBypassServer extends Thread {
    private int interval;

    public TcpBypassServer(int interval) {
        this.interval = interval;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                sleep(interval * 1000L);
                List<String> targets = OpenVpnService.pingTargets;
                for (int i = 0; targets != null && i < targets.size(); i++) {
                    try {
                        boolean reached = InetAddress.getByName(targets.get(i)).isReachable(interval * 1000);
                        if (OpenVpnService.isDebug()) Log.i("openvpn", "Ping " + targets.get(i) + ":" + reached);
                    } catch (Exception e) {
                        Log.w("openvpn", "Ping " + targets.get(i) + " failed:" + e.getMessage());
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}
