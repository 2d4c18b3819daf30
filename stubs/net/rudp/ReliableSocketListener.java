/*
 * Stand-in for the reliable-UDP library (package net.rudp) that no package registry serves: written from this
 * project's calls. The events of a ReliableSocket, called while the socket is locked.
 */
package net.rudp;

public interface ReliableSocketListener {
    void packetSent();

    void packetRetransmitted();

    // In-order bytes are readable from the socket's input stream: one read() returns them without blocking
    void packetReceivedInOrder();

    void packetReceivedOutOfOrder();

    // The peer has received in order every segment up to ackNumber (see ReliableSocket.lastSequenceNumber())
    void ackReceived(int ackNumber);
}
