/*
 * Serializable pair of a payload and the groups it is addressed to; the test puts one in a
 * GROUPCAST message and reads the payload back with getMessage.
 */
package lac.cnclib.net.groups.message;

import java.io.Serializable;
import java.util.List;

import lac.cnclib.net.groups.Group;

public class GroupcastMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Serializable message;
    private final List<Group> groups;

    public GroupcastMessage(Serializable message, List<Group> groups) {
        this.message = message;
        this.groups = groups;
    }

    public Serializable getMessage() {
        return message;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
