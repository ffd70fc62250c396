// Stand-in for a native ad of the ad networks (not served): never filled, so never available.
package zentetro.unblockproxy.turbovpn.vpnmaster.ads.nativeads;

import android.graphics.Bitmap;
import android.view.View;

public class NativeAd {
    public String title;
    public String description;
    public String action;
    public Bitmap iconBitmap;
    public String iconUrl;
    public Bitmap picBitmap;
    public String picUrl;

    protected String adId;
    private OnAdClickListener clickListener;

    public boolean isAvailable() {
        return false;
    }

    public String getAdId() {
        return adId;
    }

    // A tap on the ad's view goes to the click listener
    public void registerView(View view) {
        view.setOnClickListener(v -> clickListener.onAdClick());
    }

    public void setClickListener(OnAdClickListener listener) {
        clickListener = listener;
    }

    // The network would open the ad's target; there is none here
    public void handleClick() {
    }
}
