/*
 * Holds one contact's profile, login flags, channel ids, phone numbers and teams, and moves it
 * between Android components as a Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, because a Parcel carries no field names, so a new field has to go in
 * at the same position in both. Static comparators give several sort orders for lists of contacts.
 * equals treats two contacts as the same when any one of mobile number, user id or nonzero local
 * id matches, which is why hashCode is constant.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Contact implements Parcelable {

	private long id;
	private String rapoUserId;
	private String lookupKey;
	private String dispName;
	private String serverName;
	private String email;
	private String mobileNo;
	private String thumbUrl;
	private Bitmap photoThumbnail;
	private String statusMsg;
	private int type;
	private String gcmKey;
	private int isChecked;
	private String channelFBID;
	private String conversationId;
	private int status;
	private int role;
	private int updateStatus;
	private int hasMobileLoggedIn;
	private int hasEmailOrGPLoggedIn;
	private int hasFacebookLoggedIn;
	private int hasEmailChat;
	private String colorCode;
	private String personalChannelFBID;
	private Long logoutTime;
    private int leaveStatus;
    private int clogMemberStatus;
	/**
	 * Both lists start empty, so a newly built contact returns non-null lists. Setters and
	 * unparcelling can still leave them null, because a null list written with writeTypedList is
	 * read back as null.
	 */
	private List<ContactNumber> contactNumberList = new ArrayList<ContactNumber>();
	private boolean isAdmin;
	private List<RapoChannelTeam> memberTeams = new ArrayList<RapoChannelTeam>();
    /**
     * Orders by display name ascending and ignores case, so 'alice' and 'Alice' compare equal.
     * Both contacts need a non-null display name or compareToIgnoreCase throws.
     */
    public static Comparator<Contact>  ContactNameComparator = new Comparator<Contact>() {
		@Override
		public int compare(Contact contact1, Contact contact2) {
			return contact1.getDispName().compareToIgnoreCase(contact2.getDispName());

		};
	};
	/**
	 * Sorts by status in descending order because ci2 is compared to ci1: statuses 1 and 3 put 3
	 * first.
	 */
	public static Comparator<Contact>  ContactStatusComparator = new Comparator<Contact>() {
		@Override
		public int compare(Contact contact1, Contact contact2) {
			Integer ci1 = new Integer(contact1.getStatus());
			Integer ci2 = new Integer(contact2.getStatus());
			return ci2.compareTo(ci1);
		};
	};
	/**
	 * Sorts by type descending, then by display name ascending with case counted. For equal types
	 * 'Bob' comes before 'alice', because uppercase letters order before lowercase.
	 */
	public static Comparator<Contact>  ContactTypeComparator = new Comparator<Contact>() {
		@Override
		public int compare(Contact contact1, Contact contact2) {
			Integer ci1 = new Integer(contact1.getType());
			Integer ci2 = new Integer(contact2.getType());
			int i = ci2.compareTo(ci1);
			if(i != 0) return i;
			return contact1.getDispName().compareTo(contact2.getDispName());
		};
	};

	/**
	 * Sorts by type ascending, the reverse of ContactTypeComparator, and leaves equal types tied
	 * with no name tiebreak.
	 */
	public static Comparator<Contact> SORT_BY_TYPE = new Comparator<Contact>(){
		public int compare(Contact one, Contact another){
			if (one.getType() == another.getType()){
				return 0;
			}
			if(one.getType() > another.getType()) {
				return 1;
			}
			return -1;
		}


	};

	/**
	 * Case-sensitive counterpart of ContactNameComparator; display names must be non-null.
	 */
	public static Comparator<Contact> SORT_BY_NAME = new Comparator<Contact>(){

		public int compare(Contact one, Contact another){
			return one.getDispName().compareTo(another.getDispName());
		}

	};


	public Contact() {
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the wire format, and the Parcel constructor reads back exactly
		// this sequence. A field moved or added here without the same change there misaligns every
		// later read.
		dest.writeLong(this.id);
		dest.writeString(this.rapoUserId);
		dest.writeString(this.lookupKey);
		dest.writeString(this.dispName);
		dest.writeString(this.serverName);
		dest.writeString(this.email);
		dest.writeString(this.mobileNo);
		dest.writeString(this.thumbUrl);
		// writeParcelable records the class name before the bitmap and accepts a null thumbnail,
		// which is read back as null.
		dest.writeParcelable(this.photoThumbnail, flags);
		dest.writeString(this.statusMsg);
		dest.writeInt(this.type);
		dest.writeString(this.gcmKey);
		dest.writeInt(this.isChecked);
		dest.writeString(this.channelFBID);
		dest.writeString(this.conversationId);
		dest.writeInt(this.status);
		dest.writeInt(this.role);
		dest.writeInt(this.updateStatus);
		dest.writeInt(this.hasMobileLoggedIn);
		dest.writeInt(this.hasEmailOrGPLoggedIn);
		dest.writeInt(this.hasFacebookLoggedIn);
		dest.writeInt(this.hasEmailChat);
		dest.writeString(this.colorCode);
		dest.writeString(this.personalChannelFBID);
		// The nullable Long is preceded by a presence byte. A 0 means null with no value
		// following, and a 1 is followed by the long, so the reader knows whether to consume the
		// value.
		if (this.logoutTime == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(this.logoutTime);
		}
        dest.writeInt(this.leaveStatus);
        dest.writeInt(this.clogMemberStatus);
		dest.writeTypedList(this.contactNumberList);
		// isAdmin travels as a single byte, 1 for true and 0 for false.
		dest.writeByte((byte) (this.isAdmin ? 1 : 0));
		dest.writeTypedList(this.memberTeams);
	}


	/**
	 * Rebuilds a contact for CREATOR by reading fields in the order writeToParcel wrote them.
	 */
	@SuppressWarnings("unchecked")
	protected Contact(Parcel in) {
		this.id = in.readLong();
		this.rapoUserId = in.readString();
		this.lookupKey = in.readString();
		this.dispName = in.readString();
		this.serverName = in.readString();
		this.email = in.readString();
		this.mobileNo = in.readString();
		this.thumbUrl = in.readString();
		this.photoThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
		this.statusMsg = in.readString();
		this.type = in.readInt();
		this.gcmKey = in.readString();
		this.isChecked = in.readInt();
		this.channelFBID = in.readString();
		this.conversationId = in.readString();
		this.status = in.readInt();
		this.role = in.readInt();
		this.updateStatus = in.readInt();
		this.hasMobileLoggedIn = in.readInt();
		this.hasEmailOrGPLoggedIn = in.readInt();
		this.hasFacebookLoggedIn = in.readInt();
		this.hasEmailChat = in.readInt();
		this.colorCode = in.readString();
		this.personalChannelFBID = in.readString();
		// Reads the presence byte first; only a nonzero byte is followed by the stored logout
		// time.
		if (in.readByte() == 0) {
			this.logoutTime = null;
		} else {
			this.logoutTime = in.readLong();
		}
        this.leaveStatus = in.readInt();
        this.clogMemberStatus = in.readInt();
		// Each list is rebuilt by its element type's CREATOR, so ContactNumber and RapoChannelTeam
		// must parcel themselves consistently; a list written as null comes back null.
		this.contactNumberList = in.createTypedArrayList(ContactNumber.CREATOR);
		this.isAdmin = in.readByte() != 0;
		this.memberTeams = in.createTypedArrayList(RapoChannelTeam.CREATOR);
	}

	/**
	 * Lets Android recreate contacts and arrays of them from a Parcel; newArray only allocates
	 * empty slots.
	 */
	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	/**
	 * Sets only the user id, which is enough for equals to match this instance against any contact
	 * with the same user id, ignoring case.
	 */
	public Contact(String rapoUserId) {
		this.rapoUserId = rapoUserId;
	}

	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public String getRapoUserId() {
		return rapoUserId;
	}


	public void setRapoUserId(String rapoUserId) {
		this.rapoUserId = rapoUserId;
	}


	public String getLookupKey() {
		return lookupKey;
	}


	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}


	public String getDispName() {
		return dispName;
	}


	public void setDispName(String dispName) {
		this.dispName = dispName;
	}


	public String getServerName() {
		return serverName;
	}


	public void setServerName(String serverName) {
		this.serverName = serverName;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public String getMobileNo() {
		return mobileNo;
	}


	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}


	public String getThumbUrl() {
		return thumbUrl;
	}


	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}


	public Bitmap getPhotoThumbnail() {
		return photoThumbnail;
	}


	public void setPhotoThumbnail(Bitmap photoThumbnail) {
		this.photoThumbnail = photoThumbnail;
	}


	public String getStatusMsg() {
		return statusMsg;
	}


	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public String getGcmKey() {
		return gcmKey;
	}


	public void setGcmKey(String gcmKey) {
		this.gcmKey = gcmKey;
	}


	public int getIsChecked() {
		return isChecked;
	}


	public void setIsChecked(int isChecked) {
		this.isChecked = isChecked;
	}


	public String getChannelFBID() {
		return channelFBID;
	}


	public void setChannelFBID(String channelFBID) {
		this.channelFBID = channelFBID;
	}


	public String getConversationId() {
		return conversationId;
	}


	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public int getRole() {
		return role;
	}


	public void setRole(int role) {
		this.role = role;
	}


	public int getUpdateStatus() {
		return updateStatus;
	}


	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}


	public int getHasMobileLoggedIn() {
		return hasMobileLoggedIn;
	}


	public void setHasMobileLoggedIn(int hasMobileLoggedIn) {
		this.hasMobileLoggedIn = hasMobileLoggedIn;
	}


	public int getHasEmailOrGPLoggedIn() {
		return hasEmailOrGPLoggedIn;
	}


	public void setHasEmailOrGPLoggedIn(int hasEmailOrGPLoggedIn) {
		this.hasEmailOrGPLoggedIn = hasEmailOrGPLoggedIn;
	}


	public int getHasFacebookLoggedIn() {
		return hasFacebookLoggedIn;
	}


	public void setHasFacebookLoggedIn(int hasFacebookLoggedIn) {
		this.hasFacebookLoggedIn = hasFacebookLoggedIn;
	}


	public int getHasEmailChat() {
		return hasEmailChat;
	}


	public void setHasEmailChat(int hasEmailChat) {
		this.hasEmailChat = hasEmailChat;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getPersonalChannelFBID() {
		return personalChannelFBID;
	}

	public void setPersonalChannelFBID(String personalChannelFBID) {
		this.personalChannelFBID = personalChannelFBID;
	}

	public Long getLogoutTime() {
		return logoutTime;
	}

	public void setLogoutTime(Long logoutTime) {
		this.logoutTime = logoutTime;
	}

	public int getLeaveStatus() {
		return leaveStatus;
	}

	public void setLeaveStatus(int leaveStatus) {
		this.leaveStatus = leaveStatus;
	}

	public int getClogMemberStatus() {
		return clogMemberStatus;
	}

	public void setClogMemberStatus(int clogMemberStatus) {
		this.clogMemberStatus = clogMemberStatus;
	}

	public List<ContactNumber> getContactNumberList() {
		return contactNumberList;
	}

	public void setContactNumberList(List<ContactNumber> contactNumberList) {
		this.contactNumberList = contactNumberList;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean admin) {
		isAdmin = admin;
	}

	public List<RapoChannelTeam> getMemberTeams() {
		return memberTeams;
	}

	public void setMemberTeams(List<RapoChannelTeam> memberTeams) {
		this.memberTeams = memberTeams;
	}

	@Override
	public boolean equals(Object obj) {

		if(obj instanceof Contact){
			Contact d = (Contact) obj;
			// a match on mobile number, user id or local id is enough
			if(d.getMobileNo()!=null && mobileNo!=null && !d.getMobileNo().equals("") && d.getMobileNo().equalsIgnoreCase(mobileNo)){
				return true;
			}
			// Unlike the number check, user ids may both be empty strings and still match.
			if(d.getRapoUserId()!= null && rapoUserId!=null && d.getRapoUserId().equalsIgnoreCase(rapoUserId)){
				return true;
			}
			// A zero local id never matches, so two contacts with id 0 and no shared number or
			// user id are unequal. Ids 7 and 7 are equal even if every other field differs.
			if(d.getId() != 0 && d.getId()== id){
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// equals matches on any one of mobile number, user id or local id, so no single field
		// can be hashed consistently; all contacts share one bucket.
		return 0;
	}

	@Override
	public String toString() {
		// Returns the display name, which is null when none has been set.
		return dispName;
	}
}
