// The start's stand-in world: the VPN API and two VPN servers on loopback, the app's API setting pointed at them,
// an empty online config, and the native-client stand-in installed where NativeVpnThread runs it.
package zentetro.unblockproxy.turbovpn.vpnmaster.host;

import android.app.Application;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.ServerUrls;
import co.mellevel.lib.util.VpnUtils;
import co.mellevel.standin.ApiServer;
import co.mellevel.standin.VpnServer;

class HostSetup {
    private static ApiServer api;
    private static VpnServer vpn;

    static void start(Application app) throws Exception {
        vpn = new VpnServer();
        vpn.openTcp(0);
        vpn.openUdp(0);
        JSONArray servers = new JSONArray()
                .put(vpn.toServerJson("US", 50))
                .put(vpn.toServerJson("DE", 40).put("host", "localhost"));
        // the plan the API grants: 1 GiB for 30 days
        api = new ApiServer(new JSONObject().put("servers", servers).toString(), 1L << 30, 30L * 24 * 3600);
        VpnUtils.getVpnPrefs(app).edit().putString(ServerUrls.API_URL, api.start()).commit();
        File config = new File(app.getFilesDir(), "online_config.json");
        if (!config.exists()) {
            FileUtils.writeText(config.getPath(), "{}", "UTF-8");
        }
        NativeClientInstaller.install(app);
    }

    static void stop() {
        api.stop();
        vpn.close();
    }
}
