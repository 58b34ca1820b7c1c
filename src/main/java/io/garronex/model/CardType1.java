/*
 * Describes one card built from a tag, a title, a description and a new flag, plus an ordered list
 * of CardSliderItem entries.
 */
package io.garronex.model;

import java.util.ArrayList;
import java.util.List;

public class CardType1 {

    private String tagTitle;
    private String cardTitle;
    private String cardDesc;
    private int isNew;
    /**
     * Created empty, never reassigned and returned by reference, so it is never null and callers
     * fill it through the getter.
     */
    private List<CardSliderItem> cardSliderItemList = new ArrayList<>();

    public String getTagTitle() {
        return tagTitle;
    }

    public void setTagTitle(String tagTitle) {
        this.tagTitle = tagTitle;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getCardDesc() {
        return cardDesc;
    }

    public void setCardDesc(String cardDesc) {
        this.cardDesc = cardDesc;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public List<CardSliderItem> getCardSliderItemList() {
        return cardSliderItemList;
    }
}
