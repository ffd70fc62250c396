package co.mellevel.lib.openvpn;

import android.content.Context;

// The idle monitor thread. Nothing sets an idle timeout, so it is never started: it has no work of its own here.
public class TcpForwardServer extends Thread {
    // how ForwardRuleManager routes an app: around the VPN or through it
    public enum ForwardMode {
        DIRECT, FORWARD
    }

    /**
     * The arguments are not kept.
     */
    public TcpForwardServer(Context context, int idleTimeout) {
    }

    /**
     * True only between start and the end of run.
     */
    public boolean isRunning() {
        return isAlive();
    }
}
