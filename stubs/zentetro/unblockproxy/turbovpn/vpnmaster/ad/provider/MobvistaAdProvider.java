// Stand-in for the Mobvista native ad provider (the Mobvista ad SDK is not served): no ad ever fills.
package zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider;

import android.content.Context;

public class MobvistaAdProvider extends AdProvider {

    public MobvistaAdProvider(Context context) {
        super(context, "mobvista");
    }
}
