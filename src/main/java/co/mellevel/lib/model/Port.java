/*
 * Shared base for ports: it holds the address, a connection flag and measured stats. updateStats
 * turns the success rate and average speed into a delay score. compareTo orders ports by that
 * score, with unmeasured ports last.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable {
    public String host;
    public String proto;
    public int port;
    public String key;
    public boolean connected;

    public int success;
    public long avgSpeed;
    /**
     * A value of -1 means there is no usable measurement.
     */
    public long delay = -1;

    @Override
    public int compareTo(Object another) {
        return compareDelay((Port) another);
    }

    public void updateStats(int success, long avgSpeed) {
        this.success = success;
        this.avgSpeed = avgSpeed;

        // A zero or negative success or speed marks the port as unmeasured.
        if (success <= 0 || avgSpeed <= 0) {
            this.delay = -1;
        } else {
            // Example: success 80 and avgSpeed 100 over udp give penalty 0.2 and multiplier 1.2,
            // so delay = 1.2 × 120 = 144; over tcp the multiplier is 1.3, so delay = 1.3 × 130 =
            // 169.
            double penaltyRate = (100 - success) / 100.0;       // 0(perfect) -> 1(rubbish)
            double multiplier = 1.0 + 1 * penaltyRate;          // 1.0(perfect) -> 2.0(rubbish)
            if ("tcp".equalsIgnoreCase(proto)) {
                multiplier += 0.1;
            }

            this.delay = (long) (multiplier * (avgSpeed * multiplier));
        }
    }

    public int compareDelay(Port another) {
        if (this.delay == another.delay) return 0;

        // Any negative delay sorts after every measured delay; two equal negatives already
        // returned 0 above.
        if (this.delay < 0) return 1;
        if (another.delay < 0) return -1;

        return this.delay > another.delay ? 1 : -1;
    }

    @Override
    public String toString() {
        return "Port [host=" + host + ", proto=" + proto + ", port=" + port + ", key=" + key + ", isConnect=" + connected + ", success=" + success + ", avgSpeed=" + avgSpeed + ", delay=" + delay + "]";
    }
}
