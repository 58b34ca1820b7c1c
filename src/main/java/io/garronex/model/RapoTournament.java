/*
 * Describes one tournament by key, name and colour code, with an int selection flag, and moves it
 * between Android components as a Parcelable. The protected Parcel constructor, reached through
 * CREATOR, reads the four fields in the order writeToParcel writes them: three strings, then the
 * int.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RapoTournament implements Parcelable {

    private String key;
    private String name;
    private String colorCode;
    /**
     * Parcelled with writeInt and restored as is; it takes no part in equals.
     */
    private int isSelect;

    public RapoTournament() {
    }

    /**
     * The three strings must be read before the int. Moving the int first on one side only would
     * misplace every value.
     */
    protected RapoTournament(Parcel in) {
        key = in.readString();
        name = in.readString();
        colorCode = in.readString();
        isSelect = in.readInt();
    }

    public static final Creator<RapoTournament> CREATOR = new Creator<RapoTournament>() {
        @Override
        public RapoTournament createFromParcel(Parcel in) {
            return new RapoTournament(in);
        }

        @Override
        public RapoTournament[] newArray(int size) {
            return new RapoTournament[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(colorCode);
        dest.writeInt(isSelect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    // Identity is key alone; the sports team dialog's contains check relies on it.
    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Name, colour and selection are ignored, so two tournaments with the same key compare
        // equal even when their isSelect differs. A null key equals only the same instance.
        return o == this || o instanceof RapoTournament && key != null && key.equals(((RapoTournament) o).key);
    }
}
