package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.util.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules the server choice rests on: port delay from the measured stats, and a server's score and level.
@RunWith(RobolectricTestRunner.class)
public class ServerScoreTest {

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

        List<Port> ports = new ArrayList<>(Arrays.asList(dead, lossy, tcp, udp));
        Collections.sort(ports);
        assertEquals(Arrays.asList(udp, tcp, lossy, dead), ports);
    }

    @Test
    public void scoreAndLevelFollowDelayAndCappedLoad() {
        assertEquals(1850, server(250, 100).getScore());
        assertEquals(1750 + 500, server(250, 900).getScore());
        assertEquals(300, server(-1, 300).getScore());
        assertEquals(300, server(2500, 300).getScore());
        int[][] levels = {{-1, 0}, {300, 4}, {500, 3}, {1000, 2}, {1001, 1}};
        for (int[] level : levels) {
            assertEquals(level[1], server(level[0], 0).getLevel());
        }
    }

    @Test
    public void bestServerComesFirstInTheListAndTheNodes() {
        ServerNode slow = server(1500, 0);
        slow.name = "slow";
        ServerNode fast = server(100, 0);
        fast.name = "fast";
        ServerNode dead = server(-1, 0);
        dead.name = "dead";
        List<ServerNode> servers = new ArrayList<>(Arrays.asList(slow, dead, fast));
        Collections.sort(servers);
        assertEquals(Arrays.asList(fast, slow, dead), servers);

        List<VpnNode> nodes = VpnUtils.toVpnNodes(Arrays.asList(dead, slow, fast));
        assertEquals("fast", nodes.get(0).getHost());
        assertEquals("dead", nodes.get(2).getHost());
    }

    private static ServerNode server(int delay, int load) {
        ServerNode server = new ServerNode("US");
        server.delay = delay;
        server.load = load;
        return server;
    }
}
