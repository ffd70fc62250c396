// Stand-in for the app's native ad provider (its ad network is not served): loading fills no ad.
package zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider;

import android.content.Context;

import zentetro.unblockproxy.turbovpn.vpnmaster.ads.nativeads.NativeAd;

public abstract class AdProvider extends NativeAd {
    protected Context context;
    private String type;

    public AdProvider(Context context, String type) {
        this.context = context;
        this.type = type;
        // The dialog reports the shown ad's id; it names the provider to stop
        this.adId = type;
    }

    public String getType() {
        return type;
    }

    // Asks the network for an ad; none answers here
    public void load() {
    }

    public void stop() {
    }
}
