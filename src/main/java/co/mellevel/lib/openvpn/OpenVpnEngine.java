/*
 * Runs on its own thread: finds the management socket path in the client config, binds a local
 * socket there, accepts the single connection from the native client, and handles each management
 * line until the client closes, then shuts everything down. Status changes and errors go to the
 * EngineListener, errors only logged while silent is set. NEED-OK requests fill the
 * VpnService.Builder, and on OPENTUN the built tun descriptor is passed back over the same socket.
 * configPath, lastRemote and silent are static, set before a thread starts and shared by every
 * engine.
 */
package co.mellevel.lib.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import co.mellevel.lib.VpnErrorCodes;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.OpenVpnBroadcasts;
import co.mellevel.lib.util.VpnState;
import co.mellevel.lib.util.VpnUtils;

// The management peer of the native OpenVPN client: listens on the config's management socket, releases the hold,
// answers the auth query, builds the tun and reports the status (3 starting, 4 client may start, 8 connected, 0 ended).
public class OpenVpnEngine extends Thread {
    /**
     * When null, the engine reads client.conf in the service's cache folder.
     */
    static String configPath;
    // the remote of the session that ended last, reported quietly while the controller fails over
    private static String lastRemote;
    private static boolean silent;

    public interface EngineListener {
        void onStatusChanged(int status);
        void onError(int resID, String prettyPrint);
    }

    private OpenVpnService service;
    private VpnService.Builder builder;
    private EngineListener listener;
    private int status = 0;
    private LocalSocket serverSocketLocal;
    private LocalServerSocket serverSocket;
    private LocalSocket socket;
    private ParcelFileDescriptor tun;

    public OpenVpnEngine(OpenVpnService service, VpnService.Builder builder, EngineListener listener) {
        this.service = service;
        this.builder = builder;
        this.listener = listener;
    }

    // with the remote of a session that dropped or failed, errors are only logged while the controller moves on
    public static void connectManagement(String host, int port, boolean silent) {
        lastRemote = host == null ? null : host + ":" + port;
        OpenVpnEngine.silent = silent;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void run() {
        setStatus(3);
        try {
            String path = configPath != null ? configPath :
                    service.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
            String socketName = null;
            // The line must be exactly "management PATH unix"; if several match, the last one
            // wins.
            for (String line : FileUtils.readText(path, "UTF-8").split("\r?\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && parts[0].equals("management") && parts[2].equals("unix")) {
                    socketName = parts[1];
                }
            }
            if (socketName == null) {
                throw new IOException("No management socket in " + path);
            }
            // A socket file left by an earlier session would make the bind fail, so it is removed
            // first.
            new File(socketName).delete();
            serverSocketLocal = new LocalSocket();
            serverSocketLocal.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            // Made from the bound socket's descriptor; under the host, ShadowLocalSocket finds the
            // listening channel by that descriptor.
            serverSocket = new LocalServerSocket(serverSocketLocal.getFileDescriptor());
            // Reported only once the socket listens, so the client can connect right away.
            setStatus(4);

            socket = serverSocket.accept();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (OpenVpnService.isDebug()) Log.v("openvpn", "mgmt:" + line);
                processLine(line);
            }
        } catch (Exception e) {
            // A failure after shutdown has already set status 0 is not reported.
            if (status != 0) reportError(VpnErrorCodes.VPN_NETWORK_INVALID, "Management: " + e);
        }
        shutdown();
    }

    private void processLine(String line) throws IOException {
        if (line.startsWith(">HOLD:")) {
            send("state on");
            send("bytecount 1");
            // Notifications are switched on before the hold is released, so no state change is
            // missed; bytecount 1 asks for counts every second.
            send("hold release");
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            // substring(10) drops the ">PASSWORD:" prefix.
            reportError(VpnErrorCodes.VPN_NOT_AUTH, line.substring(10));
        } else if (line.startsWith(">PASSWORD:Need 'Auth' username/password")) {
            send("username \"Auth\" " + escape(VpnUtils.getVpnAccount(service)));
            send("password \"Auth\" " + escape(VpnUtils.getVpnPassword(service)));
        } else if (line.startsWith(">NEED-OK:")) {
            processNeedOk(line.split("'")[1], line.contains("MSG:") ? line.split("MSG:")[1].split(" ") : null);
        } else if (line.startsWith(">STATE:")) {
            // The state name is the second comma-separated field; other states leave the status
            // unchanged.
            if (line.split(",")[1].equals("CONNECTED")) {
                setStatus(8);
            }
        } else if (line.startsWith(">BYTECOUNT:")) {
            // After the 11-character prefix come bytes in and bytes out, separated by a comma.
            String[] counts = line.substring(11).split(",");
            long in = Long.parseLong(counts[0]);
            long out = Long.parseLong(counts[1]);
            if (VpnState.broadcaster != null) {
                VpnState.broadcaster.setTrafficBase(in + out);
            }
            Intent intent = new Intent(OpenVpnBroadcasts.getTrafficKey());
            intent.putExtra("sent", out);
            intent.putExtra("recv", in);
            service.sendBroadcast(intent);
        } else if (line.startsWith(">FATAL:")) {
            reportError(VpnErrorCodes.VPN_NETWORK_INVALID, line.substring(7));
        }
    }

    // the tun settings the client asks to confirm, then the tun itself
    private void processNeedOk(String needed, String[] args) throws IOException {
        if (needed.equals("IFCONFIG")) {
            // The arguments are the address, the netmask and the MTU; the address itself is added,
            // with the mask's prefix length.
            Subnet subnet = new Subnet(args[0], args[1]);
            builder.addAddress(InetAddress.getByName(args[0]), subnet.getPrefixLength());
            builder.setMtu(Integer.parseInt(args[2]));
        } else if (needed.equals("ROUTE")) {
            Subnet subnet = new Subnet(args[0], args[1]);
            // A route adds the Subnet's address rather than args[0].
            builder.addRoute(InetAddress.getByName(subnet.getAddress()), subnet.getPrefixLength());
        } else if (needed.equals("DNSSERVER")) {
            builder.addDnsServer(InetAddress.getByName(args[0]));
        } else if (needed.equals("OPENTUN")) {
            // null where the system has no tun to give: the client goes on
            tun = builder.establish();
            if (tun != null) {
                // The descriptor travels as ancillary data with the next write on the socket,
                // which is the needok reply below.
                socket.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
            }
        }
        // Every request, known or not, is confirmed.
        send("needok '" + needed + "' ok");
    }

    private static String escape(String value) {
        // Wraps in quotes and escapes backslashes and quotes: ab"c becomes "ab\"c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Synchronized so two commands never interleave on the socket.
     */
    private synchronized void send(String command) throws IOException {
        socket.getOutputStream().write((command + "\n").getBytes("UTF-8"));
    }

    private void setStatus(int newStatus) {
        // Repeats are dropped inside the lock; the listener is called outside it.
        synchronized (this) {
            if (status == newStatus) return;
            status = newStatus;
        }
        listener.onStatusChanged(newStatus);
    }

    private void reportError(int code, String message) {
        if (silent) {
            Log.w("openvpn", "After " + lastRemote + ": " + message);
        } else {
            listener.onError(code, message);
        }
    }

    public void shutdown() {
        // Each is closed on its own, so a failing or null one does not keep the rest open.
        for (Closeable closeable : new Closeable[]{socket, serverSocket, serverSocketLocal, tun}) {
            try {
                if (closeable != null) closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(0);
    }
}
