package com.sackcentury.shinebuttonlib;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class Team {

    // The gift button's attention animation: it swells and shrinks back, over and over
    public static void startAnim(View view) {
        // The scale runs from 1 to 1.2 times about the view's own centre, at half its width and
        // half its height.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        // With REVERSE, every other run goes back from 1.2 to 1, so the pulse never jumps.
        // INFINITE keeps it going until the view's animation is cleared.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        view.startAnimation(pulse);
    }

    // The button vanishes: the group shrinks to its centre and fades out
    public static void destroy(ViewGroup group) {
        // The view stays in the layout; at zero scale and zero alpha it is just not seen.
        group.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(600).start();
    }
}
