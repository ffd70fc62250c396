package co.mellevel.lib.openvpn;

// The ping thread. Nothing calls setPingParams, so it is never started: it has no work of its own here.
public class TcpBypassServer extends Thread {
    /**
     * The interval is not kept, and run is Thread's own, which does nothing here.
     */
    public TcpBypassServer(int interval) {
    }
}
