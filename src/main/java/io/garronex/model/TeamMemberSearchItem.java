/*
 * Search result that adds a TeamMember, held as groupMember, to MemberSearchItem's fields.
 */
package io.garronex.model;

public class TeamMemberSearchItem extends MemberSearchItem {

    private TeamMember groupMember;

    public TeamMember getGroupMember() {
        return groupMember;
    }

    public void setGroupMember(TeamMember groupMember) {
        this.groupMember = groupMember;
    }
}
