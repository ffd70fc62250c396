package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.VpnEvents;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.util.VpnState;
import co.mellevel.standin.ApiServer;
import co.mellevel.standin.VpnServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import zentetro.unblockproxy.turbovpn.vpnmaster.host.NativeClientInstaller;

// Failover and the connect timeout through VpnController as the app joins it: the client stand-in runs as
// libvpn5.so against the VPN server stand-ins (VpnMainActivityTest runs a whole session from the main screen).
@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {
    private final VpnEvents events = new VpnEvents();
    private final String host = VpnServer.getHost();
    private VpnServer serverA;
    private VpnServer serverB;
    private ApiServer api;
    private VpnController controller;

    @Before
    public void setUp() throws Exception {
        NativeClientInstaller.install(RuntimeEnvironment.getApplication());
        ShadowVpnService.setPrepareResult(null);
        serverA = new VpnServer();
        serverA.openTcp(0);
        serverB = new VpnServer();
        serverB.openTcp(0);
        JSONArray servers = new JSONArray().put(serverA.toServerJson("US", 50))
                .put(serverB.toServerJson("US", 40).put("host", "localhost"));
        api = new ApiServer(new JSONObject().put("servers", servers).toString(), 1L << 30, 3600);
        controller = VpnEvents.newController(api.start());
        controller.addListener(events);
        controller.connect();
        events.await("started");
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpn();
        serverA.close();
        serverB.close();
        api.stop();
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
        events.await("switched localhost");
        assertEquals(Arrays.asList("connected " + host, "port " + dead2, "select localhost", "switched localhost"),
                events.list.subList(events.list.indexOf("connected " + host), events.list.size()));

        // the server goes away: the client ends and so does the session
        serverB.close();
        events.await("disconnected");
        assertFalse(OpenVpnService.isEngineActive());
    }

    @Test
    public void stalledConnectionStoppedAfterConnectTimeout() throws Exception {
        // a udp port that takes the client's datagrams and never answers
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        List<Port> ports = server(host).getPorts();
        ports.clear();
        ports.add(new HostPort(host, "udp", silent.getLocalPort()));
        events.selectNext = false;
        controller.setConnectTimeout(1);
        controller.connect(node(host));
        events.await("disconnected");
        silent.close();
        assertFalse(events.list.contains("switched " + host));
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
}
