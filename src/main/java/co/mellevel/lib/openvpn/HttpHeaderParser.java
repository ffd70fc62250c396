package co.mellevel.lib.openvpn;

import android.content.Context;

import co.mellevel.lib.util.VpnUtils;

// The VPN service's session statistics, kept in the vpn prefs: how many times the service has run.
class HttpHeaderParser {
    /**
     * Holds the count from the last load.
     */
    static int sessionCount;

    static void loadSessionStats(Context context) {
        sessionCount = VpnUtils.getVpnPrefs(context).getInt("session_count", 0);
    }

    static void saveSessionStats(Context context) {
        // Saves the loaded count plus one, while the field keeps the loaded value; a load before
        // each save makes every run count.
        VpnUtils.getVpnPrefs(context).edit().putInt("session_count", sessionCount + 1).apply();
    }
}
