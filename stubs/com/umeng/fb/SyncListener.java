// Stand-in for Umeng feedback's SyncListener (the Umeng SDK is not served).
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

    void onSendUserReply(List<Reply> replyList);

    void onReceiveDevReply(List<Reply> replyList);
}
