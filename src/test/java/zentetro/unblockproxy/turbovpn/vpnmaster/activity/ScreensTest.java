package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;

// FAQ, settings, share and the rate hint
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void faqListsEachQuestionWithItsAnswer() {
        Activity activity = Robolectric.buildActivity(QaActivity.class).setup().get();
        String[] questions = activity.getResources().getStringArray(R.array.qa_questions);
        String[] answers = activity.getResources().getStringArray(R.array.qa_answers);
        ListView listView = (ListView) activity.findViewById(R.id.qa_listview);
        assertEquals(questions.length, listView.getAdapter().getCount());
        Map<?, ?> last = (Map<?, ?>) listView.getAdapter().getItem(questions.length - 1);
        assertEquals(questions[questions.length - 1], last.get("question"));
        assertEquals(answers[questions.length - 1], last.get("answer"));
    }

    @Test
    public void connectWhenStartsSwitchIsKept() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch connectSwitch = (Switch) activity.findViewById(R.id.switch_connect_when_start);
        assertFalse(connectSwitch.isChecked());
        connectSwitch.performClick();
        assertTrue(AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false));

        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        connectSwitch = (Switch) activity.findViewById(R.id.switch_connect_when_start);
        assertTrue(connectSwitch.isChecked());
        connectSwitch.performClick();
        assertFalse(AppContext.getPreferences().getBoolean("connect_when_vpn_starts", true));
    }

    @Test
    public void shareOpensTheShareSheetWithTheMarketLink() {
        Activity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateHintClosesOnTap() {
        Activity activity = Robolectric.buildActivity(RateHintActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.rate_hint_layout).performClick();
        assertTrue(activity.isFinishing());
    }
}
