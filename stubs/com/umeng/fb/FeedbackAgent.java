// Stand-in for Umeng feedback's FeedbackAgent (the Umeng SDK is not served): the default conversation and the
// user's contact, kept on the device in the "umeng_feedback" preferences.
package com.umeng.fb;

import android.content.*;

import com.umeng.fb.model.*;

import java.util.*;

public class FeedbackAgent {
    private SharedPreferences prefs;
    private UserInfo userInfo;

    public FeedbackAgent(Context context) {
        prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        String id = prefs.getString("default_conversation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("default_conversation_id", id).apply();
        }
        return new Conversation(prefs, id);
    }

    public UserInfo getUserInfo() {
        if (userInfo == null && prefs.contains("user_contact")) {
            Map<String, String> contact = new HashMap<>();
            for (String entry : prefs.getStringSet("user_contact", null)) {
                contact.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
            }
            userInfo = new UserInfo();
            userInfo.setContact(contact);
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    // keeps the contact set last on the device
    public boolean updateUserInfo() {
        if (userInfo == null || userInfo.getContact() == null) {
            return false;
        }
        Set<String> contact = new HashSet<>();
        for (Map.Entry<String, String> entry : userInfo.getContact().entrySet()) {
            contact.add(entry.getKey() + "=" + entry.getValue());
        }
        return prefs.edit().putStringSet("user_contact", contact).commit();
    }
}
