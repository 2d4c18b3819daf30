/*
 * Reassembles framed messages from the in-order byte stream of a reliable-UDP connection and
 * dispatches them by type. Each packet event reads the available bytes into mainBuffer.
 * processBuffer then parses frames of the form classNameSize|objectSize| followed by the class
 * name bytes and the serialized object bytes, and one object may span many packets. A completed
 * object is deserialized and routed to the application, extended-protocol, ping or handover
 * handler, and each handler notifies listener collections held by the owning connection.
 * ackReceived separately trims the connection's queue of sent objects.
 */
package lac.cnclib.net.mrudp;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import lac.cnclib.net.NodeConnectionListener;
import lac.cnclib.net.extension.ExtendedMessageListener;
import lac.cnclib.sddl.Ping;
import lac.cnclib.sddl.PointsOfAttachment;
import lac.cnclib.sddl.SddlNetworkListener;
import lac.cnclib.sddl.message.Message;
import lac.cnclib.sddl.serialization.Serialization;

import net.rudp.ReliableSocketListener;
import net.rudp.ReliableSocketProfile;

class MrUdpPassiveReader implements ReliableSocketListener {
    private final MrUdpNodeConnection mrUdpNodeConnection;
    /**
     * Its first bufferIndex bytes are the unparsed input, and consumed bytes are removed by
     * shifting the rest to index 0. It is sized maxSegmentSize * maxRecvQueueSize / 2, which is
     * 2048 * 64 / 2 = 65536 with the default profile.
     */
    private byte[] mainBuffer;
    private byte[] objectBuffer;
    private int bufferIndex = 0;
    private int objectBufferIndex = 0;
    /**
     * The two sizes stay -1 until their header fields are parsed. While either one is negative,
     * the parser is still reading headers.
     */
    private int classNameSize = -1;
    private int objectSize = -1;
    private String className = null;
    private int lastAck;
    private static final Logger LOGGER = Logger.getLogger(MrUdpPassiveReader.class.getName());

    MrUdpPassiveReader(MrUdpNodeConnection mrUdpNodeConnection, ReliableSocketProfile profile) {
        this.mrUdpNodeConnection = mrUdpNodeConnection;
        mainBuffer = new byte[profile.maxSegmentSize() * profile.maxRecvQueueSize() / 2];
    }

    /**
     * bufferIndex is left untouched because bytes of the following frame may already be buffered.
     */
    public synchronized void reset() {
        objectSize = -1;
        classNameSize = -1;
        className = null;
        objectBuffer = null;
        objectBufferIndex = -1;
    }

    /**
     * For the input 3|2|Fooab, the first field sets classNameSize to 3 and the second sets
     * objectSize to 2. Then Foo becomes className, and ab fills a 2-byte objectBuffer, which is
     * deserialized. The loop stops when the buffer is empty or when a step needs more bytes.
     */
    private synchronized void processBuffer() {
        do {
            if (classNameSize < 0 || objectSize < 0) { // Parsing header
                int terminatorPos = getCharPos('|');

                if (terminatorPos >= 0) {   // Found valid header
                    int size = parseSize(terminatorPos);

                    // Only the class name length is capped by mainBuffer, because the whole name
                    // must fit there at once. The object length is not capped, since the body is
                    // copied out in pieces.
                    if (size < 0 || (classNameSize < 0 && size > mainBuffer.length)) {
                        discardInput(new IOException("Invalid message header."));
                        break;
                    }

                    if (classNameSize < 0) {
                        classNameSize = size;
                    } else {
                        objectSize = size;
                    }

                    System.arraycopy(mainBuffer, terminatorPos + 1, mainBuffer, 0, bufferIndex - (terminatorPos + 1));
                    bufferIndex -= (terminatorPos + 1);
                } else {    // Header not valid (yet)
                    break;
                }
            } else {    // Parsing className and objectBytes
                int availableBytes = bufferIndex;

                if (className == null) {
                    if (classNameSize > availableBytes) {
                        break;
                    }

                    className = new String(mainBuffer, 0, classNameSize);
                    System.arraycopy(mainBuffer, classNameSize, mainBuffer, 0, bufferIndex - classNameSize);
                    bufferIndex -= classNameSize;
                } else {
                    if (objectBuffer == null) {
                        // The buffer starts no larger than mainBuffer, so a large announced size
                        // is not allocated up front. ensureObjectCapacity grows it as bytes
                        // arrive.
                        objectBuffer = new byte[Math.min(objectSize, mainBuffer.length)];
                        objectBufferIndex = 0;
                    }
                    
                    // Takes only the bytes of this object. Any remainder belongs to the next frame
                    // and stays in mainBuffer.
                    int copiedSize = Math.min(availableBytes, objectSize - objectBufferIndex);
                    ensureObjectCapacity(objectBufferIndex + copiedSize);

                    System.arraycopy(mainBuffer, 0, objectBuffer, objectBufferIndex, copiedSize);
                    objectBufferIndex += copiedSize;
                    System.arraycopy(mainBuffer, copiedSize, mainBuffer, 0, bufferIndex - copiedSize);

                    bufferIndex -= copiedSize;
                    
                    if (objectBufferIndex == objectSize) {   // Object is ready
                        try {
                            Message message = Serialization.fromProtocolMessage(objectBuffer);

                            processObject(message);
                        } catch (IOException e) {
                            for (NodeConnectionListener lis : mrUdpNodeConnection.externalListeners) {
                                lis.internalException(mrUdpNodeConnection, e);
                            }
                        }

                        reset();
                    }
                }
            }
        } while (bufferIndex > 0);
    }

