/*
 * A card with an int id, a tag title, an isNew flag and a list of CardCarousel items, which can be
 * passed between Android components as a Parcelable. The Parcel constructor reads the four fields
 * in the order writeToParcel writes them, and identity rests on id alone.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CardType3 implements Parcelable {

    private int id;
    private String cardTagTitle;
    private int isNew;
    /**
     * Starts empty so that a card built with the no-arg constructor returns a non-null list. After
     * unparcelling it is null if a null list was written.
     */
    private List<CardCarousel> cardCarouselList = new ArrayList<>();

    public static final Creator<CardType3> CREATOR = new Creator<CardType3>() {
        @Override
        public CardType3 createFromParcel(Parcel in) {
            return new CardType3(in);
        }

        @Override
        public CardType3[] newArray(int size) {
            return new CardType3[size];
        }
    };

    public CardType3() {
    }

    /**
     * The reads must follow the order int, string, int, list; because Parcel reads by position,
     * any other order would put values into the wrong fields.
     */
    protected CardType3(Parcel in) {
        id = in.readInt();
        cardTagTitle = in.readString();
        isNew = in.readInt();
        cardCarouselList = in.createTypedArrayList(CardCarousel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(cardTagTitle);
        dest.writeInt(isNew);
        dest.writeTypedList(cardCarouselList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCardTagTitle() {
        return cardTagTitle;
    }

    public void setCardTagTitle(String cardTagTitle) {
        this.cardTagTitle = cardTagTitle;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public List<CardCarousel> getCardCarouselList() {
        return cardCarouselList;
    }

    public void setCardCarouselList(List<CardCarousel> cardCarouselList) {
        this.cardCarouselList = cardCarouselList;
    }

    @Override
    public int hashCode() {
        return new Integer(this.id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CardType3 && ((CardType3) obj).getId() == this.id;
    }
}
