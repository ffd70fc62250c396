// Stand-in for the ad networks' SDK manager (no ad network can be had here): it starts nothing and no ad ever fills.
package zentetro.unblockproxy.turbovpn.vpnmaster.ad.sdk;

import android.content.Context;

public class AdSdkManager {

    public static void initialize(Context context) {
    }

    public static void start() {
    }
}
