/*
 * Defines the integer codes passed to VpnListener.onError and maps each one to its name in a
 * static table filled once at class load. getErrorMessage looks the code up and returns "UNKNOWN"
 * for any code not in the table, such as 0 or 7.
 */
package co.mellevel.lib;

import java.util.HashMap;
import java.util.Map;

public class VpnErrorCodes {
    public final static int VPN_TRAFFIC_OUT = 1;
    public final static int VPN_SERVER_INVALID = 2;
    public final static int VPN_CONFIG_INVALID = 3;
    public final static int OS_INCOMPATIBLE = 4;
    public final static int VPN_NOT_AUTH = 5;
    public final static int VPN_NETWORK_INVALID = 6;

    private static Map<Integer, String> errorMessages = new HashMap<>();
    static {
        errorMessages.put(VPN_TRAFFIC_OUT, "VPN_TRAFFIC_OUT");
        errorMessages.put(VPN_SERVER_INVALID, "VPN_SERVER_INVALID");
        errorMessages.put(VPN_CONFIG_INVALID, "VPN_CONFIG_INVALID");
        errorMessages.put(OS_INCOMPATIBLE, "OS_INCOMPATIBLE");
        errorMessages.put(VPN_NOT_AUTH, "VPN_NOT_AUTH");
        errorMessages.put(VPN_NETWORK_INVALID, "VPN_NETWORK_INVALID");
    }

    public static String getErrorMessage(int errorCode) {
        String message = errorMessages.get(errorCode);
        if (message == null) {
            return "UNKNOWN";
        }
        return message;
    }
}
