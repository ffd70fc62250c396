package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.util.*;
import co.mellevel.standin.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

// What the VPN tests share: the listener's events, the server stand-ins, a new VpnController on an API address (as on
// the app's start), and a wait that runs the main looper with the clock and starts the VPN service the app starts.
public class VpnEvents implements VpnListener {
    /**
     * Synchronized because await reads the list while the listener calls add to it. Entries are
     * matched whole, e.g. "connected localhost".
     */
    public final List<String> list = Collections.synchronizedList(new ArrayList<String>());
    /**
     * What onSelectNode answers for every node it is offered.
     */
    public boolean selectNext = true;
    public VpnServer server;
    public ApiServer api;

    // a VPN server, listed as 127.0.0.1 and as localhost in the given country, and the API serving it with a 1 GiB
    // plan; a new controller on them, with this as its listener
    public VpnController startServers(String countryB) throws Exception {
        NativeVpnClient.install(RuntimeEnvironment.getApplication().getFilesDir().getParentFile());
        server = new VpnServer();
        server.openTcp(0);
        // Both entries are the same server. The second differs only in its country and in being
        // named "localhost".
        JSONArray servers = new JSONArray().put(server.toServerJson("US", 50))
                .put(server.toServerJson(countryB, 40).put("host", "localhost"));
        // 1L << 30 is 1,073,741,824 bytes, the 1 GiB plan.
        api = new ApiServer(new JSONObject().put("servers", servers).toString(), 1L << 30, 3600);
        VpnController controller = newController(api.start());
        controller.addListener(this);
        return controller;
    }

    public void stopServers() {
        OpenVpnService.stopVpn();
        server.close();
        api.stop();
    }

    public static VpnController newController(String apiUrl) throws Exception {
        // The address is saved before the new controller is made. commit writes it at once, not
        // later.
        VpnUtils.getVpnPrefs(RuntimeEnvironment.getApplication()).edit().putString(ServerUrls.API_URL, apiUrl).commit();
        // Clears the held instance, so getInstance makes a new controller instead of returning the
        // one a previous test left, with its old address and listeners.
        Field instance = VpnController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return VpnController.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls for up to 60 s of real time. Each round sleeps 20 ms, moves the main looper 20 ms and
     * starts any requested OpenVpnService. The final assert makes a timeout fail the test.
     */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent intent;
            // Drains every start request. Requests for other services are taken off the queue and
            // dropped.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(OpenVpnService.class.getName())) {
                    Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1);
                }
            }
        }
        // Fails only when the 60 s ran out with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    public void await(String event) throws Exception {
        // An event recorded before this call also counts.
        await(() -> list.contains(event));
    }

    public boolean onSelectNode(VpnNode vpnNode) {
        list.add("select " + vpnNode.getHost());
        return selectNext;
    }

    public boolean onCheckConfig(int port, String protocol) {
        list.add("port " + port);
        return true;
    }

    public void onConnected(VpnNode vpnNode) {
        list.add("connected " + vpnNode.getHost());
    }

    public void onNodeSwitched(VpnNode vpnNode) {
        list.add("switched " + vpnNode.getHost());
    }

    public void onNodeDisconnected(VpnNode vpnNode) {
        // No host is recorded, so tests wait for the bare word.
        list.add("disconnected");
    }

    public void onTraffic(long out, long in) {
    }

    public void onError(int code, String msg) {
        // No space: code 5 is recorded as "error5".
        list.add("error" + code);
    }

    public void onPermissionRequired(Intent intent) {
        list.add("permission");
    }

    public void onConnectStarted() {
        list.add("started");
    }
}
