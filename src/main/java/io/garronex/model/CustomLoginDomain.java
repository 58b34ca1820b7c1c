/*
 * Holds one domain entry with its id, a channel page id, a permission type and an item type, and
 * moves it between Android components as a Parcel. Identity rests only on id: equals and hashCode
 * both use it. Entries with the same id therefore count as duplicates in sets and lists even when
 * their domains differ.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomLoginDomain implements Parcelable{

        private long id;
        private long channelPageId;
        private String domain;
        private int permissionType;
        private int itemType;

        public CustomLoginDomain() {

        }
        /**
         * Reads fields in the order writeToParcel writes them; changing one side without the other
         * misreads the rest.
         */
        protected CustomLoginDomain(Parcel in) {
            id = in.readLong();
            channelPageId = in.readLong();
            domain = in.readString();
            permissionType = in.readInt();
            itemType = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(channelPageId);
            dest.writeString(domain);
            dest.writeInt(permissionType);
            dest.writeInt(itemType);
        }

        @Override
        public int describeContents() {
            return 0;
        }


        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getChannelPageId() {
            return channelPageId;
        }

        public void setChannelPageId(long channelPageId) {
            this.channelPageId = channelPageId;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public int getPermissionType() {
            return permissionType;
        }

        public void setPermissionType(int permissionType) {
            this.permissionType = permissionType;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }

        @Override
        public boolean equals(Object o) {
            // Compares only ids, so two entries with id 5 are equal whatever their domain or
            // types.
            if (o instanceof CustomLoginDomain)
                return (((CustomLoginDomain) o).getId() == id);
            return false;
        }

        @Override
        public int hashCode() {
           // Hashes the id the same way Long does, folding the high 32 bits into the low, so equal
           // ids give equal hashes; id 5 hashes to 5.
           return new Long(id).hashCode();
        }

        public static final Creator<CustomLoginDomain> CREATOR = new Creator<CustomLoginDomain>() {
            @Override
            public CustomLoginDomain createFromParcel(Parcel in) {
                return new CustomLoginDomain(in);
            }

            @Override
            public CustomLoginDomain[] newArray(int size) {
                return new CustomLoginDomain[size];
            }
        };
}
