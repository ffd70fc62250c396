// Stand-in for the VPN servers: each port it opens on loopback accepts TCP connections and keeps them open, echoing
// their bytes, or answers each UDP datagram with the same datagram (PingTester's probes, the native client stand-in).
package co.mellevel.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnServer {
    private final List<Closeable> sockets = new ArrayList<>();
    private final JSONArray tcpPorts = new JSONArray();
    private final JSONArray udpPorts = new JSONArray();

    // the loopback address the ports listen on
    public static String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    // opens a TCP port (0: any free one) and returns its number
    public int openTcp(int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        keep(server);
        tcpPorts.put(server.getLocalPort());
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        keep(socket);
                        VpnServer.this.run(new Runnable() {
                            @Override
                            public void run() {
                                echo(socket);
                            }
                        });
                    }
                } catch (IOException ignored) {
                    // closed
                }
            }
        });
        return server.getLocalPort();
    }

    // opens a UDP port (0: any free one) and returns its number
    public int openUdp(int port) throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        keep(socket);
        udpPorts.put(socket.getLocalPort());
        run(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65535];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        socket.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
                    }
                } catch (IOException ignored) {
                    // closed
                }
            }
        });
        return socket.getLocalPort();
    }

    // this server as an entry of the API's server list: {"host", "country", "load", "config": {"ports": ...}}
    public JSONObject toServerJson(String country, int load) throws JSONException {
        JSONObject ports = new JSONObject();
        ports.put("tcp", tcpPorts);
        ports.put("udp", udpPorts);
        JSONObject json = new JSONObject();
        json.put("host", getHost());
        json.put("country", country);
        json.put("load", load);
        json.put("config", new JSONObject().put("ports", ports));
        return json;
    }

    // closes the ports and the connections: the client sees the server go away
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

    private void echo(Socket socket) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                out.flush();
            }
            socket.close();
        } catch (IOException ignored) {
            // closed
        }
    }

    private void run(Runnable task) {
        Thread thread = new Thread(task, "vpn-server");
        thread.setDaemon(true);
        thread.start();
    }
}
