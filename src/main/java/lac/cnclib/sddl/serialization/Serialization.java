/*
 * Converts library messages to and from a protocol buffer envelope for sending over the network.
 * toProtocolMessage copies the header fields (IDs, logical time, tags) into a ClientLibMessage and
 * passes the content object to payloadSerialization, which picks an encoder by message type and
 * records the chosen payload format back on the message. fromProtocolMessage parses the envelope,
 * and payloadDeserialization picks the matching decoder by the same type. Groupcast, subscription
 * and publish payloads are nested: an inner body is wrapped in a Groupcast message that lists the
 * target groups. Java built-in serialization handles application content and any type without its
 * own encoder, and the decoders catch parse errors and print their stack traces.
 */
package lac.cnclib.sddl.serialization;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import lac.cnclib.net.groups.Group;
import lac.cnclib.net.groups.message.GroupMembershipOperation;
import lac.cnclib.net.groups.message.GroupcastMessage;
import lac.cnclib.net.pubsub.Information;
import lac.cnclib.net.pubsub.InformationData;
import lac.cnclib.net.pubsub.Subscription;
import lac.cnclib.net.pubsub.message.InformationDataMessage;
import lac.cnclib.net.pubsub.message.PublishSubscribeMessage;
import lac.cnclib.net.pubsub.message.SubscriptionMessage;
import lac.cnclib.sddl.Ping;
import lac.cnclib.sddl.PointsOfAttachment;
import lac.cnclib.sddl.message.ApplicationMessage;
import lac.cnclib.sddl.message.ClientLibProtocol;
import lac.cnclib.sddl.message.GroupMembershipMessage;
import lac.cnclib.sddl.message.Message;
import lac.cnclib.sddl.message.PingMessage;
import lac.cnclib.sddl.message.PointsOfAttachmentMessage;
import lac.cnclib.sddl.message.PublishMessage;
import lac.cnclib.sddl.message.SubscribeMessage;

/**
 * Holds only static methods. The two public entry points are static synchronized, so they lock on
 * the class and never run at the same time as each other.
 */
public class Serialization {

	private static final Logger LOGGER = Logger.getLogger(Serialization.class.getCanonicalName());

	/**
	 * Construct a protocol buffer bytestream given a java object that implements Message interface. 
	 * The protocol buffer message construct follows the standard {@link ClientLibProtocol.ClientLibMessage}.
	 * 
	 * 
	 * @param message the object to be converted to bytestream
	 * @return a ProtocolBuffer byte[] 
	 * @throws UncheckedIOException if the content object cannot be serialized
	 */
	public static synchronized byte[] toProtocolMessage(Message message) {
		//MsgType byte specifies what kind of information is inside the message
		ClientLibProtocol.ClientLibMessage.Builder builder = ClientLibProtocol.ClientLibMessage.newBuilder();
		// The type is written first and read back by fromProtocolMessage to choose the decoder.
		// payloadSerialization later sets the same type on the message again.
		builder.setMsgType(message.getType());

		// Each ID is optional. A null ID is left out of the envelope, and the receiver calls the
		// matching setter only when the field is present.
		if (message.getSenderID() != null) {
			builder.setSenderID(uuidBuilder(message.getSenderID()));
		}

		if (message.getSenderGatewayID() != null) {
			builder.setSenderGatewayUUID(uuidBuilder(message.getSenderGatewayID()));
		}

		if (message.getRecipientID() != null) {
			builder.setRecipientID(uuidBuilder(message.getRecipientID()));
		}

		if (message.getRecipientGatewayID() != null) {
			builder.setRecipientGatewayUUID(uuidBuilder(message.getRecipientGatewayID()));
		}
			
		// -100 is treated as no value. It is not written, so hasGatewayLogicalTime is false on the
		// receiving side and the decoded message keeps its own default.
		if (message.getGatewayLogicalTime() != -100) {
			builder.setGatewayLogicalTime(message.getGatewayLogicalTime());
		}

		// _default is always the first tag, ahead of the caller's tags. A message with tags [a, b]
		// travels as [_default, a, b], and fromProtocolMessage hands that full list, including
		// _default, to setTagList.
		builder.addTagList("_default");
		if (message.getTagList() != null && message.getTagList().size() != 0) {
			for (String s : message.getTagList()) {
				builder.addTagList(s);
			}
		}
		
		//Placing payload in the content and content type field
		if (((ApplicationMessage) message).hasContentObject()) {
			// A content object takes precedence over raw content bytes. payloadSerialization may
			// change the message's payload type, and the content-type block below reads it
			// afterwards, so this step must stay before that block.
			builder.setContentPayload(ByteString.copyFrom(payloadSerialization(message,message.getContentObject(),message.getType())));
		} else if (message.getContent() != null) {
			builder.setContentPayload(ByteString.copyFrom(message.getContent()));
		} else {
			// With neither a content object nor content bytes, the one-byte marker 'p' is sent.
			// fromJavaByteStream recognizes exactly this array and returns null instead of
			// deserializing it.
			builder.setContentPayload(ByteString.copyFrom(new byte[] {'p'}));
		}
		
		// Example: a GROUPMEMBERSHIP message with a content object gets PROTOCOLBUFFER here,
		// because payloadSerialization set it just before. A raw-bytes message with no payload
		// type falls back to JAVA.
		if (message.getPayloadSerialization() != null) {
			builder.setContentType(message.getPayloadSerialization());
		} else {
			builder.setContentType(ClientLibProtocol.PayloadSerialization.JAVA);
		}

		return builder.build().toByteArray();

	}
	
