package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import co.mellevel.lib.VpnErrorCodes;
import co.mellevel.lib.VpnEvents;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.standin.NativeVpnClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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

// The engine's error paths, driven line by line the way the native client speaks to it (VpnSessionTest runs a
// whole session through it).
@RunWith(RobolectricTestRunner.class)
public class OpenVpnEngineTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Application app = RuntimeEnvironment.getApplication();
    private final String management = "management /data/data/" + app.getPackageName() + "/cache/mgmtsocket unix\r\n";
    private OpenVpnService service;
    private SocketChannel client;
    private BufferedReader in;

    private final OpenVpnEngine.EngineListener listener = new OpenVpnEngine.EngineListener() {
        public void onStatusChanged(int status) {
            events.add("status" + status);
        }

        public void onError(int resID, String prettyPrint) {
            events.add("error" + resID);
        }
    };

    @Before
    public void setUp() {
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        OpenVpnEngine.connectManagement(null, 0, false);
    }

    @After
    public void tearDown() throws Exception {
        OpenVpnEngine.configPath = null;
        if (client != null) client.close();
    }

    @Test
    public void failuresReportedUnlessFailingOver() throws Exception {
        start("client\r\n");
        VpnEvents.await(() -> events.contains("status0"));
        assertEquals(Arrays.asList("status3", "error" + VpnErrorCodes.VPN_NETWORK_INVALID, "status0"), events);

        // after a dropped session the controller fails over: errors are only logged, until a session connects
        OpenVpnEngine.connectManagement("192.0.2.1", 1194, true);
        start(management);
        send(">PASSWORD:Verification Failed: 'Auth'");
        send(">HOLD:Waiting for hold release:0");
        expect("state on", "bytecount 1", "hold release");
        OpenVpnEngine.connectManagement(null, 0, false);
        send(">PASSWORD:Verification Failed: 'Auth'");
        VpnEvents.await(() -> events.contains("error" + VpnErrorCodes.VPN_NOT_AUTH));
        assertEquals(Arrays.asList("status4", "error" + VpnErrorCodes.VPN_NOT_AUTH), events);
    }

    // an engine on the given config, with the test as the client connected to its management socket
    private void start(String config) throws Exception {
        events.clear();
        File file = new File(app.getCacheDir(), "test.conf");
        FileUtils.writeText(file.getPath(), config, "UTF-8");
        OpenVpnEngine.configPath = file.getPath();
        new OpenVpnEngine(service, service.new Builder(), listener).start();
        if (config.contains("management")) {
            VpnEvents.await(() -> events.contains("status4"));
            events.remove("status3");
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
