/*
 * Holds static analytics state: a Context, a cached JSONObject of config and a tracking key. It
 * answers config lookups from the cached JSON first and falls back to OnlineConfigAgent's online
 * parameters, fetched with the stored context. Event methods pass each call to the private log
 * helpers and the report methods. Because all state is static, setContext and setCachedConfig
 * affect every later caller.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatAgent {

    public enum TrackerType {
        APP_TRACKER
    }

    private static Context context;

    public static void setContext(Context c){
        context=c;
    }

    private static String sourceTag;

    private static String sessionId;

    private static String trackingKey;

    /**
     * When non-null, keys found here win over the online config; setCachedConfig stores the given
     * reference and getCachedConfig returns it as-is.
     */
    private static JSONObject cachedConfig;

    /**
     * Returns the cached string when the key is present, otherwise the online parameter; any
     * Throwable from the agent is printed and replaced by an empty string.
     */
    public static String getConfigString(String key) {
        String config;
        if (cachedConfig != null && cachedConfig.has(key)) {
            config = cachedConfig.optString(key, "");
        } else {
            try {
                config = OnlineConfigAgent.getInstance().getConfigParams(context,key);
            } catch (Throwable e) {
                e.printStackTrace();
                config = "";
            }
        }
        return config;
    }

    public static void init() {
    }

    public static void setCachedConfig(JSONObject config){

        cachedConfig=config;
    }

    public static JSONObject getCachedConfig(){
        return cachedConfig;
    }

    /**
     * Read only by getConfigObject, after a failed online fetch while no cached config is set.
     */
    private static boolean fallbackEnabled = false;

    // Setter used from other classes for the fallback flag
    static boolean setFallbackEnabled(boolean enabled) {
        fallbackEnabled = enabled;
        return enabled;
    }

    public static JSONObject getConfigObject(@NonNull String key) {
        JSONObject config;
        if (cachedConfig == null) {
            config = fetchConfig(key);
            if (config == null && fallbackEnabled) {
                config = stripJsonSuffix(key);
            }
        } else if (cachedConfig.has(key)) {
            // optJSONObject yields null when the stored value is not a JSON object, and no online
            // fetch is tried then.
            config = cachedConfig.optJSONObject(key);
        } else {
            // Example: with cache {"ads":{...}} and key "ads.banner", the full key is absent, so
            // the segment "ads" matches and the whole ads object is returned, not its banner
            // child.
            String[] parts = key.split("\\.");
            String sub = parts[0];
            if (cachedConfig.has(sub)) {
                config = cachedConfig.optJSONObject(sub);
            } else {
                // A key without a dot also lands here, since its only segment is the key already
                // found missing.
                config = fetchConfig(key);
            }
        }
        return config;
    }

    private static JSONObject stripJsonSuffix(String key) {
        int suffixIndex = key.indexOf(".json");
        if (suffixIndex != -1) {
            String stripped = key.substring(0, suffixIndex);
        }
        return null;
    }

    /**
     * A null or empty online string, or text that is not valid JSON, yields null; the result is
     * not stored in cachedConfig, so each call queries the agent again.
     */
    private static JSONObject fetchConfig(String key) {
        JSONObject config = null;
        try {
            String content = OnlineConfigAgent.getInstance().getConfigParams(context,key);
            if (!TextUtils.isEmpty(content)) {
                config = new JSONObject(content);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return config;
    }

    public static void setTrackingKey(String key){
        trackingKey=key;
    }

    public static void trackEvent(Context c, String action) {
        logEvent(action, null);
        reportParam(action, "");
    }

    public static void trackEventValue(Context c, String action, String name) {
        logEvent(action, name);
        reportParam(action, name);
    }

    /**
     * Puts the single pair in a new HashMap so it takes the same path as trackEventMap.
     */
    public static void trackEventParam(Context c, String action, String key, String value) {
        Map<String,String> params=new HashMap<>();
        params.put(key,value);
        trackEventMap(c, action, params);
    }

    public static void trackEventMap(Context c, String action,Map<String,String> params) {
        logEventWithParams(action, null,params);
        reportMap(action,params);
        logEventValue(action, 0, params);
    }

    public static void trackEventMapValue(Context c, String action,Map<String,String> params, int value) {
        // Writes into the caller's map, so the map must be mutable and keeps the entry afterwards;
        // value 5 stores "_value"="5", replacing any earlier one.
        params.put("_value", String.valueOf(value));
        logEventWithParams(action, null,params);
        reportMap(action,params);
        logEventValue(action, value, params);
    }

    public static void reportParam(String key, String value) {
        if (!TextUtils.isEmpty(trackingKey)) {
            if (!TextUtils.isEmpty(value)) {
                HashMap<String, String> json = new HashMap<>();
                json.put("param", value);
            }
        }
    }

    public static void reportMap(String action, Map<String,String> params) {
        if (TextUtils.isEmpty(trackingKey)) {
            return;
        }
    }

    public static void trackScreen(String screenName) {
    }

    private static Map<String, String> buildParams(String key, String value) {
        return null;
    }

    private static void logEvent(String action, String name) {}

    private static void logEventWithParams(String action, String name, Map<String, String> params) {}

    private static void logEventValue(String action, int value, Map<String, String> params) {}
}
