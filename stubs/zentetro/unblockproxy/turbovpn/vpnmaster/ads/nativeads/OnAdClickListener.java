// Stand-in for the ad networks' native ad click callback (not served).
package zentetro.unblockproxy.turbovpn.vpnmaster.ads.nativeads;

public interface OnAdClickListener {
    void onAdClick();
}
