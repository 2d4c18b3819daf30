/*
 * Supplies a fixed set of reliable-UDP tuning values. The no-argument constructor builds a profile
 * from the RC_ constants plus literal values, and the other constructor passes every setting
 * straight to ReliableSocketProfile.
 */
package lac.cnclib.net.mrudp;

import net.rudp.ReliableSocketProfile;

public class MrUdpNodeConnectionReliableSocketProfile extends ReliableSocketProfile {
    public static final int RC_NULL_SEGMENT_TIMEOUT = 30_000;
    public static final int RC_RETRANSMISSION_TIMEOUT = 3_000;
    public static final int RC_CUMULATIVE_ACK_TIMEOUT = 3_000;
    public static final int RC_MAX_RETRANS = 15;
    public static final int RC_MAX_SEGMENT_SIZE = 2048;
    public static final int RC_MAX_OUT_OF_SEQUENCE = 20;
    public static final int RC_UDP_SLEEP_MILLIS = 0;
    public static final int RC_UDP_SLEEP_NANOS = 0;

    public MrUdpNodeConnectionReliableSocketProfile() {
        // Passes, in parameter order: send and receive queues of 64, 2048-byte segments, 6
        // outstanding segments, 15 retransmissions, 6 cumulative ACKs, 6 out-of-sequence, 6 auto
        // retransmissions, then timeouts of 30000, 3000 and 3000, and zero UDP sleep.
        super(64, 64, RC_MAX_SEGMENT_SIZE,
                6, RC_MAX_RETRANS, 6, 6,
                6, RC_NULL_SEGMENT_TIMEOUT, RC_RETRANSMISSION_TIMEOUT,
                RC_CUMULATIVE_ACK_TIMEOUT, RC_UDP_SLEEP_MILLIS, RC_UDP_SLEEP_NANOS);
    }

    public MrUdpNodeConnectionReliableSocketProfile(int maxSendQueueSize, int maxReceiveQueueSize,
                                          int maxSegmentSize, int maxOutstandingSegments,
                                          int maxRetransmit, int maxCumulativeACKs,
                                          int maxOutOfSequence, int maxAutoRetransmit,
                                          int nullSegmentTimeout, int retransmissionTimeout,
                                          int cumulativeACKTimeout, int udpSleepTimeMillis,
                                          int udpSleepTimeNanos) {
        super(maxSendQueueSize, maxReceiveQueueSize, maxSegmentSize, maxOutstandingSegments, maxRetransmit,
                maxCumulativeACKs, maxOutOfSequence, maxAutoRetransmit, nullSegmentTimeout,
                retransmissionTimeout, cumulativeACKTimeout, udpSleepTimeMillis, udpSleepTimeNanos);
    }
}
