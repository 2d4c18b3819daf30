/*
 * Plain, mutable Message that holds routing IDs, tags, a gateway logical time and a payload, kept
 * either as an object or as bytes with a serialization kind. Every field starts null except the
 * type, which defaults to APPLICATION, and the logical time.
 */
package lac.cnclib.sddl.message;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lac.cnclib.sddl.serialization.Serialization;

public class ApplicationMessage implements Message {
    private static final long serialVersionUID = 1L;

    private ClientLibProtocol.MSGType type = ClientLibProtocol.MSGType.APPLICATION;
    private UUID senderID;
    private UUID senderGatewayID;
    private UUID recipientID;
    private UUID recipientGatewayID;
    private long gatewayLogicalTime = -100;   // -100: not set
    private List<String> tagList;
    /**
     * Serialized payload bytes; getContentObject reads them only when no object is set.
     */
    private byte[] content;
    private Serializable contentObject;
    private ClientLibProtocol.PayloadSerialization payloadType;

    public ClientLibProtocol.MSGType getType() {
        return type;
    }

    public void setType(ClientLibProtocol.MSGType type) {
        this.type = type;
    }

    public UUID getSenderID() {
        return senderID;
    }

    public void setSenderID(UUID senderID) {
        this.senderID = senderID;
    }

    public UUID getSenderGatewayID() {
        return senderGatewayID;
    }

    public void setSenderGatewayID(UUID senderGatewayID) {
        this.senderGatewayID = senderGatewayID;
    }

    public UUID getRecipientID() {
        return recipientID;
    }

    public void setRecipientID(UUID recipientID) {
        this.recipientID = recipientID;
    }

    public UUID getRecipientGatewayID() {
        return recipientGatewayID;
    }

    public void setRecipientGatewayID(UUID recipientGatewayID) {
        this.recipientGatewayID = recipientGatewayID;
    }

    public long getGatewayLogicalTime() {
        return gatewayLogicalTime;
    }

    public void setGatewayLogicalTime(long gatewayLogicalTime) {
        this.gatewayLogicalTime = gatewayLogicalTime;
    }

    public List<String> getTagList() {
        return tagList;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    // A received message holds only the bytes of a Java payload: the object is read back from them
    public Serializable getContentObject() {
        // Decodes on every call and never stores the result in the field. Without JAVA payload
        // bytes, it returns the stored object, which is null on a fresh message.
        if (contentObject == null && content != null && payloadType == ClientLibProtocol.PayloadSerialization.JAVA) {
            return Serialization.fromJavaByteStream(content);
        }

        return contentObject;
    }

    public void setContentObject(Serializable contentObject) {
        this.contentObject = contentObject;
    }

    /**
     * Checks only the field, so a received message that holds only JAVA bytes answers false even
     * though getContentObject returns an object.
     */
    public boolean hasContentObject() {
        return contentObject != null;
    }

    public ClientLibProtocol.PayloadSerialization getPayloadSerialization() {
        return payloadType;
    }

    /**
     * Sets the field that getPayloadSerialization reads; the two names differ but refer to the
     * same field.
     */
    public void setPayloadType(ClientLibProtocol.PayloadSerialization payloadType) {
        this.payloadType = payloadType;
    }
}