    // Parses a size header; returns -1 if it is not a valid non-negative number
    private int parseSize(int terminatorPos) {
        try {
            // The bytes before the '|' are decoded with the platform charset and trimmed. A
            // negative number is returned as parsed and then rejected by the caller.
            return Integer.parseInt(new String(mainBuffer, 0, terminatorPos).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Grows the object buffer up to the announced object size as data arrives
    private void ensureObjectCapacity(int required) {
        if (required > objectBuffer.length) {
            // Doubles the length but never goes past objectSize. For example, with objectSize
            // 100000, a 65536-byte buffer and 70000 required, the result is min(100000, max(70000,
            // 131072)) = 100000.
            int newLength = (int) Math.min((long) objectSize, Math.max((long) required, 2L * objectBuffer.length));
            objectBuffer = Arrays.copyOf(objectBuffer, newLength);
        }
    }

    // Drops the buffered input after a malformed header and reports it
    private void discardInput(IOException e) {
        // Everything buffered is dropped, because after a bad header there is no frame boundary to
        // resume from.
        bufferIndex = 0;
        reset();
        for (NodeConnectionListener lis : mrUdpNodeConnection.externalListeners) {
            lis.internalException(mrUdpNodeConnection, e);
        }
    }

    private void processObject(Message msg) throws IOException {
        // GROUPMEMBERSHIP and GROUPCAST go to the listeners registered for their type. Any type
        // not listed is handled like APPLICATION.
        switch (msg.getType()) {
            case APPLICATION:
                handleApplication(msg);
                break;
            case GROUPMEMBERSHIP:
                handleExtendedMessage(msg);
                break;
            case GROUPCAST:
                handleExtendedMessage(msg);
                break;
            case PING:
                handlePing(msg);
                break;
            case POA:
                handleHandOver(msg);
                break;
            default:
                handleApplication(msg);
                break;
        }
    }

    // Processes application-protocol-defined messages (APPLICATION)
    private void handleApplication(Message msg) {
        for (NodeConnectionListener lis : mrUdpNodeConnection.externalListeners) {
            lis.newMessageReceived(mrUdpNodeConnection, msg);
        }
    }

    // Processes Ping protocol messages (PING)
    private void handlePing(Message msg) {
        Ping ping = (Ping) msg.getContentObject();

        // A ping that is not yet a pong is answered with a pong
        if (!ping.isPong()) {
            // The received message is reused as the reply. Its Ping is flagged as a pong and sent
            // back on the connection's shared task pool, so this reader thread does not wait for
            // the send.
            ping.setPong(true);
            msg.setContentObject(ping);

            MrUdpNodeConnection.SendObjectTask pongTask = mrUdpNodeConnection.new SendObjectTask(msg);

            MrUdpNodeConnection.taskExecutionThreadPool.execute(pongTask);
        }

        // Listeners are told about both pings and pongs, after any reply has been queued.
        for (SddlNetworkListener lis : mrUdpNodeConnection.sddlListeners) {
            lis.pingReceived(mrUdpNodeConnection, ping);
        }
    }

    // Processes handover protocol messages
    public void handleHandOver(Message msg) {
        PointsOfAttachment poaList = (PointsOfAttachment) msg.getContentObject();

        for (SddlNetworkListener lis : mrUdpNodeConnection.sddlListeners) {
            lis.newPointOfAttachmentListReceived(mrUdpNodeConnection, poaList);
        }

        // The list is stored after the listeners have seen it and before any handover is started.
        mrUdpNodeConnection.pointsOfAttachment = poaList;

        if (poaList.mustSwitchGateway()) {
            mrUdpNodeConnection.startHandover(false, true);
        }
    }

    // Processes all extended protocol messages for which specific MessageListeners were defined
    public void handleExtendedMessage(Message msg) {
        List<ExtendedMessageListener> listenersList = mrUdpNodeConnection.advancedListeners.get(msg.getType());

        for (ExtendedMessageListener listener : listenersList) {
            listener.newProtocolMessageReceived(mrUdpNodeConnection, msg);
        }
    }

    // Search for the position of a character in main buffer
    private int getCharPos(char c) {
        for (int i = 0; i < bufferIndex; i++) {
            // Compares raw bytes with the character, so a match is possible only for characters
            // below 128, such as '|'.
            if (c == mainBuffer[i]) {
                return i;
            }
        }

        return -1;
    }

    // Events from UDP transport
    @Override
    public void packetSent() {
        LOGGER.fine("Packet Sent");
    }

    @Override
    public void packetRetransmitted() {

    }

    // Packet is read from UDP socket transport
    @Override
    public void packetReceivedInOrder() {
        try {
            // Reads into the free tail of mainBuffer, after the bytes still awaiting parsing.
            // Every complete frame is then parsed before the method returns.
            int read = mrUdpNodeConnection.socket.getInputStream().read(mainBuffer, bufferIndex, mainBuffer.length - bufferIndex);

            // End of stream is treated as a failure and reported to the listeners like any other
            // read error.
            if (read < 0) {
                throw new IOException("Reading error.");
            }

            bufferIndex += read;
            processBuffer();
        } catch (IOException e) {
            LOGGER.severe("error reading - " + mrUdpNodeConnection.uuid);
            for (NodeConnectionListener lis : mrUdpNodeConnection.externalListeners) {
                lis.internalException(mrUdpNodeConnection, e);
            }
        }
    }

    @Override
    public void packetReceivedOutOfOrder() {
    }

    // Remove object from sendQueue when the respective ack is received
    // This handles acknowledges with sequenceNumber inferior than lastAck (sequence numbers looped)
    @Override
    public void ackReceived(int ackNumber) {
        // An ack lower than the previous one is taken to mean that the sequence numbers wrapped.
        // For example, with lastAck 250, ack 3 and a queue of 252, 254, 1, 3, 5: 252 and 254 are
        // dropped as entries from before the wrap, 1 and 3 are removed as acknowledged, and the
        // loop stops at 5.
        boolean looped = false;

        if (ackNumber < lastAck) {
            looped = true;
        }

        lastAck = ackNumber;

        MrUdpNodeConnection.SentObject sentObj;

        // An entry with a negative sequence number stops the trimming.
        while (((sentObj = mrUdpNodeConnection.sentObjects.peek()) != null) && (sentObj.sequenceNumber >= 0)) {
            if (looped) {
                if (sentObj.sequenceNumber > ackNumber) {
                    mrUdpNodeConnection.sentObjects.poll();
                    continue;
                }else{
                	// The first entry at or below the ack ends the wrap phase and is then removed
                	// by the normal path below.
                	looped = false;
                }
            }

            if(sentObj.sequenceNumber > ackNumber){
            	break;
            }

            mrUdpNodeConnection.sentObjects.poll();
        }
    }
}
