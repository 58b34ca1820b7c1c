/*
 * Describes one time-slot restriction: a day range, a start and end hour each with an AT string,
 * and a time zone given as an id, display text and numeric offset, linked to channel, page, team
 * and member ids with a restriction type and team title. It is a Parcelable, flattened by
 * writeToParcel and rebuilt through CREATOR and the Parcel constructor in one fixed field order.
 * Equality, hashing and toString all rest on one key built by concatenating seven fields: dayFrom,
 * startHour, startAT, dayTo, endHour, endAT and timeZone. Ids, time zone text and offset,
 * restriction type and team title do not affect identity.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TeamTimeSlot implements Parcelable {

    private long id;
    private int type;
    private long chId;
    private long pageId;
    private String pageFBID;
    private long teamId;
    private String teamFBID;
    private long memberId;
    private String memberRapoId;
    private String dayFrom;
    private String dayTo;
    private String startHour;
    private String startAT;
    private String endHour;
    private String endAT;
    private String timeZone;
    private String timeZoneText;
    private double timeZoneOffset;
    private int restrictionType;
    private String teamTitle;

    public TeamTimeSlot() {

    }

    /**
     * Reads values in the same order writeToParcel writes them. That order is day-from, day-to and
     * then the start fields, which differs from the order used for the identity key, so each order
     * has to be kept in its own place.
     */
    protected TeamTimeSlot(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        chId = in.readLong();
        pageId = in.readLong();
        pageFBID = in.readString();
        teamId = in.readLong();
        teamFBID = in.readString();
        memberId = in.readLong();
        memberRapoId = in.readString();
        dayFrom = in.readString();
        dayTo = in.readString();
        startHour = in.readString();
        startAT = in.readString();
        endHour = in.readString();
        endAT = in.readString();
        timeZone = in.readString();
        timeZoneText = in.readString();
        // Read as a double at the position where writeToParcel writes it with writeDouble.
        timeZoneOffset = in.readDouble();
        restrictionType = in.readInt();
        teamTitle = in.readString();
    }

    public static final Creator<TeamTimeSlot> CREATOR = new Creator<TeamTimeSlot>() {
        @Override
        public TeamTimeSlot createFromParcel(Parcel in) {
            return new TeamTimeSlot(in);
        }

        @Override
        public TeamTimeSlot[] newArray(int size) {
            return new TeamTimeSlot[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageFBID() {
        return pageFBID;
    }

    public void setPageFBID(String pageFBID) {
        this.pageFBID = pageFBID;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getTeamFBID() {
        return teamFBID;
    }

    public void setTeamFBID(String teamFBID) {
        this.teamFBID = teamFBID;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getMemberRapoId() {
        return memberRapoId;
    }

    public void setMemberRapoId(String memberRapoId) {
        this.memberRapoId = memberRapoId;
    }

    public String getDayFrom() {
        return dayFrom;
    }

    public void setDayFrom(String dayFrom) {
        this.dayFrom = dayFrom;
    }

    public String getDayTo() {
        return dayTo;
    }

    public void setDayTo(String dayTo) {
        this.dayTo = dayTo;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getStartAT() {
        return startAT;
    }

    public void setStartAT(String startAT) {
        this.startAT = startAT;
    }

    public String getEndHour() {
        return endHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    public String getEndAT() {
        return endAT;
    }

    public void setEndAT(String endAT) {
        this.endAT = endAT;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneText() {
        return timeZoneText;
    }

    public void setTimeZoneText(String timeZoneText) {
        this.timeZoneText = timeZoneText;
    }

    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(double timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public int getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(int restrictionType) {
        this.restrictionType = restrictionType;
    }

    public String getTeamTitle() {
        return teamTitle;
    }

    public void setTeamTitle(String teamTitle) {
        this.teamTitle = teamTitle;
    }

    @Override
    public String toString() {
        // Returns the identity key itself. With dayFrom "Mon", startHour "9", startAT "AM", dayTo
        // "Fri", endHour "5", endAT "PM" and timeZone "UTC", the result is "Mon9AMFri5PMUTC".
        return (dayFrom+startHour+startAT+dayTo+endHour+endAT+timeZone).toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same key string that equals compares, so slots that are equal always hash
        // alike.
        return (dayFrom+startHour+startAT+dayTo+endHour+endAT+timeZone).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TeamTimeSlot) {
            TeamTimeSlot timeSlot = (TeamTimeSlot) obj;
            // Builds the other slot's key through its getters in the same field order as
            // selfString; both expressions must list the fields identically or equal slots would
            // no longer match.
            String objectString = timeSlot.getDayFrom()+timeSlot.getStartHour()+timeSlot.getStartAT()+timeSlot.getDayTo()+timeSlot.getEndHour()+timeSlot.getEndAT()+timeSlot.getTimeZone();
            String selfString = dayFrom+startHour+startAT+dayTo+endHour+endAT+timeZone;
            // String concatenation turns a null field into the text "null", so two slots that
            // leave the same fields null still compare equal instead of throwing.
            return objectString.equals(selfString);
        } else {
            return false;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeLong(chId);
        dest.writeLong(pageId);
        dest.writeString(pageFBID);
        dest.writeLong(teamId);
        dest.writeString(teamFBID);
        dest.writeLong(memberId);
        dest.writeString(memberRapoId);
        dest.writeString(dayFrom);
        dest.writeString(dayTo);
        dest.writeString(startHour);
        dest.writeString(startAT);
        dest.writeString(endHour);
        dest.writeString(endAT);
        dest.writeString(timeZone);
        dest.writeString(timeZoneText);
        dest.writeDouble(timeZoneOffset);
        dest.writeInt(restrictionType);
        dest.writeString(teamTitle);
    }
}
