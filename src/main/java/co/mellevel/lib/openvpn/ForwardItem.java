/*
 * Holds one port-forwarding entry, a local source port plus the remote address and port, printable
 * through toString.
 */
package co.mellevel.lib.openvpn;

public class ForwardItem {
    public int srcPort;
    public String remoteIp;
    public int remotePort;

    @Override
    public String toString() {
        return "ForwardItem [srcPort=" + srcPort + ", remoteIp=" + remoteIp
                + ", remotePort=" + remotePort + "]";
    }
}
