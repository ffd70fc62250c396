package zentetro.unblockproxy.turbovpn.vpnmaster.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.mellevel.lib.stat.StatAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.activity.ActivityConversationDetail;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;

@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {
    private FragmentActivity activity;
    private RatingFragment fragment;

    @Before
    public void showCard() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new RatingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "rate").commit();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @After
    public void clearConfig() {
        StatAgent.setCachedConfig(null);
    }

    private void tap(int viewId) {
        fragment.getView().findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static boolean pref(String key) {
        return AppContext.getPreferences().getBoolean(key, false);
    }

    private void assertMarketOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("details?id=" + activity.getPackageName()));
        assertTrue(fragment.isHidden());
        assertTrue(pref("rating_client"));
    }

    @Test
    public void lowRatingShowsRateThatOpensTheConversation() {
        tap(R.id.imageViewStar3);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.textViewRate).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(pref("rating_client"));

        tap(R.id.textViewRate);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityConversationDetail.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("conversation_id"));
        assertTrue(fragment.isHidden());
    }

    @Test
    public void fiveStarsOpenTheMarket() {
        tap(R.id.imageViewStar5);
        assertMarketOpened();
    }

    @Test
    public void fourStarsOpenTheMarketOnlyWhenAppConfigAllows() throws Exception {
        StatAgent.setCachedConfig(new JSONObject("{\"app_config\": {\"4_star_rate\": false}}"));
        tap(R.id.imageViewStar4);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(fragment.isHidden());
        assertFalse(pref("rating_client"));

        StatAgent.setCachedConfig(null);
        tap(R.id.imageViewStar4);
        assertMarketOpened();
    }

    @Test
    public void cancelHidesTheCardForGood() {
        tap(R.id.cancelImageView);
        assertTrue(fragment.isHidden());
        assertTrue(pref("cancel_rate_card"));
    }
}
