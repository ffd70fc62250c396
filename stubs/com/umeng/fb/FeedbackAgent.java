// Stand-in for Umeng feedback's FeedbackAgent (the Umeng SDK is not served): the default conversation and the
// user's contact, kept on the device in the "umeng_feedback" preferences.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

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
            try {
                JSONObject json = new JSONObject(prefs.getString("user_contact", "{}"));
                Map<String, String> contact = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    contact.put(key, json.getString(key));
                }
                userInfo = new UserInfo();
                userInfo.setContact(contact);
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
        return prefs.edit().putString("user_contact", new JSONObject(userInfo.getContact()).toString()).commit();
    }
}
