// Stand-in for a full-screen ad of the ad networks (not served): none is ever loaded.
package zentetro.unblockproxy.turbovpn.vpnmaster.ads.full;

public interface FullScreenAd {

    void setListener(FullScreenAdManager.AdListener listener);

    void show();
}
