package lac.cnclib.net.pubsub.message;

import lac.cnclib.sddl.message.ApplicationMessage;

// A publication or subscription; it travels inside a GroupcastMessage to the groups of a SUBSCRIPTION or PUBSUBEVENT
public class PublishSubscribeMessage extends ApplicationMessage {
    /**
     * Adds nothing. Its type starts as APPLICATION, like any ApplicationMessage.
     */
    private static final long serialVersionUID = 1L;
}
