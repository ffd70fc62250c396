package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.util.ServerUrls;
import co.mellevel.lib.util.VpnState;
import co.mellevel.lib.util.VpnUtils;
import co.mellevel.standin.ApiServer;
import co.mellevel.standin.VpnServer;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import zentetro.unblockproxy.turbovpn.vpnmaster.host.NativeClientInstaller;

// A VPN session through VpnController as the app joins it: the host starts the service the controller starts,
// the client stand-in runs as libvpn5.so against the VPN server stand-ins.
@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {
    private static final long PLAN = 1L << 30;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final String host = VpnServer.getHost();
    private Application app;
    private VpnServer serverA;
    private VpnServer serverB;
    private ApiServer api;
    private VpnController controller;
    private boolean selectNext = true;
    private long used;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeClientInstaller.install(app);
        ShadowVpnService.setPrepareResult(null);
        serverA = new VpnServer();
        serverA.openTcp(0);
        serverB = new VpnServer();
        serverB.openTcp(0);
        JSONArray servers = new JSONArray().put(serverA.toServerJson("US", 50))
                .put(serverB.toServerJson("US", 40).put("host", "localhost"));
        api = new ApiServer(new JSONObject().put("servers", servers).toString(), PLAN, 3600);
        VpnUtils.getVpnPrefs(app).edit().putString(ServerUrls.API_URL, api.start()).commit();
        Field instance = VpnController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = VpnController.getInstance(app);
        controller.addListener(new Recorder());
        controller.connect();
        await("started");
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpn();
        serverA.close();
        serverB.close();
        api.stop();
    }

    @Test
    public void connectReachesConnectedAndPostsRecord() throws Exception {
        controller.connect(node(host));
        await("switched " + host);
        assertTrue(events.indexOf("connected " + host) < events.indexOf("switched " + host));
        assertTrue(controller.isConnected());
        assertEquals(8, OpenVpnService.getEngineStatus());
        long end = System.currentTimeMillis() + 10000;
        while (api.connRecords.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, api.connRecords.size());
    }

    @Test
    public void trafficReportedWhileConnected() throws Exception {
        controller.connect(node(host));
        await("traffic");
        assertTrue(used > 0);
        assertTrue(VpnState.broadcaster.getRemainBytes() <= PLAN - used);
    }

    @Test
    public void disconnectStopsSessionAndSavesUsedTraffic() throws Exception {
        controller.connect(node(host));
        await("traffic");
        long usedBefore = used;
        controller.disconnect();
        await("disconnected");
        assertFalse(OpenVpnService.isEngineActive());
        assertEquals(0, OpenVpnService.getEngineStatus());
        long remain = VpnUtils.loadUserAccount(app).getRemainBytes();
        assertTrue(remain > 0 && remain <= PLAN - usedBefore);
    }

    @Test
    public void failedPortsGoToNextPortThenNextServerAndDropEndsSession() throws Exception {
        List<Port> ports = server(host).getPorts();
        ports.clear();
        int dead1 = deadPort();
        int dead2 = deadPort();
        ports.add(new HostPort(host, "tcp", dead1));
        ports.add(new HostPort(host, "tcp", dead2));
        controller.connect(node(host));
        await("switched localhost");
        assertEquals(Arrays.asList("connected " + host, "port " + dead2, "select localhost", "switched localhost"),
                events.subList(events.indexOf("connected " + host), events.size()));

        // the server goes away: the client ends and so does the session
        serverB.close();
        await("disconnected");
        assertFalse(OpenVpnService.isEngineActive());
    }

    @Test
    public void stalledConnectionStoppedAfterConnectTimeout() throws Exception {
        // a udp port that takes the client's datagrams and never answers
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        List<Port> ports = server(host).getPorts();
        ports.clear();
        ports.add(new HostPort(host, "udp", silent.getLocalPort()));
        selectNext = false;
        controller.setConnectTimeout(1);
        controller.connect(node(host));
        await("disconnected");
        silent.close();
        assertFalse(events.contains("switched " + host));
        assertFalse(OpenVpnService.isEngineActive());
    }

    private VpnNode node(String name) {
        for (VpnNode node : controller.getNodes()) {
            if (node.getHost().equals(name)) return node;
        }
        throw new AssertionError(name + " not in the list");
    }

    private static ServerNode server(String name) {
        for (ServerNode server : VpnState.queuedItems) {
            if (server.name.equals(name)) return server;
        }
        throw new AssertionError(name + " not in the list");
    }

    private static int deadPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    // runs the main looper in step with the clock and starts the services the app starts, as the host does
    private void await(String event) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1);
            }
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    private class Recorder implements VpnListener {
        public boolean onSelectNode(VpnNode vpnNode) {
            events.add("select " + vpnNode.getHost());
            return selectNext;
        }

        public boolean onCheckConfig(int port, String protocol) {
            events.add("port " + port);
            return true;
        }

        public void onConnected(VpnNode vpnNode) {
            events.add("connected " + vpnNode.getHost());
        }

        public void onNodeSwitched(VpnNode vpnNode) {
            events.add("switched " + vpnNode.getHost());
        }

        public void onNodeDisconnected(VpnNode vpnNode) {
            events.add("disconnected");
        }

        public void onTraffic(long out, long in) {
            used = out + in;
            if (out > 0 && in > 0) events.add("traffic");
        }

        public void onError(int code, String msg) {
            events.add("error" + code);
        }

        public void onPermissionRequired(Intent intent) {
            events.add("permission");
        }

        public void onConnectStarted() {
            events.add("started");
        }
    }
}
