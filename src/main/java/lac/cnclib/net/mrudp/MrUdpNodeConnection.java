/*
 * Sends Messages over a reliable UDP socket, either as a node that connects out or as the gateway
 * end built around an accepted socket. sendMessage queues each message in sentObjects on the
 * caller's thread and hands a SendObjectTask to the shared executor. That task writes every
 * unwritten entry, in queue order, while holding the socket's lock. Each socket gets an
 * MrUdpPassiveReader built with this connection for the incoming side. startHandover takes the
 * same lock to swap sockets, so a task that waited for the lock moves on to the new socket.
 */
package lac.cnclib.net.mrudp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import lac.cnclib.net.NodeConnection;
import lac.cnclib.net.NodeConnectionListener;
import lac.cnclib.net.extension.ExtendedMessageListener;
import lac.cnclib.sddl.PointsOfAttachment;
import lac.cnclib.sddl.SddlNetworkListener;
import lac.cnclib.sddl.message.ClientLibProtocol;
import lac.cnclib.sddl.message.Message;
import lac.cnclib.sddl.serialization.Serialization;

import net.rudp.ReliableSocket;
import net.rudp.ReliableSocketProfile;

// A node's connection to a gateway, or the gateway's side of it (made by MrUdpNodeConnectionServer)
public class MrUdpNodeConnection implements NodeConnection {
    // Runs the SendObjectTasks; a gateway's connections use the executor of their server
    static volatile ScheduledThreadPoolExecutor taskExecutionThreadPool = new ScheduledThreadPoolExecutor(1);

    volatile ReliableSocket socket;
    UUID uuid;
    final List<NodeConnectionListener> externalListeners = new CopyOnWriteArrayList<>();
    final List<SddlNetworkListener> sddlListeners = new CopyOnWriteArrayList<>();
    final Map<ClientLibProtocol.MSGType, List<ExtendedMessageListener>> advancedListeners =
            new EnumMap<>(ClientLibProtocol.MSGType.class);
    // Messages in the order they were given; a written one carries the sequence number of its last segment and
    // stays until that is acknowledged
    final Queue<SentObject> sentObjects = new ConcurrentLinkedQueue<>();
    volatile PointsOfAttachment pointsOfAttachment;
    private final ReliableSocketProfile profile;
    private SocketAddress gateway;

    {
        // Fills in an empty list for each MSGType, so addExtendedMessageListener always finds one
        // and the map's keys never change after construction; only the copy-on-write lists change
        // later.
        for (ClientLibProtocol.MSGType type : ClientLibProtocol.MSGType.values()) {
            advancedListeners.put(type, new CopyOnWriteArrayList<>());
        }
    }

    public MrUdpNodeConnection() {
        this(UUID.randomUUID());
    }

    public MrUdpNodeConnection(UUID uuid) {
        this.uuid = uuid;
        this.profile = new MrUdpNodeConnectionReliableSocketProfile();
    }

    public MrUdpNodeConnection(ReliableSocket socket, ReliableSocketProfile profile,
                               ScheduledThreadPoolExecutor executor) {
        this.profile = profile;
        this.socket = socket;
        taskExecutionThreadPool = executor;
        socket.addListener(new MrUdpPassiveReader(this, profile));
    }

    public void connect(SocketAddress gateway) throws IOException {
        // If the socket fails to open, the constructor throws before either field changes;
        // startHandover compares its candidates against the stored address.
        socket = new ReliableSocket(gateway, profile);
        this.gateway = gateway;
        socket.addListener(new MrUdpPassiveReader(this, profile));
    }

    public void disconnect() {
        socket.close();
    }

    public void sendMessage(Message message) {
        // Only a missing sender is filled in, and it is set on the caller's message object itself.
        if (message.getSenderID() == null) {
            message.setSenderID(uuid);
        }

        // The task's constructor enqueues the message on the caller's thread, so sentObjects keeps
        // the order of the sendMessage calls.
        taskExecutionThreadPool.execute(new SendObjectTask(message));
    }

