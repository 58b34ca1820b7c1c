/*
 * Describes one chat participant, with identity keys, display data and several int and long status
 * values, and lets Android flatten it into a Parcel so it can travel inside RapoChatMessage's
 * participant list. The Parcel constructor and writeToParcel share one field order. Equality and
 * hashing use userKey alone. Four static comparators sort participants by type then name, by name,
 * by status and by isOpen.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RapoChatUser implements Parcelable {
	private long id;
	private String userKey;
	private String chatKey;
	private long chatId;
	private String channelKey;
	private String pageKey;
	private String colorCode;
	private String thumbURL;
	private Bitmap thumbnail;
	private String userName;
	private String userCategory;
	private int userType;
	private int uc;
	private long rt;
	private long lt;
	private int isOpen;
	private int status;
	private int windowStatus;
	private long emailTime;
	private long joiningDate;
	private int leaveStatus;
	private int clogStatus;
	private int isChanged;

	public RapoChatUser() {
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; RapoChatMessage rebuilds each list
	 * entry through this constructor, so a mismatch corrupts messages as well as users.
	 */
	protected RapoChatUser(Parcel in) {
		id = in.readLong();
		userKey = in.readString();
		chatKey = in.readString();
		chatId = in.readLong();
		channelKey = in.readString();
		pageKey = in.readString();
		colorCode = in.readString();
		thumbURL = in.readString();
		// The Bitmap class loader resolves the Parcelable written by writeParcelable; null
		// round-trips as null.
		thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
		userName = in.readString();
		userCategory = in.readString();
		userType = in.readInt();
		uc = in.readInt();
		rt = in.readLong();
		lt = in.readLong();
		isOpen = in.readInt();
		status = in.readInt();
		windowStatus = in.readInt();
		emailTime = in.readLong();
		joiningDate = in.readLong();
		leaveStatus = in.readInt();
		clogStatus = in.readInt();
		isChanged = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Changing this layout changes the bytes of every RapoChatMessage that carries users, since it
	 * writes them through this method.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(userKey);
		dest.writeString(chatKey);
		dest.writeLong(chatId);
		dest.writeString(channelKey);
		dest.writeString(pageKey);
		dest.writeString(colorCode);
		dest.writeString(thumbURL);
		dest.writeParcelable(thumbnail, flags);
		dest.writeString(userName);
		dest.writeString(userCategory);
		dest.writeInt(userType);
		dest.writeInt(uc);
		dest.writeLong(rt);
		dest.writeLong(lt);
		dest.writeInt(isOpen);
		dest.writeInt(status);
		dest.writeInt(windowStatus);
		dest.writeLong(emailTime);
		dest.writeLong(joiningDate);
		dest.writeInt(leaveStatus);
		dest.writeInt(clogStatus);
		dest.writeInt(isChanged);
	}

	public static final Creator<RapoChatUser> CREATOR = new Creator<RapoChatUser>() {
		@Override
		public RapoChatUser createFromParcel(Parcel in) {
			return new RapoChatUser(in);
		}

		@Override
		public RapoChatUser[] newArray(int size) {
			return new RapoChatUser[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getChatKey() {
		return chatKey;
	}

	public void setChatKey(String chatKey) {
		this.chatKey = chatKey;
	}

	public long getChatId() {
		return chatId;
	}

	public void setChatId(long chatId) {
		this.chatId = chatId;
	}

	public String getChannelKey() {
		return channelKey;
	}

	public void setChannelKey(String channelKey) {
		this.channelKey = channelKey;
	}

	public String getPageKey() {
		return pageKey;
	}

	public void setPageKey(String pageKey) {
		this.pageKey = pageKey;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getThumbURL() {
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserCategory() {
		return userCategory;
	}

	public void setUserCategory(String userCategory) {
		this.userCategory = userCategory;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getUc() {
		return uc;
	}

	public void setUc(int uc) {
		this.uc = uc;
	}

	public long getRt() {
		return rt;
	}

	public void setRt(long rt) {
		this.rt = rt;
	}

	public long getLt() {
		return lt;
	}

	public void setLt(long lt) {
		this.lt = lt;
	}

	public int getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getWindowStatus() {
		return windowStatus;
	}

	public void setWindowStatus(int windowStatus) {
		this.windowStatus = windowStatus;
	}

	public long getEmailTime() {
		return emailTime;
	}

	public void setEmailTime(long emailTime) {
		this.emailTime = emailTime;
	}

	public long getJoiningDate() {
		return joiningDate;
	}

	public void setJoiningDate(long joiningDate) {
		this.joiningDate = joiningDate;
	}

	public int getLeaveStatus() {
		return leaveStatus;
	}

	public void setLeaveStatus(int leaveStatus) {
		this.leaveStatus = leaveStatus;
	}

	public int getClogStatus() {
		return clogStatus;
	}

	public void setClogStatus(int clogStatus) {
		this.clogStatus = clogStatus;
	}

	public int getIsChanged() {
		return isChanged;
	}

	public void setIsChanged(int isChanged) {
		this.isChanged = isChanged;
	}

	/**
	 * Uses userKey alone, matching equals; a null userKey throws NullPointerException here.
	 */
	@Override
	public int hashCode() {
		return userKey.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Users with the same userKey are equal whatever their other fields; the other user's
		// userKey must be non-null.
		if (o instanceof RapoChatUser)
			return ((RapoChatUser) o).getUserKey().equals(userKey);
		return false;
	}

	/**
	 * Sorts by userType ascending and then, among equal types, by userName ascending. For types 1
	 * and 2, type 1 comes first; for two users of type 1 named "apple" and "pear", "apple" comes
	 * first.
	 */
	public static Comparator<RapoChatUser> SORT_BY_TYPE_NAME_DESC = new Comparator<RapoChatUser>() {
		@Override
		public int compare(RapoChatUser lhs, RapoChatUser rhs) {
			// Boxing lets Integer.compareTo give the ordering without subtracting the ints.
			Integer I1 = new Integer(lhs.getUserType());
			Integer I2 = new Integer(rhs.getUserType());

			int cmp1 = I1.compareTo(I2);

			if (cmp1 != 0)
				return cmp1;

			String S1 = lhs.getUserName();
			String S2 = rhs.getUserName();
			// String.compareTo is case-sensitive, so "Zoo" sorts before "apple"; a null userName
			// on the left side throws NullPointerException.
			return S1.compareTo(S2);
		}
	};

	/**
	 * Same name ordering as the tie-break above, ignoring userType.
	 */
	public static Comparator<RapoChatUser> SORT_BY_NAME_ASC = new Comparator<RapoChatUser>() {
		@Override
		public int compare(RapoChatUser lhs, RapoChatUser rhs) {
			String S1 = lhs.getUserName();
			String S2 = rhs.getUserName();
			return S1.compareTo(S2);
		}
	};

	/**
	 * Higher status first: compare(1, 2) sees lhs < rhs and returns 1, so status 2 sorts ahead of
	 * 1. Equal status returns 0.
	 */
	public static Comparator<RapoChatUser> SORT_BY_STATUS_DESC = new Comparator<RapoChatUser>() {
		@Override
		public int compare(RapoChatUser lhs, RapoChatUser rhs) {
			if (lhs.getStatus() == rhs.getStatus())
				return 0;
			if (lhs.getStatus() < rhs.getStatus())
				return 1;
			return -1;
		}
	};

	/**
	 * Orders by isOpen with higher values first, the same pattern as SORT_BY_STATUS_DESC:
	 * compare(0, 1) returns 1, so a user with isOpen 1 sorts ahead of 0.
	 */
	public static Comparator<RapoChatUser> SORT_BY_TYPING_STATUS = new Comparator<RapoChatUser>() {

		@Override
		public int compare(RapoChatUser lhs, RapoChatUser rhs) {
			if (lhs.getIsOpen() == rhs.getIsOpen())
				return 0;
			if (lhs.getIsOpen() < rhs.getIsOpen())
				return 1;
			return -1;
		}
	};
}
