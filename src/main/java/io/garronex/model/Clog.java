/*
 * Holds one record linking a channel and page, by numeric id and by pageFBID, to an integer
 * status, and passes it between Android components as a Parcel. Fields are written and read back
 * in the same order, and equality depends only on id.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Clog implements Parcelable{
	private long id;
	private long channelId;
	private long pageId;
	private String pageFBID;
	private int clogStatus;
	
	public static final Creator<Clog> CREATOR = new Creator<Clog>() {
	    @Override
        public Clog createFromParcel(Parcel parcel) {
	      return new Clog(parcel);
	    }

	    @Override
        public Clog[] newArray(int size) {
	      return new Clog[size];
	    }
	};

    public Clog() {
	  	
  	}
  	
  	/**
  	 * Reads id, channelId, pageId, pageFBID and clogStatus in exactly the order writeToParcel
  	 * writes them.
  	 */
  	protected Clog(Parcel parcel){
	  	id  = parcel.readLong();
		  channelId = parcel.readLong();
		  pageId = parcel.readLong();
		  pageFBID = parcel.readString();
		  clogStatus = parcel.readInt();
		  
  	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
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

	public int getClogStatus() {
		return clogStatus;
	}

	public void setClogStatus(int clogStatus) {
		this.clogStatus = clogStatus;
	}

	@Override
	public int hashCode() {
		// Boxes id to reuse Long's hash, which mixes the high and low 32 bits, so it agrees with
		// the id-only equals.
		return  new Long(id).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof  Clog){
			Clog clog = (Clog)o;
			// Any two records with the same id are equal, whatever their page or status; records
			// never given an id all hold 0 and so match each other.
			if(clog.getId() == id){
				return true;
			}
		}
		return  false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(id);
		parcel.writeLong(channelId);
		parcel.writeLong(pageId);
		parcel.writeString(pageFBID);
		parcel.writeInt(clogStatus);
	}
}
