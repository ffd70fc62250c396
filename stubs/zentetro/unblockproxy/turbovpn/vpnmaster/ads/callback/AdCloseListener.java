// Stand-in for the ad layer's close callback (not served): the id of the ad the dialog showed, "none" if none.
package zentetro.unblockproxy.turbovpn.vpnmaster.ads.callback;

public interface AdCloseListener {
    void onClose(String action);
}
