package com.sackcentury.shinebuttonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {

    @Test
    public void tapCallsBackThenTheButtonVanishesAndIsRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(activity.getWindowManager());
        final int[] taps = {0};
        FloatView.show(activity, new FloatView.GifViewOnClick() {
            @Override
            public void onClick() {
                taps[0]++;
            }
        });
        List<View> views = windows.getViews();
        ViewGroup gift = (ViewGroup) views.get(views.size() - 1);
        assertTrue(gift.getChildAt(0) instanceof ShineButton);

        gift.getChildAt(0).performClick();
        assertEquals(1, taps[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(windows.getViews().contains(gift));
        assertTrue(gift.getAlpha() < 1f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(windows.getViews().contains(gift));
    }
}
