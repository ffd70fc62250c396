// Stand-in for Umeng feedback's Reply (the Umeng SDK is not served): one message of a conversation.
package com.umeng.fb.model;

public class Reply {
    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENT = "sent";

    public String content;
    public String replyId;
    public String type;
    public long createdAt;
    public String status;

    public Reply(String content, String replyId, String type, long createdAt) {
        this.content = content;
        this.replyId = replyId;
        this.type = type;
        this.createdAt = createdAt;
    }
}
