/*
 * Runs the library end to end under Robolectric. Each test starts local API and VPN test servers,
 * builds a VpnController on the API address and waits for named events, which come from the
 * controller's listener and from the activate broadcasts. The library keeps its lists and limits
 * in static fields shared by every test in the process, so setUp and tearDown reset them. The last
 * group of tests uses the port and server classes directly.
 */
package co.mellevel.lib;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;

import co.mellevel.lib.model.*;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.util.*;
import co.mellevel.standin.*;

import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.File;
import java.nio.file.Files;
import java.net.*;
import java.util.*;
import java.util.stream.Collectors;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVpnService;

// The server-list job, the quota, failover and the connect timeout, through VpnController as the app calls it,
// against the API and VPN server stand-ins; and the rules the server choice rests on.
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * One recorder serves all of a test's controllers; events are kept as strings and awaited by
     * name.
     */
    private final VpnEvents events = new VpnEvents();
    private Application app;
    private VpnServer vpn;
    private ApiServer api;
    private String host;
    private int deadPort;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        vpn = new VpnServer();
        // deadPort gives a port that was free a moment ago and now has nothing listening on it.
        deadPort = deadPort();
        // Port 0 lets the system pick free ports for the server's tcp and udp listeners.
        vpn.openTcp(0);
        vpn.openUdp(0);
        host = VpnServer.getHost();
        // The lists are static and outlive a test, so fresh ones keep an earlier test's servers
        // out of the filter.
        VpnState.pendingItems = new ArrayList<>();
        VpnState.selectedItems = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each activate broadcast is recorded by its step extra, for example "step5", or
                // "step-1" when the extra is missing.
                events.list.add("step" + intent.getIntExtra("step", -1));
            }
        }, new IntentFilter(VpnUtils.buildSdkKey(app, "activate")));
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpn();
        vpn.close();
        if (events.api != null) {
            events.stopServers();
        }
        // Tests that take the API down have already stopped it and set api to null.
        if (api != null) {
            api.stop();
        }
        // Some tests lower these static limits, so they are set back to 3 and 10 for the tests
        // that follow.
        ServerListFetcher.perCountryLimit = 3;
        ServerListFetcher.minServers = 10;
    }

    @Test
    public void serverListJobSavesValidListForNextStart() throws Exception {
        // the live server's ports, a dead tcp port first
        JSONObject live = vpn.toServerJson("US", 50);
        JSONArray tcp = live.getJSONObject("config").getJSONObject("ports").getJSONArray("tcp");
        // The tcp list becomes the dead port followed by the live one, so pinging must drop the
        // first port and keep the second.
        live.getJSONObject("config").getJSONObject("ports").put("tcp", new JSONArray().put(deadPort).put(tcp.get(0)));
        // de.example has no ports at all, so it cannot pass the ping and is reported as invalid
        // below.
        String url = startApi(list(live, noPorts("de.example", "DE")), -1, 3600);
        VpnController controller = start(url);

        controller.connect();
        events.await("started");
        // This test's API fetch gives step 5; the cases below give 6 for the online config, 7 for
        // the cache and 8 for the built-in list.
        assertTrue(events.list.contains("step5"));
        assertEquals(Arrays.asList(host), hosts(controller.getNodes()));
        List<Port> ports = VpnState.queuedItems.get(0).getPorts();
        // the dead port dropped
        assertEquals(2, ports.size());
        // The live tcp port and the udp port remain, sorted by delay, and the server takes the
        // delay of its best port.
        assertTrue(ports.get(0).delay > 0 && ports.get(0).delay <= ports.get(1).delay);
        assertEquals(ports.get(0).delay, VpnState.queuedItems.get(0).delay);
        assertFalse(VpnState.isIdle());
        // The ping report arrives in the background, so the test polls until the API server has
        // received one.
        VpnEvents.await(() -> !api.pingReports.isEmpty());
        assertEquals("[\"de.example\"]", api.pingReports.get(0).getJSONArray("invalid").toString());

        // the next start reloads the user and the valid list
        VpnState.broadcaster = null;
        // Clearing the user and the valid list makes the next controller load both from what the
        // first fetch saved.
        VpnState.queuedItems = new ArrayList<>();
        controller = start(url);
        assertEquals(Arrays.asList(host), hosts(controller.getNodes()));
        assertFalse(VpnState.isIdle());

        // API down: the cached list of the last fetch
        api.stop();
        api = null;
        events.list.clear();
        // Marking every node tried starts a new round, awaited as "started"; with the API gone, it
        // must report step 7.
        controller.setAllNodesTried(true);
        events.await("started");
        assertTrue(events.list.contains("step7"));
    }

    @Test
    public void apiDownUsesOnlineConfigElseServerInvalid() throws Exception {
        VpnController controller = startApiDown();
        controller.connect();
        // the built-in list's server (port 1194) is not listening here
        events.await("error" + VpnErrorCodes.VPN_SERVER_INVALID);
        // Step 8 shows the built-in list was used before the server check failed.
        assertTrue(events.list.contains("step8"));

        JSONObject config = new JSONObject().put("server_list", new JSONObject(list(vpn.toServerJson("JP", 5))));
        // The saved online config file holds a server_list with a JP server on the live test
        // server; the next connect must use it and report step 6.
        FileUtils.writeText(new File(app.getFilesDir(), OnlineConfigAgent.FILE_NAME).getPath(), config.toString(), "UTF-8");
        controller.connect();
        events.await("started");
        assertTrue(events.list.contains("step6"));
        assertEquals("JP", controller.getNodes().get(0).getCountry());
    }

    @Test
    public void apiDownNoConfigNoCacheUsesBuiltInList() throws Exception {
        // the asset server.json: this machine, tcp and udp port 1194
        vpn.openTcp(1194);
        // Both protocols are opened on 1194, and the test expects both ports to pass the ping.
        vpn.openUdp(1194);
        VpnController controller = startApiDown();
        controller.connect();
        events.await("started");
        assertTrue(events.list.contains("step8"));
        assertEquals(Arrays.asList(host), hosts(controller.getNodes()));
        assertEquals(2, VpnState.queuedItems.get(0).getPorts().size());
    }

    @Test
    public void filterDropsBadAndFailedHostsAndKeepsTopPerCountry() throws Exception {
        // With one server per country and a minimum of 0, the filter keeps at most one server per
        // country.
        ServerListFetcher.perCountryLimit = 1;
        ServerListFetcher.minServers = 0;
        JSONObject bad = noPorts("de.example", "DE").put("is_bad", true);
        // fr.example is listed as failed in the stored file and de.example is marked bad; of the
        // two US servers, only the live host stays.
        FileUtils.writeText(VpnUtils.getFilePath(app, "server_failed.json"), "[\"fr.example\"]", "UTF-8");
        VpnController controller = start(startApi(list(vpn.toServerJson("US", 50), noPorts("us2.example", "US"),
                bad, noPorts("fr.example", "FR"), noPorts("gb.example", "GB")), -1, 3600));

        controller.connect();
        events.await("started");
        List<String> candidates = new ArrayList<>();
        for (ServerNode server : VpnState.selectedItems) {
            candidates.add(server.name);
        }
        Collections.sort(candidates);
        // The names are sorted because this test does not check the filter's order; gb.example has
        // no ports, so only the live host becomes a valid node.
        assertEquals(Arrays.asList(host, "gb.example"), candidates);
        assertEquals(Arrays.asList(host), hosts(controller.getNodes()));
    }

    @Test
    public void connectWithPlanUsedUpGivesTrafficOut() throws Exception {
        // The API gives the user a quota of 0 bytes, so the first connect to a node must end in
        // traffic out.
        VpnController controller = start(startApi(list(vpn.toServerJson("US", 50)), 0, 3600));
        controller.connect();
        events.await("started");
        VpnNode node = controller.getNodes().get(0);
        String trafficOut = "error" + VpnErrorCodes.VPN_TRAFFIC_OUT;

        controller.connect(node);
        events.await(trafficOut);
        // {traffic, seconds, used}: no time left, traffic used up, then some of both left
        User user = VpnState.broadcaster;
        long[][] plans = {{-1, 0, 0}, {1000, -1, 1000}, {1000, -1, 10}};
        for (long[] plan : plans) {
            events.list.clear();
            user.setQuota(plan[0], plan[1]);
            user.setTrafficBase(plan[2]);
            controller.connect(node);
            // Traced: {-1, 0, 0} has 0 not below -1 and {1000, -1, 1000} has 1000 not below 1000,
            // so both give traffic out; {1000, -1, 10} has 10 below 1000 and asks for the VPN
            // permission.
            events.await(plan[2] < plan[0] ? "permission" : trafficOut);
        }
    }

    @Test
    public void equalLoadsArePickedWithoutBreakingTheSort() throws Exception {
        ServerListFetcher.minServers = 0;
        // This only sets up the library with the API down; the returned controller is not used.
        startApiDown();
        VpnState.broadcaster = new User();
        for (int i = 0; i < 1000; i++) {
            ServerNode server = new ServerNode("US");
            server.name = "us" + i + ".example";
            server.load = 10;
            VpnState.pendingItems.add(server);
        }
        // a comparison that breaks the sort's contract throws now and then: a hundred filterings of the list
        for (int i = 0; i < 100; i++) {
            VpnState.selectedItems = new ArrayList<>();
            new ServerListFetcher(app, 11).run();
            // With 1000 equal US servers, each pass must keep exactly perCountryLimit of them, the
            // default 3 here.
            assertEquals(ServerListFetcher.perCountryLimit, VpnState.selectedItems.size());
        }
    }

    private String startApi(String serverList, long bytes, long seconds) throws Exception {
        // The server serves this list and quota and returns the address the controller is given.
        api = new ApiServer(serverList, bytes, seconds);
        return api.start();
    }

    // a controller on an API address where nothing answers
    private VpnController startApiDown() throws Exception {
        // This is the address of a stopped server, so every API request fails.
        String down = startApi("{}", -1, -1);
        api.stop();
        api = null;
        return start(down);
    }

    private VpnController start(String apiUrl) throws Exception {
        VpnController controller = VpnEvents.newController(apiUrl);
        controller.addListener(events);
        return controller;
    }

    private static String list(JSONObject... servers) throws Exception {
        return new JSONObject().put("servers", new JSONArray(Arrays.asList(servers))).toString();
    }

    private static JSONObject noPorts(String name, String country) throws Exception {
        // The empty ports object leaves nothing to ping, so such a host can never become valid.
        return new JSONObject().put("host", name).put("country", country).put("load", 10)
                .put("config", new JSONObject().put("ports", new JSONObject()));
    }

    private static List<String> hosts(List<VpnNode> nodes) {
        return nodes.stream().map(VpnNode::getHost).collect(Collectors.toList());
    }

    // the rules the server choice rests on: port delay from the measured stats, a server's score and level
    @Test
    public void portDelayPenalisesLossAndTcpAndSortsDeadPortsLast() {
        Port udp = new HostPort("h", "udp", 1);
        udp.updateStats(100, 100);
        Port tcp = new HostPort("h", "tcp", 2);
        tcp.updateStats(100, 100);
        Port lossy = new HostPort("h", "udp", 3);
        lossy.updateStats(50, 100);
        Port dead = new HostPort("h", "udp", 4);
        dead.updateStats(0, 100);
        assertEquals(100, udp.delay);
        assertEquals(121, tcp.delay);
        assertEquals(225, lossy.delay);
        assertEquals(-1, dead.delay);

        // The sort puts ports in ascending order of delay but places -1 last, not first as its
        // value would.
        List<Port> ports = new ArrayList<>(Arrays.asList(dead, lossy, tcp, udp));
        Collections.sort(ports);
        assertEquals(Arrays.asList(udp, tcp, lossy, dead), ports);
    }

    @Test
    public void scoreAndLevelFollowDelayAndCappedLoad() {
        // A delay of -1 or 2500 adds nothing, so the score is the load alone; the levels go from 4
        // at a delay of 300 down to 1 just above 1000, and 0 for -1.
        assertEquals(1850, server(250, 100).getScore());
        assertEquals(1750 + 500, server(250, 900).getScore());
        assertEquals(300, server(-1, 300).getScore());
        assertEquals(300, server(2500, 300).getScore());
        int[][] levels = {{-1, 0}, {300, 4}, {500, 3}, {1000, 2}, {1001, 1}};
        for (int[] level : levels) {
            assertEquals(level[1], server(level[0], 0).getLevel());
        }
    }

    private static ServerNode server(int delay, int load) {
        ServerNode server = new ServerNode("US");
        server.delay = delay;
        server.load = load;
        return server;
    }

    @Test
    public void failedPortsGoToNextPortThenNextServerAndDropEndsSession() throws Exception {
        VpnController controller = startSession();
        List<Port> ports = server(host).getPorts();
        // With only two closed ports, the client fails on the first, moves to the second, fails
        // again, and the controller then selects the next server, localhost.
        ports.clear();
        int dead1 = deadPort();
        int dead2 = deadPort();
        ports.add(new HostPort(host, "tcp", dead1));
        ports.add(new HostPort(host, "tcp", dead2));
        controller.connect(node(controller, host));
        events.await("switched localhost");
        // The events after the first connect to the host must be exactly these, in this order.
        assertEquals(Arrays.asList("connected " + host, "port " + dead2, "select localhost", "switched localhost"),
                events.list.subList(events.list.indexOf("connected " + host), events.list.size()));

        // the server goes away: the client ends and so does the session
        events.server.close();
        events.await("disconnected");
        // Once the client has ended, the engine must no longer be active.
        assertFalse(OpenVpnService.isEngineActive());
    }

    @Test
    public void stalledConnectionStoppedAfterConnectTimeout() throws Exception {
        VpnController controller = startSession();
        // a udp port that takes the client's datagrams and never answers
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        List<Port> ports = server(host).getPorts();
        ports.clear();
        ports.add(new HostPort(host, "udp", silent.getLocalPort()));
        events.selectNext = false;
        // With selectNext off and a timeout of 1, the stalled attempt must end in a disconnect and
        // never switch to another server.
        controller.setConnectTimeout(1);
        controller.connect(node(controller, host));
        events.await("disconnected");
        silent.close();
        assertFalse(events.list.contains("switched " + host));
        assertFalse(OpenVpnService.isEngineActive());
    }

    @Test
    public void clientEndingBeforeItConnectsEndsTheSession() throws Exception {
        VpnController controller = startSession();
        // A shell script that exits with status 1 is written where the client binary is run from,
        // so the client ends before it connects.
        Files.write(new File(app.getFilesDir().getParentFile(), "lib/libvpn5.so").toPath(), "#!/bin/sh\nexit 1\n".getBytes());
        events.selectNext = false;
        // The timeout of 600 is long enough that the timeout cannot be what ends this session.
        controller.setConnectTimeout(600);
        controller.connect(node(controller, host));
        events.await("disconnected");
        assertFalse(OpenVpnService.isEngineActive());
    }

    private static VpnNode node(VpnController controller, String name) {
        for (VpnNode node : controller.getNodes()) {
            if (node.getHost().equals(name)) return node;
        }
        // A missing name fails the test here instead of handing a null to the caller.
        throw new AssertionError(name + " not in the list");
    }

    private static ServerNode server(String name) {
        for (ServerNode server : VpnState.queuedItems) {
            if (server.name.equals(name)) return server;
        }
        // This looks in the valid list, so the server must have survived the ping.
        throw new AssertionError(name + " not in the list");
    }

    // failover and the connect timeout run the client stand-in as libvpn5.so against two VPN server stand-ins
    private VpnController startSession() throws Exception {
        // A null prepare result lets the VPN service start without the system's permission dialog.
        ShadowVpnService.setPrepareResult(null);
        VpnController controller = events.startServers("US");
        controller.connect();
        events.await("started");
        return controller;
    }

    private static int deadPort() throws Exception {
        // Binding to port 0 picks a free port; once the socket is closed nothing listens there, so
        // connections to that port are refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }
}
