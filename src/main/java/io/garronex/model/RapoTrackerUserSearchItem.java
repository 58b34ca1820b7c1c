/*
 * Search result that adds a RapoChatUser for a tracker user to MemberSearchItem's own fields.
 */
package io.garronex.model;

public class RapoTrackerUserSearchItem extends MemberSearchItem {

    private RapoChatUser trackerUser;

    public RapoChatUser getTrackerUser() {
        return trackerUser;
    }

    public void setTrackerUser(RapoChatUser trackerUser) {
        this.trackerUser = trackerUser;
    }
}
