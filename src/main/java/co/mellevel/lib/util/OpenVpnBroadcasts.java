/*
 * Holds the four broadcast action names, built once by init from the context through
 * VpnUtils.buildSdkKey; every getter returns null until init has run. OpenVpnEngine sends its
 * traffic counts under getTrafficKey.
 */
package co.mellevel.lib.util;

import android.content.Context;

// The library's broadcast keys: <package>.vpnsdk.activate, .status, .traffic and .bind_service
public class OpenVpnBroadcasts {
    private static String activateKey;
    private static String statusKey;
    private static String trafficKey;
    private static String bindServiceKey;

    public static void init(Context context) {
        activateKey = VpnUtils.buildSdkKey(context, "activate");
        statusKey = VpnUtils.buildSdkKey(context, "status");
        trafficKey = VpnUtils.buildSdkKey(context, "traffic");
        bindServiceKey = VpnUtils.buildSdkKey(context, "bind_service");
    }

    public static String getActivateKey() {
        return activateKey;
    }

    public static String getStatusKey() {
        return statusKey;
    }

    public static String getTrafficKey() {
        return trafficKey;
    }

    public static String getBindServiceKey() {
        return bindServiceKey;
    }
}
