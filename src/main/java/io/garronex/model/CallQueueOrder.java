/*
 * An entry in a call queue that can be passed between Android components as a Parcelable. It is
 * identified by queueKey and carries a long timestamp and an int status. Instances sort by
 * timestamp through sortByTimestampAsc, while equality uses only the key.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class CallQueueOrder implements Parcelable {

    private String queueKey;
    private long ts;
    private int st;


    public CallQueueOrder() {}

    /**
     * Reads the string, long and int in the same order that writeToParcel writes them.
     */
    protected CallQueueOrder(Parcel in) {
        queueKey = in.readString();
        ts = in.readLong();
        st = in.readInt();
    }

    public static final Creator<CallQueueOrder> CREATOR = new Creator<CallQueueOrder>() {
        @Override
        public CallQueueOrder createFromParcel(Parcel in) {
            return new CallQueueOrder(in);
        }

        @Override
        public CallQueueOrder[] newArray(int size) {
            return new CallQueueOrder[size];
        }
    };

    /**
     * Sorts oldest first: ts 10 against ts 20 gives -1, so 10 comes first. Equal timestamps give 0
     * even when the keys differ.
     */
    public static Comparator<CallQueueOrder> sortByTimestampAsc = new Comparator<CallQueueOrder>() {
        @Override
        public int compare(CallQueueOrder c1, CallQueueOrder c2) {

            if( c1.getTs() == c2.getTs() ) return 0;
            if( c2.getTs() < c1.getTs()) return 1;
            return -1;
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(queueKey);
        dest.writeLong(ts);
        dest.writeInt(st);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public String getQueueKey() {
        return queueKey;
    }

    public void setQueueKey(String queueKey) {
        this.queueKey = queueKey;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    @Override
    public int hashCode() {
        return this.queueKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CallQueueOrder && ((CallQueueOrder) obj).getQueueKey().equals(this.queueKey);
    }
}
