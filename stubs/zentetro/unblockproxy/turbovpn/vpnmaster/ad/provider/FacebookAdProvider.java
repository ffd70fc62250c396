// Stand-in for the Facebook native ad provider (the Facebook ad SDK is not served): no ad ever fills.
package zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider;

import android.content.Context;

public class FacebookAdProvider extends AdProvider {

    public FacebookAdProvider(Context context) {
        super(context, "facebook");
    }
}
