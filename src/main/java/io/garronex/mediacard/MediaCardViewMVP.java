/*
 * Declares the contracts for listing, posting, reordering, pinning, hiding, deleting and counting
 * the media cards of a board, split into view, presenter and model. The view asks the presenter
 * for work. Model methods that report back take a MediaCardsEventListener, and each of its
 * callbacks has a view handler of the same kind. Only the role lookup returns its result directly;
 * refreshQuery neither returns nor reports anything.
 */
package io.garronex.mediacard;

import com.google.firebase.Timestamp;

import io.garronex.model.MediaCard;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface MediaCardViewMVP {    
    /**
     * Screen-side contract: the on...Handler and on...Response methods receive finished results,
     * while loadCards and the progress bar methods drive the display.
     */
    interface MediaCardView {
        void loadCards();
        void showProgressBar();
        void hideProgressBar();
        void onLoadCardsResponseHandler(List<MediaCard> data);
        void onPostMediaResponseHandler(Map<String, Object> response);
        void onMediaCardOrderChangeHandler(String message);
        /**
         * The pin handler gets the new pin status as an int along with the message, just as
         * onBoardPinStatusChangeCallback carries both.
         */
        void onMediaCardPinStatusChangeHandler(String message, int pinStatus);
        void onMediaCardVisibilityChangeHandler(String message);
        void onMediaCardDeleteResponseHandler(String title);
        void onMediaCardCountResponse(int size);
        void onMediaCardRole(int role);
    }
    interface MediaCardPresenter {
        void setView(MediaCardViewMVP.MediaCardView view);;
        /**
         * start and end select a range of the board's cards, the same pair the model's
         * getMediaCardList takes.
         */
        void getList(String boardTitle, int start, int end);
        void clearListQuery();
        void getMediaCardRole(String boardTitle, String userId);
        void onPostCard(JSONObject card, String authorEmail, String authorName, String boardTitle, String cardTitle, Timestamp time);
        void updateCardOrder(MediaCard targetCard, MediaCard viewCard, Timestamp time, Timestamp targetPosTime);
        void updateCardPin(MediaCard viewCard);
        void updateCardVisibilityStatus(MediaCard viewCard);
        void deleteCard(MediaCard viewCard);
        void getCardsCount(String boardTitle);

        /**
         * Callback interface passed to most model methods, so model results reach whichever object
         * implements it.
         */
        interface MediaCardsEventListener {
            void onLoadFinishResponseCallback(List<MediaCard> data);
            void onUpdateCardOrderCallback(String message);
            void onPostMediaResponseCallback(Map<String, Object> response);
            void onBoardDeleteCallback(String message);
            void onBoardPinStatusChangeCallback(String message, int pinStatus);
            void onVisibilityStatusChangeCallback(String message);
            void onCardCounts(int size);
        }
    }

    interface MediaCardModel {
        void getMediaCardList(String boardTitle, int start, int end, MediaCardPresenter.MediaCardsEventListener listener);
        void postMediaCard(JSONObject attachment, String boardTitle, String authorName, String authorEmail, String cardTitle, Timestamp time, MediaCardPresenter.MediaCardsEventListener listener);
        void updateCardOrder(MediaCard targetCard, MediaCard viewCard, Timestamp time, Timestamp targetPosTime, MediaCardPresenter.MediaCardsEventListener listener);
        void deleteBoardCard(MediaCard viewCard, final MediaCardPresenter.MediaCardsEventListener listener);
        /**
         * Unlike its neighbours this returns the role at once, and it takes the user before the
         * board title, the reverse of the presenter's getMediaCardRole order.
         */
        int getUserMediaCardRole(String userMail, String boardTitle);
        void getMediaCardCount(String boardTitle, MediaCardPresenter.MediaCardsEventListener listener);
        void updateCardPinStatus(MediaCard viewCard, MediaCardPresenter.MediaCardsEventListener listener);
        void updateCardVisibility(MediaCard viewCard, MediaCardPresenter.MediaCardsEventListener listener);
        void refreshQuery();
    }


}
