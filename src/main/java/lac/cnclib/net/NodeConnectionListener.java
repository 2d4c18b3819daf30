/*
 * Callbacks for the messages a connection receives and the errors it reports.
 */
package lac.cnclib.net;

import lac.cnclib.sddl.message.Message;

public interface NodeConnectionListener {
    void newMessageReceived(NodeConnection remoteCon, Message message);

    void internalException(NodeConnection remoteCon, Exception e);
}
