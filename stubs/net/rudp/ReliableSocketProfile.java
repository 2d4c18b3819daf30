/*
 * Stand-in for the reliable-UDP library (package net.rudp) that no package registry serves: written from this
 * project's calls. It keeps only the settings that the project and the stand-in read.
 */
package net.rudp;

public class ReliableSocketProfile {
    private final int maxReceiveQueueSize;
    private final int maxSegmentSize;
    private final int retransmissionTimeout;

    /**
     * This stub keeps three of the thirteen settings; the rest are ignored.
     */
    public ReliableSocketProfile(int maxSendQueueSize, int maxReceiveQueueSize, int maxSegmentSize,
                                 int maxOutstandingSegments, int maxRetransmit, int maxCumulativeACKs,
                                 int maxOutOfSequence, int maxAutoRetransmit, int nullSegmentTimeout,
                                 int retransmissionTimeout, int cumulativeACKTimeout, int udpSleepTimeMillis,
                                 int udpSleepTimeNanos) {
        this.maxReceiveQueueSize = maxReceiveQueueSize;
        this.maxSegmentSize = maxSegmentSize;
        this.retransmissionTimeout = retransmissionTimeout;
    }

    public int maxRecvQueueSize() {
        return maxReceiveQueueSize;
    }

    // Bytes in one segment, its header included
    public int maxSegmentSize() {
        return maxSegmentSize;
    }

    // Milliseconds before an unacknowledged segment is sent again
    public int retransmissionTimeout() {
        return retransmissionTimeout;
    }
}
