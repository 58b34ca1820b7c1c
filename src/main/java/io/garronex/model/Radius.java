/*
 * Wraps a single int radius as a Parcelable. Its toString gives a display label, with zero shown
 * as a placeholder word rather than a distance.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Radius implements Parcelable {

    private int radius;

    public Radius() {
    }

    protected Radius(Parcel in) {
        radius = in.readInt();
    }

    public static final Creator<Radius> CREATOR = new Creator<Radius>() {
        @Override
        public Radius createFromParcel(Parcel in) {
            return new Radius(in);
        }

        @Override
        public Radius[] newArray(int size) {
            return new Radius[size];
        }
    };

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(radius);
    }

    @Override
    public String toString() {
        // Zero prints "RADIUS"; any other value prints its number with a " Km" suffix. For
        // example, 5 becomes "5 Km" and -3 becomes "-3 Km".
        if (radius == 0) return "RADIUS";
        return String.valueOf(radius) + " Km";
    }
}
