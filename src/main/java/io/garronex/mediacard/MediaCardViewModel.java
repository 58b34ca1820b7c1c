/*
 * Loads, posts and edits media cards kept as documents under
 * board_conversations/{boardKey}/messages in Cloud Firestore, and reports results to the
 * presenter's MediaCardsEventListener through callbacks rather than return values. A card list
 * comes from the local DAO first and falls back to Firestore, paged with a cursor query held in
 * the next field; each non-empty server page replaces that cursor and refreshQuery clears it.
 * Posting first uploads local images to Firebase Storage under cards/, swaps the local paths in
 * the card's JSON for download URLs, and only then adds the message document through postCard.
 * Pin, visibility, order and delete edits each write straight to the card's document and answer
 * with an "ok" or "fail" string.
 */
package io.garronex.mediacard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.garronex.MainApp;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.CardSliderItem;
import io.garronex.model.MediaCard;
import io.garronex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model side of the media card MVP contract; all Firestore and Storage work is asynchronous, so
 * every public method returns before its listener fires.
 */
public class MediaCardViewModel implements MediaCardViewMVP.MediaCardModel {

    private StorageReference storageReference;
    private FirebaseFirestore firebaseFirestore;
    private RapoDBHelper dbHelper;
    private RapoChannelDAO rapoChannelDAO;
    /**
     * Cursor for the next server page: it is built from the last document of the previous page, so
     * a non-null value means the next fetch continues after that document. It is not tied to a
     * boardKey, and only refreshQuery resets it to start from the first page again.
     */
    private Query next = null;

    /**
     * Firebase instances are the library's shared defaults; the DAO is reached through the DB
     * helper built on the application context, so this object holds no Activity reference.
     */
    public MediaCardViewModel() {
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        dbHelper = RapoDBHelper.getRapoDBInstance(MainApp.getContext());
        rapoChannelDAO = RapoChannelDAO.getInstance(dbHelper);
    }


