package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.VpnErrorCodes;
import co.mellevel.lib.VpnEvents;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.VpnState;
import co.mellevel.standin.NativeVpnClient;
import co.mellevel.standin.VpnServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;


// Failover and the connect timeout through VpnController as the app joins it: the client stand-in runs as
// libvpn5.so against the VPN server stand-ins (VpnMainActivityTest runs a whole session from the main screen);
// and the engine's error paths.
@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {
    private final VpnEvents events = new VpnEvents();
    private final String host = VpnServer.getHost();
    private VpnController controller;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> engineEvents = Collections.synchronizedList(new ArrayList<String>());
    private SocketChannel client;
    private BufferedReader in;

    @Before
    public void setUp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        controller = events.startServers("US");
        controller.connect();
        events.await("started");
    }

    @After
    public void tearDown() throws Exception {
        events.stopServers();
        OpenVpnEngine.configPath = null;
        if (client != null) client.close();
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
        events.serverB.close();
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

    @Test
    public void engineErrorsReportedUnlessFailingOver() throws Exception {
        // the engine alone, driven line by line the way the native client speaks to it
        OpenVpnEngine.connectManagement(null, 0, false);
        start("client\r\n");
        VpnEvents.await(() -> engineEvents.contains("status0"));
        assertEquals(Arrays.asList("status3", "error" + VpnErrorCodes.VPN_NETWORK_INVALID, "status0"), engineEvents);

        // after a dropped session the controller fails over: errors are only logged, until a session connects
        OpenVpnEngine.connectManagement("192.0.2.1", 1194, true);
        start("management /data/data/" + app.getPackageName() + "/cache/mgmtsocket unix\r\n");
        send(">PASSWORD:Verification Failed: 'Auth'");
        send(">HOLD:Waiting for hold release:0");
        expect("state on", "bytecount 1", "hold release");
        OpenVpnEngine.connectManagement(null, 0, false);
        send(">PASSWORD:Verification Failed: 'Auth'");
        VpnEvents.await(() -> engineEvents.contains("error" + VpnErrorCodes.VPN_NOT_AUTH));
        assertEquals(Arrays.asList("status4", "error" + VpnErrorCodes.VPN_NOT_AUTH), engineEvents);
    }

    // an engine on the given config, with the test as the client connected to its management socket
    private void start(String config) throws Exception {
        engineEvents.clear();
        File file = new File(app.getCacheDir(), "test.conf");
        FileUtils.writeText(file.getPath(), config, "UTF-8");
        OpenVpnEngine.configPath = file.getPath();
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
        new OpenVpnEngine(service, service.new Builder(), new OpenVpnEngine.EngineListener() {
            public void onStatusChanged(int status) {
                engineEvents.add("status" + status);
            }

            public void onError(int resID, String prettyPrint) {
                engineEvents.add("error" + resID);
            }
        }).start();
        if (config.contains("management")) {
            VpnEvents.await(() -> engineEvents.contains("status4"));
            engineEvents.remove("status3");
            client = (SocketChannel) NativeVpnClient.open(new File(app.getCacheDir(), "mgmtsocket").toPath(), false);
            in = new BufferedReader(new InputStreamReader(Channels.newInputStream(client), StandardCharsets.UTF_8));
        }
    }

    private void send(String line) throws Exception {
        client.write(ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    private void expect(String... lines) throws Exception {
        for (String line : lines) {
            assertEquals(line, in.readLine());
        }
    }
}
