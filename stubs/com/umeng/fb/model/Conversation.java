// Stand-in for Umeng feedback's Conversation (the Umeng SDK is not served): the replies, kept on the device
// as JSON in the feedback preferences. There is no feedback server: sync marks the user's new replies sent.
package com.umeng.fb.model;

import android.content.SharedPreferences;

import com.umeng.fb.SyncListener;

import java.util.*;

import org.json.*;

public class Conversation {
    private SharedPreferences prefs;
    private String id;
    private List<Reply> replyList = new ArrayList<>();

    public Conversation(SharedPreferences prefs, String id) {
        this.prefs = prefs;
        this.id = id;
        try {
            JSONArray array = new JSONArray(prefs.getString("conversation_" + id, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONArray item = array.getJSONArray(i);
                Reply reply = new Reply(item.getString(0), item.getString(1), item.getString(2), item.getLong(3));
                reply.status = item.getString(4);
                replyList.add(reply);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public List<Reply> getReplyList() {
        return replyList;
    }

    public void addUserReply(String content) {
        Reply reply = new Reply(content, UUID.randomUUID().toString(), Reply.TYPE_USER_REPLY, System.currentTimeMillis());
        reply.status = Reply.STATUS_NOT_SENT;
        replyList.add(reply);
        save();
    }

    public void sync(SyncListener listener) {
        List<Reply> sent = new ArrayList<>();
        for (Reply reply : replyList) {
            if (Reply.TYPE_USER_REPLY.equals(reply.type) && Reply.STATUS_NOT_SENT.equals(reply.status)) {
                reply.status = Reply.STATUS_SENT;
                sent.add(reply);
            }
        }
        save();
        // No reply ever comes from a developer here, so onReceiveDevReply is never called, unlike
        // the real SDK, which delivers received replies through it.
        listener.onSendUserReply(sent);
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (Reply reply : replyList) {
            array.put(new JSONArray(Arrays.asList(reply.content, reply.replyId, reply.type, reply.createdAt, reply.status)));
        }
        prefs.edit().putString("conversation_" + id, array.toString()).apply();
    }
}
