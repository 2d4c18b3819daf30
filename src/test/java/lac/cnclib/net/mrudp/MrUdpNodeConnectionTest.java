/*
 * Runs a real server and real node connections on localhost over a free UDP port. The tests check
 * delivery, ordering, pings, extended listeners, handover, acknowledgement, error reporting and
 * how the server handles its listeners. Two Recorders collect what each side receives in blocking
 * queues. The next method waits on a queue, so each test reads events in the expected order and
 * fails after ten seconds instead of hanging.
 */
package lac.cnclib.net.mrudp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lac.cnclib.net.NodeConnection;
import lac.cnclib.net.NodeConnectionListener;
import lac.cnclib.net.NodeConnectionServerListener;
import lac.cnclib.net.extension.ExtendedMessageListener;
import lac.cnclib.net.groups.Group;
import lac.cnclib.net.groups.message.GroupMembershipOperation;
import lac.cnclib.net.groups.message.GroupcastMessage;
import lac.cnclib.sddl.Ping;
import lac.cnclib.sddl.PointsOfAttachment;
import lac.cnclib.sddl.SddlNetworkListener;
import lac.cnclib.sddl.message.ApplicationMessage;
import lac.cnclib.sddl.message.ClientLibProtocol.MSGType;
import lac.cnclib.sddl.message.Message;

class MrUdpNodeConnectionTest {

    // Records what one side receives
    static class Recorder implements NodeConnectionServerListener, NodeConnectionListener, SddlNetworkListener,
            ExtendedMessageListener {
        final BlockingQueue<NodeConnection> connections = new LinkedBlockingQueue<>();
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<Exception> exceptions = new LinkedBlockingQueue<>();
        final BlockingQueue<Ping> pings = new LinkedBlockingQueue<>();
        final BlockingQueue<PointsOfAttachment> pointsOfAttachment = new LinkedBlockingQueue<>();

        /**
         * Listeners are attached before the connection is published, so once a test has taken it
         * from the queue, nothing that arrives afterwards is missed.
         */
        public void newNodeConnection(NodeConnection remoteCon) {
            remoteCon.addNodeConnectionListener(this);
            ((MrUdpNodeConnection) remoteCon).addSddlNetworkListener(this);
            connections.add(remoteCon);
        }

        public void newMessageReceived(NodeConnection remoteCon, Message message) {
            messages.add(message);
        }

        /**
         * Feeds the same queue as newMessageReceived, so a test tells the two paths apart only by
         * message type and order.
         */
        public void newProtocolMessageReceived(NodeConnection remoteCon, Message message) {
            messages.add(message);
        }

        public void internalException(NodeConnection remoteCon, Exception e) {
            exceptions.add(e);
        }

        public void pingReceived(NodeConnection remoteCon, Ping ping) {
            pings.add(ping);
        }

        public void newPointOfAttachmentListReceived(NodeConnection remoteCon, PointsOfAttachment poaList) {
            pointsOfAttachment.add(poaList);
        }
    }

    /**
     * One Recorder serves the gateway side, and the other serves every node connection made by
     * connect.
     */
    private final Recorder gateway = new Recorder();
    private final Recorder node = new Recorder();
    private MrUdpNodeConnectionServer server;

