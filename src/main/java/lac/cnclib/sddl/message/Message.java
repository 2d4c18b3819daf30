/*
 * Contract for the messages a connection sends: a type, sender and recipient IDs with their
 * gateways, a logical time, tags, and a payload held as bytes or as an object. Because it extends
 * Serializable, a whole message can be serialized.
 */
package lac.cnclib.sddl.message;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public interface Message extends Serializable {
    ClientLibProtocol.MSGType getType();

    void setType(ClientLibProtocol.MSGType type);

    UUID getSenderID();

    void setSenderID(UUID senderID);

    UUID getSenderGatewayID();

    void setSenderGatewayID(UUID senderGatewayID);

    UUID getRecipientID();

    void setRecipientID(UUID recipientID);

    UUID getRecipientGatewayID();

    void setRecipientGatewayID(UUID recipientGatewayID);

    long getGatewayLogicalTime();

    void setGatewayLogicalTime(long gatewayLogicalTime);

    List<String> getTagList();

    void setTagList(List<String> tagList);

    byte[] getContent();

    void setContent(byte[] content);

    Serializable getContentObject();

    void setContentObject(Serializable contentObject);

    /**
     * getPayloadSerialization and setPayloadType read and write the same property.
     */
    ClientLibProtocol.PayloadSerialization getPayloadSerialization();

    void setPayloadType(ClientLibProtocol.PayloadSerialization payloadType);
}
