/*
 * Displays a list of MediaCard objects in a RecyclerView as loading, banner, article, carousel or
 * list rows, picking each row's layout from the card's card type and from a flag that marks the
 * last row as a loader. The adapter holds the caller's list and changes it in place for adds,
 * removes, pins and moves, sending the matching notify call each time. Each card row's menu button
 * builds a PopupMenu whose items depend on memberRole and on whether the logged-in user created
 * the card. Choosing an item stores the card in selCard and runs cardMenuClickHandler, and
 * dismissing the menu clears selCard again. The handler first updates the card and the list
 * locally, then reports the change through MediaCardViewEventListener, with Firebase Timestamps
 * for reorders.
 */
package io.garronex.mediacard;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.Timestamp;

import io.garronex.GlideApp;
import io.garronex.R;
import io.garronex.adapter.MediaCardSliderViewPager;
import io.garronex.adapter.PagingDotAdapter;
import io.garronex.model.MediaCard;
import io.garronex.util.Helper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds through BaseViewHolder.onBind(position) rather than through the usual two-argument
 * onBindViewHolder, so each holder reads its own card back from mediaCardList by position.
 */
public class MediaCardViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = "@MediaCardViewAdapter";
    /**
     * View type ids. The four card values must match what MediaCard.getCardType returns, because
     * getItemViewType passes the card type straight through to onCreateViewHolder.
     */
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_BANNER = 1;
    private static final int VIEW_TYPE_ARTICLE = 2;
    private static final int VIEW_TYPE_CAROUSEL = 3;
    private static final int VIEW_TYPE_LIST = 4;
    /**
     * Card that the open popup menu is acting on. It is set just before cardMenuClickHandler runs
     * and reset to null when the popup is dismissed, so it is non-null only while a menu action is
     * being handled.
     */
    private MediaCard selCard;
    /**
     * Latest popup built by any row. It is shared across all holders, and limitCardMenuForRole
     * edits whichever popup is stored here, so that popup must be assigned before the call.
     */
    private PopupMenu popupMenu;
    /**
     * Context of the latest popup, either a themed wrapper or the row's own context.
     * cardMenuClickHandler also uses it for its toasts.
     */
    private Context popupWrapper;
    private MediaCardViewEventListener mediaCardViewEventListener;
    /**
     * Called after the adapter has already changed its own list and card fields. The move
     * callbacks receive both swapped cards, their new order timestamps and the list position the
     * selected card now occupies.
     */
    public interface MediaCardViewEventListener {
        void deleteCard(MediaCard mediaCard);
        void updateCard(MediaCard mediaCard);
        void archiveCard(MediaCard mediaCard);
        void hideCard(MediaCard mediaCard);
        void showCard(MediaCard mediaCard);
        void pinCard(MediaCard mediaCard);
        void unPinCard(MediaCard mediaCard);
        void moveCardUp(MediaCard selMediaCard, MediaCard relMediaCard, Timestamp selTimestamp,
                        Timestamp relTimestamp, int relCardPos);
        void moveCardDown(MediaCard selMediaCard, MediaCard relMediaCard, Timestamp selTimestamp,
                        Timestamp relTimestamp, int relCardPos);
    }

    /**
     * The caller's list, kept by reference as passed to the constructor. Every add, remove, sort
     * and swap here changes that same list object.
     */
    private List<MediaCard> mediaCardList;
    /**
     * True while a trailing placeholder row is present. getItemViewType then reports the last
     * position as VIEW_TYPE_LOADING, whatever card sits there.
     */
    private boolean isLoaderVisible = false;
    private MediaCardSliderViewPager.MediaCardSliderEventHandler mediaCardSliderEventHandler;
    /**
     * Parses the text produced by Helper.getDateStr. dateFormat holds only the day, and timeFormat
     * gives times such as 09:05:PM for the Today and Yesterday labels.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:a");
    /**
     * Used by the card menus to grant or hide actions. channelRole is stored but not read in this
     * class.
     */
    private String loggedInUserId;
    private int channelRole, memberRole;

    /**
     * Keeps references to all arguments. The list must be mutable because the add, remove and menu
     * methods change it directly.
     */
    public MediaCardViewAdapter(List<MediaCard> mcList, MediaCardSliderViewPager.MediaCardSliderEventHandler cardSliderEventHandler,
                                MediaCardViewEventListener eventListener, String loggedInUserId, int channelRole, int memberRole) {
        this.mediaCardList = mcList;
        this.mediaCardSliderEventHandler = cardSliderEventHandler;
        this.mediaCardViewEventListener = eventListener;
        this.loggedInUserId = loggedInUserId;
        this.channelRole = channelRole;
        this.memberRole = memberRole;
    }

    /**
     * Full binds go through BaseViewHolder.onBind. A bind with a non-empty payload only logs and
     * leaves the row's views as they were, so partial-change notifications do not refresh any
     * content.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseViewHolder, int i, @NonNull List<Object> payloads) {

        if(!payloads.isEmpty())
            Log.d("@BoardDebug", "Data Bind called!!!");
        else
            baseViewHolder.onBind(i);
        // The base class forwards this call to the two-argument onBindViewHolder below. That
        // method is empty, so the row is not bound a second time.
        super.onBindViewHolder(baseViewHolder, i, payloads);
    }

    /**
     * Left empty on purpose: binding happens in the payload overload above. Putting bind code here
     * would run it on every bind in addition to onBind.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder mediaCardViewHolder, int position) {
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each card holder also receives the parent's context, which it needs to set up its nested
        // layout managers.
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                return new LoaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_cards_loading, viewGroup, false));

            case VIEW_TYPE_BANNER:
                return new BannerCardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_card_banner, viewGroup, false), viewGroup.getContext());

            case VIEW_TYPE_ARTICLE:
                return new ArticleCardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_card_article, viewGroup, false), viewGroup.getContext());

            case VIEW_TYPE_CAROUSEL:
                return new CarouselCardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_card_carousel, viewGroup, false), viewGroup.getContext());

            case VIEW_TYPE_LIST:
                return new ListCardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_card_list, viewGroup, false), viewGroup.getContext());

        }

        // Reached for any view type not listed above, for example a card whose getCardType is
        // outside 0 to 4.
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. The other methods read mediaCardList without this check.
        return mediaCardList == null ? 0 : mediaCardList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // With the loader flag set, only the final index is treated as the placeholder. Example: 6
        // rows with the loader showing gives positions 0 to 4 their card types and position 5
        // VIEW_TYPE_LOADING.
        if(isLoaderVisible)
            return position == mediaCardList.size() - 1 ? VIEW_TYPE_LOADING : mediaCardList.get(position).getCardType();
        else
            return mediaCardList.get(position).getCardType();
    }

    /**
     * Finds the last card of the leading pinned run: the first pinned card that is either at the
     * end of the list or directly followed by an unpinned card. Example: pin flags [1,1,0,0]
     * return the card at index 1. A list with no pinned card returns null.
     */
    public MediaCard getLastPinCard() {
        for(int i=0; i< mediaCardList.size(); i++) {
            if(mediaCardList.get(i).getIsPinned() == 1 ) {
                if(i==mediaCardList.size()-1) {
                    return mediaCardList.get(i);
                }
                else if(mediaCardList.get(i+1).getIsPinned() == 0) {
                    return mediaCardList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Falls back to 0 when the card is not found, so callers cannot tell a missing card from the
     * card at the top.
     */
    public int getCardPosition(MediaCard mediaCard) {
        int cardPosition = mediaCardList.indexOf(mediaCard);
        if(cardPosition >= 0) return cardPosition;

        return 0;

    }

    /**
     * Sorts the shared list in place with MediaCard.CardSortByPinAndOrderDate before looking the
     * card up. No notify call is made here, so the caller must refresh the view after any
     * reordering. A missing card also returns 0.
     */
    public int getCardPositionBySort(MediaCard mediaCard) {
        Collections.sort(mediaCardList, new MediaCard.CardSortByPinAndOrderDate());
        int cardPosition = mediaCardList.indexOf(mediaCard);
        if(cardPosition >= 0) return cardPosition;

        return 0;

    }


    // Pinned cards lead the list, so counting stops at the first unpinned one
    public int getPinCount() {
        int pinCount = 0;
        Iterator<MediaCard> iterator = mediaCardList.iterator();
        // The pinned check consumes each element in the loop condition. Example: pin flags
        // [1,1,0,1] give 2, so the trailing pinned card is never reached.
        while (iterator.hasNext() && iterator.next().getIsPinned() == 1) {
            pinCount++;
        }
        return pinCount;
    }

    /**
     * Appends the card and notifies only the new last index. This is also how addLoading puts its
     * placeholder at the end.
     */
    public void addCard(MediaCard mediaCard) {
        mediaCardList.add(mediaCard);
        notifyItemInserted(mediaCardList.size() - 1);
    }

    /**
     * Inserts at newCardPos and shifts the later rows down by one. The index must be between 0 and
     * the current size.
     */
    public void addCard(MediaCard mediaCard, int newCardPos) {
        mediaCardList.add(newCardPos, mediaCard);
        notifyItemInserted(newCardPos);
    }

    /**
     * Replaces the card whose server key equals replyToKey, giving the new card mediaCardKey as
     * its server key, or appends the card if no such card exists. The result is the replaced
     * index, or 0 when the card was appended.
     */
    public int addOrUpdateCard(MediaCard mediaCard, String mediaCardKey, String replyToKey) {
        int mcPos = 0;
        // A probe card carrying only replyToKey is passed to contains and indexOf, so whether it
        // matches depends on how MediaCard.equals treats the server key.
        MediaCard mediaCardRef = new MediaCard();
        mediaCardRef.setServerKey(replyToKey);
        if(mediaCardList.contains(mediaCardRef)) {
            int refPos = mediaCardList.indexOf(mediaCardRef);
            if( refPos > -1) {
                mediaCard.setServerKey(mediaCardKey);
                mediaCardList.set(refPos, mediaCard);
                // A replacement refreshes every row, while the append branch below notifies only
                // the one inserted index.
                notifyDataSetChanged();
                Log.d("@CardRes", "Data updated!");
                mcPos = refPos;
            }
            else Log.d("@CardRes", "Data update failed!");
        }
        else {
            Log.d("@CardRes", "Data added!");
            // The new card keeps whatever server key it already had, because mediaCardKey is
            // applied only on replacement.
            addCard(mediaCard);

        }
        return mcPos;
    }

    /**
     * Adds the cards one at a time through addCard, so each card triggers its own insert
     * notification. If a loader row is showing, these cards land after it.
     */
    public void addAllCards(List<MediaCard> mediaCardList) {
        Log.d(TAG, "addAllCards Before: "+this.mediaCardList.size());
        for (MediaCard mediaCard : mediaCardList) {
            addCard(mediaCard);
        }
        Log.d(TAG, "addAllCards After: "+this.mediaCardList.size());
    }

    /**
     * Looks the card up with indexOf, so the first equal card is removed. When no card matches,
     * nothing changes and the miss is only logged.
     */
    public void remove(MediaCard mediaCard) {
        int position = mediaCardList.indexOf(mediaCard);
        if (position > -1) {
            mediaCardList.remove(position);
            notifyItemRemoved(position);
        }
        else {
            Log.d("@ClearDebug", mediaCard.getId()+" Failed!!!"+position);
        }
    }

    /**
     * Sets the flag and appends a blank MediaCard. Because getItemViewType checks the last index
     * while the flag is set, that blank card is drawn with the loading layout.
     */
    public void addLoading() {
        isLoaderVisible = true;
        addCard(new MediaCard());
    }

    /**
     * Clears the flag and removes whatever is at the last index. Call it only while the
     * placeholder is still the final row, otherwise a real card is removed instead.
     */
    public void removeLoading() {
        isLoaderVisible = false;

        int position = mediaCardList.size() - 1;
        // The size check covers an empty list, where position is -1. The null check skips removal
        // when the last slot holds null.
        if (position > -1 && mediaCardList.get(position) != null) {
            mediaCardList.remove(position);
            notifyItemRemoved(position);
            Log.d("@PagingDebug", "Removed!!!");
        }
    }

    /**
     * Empties the list from the front. Each pass removes index 0 and sends a single-row removal,
     * so a list of n cards produces n notifications.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getMediaCard(0));
        }
    }

    /**
     * Positions at or past the end give null, which the banner and article holders check for. A
     * negative position is passed to List.get, which throws.
     */
    public MediaCard getMediaCard(int position) {
        if(position >= mediaCardList.size()) return null;

        return mediaCardList.get(position);
    }

    /**
     * Uses the same server-key probe as addOrUpdateCard. When no card matches, it returns a new
     * blank MediaCard rather than null.
     */
    public MediaCard getMediaCardByKey(String mediaCardKey) {
        MediaCard mediaCardRef = new MediaCard();
        mediaCardRef.setServerKey(mediaCardKey);
        if(mediaCardList.contains(mediaCardRef)) {
            return mediaCardList.get(mediaCardList.indexOf(mediaCardRef));
        }
        return new MediaCard();
    }

    /**
     * Applies the chosen menu action to selCard. It changes the card's fields and the list and
     * sends the notify calls first, then tells the listener, so the view already shows the change
     * before any callback work begins.
     */
    private void cardMenuClickHandler(int menuItemId) {

        // selCard is set only by a row's menu click listener, so a null here means no menu action
        // is in progress.
        if (selCard == null)
            return;

        // The index is taken before any change and is reused by every case below. It is -1 if the
        // card is no longer in the list.
        int cPos = mediaCardList.indexOf(selCard);
        switch (menuItemId) {
            // Visibility value 1 makes the bound row show the closed-eye icon, and 0 hides that
            // icon again.
            case R.id.action_card_hide:
                selCard.setVisibility(1);
                notifyItemChanged(cPos);
                mediaCardViewEventListener.hideCard(selCard);
                break;
            case R.id.action_card_show:
                selCard.setVisibility(0);
                notifyItemChanged(cPos);
                mediaCardViewEventListener.showCard(selCard);
                break;
            // Pinning is refused once 10 cards are already pinned. The count only covers the
            // leading pinned run, as getPinCount does.
            case R.id.action_card_pin:
                if (getPinCount() < 10) {
                    selCard.setIsPinned(1);
                    // A newly pinned card takes the current time as its order date: milliseconds
                    // from toDate().getTime(), plus the Timestamp's nanosecond part stored
                    // separately.
                    Timestamp currentDate = Timestamp.now();
                    selCard.setOrderDate(currentDate.toDate().getTime());
                    selCard.setOrderDateNanoSeconds(currentDate.getNanoseconds());
                    // The card is moved to the head of the list so that pinned cards stay first.
                    // notifyItemMoved animates the move, and notifyItemChanged(0) rebinds the row
                    // so the pin icon appears.
                    mediaCardList.remove(cPos);
                    mediaCardList.add(0, selCard);
                    notifyItemMoved(cPos, 0);
                    notifyItemChanged(0);
                    mediaCardViewEventListener.pinCard(selCard);
                } else
                    Toast.makeText(popupWrapper, "More than 10 pins not allowed for a board!", Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_card_unpin:
                // Unpinning restores the order date to the card's created date and clears the
                // flag. The card stays at its current list position and the row is not rebound
                // here, so any reordering must come from the listener side.
                selCard.setOrderDate(selCard.getCreatedDate());
                selCard.setOrderDateNanoSeconds(selCard.getCreatedDateNanoSeconds());
                selCard.setIsPinned(0);
                mediaCardViewEventListener.unPinCard(selCard);
                break;
            case R.id.action_card_move_up:
                // The top row cannot move up. Otherwise the card above becomes swapCard, and both
                // must share the same pin state, so pinned and unpinned cards never swap across
                // the boundary.
                if (cPos == 0)
                    Toast.makeText(popupWrapper, "No card exist on top of this!", Toast.LENGTH_SHORT).show();
                else {
                    MediaCard swapCard = mediaCardList.get(cPos - 1);
                    if (selCard.getIsPinned() == 1) {
                        if (swapCard.getIsPinned() == 1) {

                            // The two cards swap their order dates, milliseconds and nanoseconds
                            // both, so sorting by order date gives the new order.
                            long swapOD = selCard.getOrderDate();
                            long swapND = selCard.getOrderDateNanoSeconds();

                            selCard.setOrderDate(swapCard.getOrderDate());
                            selCard.setOrderDateNanoSeconds(swapCard.getOrderDateNanoSeconds());

                            swapCard.setOrderDate(swapOD);
                            swapCard.setOrderDateNanoSeconds(swapND);

                            // Firebase Timestamps take whole seconds plus nanoseconds, so the
                            // millisecond order date is divided by 1000. Example: an order date of
                            // 5250 ms with 250000000 stored nanoseconds becomes 5 s and 250000000
                            // ns.
                            Timestamp selectedCardOrderTS = new Timestamp(selCard.getOrderDate() / 1000, (int) selCard.getOrderDateNanoSeconds());
                            Timestamp relCardOrderTS = new Timestamp(swapCard.getOrderDate() / 1000, (int) swapCard.getOrderDateNanoSeconds());

                            // The list swap matches the date swap. For example, with cPos 3 the
                            // selected card moves to index 2, and 2 is passed to the listener as
                            // relCardPos.
                            mediaCardList.set(cPos, swapCard);
                            mediaCardList.set(cPos - 1, selCard);
                            notifyItemMoved(cPos, cPos - 1);

                            mediaCardViewEventListener.moveCardUp(selCard, swapCard, selectedCardOrderTS, relCardOrderTS, cPos - 1);

                        } else
                            Toast.makeText(popupWrapper, "Move up allowed between pined cards only!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The unpinned branch does the same swap. It applies only when the card
                        // above is also unpinned, which keeps the first unpinned card from moving
                        // into the pinned block.
                        if (swapCard.getIsPinned() == 0) {

                            long swapOD = selCard.getOrderDate();
                            long swapND = selCard.getOrderDateNanoSeconds();

                            selCard.setOrderDate(swapCard.getOrderDate());
                            selCard.setOrderDateNanoSeconds(swapCard.getOrderDateNanoSeconds());

                            swapCard.setOrderDate(swapOD);
                            swapCard.setOrderDateNanoSeconds(swapND);

                            Timestamp selectedCardOrderTS = new Timestamp(selCard.getOrderDate() / 1000, (int) selCard.getOrderDateNanoSeconds());
                            Timestamp relCardOrderTS = new Timestamp(swapCard.getOrderDate() / 1000, (int) swapCard.getOrderDateNanoSeconds());

                            mediaCardList.set(cPos, swapCard);
                            mediaCardList.set(cPos - 1, selCard);
                            notifyItemMoved(cPos, cPos - 1);

                            mediaCardViewEventListener.moveCardUp(selCard, swapCard, selectedCardOrderTS, relCardOrderTS, cPos - 1);
                        } else
                            Toast.makeText(popupWrapper, "Move up allowed between un pined cards only!", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.action_card_move_down:
                // The bottom check skips a loading placeholder if one is shown.
                if (cPos == mediaCardList.size() - 1 || (isLoaderVisible && cPos == mediaCardList.size() - 2))
                    Toast.makeText(popupWrapper, "No card exist after this!", Toast.LENGTH_SHORT).show();
                else {
                    // Mirrors the move-up logic toward the next index. The bottom check above
                    // ensures swapCard is a real card and never the loader placeholder.
                    MediaCard swapCard = mediaCardList.get(cPos + 1);
                    if (selCard.getIsPinned() == 1) {
                        if (swapCard.getIsPinned() == 1) {

                            long swapOD = selCard.getOrderDate();
                            long swapND = selCard.getOrderDateNanoSeconds();

                            selCard.setOrderDate(swapCard.getOrderDate());
                            selCard.setOrderDateNanoSeconds(swapCard.getOrderDateNanoSeconds());

                            swapCard.setOrderDate(swapOD);
                            swapCard.setOrderDateNanoSeconds(swapND);

                            // The same millisecond-to-seconds conversion as in move up, applied
                            // after the dates are swapped, so each timestamp is the card's new
                            // order date.
                            Timestamp selectedCardOrderTS = new Timestamp(selCard.getOrderDate() / 1000, (int) selCard.getOrderDateNanoSeconds());
                            Timestamp relCardOrderTS = new Timestamp(swapCard.getOrderDate() / 1000, (int) swapCard.getOrderDateNanoSeconds());

                            mediaCardList.set(cPos, swapCard);
                            mediaCardList.set(cPos + 1, selCard);
                            notifyItemMoved(cPos, cPos + 1);

                            // cPos + 1 is the selected card's new index, which is also where
                            // swapCard was before the swap.
                            mediaCardViewEventListener.moveCardDown(selCard, swapCard, selectedCardOrderTS, relCardOrderTS, cPos + 1);
                        } else
                            Toast.makeText(popupWrapper, "Move down allowed between pined cards only!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (swapCard.getIsPinned() == 0) {

                            long swapOD = selCard.getOrderDate();
                            long swapND = selCard.getOrderDateNanoSeconds();

                            selCard.setOrderDate(swapCard.getOrderDate());
                            selCard.setOrderDateNanoSeconds(swapCard.getOrderDateNanoSeconds());

                            swapCard.setOrderDate(swapOD);
                            swapCard.setOrderDateNanoSeconds(swapND);

                            Timestamp selectedCardOrderTS = new Timestamp(selCard.getOrderDate() / 1000, (int) selCard.getOrderDateNanoSeconds());
                            Timestamp relCardOrderTS = new Timestamp(swapCard.getOrderDate() / 1000, (int) swapCard.getOrderDateNanoSeconds());

                            mediaCardList.set(cPos, swapCard);
                            mediaCardList.set(cPos + 1, selCard);
                            notifyItemMoved(cPos, cPos + 1);

                            mediaCardViewEventListener.moveCardDown(selCard, swapCard, selectedCardOrderTS, relCardOrderTS, cPos + 1);
                        } else
                            Toast.makeText(popupWrapper, "Move down allowed between un pined cards only!", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.action_card_delete:
                // The removal uses the card itself, but the notification uses the index captured
                // before it. The listener is called only when something was actually removed.
                if (mediaCardList.remove(selCard)) {
                    notifyItemRemoved(cPos);
                    mediaCardViewEventListener.deleteCard(selCard);
                }
                break;
            case R.id.action_card_update:
                // Update and archive make no local change. They only pass the card to the
                // listener.
                mediaCardViewEventListener.updateCard(selCard);
                break;
            case R.id.action_card_archive:
                mediaCardViewEventListener.archiveCard(selCard);
                break;
        }
    }

    private class CardMenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }

    /**
     * Row shown for the trailing placeholder from addLoading. It binds no data from the card in
     * that slot.
     */
    private class LoaderViewHolder extends BaseViewHolder {

        private ProgressBar loaderMediaCards;

        public LoaderViewHolder(@NonNull View itemView) {
            super(itemView);
            loaderMediaCards = itemView.findViewById(R.id.loaderMediaCards);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

        }

        @Override
        protected void onClear() {

        }
    }

    /**
     * Banner row: tag, title, description, a paged image slider with dot indicators, pin and
     * hidden-state icons, a published-date label and the card menu.
     */
    private class BannerCardViewHolder extends BaseViewHolder {

        private TextView labelT1TagTitle;
        private ViewPager imageSliderCardT1;
        private RecyclerView listPagingPhotos;
        private TextView labelT1CardTitle, labelT1CardDesc;
        private ProgressBar progressLoadingCards;
        private ImageView btnCardMenu, btnCardPin, btnCardVisibility;

        private TextView labelMediaPublishedDate;

        public BannerCardViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            labelT1TagTitle = itemView.findViewById(R.id.labelT1TagTitle);
            imageSliderCardT1 = itemView.findViewById(R.id.imageSliderCardT1);
            listPagingPhotos = itemView.findViewById(R.id.listPagingPhotos);
            // The dot strip runs horizontally, with one dot per slider item.
            listPagingPhotos.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            labelT1CardTitle = itemView.findViewById(R.id.labelT1CardTitle);
            labelT1CardDesc = itemView.findViewById(R.id.labelT1CardDesc);
            progressLoadingCards = itemView.findViewById(R.id.progressLoadingCards);
            btnCardMenu = itemView.findViewById(R.id.btnCardMenu);
            btnCardMenu.setVisibility(View.VISIBLE);
            labelMediaPublishedDate = itemView.findViewById(R.id.labelMediaPublishedDate);
            btnCardPin = itemView.findViewById(R.id.btnCardPin);
            btnCardVisibility = itemView.findViewById(R.id.btnCardVisibility);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // Uses getMediaCard, so a position past the end gives null and the bind is skipped.
            MediaCard mediaCard = getMediaCard(position);

            if (mediaCard != null) {

                labelT1TagTitle.setText(mediaCard.getTagTitle());

                labelT1CardTitle.setText(mediaCard.getCardTitle());

                labelT1CardDesc.setText(mediaCard.getCardDesc());

                // The progress bar follows the card's in-progress state, and is shown or hidden on
                // every bind because recycled rows keep earlier visibility.
                if (mediaCard.isInProgress())
                    progressLoadingCards.setVisibility(View.VISIBLE);
                else progressLoadingCards.setVisibility(View.GONE);

                if (mediaCard.getIsPinned() == 1)
                    btnCardPin.setVisibility(View.VISIBLE);
                else
                    btnCardPin.setVisibility(View.GONE);

                // Visibility value 1 marks a hidden card, which shows the closed-eye icon. Any
                // other value hides the icon.
                if (mediaCard.getVisibility() == 1) {
                    btnCardVisibility.setImageResource(R.drawable.ic_eye_close_black);
                    btnCardVisibility.setVisibility(View.VISIBLE);
                } else
                    btnCardVisibility.setVisibility(View.GONE);


                // A new slider adapter is built on every bind from the card's slider items. With
                // no items, the adapter is cleared so a recycled row does not show another card's
                // images.
                if (mediaCard.getCardSliderItemList().size() > 0) {
                    MediaCardSliderViewPager mediaCardSliderViewPager =
                            new MediaCardSliderViewPager(itemView.getContext(),
                                    mediaCard.getCardSliderItemList(), true, mediaCardSliderEventHandler);
                    imageSliderCardT1.setAdapter(mediaCardSliderViewPager);

                    // Dots appear only for two or more items. The dot adapter starts with index 0
                    // selected, matching the slider's first page.
                    if (mediaCard.getCardSliderItemList().size() > 1) {

                        PagingDotAdapter pagingDotAdapter = new PagingDotAdapter
                                (itemView.getContext(), mediaCard.getCardSliderItemList().size(), 0);
                        listPagingPhotos.setAdapter(pagingDotAdapter);
                        Log.d("@BannerCard", "#" + mediaCard.getCardSliderItemList().size() + "#" + pagingDotAdapter.getItemCount());
                        listPagingPhotos.setVisibility(View.VISIBLE);

                        imageSliderCardT1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageScrolled(int i, float v, int i1) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Keeps the selected dot on the visible page. Example: swiping to
                                // the third image selects dot index 2 and redraws the strip.
                                pagingDotAdapter.setSelIndex(position);
                                pagingDotAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onPageScrollStateChanged(int i) {
                            }
                        });
                    } else
                        listPagingPhotos.setVisibility(View.GONE);
                } else {
                    imageSliderCardT1.setAdapter(null);
                    listPagingPhotos.setVisibility(View.GONE);
                }

                // Any parse failure is caught and printed, and the date label then keeps whatever
                // text it already had.
                try {

                    // Helper.getDateStr's result must match the dd-MM-yyyy HH:mm:ss pattern for
                    // this parse to succeed.
                    Date date = sdf.parse(Helper.getDateStr(mediaCard.getCreatedDate()));
                    Calendar c = Calendar.getInstance(TimeZone.getDefault());

                    // c becomes the same time of day one calendar day ago, in the default time
                    // zone, and is used for the Yesterday test.
                    c.add(Calendar.DATE, -1);
                    String published_date = dateFormat.format(date).toString();
                    Log.d("@ChatMessage", dateFormat.format(date).toString() + "#@#" + dateFormat.format(new Date()).toString());
                    // Formatting each date to d MMM yyyy and parsing it back drops the time of
                    // day, so compareTo returns 0 exactly when both fall on the same calendar day.
                    // Other dates keep the plain day text.
                    if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                        published_date = "Today at " + timeFormat.format(date);
                    } else if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(c.getTime()))) == 0) {
                        published_date = "Yesterday at " + timeFormat.format(date);
                    }
                    // The raw order date value is appended in parentheses after the published
                    // text.
                    labelMediaPublishedDate.setText("Published on :" + published_date + "(" + mediaCard.getOrderDate() + ")");

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // A new click listener is set on every bind, and it captures this bind's
                // mediaCard, so the menu always acts on the card currently shown.
                btnCardMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each click replaces the shared popupWrapper and popupMenu fields, so
                        // only the most recently opened menu is referenced afterwards.
                        popupWrapper = new ContextThemeWrapper(itemView.getContext(), R.style.CardPopupMenuStyle);
                        popupMenu = new PopupMenu(popupWrapper, btnCardMenu);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_card, popupMenu.getMenu());

                        // For role value 10, pin and move items are removed. The card's creator
                        // keeps hide or show, delete, update and archive; everyone else sees none
                        // of these.
                        if (memberRole == 10) {
                            popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_card_move_up).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_card_move_down).setVisible(false);
                            // getCreatedBy must not be null here, since equals is called on it.
                            if (mediaCard.getCreatedBy().equals(loggedInUserId)) {

                                if (mediaCard.getVisibility() == 1) {
                                    popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                                    popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(true);
                                }else {
                                    popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(true);
                                    popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
                                }

                                popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(true);
                            } else {
                                popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
                            }

                        } else {
                            // Any other role gets the full menu
                            if (mediaCard.getIsPinned() == 1) {
                                // Only one of pin and unpin is shown, chosen from the card's
                                // current pin flag.
                                popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(true);
                            } else {
                                popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(false);
                            }

                            if (mediaCard.getVisibility() == 1) {
                                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(true);
                            }else {
                                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
                            }

                            popupMenu.getMenu().findItem(R.id.action_card_move_up).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_move_down).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(true);
                        }

                        // Storing the card before calling the handler is required, because the
                        // handler returns at once when selCard is null.
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                selCard = mediaCard;
                                cardMenuClickHandler(item.getItemId());
                                // Returning false leaves the event unconsumed. The popup still
                                // closes and the dismiss listener clears selCard.
                                return false;
                            }
                        });

                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                selCard = null;
                            }
                        });

                        // The popup is shown anchored to the row's menu button.
                        popupMenu.show();
                    }
                });

            }
        }

        @Override
        protected void onClear() {

        }

    }

    /**
     * Article row: tag, title, description, one photo with an optional play icon, pin and
     * hidden-state icons, a published-date label and the card menu.
     */
    private class ArticleCardViewHolder extends BaseViewHolder {

        private TextView labelT2TagTitle, labelT2CardTitle, labelT2CardDesc;
        private ImageView imgCardT2Photo, imgT2VideoPlay;
        private ProgressBar progressLoadingCards;
        private ImageView btnCardMenu, btnCardPin, btnCardVisibility;
        private TextView labelArticlePublishedDate;

        public ArticleCardViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            labelT2TagTitle = itemView.findViewById(R.id.labelT2TagTitle);
            labelT2CardTitle = itemView.findViewById(R.id.labelT2CardTitle);
            imgCardT2Photo = itemView.findViewById(R.id.imgCardT2Photo);
            imgT2VideoPlay = itemView.findViewById(R.id.imgT2VideoPlay);
            labelT2CardDesc = itemView.findViewById(R.id.labelT2CardDesc);
            progressLoadingCards = itemView.findViewById(R.id.progressLoadingCards);
            btnCardMenu = itemView.findViewById(R.id.btnCardMenu);
            btnCardMenu.setVisibility(View.VISIBLE);
            labelArticlePublishedDate = itemView.findViewById(R.id.labelArticlePublishedDate);
            btnCardPin = itemView.findViewById(R.id.btnCardPin);
            btnCardVisibility = itemView.findViewById(R.id.btnCardVisibility);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // Same null-safe lookup and icon rules as the banner row.
            MediaCard mediaCard = getMediaCard(position);

            if (mediaCard != null) {

                labelT2TagTitle.setText(mediaCard.getTagTitle());

                labelT2CardTitle.setText(mediaCard.getCardTitle());

                labelT2CardDesc.setText(mediaCard.getCardDesc());

                if (mediaCard.isInProgress())
                    progressLoadingCards.setVisibility(View.VISIBLE);
                else progressLoadingCards.setVisibility(View.GONE);

                if (mediaCard.getIsPinned() == 1)
                    btnCardPin.setVisibility(View.VISIBLE);
                else
                    btnCardPin.setVisibility(View.GONE);

                if (mediaCard.getVisibility() == 1) {
                    btnCardVisibility.setImageResource(R.drawable.ic_eye_close_black);
                    btnCardVisibility.setVisibility(View.VISIBLE);
                } else
                    btnCardVisibility.setVisibility(View.GONE);

                // Any pending Glide request on this ImageView is cleared first, so an earlier load
                // for a recycled row cannot finish into this card's image.
                GlideApp.with(itemView.getContext()).clear(imgCardT2Photo);
                if (mediaCard.getPhotoURL() != null && mediaCard.getPhotoURL().length() > 0) {

                    // Non-https paths are treated as local files
                    if (!mediaCard.getPhotoURL().startsWith("https")) {
                        // A missing local file falls back to the default image instead of leaving
                        // the view empty.
                        File photoFile = new File(mediaCard.getPhotoURL());
                        if (photoFile.exists())
                            imgCardT2Photo.setImageURI(Uri.fromFile(photoFile));
                        else
                            imgCardT2Photo.setImageResource(R.drawable.ic_image_default2);
                    } else {

                        // Remote images are loaded as bitmaps, fit inside the view, with Glide's
                        // disk cache used for both source and transformed results.
                        RequestOptions options = new RequestOptions()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

                        GlideApp.with(itemView.getContext())
                                .asBitmap()
                                .apply(options)
                                .load(mediaCard.getPhotoURL())
                                .into(imgCardT2Photo);

                    }
                } else {
                    imgCardT2Photo.setImageResource(R.drawable.ic_image_default2);
                }

                // The play icon shows only for card types 1 and 2.
                if (mediaCard.getType() == 1 || mediaCard.getType() == 2)
                    imgT2VideoPlay.setVisibility(View.VISIBLE);
                else
                    imgT2VideoPlay.setVisibility(View.GONE);

                // Same day-only comparison as the banner row. Example: a card created earlier
                // today at 21:05 reads Today at 09:05:PM, followed by its order date in
                // parentheses.
                try {

                    Date date = sdf.parse(Helper.getDateStr(mediaCard.getCreatedDate()));
                    Calendar c = Calendar.getInstance(TimeZone.getDefault());

                    c.add(Calendar.DATE, -1);
                    String published_date = dateFormat.format(date).toString();
                    Log.d("@ChatMessage", dateFormat.format(date).toString() + "#@#" + dateFormat.format(new Date()).toString());
                    if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(new Date()))) == 0) {
                        published_date = "Today at " + timeFormat.format(date);
                    } else if (dateFormat.parse(dateFormat.format(date)).compareTo(dateFormat.parse(dateFormat.format(c.getTime()))) == 0) {
                        published_date = "Yesterday at " + timeFormat.format(date);
                    }
                    labelArticlePublishedDate.setText("Published on :" + published_date + "(" + mediaCard.getOrderDate() + ")");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Builds the same themed popup with the same role and creator rules as the banner
                // menu, captured per bind.
                btnCardMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        popupWrapper = new ContextThemeWrapper(itemView.getContext(), R.style.CardPopupMenuStyle);
                        popupMenu = new PopupMenu(popupWrapper, btnCardMenu);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_card, popupMenu.getMenu());

                        // Role value 10 hides pin and move. The creator check decides whether the
                        // edit and visibility items stay.
                        if (memberRole == 10) {
                            popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_card_move_up).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_card_move_down).setVisible(false);
                            if (mediaCard.getCreatedBy().equals(loggedInUserId)) {

                                if (mediaCard.getVisibility() == 1) {
                                    popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                                    popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(true);
                                }else {
                                    popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(true);
                                    popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
                                }

                                popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(true);
                            } else {
                                popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
                            }

                        } else {
                            // Any other role gets the full menu
                            if (mediaCard.getIsPinned() == 1) {
                                popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(true);
                            } else {
                                popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(false);
                            }

                            if (mediaCard.getVisibility() == 1) {
                                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(true);
                            }else {
                                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(true);
                                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
                            }

                            popupMenu.getMenu().findItem(R.id.action_card_move_up).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_move_down).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(true);
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Must run before cardMenuClickHandler, which does nothing while
                                // selCard is null.
                                selCard = mediaCard;
                                cardMenuClickHandler(item.getItemId());
                                return false;
                            }
                        });

                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                selCard = null;
                            }
                        });

                        popupMenu.show();
                    }
                });

            }
        }

        @Override
        protected void onClear() {

        }
    }

    /**
     * Gives the carousel and list card menus the banner's limits for role value 10: no pin, unpin
     * or move, and only the card's creator keeps hide/show, delete, update and archive.
     */
    private void limitCardMenuForRole(MediaCard mediaCard) {
        if (memberRole == 10) {
            popupMenu.getMenu().findItem(R.id.action_card_pin).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_card_unpin).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_card_move_up).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_card_move_down).setVisible(false);
            // Unlike the banner menu, the creator keeps the menu's default hide and show items
            // rather than having one of them chosen from the card's visibility. getCreatedBy must
            // not be null.
            if (!mediaCard.getCreatedBy().equals(loggedInUserId)) {
                popupMenu.getMenu().findItem(R.id.action_card_delete).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_card_update).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_card_archive).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_card_hide).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_card_show).setVisible(false);
            }
        }
    }

    /**
     * Holder for the carousel layout. Only the menu is wired; the card menu is shown without the
     * themed wrapper, with the banner's role-10 limits.
     */
    private class CarouselCardViewHolder extends BaseViewHolder {
        private TextView labelT3TagTitle;
        private NestedScrollView panelT3CardList;
        private RecyclerView listCardT3Carousel;
        private ProgressBar progressLoadingCards;
        private ImageView btnCardMenu;
        public CarouselCardViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            labelT3TagTitle = itemView.findViewById(R.id.labelT3TagTitle);
            panelT3CardList = itemView.findViewById(R.id.panelT3CardList);
            listCardT3Carousel = itemView.findViewById(R.id.listCardT3Carousel);
            // The inner carousel list scrolls horizontally. No adapter is set on it in this
            // holder.
            listCardT3Carousel.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            progressLoadingCards = itemView.findViewById(R.id.progressLoadingCards);
            btnCardMenu = itemView.findViewById(R.id.btnCardMenu);
            btnCardMenu.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // Reads the list directly, so a position past the end throws instead of giving null,
            // and the null check only covers a null element.
            MediaCard mediaCard = mediaCardList.get(position);

            if (mediaCard != null) {

                btnCardMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This popup uses the row's own context, which also serves the handler's toasts.
                        popupWrapper = itemView.getContext();
                        // The popup is built on the row's context without the CardPopupMenuStyle
                        // wrapper, and pin, unpin and move items keep their menu defaults unless
                        // role value 10 hides them.
                        popupMenu = new PopupMenu(itemView.getContext(), btnCardMenu);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_card, popupMenu.getMenu());
                        // The popup must be assigned to popupMenu before this call, because
                        // limitCardMenuForRole edits the shared field.
                        limitCardMenuForRole(mediaCard);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Same selCard hand-off as the other rows, cleared again by the
                                // dismiss listener below.
                                selCard = mediaCard;
                                cardMenuClickHandler(item.getItemId());
                                return false;
                            }
                        });

                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                selCard = null;
                            }
                        });

                        popupMenu.show();
                    }
                });

            }
        }

        @Override
        protected void onClear() {

        }
    }

    /**
     * Holder for the list layout. Its inner list scrolls vertically; the menu is wired exactly
     * like the carousel's.
     */
    private class ListCardViewHolder extends BaseViewHolder {
        private TextView labelT4TagTitle;
        private NestedScrollView panelT4CardList;
        private RecyclerView listCardT4;
        private ProgressBar progressLoadingCards;
        private ImageView btnCardMenu;

        public ListCardViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            labelT4TagTitle = itemView.findViewById(R.id.labelT4TagTitle);
            panelT4CardList = itemView.findViewById(R.id.panelT4CardList);
            listCardT4 = itemView.findViewById(R.id.listCardT4);
            // The inner list scrolls vertically. No adapter is set on it in this holder.
            listCardT4.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            progressLoadingCards = itemView.findViewById(R.id.progressLoadingCards);
            btnCardMenu = itemView.findViewById(R.id.btnCardMenu);
            btnCardMenu.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // Direct list lookup, as in the carousel row, so a position past the end throws.
            MediaCard mediaCard = mediaCardList.get(position);

            if (mediaCard != null) {

                btnCardMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toasts raised by the handler for this menu use this context.
                        popupWrapper = itemView.getContext();
                        popupMenu = new PopupMenu(itemView.getContext(), btnCardMenu);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_card, popupMenu.getMenu());
                        // Applies the same role-10 limits as the carousel, editing the popup just
                        // stored in popupMenu.
                        limitCardMenuForRole(mediaCard);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                selCard = mediaCard;
                                cardMenuClickHandler(item.getItemId());
                                return false;
                            }
                        });

                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                selCard = null;
                            }
                        });

                        popupMenu.show();
                    }
                });
            }
        }

        @Override
        protected void onClear() {

        }
    }

}
