/*
 * Mutable record for one card on a board: server, board, page and local keys, a cardData string,
 * creator, a creation time and an order time each split into a main value and a nanoseconds part,
 * pin and visibility ints, a state, title, description and photo fields, type codes, an
 * in-progress flag and a list of CardSliderItem entries. Callers fill it through setters. equals
 * and hashCode rest only on serverKey, so collections treat two instances with the same key as one
 * card. The nested comparator produces the board order: pinned first, then by order time, newest
 * first.
 */
package io.garronex.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class MediaCard {

    private long id;
    private String serverKey;
    private String boardKey;
    private long boardId;
    private String pageKey;
    private String localKey;
    private String cardData;
    private String createdBy;
    private long createdDate;
    /**
     * Stored as an int, while orderDateNanoSeconds is a long, so the two nanosecond setters take
     * different types.
     */
    private int createdDateNanoSeconds;
    private long orderDate;
    private long orderDateNanoSeconds;
    /**
     * The comparator sorts by this value in descending order, so a card with 1 comes before a card
     * with 0.
     */
    private int isPinned;
    private int visibility;
    private int state;
    private String tagTitle;
    private String cardTitle;
    private String cardDesc;
    private int cardType;
    private String photoURL;
    private int type;
    private boolean inProgress;
    /**
     * Starts as an empty list and no setter replaces it; getCardSliderItemList returns this same
     * list, so callers add to it in place and never get null.
     */
    private List<CardSliderItem> cardSliderItemList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getBoardKey() {
        return boardKey;
    }

    public void setBoardKey(String boardKey) {
        this.boardKey = boardKey;
    }

    public void setBoardId(long boardId) {
        this.boardId = boardId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public int getCreatedDateNanoSeconds() {
        return createdDateNanoSeconds;
    }

    public void setCreatedDateNanoSeconds(int createdDateNanoSeconds) {
        this.createdDateNanoSeconds = createdDateNanoSeconds;
    }

    public long getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(long orderDate) {
        this.orderDate = orderDate;
    }

    public long getOrderDateNanoSeconds() {
        return orderDateNanoSeconds;
    }

    public void setOrderDateNanoSeconds(long orderDateNanoSeconds) {
        this.orderDateNanoSeconds = orderDateNanoSeconds;
    }

    public int getIsPinned() {
        return isPinned;
    }

    public void setIsPinned(int isPinned) {
        this.isPinned = isPinned;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setState(int state) {
        this.state = state;
    }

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

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public List<CardSliderItem> getCardSliderItemList() {
        return cardSliderItemList;
    }

    // Identity is serverKey alone (MediaCardViewAdapter probes with a card holding only the key).
    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 for a null serverKey, which agrees with equals below.
        return Objects.hashCode(serverKey);
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes a null key equal a null key, so any two cards that both lack a
        // serverKey are equal to each other; every other field is ignored.
        return o instanceof MediaCard && Objects.equals(serverKey, ((MediaCard) o).serverKey);
    }

    // Pinned cards first, then the newest order date, as the board query orders them.
    public static class CardSortByPinAndOrderDate implements Comparator<MediaCard> {

        @Override
        public int compare(MediaCard lhs, MediaCard rhs) {
            // Integer.compare and Long.compare, not subtraction, so large values cannot overflow.
            // Example: A pinned 1 with orderDate 100 and B pinned 0 with orderDate 200 gives
            // Integer.compare(0, 1) = -1, so A sorts first despite its older date.
            if (lhs.isPinned != rhs.isPinned)
                return Integer.compare(rhs.isPinned, lhs.isPinned);
            if (lhs.orderDate != rhs.orderDate)
                return Long.compare(rhs.orderDate, lhs.orderDate);
            // Reached only when pin and orderDate tie; the larger nanosecond part sorts first.
            // Full ties return 0, so a stable sort such as Collections.sort keeps those cards in
            // input order.
            return Long.compare(rhs.orderDateNanoSeconds, lhs.orderDateNanoSeconds);
        }
    }
}
