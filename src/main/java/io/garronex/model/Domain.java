/*
 * A Parcelable model for a domain name. It holds the name, its type, status and verification ints,
 * the owning channel's ids and names, the hosting server, a CNAME label and target, a creation
 * time and two flags. It also holds a list of nested Domain objects that parcel recursively
 * through the same CREATOR. Equality, hashing and toString all use the name, so records that
 * differ only in id are treated as the same domain.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Domain implements Parcelable {

    private long id;
    private String fbId;

    private String name;
    private int type;
    private int status;
    private int verifyStatus;

    private long chId;
    private String chKey;
    private String chName;
    private String chUniqueName;

    private String hostingServer;
    private int verifyMethod;

    private String CNAMELabel;
    private String CNAMETarget;

    private long crDate;
    /**
     * Parceled as a single byte, 1 or 0, because the constructor reads it back with readByte.
     */
    private boolean isChannelDomain;

    private int isDefault;
    /**
     * Holds nested Domain objects. Each one parcels its own assignedList, so nesting depth carries
     * straight into the parcel.
     */
    private List<Domain> assignedList = new ArrayList<>();

    public Domain() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added on only one side
     * breaks every later read.
     */
    protected Domain(Parcel in) {
        id = in.readLong();
        fbId = in.readString();
        name = in.readString();
        type = in.readInt();
        status = in.readInt();
        verifyStatus = in.readInt();
        chId = in.readLong();
        chKey = in.readString();
        chName = in.readString();
        chUniqueName = in.readString();
        hostingServer = in.readString();
        verifyMethod = in.readInt();
        CNAMELabel = in.readString();
        CNAMETarget = in.readString();
        crDate = in.readLong();
        // Any non-zero byte reads back as true.
        isChannelDomain = in.readByte() != 0;
        isDefault = in.readInt();
        // Uses this class's own CREATOR to rebuild nested domains, and returns null when a null
        // list was written.
        assignedList = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fbId);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeInt(verifyStatus);
        dest.writeLong(chId);
        dest.writeString(chKey);
        dest.writeString(chName);
        dest.writeString(chUniqueName);
        dest.writeString(hostingServer);
        dest.writeInt(verifyMethod);
        dest.writeString(CNAMELabel);
        dest.writeString(CNAMETarget);
        dest.writeLong(crDate);
        // Writes 1 for true and 0 for false, matching the readByte check in the constructor.
        dest.writeByte((byte) (isChannelDomain ? 1 : 0));
        dest.writeInt(isDefault);
        dest.writeTypedList(assignedList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Domain> CREATOR = new Creator<Domain>() {
        @Override
        public Domain createFromParcel(Parcel in) {
            return new Domain(in);
        }

        @Override
        public Domain[] newArray(int size) {
            return new Domain[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public long getChId() {
        return chId;
    }

    public void setChId(long chId) {
        this.chId = chId;
    }

    public String getChKey() {
        return chKey;
    }

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    public String getChUniqueName() {
        return chUniqueName;
    }

    public void setChUniqueName(String chUniqueName) {
        this.chUniqueName = chUniqueName;
    }

    public String getHostingServer() {
        return hostingServer;
    }

    public void setHostingServer(String hostingServer) {
        this.hostingServer = hostingServer;
    }

    public int getVerifyMethod() {
        return verifyMethod;
    }

    public void setVerifyMethod(int verifyMethod) {
        this.verifyMethod = verifyMethod;
    }

    public String getCNAMELabel() {
        return CNAMELabel;
    }

    public void setCNAMELabel(String CNAMELabel) {
        this.CNAMELabel = CNAMELabel;
    }

    public String getCNAMETarget() {
        return CNAMETarget;
    }

    public void setCNAMETarget(String CNAMETarget) {
        this.CNAMETarget = CNAMETarget;
    }

    public long getCrDate() {
        return crDate;
    }

    public void setCrDate(long crDate) {
        this.crDate = crDate;
    }

    public boolean isChannelDomain() {
        return isChannelDomain;
    }

    public void setChannelDomain(boolean channelDomain) {
        isChannelDomain = channelDomain;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public List<Domain> getAssignedList() {
        return assignedList;
    }

    public void setAssignedList(List<Domain> assignedList) {
        this.assignedList = assignedList;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, which matches equals. It throws NullPointerException when name is
        // null.
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if(obj instanceof Domain) {
            Domain c = (Domain) obj;
            // Compares names with String.equals, which is case-sensitive. Two records named the
            // same with different ids are equal, and a null name on the other object throws
            // NullPointerException.
            return c.getName().equals(this.name);
        } else
            return false;
    }

    @Override
    public String toString() {
        // Returns the name, which is null until it is set.
        return this.name;
    }
}
