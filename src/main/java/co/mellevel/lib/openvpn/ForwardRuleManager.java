/*
 * Loads per-uid forwarding modes from forward_rules.json in the app's files directory and answers
 * lookups with a fallback default. The singleton is created lazily, and its constructor reads the
 * file once. getPolicy returns the stored mode for a uid, or defaultPolicy when none is stored.
 * saveTask writes the same two values back to the same file in the same JSON shape that loadRules
 * reads: a "default" string plus a "rules" array of uid/rule objects.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import co.mellevel.lib.util.FileUtils;

public class ForwardRuleManager {
    private static ForwardRuleManager instance;
    private Context context;
    private Handler handler;
    /**
     * Static and set to true only after the whole file parses, so a missing or malformed file
     * leaves it false.
     */
    private static boolean loaded = false;

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static ForwardRuleManager getInstance(Context context) {
        if(instance == null) {
            synchronized (ForwardRuleManager.class) {
                if(instance == null) {
                    instance = new ForwardRuleManager(context);
                }
            }
        }

        return instance;
    }

    public static ForwardRuleManager peekInstance() {
        return instance;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private ForwardRuleManager(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        loadRules();
    }

    /**
     * Scans only the explicit per-uid rules, so a DIRECT default policy with no DIRECT entry still
     * returns false.
     */
    public boolean hasDirectRule() {
        boolean hasDirect = false;
        for(int i = 0; i < uidRules.size(); i++) {
            if(uidRules.valueAt(i).equals(TcpForwardServer.ForwardMode.DIRECT)) {
                hasDirect = true;
                break;
            }
        }

        return hasDirect;
    }

    /**
     * Instance initializers run before the constructor body, so these defaults are in place before
     * loadRules overwrites them. The default stays FORWARD unless the file supplies "default".
     */
    private TcpForwardServer.ForwardMode defaultPolicy = TcpForwardServer.ForwardMode.FORWARD;
    private SparseArray<TcpForwardServer.ForwardMode> uidRules = null;
    public TcpForwardServer.ForwardMode getPolicy(int uid) {
        TcpForwardServer.ForwardMode rule = uidRules.get(uid);
        if(rule == null) {
            rule = defaultPolicy;
        }

        return rule;
    }

    /**
     * Any failure is swallowed. If parsing fails partway, the new default and any rules read so
     * far remain, but loaded stays false.
     */
    private void loadRules() {
        try {
            String jsonPath = context.getFilesDir() + "/forward_rules.json";
            File file = new File(jsonPath);
            if(!file.exists()) {
                // The finally block still runs on this early return, so uidRules is never left
                // null after construction.
                return;
            }
            String content = FileUtils.readText(jsonPath, "UTF-8");
            JSONObject jsonObject = new JSONObject(content);
            defaultPolicy = TcpForwardServer.ForwardMode.valueOf(jsonObject.getString("default"));
            JSONArray jsonArray = jsonObject.getJSONArray("rules");
            if(uidRules == null) {
                uidRules = new SparseArray<>();
            }
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                int uid = object.getInt("uid");
                TcpForwardServer.ForwardMode forwardMode = TcpForwardServer.ForwardMode.valueOf(object.getString("rule"));
                // A uid that appears twice keeps the mode from its last entry.
                uidRules.put(uid, forwardMode);
            }
            loaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Guarantees getPolicy and hasDirectRule can dereference uidRules even when the file
            // is absent or unreadable.
            if(uidRules == null) {
                uidRules = new SparseArray<>();
            }
        }
    }

    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("default", defaultPolicy.toString());
                JSONArray jsonArray = new JSONArray();
                for(int i = 0; i < uidRules.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("uid", uidRules.keyAt(i));
                    object.put("rule", uidRules.valueAt(i).toString());
                    jsonArray.put(object);
                }
                jsonObject.put("rules", jsonArray);
                FileUtils.writeText(context.getFilesDir() + "/forward_rules.json",
                        jsonObject.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
}