    public void addNodeConnectionListener(NodeConnectionListener listener) {
        externalListeners.add(listener);
    }

    public void addSddlNetworkListener(SddlNetworkListener listener) {
        sddlListeners.add(listener);
    }

    public void addExtendedMessageListener(ClientLibProtocol.MSGType type, ExtendedMessageListener listener) {
        advancedListeners.get(type).add(listener);
    }

    // Moves the connection to a gateway of pointsOfAttachment ("host:port"), keeping its UUID and listeners.
    // Messages given meanwhile wait on the current socket's lock and go to the new gateway.
    void startHandover(boolean includeCurrentGateway, boolean closeCurrentGateway) {
        ReliableSocket current = socket;

        synchronized (current) {
            if (closeCurrentGateway) {
                current.close();
            }
            sentObjects.removeIf(sent -> sent.sequenceNumber >= 0);   // their numbers belong to the old socket

            for (String entry : pointsOfAttachment.getGatewayList()) {
                // Splits at the last colon, so localhost:5500 gives host localhost and port 5500.
                int colon = entry.lastIndexOf(':');
                SocketAddress candidate = new InetSocketAddress(entry.substring(0, colon),
                        Integer.parseInt(entry.substring(colon + 1)));

                // Candidates are tried in list order, and the first that connects ends the
                // handover; when includeCurrentGateway is false, the one equal to the current
                // gateway is skipped. If every attempt fails, each error is reported and the
                // socket field keeps the old socket.
                if (includeCurrentGateway || !candidate.equals(gateway)) {
                    try {
                        connect(candidate);
                        return;
                    } catch (IOException e) {
                        reportException(e);
                    }
                }
            }
        }
    }

    private void reportException(Exception e) {
        for (NodeConnectionListener listener : externalListeners) {
            listener.internalException(this, e);
        }
    }

    static class SentObject {
        final Message message;
        /**
         * Stays -1 until the message is written; the executor thread sets it while other threads
         * read it, hence volatile.
         */
        volatile int sequenceNumber = -1;

        SentObject(Message message) {
            this.message = message;
        }
    }

    // Writes, in the order they were given, the messages not yet written: "<name length>|<object length>|<name><object>"
    class SendObjectTask implements Runnable {
        SendObjectTask(Message message) {
            sentObjects.add(new SentObject(message));
        }

        @Override
        public void run() {
            ReliableSocket current;

            // If a handover replaced the socket while this task waited for the lock, nothing is
            // written and the loop retries on the new socket. Each task writes all unwritten
            // entries, so a task may find its own message already written by an earlier one.
            do {
                current = socket;
                synchronized (current) {
                    if (current == socket) {   // else a handover replaced it meanwhile
                        for (SentObject pending : sentObjects) {
                            if (pending.sequenceNumber < 0) {
                                write(current, pending);
                            }
                        }
                    }
                }
            } while (current != socket);
        }

        private void write(ReliableSocket current, SentObject pending) {
            try {
                byte[] object = Serialization.toProtocolMessage(pending.message);
                byte[] className = pending.message.getClass().getName().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream frame = new ByteArrayOutputStream();

                // The lengths are UTF-8 byte counts: ApplicationMessage's 42-byte class name with
                // a 300-byte object gives the header 42|300|, followed by 342 bytes. The whole
                // frame goes out in one write, so the number read next belongs to its last
                // segment.
                frame.write((className.length + "|" + object.length + "|").getBytes(StandardCharsets.UTF_8));
                frame.write(className);
                frame.write(object);
                current.getOutputStream().write(frame.toByteArray());
                pending.sequenceNumber = current.lastSequenceNumber();
            } catch (IOException | UncheckedIOException e) {
                // Dropping the failed entry keeps later runs from retrying it; the error goes to
                // this connection's NodeConnectionListeners.
                sentObjects.remove(pending);
                reportException(e);
            }
        }
    }
}
