/*
 * Runs both ends of one connection in a single process to show how messages flow. The server
 * passes each new gateway-side connection to a callback, which attaches one shared Printer to it.
 * The node attaches its own Printer before it connects, and both Printers count down one shared
 * latch. A second latch holds back the node's sends until the gateway's listeners are attached,
 * and the exit status shows whether every expected receipt arrived in time.
 */
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lac.cnclib.net.NodeConnection;
import lac.cnclib.net.NodeConnectionListener;
import lac.cnclib.net.mrudp.MrUdpNodeConnection;
import lac.cnclib.net.mrudp.MrUdpNodeConnectionServer;
import lac.cnclib.sddl.Ping;
import lac.cnclib.sddl.PointsOfAttachment;
import lac.cnclib.sddl.SddlNetworkListener;
import lac.cnclib.sddl.message.ApplicationMessage;
import lac.cnclib.sddl.message.ClientLibProtocol.MSGType;
import lac.cnclib.sddl.message.Message;

// Starts a gateway on the port of the first argument, connects a node on localhost, sends the text of the second
// argument and a ping, and prints what each side receives. The gateway answers each text.
public class HelloGateway {

    /**
     * The sender ID is left unset, so sendMessage fills in the UUID of the connection that sends
     * it.
     */
    static Message message(MSGType type, Serializable content) {
        ApplicationMessage message = new ApplicationMessage();
        message.setType(type);
        message.setContentObject(content);
        return message;
    }

    // Prints what one side receives; the gateway answers texts
    static class Printer implements NodeConnectionListener, SddlNetworkListener {
        private final String side;
        private final CountDownLatch received;

        Printer(String side, CountDownLatch received) {
            this.side = side;
            this.received = received;
        }

        public void newMessageReceived(NodeConnection remoteCon, Message message) {
            System.out.println(side + " received: " + message.getContentObject());
            // Only the gateway answers, and it answers on the connection the text came in on; for
            // the text hello, the node receives got 'hello'.
            if (side.equals("gateway")) {
                remoteCon.sendMessage(message(MSGType.APPLICATION, "got '" + message.getContentObject() + "'"));
            }
            received.countDown();
        }

        public void internalException(NodeConnection remoteCon, Exception e) {
            System.out.println(side + " error: " + e);
        }

        /**
         * The Printer answers no ping itself, so reaching four counts depends on the node getting
         * a pong back for its ping, which it prints as pong 1.
         */
        public void pingReceived(NodeConnection remoteCon, Ping ping) {
            System.out.println(side + " received: " + (side.equals("gateway") ? "ping " : "pong ") + ping.getId());
            received.countDown();
        }

        public void newPointOfAttachmentListReceived(NodeConnection remoteCon, PointsOfAttachment poaList) {
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5500;
        String text = args.length > 1 ? args[1] : "hello";
        CountDownLatch handedOn = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(4);   // text and ping at the gateway, answer and pong at the node
        Printer gateway = new Printer("gateway", received);

        MrUdpNodeConnectionServer server = new MrUdpNodeConnectionServer(port, 4);
        server.addListener(remoteCon -> {
            remoteCon.addNodeConnectionListener(gateway);
            ((MrUdpNodeConnection) remoteCon).addSddlNetworkListener(gateway);
            handedOn.countDown();
        });
        server.start();

        MrUdpNodeConnection node = new MrUdpNodeConnection();
        Printer nodePrinter = new Printer("node", received);
        // Listeners are attached before connect, so nothing that arrives on the new socket finds
        // the node without one.
        node.addNodeConnectionListener(nodePrinter);
        node.addSddlNetworkListener(nodePrinter);
        node.connect(new InetSocketAddress("localhost", port));
        handedOn.await(5, TimeUnit.SECONDS);   // the gateway sees what arrives once it has the connection

        node.sendMessage(message(MSGType.APPLICATION, text));
        node.sendMessage(message(MSGType.PING, new Ping((byte) 1)));

        boolean done = received.await(10, TimeUnit.SECONDS);
        node.disconnect();
        server.close();
        // Exits explicitly so that lingering executor or socket threads cannot keep the JVM
        // running; status 1 means fewer than four receipts arrived within ten seconds.
        System.exit(done ? 0 : 1);
    }
}
