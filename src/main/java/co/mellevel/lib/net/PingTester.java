/*
 * Measures the ports of every target server on a pool of 32 threads, each port probed three times,
 * and writes a pass rate and rounded average time into each Port. Once all probes end, each
 * server's ports are sorted by Port's own ordering, dead ones are dropped through removeDead, and
 * the server's delay becomes the first remaining port's delay or -1. setTargets must be called
 * before ping. The two counters are atomic because every worker thread adds to them, and they keep
 * counting across calls to ping.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// Measures the servers' ports: the TCP connect time, or a UDP probe and its answer.
public class PingTester {
    /**
     * With three probes the pass rate can only be 0, 33, 66 or 100.
     */
    private static final int PROBES = 3;
    /**
     * Bounds both the TCP connect and the wait for a UDP answer.
     */
    private static final int TIMEOUT_MS = 2000;
    private static final int THREADS = 32;

    private List<ServerNode> targets;
    private AtomicInteger channelCount = new AtomicInteger();
    private AtomicInteger failedCount = new AtomicInteger();

    public void setTargets(List<ServerNode> targets) {
        this.targets = targets;
    }

    public int getChannelCount() {
        return channelCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    // measures every port; orders each server's ports, drops the dead ones and sets the server's delay
    public void ping() {
        // A new pool on each call, shut down before ping returns.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        for (ServerNode server : targets) {
            for (final Port port : server.getPorts()) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        measure(port);
                    }
                });
            }
        }
        // shutdown lets the queued measurements finish while refusing new ones; awaitTermination
        // then waits for them.
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // stopped: the workers may still be measuring, so the ports are left as they are
            pool.shutdownNow();
            Thread.currentThread().interrupt();
            return;
        }

        for (ServerNode server : targets) {
            Collections.sort(server.getPorts());
            server.removeDead();
            // The delay is the long from the fastest port after sorting, cast to int; a server
            // with no live port gets -1.
            server.delay = server.getPorts().isEmpty() ? -1 : (int) server.getPorts().get(0).delay;
        }
    }

    private void measure(Port port) {
        int passed = 0;
        long total = 0;
        for (int i = 0; i < PROBES; i++) {
            channelCount.incrementAndGet();
            long start = System.nanoTime();
            if (probe(port)) {
                passed++;
                total += System.nanoTime() - start;
            } else {
                failedCount.incrementAndGet();
            }
        }
        // average in whole milliseconds, rounded up
        long avgSpeed = passed == 0 ? 0 : (total / passed + 999999) / 1000000;
        // Integer division: 2 of 3 passing gives 66.
        port.updateStats(passed * 100 / PROBES, avgSpeed);
    }

    private boolean probe(Port port) {
        try {
            if ("udp".equalsIgnoreCase(port.proto)) {
                // an OpenVPN client hard reset (opcode 7, key 0, a random session id), which the server answers
                byte[] probe = new byte[14];
                new Random().nextBytes(probe);
                probe[0] = 7 << 3;
                // Byte 0 is 56, opcode 7 in the top five bits and key id 0 in the low three; bytes
                // 1 to 8 stay random as the session id; bytes 9 to 13 become an empty ack list and
                // message packet id 0.
                Arrays.fill(probe, 9, probe.length, (byte) 0);
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(TIMEOUT_MS);
                    socket.connect(InetAddress.getByName(port.host), port.port);
                    socket.send(new DatagramPacket(probe, probe.length));
                    // Any datagram within the timeout counts as a pass, whatever it holds; a
                    // timeout throws SocketTimeoutException, an IOException.
                    socket.receive(new DatagramPacket(new byte[1500], 1500));
                }
            } else {
                try (Socket socket = new Socket()) {
                    // A completed connect is the pass; nothing is sent.
                    socket.connect(new InetSocketAddress(port.host, port.port), TIMEOUT_MS);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
