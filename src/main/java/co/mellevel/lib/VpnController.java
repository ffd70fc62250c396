/*
 * Drives the VPN connection lifecycle from one shared instance that keeps the application context,
 * loads the saved account and server list into VpnState, and reports every outcome to registered
 * VpnListeners through runnables posted on its Handler. connect(node) registers the status and
 * traffic receivers, then either fetches a server list first (ActivateReceiver resumes the attempt
 * on step 19) or calls tryConnect, which picks a server, checks VPN permission, writes the config
 * through VpnUtils.prepareConfig and starts OpenVpnService. When a status 0 broadcast arrives,
 * tryNextServer retries the other ports of the current server and then other servers, with
 * listeners approving each move. The shared fields currentServer, serverIndex, stopped and active
 * tie these paths together, and reconnectCheck stops the service once an attempt runs past the
 * timeout.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.net.ConnRecorder;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.openvpn.ForwardRuleManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.util.OpenVpnBroadcasts;
import co.mellevel.lib.util.ServerUrls;
import co.mellevel.lib.util.VpnState;
import co.mellevel.lib.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

public class VpnController {
    /**
     * Holds the application context taken in the constructor, so the long-lived singleton keeps no
     * Activity reference.
     */
    private Context context;
    private static VpnController instance;

    /**
     * Set by connect(node) and cleared by disconnect and by status 8; tryNextServer will not fail
     * over while it is false.
     */
    private boolean active = false;

    private Handler handler;
    private List<VpnNode> nodes;
    private VpnNode currentNode;
    private ServerNode currentServer;
    /**
     * Index into currentServer.getPorts(); it is reset to 0 on each fresh start and on each server
     * switch, raised by one per port retry, and passed to prepareConfig and ConnRecorder.
     */
    private int serverIndex;

    private List<VpnListener> listeners;
    private StatusReceiver statusReceiver;
    private TrafficReceiver trafficReceiver;

    /**
     * Set by disconnect and cleared by connect(node); while true, tryConnect and failover do
     * nothing, and reconnectCheck and TrafficReceiver stop the service.
     */
    private boolean stopped;
    /**
     * True only while connect(node) is waiting for a server list; ActivateReceiver reads it to
     * decide whether to call tryConnect.
     */
    private boolean connectPending;
    /**
     * Wall-clock millisecond time of the last service start; it stays 0 before any start, which
     * keeps isConnectionStalled false.
     */
    private long connectStartTime;
    /**
     * Serves both as the delay before reconnectCheck runs and as the stall threshold.
     */
    private long reconnectDelayMs;

    /**
     * Posted reconnectDelayMs after each service start, and removed before the next start and on
     * status 8, so it covers only the latest attempt.
     */
    private Runnable reconnectCheck = new Runnable() {
        @Override
        public void run() {
            if (!OpenVpnService.isConnected() && (stopped || isConnectionStalled())) {
                OpenVpnService.stopVpn();
            }
        }
    };

    /**
     * Only the first call creates the instance; later calls ignore ctx.
     */
    public static VpnController getInstance(Context ctx) {
        if (instance == null) {
            synchronized (VpnController.class) {
                if (instance == null) {
                    instance = new VpnController(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until the Context overload has run once.
     */
    public static VpnController getInstance() {
        return instance;
    }

    private VpnController(Context ctx) {
        this.context = ctx.getApplicationContext();
        // The Handler is bound to the looper of the thread that first calls getInstance(ctx), and
        // every notifier and reconnect task runs on that thread.
        handler = new Handler();
        listeners = new ArrayList<>();
        // Default timeout of 20 seconds, stored as 20000 ms.
        setConnectTimeout(20);

        OpenVpnBroadcasts.init(context);
        ServerUrls.init(context);
        ForwardRuleManager.getInstance(context);

        // The shared VpnState is filled before nodes is built, so hasServers() and getNodes()
        // reflect the saved list right away.
        VpnState.broadcaster = VpnUtils.loadUserAccount(context);
        VpnState.queuedItems = VpnUtils.loadServerList(context);
        nodes = VpnUtils.toVpnNodes(VpnState.queuedItems);

        // ActivateReceiver is registered for the app context's lifetime, so step 19 broadcasts are
        // handled even before any connect(node) call.
        context.registerReceiver(new ActivateReceiver(),
                new IntentFilter(OpenVpnBroadcasts.getActivateKey()));
    }

    public ServerNode getConnectedServer() {
        return this.currentServer;
    }

    public void addListener(VpnListener listener) {
        // Null is ignored, but the same listener can be added twice and would then be notified
        // twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean removeListener(VpnListener listener) {
        // Returns false for null or an unregistered listener, and removes one occurrence
        // otherwise.
        return listener != null && listeners.remove(listener);
    }

    /**
     * Does not open a tunnel; it only makes sure a server list exists, through
     * startConnect(false).
     */
    public void connect() {
        startConnect(false);
    }

    /**
     * There are three cases: below API 14 the result is OS_INCOMPATIBLE; with no servers, or with
     * force set, a fetch starts unless one is already running; otherwise onConnectStarted is
     * posted and a background refresh starts only if canStartFetch allows it. For example,
     * force=true with servers loaded takes the fetch branch and posts no onConnectStarted here.
     */
    public void startConnect(boolean force) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            handler.post(new ErrorNotifier(VpnErrorCodes.OS_INCOMPATIBLE));
        } else if (!hasServers() || force) {
            if (!ServerListFetcher.isRunning()) {
                new ServerListFetcher(context).start();
            }
        } else {
            handler.post(new ConnectStartNotifier());
            if (ServerListFetcher.canStartFetch(context)) {
                new ServerListFetcher(context).start();
            }
        }
    }

    public boolean hasServers() {
        return VpnState.hasQueuedItems();
    }

    /**
     * The receivers are created and registered only on the first call; later calls reuse them.
     */
    public void connect(VpnNode node) {
        active = true;
        stopped = false;
        currentNode = node;

        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            context.registerReceiver(statusReceiver, new IntentFilter(OpenVpnBroadcasts.getStatusKey()));
        }
        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            context.registerReceiver(trafficReceiver, new IntentFilter(OpenVpnBroadcasts.getTrafficKey()));
        }

        // With no servers yet, the attempt is parked in connectPending and resumed by
        // ActivateReceiver once the fetch reports step 19.
        if (!hasServers()) {
            connectPending = true;
            connect();
        } else {
            tryConnect();
        }
    }

    /**
     * Setting stopped makes tryNextServer refuse failover, so a later status 0 reports a
     * disconnect instead of reconnecting.
     */
    public void disconnect() {
        OpenVpnService.stopVpn();
        stopped = true;
        active = false;
    }

    public boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    public void setConnectTimeout(int timeout) {
        // Converts seconds to milliseconds, for example 20 to 20000.
        this.reconnectDelayMs = timeout * 1000;
    }

    public void setSessionName(String name) {
        OpenVpnService.setSessionName(name);
    }

    public void setAllNodesTried(boolean allTried) {
        // Only true triggers a forced list refetch; false does nothing.
        if (allTried) {
            startConnect(true);
        }
    }

    public void sendCommand(String configFile) {
        // Only stores the config path in OpenVpnService; nothing is sent here.
        OpenVpnService.setConfigPath(configFile);
    }

    public void setConfigureIntent(PendingIntent pendingIntent) {
        OpenVpnService.setConfigureIntent(pendingIntent);
    }

    public List<VpnNode> getNodes() {
        return nodes;
    }

    public VpnNode getCurrentNode() {
        return currentNode;
    }

    public void recordEvent(String event, String extras) {
        ServerUrls.setPrimaryUrl(event, extras);
    }

    private void tryConnect() {
        connectPending = false;
        // connectPending is cleared first, so even when this returns early ActivateReceiver will
        // not call tryConnect again.
        if (stopped || OpenVpnService.isEngineActive()) {
            return;
        }

        // When VpnState reports idle, the attempt ends with VPN_TRAFFIC_OUT before any server is
        // chosen.
        if (VpnState.isIdle()) {
            handler.post(new ErrorNotifier(VpnErrorCodes.VPN_TRAFFIC_OUT));
            return;
        }

        currentServer = findServerForNode();
        if (currentServer == null) {
            handler.post(new ErrorNotifier(VpnErrorCodes.VPN_SERVER_INVALID));
            return;
        }

        try {
            // A non-null intent means the user has not granted VPN permission yet; PrepareVpnTask
            // hands it to the listeners and this attempt ends.
            Intent permissionIntent = VpnService.prepare(context);
            if (permissionIntent != null) {
                handler.post(new PrepareVpnTask());
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            handler.post(new ErrorNotifier(VpnErrorCodes.OS_INCOMPATIBLE));
            return;
        }

        // A fresh attempt always begins at the first port of the chosen server.
        serverIndex = 0;
        if (startVpnService()) {
            handler.post(new NodeConnectedNotifier());
        }
    }

    /**
     * Picks a server in this order: VpnState.currentItem if its name equals the node's host; else
     * the first queued server with that name; else the first queued server. It returns null only
     * when currentItem does not match and the queue is empty.
     */
    private ServerNode findServerForNode() {
        if (currentNode != null && VpnState.currentItem != null &&
                VpnState.currentItem.name.equals(currentNode.getHost())) {
            return VpnState.currentItem;
        }

        if (!VpnState.hasQueuedItems()) {
            return null;
        }

        if (currentNode != null) {
            for (ServerNode server : VpnState.queuedItems) {
                if (server.name.equals(currentNode.getHost())) {
                    return server;
                }
            }
        }
        return VpnState.queuedItems.get(0);
    }

    /**
     * Returns null when there is no queue or no current server, or when currentServer is the very
     * same object as VpnState.currentItem. Otherwise it returns the first entry after the current
     * one (names compared ignoring case) whose address equals the node's country ignoring case,
     * then the first such entry from the top, then the first item. For example, with [A(us),
     * B(de), C(us)], current A and country "us", B is skipped and C returned; with current C, the
     * second loop returns A.
     */
    private ServerNode findNextServer() {
        ServerNode server = null;
        if (!VpnState.hasQueuedItems() || currentServer == null ||
                currentServer == VpnState.currentItem) {
            return server;
        }

        // Without a node the country is null, and any server is accepted.
        String expectedCountry = currentNode == null ? null : currentNode.getCountry();
        boolean found = false;
        for (ServerNode item : VpnState.queuedItems) {
            server = item;
            if (found) {
                if (expectedCountry == null || server.address.equalsIgnoreCase(expectedCountry)) {
                    return server;
                }
            } else if (server.name.equalsIgnoreCase(currentServer.name)) {
                found = true;
            }
        }

        for (ServerNode item : VpnState.queuedItems) {
            server = item;
            if (expectedCountry == null || server.address.equalsIgnoreCase(expectedCountry)) {
                return server;
            }
        }

        server = VpnState.queuedItems.get(0);
        return server;
    }

    private boolean startVpnService() {
        boolean started = false;
        try {
            // Removing the pending check first means an older attempt cannot stop the one about to
            // start.
            handler.removeCallbacks(reconnectCheck);
            Intent prepareIntent = VpnService.prepare(context);
            // A revoked permission yields only VPN_NOT_AUTH; the early return skips the
            // VPN_CONFIG_INVALID report below.
            if (prepareIntent != null) {
                handler.post(new ErrorNotifier(VpnErrorCodes.VPN_NOT_AUTH));
                return false;
            }
            // The config is built for the port at serverIndex; if prepareConfig returns false, or
            // anything throws, the result is VPN_CONFIG_INVALID.
            if (VpnUtils.prepareConfig(context, currentServer, serverIndex)) {
                context.startService(new Intent(context, OpenVpnService.class));
                connectStartTime = System.currentTimeMillis();
                handler.postDelayed(reconnectCheck, reconnectDelayMs);
                started = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!started) {
            handler.post(new ErrorNotifier(VpnErrorCodes.VPN_CONFIG_INVALID));
        }
        return started;
    }

    private boolean isConnectionStalled() {
        // Example: with a delay of 20000 ms and no connection, an attempt is stalled at 25000 ms
        // after its start but not at 15000 ms.
        if (!isConnected() && connectStartTime > 0) {
            return System.currentTimeMillis() - connectStartTime > reconnectDelayMs;
        }
        return false;
    }

    // Tries the next port of the current server first, then moves on to the next server.
    private boolean tryNextServer() {
        // Returning false lets StatusReceiver report the disconnect instead.
        if (currentServer == null || stopped || !active) {
            return false;
        }

        try {
            Intent prepareIntent = VpnService.prepare(context);
            if (prepareIntent != null) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        // Example: for a server with 3 ports, index 0 moves to 1 and port 1 is offered; after port
        // 2 fails, index 3 reaches the size and the code switches server. The first listener whose
        // onCheckConfig returns true wins, and the retry runs after 1000 ms.
        serverIndex++;
        if (serverIndex < currentServer.getPorts().size()) {
            Port nextPort = currentServer.getPorts().get(serverIndex);
            for (VpnListener listener : listeners) {
                if (listener.onCheckConfig(nextPort.port, nextPort.proto)) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        // currentServer keeps the new value, possibly null, whether or not a listener accepts it
        // through onSelectNode.
        serverIndex = 0;
        currentServer = findNextServer();
        if (currentServer != null) {
            for (VpnListener listener : listeners) {
                if (listener.onSelectNode(VpnUtils.toVpnNode(currentServer))) {
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posted after the service start request succeeds, before any status broadcast arrives; each
     * notifier reads currentServer when it runs, not when it was posted.
     */
    private class NodeConnectedNotifier implements Runnable {
        @Override
        public void run() {
            VpnNode node = VpnUtils.toVpnNode(currentServer);
            for (VpnListener listener : listeners) {
                listener.onConnected(node);
            }
        }
    }

    /**
     * Posted on a status 8 broadcast only when the previous recorded status was not already 2.
     */
    private class NodeSwitchedNotifier implements Runnable {
        @Override
        public void run() {
            VpnNode node = VpnUtils.toVpnNode(currentServer);
            for (VpnListener listener : listeners) {
                listener.onNodeSwitched(node);
            }
        }
    }

    private class NodeDisconnectedNotifier implements Runnable {
        @Override
        public void run() {
            VpnNode node = VpnUtils.toVpnNode(currentServer);
            for (VpnListener listener : listeners) {
                listener.onNodeDisconnected(node);
            }
        }
    }

    private class ErrorNotifier implements Runnable {
        /**
         * Listeners receive the code together with its name from VpnErrorCodes.
         */
        private int errorCode;

        public ErrorNotifier(int code) {
            errorCode = code;
        }

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onError(errorCode, VpnErrorCodes.getErrorMessage(errorCode));
            }
        }
    }

    private class ConnectStartNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onConnectStarted();
            }
        }
    }

    private class PrepareVpnTask implements Runnable {
        @Override
        public void run() {
            // Permission is checked again when the task runs; if it was granted in the meantime,
            // nothing is reported.
            Intent prepareIntent = OpenVpnService.prepare(context);
            if (prepareIntent != null) {
                for (VpnListener listener : listeners) {
                    listener.onPermissionRequired(prepareIntent);
                }
            }
        }
    }

    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // Uses whatever currentServer and serverIndex tryNextServer set before scheduling this
            // task.
            startVpnService();
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        /**
         * Tracks 0, 1 or 2 so that repeated broadcasts of the same kind notify listeners only
         * once; connectTime is passed to ConnRecorder.
         */
        private int lastStatus;
        private long connectTime;

        private StatusReceiver() {
            lastStatus = 0;
            connectTime = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and takes the failover branch.
            int status = intent.getIntExtra("status", 0);
            if (OpenVpnService.isDebug()) {
                Log.w("TEST", "Connect status:" + status + ", error:" + intent.getStringExtra("error"));
            }
            if (status == 3) {
                lastStatus = 1;
                connectTime = System.currentTimeMillis();
            } else if (status == 8) {
                OpenVpnService.connectManagement(null, 0, false);
                if (lastStatus != 2) {
                    lastStatus = 2;
                    handler.post(new NodeSwitchedNotifier());
                    new ConnRecorder(context, connectTime, currentServer, serverIndex).start();
                }
                handler.removeCallbacks(reconnectCheck);
                active = false;
            } else if (status == 0) {
                // The current server name and port go to connectManagement only while serverIndex
                // is within the port list.
                if (currentServer != null && serverIndex < currentServer.getPorts().size()) {
                    int port = currentServer.getPorts().get(serverIndex).port;
                    OpenVpnService.connectManagement(currentServer.name, port, true);
                }
                // A scheduled retry resets lastStatus without reporting a disconnect; otherwise
                // the disconnect is reported and the account saved only on a change from another
                // status.
                if (tryNextServer()) {
                    lastStatus = 0;
                    return;
                }
                if (lastStatus != 0) {
                    lastStatus = 0;
                    handler.post(new NodeDisconnectedNotifier());
                    VpnUtils.saveUserAccount(context, VpnState.broadcaster);
                }
            }
        }
    }

    private class TrafficReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (VpnListener listener : listeners) {
                listener.onTraffic(intent.getLongExtra("sent", 0), intent.getLongExtra("recv", 0));
            }
            if (stopped || isConnectionStalled()) {
                OpenVpnService.stopVpn();
            }
        }
    }

    private class ActivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only step 19 is acted on; a missing extra reads as -1 and is ignored.
            int step = intent.getIntExtra("step", -1);
            if (OpenVpnService.isDebug()) {
                Log.w("TEST", "Activate step:" + step);
            }
            if (step == 19) {
                if (hasServers()) {
                    // The node list is rebuilt from the fresh queue before a pending connect
                    // resumes or onConnectStarted is posted.
                    nodes = VpnUtils.toVpnNodes(VpnState.queuedItems);
                    if (OpenVpnService.isDebug()) {
                        for (VpnNode node : nodes) {
                            Log.w("TEST", "Valid server " + node);
                        }
                    }
                    if (connectPending) {
                        tryConnect();
                    } else {
                        handler.post(new ConnectStartNotifier());
                    }
                    return;
                }
                handler.post(new ErrorNotifier(VpnErrorCodes.VPN_SERVER_INVALID));
            }
        }
    }
}
