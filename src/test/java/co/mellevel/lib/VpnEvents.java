package co.mellevel.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.util.ServerUrls;
import co.mellevel.lib.util.VpnUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// What the VPN tests share: the listener's events, a new VpnController on an API address (as on the app's start),
// and a wait that runs the main looper with the clock and starts the VPN service the app starts, as the host does.
public class VpnEvents implements VpnListener {
    public final List<String> list = Collections.synchronizedList(new ArrayList<String>());
    public boolean selectNext = true;
    public long used;

    public static VpnController newController(String apiUrl) throws Exception {
        VpnUtils.getVpnPrefs(RuntimeEnvironment.getApplication()).edit().putString(ServerUrls.API_URL, apiUrl).commit();
        Field instance = VpnController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return VpnController.getInstance(RuntimeEnvironment.getApplication());
    }

    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(OpenVpnService.class.getName())) {
                    Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1);
                }
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    public void await(String event) throws Exception {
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
        list.add("disconnected");
    }

    public void onTraffic(long out, long in) {
        used = out + in;
        if (out > 0 && in > 0) list.add("traffic");
    }

    public void onError(int code, String msg) {
        list.add("error" + code);
    }

    public void onPermissionRequired(Intent intent) {
        list.add("permission");
    }

    public void onConnectStarted() {
        list.add("started");
    }
}
