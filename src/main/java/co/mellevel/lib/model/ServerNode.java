/*
 * Server entry holding an address, a value derived from it, a load, a measured delay and a list of
 * ports. Nodes sort by getScore, highest first, which rewards low delay and adds load capped at
 * 500. getLevel maps the same delay to a level from 0 to 4. removeDead drops ports whose delay is
 * not positive, so it is meant to run after the ports' stats are updated.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.util.VpnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Server Node
public class ServerNode implements Serializable, Comparable {
    public static final int[] SIGNS = new int[]{-1, 1};

    public String name = "";
    public int weight = 0;
    public String ip = "";
    public int load = 0;
    public boolean vip;
    public String address = "";
    public int capacity = 1;

    /**
     * A value of -1 means unmeasured; getScore adds no delay bonus unless the delay is between 1
     * and 2000.
     */
    public int delay = -1;

    private List<Port> ports = new ArrayList<>();

    @Override
    public int compareTo(Object another) {
        return compareScore((ServerNode) another);
    }

    @Override
    public String toString() {
        return name + "(" + address + "), vip:" + vip + ", load:" + load + ", delay:" + delay + ", score:" + getScore();
    }


    public ServerNode() {
        super();
    }

    public ServerNode(String address) {
        this();
        setAddress(address);
    }

    public List<Port> getPorts() {
        return ports;
    }

    /**
     * Appends the ports without checking for duplicates.
     */
    public void addPorts(List<Port> portList) {
        ports.addAll(portList);
    }

    // remove dead ports
    public void removeDead() {
        if (ports == null || ports.size() == 0) {
            return;
        }

        Iterator<Port> iterator = ports.iterator();
        while (iterator.hasNext()) {
            Port port = iterator.next();
            // This removes unmeasured ports (delay -1) and also any with delay 0.
            if (port.delay <= 0) {
                iterator.remove();
            }
        }
    }

    public void setAddress(String address) {
        this.address = address;
        // The ip field is refilled from VpnUtils.getCountryName(address) each time the address is
        // set.
        this.ip = VpnUtils.getCountryName(address);
    }

    public int getScore() {
        // Example: delay 300 and load 800 give 2000 − 300 + 500 = 2200; a delay of 2500 gives only
        // the capped load, 500.
        if (delay > 0 && delay <= 2000) {
            return 2000 - delay + Math.min(500, load);
        } else {
            return Math.min(500, load);
        }
    }

    public int getLevel() {
        if (delay < 0) {
            return 0;
        } else if (delay <= 300) {
            return 4;
        } else if (delay <= 500) {
            return 3;
        } else if (delay <= 1000) {
            return 2;
        } else {
            return 1;
        }
    }

    public int compareScore(ServerNode another) {
        int scoreThis = getScore();
        int scoreAnother = another.getScore();

        // A higher score returns -1, so an ascending sort puts the best nodes first.
        return scoreThis > scoreAnother ? -1 : (scoreThis == scoreAnother ? 0 : 1);
    }
}
