/*
 * Backs the list of feedback replies, one TextView per row, aligned by who wrote the reply. The
 * adapter owns its own list: setReplies replaces its whole content and addReply appends one reply,
 * and each then notifies the list view so it redraws.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.umeng.fb.model.Reply;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

// The feedback conversation: the user's replies on the right, the support side's on the left.
public class MessageAdapter extends BaseAdapter {
    private Context context;
    private List<Reply> replies = new ArrayList<>();

    public MessageAdapter(Context context) {
        this.context = context;
    }

    // a copy: the fragment lists its sent reply itself besides the conversation's own
    public void setReplies(List<Reply> replyList) {
        // Clearing first keeps old entries from appearing twice; a null replyList makes addAll
        // throw NullPointerException after the list has already been emptied.
        replies.clear();
        replies.addAll(replyList);
        notifyDataSetChanged();
    }

    public void addReply(Reply reply) {
        replies.add(reply);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return replies.size();
    }

    @Override
    public Reply getItem(int position) {
        return replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different reply once setReplies changes
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is the TextView inflated below, so the root of item_message must be a
        // TextView for either cast to hold.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        }
        Reply reply = replies.get(position);
        boolean isUserReply = Reply.TYPE_USER_REPLY.equals(reply.type);
        // Gravity is set on every call, not only at inflation, because a recycled row may last
        // have shown a reply from the other side.
        textView.setGravity(isUserReply ? Gravity.END : Gravity.START);
        textView.setText(reply.content);
        return textView;
    }
}
