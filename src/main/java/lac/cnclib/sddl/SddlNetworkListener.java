/*
 * Callbacks for received pings and pongs and for received gateway lists.
 */
package lac.cnclib.sddl;

import lac.cnclib.net.NodeConnection;

public interface SddlNetworkListener {
    void pingReceived(NodeConnection remoteCon, Ping ping);

    void newPointOfAttachmentListReceived(NodeConnection remoteCon, PointsOfAttachment poaList);
}
