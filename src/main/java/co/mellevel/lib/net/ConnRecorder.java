/*
 * Reports the outcome of one VPN connection to a remote endpoint on a background thread. The
 * constructor fixes the elapsed time since the connection attempt started. When the thread runs,
 * it builds a JSON record of the user, device, server and port and posts it through the shared
 * HttpClient. The report is skipped when broadcaster state is missing, the duration falls outside
 * the accepted range, or the port index is invalid.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.util.ServerUrls;
import co.mellevel.lib.util.VpnState;
import co.mellevel.lib.util.VpnUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ConnRecorder extends Thread {
    private Context context;
    private ServerNode server;
    private long connectDuration;

    private int serverIndex;

    public ConnRecorder(Context context, long connStartTime, ServerNode server, int index) {
        this.context = context;
        // Measured at construction rather than when run executes, e.g. start 1000 and now 4500
        // gives 3500 ms.
        this.connectDuration = System.currentTimeMillis() - connStartTime;
        this.server = server;
        this.serverIndex = index;
    }

    @Override
    public void run() {
        recordConnection();
    }

    /**
     * Returns true only when post returns without throwing; any Throwable, including network
     * errors, yields false, and run ignores the result.
     */
    private boolean recordConnection() {
        if (VpnState.broadcaster == null) return false;

        // only connections established within one minute are reported
        if (connectDuration < 0 || connectDuration > 60000L) {
            return false;
        }

        if (server == null) return false;
        // Keeps the get below in bounds; the index picks one entry from the server's port list.
        if (serverIndex < 0 || serverIndex >= server.getPorts().size()) return false;

        try {
            Port port = server.getPorts().get(serverIndex);
            JSONObject data = new JSONObject();
            data.put("uid", VpnState.broadcaster.userId);
            data.put("token", VpnState.broadcaster.userToken);
            data.put("user_id", VpnState.broadcaster.vpnId);
            data.put("user_country", VpnUtils.getCountryCode(context));
            data.put("host", server.name);
            data.put("protocal", port.proto);
            data.put("port", port.port);
            data.put("conn_time", connectDuration);

            data.put("isWifi", VpnUtils.isWifiConnected(context));

            data.put("version_name", VpnUtils.getVersionName(context));
            data.put("channel_name", VpnUtils.getMetaDataString(context, "UMENG_CHANNEL", "DEFAULT"));
            data.put("system_language", Locale.getDefault().toString());

            // The response body is not read, and post may repeat the request according to the
            // client's retry setting.
            HttpClient.getInstance().post(ServerUrls.getUrl(ServerUrls.ApiType.CONN_RECORD), data);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
