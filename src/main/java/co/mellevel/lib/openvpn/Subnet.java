package co.mellevel.lib.openvpn;

import java.util.Locale;

class Subnet {

    private String address;
    private int prefixLength;

    public Subnet(String address, String subnet) {
        String[] addressSplit = address.split("\\.");
        int ip = 0;
        for (String ipToken : addressSplit) {
            ip = ip << 8;
            // Masking with 0xff keeps each octet to eight bits, so an oversized token such as 256
            // wraps to 0.
            ip = ip | (Integer.valueOf(ipToken) & 0xff);
        }

        String[] subnetSplit = subnet.split("\\.");
        int sn = 0;
        for (String snToken : subnetSplit) {
            sn = sn << 8;
            sn = sn | (Integer.valueOf(snToken) & 0xff);
        }

        // count the trailing zero bits of the mask
        prefixLength = 32;
        for (int i = 0; i < 32 && ((sn >> i) & 1) == 0; i++) {
            prefixLength--;
        }

        ip = ip & sn;

        this.address = String.format(Locale.US,
                "%d.%d.%d.%d",
                (ip >> 24) & 0xff,
                (ip >> 16) & 0xff,
                (ip >> 8) & 0xff,
                (ip & 0xff));
    }

    public String getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public String toString() {
        return getAddress() + "/" + getPrefixLength();
    }
}
