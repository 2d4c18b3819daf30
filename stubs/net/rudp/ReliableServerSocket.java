/*
 * Stand-in for the reliable-UDP library (package net.rudp) that no package registry serves: written from this
 * project's calls. One datagram socket serves every node that connects; accept() hands each one on.
 */
package net.rudp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReliableServerSocket {
    private static final int SEGMENT_SIZE = 1024;
    private static final int RETRANSMISSION_TIMEOUT = 1000;

    private final DatagramSocket udp;
    private final Map<SocketAddress, ReliableSocket> sockets = new HashMap<>();   // read by the receiver only
    private final BlockingQueue<ReliableSocket> connected = new LinkedBlockingQueue<>();

    public ReliableServerSocket(int port) throws IOException {
        udp = new DatagramSocket(port);
        Thread receiver = new Thread(() -> ReliableSocket.receive(udp, this::route), "rudp-server-" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    // Waits for the next node that connects
    public ReliableSocket accept() throws IOException {
        try {
            return connected.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("accept() interrupted");
        }
    }

    // The socket of the node that sent the datagram; a connection request from a new node makes one
    private ReliableSocket route(DatagramPacket packet) {
        SocketAddress node = packet.getSocketAddress();
        ReliableSocket socket = sockets.get(node);

        if (socket == null && packet.getData()[packet.getOffset()] == ReliableSocket.SYN) {
            socket = new ReliableSocket(udp, node, SEGMENT_SIZE, RETRANSMISSION_TIMEOUT, false);
            sockets.put(node, socket);
            connected.add(socket);
        }

        return socket;
    }
}
