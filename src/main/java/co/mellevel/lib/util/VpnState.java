package co.mellevel.lib.util;

import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.User;
import co.mellevel.lib.openvpn.OpenVpnService;

import java.util.ArrayList;
import java.util.List;

// The library's shared state: the user and the server lists of ServerListFetcher
public class VpnState {
    public static User broadcaster;
    // fetched servers, the candidates left by the filter (to be pinged), the valid ones (best first)
    public static List<ServerNode> pendingItems = new ArrayList<>();
    public static List<ServerNode> selectedItems = new ArrayList<>();
    public static List<ServerNode> queuedItems = new ArrayList<>();
    public static ServerNode currentItem;

    /**
     * A null list counts as empty, the same as a list with no servers.
     */
    public static boolean hasQueuedItems() {
        return queuedItems != null && queuedItems.size() > 0;
    }

    public static boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    // the user's plan has run out: no user, or no traffic or time left
    public static boolean isIdle() {
        // Only exactly zero remaining bytes counts as used up, so a negative count such as -1 does
        // not make the user idle.
        return broadcaster == null || broadcaster.getRemainBytes() == 0 || !broadcaster.isActive();
    }
}
