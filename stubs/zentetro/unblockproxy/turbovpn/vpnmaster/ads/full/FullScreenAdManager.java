// Stand-in for the full-screen ad manager of the ad networks (not served): no ad ever fills.
package zentetro.unblockproxy.turbovpn.vpnmaster.ads.full;

public class FullScreenAdManager {

    public interface AdListener {
        void onAdClosed(FullScreenAd ad);

        void onAdOpened(FullScreenAd ad);

        void onAdClicked(FullScreenAd ad);

        void onAdLoaded(FullScreenAd ad);

        void onAdFailed(FullScreenAd ad);
    }

    // The loaded ad for the place (after connecting or not); no network has filled one
    public static FullScreenAd getAd(boolean connected) {
        return null;
    }
}
