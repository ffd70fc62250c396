/*
 * Holds one server's listing data (country, host, ping, port, a valid flag and an extra string)
 * and implements Parcelable so it can be passed in Intents and Bundles. Identity rests on the host
 * alone: equals and hashCode ignore every other field, so two entries for the same host with
 * different ports count as one in sets and maps. compareTo casts its argument to VpnNode and
 * delegates to compareLatency, so sorting a list orders the nodes by ping.
 */
package co.mellevel.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class VpnNode implements Parcelable, Comparable{
    private String country;
    private String host;
    private int ping;
    private int port;
    private boolean valid;
    private String extra;

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public VpnNode() {
    }

    protected VpnNode(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; valid comes back as
        // one byte, where any nonzero value means true.
        country = in.readString();
        host = in.readString();
        ping = in.readInt();
        port = in.readInt();
        valid = in.readByte() != 0;
        extra = in.readString();
    }

    public static final Creator<VpnNode> CREATOR = new Creator<VpnNode>() {
        @Override
        public VpnNode createFromParcel(Parcel in) {
            return new VpnNode(in);
        }

        @Override
        public VpnNode[] newArray(int size) {
            return new VpnNode[size];
        }
    };

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits in ASCII; for example country "US", host "h" and port 443
        // give "(US)h:443".
        return String.format(Locale.US, "(%s)%s:%d", country, host, port);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VpnNode) {
            VpnNode otherNode = (VpnNode) obj;
            // Only the host is compared, so nodes that differ in port, ping or country are still
            // equal.
            return otherNode.host.equals(host);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null host hashes to 0, which matches the host-only rule of equals.
        return host == null ? 0 : host.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(country);
        parcel.writeString(host);
        parcel.writeInt(ping);
        parcel.writeInt(port);
        parcel.writeByte((byte) (valid ? 1 : 0));
        parcel.writeString(extra);
    }

    public int compareLatency(VpnNode other)
    {
        // This compares the other node's ping against this one, which sorts higher pings first:
        // with this.ping 50 and other.ping 120 the result is positive, so this node sorts after
        // the other.
        return (Integer.valueOf(other.getPing())).compareTo(this.ping);
    }

    @Override
    public int compareTo(Object other)
    {
        return compareLatency((VpnNode)other);
    }

}
