/*
 * Port built from a host, a protocol and a port number, with key left unset.
 */
package co.mellevel.lib.model;

public class HostPort extends Port {

    public HostPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
