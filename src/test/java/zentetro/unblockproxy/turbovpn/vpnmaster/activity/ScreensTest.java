/*
 * Robolectric tests that build each screen with setup(), drive it by tapping views and stepping
 * the main looper, and check what it shows, stores or starts. openServers saves a server list and
 * then makes a new VpnController through VpnEvents.newController before opening the server screen,
 * so the screen works from that saved list. The rating card tests share the card and cardActivity
 * fields: showCard sets them, and tapCard and assertMarketOpened read them, so showCard must run
 * first and runs again whenever a test needs a fresh card. Persistence is checked by opening a
 * second instance of a screen and reading back what the first one wrote.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.widget.*;

import co.mellevel.lib.*;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.util.VpnUtils;

import com.sackcentury.shinebuttonlib.*;
import com.umeng.fb.model.Reply;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;
import zentetro.unblockproxy.turbovpn.vpnmaster.rating.RatingFragment;

// The screens the drawer and the toolbar open (servers, feedback, FAQ, settings, share), the rating card and its
// hint, and the floating gift button
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * are laid out before the caller finds and taps them.
     */
    private static Activity open(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    // the screen, with the controller started as the app starts it on this saved server list
    private static Activity openServers(String... countryHosts) throws Exception {
        // countryHosts is read in pairs, country code then host name, so an odd count would index
        // past the end at i + 1; ("us", "us1.vpn.test", "jp", "jp1.vpn.test") gives two nodes.
        List<ServerNode> servers = new ArrayList<>();
        for (int i = 0; i < countryHosts.length; i += 2) {
            ServerNode server = new ServerNode(countryHosts[i]);
            server.name = countryHosts[i + 1];
            servers.add(server);
        }
        VpnUtils.saveServerList(RuntimeEnvironment.getApplication(), servers);
        // The list is saved before the controller is made again, and the screen opens only after
        // that, so the new controller and the screen start from the same saved list.
        VpnEvents.newController(null);
        return open(ServersActivity.class);
    }

    @Test
    public void serversEmptySaysSoElseTheTappedNodeIsReturned() throws Exception {
        // With no arguments the saved list is empty, and the empty-list text is the thing shown.
        Activity activity = openServers();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_empty_text).getVisibility());

        activity = openServers("us", "us1.vpn.test", "jp", "jp1.vpn.test");
        ListView listView = (ListView) activity.findViewById(R.id.server_listview);
        assertEquals(2, listView.getAdapter().getCount());
        // The adapter's order is not assumed: jp becomes 0 if the first item is the jp host,
        // otherwise 1.
        int jp = "jp1.vpn.test".equals(((VpnNode) listView.getAdapter().getItem(0)).getHost()) ? 0 : 1;
        View row = listView.getAdapter().getView(jp, null, listView);
        // The node was saved with "jp" in lower case, yet the row shows the name VpnUtils gives
        // for "JP", and the host appears on the second line.
        assertEquals(VpnUtils.getCountryName("JP"), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("jp1.vpn.test", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Tapping the row is expected to return RESULT_OK with the tapped node under "vpn_node"
        // and to finish the screen.
        listView.performItemClick(row, jp, jp);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VpnNode node = shadowOf(activity).getResultIntent().getParcelableExtra("vpn_node");
        assertEquals("jp1.vpn.test", node.getHost());
        assertTrue(activity.isFinishing());
    }

    private static ListAdapter messages(Activity activity) {
        return ((ListView) activity.findViewById(R.id.message_listview)).getAdapter();
    }

    /**
     * Typing sets the input and clicks send; the looper is then idled so that the list update and
     * any toast posted by the click happen before the caller asserts.
     */
    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackIsListedAndKeptAndBlankIsNotSent() {
        Activity activity = open(ActivityConversationDetail.class);
        // Input made only of spaces counts as blank: a hint toast, and nothing is added to the
        // list.
        send(activity, "   ");
        assertEquals(activity.getString(R.string.feed_back_content_blank_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, messages(activity).getCount());

        // The surrounding spaces are trimmed from the listed reply, and the input box is cleared
        // after sending.
        send(activity, "  Cannot connect from home  ");
        assertEquals("Cannot connect from home", ((Reply) messages(activity).getItem(0)).content);
        assertEquals("", ((EditText) activity.findViewById(R.id.et_sendmessage)).getText().toString());
        // A second instance of the screen lists the same single reply, so the conversation
        // outlives the activity that sent it.
        Activity reopened = open(ActivityConversationDetail.class);
        assertEquals(1, messages(reopened).getCount());
        assertEquals("Cannot connect from home", ((Reply) messages(reopened).getItem(0)).content);
    }

    @Test
    public void faqListsEachQuestionWithItsAnswer() {
        Activity activity = open(QaActivity.class);
        // Only the count and the last entry are checked; entry i is a map that pairs question i of
        // qa_questions with answer i of qa_answers.
        String[] questions = activity.getResources().getStringArray(R.array.qa_questions);
        ListAdapter list = ((ListView) activity.findViewById(R.id.qa_listview)).getAdapter();
        assertEquals(questions.length, list.getCount());
        Map<?, ?> last = (Map<?, ?>) list.getItem(questions.length - 1);
        assertEquals(questions[questions.length - 1], last.get("question"));
        assertEquals(activity.getResources().getStringArray(R.array.qa_answers)[questions.length - 1], last.get("answer"));
    }

    @Test
    public void connectWhenStartsSwitchIsKept() {
        // With nothing saved yet the switch starts off, and each click writes its new state to the
        // preference.
        Switch connectSwitch = (Switch) open(SettingsActivity.class).findViewById(R.id.switch_connect_when_start);
        assertFalse(connectSwitch.isChecked());
        connectSwitch.performClick();
        assertTrue(AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false));
        // A new instance of the screen reads the saved true back into the switch.
        connectSwitch = (Switch) open(SettingsActivity.class).findViewById(R.id.switch_connect_when_start);
        assertTrue(connectSwitch.isChecked());
        connectSwitch.performClick();
        assertFalse(AppContext.getPreferences().getBoolean("connect_when_vpn_starts", true));
    }

    @Test
    public void shareOpensTheShareSheetAndRateHintClosesOnTap() {
        // ShareActivity starts a chooser wrapping a SEND intent whose text holds the store link
        // for this package, and it finishes at once.
        Activity activity = open(ShareActivity.class);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        assertTrue(activity.isFinishing());

        // The hint screen stays open until its layout is tapped.
        activity = open(RateHintActivity.class);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.rate_hint_layout).performClick();
        assertTrue(activity.isFinishing());
    }

    // the rating card on a screen, as after a connection
    private RatingFragment card;
    private FragmentActivity cardActivity;

    /**
     * A bare FragmentActivity hosts a new card under the tag "rate"; idling three seconds runs the
     * commit and whatever the card posts in that time.
     */
    private void showCard() {
        cardActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        card = new RatingFragment();
        cardActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card, "rate").commit();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * After each tap, 400 ms of looper time lets the card's posted work run before the checks.
     */
    private void tapCard(int viewId) {
        card.getView().findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static boolean pref(String key) {
        return AppContext.getPreferences().getBoolean(key, false);
    }

    /**
     * Opening the market means three things: the next started activity's data ends with this
     * package's details id, the card is hidden, and "rating_client" is set.
     */
    private void assertMarketOpened() {
        Intent intent = shadowOf(cardActivity).getNextStartedActivity();
        assertTrue(intent.getDataString().endsWith("details?id=" + cardActivity.getPackageName()));
        assertTrue(card.isHidden());
        assertTrue(pref("rating_client"));
    }

    @Test
    public void lowRatingShowsRateThatOpensTheConversationAndCancelHidesTheCardForGood() {
        showCard();
        // Three stars reveal the Rate text and start nothing yet.
        tapCard(R.id.imageViewStar3);
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.textViewRate).getVisibility());
        assertEquals(null, shadowOf(cardActivity).getNextStartedActivity());
        tapCard(R.id.textViewRate);
        Intent intent = shadowOf(cardActivity).getNextStartedActivity();
        assertEquals(ActivityConversationDetail.class.getName(), intent.getComponent().getClassName());
        // Rate opens the conversation with a conversation id and hides the card.
        assertTrue(intent.getStringExtra("conversation_id") != null && card.isHidden());

        // A fresh card is needed here because the first one is already hidden; cancel sets
        // "cancel_rate_card" and leaves "rating_client" unset.
        showCard();
        tapCard(R.id.cancelImageView);
        assertTrue(card.isHidden() && pref("cancel_rate_card"));
        assertFalse(pref("rating_client"));
    }

    @Test
    public void fourStarsOpenTheMarketOnlyWhenAppConfigAllowsAndFiveStarsDo() throws Exception {
        showCard();
        // The config that turns off four-star rating applies only to the first tap; it is cleared
        // right after, so the second four-star tap runs with no cached config and opens the
        // market.
        StatAgent.setCachedConfig(new JSONObject("{\"app_config\": {\"4_star_rate\": false}}"));
        tapCard(R.id.imageViewStar4);
        StatAgent.setCachedConfig(null);
        assertEquals(null, shadowOf(cardActivity).getNextStartedActivity());
        assertFalse(card.isHidden() || pref("rating_client"));
        tapCard(R.id.imageViewStar4);
        assertMarketOpened();

        // Five stars open the market on a new card, with no config set.
        showCard();
        tapCard(R.id.imageViewStar5);
        assertMarketOpened();
    }

    @Test
    public void floatingGiftTapCallsBackThenTheButtonVanishesAndIsRemoved() {
        // FloatView adds its view to the activity's window manager, so the last view there is
        // taken as the gift, and its first child must be the ShineButton.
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

        // The tap calls back once and at once; at 600 ms the view is still attached but fading,
        // with alpha below 1, and by 1400 ms it has been removed.
        gift.getChildAt(0).performClick();
        assertEquals(1, taps[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(windows.getViews().contains(gift));
        assertTrue(gift.getAlpha() < 1f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(windows.getViews().contains(gift));
    }
}
