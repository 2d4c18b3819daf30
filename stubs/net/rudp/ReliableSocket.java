/*
 * Stand-in for the reliable-UDP library (package net.rudp) that no package registry serves: written from this
 * project's calls, for loopback use. Written bytes are cut into numbered segments; the receiver puts in-order
 * segments into the input stream and acknowledges the highest one; unacknowledged segments are sent again after
 * the retransmission timeout. Datagrams are handled, written and retransmitted while the socket is locked, so a
 * writer that holds the lock reads lastSequenceNumber() before the acknowledgement of that segment is reported.
 */
package net.rudp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ReliableSocket {
    static final byte SYN = 0;
    private static final byte SYN_ACK = 1;
    private static final byte DATA = 2;
    private static final byte ACK = 3;
    private static final int HEADER = 5;   // type and sequence number
    private static final byte[] NO_DATA = new byte[0];
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread timer = new Thread(task, "rudp-retransmission");
        timer.setDaemon(true);
        return timer;
    });

    private final DatagramSocket udp;
    private final SocketAddress peer;
    private final int segmentSize;
    private final boolean ownsUdp;
    private final List<ReliableSocketListener> listeners = new CopyOnWriteArrayList<>();
    private final TreeMap<Integer, byte[]> unacknowledged = new TreeMap<>();
    private final Map<Integer, byte[]> receivedAhead = new HashMap<>();
    private final Input input = new Input();
    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            send(b, off, len);
        }
    };
    private final CountDownLatch connected = new CountDownLatch(1);
    private final ScheduledFuture<?> retransmission;
    private int lastSent;          // sequence number of the last segment written
    private int sentBeforeTick;    // the last one written before the previous retransmission tick
    private int receivedInOrder;   // the highest sequence number received in order
    private volatile boolean closed;

    ReliableSocket(DatagramSocket udp, SocketAddress peer, int segmentSize, int retransmissionTimeout,
                   boolean ownsUdp) {
        this.udp = udp;
        this.peer = peer;
        this.segmentSize = segmentSize;
        this.ownsUdp = ownsUdp;
        retransmission = TIMER.scheduleAtFixedRate(this::retransmit, retransmissionTimeout, retransmissionTimeout,
                TimeUnit.MILLISECONDS);
    }

    // Connects to the ReliableServerSocket at endpoint; fails when it does not answer within five seconds
    public ReliableSocket(SocketAddress endpoint, ReliableSocketProfile profile) throws IOException {
        this(new DatagramSocket(), endpoint, profile.maxSegmentSize(), profile.retransmissionTimeout(), true);
        Thread receiver = new Thread(() -> receive(udp, packet -> this), "rudp-node");
        receiver.setDaemon(true);
        receiver.start();

        byte[] syn = segment(SYN, 0, NO_DATA, 0, 0);

        try {
            for (int tries = 0; tries < 10; tries++) {
                sendSegment(syn);
                if (connected.await(500, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        close();
        throw new SocketTimeoutException("No answer from " + endpoint);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    // Bytes that arrived before the listener was added are handed to it at once
    public synchronized void addListener(ReliableSocketListener listener) {
        listeners.add(listener);
        deliver();
    }

    public synchronized int lastSequenceNumber() {
        return lastSent;
    }

    /**
     * Closing here sends nothing to the peer, whose socket stays open; the library's close sends
     * it a FIN segment.
     */
    public synchronized void close() {
        closed = true;
        retransmission.cancel(false);
        input.close();
        if (ownsUdp) {
            udp.close();
        }
    }

    // Reads the datagrams of udp until it closes and hands each to the socket that route names
    static void receive(DatagramSocket udp, Function<DatagramPacket, ReliableSocket> route) {
        byte[] buffer = new byte[65536];

        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                ReliableSocket socket = route.apply(packet);
                if (socket != null) {
                    socket.handle(ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength()));
                }
            } catch (IOException e) {
                // udp closed, or an answer was lost: the peer sends again
            }
        }
    }

    private synchronized void handle(ByteBuffer datagram) throws IOException {
        if (closed) {
            return;
        }

        byte type = datagram.get();
        int sequenceNumber = datagram.getInt();

        if (type == SYN) {
            sendSegment(segment(SYN_ACK, 0, NO_DATA, 0, 0));
        } else if (type == SYN_ACK) {
            connected.countDown();
        } else if (type == ACK) {
            unacknowledged.headMap(sequenceNumber, true).clear();
            for (ReliableSocketListener listener : listeners) {
                listener.ackReceived(sequenceNumber);
            }
        } else if (type == DATA) {
            if (sequenceNumber > receivedInOrder) {
                byte[] data = new byte[datagram.remaining()];
                datagram.get(data);
                receivedAhead.putIfAbsent(sequenceNumber, data);
            }
            if (sequenceNumber > receivedInOrder + 1) {
                for (ReliableSocketListener listener : listeners) {
                    listener.packetReceivedOutOfOrder();
                }
            }

            byte[] next;
            while ((next = receivedAhead.remove(receivedInOrder + 1)) != null) {
                input.append(next);
                receivedInOrder++;
            }

            sendSegment(segment(ACK, receivedInOrder, NO_DATA, 0, 0));
            deliver();
        }
    }

    // Tells the listeners of readable bytes until none is left or no listener reads them
    private void deliver() {
        int available;

        while ((available = input.available()) > 0 && !listeners.isEmpty()) {
            for (ReliableSocketListener listener : listeners) {
                listener.packetReceivedInOrder();
            }
            if (input.available() == available) {
                return;
            }
        }
    }

    // Writes without waiting for acknowledgements
    private synchronized void send(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new SocketException("Socket is closed");
        }

        while (len > 0) {
            int size = Math.min(len, segmentSize - HEADER);
            byte[] segment = segment(DATA, ++lastSent, b, off, size);

            unacknowledged.put(lastSent, segment);
            sendSegment(segment);
            for (ReliableSocketListener listener : listeners) {
                listener.packetSent();
            }
            off += size;
            len -= size;
        }
    }

    // Sends again the segments that were written before the previous tick and are still not acknowledged
    private synchronized void retransmit() {
        try {
            for (byte[] segment : unacknowledged.headMap(sentBeforeTick, true).values()) {
                sendSegment(segment);
                for (ReliableSocketListener listener : listeners) {
                    listener.packetRetransmitted();
                }
            }
        } catch (IOException e) {
            // tried again at the next tick
        }
        sentBeforeTick = lastSent;
    }

    private void sendSegment(byte[] segment) throws IOException {
        udp.send(new DatagramPacket(segment, segment.length, peer));
    }

    private static byte[] segment(byte type, int sequenceNumber, byte[] b, int off, int len) {
        return ByteBuffer.allocate(HEADER + len).put(type).putInt(sequenceNumber).put(b, off, len).array();
    }

    // In-order bytes waiting to be read
    private static final class Input extends InputStream {
        private byte[] bytes = NO_DATA;
        private int position;
        private boolean closed;

        synchronized void append(byte[] more) {
            byte[] joined = Arrays.copyOfRange(bytes, position, bytes.length + more.length);
            System.arraycopy(more, 0, joined, bytes.length - position, more.length);
            bytes = joined;
            position = 0;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return bytes.length - position;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (len > 0 && available() == 0) {
                if (closed) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            int read = Math.min(len, available());
            System.arraycopy(bytes, position, b, off, read);
            position += read;
            return read;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