	/**
	 * Chooses an encoder by operationType and, as a side effect, stamps the message with the
	 * payload format used and with its type. IOExceptions from Java serialization are rethrown
	 * unchecked, so toProtocolMessage needs no throws clause.
	 */
	private static byte[] payloadSerialization(Message message, Serializable content,ClientLibProtocol.MSGType operationType) {
		ByteString payloadBytes = null;
		
		try{
		switch(operationType) {
		case APPLICATION:	
			// Only APPLICATION honours the caller's payload choice. When none was set it becomes
			// JAVA before the inner switch, because switching on a null enum throws a
			// NullPointerException.
			if (message.getPayloadSerialization()==null){
				message.setPayloadType(ClientLibProtocol.PayloadSerialization.JAVA);
			}
			switch(message.getPayloadSerialization()) {
			case JAVA:
				payloadBytes = ByteString.copyFrom(toJavaByteStream(content));
				break;
			case JSON:
				// JSON content must already be a String, and its bytes use the platform default
				// charset. The receiver gets these bytes back only through getContent, because
				// APPLICATION payloads are not decoded into an object.
				payloadBytes = ByteString.copyFrom(((String)content).getBytes());
				break;
			default:
				payloadBytes = ByteString.copyFrom(toJavaByteStream(content));
				break;
			}
			message.setType(ClientLibProtocol.MSGType.APPLICATION);
			break;
		case GROUPMEMBERSHIP:
			payloadBytes = ByteString.copyFrom(groupMembershipSerialization(content));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER);
			message.setType(ClientLibProtocol.MSGType.GROUPMEMBERSHIP);
			break;
		case GROUPCAST:
			// The groupcast's inner message is Java-serialized and placed inside the Groupcast
			// wrapper. This matches the JAVA mode that payloadDeserialization uses for GROUPCAST.
			payloadBytes = ByteString.copyFrom(groupcastSerialization(content,toJavaByteStream(((GroupcastMessage)content).getMessage())));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER);
			message.setType(ClientLibProtocol.MSGType.GROUPCAST);
			break;			
		case PING:
			payloadBytes = ByteString.copyFrom(pingSerialization(content));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER);
			message.setType(ClientLibProtocol.MSGType.PING);
			break;
		case POA:
			payloadBytes = ByteString.copyFrom(poaSerialization(content));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER);
			message.setType(ClientLibProtocol.MSGType.POA);
			break;
		case SUBSCRIPTION:
			// Subscriptions and publish events reuse the Groupcast wrapper for the target groups
			// but put a protocol buffer body inside instead of a Java stream. The receiver
			// therefore decodes them in two stages.
			byte[] subscriptionMessage = pubsubSubscriptionSerialization(((GroupcastMessage)content).getMessage());
			payloadBytes = ByteString.copyFrom(groupcastSerialization(content,subscriptionMessage));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER);
			message.setType(ClientLibProtocol.MSGType.SUBSCRIPTION);
			break;	
		case PUBSUBEVENT:
			byte[] pubsubMessage = pubsubPublishSerialization(((GroupcastMessage)content).getMessage());
			payloadBytes = ByteString.copyFrom(groupcastSerialization(content,pubsubMessage));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER);
			message.setType(ClientLibProtocol.MSGType.PUBSUBEVENT);
			break;	
		default:
			// Any other type is Java-serialized and marked JAVA, matching the fallback in
			// payloadDeserialization.
			payloadBytes = ByteString.copyFrom(toJavaByteStream(content));
			message.setPayloadType(ClientLibProtocol.PayloadSerialization.JAVA);
			break;
		}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return payloadBytes.toByteArray();
	}

	/**
	 * 
	 * Constructs a java Message object given a Protocol Buffer bytestream. The content object is decoded
	 * according to the message type.
	 * 
	 * @param byteStream the bytestream containing a protocol buffer message
	 * @return a {@link Message} object containing the information provided in the bytestream
	 */
	public static synchronized Message fromProtocolMessage(byte[] byteStream) {
		// A fresh ApplicationMessage is filled in field by field. If the envelope cannot be
		// parsed, the error is printed and this message is returned with only its constructor
		// defaults.
		Message javaMessage = new ApplicationMessage();
		try {
			ClientLibProtocol.ClientLibMessage clientLibMessage = ClientLibProtocol.ClientLibMessage.parseFrom(byteStream);
			// Each ID is set only when present on the wire, the counterpart of the null checks in
			// toProtocolMessage.
			if(clientLibMessage.hasSenderID()){
				javaMessage.setSenderID(toJavaUUID(clientLibMessage.getSenderID()));
			}

			if(clientLibMessage.hasSenderGatewayUUID()){
				javaMessage.setSenderGatewayID(toJavaUUID(clientLibMessage.getSenderGatewayUUID()));
			}

			if(clientLibMessage.hasRecipientID()){
				javaMessage.setRecipientID(toJavaUUID(clientLibMessage.getRecipientID()));
			}

			if(clientLibMessage.hasRecipientGatewayUUID()){
				javaMessage.setRecipientGatewayID(toJavaUUID(clientLibMessage.getRecipientGatewayUUID()));
			}

			if(clientLibMessage.hasGatewayLogicalTime()){
				javaMessage.setGatewayLogicalTime(clientLibMessage.getGatewayLogicalTime());
			}

			// An empty tag list is not copied, so the message keeps its own default. Messages
			// built by toProtocolMessage always carry at least _default.
			if(clientLibMessage.getTagListCount() != 0){
				javaMessage.setTagList(clientLibMessage.getTagListList());
			}
			if(clientLibMessage.hasContentType()){
				javaMessage.setPayloadType(clientLibMessage.getContentType());
			}
			
	
			javaMessage.setType(clientLibMessage.getMsgType());
			// The raw payload bytes are kept alongside the decoded object. This is how APPLICATION
			// content reaches the caller, since payloadDeserialization returns null for that type.
			javaMessage.setContent(clientLibMessage.getContentPayload().toByteArray());
			javaMessage.setContentObject(payloadDeserialization(clientLibMessage));
			
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}

		return javaMessage;
	}

	/**
	 * Mirror of payloadSerialization, keyed only on the envelope's message type. The content-type
	 * field is not consulted here.
	 */
	private static Serializable payloadDeserialization(ClientLibProtocol.ClientLibMessage clientLibMessage) {
		Serializable payload = null;
		byte[] contentPayload = clientLibMessage.getContentPayload().toByteArray();
		switch(clientLibMessage.getMsgType()){
		case APPLICATION:
			break;
		case GROUPMEMBERSHIP:
			payload = groupMembershipDeserialization(contentPayload); //return GroupMembershipOperation
			break;
		case GROUPCAST:
			// The groupcast wrapper's content is Java-deserialized back into the original inner
			// message.
			payload = groupcastDeserialization(contentPayload, ClientLibProtocol.PayloadSerialization.JAVA); 
			break;
		case PING:
			payload = pingDeserialization(contentPayload); //return Ping  
			break;
		case POA:
			payload = poaDeserialization(contentPayload); //return PointsOfAttachment
			break;
		case SUBSCRIPTION:
			// Stage one unwraps the Groupcast and keeps its content as raw bytes. Stage two parses
			// those bytes as the subscription body and rebuilds a PublishSubscribeMessage.
			payload = pubsubSubscriptionDeserialization(groupcastDeserialization(contentPayload,ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER)); //return PublishSubscribeMessage 
			break;
		case PUBSUBEVENT:
			payload = pubsubPublishDeserialization(groupcastDeserialization(contentPayload,ClientLibProtocol.PayloadSerialization.PROTOCOLBUFFER)); //return PublishSubscribeMessage 
			break;	
		default:
			// Unknown types fall back to Java deserialization, matching the default branch of
			// payloadSerialization.
			payload = fromJavaByteStream(contentPayload);
			break;
		}
		return payload;
	}

	/**
	 * Only the id and the pong flag are encoded.
	 */
	private static byte[] pingSerialization(Serializable message) {
		Ping ping = (Ping) message;
		PingMessage.Ping.Builder msgbuilder = PingMessage.Ping.newBuilder();

		msgbuilder.setId(ping.getId());
		msgbuilder.setPong(ping.isPong());

		return msgbuilder.build().toByteArray();
	}

	private static Ping pingDeserialization(byte[] message) {
		PingMessage.Ping pingMessage = null;
		try {
			pingMessage = PingMessage.Ping.parseFrom(message);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		// The id is narrowed to a byte, so only its low eight bits survive; an id of 300 would
		// come back as 44.
		Ping ping = new Ping((byte)pingMessage.getId());
		ping.setPong(pingMessage.getPong());

		return ping;
	}

	private static byte[] poaSerialization(Serializable message) {
		PointsOfAttachment poa = (PointsOfAttachment) message;
		PointsOfAttachmentMessage.PointsOfAttachment.Builder msgbuilder = PointsOfAttachmentMessage.PointsOfAttachment.newBuilder();

		// Gateway names are copied in order. A null or empty list produces no entries, which
		// decodes to an empty array rather than null.
		msgbuilder.setSwitchGateway(poa.mustSwitchGateway());
		if(poa.getGatewayList() != null && poa.getGatewayList().length != 0){
			for(String gateway : poa.getGatewayList()){
				msgbuilder.addGatewayList(gateway);
			}
		}
		return msgbuilder.build().toByteArray();
	}

	/**
	 * On a parse failure the error is printed and a PointsOfAttachment with only its constructor
	 * defaults is returned.
	 */
	private static PointsOfAttachment poaDeserialization(byte[] message) {
		PointsOfAttachment poa = new PointsOfAttachment();
		try {
			PointsOfAttachmentMessage.PointsOfAttachment poaMessage = PointsOfAttachmentMessage.PointsOfAttachment.parseFrom(message);
			int gwListSize = poaMessage.getGatewayListCount();
			String[] gwList = new String[gwListSize];
			for(int i = 0; i < gwListSize; i++){
				gwList[i] = poaMessage.getGatewayList(i);
			}
			poa.setGatewayList(gwList);
			poa.setMustSwitchGateway(poaMessage.getSwitchGateway());

		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return poa;
	}



	/**
	 * 
	 * Encodes a {@link GroupMembershipOperation} as a protocol buffer GroupMembership message
	 * 
	 * @param message the group membership operation with the joined and left groups
	 * @return the protocol buffer bytestream of the group membership message
	 */	
	private static byte[] groupMembershipSerialization(Serializable message) {
		// Joined and left groups become two repeated Group fields, each group reduced to its ID
		// and type. Null and empty lists both produce no entries.
		GroupMembershipOperation groupMembership = (GroupMembershipOperation)message;
		GroupMembershipMessage.GroupMembership.Builder msgbuilder = GroupMembershipMessage.GroupMembership.newBuilder();
		if(groupMembership.getJoinedGroup() != null && groupMembership.getJoinedGroup().size() != 0){
			for(Group g : groupMembership.getJoinedGroup()){
				ClientLibProtocol.Group.Builder groupBuilder = ClientLibProtocol.Group.newBuilder();
				groupBuilder.setGroupID(g.getGroupID());
				groupBuilder.setGroupType(g.getGroupType());
				msgbuilder.addGroupsJoined(groupBuilder.build());
			}
		}

		if(groupMembership.getLeftGroup() != null && groupMembership.getLeftGroup().size() != 0){
			for(Group g : groupMembership.getLeftGroup()){
				ClientLibProtocol.Group.Builder groupBuilder = ClientLibProtocol.Group.newBuilder();
				groupBuilder.setGroupID(g.getGroupID());
				groupBuilder.setGroupType(g.getGroupType());
				msgbuilder.addGroupsLeft(groupBuilder.build());
			}
		}

		return msgbuilder.build().toByteArray();
	}

	/**
	 * On success both lists are non-null, and an absent field gives an empty list. On a parse
	 * failure this method returns null.
	 */
	private static GroupMembershipOperation groupMembershipDeserialization(byte[] message) {
		GroupMembershipOperation groupMembership = null;
		GroupMembershipMessage.GroupMembership groupMembershipMessage = null;
		try {
			groupMembershipMessage = GroupMembershipMessage.GroupMembership.parseFrom(message);
			List<Group> groupsJoined = new ArrayList<Group>();
			List<Group> groupsLeft  = new ArrayList<Group>();

			for(ClientLibProtocol.Group pbufferGroup : groupMembershipMessage.getGroupsJoinedList()){
				groupsJoined.add(new Group(pbufferGroup.getGroupType(),pbufferGroup.getGroupID()));
			}


			for(ClientLibProtocol.Group pbufferGroup : groupMembershipMessage.getGroupsLeftList()){
				groupsLeft.add(new Group(pbufferGroup.getGroupType(),pbufferGroup.getGroupID()));
			}

			groupMembership = new GroupMembershipOperation(groupsJoined, groupsLeft);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}

		return groupMembership;
	}

	/**
	 * 
	 * Encodes a {@link GroupcastMessage} and its already serialized content as a protocol buffer Groupcast message
	 * 
	 * @param message the groupcast message holding the target groups
	 * @param content the serialized content to be sent to the groups
	 * @return the protocol buffer bytestream of the groupcast message
	 */	
	private static byte[] groupcastSerialization(Serializable message,byte[] content) {
		GroupcastMessage groupcast = (GroupcastMessage)message;
		lac.cnclib.sddl.message.GroupcastMessage.Groupcast.Builder msgbuilder = lac.cnclib.sddl.message.GroupcastMessage.Groupcast.newBuilder();
		// Each target group is copied as its ID and type. The already-encoded content becomes a
		// single entry of the repeated content field.
		if(groupcast.getGroups() != null && groupcast.getGroups().size() != 0){
			for(Group g : groupcast.getGroups()){
				ClientLibProtocol.Group.Builder groupBuilder = ClientLibProtocol.Group.newBuilder();
				groupBuilder.setGroupID(g.getGroupID());
				groupBuilder.setGroupType(g.getGroupType());
				msgbuilder.addGroupsToSend(groupBuilder.build());
			}
		}
		msgbuilder.addContent(ByteString.copyFrom(content));
		return msgbuilder.build().toByteArray();
	}

	/**
	 * payloadType decides what the content becomes: JAVA yields the deserialized object, while
	 * PROTOCOLBUFFER yields the raw byte[] for a second decoding stage. ByteString.copyFrom on the
	 * list joins all content entries; for payloads built by groupcastSerialization that is the one
	 * entry it added. A parse failure is printed, and a GroupcastMessage with a null payload and
	 * no groups is returned.
	 */
	private static GroupcastMessage groupcastDeserialization(byte[] message,ClientLibProtocol.PayloadSerialization payloadType) {
		lac.cnclib.sddl.message.GroupcastMessage.Groupcast groupcastMessage;
		List<Group> groupsToSendJava = new ArrayList<Group>();
		Serializable payload = null;
		try {
			groupcastMessage = lac.cnclib.sddl.message.GroupcastMessage.Groupcast.parseFrom(message);
			if(!groupcastMessage.getGroupsToSendList().isEmpty()){
				for(ClientLibProtocol.Group protocolBufferGroup : groupcastMessage.getGroupsToSendList()){
					groupsToSendJava.add(new Group(protocolBufferGroup.getGroupType(),protocolBufferGroup.getGroupID()));
				}
			}

			switch(payloadType)
			{
			case JAVA:
				payload = fromJavaByteStream(ByteString.copyFrom(groupcastMessage.getContentList()).toByteArray());
				break;
			case PROTOCOLBUFFER:
				payload = ByteString.copyFrom(groupcastMessage.getContentList()).toByteArray(); //return byte[] 
				break;
			default:
				payload = fromJavaByteStream(ByteString.copyFrom(groupcastMessage.getContentList()).toByteArray());
				break;
			}

		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return new GroupcastMessage(payload,groupsToSendJava);
	}


	/************************************************************
	 * Publish/subscribe serialization
	 ***********************************************************/
	private static byte[] pubsubSubscriptionSerialization(Serializable message){

		// The content object is cast to SubscriptionMessage, so a SUBSCRIPTION groupcast must wrap
		// a PublishSubscribeMessage holding one. Only the information class travels, as the topic.
		SubscriptionMessage submessage = (SubscriptionMessage) ((PublishSubscribeMessage)message).getContentObject();

		SubscribeMessage.SubscribeInformation.Builder msgbuilder = SubscribeMessage.SubscribeInformation.newBuilder();

		msgbuilder.setTopic(submessage.getSubscription().getInformation().getInformationClass());

		return msgbuilder.build().toByteArray();
	}

	private static Serializable pubsubSubscriptionDeserialization(Serializable message) {
		GroupcastMessage wrapperMsg = (GroupcastMessage) message; //GroupcastMessage
		PublishSubscribeMessage pubsubMsg = new PublishSubscribeMessage();
		try {
			// The groupcast content here is the raw byte[] produced by the PROTOCOLBUFFER branch
			// of groupcastDeserialization, hence the cast. On a parse failure this method sets no
			// content object on the returned message.
			SubscribeMessage.SubscribeInformation subscriptionInformation = SubscribeMessage.SubscribeInformation.parseFrom((byte[])wrapperMsg.getMessage());

			Subscription sub = new Subscription(new Information(subscriptionInformation.getTopic()));
			SubscriptionMessage sm = new SubscriptionMessage(sub);
			pubsubMsg.setContentObject(sm);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return pubsubMsg;
	}

	private static byte[] pubsubPublishSerialization(Serializable message){

		// The information and property maps are each written only when they have at least one key.
		// The decoder checks hasInformation and hasProperties to match.
		InformationDataMessage infoDataMsg = (InformationDataMessage) ((PublishSubscribeMessage)message).getContentObject();

		PublishMessage.PublishInformation.Builder msgbuilder = PublishMessage.PublishInformation.newBuilder();
		msgbuilder.setInformationClass(infoDataMsg.getInformationData().getInformationClass());

		ClientLibProtocol.Map.Builder protoBufferInfoMap;
		ClientLibProtocol.Map.Builder protoBufferPropMap;
		if (infoDataMsg.getInformationData().getInformationsProvided().length != 0){
			protoBufferInfoMap = ClientLibProtocol.Map.newBuilder();

			// One entry builder is reused across keys. Each build() takes a snapshot, so setting
			// the next key and value does not alter entries already added. Example: keys x and y
			// produce two entries, x then y, in the order getInformationsProvided returns them.
			ClientLibProtocol.MapEntry.Builder entry = ClientLibProtocol.MapEntry.newBuilder();

			for(String key : infoDataMsg.getInformationData().getInformationsProvided())
			{
				entry.setKey(key);
				entry.setValue(infoDataMsg.getInformationData().getInformation(key));
				protoBufferInfoMap.addEntries(entry.build());
			}

			msgbuilder.setInformation(protoBufferInfoMap.build());
		} 

		if (infoDataMsg.getInformationData().getPropertiesProvided().length != 0){
			protoBufferPropMap = ClientLibProtocol.Map.newBuilder();

			ClientLibProtocol.MapEntry.Builder entry = ClientLibProtocol.MapEntry.newBuilder();

			for(String key : infoDataMsg.getInformationData().getPropertiesProvided())
			{
				entry.setKey(key);
				entry.setValue(infoDataMsg.getInformationData().getProperty(key));
				protoBufferPropMap.addEntries(entry.build());
			}
			msgbuilder.setProperties(protoBufferPropMap.build());
		} 

		// The sender ID is encoded as the origin UUID. uuidBuilder dereferences it, so it must be
		// non-null at this point.
		msgbuilder.setOriginUuid(uuidBuilder(((PublishSubscribeMessage) message).getSenderID()));
		return msgbuilder.build().toByteArray();
	}

	private static Serializable pubsubPublishDeserialization(Serializable message) {
		GroupcastMessage wrapperMsg = (GroupcastMessage) message; //GroupcastMessage
		PublishSubscribeMessage pubsubMsg = new PublishSubscribeMessage();
		try {
			PublishMessage.PublishInformation publishInformation = PublishMessage.PublishInformation.parseFrom((byte[])wrapperMsg.getMessage());
			// The information class seeds the InformationData. Entries are then added back in wire
			// order through addInformation and addProperty.
			InformationData informationData = new InformationData(publishInformation.getInformationClass());


			ClientLibProtocol.Map protoBufferInfoMap;
			ClientLibProtocol.Map protoBufferPropMap;

			if(publishInformation.hasInformation()){
				protoBufferInfoMap = publishInformation.getInformation();
				for(ClientLibProtocol.MapEntry entry : protoBufferInfoMap.getEntriesList()){
					informationData.addInformation(entry.getKey(), entry.getValue());
				}
			}

			if(publishInformation.hasProperties()){
				protoBufferPropMap = publishInformation.getProperties();
				for(ClientLibProtocol.MapEntry entry : protoBufferPropMap.getEntriesList()){
					informationData.addProperty(entry.getKey(), entry.getValue());
				}
			}
			pubsubMsg.setContentObject(new InformationDataMessage(informationData));
		} catch (InvalidProtocolBufferException e) {		
			e.printStackTrace();
		}

		return pubsubMsg;
	}

	/**
	 * Encodes a given UUID as a ClientLibProtocol.UUID message 
	 * 
	 * @param uuid the UUID to be encoded in the message
	 * @return the resulting ClientLibProtocol.UUID message containing the UUID
	 */
	private static ClientLibProtocol.UUID uuidBuilder(UUID uuid) {
		// A UUID is sent as its two 64-bit halves. toJavaUUID reassembles them with the most
		// significant half first, as the UUID constructor expects.
		return ClientLibProtocol.UUID.newBuilder().setLeastSignBits(uuid.getLeastSignificantBits()).setMostSignBits(uuid.getMostSignificantBits()).build();
	}

	/**
	 * Translate a UUID protocol buffer message to a final java.util.UUID object 
	 * @param uuid the protocol buffer encoding of the UUID bytes
	 * @return the java.util.UUID object
	 */
	private static UUID toJavaUUID(ClientLibProtocol.UUID uuid) {
		return new UUID(uuid.getMostSignBits(),uuid.getLeastSignBits());
	}

    /**
     * Encodes a given java object as a bytestream.
     * @param object the java object to be encoded as a bytestream.
     * @return the resulting byte array containing the java object.
     * @throws IOException if the object cannot be written
     */
    public static byte[] toJavaByteStream(Serializable object) throws IOException  {
    	// flush pushes the stream's buffered data into the byte array before it is read; without
    	// it, the array could miss trailing bytes.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(baos);
    	oos.writeObject(object);
    	oos.flush();
        return baos.toByteArray();
    }

    /**
     * Reconstructs a java object provided its corresponding bytestream.
     * @param byteStream byte array representing a java object.
     * @return the reconstructed java object.
     */
    public static Serializable fromJavaByteStream(byte[] byteStream) {
    	Serializable reconstructedObject = null;
    	try{
			// The one-byte 'p' array is the no-content marker written by toProtocolMessage, so it
			// decodes to null.
			if (byteStream.length == 1 && byteStream[0] == 'p'){
				return null;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(byteStream);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// Any failure, including a malformed stream or an unknown class, is printed, and null
			// is returned.
			reconstructedObject = (Serializable) ois.readObject();
    	}catch (Exception e) {
				e.printStackTrace();
    	}
        return reconstructedObject;
    }
    

	
}
