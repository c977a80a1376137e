/*
 * Keeps synchronized running sums of one stream's total and acknowledged counts; update adds
 * non-negative increments and getUnacknowledged reports their difference.
 */
package flowcontrol;

public final class WindowCounter {

    private long total;
    private long acknowledged;
    private final int streamId;

    public WindowCounter(int streamId) {
        this.streamId = streamId;
    }

    public synchronized long getUnacknowledged() {
        return total - acknowledged;
    }

    /**
     * Both arguments are increments, not new values: with total 10 and acknowledged 4, update(5,
     * 3) leaves 15 and 7, so getUnacknowledged then returns 8.
     */
    public synchronized void update(long total, long acknowledged) {
        if (total < 0) {
            throw new IllegalStateException("Check failed.");
        }

        if (acknowledged < 0) {
            throw new IllegalStateException("Check failed.");
        }

        this.total += total;
        this.acknowledged += acknowledged;

        if (this.acknowledged > this.total) {
            throw new IllegalStateException("Check failed.");
        }
    }

    @Override
    public String toString() {
        return "WindowCounter(streamId=" + this.streamId + ", total=" + this.total + ", acknowledged=" + this.acknowledged + ", unacknowledged=" + this.getUnacknowledged() + ")";
    }

    public static void update_default(WindowCounter windowCounter, long total, long acknowledged, int mask, Object obj) {
        // Bit 0x1 zeroes the total increment and bit 0x2 the acknowledged one before delegating to
        // update.
        if ((mask & 0x1) != 0) {
            total = 0L;
        }
        if ((mask & 0x2) != 0) {
            acknowledged = 0L;
        }
        windowCounter.update(total, acknowledged);
    }
}
