/*
 * Holds one chat message as a mutable bean that Android can pass between components by flattening
 * it into a Parcel. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order, including the embedded thumbnail Bitmap and the list of RapoChatUser participants,
 * which are flattened through RapoChatUser's own Parcel code. Identity for equals and hashCode
 * comes from msgKey alone, and the static comparator orders messages by their time value.
 */
package io.garronex.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RapoChatMessage implements Parcelable {

	/**
	 * Orders messages by time, oldest first, using explicit comparisons instead of subtracting the
	 * longs, so the sign is right for any two values. For times 3 and 5, compare(5, 3) sees rhs <
	 * lhs and returns 1, putting 3 first. Equal times return 0, so their relative order is left to
	 * the sort.
	 */
	public static Comparator<RapoChatMessage> sortByTimestampAsc = new Comparator<RapoChatMessage>() {
		@Override
		public int compare(RapoChatMessage lhs, RapoChatMessage rhs) {
			if (lhs.getTime() == rhs.getTime())
				return 0;
			if (rhs.getTime() < lhs.getTime())
				return 1;
			return -1;
		}
	};

	/**
	 * Fields are declared in a different order from the Parcel layout; that layout is fixed only
	 * by writeToParcel and the Parcel constructor, not by this list.
	 */
	private String pageKey;
	private String chatKey;
	private long chatId;
	private long id;
	private String crBy;
	private String msgKey;
	private String msg;
	private int msgType;
	private int rrs;
	private long time;
	private int tp;
	private String firstMessageFBID;
	private String lastMessageFBID;
	private String replyFirstMessage;
	private String replyLastMessage;
	private int isReplyShown;
	private String bgColor;
	private String eColor;
	private String eId;
	private String eName;
	private String eThumbUrl;
	/**
	 * Unlike eThumbUrl, this holds a decoded image that travels through the Parcel via
	 * writeParcelable; a null bitmap is written and read back as null.
	 */
	private Bitmap eThumb;
	private String userCat;
	private String forwardDetails;
	private int isOffline;
	private String metaData;
	private String cardClientKey;
	private long cardOrderDate;
	private int cardVisibility;
	private int cardState;
	/**
	 * Starts as an empty list for new instances, but setMsgUsers and the Parcel constructor can
	 * replace it, so readers should not assume it is non-null.
	 */
	private List<RapoChatUser> msgUsers = new ArrayList<RapoChatUser>();

	public RapoChatMessage() {
	}

	/**
	 * Rebuilds a message by reading each field in exactly the order writeToParcel wrote it.
	 * Adding, removing or reordering a field in one method but not the other shifts every later
	 * read and corrupts the object.
	 */
	protected RapoChatMessage(Parcel in) {
		id = in.readLong();
		msgKey = in.readString();
		chatKey = in.readString();
		chatId = in.readLong();
		pageKey = in.readString();
		crBy = in.readString();
		msg = in.readString();
		msgType = in.readInt();
		rrs = in.readInt();
		time = in.readLong();
		tp = in.readInt();
		firstMessageFBID = in.readString();
		lastMessageFBID = in.readString();
		replyFirstMessage = in.readString();
		replyLastMessage = in.readString();
		isReplyShown = in.readInt();
		bgColor = in.readString();
		eColor = in.readString();
		eId = in.readString();
		eName = in.readString();
		eThumbUrl = in.readString();
		eThumb = in.readParcelable(Bitmap.class.getClassLoader());
		userCat = in.readString();
		forwardDetails = in.readString();
		isOffline = in.readInt();
		metaData = in.readString();
		cardClientKey = in.readString();
		cardOrderDate = in.readLong();
		cardVisibility = in.readInt();
		cardState = in.readInt();
		// Read last to match writeTypedList; each entry is rebuilt through RapoChatUser's Parcel
		// constructor.
		msgUsers = in.createTypedArrayList(RapoChatUser.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is passed on only at the bitmap write; every other value is written
	 * directly as a primitive or string.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(msgKey);
		dest.writeString(chatKey);
		dest.writeLong(chatId);
		dest.writeString(pageKey);
		dest.writeString(crBy);
		dest.writeString(msg);
		dest.writeInt(msgType);
		dest.writeInt(rrs);
		dest.writeLong(time);
		dest.writeInt(tp);
		dest.writeString(firstMessageFBID);
		dest.writeString(lastMessageFBID);
		dest.writeString(replyFirstMessage);
		dest.writeString(replyLastMessage);
		dest.writeInt(isReplyShown);
		dest.writeString(bgColor);
		dest.writeString(eColor);
		dest.writeString(eId);
		dest.writeString(eName);
		dest.writeString(eThumbUrl);
		dest.writeParcelable(eThumb, flags);
		dest.writeString(userCat);
		dest.writeString(forwardDetails);
		dest.writeInt(isOffline);
		dest.writeString(metaData);
		dest.writeString(cardClientKey);
		dest.writeLong(cardOrderDate);
		dest.writeInt(cardVisibility);
		dest.writeInt(cardState);
		// Writes the list size and then each RapoChatUser; it must stay in step with the final
		// read in the Parcel constructor.
		dest.writeTypedList(msgUsers);
	}

	/**
	 * Android calls createFromParcel, which delegates to the Parcel constructor; newArray only
	 * allocates an empty array of the requested size.
	 */
	public static final Creator<RapoChatMessage> CREATOR = new Creator<RapoChatMessage>() {
		@Override
		public RapoChatMessage createFromParcel(Parcel in) {
			return new RapoChatMessage(in);
		}

		@Override
		public RapoChatMessage[] newArray(int size) {
			return new RapoChatMessage[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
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

	public String getPageKey() {
		return pageKey;
	}

	public void setPageKey(String pageKey) {
		this.pageKey = pageKey;
	}

	public String getCrBy() {
		return crBy;
	}

	public void setCrBy(String crBy) {
		this.crBy = crBy;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getRrs() {
		return rrs;
	}

	public void setRrs(int rrs) {
		this.rrs = rrs;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTp() {
		return tp;
	}

	public void setTp(int tp) {
		this.tp = tp;
	}

	public String getFirstMessageFBID() {
		return firstMessageFBID;
	}

	public void setFirstMessageFBID(String firstMessageFBID) {
		this.firstMessageFBID = firstMessageFBID;
	}

	public String getLastMessageFBID() {
		return lastMessageFBID;
	}

	public void setLastMessageFBID(String lastMessageFBID) {
		this.lastMessageFBID = lastMessageFBID;
	}

	public String getReplyFirstMessage() {
		return replyFirstMessage;
	}

	public void setReplyFirstMessage(String replyFirstMessage) {
		this.replyFirstMessage = replyFirstMessage;
	}

	public String getReplyLastMessage() {
		return replyLastMessage;
	}

	public void setReplyLastMessage(String replyLastMessage) {
		this.replyLastMessage = replyLastMessage;
	}

	public int getIsReplyShown() {
		return isReplyShown;
	}

	public void setIsReplyShown(int isReplyShown) {
		this.isReplyShown = isReplyShown;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String geteColor() {
		return eColor;
	}

	public void seteColor(String eColor) {
		this.eColor = eColor;
	}

	public String geteId() {
		return eId;
	}

	public void seteId(String eId) {
		this.eId = eId;
	}

	public String geteName() {
		return eName;
	}

	public void seteName(String eName) {
		this.eName = eName;
	}

	public String geteThumbUrl() {
		return eThumbUrl;
	}

	public void seteThumbUrl(String eThumbUrl) {
		this.eThumbUrl = eThumbUrl;
	}

	public Bitmap geteThumb() {
		return eThumb;
	}

	public void seteThumb(Bitmap eThumb) {
		this.eThumb = eThumb;
	}

	public String getUserCat() {
		return userCat;
	}

	public void setUserCat(String userCat) {
		this.userCat = userCat;
	}

	public String getForwardDetails() {
		return forwardDetails;
	}

	public void setForwardDetails(String forwardDetails) {
		this.forwardDetails = forwardDetails;
	}

	public int getIsOffline() {
		return isOffline;
	}

	public void setIsOffline(int isOffline) {
		this.isOffline = isOffline;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getCardClientKey() {
		return cardClientKey;
	}

	public void setCardClientKey(String cardClientKey) {
		this.cardClientKey = cardClientKey;
	}

	public long getCardOrderDate() {
		return cardOrderDate;
	}

	public void setCardOrderDate(long cardOrderDate) {
		this.cardOrderDate = cardOrderDate;
	}

	public int getCardVisibility() {
		return cardVisibility;
	}

	public void setCardVisibility(int cardVisibility) {
		this.cardVisibility = cardVisibility;
	}

	public int getCardState() {
		return cardState;
	}

	public void setCardState(int cardState) {
		this.cardState = cardState;
	}

	/**
	 * Returns the held list itself rather than a copy, so changes made by the caller are seen by
	 * this message and by any later parcelling.
	 */
	public List<RapoChatUser> getMsgUsers() {
		return msgUsers;
	}

	public void setMsgUsers(List<RapoChatUser> msgUsers) {
		this.msgUsers = msgUsers;
	}

	/**
	 * Hashes msgKey only, consistent with equals; msgKey must be set before the message goes into
	 * a hash-based collection, since a null key throws NullPointerException here.
	 */
	@Override
	public int hashCode() {
		return msgKey.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Two messages are equal when their msgKey values match, whatever their text, time or
		// other fields; the other message's msgKey must be non-null or this throws.
		if (o instanceof RapoChatMessage)
			return ((RapoChatMessage) o).getMsgKey().equals(msgKey);
		return false;
	}
}
