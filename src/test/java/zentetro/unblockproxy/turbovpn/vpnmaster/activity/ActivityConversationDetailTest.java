package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.model.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.adapter.MessageAdapter;

@RunWith(RobolectricTestRunner.class)
public class ActivityConversationDetailTest {

    private static Activity open() {
        return Robolectric.buildActivity(ActivityConversationDetail.class).setup().get();
    }

    private static ListAdapter messages(Activity activity) {
        return ((ListView) activity.findViewById(R.id.message_listview)).getAdapter();
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sentMessageIsListedAndKeptAfterReopening() {
        Activity activity = open();
        send(activity, "  Cannot connect from home  ");
        assertEquals(1, messages(activity).getCount());
        assertEquals("Cannot connect from home", ((Reply) messages(activity).getItem(0)).content);
        assertEquals("", ((EditText) activity.findViewById(R.id.et_sendmessage)).getText().toString());

        Activity reopened = open();
        assertEquals(1, messages(reopened).getCount());
        assertEquals("Cannot connect from home", ((Reply) messages(reopened).getItem(0)).content);

        send(reopened, "And from work");
        assertEquals(2, messages(open()).getCount());
    }

    @Test
    public void blankMessageShowsTheHintAndSendsNothing() {
        Activity activity = open();
        send(activity, "   ");
        assertEquals(activity.getString(R.string.feed_back_content_blank_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, messages(activity).getCount());
        assertEquals(0, messages(open()).getCount());
    }

    @Test
    public void userAndSupportRepliesAreToldApart() {
        Activity activity = open();
        MessageAdapter adapter = new MessageAdapter(activity);
        Reply support = new Reply("How can we help?", "1", "dev_reply", 1L);
        adapter.setReplies(Arrays.asList(support));
        Reply user = new Reply("It is slow", "2", "user_reply", 2L);
        adapter.addReply(user);
        ListView parent = new ListView(activity);
        TextView supportView = (TextView) adapter.getView(0, null, parent);
        TextView userView = (TextView) adapter.getView(1, null, parent);
        assertEquals("How can we help?", supportView.getText().toString());
        assertEquals(Gravity.START, supportView.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, userView.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }
}
