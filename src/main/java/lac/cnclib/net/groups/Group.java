/*
 * Immutable, serializable pair of a group type and a group ID, used to name groups in membership
 * operations and groupcasts.
 */
package lac.cnclib.net.groups;

import java.io.Serializable;

public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int groupType;
    private final int groupID;

    public Group(int groupType, int groupID) {
        this.groupType = groupType;
        this.groupID = groupID;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getGroupID() {
        return groupID;
    }
}
