package co.mellevel.lib.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// The VPN API's addresses. None is fixed here: the base address is the "api_url" setting in VpnUtils.getVpnPrefs
// ("vip_api_url" for the VIP API), read on each call; the online config's backup servers follow it in turn.
public class ServerUrls {
    /**
     * Preference keys in VpnUtils.getVpnPrefs, not addresses.
     */
    public static final String API_URL = "api_url";
    public static final String VIP_API_URL = "vip_api_url";

    public enum ApiType {
        ACTIVATE("/activate"),
        REMAIN("/remain"),
        SERVER_LIST("/server_list"),
        SERVER_PING("/server_ping"),
        CONN_RECORD("/conn_record");

        private final String path;

        ApiType(String path) {
            this.path = path;
        }
    }

    private static Context context;
    private static final List<String> urls = new ArrayList<>();
    private static final List<String> vipUrls = new ArrayList<>();
    private static int urlIndex;
    private static int vipIndex;

    /**
     * Forgets every backup address, so only the settings remain until addUrl adds more.
     */
    public static synchronized void init(Context ctx) {
        context = ctx;
        urls.clear();
        vipUrls.clear();
        urlIndex = 0;
        vipIndex = 0;
    }

    public static String getUrl(ApiType type) {
        return pick(urls, urlIndex, primaryUrl()) + type.path;
    }

    public static String getVipUrl(ApiType type) {
        // Without a VIP setting, the VIP API uses the api_url setting.
        return pick(vipUrls, vipIndex, VpnUtils.getStringPref(context, VIP_API_URL, primaryUrl())) + type.path;
    }

    public static synchronized void addUrl(String url) {
        // Duplicates are ignored, so each backup keeps a single slot in the rotation.
        if (!urls.contains(url)) {
            urls.add(url);
        }
    }

    public static synchronized void addVipUrl(String url) {
        if (!vipUrls.contains(url)) {
            vipUrls.add(url);
        }
    }

    public static synchronized void nextUrl() {
        // No upper bound: pick wraps the index around.
        urlIndex++;
    }

    public static synchronized void nextVipUrl() {
        vipIndex++;
    }

    // makes the given addresses the settings
    public static void setPrimaryUrl(String url, String vipUrl) {
        // A null argument leaves that setting unchanged.
        if (url != null) {
            VpnUtils.putStringPref(context, API_URL, url);
        }
        if (vipUrl != null) {
            VpnUtils.putStringPref(context, VIP_API_URL, vipUrl);
        }
    }

    private static String primaryUrl() {
        return VpnUtils.getStringPref(context, API_URL, "");
    }

    // the setting first, then the backup servers in turn
    private static synchronized String pick(List<String> list, int index, String primary) {
        // Slot 0 is the setting. With two backups, index 4 gives slot 1 (the first backup) and
        // index 3 gives the setting again.
        int slot = index % (list.size() + 1);
        return slot == 0 ? primary : list.get(slot - 1);
    }
}
