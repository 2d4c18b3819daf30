package lac.cnclib.net.extension;

import lac.cnclib.net.NodeConnection;
import lac.cnclib.sddl.message.Message;

// Receives the messages of the protocol extension (MSGType) that it was added for
public interface ExtendedMessageListener {
    /**
     * Called with each message of the type it was added for.
     */
    void newProtocolMessageReceived(NodeConnection remoteCon, Message message);
}
