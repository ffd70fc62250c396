/*
 * Shows a feedback chat screen backed by the Umeng feedback agent. Once the view exists it binds
 * the list and input views, loads the default conversation, stores the device's Google account as
 * the contact email, and lists the stored replies scrolled to the newest. Sending trims the input,
 * shows a locally built reply at once, then adds it to the conversation and syncs it, while user
 * info is pushed on a separate thread.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.rating;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.util.VpnUtils;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.adapter.MessageAdapter;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends Fragment {

    public static final String TAG = FeedbackFragment.class.getSimpleName();

    private ListView listView;
    private EditText inputEditText;

    private FeedbackAgent feedbackAgent;
    private Conversation conversation;
    private MessageAdapter messageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the screen view under this class's fully qualified name.
        StatAgent.trackScreen(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must come first, because initFeedback sets the adapter on listView and scrolls
        // it.
        bindViews(view);
        initFeedback();
    }

    private void bindViews(View root) {
        listView = (ListView) root.findViewById(R.id.message_listview);
        inputEditText = (EditText) root.findViewById(R.id.et_sendmessage);
        root.findViewById(R.id.btn_send).setOnClickListener(sendClickListener);
    }

    private void initFeedback() {
        feedbackAgent = new FeedbackAgent(getActivity());
        conversation = feedbackAgent.getDefaultConversation();
        // This only sets the info on the agent. It is pushed later by updateUserInfo, which runs
        // after each send.
        updateContact();

        List<Reply> replyList = conversation.getReplyList();
        messageAdapter = new MessageAdapter(getActivity());
        listView.setAdapter(messageAdapter);
        messageAdapter.setReplies(replyList);
        // Scrolls to the last adapter position, so the newest reply is in view.
        listView.setSelection(messageAdapter.getCount() - 1);
    }

    private void updateContact() {
        UserInfo userInfo = feedbackAgent.getUserInfo();
        // A fresh UserInfo or map is used only when none exists, so any other contact entries
        // already stored are kept.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        Map<String, String> contact = userInfo.getContact();
        if (contact == null) {
            contact = new HashMap<>();
        }

        // Overwrites any earlier "email" value each time the screen is set up.
        contact.put("email", VpnUtils.getGoogleAccount(getActivity()));
        userInfo.setContact(contact);
        feedbackAgent.setUserInfo(userInfo);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = inputEditText.getEditableText().toString().trim();
            // Input that is only whitespace is empty after trim, so it shows the hint toast and
            // sends nothing.
            if (TextUtils.isEmpty(content)) {
                ToastUtils.show(getActivity(), R.string.feed_back_content_blank_hint);
            } else {
                // This reply exists only for display in the adapter, stamped with the current
                // time. The conversation gets its own copy from addUserReply below.
                Reply reply = new Reply(null, null, null, System.currentTimeMillis());
                reply.content = content;
                reply.type = Reply.TYPE_USER_REPLY;
                messageAdapter.addReply(reply);
                inputEditText.setText("");
                listView.setSelection(messageAdapter.getCount() - 1);
                conversation.addUserReply(content);
                conversation.sync(syncListener);
                // A new thread is started for each send, so updateUserInfo runs off the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        feedbackAgent.updateUserInfo();
                    }
                }).start();
            }
        }
    };

    /**
     * Both callbacks are empty, so sync results never reach the adapter. Developer replies appear
     * only when initFeedback runs again.
     */
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onSendUserReply(List<Reply> replyList) {
        }

        @Override
        public void onReceiveDevReply(List<Reply> replyList) {
        }
    };

}
