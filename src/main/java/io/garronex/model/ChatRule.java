/*
 * Describes one chat routing rule tied to a channel, page and page chat, with a rule type and the
 * country, domain, keywords or groups it matches on, plus a queue count. It travels between
 * Android components as a Parcel, with the same field order used for writing and reading. equals
 * treats two rules as the same when any one of several keys agree, and hashCode is built around
 * that loose notion of sameness.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatRule implements Parcelable {
    private long id;
    private String fbID;
    private long channelId;
    private long channelPageId;
    private long channelPageChatId;
    /**
     * Selects which match field applies: equals treats type 1 as a country rule and type 2 as a
     * domain rule, going by the other rule's type.
     */
    private int ruleType;
    private String country;
    private String domain;
    private String keywords;
    private String groups;
    private int queCount;

    public ChatRule() {
    }

    /**
     * Reads in the order writeToParcel writes: id, fbID, three more longs, ruleType, four strings,
     * then queCount; keep both methods in step when adding a field.
     */
    protected ChatRule(Parcel in) {
        id = in.readLong();
        fbID = in.readString();
        channelId = in.readLong();
        channelPageId = in.readLong();
        channelPageChatId = in.readLong();
        ruleType = in.readInt();
        country = in.readString();
        domain = in.readString();
        keywords = in.readString();
        groups = in.readString();
        queCount = in.readInt();
    }

    public static final Creator<ChatRule> CREATOR = new Creator<ChatRule>() {
        @Override
        public ChatRule createFromParcel(Parcel in) {
            return new ChatRule(in);
        }

        @Override
        public ChatRule[] newArray(int size) {
            return new ChatRule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeLong(id);
        parcel.writeString(fbID);
        parcel.writeLong(channelId);
        parcel.writeLong(channelPageId);
        parcel.writeLong(channelPageChatId);
        parcel.writeInt(ruleType);
        parcel.writeString(country);
        parcel.writeString(domain);
        parcel.writeString(keywords);
        parcel.writeString(groups);
        parcel.writeInt(queCount);

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelPageId() {
        return channelPageId;
    }

    public void setChannelPageId(long channelPageId) {
        this.channelPageId = channelPageId;
    }

    public long getChannelPageChatId() {
        return channelPageChatId;
    }

    public void setChannelPageChatId(long channelPageChatId) {
        this.channelPageChatId = channelPageChatId;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public int getQueCount() {
        return queCount;
    }

    public void setQueCount(int queCount) {
        this.queCount = queCount;
    }

    @Override
    public int hashCode() {
        // equals matches on any one of FbID, id, country or domain, so all rules share one bucket.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Returns true at the first key that matches; for example, rules with id 5 on both sides
        // are equal even if their fbIDs and countries differ.
        if (o instanceof ChatRule){
            ChatRule chatRule = (ChatRule)o;

            if (chatRule.getFbID() != null && chatRule.getFbID().equals(fbID)){
                return true;
            }
            // Ids of 0 or less are skipped, so two unsaved rules that both have id 0 are not
            // matched by id.
            if (chatRule.getId() > 0 && chatRule.getId() == id){
                return true;
            }
            if (chatRule.getFbID() != null && chatRule.getFbID().equals(fbID)){
                return true;
            }
            // Country counts only when the other rule has ruleType 1; if both hold the same
            // country and the other rule is type 1, they are equal even with different ids.
            if (chatRule.getCountry() != null && chatRule.getCountry().equals(country) && chatRule.getRuleType() == 1){
                return true;
            }
            // The same pattern applies to domain with ruleType 2: a matching domain on a type-2
            // rule makes the two equal.
            if (chatRule.getDomain() != null && chatRule.getDomain().equals(domain) && chatRule.getRuleType() == 2){
                return true;
            }

        }
        return false;
    }
}
