/*
 * Builds, once when the class loads, a static JSON object whose "default" entry maps event keys to
 * display labels, then raises a flag.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.config;

import org.json.JSONObject;

public class EventLabels {

    public static JSONObject labels;
    public static boolean initialized;

    static {
        JSONObject defaultLabels = new JSONObject();
        try {
            defaultLabels.put("start_app", "Run VPN Master");
            defaultLabels.put("rate_app", "Rating VPN Master");
            defaultLabels.put("share_app", "Share VPN Master");
            defaultLabels.put("show_ad", "View AD");
            defaultLabels.put("click_ad", "Click AD");
            defaultLabels.put("click_app", "Click AD");
            defaultLabels.put("spend_point", "Download Quest");
            defaultLabels.put("trial_vip", "Get free VIP");

            labels = new JSONObject();
            labels.put("default", defaultLabels);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This is set even if a put above threw, so a true flag alone does not prove labels is
        // non-null.
        initialized = true;
    }

}
