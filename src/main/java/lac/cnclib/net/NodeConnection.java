package lac.cnclib.net;

import lac.cnclib.sddl.message.Message;

// What a listener does with the connection it is handed
public interface NodeConnection {
    /**
     * On MrUdpNodeConnection this returns before the message is written.
     */
    void sendMessage(Message message);

    void addNodeConnectionListener(NodeConnectionListener listener);
}
