// Stand-in for the native OpenVPN client (libvpn5.so): run with client.conf, it talks the management protocol to the
// app, connects to the remote server, reports CONNECTED and byte counts, and ends when the app or the server goes away.
package co.mellevel.standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

public class NativeVpnClient {
    private static BufferedReader in;
    private static SocketChannel channel;
    private static int bytecountInterval;
    private static long bytesIn, bytesOut;
    private static Socket tcp;
    private static DatagramSocket udp;

    // installs this client as <app data>/lib/libvpn5.so, where NativeVpnThread runs it: a script that runs this class
    // with this JVM and the classes folder (or jar) that holds it
    public static void install(File dataDir) throws IOException {
        File script = new File(dataDir, "lib/libvpn5.so");
        script.getParentFile().mkdirs();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String path = NativeVpnClient.class.getResource("NativeVpnClient.class").getPath();
        String classes = path.substring(0, path.length() - NativeVpnClient.class.getName().length() - 7)
                .replaceFirst("^file:", "").replaceFirst("!$", "");
        Files.write(script.toPath(), ("#!/bin/sh\nexec '" + java + "' -cp '" + classes + "' "
                + NativeVpnClient.class.getName() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        if (!script.setExecutable(true)) throw new IOException("Cannot make " + script + " executable");
    }

    /**
     * Only the remote and management lines of the config are read, so a separate proto line or any
     * other directive has no effect, unlike OpenVPN, which applies them all.
     */
    public static void main(String[] args) throws Exception {
        Path config = Paths.get(args[0]).toAbsolutePath();
        String[] remote = null, management = null;
        for (String line : Files.readAllLines(config)) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("remote")) remote = parts;
            else if (parts[0].equals("management")) management = parts;
        }

        Path socketPath = Paths.get(management[1]);
        if (management[1].startsWith("/data/data/")) {
            // OpenVPN opens the management path as written. Here a path under /data/data/ drops
            // its first three parts and is resolved against the config's grandparent folder, so
            // /data/data/app/cache/m becomes <that folder>/cache/m.
            socketPath = config.getParent().getParent().resolve(socketPath.subpath(3, socketPath.getNameCount()));
        }
        channel = (SocketChannel) open(socketPath, false);
        in = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
        // the config asks for management-hold and management-query-passwords
        send(">HOLD:Waiting for hold release:0");
        expect("hold release");
        send(">PASSWORD:Need 'Auth' username/password");
        expect("username");
        expect("password");

        String local;
        try {
            InetSocketAddress address = new InetSocketAddress(remote[1], Integer.parseInt(remote[2]));
            if (remote.length > 3 && remote[3].startsWith("udp")) {
                udp = new DatagramSocket();
                udp.connect(address);
                udp.setSoTimeout(10000);
                // No OpenVPN handshake or TLS takes place. One plain ping and its echo stand in
                // for the connection, and no tun device is opened.
                keepalive();
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                udp.receive(reply);
                bytesIn += reply.getLength();
                local = udp.getLocalAddress().getHostAddress();
            } else {
                tcp = new Socket();
                tcp.connect(address, 10000);
                local = tcp.getLocalAddress().getHostAddress();
            }
        } catch (IOException e) {
            send(">FATAL:Cannot connect to " + remote[1] + ":" + remote[2] + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        daemon(NativeVpnClient::readRemote);

        send(">NEED-OK:Need 'OPENTUN' confirmation");
        expect("needok 'OPENTUN'");
        send(">STATE:" + System.currentTimeMillis() / 1000 + ",CONNECTED,SUCCESS," + local + "," + remote[1] + "," + remote[2]);
        daemon(NativeVpnClient::countBytes);
        while (command() != null) {
        }
        System.exit(0);
    }

    // A unix socket's path is limited to about 100 bytes: the socket is reached through a short link to its folder.
    public static NetworkChannel open(Path path, boolean listen) throws IOException {
        Path dir = Files.createTempDirectory("vpn");
        Path link = Files.createSymbolicLink(dir.resolve("d"), path.getParent());
        try {
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(link.resolve(path.getFileName()));
            if (listen) {
                Files.deleteIfExists(path);
                return ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address);
            }
            return SocketChannel.open(address);
        } finally {
            Files.delete(link);
            Files.delete(dir);
        }
    }

    private static synchronized void send(String line) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    // answers the app's commands until one starts with the prefix
    private static void expect(String prefix) throws IOException {
        String line;
        while ((line = command()) != null) {
            if (line.startsWith(prefix)) return;
        }
        System.exit(0);
    }

    // answers one command of the app's; null when the app has closed the management connection
    private static String command() throws IOException {
        String line = in.readLine();
        if (line == null) return null;
        if (line.startsWith("bytecount ")) bytecountInterval = Integer.parseInt(line.substring(10));
        // Every command gets SUCCESS, even an unknown one, which OpenVPN answers with ERROR.
        send("SUCCESS: " + line.split(" ")[0]);
        // Any signal ends the client, unlike OpenVPN, which restarts on SIGUSR1 and SIGHUP.
        if (line.startsWith("signal ")) System.exit(0);
        return line;
    }

    private static void keepalive() throws IOException {
        byte[] ping = "openvpn-ping".getBytes(StandardCharsets.UTF_8);
        if (udp != null) {
            udp.send(new DatagramPacket(ping, ping.length));
        } else {
            tcp.getOutputStream().write(ping);
        }
        synchronized (NativeVpnClient.class) {
            bytesOut += ping.length;
        }
    }

    // the remote's echo; the client ends when the remote goes away (tcp closed, udp unreachable or silent)
    private static void readRemote() {
        try {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            while (true) {
                int length;
                if (tcp != null) {
                    length = tcp.getInputStream().read(packet.getData());
                } else {
                    udp.receive(packet);
                    length = packet.getLength();
                }
                if (length < 0) break;
                synchronized (NativeVpnClient.class) {
                    bytesIn += length;
                }
            }
        } catch (IOException ignored) {
        }
        System.exit(1);
    }

    private static void countBytes() {
        try {
            while (true) {
                // The counts cover only these pings and their echoes, not tunnelled traffic.
                Thread.sleep(Math.max(1, bytecountInterval) * 1000L);
                keepalive();
                if (bytecountInterval > 0) {
                    synchronized (NativeVpnClient.class) {
                        send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
                    }
                }
            }
        } catch (Exception e) {
            System.exit(1);
        }
    }
}