    /**
     * Binds an ephemeral UDP port only to learn a free number, closes it and starts the server on
     * that number. A second call replaces the server field, so close and restart act on the newest
     * server.
     */
    private int serve(Recorder recorder) throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new MrUdpNodeConnectionServer(port, 4);
        server.addListener(recorder);
        server.start();
        return port;
    }

    private MrUdpNodeConnection connect(int port) throws Exception {
        MrUdpNodeConnection connection = new MrUdpNodeConnection();
        connection.addNodeConnectionListener(node);
        connection.addSddlNetworkListener(node);
        connection.connect(new InetSocketAddress("localhost", port));
        return connection;
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item, "nothing arrived");
        return item;
    }

    private static Message message(MSGType type, Serializable content) {
        ApplicationMessage message = new ApplicationMessage();
        message.setType(type);
        message.setContentObject(content);
        return message;
    }

    @Test
    void textReachesTheGatewayAndItsAnswerComesBack() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        NodeConnection atGateway = next(gateway.connections);

        connection.sendMessage(message(MSGType.APPLICATION, "hello"));
        Message received = next(gateway.messages);
        assertEquals("hello", received.getContentObject());
        // sendMessage filled in the sender, because the test message had none.
        assertEquals(connection.uuid, received.getSenderID());

        // Answers through the gateway-side connection; the answer must reach the node Recorder
        // that connect attached.
        atGateway.sendMessage(message(MSGType.APPLICATION, "hello, node"));
        assertEquals("hello, node", next(node.messages).getContentObject());
    }

    @Test
    void messagesArriveInTheOrderSent() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        next(gateway.connections);
        String large = "x".repeat(20_000);   // many segments

        connection.sendMessage(message(MSGType.APPLICATION, large));
        connection.sendMessage(message(MSGType.APPLICATION, "second"));

        // The short second message must not overtake the long first one.
        assertEquals(large, next(gateway.messages).getContentObject());
        assertEquals("second", next(gateway.messages).getContentObject());
    }

    @Test
    void pingIsAnsweredWithAPongSeenOnBothSides() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        next(gateway.connections);

        connection.sendMessage(message(MSGType.PING, new Ping((byte) 5)));

        // The gateway Recorder answers nothing, so the pong seen at the node comes from the
        // connection's own PING handling, which keeps ID 5 and sets isPong.
        assertEquals(5, next(gateway.pings).getId());
        Ping pong = next(node.pings);
        assertEquals(5, pong.getId());
        assertTrue(pong.isPong());
    }

    @Test
    void groupcastReachesItsExtendedListenerAndAMessageWithNoListenerIsDropped() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        ((MrUdpNodeConnection) next(gateway.connections)).addExtendedMessageListener(MSGType.GROUPCAST, gateway);

        // GROUPMEMBERSHIP has no extended listener here; if it reached the gateway through any
        // listener, the first message taken below would not be the groupcast.
        connection.sendMessage(message(MSGType.GROUPMEMBERSHIP,
                new GroupMembershipOperation(List.of(new Group(1, 10)), List.of())));
        connection.sendMessage(message(MSGType.GROUPCAST, new GroupcastMessage("to the group", List.of(new Group(1, 10)))));
        connection.sendMessage(message(MSGType.APPLICATION, "still connected"));

        // The groupcast arrives through the extended listener registered for GROUPCAST, and the
        // APPLICATION message after it shows that the connection carried on.
        Message groupcast = next(gateway.messages);
        assertEquals(MSGType.GROUPCAST, groupcast.getType());
        assertEquals("to the group", ((GroupcastMessage) groupcast.getContentObject()).getMessage());
        assertEquals("still connected", next(gateway.messages).getContentObject());
    }

    @Test
    void pointsOfAttachmentWithSwitchMoveTheNodeToAnotherGateway() throws Exception {
        // Both servers run at once. The list names the node's current gateway first, so switching
        // must skip it and land on the second.
        int first = serve(gateway);
        Recorder secondGateway = new Recorder();
        int second = serve(secondGateway);
        MrUdpNodeConnection connection = connect(first);
        PointsOfAttachment poa = new PointsOfAttachment();
        poa.setGatewayList(new String[] {"localhost:" + first, "localhost:" + second});
        poa.setMustSwitchGateway(true);

        next(gateway.connections).sendMessage(message(MSGType.POA, poa));

        // The node's listener sees the list first. The message sent after the move reaches the
        // second gateway and still carries the node's UUID.
        assertTrue(next(node.pointsOfAttachment).mustSwitchGateway());
        next(secondGateway.connections);
        connection.sendMessage(message(MSGType.APPLICATION, "moved"));
        Message received = next(secondGateway.messages);
        assertEquals("moved", received.getContentObject());
        assertEquals(connection.uuid, received.getSenderID());
    }

    @Test
    void acknowledgedMessagesLeaveSentObjects() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        next(gateway.connections);

        // Each message is awaited at the gateway before the next is sent. Acknowledgements may
        // still lag, so the queue is polled for up to five seconds in 20 ms steps.
        for (int i = 0; i < 3; i++) {
            connection.sendMessage(message(MSGType.APPLICATION, "message " + i));
            next(gateway.messages);
        }

        long deadline = System.currentTimeMillis() + 5_000;
        while (!connection.sentObjects.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(connection.sentObjects.isEmpty());
    }

    @Test
    void malformedHeaderIsReportedAndTheNextMessageStillArrives() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        next(gateway.connections);

        // Writes straight to the socket, skipping the frame format, so the gateway reads a header
        // whose first length, x, is not a number; the framed message sent after it must still be
        // read.
        connection.socket.getOutputStream().write("x|".getBytes(StandardCharsets.UTF_8));
        next(gateway.exceptions);

        connection.sendMessage(message(MSGType.APPLICATION, "well formed"));
        assertEquals("well formed", next(gateway.messages).getContentObject());
    }

    @Test
    void closedServerHandsOnNoConnectionUntilRestarted() throws Exception {
        int port = serve(gateway);
        server.close();

        // With the server closed, no connection is handed to a listener within a second; after
        // restart, a connection reaches the listener.
        connect(port);
        assertNull(gateway.connections.poll(1, TimeUnit.SECONDS));

        server.restart();
        next(gateway.connections);
    }

    @Test
    void contentThatCannotBeSerializedIsReportedToTheSenderAndIsNotSent() throws Exception {
        MrUdpNodeConnection connection = connect(serve(gateway));
        next(gateway.connections);

        // ArrayList is serializable but its Object element is not, so writing fails. The test
        // expects an UncheckedIOException wrapping a NotSerializableException at the sender's
        // listener, and the next message must still arrive.
        connection.sendMessage(message(MSGType.APPLICATION, new ArrayList<>(List.of(new Object()))));
        assertInstanceOf(NotSerializableException.class,
                assertInstanceOf(UncheckedIOException.class, next(node.exceptions)).getCause());

        connection.sendMessage(message(MSGType.APPLICATION, "after"));
        assertEquals("after", next(gateway.messages).getContentObject());
    }

    @Test
    void serverKeepsAcceptingWhenAListenerRemovesItself() throws Exception {
        int port = serve(gateway);
        // The added listener removes itself while it is being notified; both connections must
        // still reach the gateway Recorder.
        server.addListener(new NodeConnectionServerListener() {
            public void newNodeConnection(NodeConnection remoteCon) {
                server.removeListener(this);
            }
        });

        connect(port);
        next(gateway.connections);
        connect(port);
        next(gateway.connections);
    }
}
