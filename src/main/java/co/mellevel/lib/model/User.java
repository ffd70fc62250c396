/*
 * Holds a remote account's ids, token and traffic and time quota, and converts it to and from
 * JSON. Remaining traffic is a stored quota minus a separately set traffic base, with -1 meaning
 * unlimited. Expiry is kept as an absolute epoch-millisecond time, with -1 meaning permanent.
 * toJson folds the base into the quota before writing, so it changes the account it is given.
 */
package co.mellevel.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote user account.
 */
public class User {
    public int vpnId = 0;
    public int userId = 0;
    public String userToken = "";
    public String activatedAt = "";
    public boolean enabled = true;

    /**
     * Quota before subtracting trafficBase; 0 means no traffic is left.
     */
    private long remainBytes = 0; // -1 表示不限量
    private long expireTime = 0;  // -1 表示永久
    /**
     * Not read or written by the JSON methods, so an account built by fromJson starts with a base
     * of 0.
     */
    private long trafficBase; // 已使用流量

    /**
     * Returns the remaining traffic in bytes, or -1 if unlimited.
     */
    public long getRemainBytes() {
        // Example: remainBytes 1000 and base 300 give 700, a base of 1200 gives 0 rather than a
        // negative value, and -1 is returned unchanged whatever the base.
        long remainder = 0;
        if (remainBytes == -1) {
            remainder = -1;
        } else if (remainBytes > trafficBase) {
            remainder = remainBytes - trafficBase;
        }
        return remainder;
    }

    /**
     * Returns the remaining time in seconds, or -1 if permanent.
     */
    public long getExpireSeconds() {
        long seconds = -1;
        if (expireTime != -1) {
            // Example: expireTime 90,500 ms ahead gives 90; a past time is clamped to 0.
            seconds = (expireTime - System.currentTimeMillis()) / 1000;
            if (seconds <= 0) {
                seconds = 0;
            }
        }
        return seconds;
    }

    public boolean isActive() {
        // An expireTime of 0, as set by setQuota for a non-positive duration, is always in the
        // past, so the account counts as inactive.
        return expireTime == -1 || expireTime > System.currentTimeMillis();
    }

    /**
     * 设置套餐信息<br/>
     *
     * @param maxBytes      流量上限，-1 表示不限量
     * @param expireSeconds 有效时间(秒)，-1 表示永久
     */
    public void setQuota(long maxBytes, long expireSeconds) {
        // 0 and any negative value other than -1 both store 0, which means no traffic.
        if (maxBytes == -1) {
            remainBytes = -1;
        } else if (maxBytes > 0) {
            remainBytes = maxBytes;
        } else {
            remainBytes = 0;
        }

        if (expireSeconds == -1) {
            expireTime = -1;
        } else if (expireSeconds > 0) {
            // Converts the relative duration to an absolute time, e.g. 3600 becomes now plus
            // 3,600,000 ms.
            expireTime = System.currentTimeMillis() + expireSeconds * 1000;
        } else {
            expireTime = 0;
        }
    }

    /**
     * getRemainBytes subtracts this value from remainBytes; it is not clamped here.
     */
    public void setTrafficBase(long base) {
        trafficBase = base;
    }

    public static User fromJson(JSONObject json) throws JSONException {
        User account = new User();
        account.vpnId = json.getInt("vpnId");
        account.userId = json.getInt("userId");
        account.userToken = json.getString("userToken");
        account.activatedAt = json.getString("activatedAt");
        // getInt, getString and getLong throw JSONException when a key is absent.
        account.remainBytes = json.getLong("remainBytes");
        account.expireTime = json.getLong("expireTime");
        return account;
    }

    public static JSONObject toJson(User account) throws JSONException {
        if (account == null) {
            throw new JSONException("Invalid user");
        }

        // Folds the base into the quota: with remainBytes 1000 and base 300, the field becomes 700
        // and the base 0. getRemainBytes still gives 700, and the value written below matches it.
        long traffic = account.getRemainBytes();
        account.remainBytes = traffic;
        account.trafficBase = 0;

        JSONObject json = new JSONObject();
        json.put("vpnId", account.vpnId);
        json.put("userId", account.userId);
        json.put("userToken", account.userToken);
        json.put("activatedAt", account.activatedAt);
        json.put("remainBytes", account.remainBytes);
        json.put("expireTime", account.expireTime);
        return json;
    }
}
