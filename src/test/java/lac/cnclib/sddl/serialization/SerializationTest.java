/*
 * Checks that Serialization turns each kind of message into its protocol form and back without
 * losing content or header fields. Tests build an ApplicationMessage with a type and a content
 * object, send it through roundTrip, and cast the content read back to the class they expect. In
 * the publish/subscribe tests, a PublishSubscribeMessage is wrapped in a GroupcastMessage before
 * sending. The helpers are static and hold no state, so tests do not depend on one another.
 */
package lac.cnclib.sddl.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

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
import lac.cnclib.sddl.message.ClientLibProtocol.MSGType;
import lac.cnclib.sddl.message.ClientLibProtocol.PayloadSerialization;
import lac.cnclib.sddl.message.Message;

class SerializationTest {

    /**
     * Encodes and decodes in one step with no network in between, so any difference in the result
     * comes from serialization alone.
     */
    private static Message roundTrip(Message message) {
        return Serialization.fromProtocolMessage(Serialization.toProtocolMessage(message));
    }

    /**
     * Sets only the type and content, so every other header field stays at what a new
     * ApplicationMessage holds.
     */
    private static Message message(MSGType type, Serializable content) {
        ApplicationMessage message = new ApplicationMessage();
        message.setType(type);
        message.setContentObject(content);
        return message;
    }

    @Test
    void applicationJavaObjectWithItsHeaderFields() {
        ApplicationMessage sent = new ApplicationMessage();
        // Four different random IDs make a swap between any two header fields, such as sender and
        // recipient, fail the comparison of the combined list below.
        UUID[] ids = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        sent.setSenderID(ids[0]);
        sent.setSenderGatewayID(ids[1]);
        sent.setRecipientID(ids[2]);
        sent.setRecipientGatewayID(ids[3]);
        // 42 differs from the -100 that a new message comes back with, so this value can only pass
        // if it was carried.
        sent.setGatewayLogicalTime(42);
        sent.setTagList(List.of("red", "blue"));
        sent.setContentObject(new ArrayList<>(List.of("a", 1)));   // no payload type set: goes as JAVA

        Message received = roundTrip(sent);

        assertEquals(MSGType.APPLICATION, received.getType());
        assertEquals(PayloadSerialization.JAVA, received.getPayloadSerialization());
        // List equality compares elements, so the decoded list equals List.of even though the sent
        // list was an ArrayList.
        assertEquals(List.of("a", 1), received.getContentObject());
        assertEquals(List.of(ids[0], ids[1], ids[2], ids[3]), List.of(received.getSenderID(),
                received.getSenderGatewayID(), received.getRecipientID(), received.getRecipientGatewayID()));
        assertEquals(42, received.getGatewayLogicalTime());
        // containsAll checks only that both tags arrived, not their order or whether extra tags
        // appear.
        assertTrue(received.getTagList().containsAll(List.of("red", "blue")));
        // sent on as it came
        assertEquals(List.of("a", 1), roundTrip(received).getContentObject());
        // A message whose logical time was never set comes back with -100.
        assertEquals(-100, roundTrip(new ApplicationMessage()).getGatewayLogicalTime());
    }

    @Test
    void applicationJson() {
        ApplicationMessage sent = new ApplicationMessage();
        sent.setPayloadType(PayloadSerialization.JSON);
        // The JSON content is given as a String, but the check below reads the raw bytes with
        // getContent and decodes them as UTF-8.
        sent.setContentObject("{\"a\": 1, \"b\": [2, 3]}");

        Message received = roundTrip(sent);

        assertEquals(PayloadSerialization.JSON, received.getPayloadSerialization());
        assertEquals("{\"a\": 1, \"b\": [2, 3]}", new String(received.getContent(), StandardCharsets.UTF_8));
    }

    @Test
    void ping() {
        // Both the id 7 and the pong flag are checked, so each field must survive on its own.
        Ping ping = new Ping((byte) 7);
        ping.setPong(true);

        Ping received = (Ping) roundTrip(message(MSGType.PING, ping)).getContentObject();

        assertEquals(7, received.getId());
        assertTrue(received.isPong());
    }

