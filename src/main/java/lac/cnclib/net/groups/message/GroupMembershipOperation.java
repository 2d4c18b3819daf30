/*
 * Serializable record of the groups to join and the groups to leave. Both lists are stored as
 * given, not copied, so later changes by the caller show through.
 */
package lac.cnclib.net.groups.message;

import java.io.Serializable;
import java.util.List;

import lac.cnclib.net.groups.Group;

public class GroupMembershipOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Group> joinedGroup;
    private final List<Group> leftGroup;

    public GroupMembershipOperation(List<Group> joinedGroup, List<Group> leftGroup) {
        this.joinedGroup = joinedGroup;
        this.leftGroup = leftGroup;
    }

    public List<Group> getJoinedGroup() {
        return joinedGroup;
    }

    public List<Group> getLeftGroup() {
        return leftGroup;
    }
}
