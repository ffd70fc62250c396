/*
 * Image view that plays the frame animation from its background while a connection is made and
 * hides a companion image meanwhile. On stop it clears the animation, hides itself and shows the
 * companion again with the connected or connect icon, chosen from the VPN controller's state at
 * that moment. stopRunning undoes what startRunning did to the companion, so both should get the
 * same view.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import co.mellevel.lib.VpnController;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

public class HareImageView extends ImageView {
    public HareImageView(Context context) {
        super(context);
    }

    public HareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startRunning(ImageView mHareConnectedView) {
        // Start the hare connecting animation
        if (mHareConnectedView != null) {
            mHareConnectedView.setVisibility(INVISIBLE);
        }
        setVisibility(VISIBLE);
        setBackgroundResource(R.drawable.hare_connect);
        // The cast assumes hare_connect is a frame-animation drawable and throws otherwise.
        AnimationDrawable animation = (AnimationDrawable) getBackground();
        animation.start();
    }

    public void stopRunning(ImageView mHareConnectedView) {
        try {
            // The cast throws if the background was replaced by another drawable type; the error
            // is logged and cleanup still runs.
            AnimationDrawable animation = (AnimationDrawable) getBackground();
            if (animation != null) {
                animation.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resource 0 removes the background, so no stopped frame stays on screen.
        setBackgroundResource(0);
        setVisibility(INVISIBLE);

        if (mHareConnectedView != null) {
            mHareConnectedView.setVisibility(VISIBLE);
            if (VpnController.getInstance().isConnected()) {
                mHareConnectedView.setImageResource(R.drawable.ic_hare_connected);
            } else {
                mHareConnectedView.setImageResource(R.drawable.ic_hare_connect);
            }
        }
    }
}
