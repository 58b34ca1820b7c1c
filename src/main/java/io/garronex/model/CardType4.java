/*
 * A card with an int id, a tag title, an isNew flag and a list of CardListItem entries, which can
 * be passed between Android components as a Parcelable. Its Parcel layout is written and read in
 * one fixed order, and two cards count as equal whenever their ids match.
 */
package io.garronex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CardType4 implements Parcelable {

    private int id;
    private String cardTagTitle;
    private int isNew;
    /**
     * Starts empty so that a card built with the no-arg constructor returns a non-null list. After
     * unparcelling it is null if a null list was written.
     */
    private List<CardListItem> cardListItemList = new ArrayList<>();

    public static final Creator<CardType4> CREATOR = new Creator<CardType4>() {
        @Override
        public CardType4 createFromParcel(Parcel in) {
            return new CardType4(in);
        }

        @Override
        public CardType4[] newArray(int size) {
            return new CardType4[size];
        }
    };

    public CardType4() {
    }

    /**
     * Mirrors writeToParcel: int id, string title, int flag, then the typed list read with
     * CardListItem.CREATOR. Changing one side without the other would put values into the wrong
     * fields.
     */
    protected CardType4(Parcel in) {
        id = in.readInt();
        cardTagTitle = in.readString();
        isNew = in.readInt();
        cardListItemList = in.createTypedArrayList(CardListItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(cardTagTitle);
        dest.writeInt(isNew);
        dest.writeTypedList(cardListItemList);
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

    public List<CardListItem> getCardListItemList() {
        return cardListItemList;
    }

    public void setCardListItemList(List<CardListItem> cardListItemList) {
        this.cardListItemList = cardListItemList;
    }

    @Override
    public int hashCode() {
        return new Integer(this.id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CardType4 && ((CardType4) obj).getId() == this.id;
    }
}
