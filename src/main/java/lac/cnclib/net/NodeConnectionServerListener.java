/*
 * Callback through which a server hands on each new connection.
 */
package lac.cnclib.net;

public interface NodeConnectionServerListener {
    void newNodeConnection(NodeConnection remoteCon);
}
