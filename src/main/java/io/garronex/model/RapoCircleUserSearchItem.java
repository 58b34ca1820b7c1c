/*
 * Search result that adds a RapoChatUser for a circle member to the fields MemberSearchItem
 * supplies.
 */
package io.garronex.model;

public class RapoCircleUserSearchItem extends MemberSearchItem {

    private RapoChatUser circleUser;

    public RapoChatUser getCircleUser() {
        return circleUser;
    }

    public void setCircleUser(RapoChatUser circleUser) {
        this.circleUser = circleUser;
    }
}