    @Test
    void pointsOfAttachment() {
        PointsOfAttachment poa = new PointsOfAttachment();
        // assertArrayEquals compares element by element, so the order of the gateways must be
        // kept.
        poa.setGatewayList(new String[] {"127.0.0.1:5500", "127.0.0.1:5501"});
        poa.setMustSwitchGateway(true);

        PointsOfAttachment received = (PointsOfAttachment) roundTrip(message(MSGType.POA, poa)).getContentObject();

        assertArrayEquals(poa.getGatewayList(), received.getGatewayList());
        assertTrue(received.mustSwitchGateway());
    }

    @Test
    void groupMembership() {
        // Two joined groups and one left group, so the two lists must stay apart.
        GroupMembershipOperation operation = new GroupMembershipOperation(
                List.of(new Group(1, 10), new Group(2, 20)), List.of(new Group(3, 30)));

        GroupMembershipOperation received = (GroupMembershipOperation)
                roundTrip(message(MSGType.GROUPMEMBERSHIP, operation)).getContentObject();

        // Groups are compared as "type/id" strings, so the check does not depend on Group having
        // equals.
        assertEquals(List.of("1/10", "2/20"), names(received.getJoinedGroup()));
        assertEquals(List.of("3/30"), names(received.getLeftGroup()));
    }

    @Test
    void groupcast() {
        // Both groups have type 1 and differ only in ID, so each ID must be carried separately.
        GroupcastMessage groupcast = new GroupcastMessage("to all", List.of(new Group(1, 10), new Group(1, 11)));

        GroupcastMessage received = (GroupcastMessage) roundTrip(message(MSGType.GROUPCAST, groupcast))
                .getContentObject();

        assertEquals(List.of("1/10", "1/11"), names(received.getGroups()));
        assertEquals("to all", received.getMessage());
    }

    @Test
    void subscription() {
        PublishSubscribeMessage subscribe = new PublishSubscribeMessage();
        subscribe.setContentObject(new SubscriptionMessage(new Subscription(new Information("temperature"))));

        // The PublishSubscribeMessage is wrapped in a GroupcastMessage, but the content read back
        // is cast to PublishSubscribeMessage, not to the groupcast wrapper.
        PublishSubscribeMessage received = (PublishSubscribeMessage) roundTrip(message(MSGType.SUBSCRIPTION,
                new GroupcastMessage(subscribe, List.of(new Group(1, 10))))).getContentObject();

        assertEquals("temperature", ((SubscriptionMessage) received.getContentObject()).getSubscription()
                .getInformation().getInformationClass());
    }

    @Test
    void publishEvent() {
        InformationData data = new InformationData("temperature");
        data.addInformation("celsius", "21.5");
        data.addInformation("room", "3");
        data.addProperty("sensor", "s1");
        PublishSubscribeMessage publish = new PublishSubscribeMessage();
        publish.setSenderID(UUID.randomUUID());
        publish.setContentObject(new InformationDataMessage(data));

        PublishSubscribeMessage received = (PublishSubscribeMessage) roundTrip(message(MSGType.PUBSUBEVENT,
                new GroupcastMessage(publish, List.of(new Group(1, 10))))).getContentObject();
        InformationData got = ((InformationDataMessage) received.getContentObject()).getInformationData();

        assertEquals("temperature", got.getInformationClass());
        // The information names are expected in the order they were added: celsius, then room.
        assertArrayEquals(new String[] {"celsius", "room"}, got.getInformationsProvided());
        assertEquals("21.5", got.getInformation("celsius"));
        assertEquals("3", got.getInformation("room"));
        // The property is read back through its own getter, apart from the information values.
        assertEquals("s1", got.getProperty("sensor"));
    }

    /**
     * Builds the group type, then "/", then the group ID, keeping the order of the list.
     */
    private static List<String> names(List<Group> groups) {
        List<String> names = new ArrayList<>();
        for (Group group : groups) {
            names.add(group.getGroupType() + "/" + group.getGroupID());
        }
        return names;
    }
}
