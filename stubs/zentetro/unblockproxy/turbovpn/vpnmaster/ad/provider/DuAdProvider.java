// Stand-in for the Du native ad provider (the Du ad SDK is not served): no ad ever fills.
package zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider;

import android.content.Context;

public class DuAdProvider extends AdProvider {

    public DuAdProvider(Context context) {
        super(context, "du");
    }
}
