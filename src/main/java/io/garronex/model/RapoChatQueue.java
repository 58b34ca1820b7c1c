/*
 * Holds one queue entry linking a user, a page and a channel, plus the last message text and a
 * creation date, and lets Android flatten it into a Parcel. The Parcel constructor and
 * writeToParcel must read and write the fields in the same order. Equality and hashing use key
 * alone, and the two nested comparators sort entries by crDate in either direction.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RapoChatQueue implements Parcelable {
	private String key;
	private long id;
	private String chKey;
	private String channeTitle;
	private String pageKey;
	private String pageTitle;
	private String userId;
	private String userName;
	private String userThumbnailURL;
	/**
	 * A decoded image carried through the Parcel with writeParcelable; null round-trips as null.
	 */
	private Bitmap userThumbnail;
	private String userColor;
	private String action;
	private String conKey;
	private String lastMsg;
	private long crDate;

	public RapoChatQueue() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them, starting with id even though key is
	 * declared first; the two methods must change together or every later field is misread.
	 */
	protected RapoChatQueue(Parcel in) {
		id = in.readLong();
		key = in.readString();
		chKey = in.readString();
		channeTitle = in.readString();
		pageKey = in.readString();
		pageTitle = in.readString();
		userId = in.readString();
		userName = in.readString();
		userThumbnailURL = in.readString();
		userThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
		userColor = in.readString();
		action = in.readString();
		conKey = in.readString();
		lastMsg = in.readString();
		crDate = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(key);
		dest.writeString(chKey);
		dest.writeString(channeTitle);
		dest.writeString(pageKey);
		dest.writeString(pageTitle);
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(userThumbnailURL);
		dest.writeParcelable(userThumbnail, flags);
		dest.writeString(userColor);
		dest.writeString(action);
		dest.writeString(conKey);
		dest.writeString(lastMsg);
		dest.writeLong(crDate);
	}

	/**
	 * Android uses this to unparcel entries; createFromParcel delegates to the Parcel constructor.
	 */
	public static final Creator<RapoChatQueue> CREATOR = new Creator<RapoChatQueue>() {
		@Override
		public RapoChatQueue createFromParcel(Parcel in) {
			return new RapoChatQueue(in);
		}

		@Override
		public RapoChatQueue[] newArray(int size) {
			return new RapoChatQueue[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getChKey() {
		return chKey;
	}

	public void setChKey(String chKey) {
		this.chKey = chKey;
	}

	public String getChanneTitle() {
		return channeTitle;
	}

	public void setChanneTitle(String channeTitle) {
		this.channeTitle = channeTitle;
	}

	public String getPageKey() {
		return pageKey;
	}

	public void setPageKey(String pageKey) {
		this.pageKey = pageKey;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserThumbnailURL() {
		return userThumbnailURL;
	}

	public void setUserThumbnailURL(String userThumbnailURL) {
		this.userThumbnailURL = userThumbnailURL;
	}

	public Bitmap getUserThumbnail() {
		return userThumbnail;
	}

	public void setUserThumbnail(Bitmap userThumbnail) {
		this.userThumbnail = userThumbnail;
	}

	public String getUserColor() {
		return userColor;
	}

	public void setUserColor(String userColor) {
		this.userColor = userColor;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getConKey() {
		return conKey;
	}

	public void setConKey(String conKey) {
		this.conKey = conKey;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public long getCrDate() {
		return crDate;
	}

	public void setCrDate(long crDate) {
		this.crDate = crDate;
	}

	/**
	 * Uses key alone, matching equals; a null key throws NullPointerException here.
	 */
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Entries with the same key are equal regardless of other fields; the other entry's key
		// must be non-null.
		if (o instanceof RapoChatQueue)
			return ((RapoChatQueue) o).getKey().equals(key);
		return false;
	}

	/**
	 * Oldest first: for crDate 10 and 20, compare(20, 10) sees rhs < lhs and returns 1, so 10
	 * sorts first. Equal dates return 0.
	 */
	public static class SortByCrDateAsc implements Comparator<RapoChatQueue> {

		@Override
		public int compare(RapoChatQueue lhs, RapoChatQueue rhs) {
			if (lhs.getCrDate() == rhs.getCrDate())
				return 0;
			if (rhs.getCrDate() < lhs.getCrDate())
				return 1;
			return -1;
		}
	}

	/**
	 * Newest first, the mirror of SortByCrDateAsc: compare(10, 20) sees rhs > lhs and returns 1,
	 * so 20 sorts first. Equal dates return 0.
	 */
	public static class SortByCrDateDesc implements Comparator<RapoChatQueue> {

		@Override
		public int compare(RapoChatQueue lhs, RapoChatQueue rhs) {
			if (lhs.getCrDate() == rhs.getCrDate())
				return 0;
			if (rhs.getCrDate() > lhs.getCrDate())
				return 1;
			return -1;
		}
	}

}
