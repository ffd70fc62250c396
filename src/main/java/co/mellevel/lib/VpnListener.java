/*
 * Callbacks from VpnController; the two boolean methods let listeners approve a port retry or a
 * server switch, and the first listener to return true wins.
 */
package co.mellevel.lib;

import android.content.Intent;

public interface VpnListener {
    boolean onSelectNode(VpnNode vpnNode);
    boolean onCheckConfig(int port, String protocol);
    void onConnected(VpnNode vpnNode);
    void onNodeSwitched(VpnNode vpnNode);
    void onNodeDisconnected(VpnNode vpnNode);
    void onTraffic(long out, long in);
    void onError(int code, String msg);
    void onPermissionRequired(Intent intent);
    void onConnectStarted();
}
