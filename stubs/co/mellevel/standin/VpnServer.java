// Stand-in for the VPN servers: each port it opens on loopback accepts TCP connections and keeps them open, echoing
// their bytes, or answers each UDP datagram with the same datagram (PingTester's probes, the native client stand-in).
package co.mellevel.standin;

import java.io.*;
import java.net.*;
import java.util.*;

import org.json.*;

public class VpnServer {
    private final List<Closeable> sockets = new ArrayList<>();
    private final JSONArray tcpPorts = new JSONArray();
    private final JSONArray udpPorts = new JSONArray();

    public static String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    // opens a TCP or a UDP port (0: any free one) and returns its number
    public int openTcp(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        keep(server);
        tcpPorts.put(server.getLocalPort());
        run(() -> {
            while (true) {
                Socket socket = server.accept();
                keep(socket);
                run(() -> socket.getInputStream().transferTo(socket.getOutputStream()));
            }
        });
        return server.getLocalPort();
    }

    public int openUdp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        keep(socket);
        udpPorts.put(socket.getLocalPort());
        run(() -> {
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
            }
        });
        return socket.getLocalPort();
    }

    // this server as an entry of the API's server list: {"host", "country", "load", "config": {"ports": ...}}
    public JSONObject toServerJson(String country, int load) throws JSONException {
        JSONObject ports = new JSONObject().put("tcp", tcpPorts).put("udp", udpPorts);
        return new JSONObject().put("host", getHost()).put("country", country).put("load", load)
                .put("config", new JSONObject().put("ports", ports));
    }

    // the client sees the server go away
    public synchronized void close() {
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }

    private synchronized void keep(Closeable socket) {
        sockets.add(socket);
    }

    private interface Task {
        void run() throws IOException;
    }

    // runs until its socket is closed
    private static void run(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
            }
        }, "vpn-server");
        thread.setDaemon(true);
        thread.start();
    }
}