    /**
     * Offset applies only to the local DAO read; the server path ignores it and pages with the
     * next cursor instead, ordered by pin descending and then otime descending, so pinned cards
     * come first and newer order times lead within each group.
     */
    @Override
    public void getMediaCardList(String boardKey,final int limit, int offset, MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener mediaCardsEventListener) {
        // The list returned by the DAO is the same list that the server callbacks later fill and
        // pass back, so the listener receives local cards or server cards, never a mix.
        List<MediaCard> mediaCardList = rapoChannelDAO.getBoardCards(boardKey,limit,offset);
        // Firestore is queried only when the local store has nothing for this page; any local card
        // at all short-circuits to the else branch at the end.
        if(mediaCardList.size() == 0){
            //Get list from server
            Log.d("@BoardDebug","Getting board cards..."+boardKey);
            // With a cursor in place this fetches the page after the last one seen, for example
            // documents 6 to 10 when limit is 5 and the first page held 5.
            if(next != null){
                Log.d("@BoardDebug","Getting next five cards from query ");
                next.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        try{
                            if (task.isSuccessful()) {
                                // An empty page means the server list is exhausted; the listener
                                // still gets a callback with the empty list so the caller can stop
                                // loading, and next keeps its old value.
                                if(task.getResult().getDocuments().isEmpty()){
                                    mediaCardsEventListener.onLoadFinishResponseCallback(mediaCardList);
                                    return;
                                }
                                // The last document of this page becomes the startAfter anchor, so
                                // with limit 5 and a page of 3 the following call asks for cards
                                // after the third and returns empty.
                                DocumentSnapshot lastVisible = task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);
                                // The cursor must repeat both orderBy clauses exactly as the page
                                // query uses them, or startAfter would not line up with the
                                // snapshot's sort position.
                                next = firebaseFirestore.collection("board_conversations").document(boardKey)
                                        .collection("messages").orderBy("pin", Query.Direction.DESCENDING)
                                        .orderBy("otime", Query.Direction.DESCENDING).startAfter(lastVisible)
                                        .limit(limit);
                                Log.d("@BoardDebug","SIZE :"+task.getResult().getDocuments().size());
                                for(DocumentSnapshot documentSnapshot:task.getResult().getDocuments()){
                                    String key = documentSnapshot.getId();
                                    // Document data is cast to a HashMap; each field below is read
                                    // from it by key.
                                    Map<String,Object> values = (HashMap<String,Object>)documentSnapshot.getData();
                                    Log.d("@BoardDebug", key+"#"+values);
                                    MediaCard mediaCard = new MediaCard();
                                    // Cards from later server pages get id 0, whereas the first
                                    // page assigns a random id through Helper.getRandNum.
                                    mediaCard.setId(0L);
                                    mediaCard.setServerKey(key);
                                    mediaCard.setBoardKey(boardKey);
                                    mediaCard.setBoardId(0L);
                                    // Numeric fields go through toString then Integer.parseInt, so
                                    // a stored 1 becomes 1; an absent key falls back to 0, while a
                                    // value whose text is not an integer throws and ends the whole
                                    // page in the catch below.
                                    mediaCard.setIsPinned(values.containsKey("pin")?Integer.parseInt(values.get("pin").toString()):0);
                                    mediaCard.setVisibility(values.containsKey("visibility")?Integer.parseInt(values.get("visibility").toString()):0);
                                    mediaCard.setPageKey(String.valueOf(values.get("pagekey")));
                                    mediaCard.setCreatedBy(String.valueOf(values.get("crBy")));
                                    // Created time is split into epoch milliseconds and the
                                    // Timestamp's nanosecond field, so the exact Firestore time
                                    // can be rebuilt later, as updateCardPinStatus does when
                                    // unpinning.
                                    mediaCard.setCreatedDate(documentSnapshot.getTimestamp("time").toDate().getTime());
                                    mediaCard.setCreatedDateNanoSeconds(documentSnapshot.getTimestamp("time").getNanoseconds());
                                    // meta is stored as JSON text, matching postMediaCard which
                                    // writes jsonObject.toString(); a missing meta or a missing
                                    // tag_title, title or desc throws and the listener is not
                                    // called for this page.
                                    JSONObject meta = new JSONObject(values.get("meta").toString());
                                    mediaCard.setTagTitle(meta.getString("tag_title"));
                                    mediaCard.setCardTitle(meta.getString("title"));
                                    mediaCard.setCardDesc(meta.getString("desc"));
                                    // Server meta type 0 maps to local card type 1 and type 1 maps
                                    // to card type 2; any other type leaves the card type and
                                    // media fields unset but the card is still added.
                                    if(meta.getInt("type") == 0){ //Album cards
                                        mediaCard.setCardType(1);
                                        mediaCard.getCardSliderItemList().clear();
                                        // medias is read as a string and reparsed, so each element
                                        // is parsed again as its own JSON object.
                                        JSONArray jsonArray = new JSONArray(meta.getString("medias"));
                                        for(int k=0;k<jsonArray.length();k++){
                                            JSONObject media = new JSONObject(jsonArray.getString(k));
                                            CardSliderItem cardSliderItem = new CardSliderItem();
                                            // Slider item ids are array positions, so a three-item
                                            // album yields ids 0, 1 and 2 in server order.
                                            cardSliderItem.setId(k);
                                            cardSliderItem.setPhotoPath(media.getString("thumb_url"));
                                            cardSliderItem.setType(media.getInt("mtype"));
                                            mediaCard.getCardSliderItemList().add(cardSliderItem);
                                        }
                                    }else if(meta.getInt("type") == 1){ //Photo cards
                                        mediaCard.setCardType(2);
                                        mediaCard.setPhotoURL(meta.getString("photo"));
                                        mediaCard.setType(meta.getInt("mtype"));
                                        Log.d("@CardRes","Photo URL:"+mediaCard.getPhotoURL());
                                    }
                                    // cardData keeps the raw document in Map.toString form, which
                                    // is not JSON and cannot be fed back to JSONObject.
                                    mediaCard.setCardData(String.valueOf(values));
                                    mediaCard.setLocalKey("");
                                    // Order time is kept apart from created time because pinning
                                    // and reordering change otime but never time.
                                    mediaCard.setOrderDate(documentSnapshot.getTimestamp("otime").toDate().getTime());
                                    mediaCard.setOrderDateNanoSeconds(documentSnapshot.getTimestamp("otime").getNanoseconds());
                                    mediaCard.setVisibility(values.containsKey("visibility")?Integer.parseInt(values.get("visibility").toString()):0);
                                    mediaCard.setState(values.containsKey("state")?Integer.parseInt(values.get("state").toString()):0);
                                    mediaCardList.add(mediaCard);
                                }
                                // The listener is called once per page, after every document has
                                // been converted.
                                mediaCardsEventListener.onLoadFinishResponseCallback(mediaCardList);
                            }
                        }catch(Exception e){
                            // Any exception while converting drops the whole page: only the stack
                            // trace is printed and no callback follows.
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                Log.d("@BoardDebug","Getting first five cards... ");
                // First page for a board, used when no cursor exists; its conversion steps repeat
                // the ones in the cursor branch above.
                firebaseFirestore.collection("board_conversations").document(boardKey)
                        .collection("messages").orderBy("pin", Query.Direction.DESCENDING)
                        .orderBy("otime", Query.Direction.DESCENDING).limit(limit).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        try{
                            // Only a successful, non-empty result reaches the listener here; an
                            // empty first page leaves next null, so the next call queries the
                            // first page again.
                            if (task.isSuccessful() && task.getResult().getDocuments().size() > 0) {
                                DocumentSnapshot lastVisible = task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);
                                next = firebaseFirestore.collection("board_conversations").document(boardKey)
                                        .collection("messages").orderBy("pin", Query.Direction.DESCENDING)
                                        .orderBy("otime", Query.Direction.DESCENDING).startAfter(lastVisible)
                                        .limit(limit);
                                Log.d("@BoardDebug","SIZE :"+task.getResult().getDocuments().size());
                                for(DocumentSnapshot documentSnapshot:task.getResult().getDocuments()){
                                    String key = documentSnapshot.getId();
                                    Map<String,Object> values = (HashMap<String,Object>)documentSnapshot.getData();
                                    Log.d("@BoardDebug", key+"#"+values);
                                    MediaCard mediaCard = new MediaCard();
                                    // First-page cards get a random local id rather than 0.
                                    mediaCard.setId(Helper.getRandNum(11111,999999));
                                    mediaCard.setServerKey(key);
                                    mediaCard.setBoardKey(boardKey);
                                    mediaCard.setBoardId(0L);
                                    mediaCard.setIsPinned(values.containsKey("pin")?Integer.parseInt(values.get("pin").toString()):0);
                                    mediaCard.setVisibility(values.containsKey("visibility")?Integer.parseInt(values.get("visibility").toString()):0);
                                    mediaCard.setPageKey(String.valueOf(values.get("pagekey")));
                                    mediaCard.setCreatedBy(String.valueOf(values.get("crBy")));
                                    mediaCard.setCreatedDate(documentSnapshot.getTimestamp("time").toDate().getTime());
                                    mediaCard.setCreatedDateNanoSeconds(documentSnapshot.getTimestamp("time").getNanoseconds());
                                    JSONObject meta = new JSONObject(values.get("meta").toString());
                                    mediaCard.setTagTitle(meta.getString("tag_title"));
                                    mediaCard.setCardTitle(meta.getString("title"));
                                    mediaCard.setCardDesc(meta.getString("desc"));
                                    if(meta.getInt("type") == 0){ //Album cards
                                        mediaCard.setCardType(1);
                                        mediaCard.getCardSliderItemList().clear();
                                        JSONArray jsonArray = new JSONArray(meta.getString("medias"));
                                        for(int k=0;k<jsonArray.length();k++){
                                            JSONObject media = new JSONObject(jsonArray.getString(k));
                                            CardSliderItem cardSliderItem = new CardSliderItem();
                                            cardSliderItem.setId(k);
                                            cardSliderItem.setPhotoPath(media.getString("thumb_url"));
                                            cardSliderItem.setType(media.getInt("mtype"));
                                            mediaCard.getCardSliderItemList().add(cardSliderItem);
                                        }
                                    }else if(meta.getInt("type") == 1){ //Photo cards
                                        mediaCard.setCardType(2);
                                        mediaCard.setPhotoURL(meta.getString("photo"));
                                        mediaCard.setType(meta.getInt("mtype"));
                                        Log.d("@CardRes","Photo URL:"+mediaCard.getPhotoURL());
                                    }
                                    mediaCard.setCardData(String.valueOf(values));
                                    mediaCard.setLocalKey("");
                                    mediaCard.setOrderDate(documentSnapshot.getTimestamp("otime").toDate().getTime());
                                    mediaCard.setOrderDateNanoSeconds(documentSnapshot.getTimestamp("otime").getNanoseconds());
                                    mediaCard.setVisibility(values.containsKey("visibility")?Integer.parseInt(values.get("visibility").toString()):0);
                                    mediaCard.setState(values.containsKey("state")?Integer.parseInt(values.get("state").toString()):0);
                                    mediaCardList.add(mediaCard);
                                }
                                mediaCardsEventListener.onLoadFinishResponseCallback(mediaCardList);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }else{
            mediaCardsEventListener.onLoadFinishResponseCallback(mediaCardList);
        }
    }

    /**
     * Dropping the cursor makes the next server fetch start from the top of the ordered list,
     * which is needed after pins or order times change because the old anchor no longer marks the
     * same position.
     */
    @Override
    public void refreshQuery() {
        next = null;
    }

    /**
     * Swaps positions of two cards by writing the caller's new otime values to both documents in
     * one batch, so Firestore applies both updates or neither and the list is never left half
     * reordered.
     */
    @Override
    public void updateCardOrder(MediaCard prevCard, MediaCard currentCard,final Timestamp prevCardNewOrderTime,final Timestamp currentCardNewOrderTime,final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener finishListener) {
        try{
            // Each card's document path comes from its own board key, so the two cards need not
            // share a board.
            WriteBatch batch = firebaseFirestore.batch();
            Map<String,Object> prevCardObj = new HashMap<>();
            prevCardObj.put("otime",prevCardNewOrderTime);
            Map<String,Object> currCardObj = new HashMap<>();
            currCardObj.put("otime",currentCardNewOrderTime);
            //Update previous item
            DocumentReference prevCardRef = firebaseFirestore.collection("board_conversations").document(prevCard.getBoardKey())
                    .collection("messages").document(prevCard.getServerKey());
            // update fails at commit if the document no longer exists, which then arrives at the
            // listener as "fail".
            batch.update(prevCardRef,prevCardObj);

            //Update current item
            DocumentReference currentCardRef = firebaseFirestore.collection("board_conversations").document(currentCard.getBoardKey())
                    .collection("messages").document(currentCard.getServerKey());
            batch.update(currentCardRef,currCardObj);
            //Commit server transaction
            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    try{
                        // The listener gets "ok" only when the whole batch committed.
                        if(task.isSuccessful()){
                            finishListener.onUpdateCardOrderCallback("ok");
                        }else{
                            finishListener.onUpdateCardOrderCallback("fail");
                        }
                    }catch(Exception e){
                        finishListener.onUpdateCardOrderCallback("fail");
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            // Building the batch can throw before commit, for instance on a null key; that is
            // reported as "fail" as well.
            finishListener.onUpdateCardOrderCallback("fail");
            e.printStackTrace();
        }

    }

    @Override
    public int getUserMediaCardRole(String userKey, String boardKey) {
        return 0;
    }

    /**
     * Builds the message map, uploads whatever local images the card JSON names, and posts once
     * every URL is known; jsonObject is edited in place, so after an upload its paths hold
     * download URLs.
     */
    @Override
    public void postMediaCard(final JSONObject jsonObject,final String userKey,final String boardKey, final String channelKey,final String pageKey,Timestamp orderTime, final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener mediaCardsEventListener) {
        try{
            // msgObj is shared by every upload callback and later by postCard, which adds status
            // and msgId to it before handing it back to the listener.
            Map<String,Object> msgObj = new HashMap<>();
            msgObj.put("msg","");
            msgObj.put("chkey",channelKey);
            msgObj.put("pagekey",pageKey);
            msgObj.put("conkey",boardKey);
            // time is the server's clock at write time, while otime comes from the caller and
            // decides the card's place in the list order.
            msgObj.put("time", FieldValue.serverTimestamp());
            msgObj.put("otime",orderTime);
            msgObj.put("pin",0);
            msgObj.put("visibility",0);
            msgObj.put("crBy",userKey);
            msgObj.put("tp", 8);
            //If album card
            if(jsonObject.getInt("type") == 0){
                if(jsonObject.getString("medias")!= null){
                    final JSONArray jsonArray = new JSONArray(jsonObject.getString("medias"));
                    Log.d("@CardRes","##"+jsonArray.toString());
                    if(jsonArray.length() > 0){
                        // Counts finished uploads only; the URLs themselves are written into each
                        // media object in jsonArray, so the order of media is kept whatever order
                        // the uploads finish in.
                        final JSONArray uploadedMediaUrlList = new JSONArray();
                        for(int i=0;i<jsonArray.length();i++){
                            final JSONObject obj = jsonArray.getJSONObject(i);
                            Log.d("@CardRes",obj.toString());
                            // The local file is decoded and then re-encoded as JPEG, so non-JPEG
                            // sources are converted; a file that cannot be decoded reports failure
                            // for the card while other uploads in the loop still start.
                            Bitmap bitmap = BitmapFactory.decodeFile(obj.getString("thumb_url"));
                            if(bitmap != null){
                                // An 18-character random name under cards/ gives each upload its
                                // own object, so two images never overwrite each other.
                                String fileName = Helper.getRandomString(18) + ".jpg";
                                StorageReference sRef = storageReference.child("cards/" + fileName);
                                //Converting image to byte array
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // Quality 100 keeps the recompressed image close to the decoded
                                // bitmap at the cost of a larger upload.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                UploadTask uploadTask = sRef.putBytes(byteArrayOutputStream.toByteArray());
                                uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                        try{
                                            if(task.isSuccessful()){
                                                task.getResult().getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                    @Override
                                                    public void onSuccess(Uri uri) {
                                                        Log.d("@CardRes","Firestore URI#"+uri);
                                                        if(uri != null){
                                                            try{
                                                                // obj is the same JSONObject held in jsonArray, so
                                                                // this puts the remote URL into the array that
                                                                // becomes the card's meta.
                                                                obj.put("thumb_url", uri.toString());
                                                                obj.put("media_url", uri.toString());
                                                                uploadedMediaUrlList.put(uri.toString());
                                                                // Posting waits until the count equals the number of
                                                                // media, so with three images the card is posted
                                                                // only by the third successful callback; if any
                                                                // upload fails the count never reaches the total and
                                                                // nothing is posted.
                                                                if(uploadedMediaUrlList.length() == jsonArray.length()){
                                                                    //Time to send media card to DB
                                                                    jsonObject.put("medias",jsonArray);
                                                                    msgObj.put("meta",jsonObject.toString());
                                                                    Log.d("@CardRes",msgObj.toString());
                                                                    postCard(msgObj,boardKey,mediaCardsEventListener);
                                                                }
                                                            }catch(Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        // A failed URL lookup is reported through the
                                                        // one-shot guard in reportPostFailure, so several
                                                        // failing images still give the listener a single
                                                        // failure.
                                                        reportPostFailure(msgObj,mediaCardsEventListener);
                                                    }
                                                });
                                            }else{
                                                reportPostFailure(msgObj,mediaCardsEventListener);
                                            }
                                        }catch(Exception e){
                                            reportPostFailure(msgObj,mediaCardsEventListener);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }else{
                                // An undecodable image reports failure straight away in the loop,
                                // before any upload callback has run.
                                reportPostFailure(msgObj,mediaCardsEventListener);
                            }
                        }
                    }else{
                        // An empty medias array posts the map as built so far, with no upload and
                        // no meta entry.
                        postCard(msgObj,boardKey,mediaCardsEventListener);
                    }
                }else{
                    postCard(msgObj,boardKey,mediaCardsEventListener);
                }
            }else if(jsonObject.getInt("type") == 1){ //If photo card
                // Photo card: photo holds a local file path that is uploaded the same way as an
                // album image, but under a 10-character random name.
                if(jsonObject.getString("photo") != null && jsonObject.getString("photo").length() > 0){
                    final Bitmap bitmap = BitmapFactory.decodeFile(jsonObject.getString("photo"));
                    if(bitmap != null){
                        String fileName = Helper.getRandomString(10) + ".jpg";
                        StorageReference sRef = storageReference.child("cards/" + fileName);
                        //Converting image to byte array
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        UploadTask uploadTask = sRef.putBytes(byteArrayOutputStream.toByteArray());
                        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                try{
                                    if(task.isSuccessful()){
                                        task.getResult().getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                Log.d("@CardRes","#"+uri);
                                                if(uri != null){
                                                    try{
                                                        // Both photo and media_url are set to the download
                                                        // URL, so meta no longer refers to the local file.
                                                        jsonObject.put("photo", uri.toString());
                                                        jsonObject.put("media_url",uri.toString());
                                                        msgObj.put("meta",jsonObject.toString());
                                                        Log.d("@CardRes",msgObj.toString());
                                                        postCard(msgObj,boardKey,mediaCardsEventListener);
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                reportPostFailure(msgObj,mediaCardsEventListener);
                                            }
                                        });
                                    }else{
                                        reportPostFailure(msgObj,mediaCardsEventListener);
                                    }
                                }catch(Exception e){
                                    reportPostFailure(msgObj,mediaCardsEventListener);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        reportPostFailure(msgObj,mediaCardsEventListener);
                    }

                }else{
                    // An empty photo path (an audio without cover art) posts the card without
                    // uploading anything.
                    msgObj.put("meta",jsonObject.toString());
                    postCard(msgObj,boardKey,mediaCardsEventListener);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Writes the card's pin flag and moves its order time: pinning sets otime to the server's
     * clock, so under the pin-then-otime ordering the card sits first among pinned cards.
     */
    @Override
    public void updateCardPinStatus(MediaCard mediaCard, final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener finishListener) {
        try{
            Map<String,Object> map = new HashMap<>();
            // The pin value is boxed from getIsPinned, so the flag must already hold the new state
            // when this is called.
            map.put("pin",new Integer(mediaCard.getIsPinned()));
            //Changing order time for the card
            if(mediaCard.getIsPinned() == 1){
                // Pinned cards get a fresh server time; the local card's order date is left as is
                // because the server value is not known until written.
                map.put("otime",FieldValue.serverTimestamp());
            }else{
                // Unpinning restores otime to the creation time, returning the card to its
                // original place; Timestamp takes whole seconds plus nanoseconds, so a created
                // date of 90,500 ms gives 90 seconds together with the stored nanosecond field.
                map.put("otime",new Timestamp(mediaCard.getCreatedDate()/1000L,(int)mediaCard.getCreatedDateNanoSeconds()));
                mediaCard.setOrderDate(mediaCard.getCreatedDate());
                mediaCard.setOrderDateNanoSeconds(mediaCard.getCreatedDateNanoSeconds());
            }
            Log.d("@CardUpdate","Card After:"+mediaCard.getOrderDate());
            firebaseFirestore.collection("board_conversations").document(mediaCard.getBoardKey()).collection("messages").document(mediaCard.getServerKey())
                    .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    try{
                        if(task.isSuccessful()){
                            finishListener.onBoardPinStatusChangeCallback("ok",mediaCard.getIsPinned());
                            Log.d("@CardUpdate","Pin updated!!!");
                        }else{
                            finishListener.onBoardPinStatusChangeCallback("fail",mediaCard.getIsPinned());
                            Log.d("@CardUpdate","Pin update failed!!!");
                        }
                    }catch(Exception e){
                        finishListener.onBoardPinStatusChangeCallback("fail",mediaCard.getIsPinned());
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes only the visibility field from the card as it stands, so the caller sets the new
     * value on the card first; the listener receives "ok" or "fail".
     */
    @Override
    public void updateCardVisibility(MediaCard mediaCard, final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener finishListener) {
        try{
            Map<String,Object> map = new HashMap<>();
            // update leaves every other field of the document untouched.
            map.put("visibility",mediaCard.getVisibility());
            Log.d("@CardVisibility", map +"#"+mediaCard.getBoardKey()+"#"+mediaCard.getServerKey());
            firebaseFirestore.collection("board_conversations").document(mediaCard.getBoardKey()).collection("messages").document(mediaCard.getServerKey())
                    .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    try{
                        if(task.isSuccessful()){
                            finishListener.onVisibilityStatusChangeCallback("ok");
                        }else{
                            finishListener.onVisibilityStatusChangeCallback("fail");
                        }
                    }catch(Exception e){
                        finishListener.onVisibilityStatusChangeCallback("fail");
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            finishListener.onVisibilityStatusChangeCallback("fail");
            e.printStackTrace();
        }
    }

    /**
     * Deletes the card's message document by board and server key and reports "ok" or "fail".
     */
    @Override
    public void deleteBoardCard(MediaCard mediaCard, final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener finishListener) {
        try{
            firebaseFirestore.collection("board_conversations").document(mediaCard.getBoardKey()).collection("messages").document(mediaCard.getServerKey())
                    .delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    try{
                        if(task.isSuccessful()){
                            finishListener.onBoardDeleteCallback("ok");
                        }else{
                            finishListener.onBoardDeleteCallback("fail");
                        }
                    }catch(Exception e){
                        finishListener.onBoardDeleteCallback("fail");
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends one failure report per post attempt: the status key marks the map as already reported,
     * so later failures from other upload callbacks are silent.
     */
    private void reportPostFailure(Map<String, Object> msgObj, MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener mediaCardsEventListener){
        // Once postCard has set status, failures reported after that point are also dropped.
        if(!msgObj.containsKey("status")){
            msgObj.put("status","fail");
            mediaCardsEventListener.onPostMediaResponseCallback(msgObj);
        }
    }

    /**
     * Adds msgObj as a new document with a Firestore-generated id, then hands the same map back
     * with status and, on success, msgId.
     */
    private void postCard(final Map<String, Object> msgObj,String boardKey, final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener mediaCardsEventListener){
        try{
            firebaseFirestore.collection("board_conversations").document(boardKey)
                    .collection("messages").add(msgObj).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                @Override
                public void onComplete(@NonNull Task<DocumentReference> task) {
                    try{
                        if(task.isSuccessful()){
                            // msgId carries the generated document id, so the caller can match the
                            // posted card to its server key.
                            msgObj.put("msgId",task.getResult().getId());
                            msgObj.put("status","ok");
                        }else{
                            msgObj.put("status","fail");
                        }
                        mediaCardsEventListener.onPostMediaResponseCallback(msgObj);
                    }catch(Exception e){
                        msgObj.put("status","fail");
                        mediaCardsEventListener.onPostMediaResponseCallback(msgObj);
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            msgObj.put("status","fail");
            mediaCardsEventListener.onPostMediaResponseCallback(msgObj);
            e.printStackTrace();
        }
    }

    /**
     * Reads a count field from the board document itself rather than counting message documents.
     */
    @Override
    public void getMediaCardCount(String boardKey, final MediaCardViewMVP.MediaCardPresenter.MediaCardsEventListener mediaCardsEventListener) {
        try{
            // Every failure path below reports 0, so the listener cannot tell an empty board from
            // a missing document or a failed read.
            firebaseFirestore.collection("board_conversations").document(boardKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    try{
                        if(task.isSuccessful()){
                            if(task.getResult().exists()){
                                Map<String,Object> countData = task.getResult().getData();
                                if(countData != null){
                                    // count is parsed from its text form, so a stored 12 yields
                                    // 12; an absent field gives 0, and a value that does not parse
                                    // lands in the catch, which also reports 0.
                                    int count = countData.containsKey("count")?Integer.parseInt(countData.get("count").toString()):0;
                                    mediaCardsEventListener.onCardCounts(count);
                                }else{
                                    mediaCardsEventListener.onCardCounts(0);
                                }
                            }else{
                                mediaCardsEventListener.onCardCounts(0);
                            }
                        }else{
                            mediaCardsEventListener.onCardCounts(0);
                        }
                    }catch(Exception e){
                        mediaCardsEventListener.onCardCounts(0);
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
