/*
 * Connects a media card model to a view. The view asks for cards to be listed, counted, posted,
 * deleted, pinned, reordered or hidden, and the presenter forwards each request to the model,
 * passing itself as the listener. The model's callbacks are then relayed back to the view. The
 * model is fixed at construction and the view is attached afterwards through setView. Every
 * callback relay drops its result silently when no view is attached, but getMediaCardRole needs
 * the view to be set beforehand.
 */
package io.garronex.mediacard;

import io.garronex.model.MediaCard;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MediaCardViewPresenter implements
        MediaCardViewMVP.MediaCardPresenter,
        MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener {
    /**
     * Null until setView runs; each callback method checks it before forwarding.
     */
    private MediaCardViewMVP.MediaCardView mediaCardView;
    private MediaCardViewMVP.MediaCardModel mediaCardModel;

    public MediaCardViewPresenter(MediaCardViewMVP.MediaCardModel mediaCardModel) {

        this.mediaCardModel = mediaCardModel;

    }

    @Override
    public void setView(MediaCardViewMVP.MediaCardView boardView) {

        this.mediaCardView = boardView;
    }

    /**
     * Unlike the other requests, the role comes back from the model synchronously and is pushed to
     * the view in the same call, so a view must already be set.
     */
    @Override
    public void getMediaCardRole(String userId, String cardId) {
        int mediaCardRole = this.mediaCardModel.getUserMediaCardRole(userId, cardId);
        this.mediaCardView.onMediaCardRole(mediaCardRole);

    }

    @Override
    public void getList(String pageId, int currentPage, int count) {

        // Passing this as the listener routes the loaded page to onLoadFinishResponseCallback,
        // which hands it to the view.
        this.mediaCardModel.getMediaCardList(pageId, currentPage, count, this);
    }

    @Override
    public void deleteCard(MediaCard card) {

        this.mediaCardModel.deleteBoardCard(card, this);
    }

    @Override
    public void updateCardPin(MediaCard card) {

        this.mediaCardModel.updateCardPinStatus(card, this);
    }

    @Override
    public void onPostCard(JSONObject jsonObject, String cardId, String pageId, String mediaFileName, String mediaUrl, com.google.firebase.Timestamp ts) {

        this.mediaCardModel.postMediaCard(jsonObject, cardId, pageId, mediaFileName, mediaUrl, ts, this);
    }

    @Override
    public void updateCardOrder(MediaCard card, MediaCard nextCard, com.google.firebase.Timestamp cardTimestamp, com.google.firebase.Timestamp nextCardTimestamp) {

        this.mediaCardModel.updateCardOrder(card, nextCard, cardTimestamp, nextCardTimestamp,this);

    }

    @Override
    public void onUpdateCardOrderCallback(String type) {
        if (this.mediaCardView != null) {

            this.mediaCardView.onMediaCardOrderChangeHandler(type);
        }

    }

    @Override
    public void getCardsCount(String boardId) {
        this.mediaCardModel.getMediaCardCount(boardId,this);

    }

    @Override
    public void updateCardVisibilityStatus(MediaCard card) {
        // The model comes only from the constructor, so this guard matters only if null was passed
        // there.
        if (this.mediaCardModel != null) {
            this.mediaCardModel.updateCardVisibility(card, this);

        }

    }

    @Override
    public void clearListQuery() {

        if (this.mediaCardModel != null) {

            this.mediaCardModel.refreshQuery();
        }
    }

    @Override
    public void onCardCounts(int totalCards) {

        if (this.mediaCardView != null) {
            this.mediaCardView.onMediaCardCountResponse(totalCards);
        }
    }

    @Override
    public void onLoadFinishResponseCallback(List<MediaCard> cardsList) {

        if (this.mediaCardView != null) {

            this.mediaCardView.onLoadCardsResponseHandler(cardsList);
        }
    }

    @Override
    public void onBoardPinStatusChangeCallback(String cardId, int status) {

        if (this.mediaCardView != null) {
            this.mediaCardView.onMediaCardPinStatusChangeHandler(cardId, status);
        }

    }

    @Override
    public void onVisibilityStatusChangeCallback(String status) {

        if (this.mediaCardView != null) {
            this.mediaCardView.onMediaCardVisibilityChangeHandler(status);
        }
    }

    /**
     * The response map from the model reaches the view as is, with no checks or changes here.
     */
    @Override
    public void onPostMediaResponseCallback(Map<String, Object> map) {

        if (this.mediaCardView != null) {

            this.mediaCardView.onPostMediaResponseHandler(map);
        }

    }

    @Override
    public void onBoardDeleteCallback(String cardId) {

        if (this.mediaCardView != null) {

            this.mediaCardView.onMediaCardDeleteResponseHandler(cardId);
        }

    }

}
