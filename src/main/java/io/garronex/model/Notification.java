/*
 * Notification record with a key, a type string, a creation time crDate, a data string, a joinRole
 * and an optional Bitmap thumbnail. The two nested comparators order lists by crDate, oldest or
 * newest first. joinRole has a getter but no setter.
 */
package io.garronex.model;

import android.graphics.Bitmap;

import java.util.Comparator;

public class Notification {

    private int id;
    private String key;
    private String type;
    private long crDate;
    private String data;
    private int joinRole;
    /**
     * The Bitmap is held by reference, so a list of notifications keeps every thumbnail in memory
     * as long as the list exists.
     */
    private Bitmap userThumbnail;

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCrDate(long crDate) {
        this.crDate = crDate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getJoinRole() {
        return joinRole;
    }

    public void setUserThumbnail(Bitmap userThumbnail) {
        this.userThumbnail = userThumbnail;
    }

    public static class SortByCrDateAsc implements Comparator<Notification> {

        @Override
        public int compare(Notification lhs, Notification rhs) {
            // Long.compare avoids the int overflow a subtraction could cause. Example: crDate 5
            // against 9 gives -1, so the older one sorts first.
            return Long.compare(lhs.crDate, rhs.crDate);
        }
    }

    public static class SortByCrDateDesc implements Comparator<Notification> {

        @Override
        public int compare(Notification lhs, Notification rhs) {
            // Same comparison with the arguments swapped, so 9 sorts before 5. Equal crDates give
            // 0 in both orders.
            return Long.compare(rhs.crDate, lhs.crDate);
        }
    }
}
