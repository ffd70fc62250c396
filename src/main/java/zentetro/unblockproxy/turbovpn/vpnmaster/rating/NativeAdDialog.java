/*
 * Dialog that shows a native ad with buttons to cancel or to disconnect the VPN. The caller
 * supplies an AppService and a close listener before the dialog starts. onStart binds the first
 * available ad from the service and records its id. Binding fills the texts and images, registers
 * the ad layout with the ad, and swaps the install view for a progress bar on click. When the
 * dialog is removed while the VPN is still connected, the close listener receives the recorded ad
 * id.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.rating;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.stat.StatAgent;

import com.nostra13.universalimageloader.core.ImageLoader;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.ads.callback.AdCloseListener;
import zentetro.unblockproxy.turbovpn.vpnmaster.ads.nativeads.NativeAd;
import zentetro.unblockproxy.turbovpn.vpnmaster.ads.nativeads.OnAdClickListener;
import zentetro.unblockproxy.turbovpn.vpnmaster.service.AppService;

public class NativeAdDialog extends DialogFragment implements View.OnClickListener {

    private ImageLoader imageLoader;
    private Context context;
    private AppService appService;
    private ContentLoadingProgressBar progressBar;

    private AdCloseListener closeListener;
    /**
     * Stays "none" when no service is set or no ad is available, and that value is what onClose
     * then receives.
     */
    private String adId = "none";
    private LinearLayout adLayout;
    private View picLayout;
    private View infoLayout;
    private View installView;
    private ImageView adImageView;
    private ImageView adIconView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView actionView;

    /**
     * Must be called before onStart runs, otherwise no ad is looked up and the layout stays as
     * inflated.
     */
    public void setAppService(AppService service) {
        this.appService = service;
    }

    public void setCloseListener(AdCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title bar. A theme of 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0);

        context = getActivity();
        imageLoader = ImageLoader.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_native_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adLayout = (LinearLayout) view.findViewById(R.id.layoutAd);
        picLayout = view.findViewById(R.id.layoutAdPic);
        infoLayout = view.findViewById(R.id.layoutAdInfo);
        installView = view.findViewById(R.id.layoutInstall);
        adImageView = (ImageView) view.findViewById(R.id.imageViewAdPic);
        adIconView = (ImageView) view.findViewById(R.id.imageViewAdIcon);
        titleView = (TextView) view.findViewById(R.id.textViewAppName);
        descriptionView = (TextView) view.findViewById(R.id.textViewAppDesc);
        actionView = (TextView) view.findViewById(R.id.textViewAction);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressForwarding);

        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.disconnect_button).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Taps outside the dialog do not dismiss it, leaving the buttons or back as the ways
            // out.
            getDialog().setCanceledOnTouchOutside(false);
        }

        if (appService != null) {
            // Show the first available native ad
            for (final NativeAd ad : appService.getNativeAds()) {
                // Only the first ad reporting available is shown, and later ones are skipped by
                // the break. Because onStart runs on every start, the scan and binding repeat each
                // time.
                if (ad.isAvailable()) {
                    adId = ad.getAdId();
                    adLayout.setVisibility(View.GONE);
                    bindAd(ad);
                    break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRemoving separates a real dismissal from a stop caused by the host going to the
        // background, which does not report. The ad id is reported only if the VPN is connected at
        // that moment.
        if (closeListener != null && isRemoving() && VpnController.getInstance().isConnected()) {
            closeListener.onClose(adId);
        }
    }

    private void bindAd(final NativeAd ad) {
        adLayout.setVisibility(View.VISIBLE);
        picLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        // Resets the click state, hiding progress and showing install, in case an earlier click
        // left the progress bar showing.
        progressBar.setVisibility(View.INVISIBLE);
        installView.setVisibility(View.VISIBLE);

        titleView.setText(ad.title);
        descriptionView.setText(ad.description);
        actionView.setText(ad.action);
        // Icon source order is preloaded bitmap, then URL through ImageLoader, then a bundled
        // placeholder. For example, a null bitmap with an empty iconUrl gives ad_load_icon.
        if (ad.iconBitmap != null) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                imageLoader.displayImage(ad.iconUrl, adIconView);
            }
        }

        // The main picture follows the same order, falling back to native_ad_default_image.
        if (ad.picBitmap != null) {
            adImageView.setImageBitmap(ad.picBitmap);
        } else {
            if (TextUtils.isEmpty(ad.picUrl)) {
                adImageView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                imageLoader.displayImage(ad.picUrl, adImageView);
            }
        }

        // The whole ad layout is handed to the ad before its click listener is set.
        ad.registerView(adLayout);
        ad.setClickListener(new OnAdClickListener() {
            @Override
            public void onAdClick() {
                ad.handleClick();
                // After a click the install view stays hidden and progress stays visible until
                // bindAd runs again.
                installView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_button) {
            dismiss();
        } else if (id == R.id.disconnect_button) {
            // The event is logged before disconnecting. dismiss then leads to onStop, where the
            // connection state decides whether the close listener fires.
            StatAgent.trackEvent(context, "stat_1_0_0_touch_disconnect_vpn");
            VpnController.getInstance().disconnect();
            dismiss();
        }
    }
}
