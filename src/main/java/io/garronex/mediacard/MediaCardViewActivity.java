/*
 * Shows a board's media cards in a paged, pull-to-refresh list, lets permitted users post new
 * cards, and lets them reorder, pin, hide or delete existing ones. onCreate reads the channel,
 * page and board identifiers from the launching Intent, wires the list, adapter and presenter, and
 * asks the presenter for the board's card count. The count callback sets the page total, requests
 * the first batch and installs the scroll listener that asks for more. Each batch callback then
 * appends cards and adds or removes the adapter's trailing loading row. A new card is inserted at
 * once in an in-progress state, and the server reply later fills it in by key. Adapter events and
 * server replies both pass through the presenter, which reports back through the view callbacks
 * below.
 */
package io.garronex.mediacard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.garronex.BaseAppCompatActivity;
import io.garronex.MediaCardPostActivity;
import io.garronex.PaginationScrollListener;
import io.garronex.R;
import io.garronex.adapter.MediaCardSliderViewPager;
import io.garronex.model.CardSliderItem;
import io.garronex.model.MediaCard;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaCardViewActivity extends BaseAppCompatActivity implements MediaCardViewMVP.MediaCardView,
        SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "@MediaCardViewActivity" ;
    private SwipeRefreshLayout swipeRefreshMediaCards;

    /**
     * Receives slider actions from inside cards; the handler built in onCreate answers both
     * actions with a toast and nothing else.
     */
    private MediaCardSliderViewPager.MediaCardSliderEventHandler mediaCardSliderEventHandler;
    /**
     * Receives per-card actions from the adapter; the implementation in onCreate scrolls the list
     * where needed and forwards each action to the presenter.
     */
    private MediaCardViewAdapter.MediaCardViewEventListener mediaCardViewEventListener;
    private RecyclerView listMediaCards;
    /**
     * Declared as the general type but always holds the vertical LinearLayoutManager created in
     * onCreate, which both the pagination listener and the scroll calls depend on.
     */
    private RecyclerView.LayoutManager linearLayoutManager;

    private FloatingActionButton btnAddMediaCard;

    private StorageReference storageReference;
    private MediaCardViewAdapter mediaCardViewAdapter;

    private TextView labelChannelOwner, labelChatChannelTitle, labelChatPageTitle, labelNoMediaCardsExist;
    private ProgressBar progressLoadingCards;
    private ImageView imgBack, imgMediaCardMenu, imgChannelOwner;

    /**
     * Filled from Intent extras; if the activity starts without extras they all stay null, and
     * boardKey is the scope of every count and list request.
     */
    private String channelKey, loggedInUserId, channelTitle, channelOwnerName, pageTitle, pageKey,
            boardKey;
    /**
     * Bundle.getInt returns 0 for a missing key, so with absent extras all three are 0, which is
     * enough to show the add button in onCreate.
     */
    private int channelType, channelRole, memberRole;

    private MediaCardViewMVP.MediaCardPresenter mediaCardPresenter;
    /**
     * Pages are counted from 1; comparing currentPage with PAGE_START tells the load callbacks
     * whether a loading row from an earlier page must be removed first.
     */
    public static final int PAGE_START = 1;
    private int currentPage = PAGE_START;

    /**
     * Read through the scroll listener's isLastPage and isLoading overrides, so setting these
     * fields here stops or allows further loads without replacing the listener.
     */
    private boolean isLastPage = false;
    /**
     * limit is the page size sent with every list request; totalPages is derived from
     * totalCardsCount and limit, and stays 1 until a positive count arrives.
     */
    private int totalPages = 1, totalCardsCount=0, limit = 20;
    private boolean isLoading = false;
    /**
     * Running counter used as the id of generated cards and of each newly posted card; onRefresh
     * resets it to 0.
     */
    int itemCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_media_card_view);
        // Without extras every string field stays null and every int field stays 0, and the rest
        // of onCreate proceeds with those values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loggedInUserId = extras.getString("user_id");
            channelKey = extras.getString("channel_key");
            pageKey = extras.getString("page_key");
            boardKey = extras.getString("board_key");
            channelTitle = extras.getString("channel_title");
            channelOwnerName = extras.getString("channel_owner");
            pageTitle = extras.getString("page_title");
            channelType = extras.getInt("channel_type");
            channelRole = extras.getInt("channel_role");
            memberRole = extras.getInt("member_role");

            Log.d(TAG,"Key :"+boardKey);
        }

        storageReference = FirebaseStorage.getInstance().getReference();
        imgBack = findViewById(R.id.imgBack);
        imgChannelOwner = findViewById(R.id.imgChannelOwner);
        labelChannelOwner = findViewById(R.id.labelChannelOwner);

        labelChatChannelTitle = findViewById(R.id.labelChatChannelTitle);
        labelChatPageTitle = findViewById(R.id.labelChatPageTitle);
        imgMediaCardMenu = findViewById(R.id.imgMediaCardMenu);

        swipeRefreshMediaCards = findViewById(R.id.swipeRefreshMediaCards);
        listMediaCards = findViewById(R.id.listMediaCards);
        labelNoMediaCardsExist = findViewById(R.id.labelNoMediaCardsExist);

        btnAddMediaCard = findViewById(R.id.btnAddMediaCard);

        progressLoadingCards = findViewById(R.id.progressLoadingCards);

        // This activity's onRefresh handles the pull gesture and restarts paging from the first
        // page.
        swipeRefreshMediaCards.setOnRefreshListener(this);


        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip a full relayout on inserts and removals.
        listMediaCards.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listMediaCards.setLayoutManager(linearLayoutManager);

        // setView must run before any request, because every presenter reply arrives through the
        // view callbacks of this activity.
        mediaCardPresenter = new MediaCardViewPresenter(new MediaCardViewModel());
        mediaCardPresenter.setView(this);
        // The button is shown when channelRole is 0 or 2 or memberRole is 10 or 11;
        // onMediaCardRole may later apply its own test, and whichever runs last decides.
        if(channelRole == 0 || channelRole == 2 ||
                memberRole == 10 || memberRole== 11){
            btnAddMediaCard.show();
        }else{
            btnAddMediaCard.hide();
        }

        mediaCardViewEventListener = new MediaCardViewAdapter.MediaCardViewEventListener() {
            @Override
            public void moveCardUp(MediaCard mediaCard,MediaCard swapCard, Timestamp curCardTimestamp,
                                   Timestamp prevCardTimestamp, int gotoPosition) {
                // The list scrolls to the target position first, and then both cards and both
                // timestamps go to the presenter; the outcome arrives only as a toast in
                // onMediaCardOrderChangeHandler.
                linearLayoutManager.scrollToPosition(gotoPosition);
                mediaCardPresenter.updateCardOrder(mediaCard, swapCard,curCardTimestamp, prevCardTimestamp);
            }

            @Override
            public void moveCardDown(MediaCard mediaCard, MediaCard swapCard, Timestamp curCardTimestamp,
                            Timestamp prevCardTimestamp, int gotoPosition) {
                linearLayoutManager.scrollToPosition(gotoPosition);
                mediaCardPresenter.updateCardOrder(mediaCard, swapCard, curCardTimestamp, prevCardTimestamp);
            }

            @Override
            public void updateCard(MediaCard mediaCard) {

            }

            @Override
            public void pinCard(MediaCard mediaCard) {
                // Scrolls to the first position, then asks the presenter to save the pin change;
                // success or failure is reported in onMediaCardPinStatusChangeHandler.
                linearLayoutManager.scrollToPosition(0);
                mediaCardPresenter.updateCardPin(mediaCard);
            }

            @Override
            public void unPinCard(MediaCard mediaCard) {
                // For an unpin, the adapter works out where the card belongs by its sort order;
                // the list scrolls there and is fully rebound before the change is sent.
                int position = mediaCardViewAdapter.getCardPositionBySort(mediaCard);
                linearLayoutManager.scrollToPosition(position);
                mediaCardViewAdapter.notifyDataSetChanged();
                mediaCardPresenter.updateCardPin(mediaCard);
            }

            @Override
            public void archiveCard(MediaCard mediaCard) {

            }

            @Override
            public void hideCard(MediaCard mediaCard) {
                // Hide and show call the same presenter method with only the card, so the
                // direction of the change must be read from the card itself.
                mediaCardPresenter.updateCardVisibilityStatus(mediaCard);
            }

            @Override
            public void showCard(MediaCard mediaCard) {
                mediaCardPresenter.updateCardVisibilityStatus(mediaCard);
            }

            @Override
            public void deleteCard(MediaCard mediaCard) {
                // The deletion result comes back in onMediaCardDeleteResponseHandler, which only
                // shows a toast on "ok".
                mediaCardPresenter.deleteCard(mediaCard);
            }
        };
        mediaCardSliderEventHandler = new MediaCardSliderViewPager.MediaCardSliderEventHandler() {
            @Override
            public void changeModeToEdit() {
                Toast.makeText(MediaCardViewActivity.this, "Need to change to edit mode", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void removeSliderItem(CardSliderItem cardSliderItem) {
                Toast.makeText(MediaCardViewActivity.this, "Remove slider item", Toast.LENGTH_SHORT).show();
            }
        };
        // The adapter starts with an empty list that the load callbacks fill; the user id and both
        // roles are given to it at construction.
        mediaCardViewAdapter = new MediaCardViewAdapter(new ArrayList<MediaCard>(),
                mediaCardSliderEventHandler, mediaCardViewEventListener,
                loggedInUserId, channelRole, memberRole);
        listMediaCards.setAdapter(mediaCardViewAdapter);

        // Only the count is requested here; the first page is requested after the count arrives in
        // onMediaCardCountResponse, so totalPages is known before paging starts.
        mediaCardPresenter.getCardsCount(boardKey);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnAddMediaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23, storage access needs runtime permission: if both are granted the
                // post screen opens at once, otherwise they are requested and
                // onRequestPermissionsResult opens the screen after a grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MediaCardViewActivity.this, MediaCardPostActivity.class);
                        // The same request code 56461 is used for this launch, for the permission
                        // request and in both result handlers, which match on it.
                        startActivityForResult(intent, 56461);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 56461);
                    }
                } else {
                    Intent intent = new Intent(MediaCardViewActivity.this, MediaCardPostActivity.class);
                    startActivityForResult(intent, 56461);
                }
            }
        });
        updateActionBar();
    }

    /**
     * Fills the header from the extras. Type 0 shows a fixed owner label; types 1 and 2 share an
     * icon, and type 3 has its own; each of types 1 to 3 appends a possessive suffix to the
     * owner's name. For any other type, the icon and owner label keep whatever the layout defines.
     */
    private void updateActionBar(){
        labelChatChannelTitle.setText(channelTitle);
        if(channelType == 0) {
            imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
            labelChannelOwner.setText("ME : ");
        }else if(channelType == 1 || channelType == 2) {
            imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
            if (channelType == 1) {
                labelChannelOwner.setText(channelOwnerName + "'s : ");
            }else if(channelType == 2){
                labelChannelOwner.setText(channelOwnerName +"'s : ");
            }
        }else if(channelType== 3) {
            imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
            labelChannelOwner.setText(channelOwnerName + "'s : ");
        }
        labelChatPageTitle.setText(pageTitle);
    }

    @Override
    public void onMediaCardCountResponse(int count) {
        this.totalCardsCount = count;
        if(this.totalCardsCount > 0) {
            // Example: 45 cards with limit 20 gives 45 / 20 = 2.25, rounded up to 3 pages. A count
            // of 0 skips this step and leaves totalPages unchanged.
            totalPages = (int) Math.ceil((double) totalCardsCount / limit);
            Log.d("@PagingDebug","Count :"+count+"###"+totalPages);
        }
        if(totalCardsCount == 0){
            labelNoMediaCardsExist.setVisibility(View.VISIBLE);
        }else{
            labelNoMediaCardsExist.setVisibility(View.GONE);
        }
        // Requests the first batch with the page size and a 0 argument; the cards arrive in
        // onLoadCardsResponseHandler.
        mediaCardPresenter.getList(boardKey, limit, 0);

        // The listener receives totalPages as it stands now, while its isLastPage and isLoading
        // overrides read this activity's fields live on each scroll.
        listMediaCards.addOnScrollListener(new PaginationScrollListener(linearLayoutManager,totalPages) {
            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public void loadMoreItems() {
                Log.d("@BoardDebug","loadMoreItems: called!!!");
                // isLoading is set before the request so the listener does not trigger again until
                // onLoadCardsResponseHandler clears it. currentPage is advanced so that handler
                // removes the loading row and compares the new page with totalPages.
                isLoading = true;
                currentPage +=1;
                mediaCardPresenter.getList(boardKey, limit, 0);
            }
        });
        // The progress bar is hidden once the requests are issued, not when their data arrives.
        progressLoadingCards.setVisibility(View.GONE);

    }

    /**
     * After a 2000 ms delay posted through a Handler on the calling thread's looper, builds ten
     * cards and runs the same paging bookkeeping as onLoadCardsResponseHandler. The second card
     * gets two photo slider items, the fifth gets three, and every other card gets one item with
     * id 1 and no photo path. Ids come from itemCount, so they keep rising across calls until a
     * refresh.
     */
    private void loadMediaCards(){
        String[] photos = {"https://androidwave.com/media/images/img_baseball.jpg",
                "https://androidwave.com/media/images/img_tennis.jpg"};
        String[] photos2 = {"https://androidwave.com/media/images/img_badminton.jpg",
                "https://androidwave.com/media/images/img_tabletennis.jpg",
                "https://androidwave.com/media/images/img_basketball.jpg"};
        final List<MediaCard> mediaCardList = new ArrayList<>();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<10; i++) {
                    itemCount +=1;
                    MediaCard mediaCard = new MediaCard();
                    mediaCard.setId(itemCount);
                    mediaCard.setServerKey(Helper.getRandomString(16));
                    mediaCard.setLocalKey("");
                    mediaCard.setInProgress(false);
                    mediaCard.setCardType(1);
                    long currentTime = System.nanoTime();
                    mediaCard.setTagTitle("Banner title "+mediaCard.getId()+"#"+currentTime);
                    mediaCard.setCardTitle("This is a banner title "+mediaCard.getId());
                    mediaCard.setCardDesc("This is a banner description "+mediaCard.getId());
                    mediaCard.setCreatedDate(currentTime);
                    mediaCard.setOrderDate(currentTime);

                    if(i==1) {
                        for (int j = 0; j < photos.length; j++) {
                            CardSliderItem item = new CardSliderItem();
                            item.setId(j);
                            item.setPhotoPath(photos[j]);
                            item.setType(0);
                            mediaCard.getCardSliderItemList().add(item);
                        }
                    }else if(i==4){
                        for (int j = 0; j < photos2.length; j++) {
                            CardSliderItem item = new CardSliderItem();
                            item.setId(j);
                            item.setPhotoPath(photos2[j]);
                            item.setType(0);

                            mediaCard.getCardSliderItemList().add(item);
                        }
                    }else{
                        CardSliderItem item = new CardSliderItem();
                        item.setId(1);
                        mediaCard.getCardSliderItemList().add(item);
                    }
                    mediaCardList.add(mediaCard);
                }
                // Same rule as in onLoadCardsResponseHandler: from the second page on, the
                // trailing loading row is removed before appending and re-added only while pages
                // remain.
                if (currentPage != PAGE_START) {
                    Log.d("@PagingDebug","Remove loading called."+currentPage);
                    mediaCardViewAdapter.removeLoading();
                }
                mediaCardViewAdapter.addAllCards(mediaCardList);
                swipeRefreshMediaCards.setRefreshing(false);

                if (currentPage < totalPages) {
                    Log.d("@PagingDebug","Loader added"+mediaCardViewAdapter.getItemCount());
                    mediaCardViewAdapter.addLoading();
                } else {
                    isLastPage = true;
                }
                isLoading = false;
            }
        }, 2000);
    }

    @Override
    public void onRefresh() {

        // The counters and flags are reset before the adapter is cleared, so the reply is handled
        // as page 1 and no loading row is removed. totalPages keeps the value from the last count.
        itemCount = 0;
        currentPage = PAGE_START;
        isLastPage = false;
        mediaCardPresenter.clearListQuery();
        mediaCardViewAdapter.clear();
        mediaCardPresenter.getList(boardKey, limit, 0);

    }

    @Override
    public void onMediaCardRole(int myRole) {
        // Shows the button for roles 0 and 1, independent of the channelRole and memberRole test
        // in onCreate.
        if(myRole==0 || myRole==1){
            btnAddMediaCard.show();
        }else{
            btnAddMediaCard.hide();
        }
    }

    @Override
    public void onPostMediaResponseHandler(Map<String, Object> response) {
        // On "ok", looks up the in-progress card by the server_key that onActivityResult
        // generated, overwrites its fields with the server's values and clears its in-progress
        // flag. Any exception is caught and only printed, leaving the card as it was: for example
        // a missing status, a JSON error, or a failed lookup that makes the first setter throw.
        try{
            hideProgressBar();
            Log.d("@CardRes","Response :"+response);
            if(response.get("status").toString().equals("ok")){
                JSONObject meta = new JSONObject(response.get("meta").toString());
                MediaCard postedCard = mediaCardViewAdapter.getMediaCardByKey(meta.get("server_key").toString());
                // The id becomes the adapter's item count plus one at the moment of the reply.
                postedCard.setId(mediaCardViewAdapter.getItemCount()+1);
                postedCard.setLocalKey("");
                postedCard.setInProgress(false);
                postedCard.setTagTitle(meta.getString("tag_title"));
                postedCard.setCardTitle(meta.getString("title"));
                postedCard.setCardDesc(meta.getString("desc"));
                // Server type 0 maps to card type 1, a slider built from the medias array, in
                // which each element is a JSON string holding thumb_url and mtype. Type 1 maps to
                // card type 2, a single photo. Any other value leaves the type fields untouched.
                if(meta.getInt("type")== 0){
                    postedCard.setCardType(1);
                    // The slider list is cleared first so the items added when the card was
                    // created are not duplicated.
                    postedCard.getCardSliderItemList().clear();
                    JSONArray medias = new JSONArray(meta.getString("medias"));
                    for(int j = 0; j < medias.length(); j++) {
                        JSONObject mediaObject = new JSONObject(medias.getString(j));
                        CardSliderItem item = new CardSliderItem();
                        item.setId(j);
                        item.setPhotoPath(mediaObject.getString("thumb_url"));
                        item.setType(mediaObject.getInt("mtype"));
                        postedCard.getCardSliderItemList().add(item);
                    }
                }else if(meta.getInt("type")== 1){
                    postedCard.setCardType(2);
                    postedCard.setPhotoURL(meta.getString("photo"));
                    postedCard.setType(meta.getInt("mtype"));
                    Log.d("@CardRes","Photo URL:"+postedCard.getPhotoURL());
                }

                // String.valueOf turns a missing msgId into the text "null" instead of throwing;
                // the returned position is only logged.
                int position = mediaCardViewAdapter.addOrUpdateCard(postedCard,
                        String.valueOf(response.get("msgId")), meta.get("local_key").toString());
                Log.d("@CardRes","Position :"+position+"#"+meta.get("local_key").toString()+
                        "=="+postedCard.getServerKey());
                Toast.makeText(this,"Media card posted successfully!!!",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"Post card failed!",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadCardsResponseHandler(List<MediaCard> cards) {
        // Example with 45 cards and limit 20, so 3 pages: pages 1 and 2 each end with a loading
        // row, and pages 2 and 3 remove the previous one first. At page 3, currentPage equals
        // totalPages, so no row is added and isLastPage becomes true.
        if (currentPage != PAGE_START) {
            Log.d("@PagingDebug","Remove loading called."+currentPage);
            mediaCardViewAdapter.removeLoading();
        }
        mediaCardViewAdapter.addAllCards(cards);
        // Stops the refresh spinner whether the batch came from a pull, the first load or a
        // scroll.
        swipeRefreshMediaCards.setRefreshing(false);

        if (currentPage < totalPages) {
            Log.d("@PagingDebug","Loader added"+mediaCardViewAdapter.getItemCount());
            mediaCardViewAdapter.addLoading();
        } else {
            isLastPage = true;
        }
        // Cleared last, so a scroll event can start the next load only after the loading row and
        // page flags are settled.
        isLoading = false;
    }

    @Override
    public void onMediaCardDeleteResponseHandler(String status) {
        // A null status is ignored; unlike the pin, visibility and order handlers, a status other
        // than "ok" shows nothing here.
        if(status!=null){
            if(status.equals("ok")){
                Toast.makeText(this,"Media card deleted successfully!!!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMediaCardPinStatusChangeHandler(String status, int value) {
        // Null status shows nothing; any other value than "ok" is reported as a failure.
        if(status!=null){
            if(status.equals("ok")){
                Toast.makeText(this,"Media card pin status changed successfully",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"Media card pin status change failed!!!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMediaCardVisibilityChangeHandler(String status) {
        if(status!=null){
            if(status.equals("ok")){
                Toast.makeText(this,"Media card visibility changed successfully",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"Media card visibility change failed!!!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMediaCardOrderChangeHandler(String status) {
        if(status!=null){
            if(status.equals("ok")){
                Toast.makeText(this,"Media card order changed successfully",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"Media card order change failed!!!",Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void loadCards() {

    }

    @Override
    public void showProgressBar() {

    }

    @Override
    public void hideProgressBar() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("@CardRes","GOT ACTIVITY RESULT RESPONSE FROM:"+requestCode+"@"+resultCode+"=-1");
        if(requestCode == 56461 && data!=null){
            try{
                if(data.getStringExtra("status").equals("ok")){
                    JSONObject mediaCardData = new JSONObject(data.getStringExtra("data"));
                    Log.d("@CardRes",String.valueOf(mediaCardData));
                    showProgressBar();
                    // A single random 16-character key is written as both server_key and local_key
                    // in the posted JSON and on the card, which lets onPostMediaResponseHandler
                    // find this card again.
                    String uniqueKey = Helper.getRandomString(16);
                    mediaCardData.put("server_key", uniqueKey);
                    mediaCardData.put("local_key", uniqueKey);

                    MediaCard mediaCard = new MediaCard();
                    mediaCard.setId(itemCount);
                    mediaCard.setServerKey(uniqueKey);
                    mediaCard.setLocalKey(uniqueKey);
                    // Marked in progress until the server reply clears the flag.
                    mediaCard.setInProgress(true);
                    mediaCard.setTagTitle(mediaCardData.getString("tag_title"));
                    mediaCard.setCardTitle(mediaCardData.getString("title"));
                    mediaCard.setCardDesc(mediaCardData.getString("desc"));
                    mediaCard.setCreatedDate(System.currentTimeMillis());

                    // Defaults: the current time, at position 0. Both change only when a pinned
                    // card exists.
                    Timestamp timestamp = Timestamp.now();
                    int position = 0;
                    MediaCard pinnedCard = mediaCardViewAdapter.getLastPinCard();
                    if(pinnedCard!=null){
                        // The new card goes directly below the last pinned card.
                        position = mediaCardViewAdapter.getCardPosition(pinnedCard)+1;
                        // Takes whole seconds of the pinned card's millisecond order date plus
                        // one, keeping its nanoseconds. Example: 5250 ms / 1000 = 5 (integer
                        // division drops 250), then + 1 = 6 seconds.
                        timestamp = new Timestamp(pinnedCard.getOrderDate()/1000 +1, (int) pinnedCard.getOrderDateNanoSeconds());
                        // Check next card and if it's timestamp had greater than current timestamp
                        // then change timestamp accordingly.
                        MediaCard nextCard =  mediaCardViewAdapter.getMediaCard(position);
                        if(nextCard!=null){
                            Log.d("@NewCardDebug","Next card:"+timestamp.toDate().getTime()+"<="+nextCard.getOrderDate());
                            // If one second past the pinned card would not be later than the card
                            // at position, the new card's time moves to one second past that
                            // card instead. Both sides here are milliseconds.
                            if(timestamp.toDate().getTime() <= nextCard.getOrderDate()){
                                timestamp = new Timestamp(nextCard.getOrderDate()/1000 +1, (int) nextCard.getOrderDateNanoSeconds());
                            }
                        }else{
                            Log.d("@NewCardDebug","No Next card exist!!!");
                        }
                        // toDate().getTime() turns the chosen timestamp back into milliseconds for
                        // the card, with nanoseconds stored separately. The same timestamp object
                        // goes to onPostCard, so the local and sent order values match.
                        mediaCard.setOrderDate(timestamp.toDate().getTime());
                        mediaCard.setOrderDateNanoSeconds(timestamp.getNanoseconds());
                    }else{
                        mediaCard.setOrderDate(timestamp.toDate().getTime());
                        mediaCard.setOrderDateNanoSeconds(timestamp.getNanoseconds());
                    }

                    // Same type mapping as in onPostMediaResponseHandler: 0 becomes a slider card
                    // of type 1, and 1 becomes a single-photo card of type 2.
                    if(mediaCardData.getInt("type")== 0){
                        mediaCard.setCardType(1);
                        JSONArray medias = new JSONArray(mediaCardData.getString("medias"));
                        for(int j = 0; j < medias.length(); j++) {
                            JSONObject mediaObject = new JSONObject(medias.getString(j));
                            CardSliderItem item = new CardSliderItem();
                            item.setId(j);
                            item.setPhotoPath(mediaObject.getString("thumb_url"));
                            item.setType(mediaObject.getInt("mtype"));
                            mediaCard.getCardSliderItemList().add(item);
                        }
                    }else if(mediaCardData.getInt("type")== 1){
                        mediaCard.setCardType(2);
                        mediaCard.setPhotoURL(mediaCardData.getString("photo"));
                        mediaCard.setType(mediaCardData.getInt("mtype"));
                        Log.d("@CardRes","Photo URL:"+mediaCard.getPhotoURL());
                    }
                    // The card appears at once at the computed position, and the list scrolls to
                    // it before the server has answered.
                    mediaCardViewAdapter.addCard(mediaCard, position);
                    Log.d("@CardRes","Position :"+ 0+" #"+mediaCard.getServerKey());
                    linearLayoutManager.scrollToPosition(position);

                    // Checked after the insertion, so the empty-board label is hidden as soon as
                    // the adapter reports any item.
                    if(mediaCardViewAdapter.getItemCount() == 0){
                        labelNoMediaCardsExist.setVisibility(View.VISIBLE);
                    }else{
                        labelNoMediaCardsExist.setVisibility(View.GONE);
                    }
                    // Keeps the page math current. Example: going from 40 to 41 cards with limit
                    // 20 gives ceil(2.05) = 3 pages instead of 2.
                    totalCardsCount += 1;
                    totalPages = (int) Math.ceil((double) totalCardsCount / limit);

                    // Sends the original card JSON with both keys added, plus the computed
                    // timestamp; the reply comes back in onPostMediaResponseHandler.
                    mediaCardPresenter.onPostCard(mediaCardData, loggedInUserId, boardKey,
                            channelKey, pageKey, timestamp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try{
            // Acts only on request 56461 with exactly two results, which follow the order
            // requested: write, then read. The post screen opens only if both are granted; a
            // denial does nothing, so the user has to tap the button again.
            if (grantResults.length > 0 && requestCode == 56461 && grantResults.length == 2) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(MediaCardViewActivity.this, MediaCardPostActivity.class);
                    startActivityForResult(intent, 56461);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
