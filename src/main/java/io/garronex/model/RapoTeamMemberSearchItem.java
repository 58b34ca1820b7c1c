/*
 * Search result that adds a RapoChannelTeamMember to what MemberSearchItem already holds; callers
 * set and read it.
 */
package io.garronex.model;

public class RapoTeamMemberSearchItem extends MemberSearchItem {

    private RapoChannelTeamMember teamMember;

    public RapoChannelTeamMember getTeamMember() {
        return teamMember;
    }

    public void setTeamMember(RapoChannelTeamMember teamMember) {
        this.teamMember = teamMember;
    }
}
