/*
 * Lets the user change who belongs to a circle inside a channel. It loads the channel and circle
 * from the local database using keys from the launching intent. It then lists the circle's users
 * together with matching contacts under sticky headers, and sends the chosen members to the
 * updateCircle cloud callable. initUI must bind the views before initData fills them and builds
 * the first adapter, because the update button reads the selection from whichever adapter
 * getCircleUsersBySearch built last. On an ok reply, the local circle user table is reconciled
 * with the sent list and the activity finishes with a result.
 */
package io.garronex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.CircleManageUserStickyListAdapter;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelCircleUser;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import io.garronex.model.RapoCircleUserSearchItem;
import io.garronex.model.UserAccount;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RapoUpdateCircleUsersActivity extends AppCompatActivity {

    private static final String TAG = "@CircleUsers";
    private TextView txtCircleInitLetter,txtCircleTitle,labelCircleURL;
    private StickyListHeadersListView listAvailCircleUsers;
    private CircleManageUserStickyListAdapter circleManageUserStickyListAdapter;
    private EditText txtSearchCircleUser;
    private ImageView btnClearSearch,imgGoBack,btnUpdateCircleUsers;

    private RapoChannel rapoChannel;
    private RapoChat rapoChat;
    private String loggedInUserId;

    private SharedPreferences mSession;
    private RapoDBHelper dbHelper;
    private RapoChannelDAO channelDAO;

    /**
     * Preselected entries, one per current circle user, built once in initData; the same list
     * instance is handed to every adapter that getCircleUsersBySearch creates.
     */
    private List<RapoCircleUserSearchItem> selCircleUserList = new ArrayList<>();
    private LinearLayout panelCircleUserSelection;
    private ProgressBar circleProgressbar;
    private UserAccount myAccount;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * A plus sign followed by 11 to 17 digits, the first of them non-zero: "+15551234567" matches
     * (1 then ten digits), "15551234567" does not.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";
    private Button btnAddEmailUserToCircle;
    private RecyclerView listSelUsers;
    private FirebaseFunctions mFunctions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_update_circle_users);

        dbHelper = RapoDBHelper.getRapoDBInstance(this);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        contactDAO = ContactDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);

        mSession = new SessionManager(this).getSharedPreferences();
        // Falls back to an empty key when the session holds no account key, so later comparisons
        // against this id match no real user.
        loggedInUserId = mSession.getString("rapoAccountKey","");

        // Used in initData to describe the logged-in user; if no account row exists for the key,
        // initData's catch swallows the resulting failure and the list stays empty.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        mFunctions = FirebaseFunctions.getInstance();

        // Without extras, rapoChannel and rapoChat stay null.
        Bundle bData = getIntent().getExtras();
        if(bData != null) {
            rapoChannel = channelDAO.getRapoChannelByKey(bData.getString("channel_key"));
            rapoChat = channelDAO.getPageConversationByKey(bData.getString("circle_key"));
        }

        // Order matters: initData writes into views that initUI binds, and it builds the adapter
        // the update button later reads.
        initUI();
        initData();
    }

    private void initUI(){
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        txtCircleInitLetter = (TextView) findViewById(R.id.txtCircleInitLetter);
        txtCircleTitle = (TextView) findViewById(R.id.txtCircleTitle);
        labelCircleURL = (TextView) findViewById(R.id.labelCircleURL);
        btnUpdateCircleUsers = (ImageView)findViewById(R.id.btnUpdateCircleUsers);
        txtSearchCircleUser = (EditText) findViewById(R.id.txtSearchCircleUser);
        btnAddEmailUserToCircle = (Button)findViewById(R.id.btnAddEmailUserToCircle);
        btnClearSearch = (ImageView) findViewById(R.id.btnClearSearch);
        listAvailCircleUsers = (StickyListHeadersListView) findViewById(R.id.listAvailCircleUsers);
        panelCircleUserSelection = (LinearLayout)findViewById(R.id.panelCircleUserSelection);
        listSelUsers=(RecyclerView)findViewById(R.id.listSelUsers);
        circleProgressbar =(ProgressBar)findViewById(R.id.circleProgressbar);

        txtSearchCircleUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button only while there is text, e.g. "a" shows it and "" hides
                // it.
                if(s.toString().length() > 0){
                    btnClearSearch.setVisibility(View.VISIBLE);
                }else{
                    btnClearSearch.setVisibility(View.GONE);
                }

                // Every edit rebuilds the list and the adapter for the new query, including the
                // empty query that clearing produces.
                getCircleUsersBySearch(s.toString(),rapoChat);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {

            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which reloads the unfiltered list;
                // the add button is hidden here as well.
                txtSearchCircleUser.setText("");
                btnClearSearch.setVisibility(View.GONE);
                btnAddEmailUserToCircle.setVisibility(View.GONE);
            }
        });

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnUpdateCircleUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Keyed by user key, so two selected entries with the same key collapse into
                    // one object, the later one winning.
                    final JSONObject usersJson = new JSONObject();
                    List<RapoCircleUserSearchItem> selectedGroupMembers = circleManageUserStickyListAdapter.getSelectedGroupMembers();
                    // An empty selection only raises a toast; nothing is sent.
                    if(selectedGroupMembers.size()==0){
                        Toast.makeText(RapoUpdateCircleUsersActivity.this,"Please select user(s)",Toast.LENGTH_SHORT).show();
                    }else if(selectedGroupMembers.size() > 0){
                        for(RapoCircleUserSearchItem rapoCircleUserSearchItem:selectedGroupMembers){
                            JSONObject v = new JSONObject();
                            // Item type 1 is an existing circle user: it keeps its stored status
                            // and sends no mobile number.
                            if(rapoCircleUserSearchItem.getItemType()==1){
                                final RapoChatUser rapoCircleUser = rapoCircleUserSearchItem.getCircleUser();
                                v.put("key",rapoCircleUser.getUserKey());
                                v.put("user_name",rapoCircleUser.getUserName());
                                v.put("color_code", rapoCircleUser.getColorCode());
                                v.put("mobile_no","");
                                v.put("logo", (rapoCircleUser.getThumbURL()!=null && rapoCircleUser.getThumbURL().length() > 0?rapoCircleUser.getThumbURL():""));
                                v.put("user_type",rapoCircleUserSearchItem.getRole());
                                v.put("status",rapoCircleUser.getStatus());
                                usersJson.put(rapoCircleUser.getUserKey(), v);
                            }else if(rapoCircleUserSearchItem.getItemType()==2){
                                final Contact selContact = rapoCircleUserSearchItem.getContact();
                                v.put("key",selContact.getRapoUserId());
                                v.put("user_name",selContact.getDispName());
                                v.put("color_code",selContact.getColorCode());
                                v.put("mobile_no", (selContact.getMobileNo()!=null?selContact.getMobileNo():""));
                                v.put("logo",(selContact.getThumbUrl()!=null && selContact.getThumbUrl().length() > 0?selContact.getThumbUrl():""));
                                v.put("user_type",rapoCircleUserSearchItem.getRole());
                                v.put("status",0);
                                usersJson.put(selContact.getRapoUserId(), v);
                            }
                        }

                        Log.d(TAG,usersJson.toString());
                        // The progress bar and gray icon mark the pending call; every branch of
                        // the completion handler restores them.
                        circleProgressbar.setVisibility(View.VISIBLE);
                        btnUpdateCircleUsers.setImageResource(R.drawable.ic_ok_gray);
                        // The callable receives the channel key, the circle key and the member map
                        // as a JSON string, not as a nested map.
                        Map<String, Object> data = new HashMap<>();
                        data.put("chkey",rapoChannel.getKey());
                        data.put("users", usersJson.toString());
                        data.put("cirkey",rapoChat.getChatKey());

                        Log.d(TAG,"updateCircle@"+rapoChannel.getKey()+"#"+data);

                        mFunctions
                                .getHttpsCallable("updateCircle")
                                .call(data)
                                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                        try{
                                            // A task failure and a reply without status "ok" are
                                            // handled differently: the first is shown from the
                                            // task exception, the second from the reply's msg
                                            // field.
                                            if(task.isSuccessful()){
                                                circleProgressbar.setVisibility(View.GONE);
                                                btnUpdateCircleUsers.setImageResource(R.drawable.ic_ok);
                                                Map<String, Object> resMap = (HashMap) task.getResult().getData();
                                                Log.d(TAG,"#Resp :"+resMap);

                                                // Reconciliation against the local database runs
                                                // only after the server confirms with status "ok".
                                                if(resMap != null && resMap.get("status").toString().equals("ok")){
                                                    // Snapshot of the users stored locally before the
                                                    // update; each user re-saved below is taken out of
                                                    // it, so whatever is left afterwards was not sent.
                                                    List<RapoChatUser> oldCircleUsers = channelDAO.getConversationUsers(rapoChat.getChatKey());
                                                    // Re-parses the exact string that was sent, so the
                                                    // local rows mirror the server request rather than
                                                    // the current selection.
                                                    JSONObject usersJson = new JSONObject(data.get("users").toString());
                                                    for(int i=0;i<usersJson.names().length();i++){
                                                        JSONObject chJson = usersJson.getJSONObject(usersJson.names().getString(i));

                                                        RapoChatUser rapoChUser = new RapoChatUser();
                                                        rapoChUser.setUserKey(chJson.getString("key"));
                                                        rapoChUser.setChatKey(rapoChat.getChatKey());
                                                        rapoChUser.setChatId(rapoChat.getId());
                                                        rapoChUser.setUserName(chJson.getString("user_name"));
                                                        rapoChUser.setUserType(chJson.getInt("user_type"));
                                                        rapoChUser.setColorCode(chJson.getString("color_code"));
                                                        rapoChUser.setThumbURL(chJson.getString("logo"));
                                                        rapoChUser.setStatus(chJson.getInt("status"));

                                                        // The logged-in user's row is always marked with
                                                        // status 1 and open, whatever status was sent for
                                                        // it.
                                                        if(rapoChUser.getUserKey().equals(loggedInUserId)){
                                                            rapoChUser.setStatus(1);
                                                            rapoChUser.setIsOpen(1);
                                                        }

                                                        // Only a positive row id counts as saved. A user
                                                        // whose save returns 0 or less is neither added to
                                                        // the in-memory list nor taken out of the snapshot,
                                                        // so the loop below deletes it locally.
                                                        long locChId = channelDAO.addOrUpdateConversationUser(rapoChUser);
                                                        if(locChId > 0){
                                                            Log.d(TAG,"Circle user saved in DB!!!"+locChId);
                                                            rapoChUser.setId(locChId);
                                                            if(!rapoChat.getRapoChatUserList().contains(rapoChUser)){
                                                                rapoChat.getRapoChatUserList().add(rapoChUser);
                                                            }

                                                            // Removing the saved user from the snapshot keeps it
                                                            // from being deleted in the next loop; this relies
                                                            // on RapoChatUser equality.
                                                            if(oldCircleUsers.contains(rapoChUser)){
                                                                oldCircleUsers.remove(rapoChUser);
                                                            }
                                                        }
                                                    }

                                                    // Users no longer in the circle are removed locally
                                                    for(RapoChatUser usr : oldCircleUsers){
                                                        // Example: the circle held A, B and C and only A and
                                                        // C were sent; B is left in the snapshot and its row
                                                        // is deleted here.
                                                        boolean deleted = channelDAO.deletePageConversationUser(rapoChat.getChatKey(),usr.getUserKey());
                                                        if(deleted) Log.d(TAG,usr.getUserName()+" deleted from circle!!");
                                                    }
                                                    Toast.makeText(RapoUpdateCircleUsersActivity.this,"Circle users updated successfully!",Toast.LENGTH_SHORT).show();
                                                    // The caller receives status "ok" in the result
                                                    // intent, then the activity closes.
                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("status","ok");
                                                    setResult(4435, returnIntent);
                                                    finish();
                                                }else{
                                                    Toast.makeText(RapoUpdateCircleUsersActivity.this,"Error :"+resMap.get("msg").toString(),Toast.LENGTH_SHORT).show();
                                                }

                                            }else{
                                                // Failed task: the controls are restored and the
                                                // exception message is shown; the activity stays
                                                // open so the user can retry.
                                                circleProgressbar.setVisibility(View.GONE);
                                                btnUpdateCircleUsers.setImageResource(R.drawable.ic_ok);
                                                Toast.makeText(RapoUpdateCircleUsersActivity.this,"Error :"+task.getException().getMessage(),Toast.LENGTH_SHORT).show();
                                            }

                                        }catch (Exception e){
                                            // Any error while reading the reply or writing rows
                                            // lands here. Rows already saved or deleted before the
                                            // error are kept.
                                            circleProgressbar.setVisibility(View.GONE);
                                            btnUpdateCircleUsers.setImageResource(R.drawable.ic_ok);
                                            Toast.makeText(RapoUpdateCircleUsersActivity.this,"Error :"+e.getMessage(),Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void initData(){
        try{
            // Any failure in this method is caught at the end and only printed, which leaves the
            // list empty.
            txtCircleTitle.setText(rapoChat.getTitle());

            // Tints the initial-letter badge only for codes of at least seven characters, such as
            // "#1A2B3C"; shorter codes keep the layout's background.
            if(rapoChat.getColorCode() != null && rapoChat.getColorCode().length() >= 7){
                txtCircleInitLetter.getBackground().setColorFilter(Color.parseColor(rapoChat.getColorCode()), PorterDuff.Mode.SRC);
            }

            // Create underlined text
            Spannable spanText = new SpannableString("https://"+rapoChannel.getUniqueName()+".circles.example/circle/"+rapoChat.getTitle());
            // The underline covers the whole URL, from index 0 to its length.
            spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);

            labelCircleURL.setText(spanText);

            // Entry for the logged-in user, built from the local account so the user always
            // appears in the circle list.
            RapoChatUser myRapoChatUser = new RapoChatUser();
            myRapoChatUser.setUserKey(loggedInUserId);
            myRapoChatUser.setUserName(myAccount.getUserName());
            myRapoChatUser.setColorCode(myAccount.getColorCode());
            myRapoChatUser.setThumbnail(myAccount.getPhoto());
            myRapoChatUser.setThumbURL(myAccount.getPhoto_url());

            // Channel creator is the owner
            if(myRapoChatUser.getUserKey().equals(rapoChannel.getCrBy())){
                // The channel creator gets role 0 and status 1 before the stored list is
                // consulted.
                myRapoChatUser.setUserType(0);
                myRapoChatUser.setStatus(1);
            }

            // If the circle already holds this user, the stored user type replaces the one set
            // above, even for the creator.
            if(rapoChat.getRapoChatUserList().contains(myRapoChatUser)){
                int index = rapoChat.getRapoChatUserList().indexOf(myRapoChatUser);
                RapoChatUser selUser = rapoChat.getRapoChatUserList().get(index);
                myRapoChatUser.setUserType(selUser.getUserType());
            }

            // Adds the logged-in user only when absent, so reopening the screen does not duplicate
            // the entry.
            if(!rapoChat.getRapoChatUserList().contains(myRapoChatUser)){
                rapoChat.getRapoChatUserList().add(myRapoChatUser);
            }


            if(rapoChat.getRapoChatUserList().size() > 0){
                // Ids start at 1 and advance only when an item is actually added, so skipped
                // duplicates leave no gaps: three distinct users get ids 1, 2 and 3.
                int id = 1;
                for(RapoChatUser selUser :rapoChat.getRapoChatUserList()){
                    RapoCircleUserSearchItem userSearchItem = new RapoCircleUserSearchItem();
                    userSearchItem.setId(id);
                    userSearchItem.setItemType(1);
                    userSearchItem.setuId(selUser.getUserKey());
                    userSearchItem.setType(0);
                    // The logged-in user's photo and URL are refreshed from the account, but only
                    // when the account has a photo.
                    if(selUser.getUserKey().equals(loggedInUserId) && myAccount.getPhoto()!=null){
                        selUser.setThumbnail(myAccount.getPhoto());
                        selUser.setThumbURL(myAccount.getPhoto_url());
                    }
                    userSearchItem.setCircleUser(selUser);
                    userSearchItem.setRole(selUser.getUserType());

                    // Duplicate detection depends on RapoCircleUserSearchItem equality.
                    if(!selCircleUserList.contains(userSearchItem)){
                        selCircleUserList.add(userSearchItem);
                        id++;
                    }
                }


            }

            Log.d(TAG,"Sel member size:"+selCircleUserList.size());

            // The empty query lists every circle user plus all contacts of types 1 and 2.
            getCircleUsersBySearch("",rapoChat);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private List<RapoChatUser> getCircleUserSearchList(RapoChat circle,String query){
        // Returns the circle users whose name contains the query, ignoring case; the empty query
        // matches every user.
        List<RapoChatUser> matchUserList = new ArrayList<>();

        for(RapoChatUser u:circle.getRapoChatUserList()){
            // Example: query "Ann" matches "JoAnna", because both sides are lower-cased first.
            if(u.getUserName().toLowerCase().contains(query.toLowerCase())){
                matchUserList.add(u);
            }
        }

        return matchUserList;
    }

    private void getCircleUsersBySearch(String query,RapoChat rapoChat){
        // Circle users are filtered in memory, while contacts come from the database filtered by
        // the same query.
        List<RapoChatUser> matchUserList = getCircleUserSearchList(rapoChat,query);
        String[] types = {"1","2"};
        // Only contact types 1 and 2 are fetched; they feed the second and third headers.
        List<Contact> contactsList = contactDAO.getContactsListByTypeAndSearch(types, query);
        Log.d("@ChannelTeamMember",matchUserList.size()+"###"+contactsList.size());
        // For a circle already stored locally (id above 0) that has users, contacts whose user key
        // matches an entry in the circle list are dropped, so a person does not appear under both
        // a circle header and a contact header.
        if(rapoChat.getId()>0 && rapoChat.getRapoChatUserList().size() > 0){

            Iterator<Contact> iterator = contactsList.iterator();
            while(iterator.hasNext()) {
                Contact p = iterator.next();
                RapoChannelCircleUser searchChannelUser = new RapoChannelCircleUser();
                searchChannelUser.setKey(p.getRapoUserId());
                if(rapoChat.getRapoChatUserList().contains(searchChannelUser)) {
                    iterator.remove();
                    Log.d("@PageGroup", "Contact removed:" + searchChannelUser.getKey());
                }

                RapoCircleUserSearchItem userSearchItem = new RapoCircleUserSearchItem();
                userSearchItem.setId((int)p.getId());
                userSearchItem.setItemType(2);
                userSearchItem.setuId(p.getRapoUserId());
                userSearchItem.setType(0);
                userSearchItem.setContact(p);
                userSearchItem.setRole(p.getRole());

                if(selCircleUserList.contains(searchChannelUser)){
                    selCircleUserList.remove(searchChannelUser);
                }
            }
        }

        // Builds the rows and the header counts from the same two lists, so each header count
        // matches its rows.
        List<RapoCircleUserSearchItem> itemsList = getCircleUserSearchItemList(matchUserList,contactsList);
        Log.d("@ChannelTeamMember","Merge size:"+itemsList.size());

        ArrayList<ListGroup> headerList = getAddCircleUserHeaderList(matchUserList,contactsList);

        // The root content view and the update button are handed to the adapter along with the
        // data.
        View myContentsView = getWindow().getDecorView().findViewById(R.id.circleUserContent);

        // A new adapter is created on every search; the update button reads its selection from the
        // adapter created most recently.
        circleManageUserStickyListAdapter = new CircleManageUserStickyListAdapter(this,itemsList,headerList,query,selCircleUserList,loggedInUserId,contactDAO,myContentsView,btnUpdateCircleUsers);
        listAvailCircleUsers.setAdapter(circleManageUserStickyListAdapter);
        // The add button appears only for a query that is a full email or phone number and matches
        // no row, e.g. "+15551234567" with no results.
        if(query!=null && (query.matches(emailPattern) || query.matches(phonePattern)) && itemsList.size()==0){
            btnAddEmailUserToCircle.setVisibility(View.VISIBLE);
        }else{
            btnAddEmailUserToCircle.setVisibility(View.GONE);
        }
    }

    private List<RapoCircleUserSearchItem> getCircleUserSearchItemList(List<RapoChatUser> conversationUsers,List<Contact> selContactList){
        // One counter runs across both lists, so contact ids continue after the circle users: two
        // users get ids 1 and 2, and the first contact gets 3.
        int id = 1;
        List<RapoCircleUserSearchItem> itemsList = new ArrayList<>();
        for(RapoChatUser u:conversationUsers){
            RapoCircleUserSearchItem userSearchItem = new RapoCircleUserSearchItem();
            userSearchItem.setId(id);
            userSearchItem.setuId(u.getUserKey());
            userSearchItem.setItemType(1);
            userSearchItem.setType(0);
            userSearchItem.setCircleUser(u);
            // The channel creator is always shown with role 0, whatever user type is stored.
            if(u.getUserKey().equals(rapoChannel.getCrBy())){
                userSearchItem.setRole(0);
            }else{
                userSearchItem.setRole(u.getUserType());
            }
            if(!itemsList.contains(userSearchItem)){
                itemsList.add(userSearchItem);
                id++;
            }
        }

        for(Contact p:selContactList){
            RapoCircleUserSearchItem userSearchItem = new RapoCircleUserSearchItem();
            userSearchItem.setId(id);
            // The row id falls back from the user key (types 1 and 2 only) to the mobile number,
            // then the email; if all three are null, no id is set.
            if((p.getType() == 1 || p.getType() == 2) && p.getRapoUserId() != null){
                userSearchItem.setuId(p.getRapoUserId());
            }else if(p.getMobileNo() != null){
                userSearchItem.setuId(p.getMobileNo());
            }else if(p.getEmail() != null){
                userSearchItem.setuId(p.getEmail());
            }
            userSearchItem.setItemType(2);
            userSearchItem.setType(p.getType());
            userSearchItem.setContact(p);
            // Every contact row starts with role 1.
            userSearchItem.setRole(1);

            // Rows equal to one already present are skipped without using up an id.
            if(!itemsList.contains(userSearchItem)){
                itemsList.add(userSearchItem);
                id++;
            }
        }
        return itemsList;
    }

    private ArrayList<ListGroup> getAddCircleUserHeaderList(List<RapoChatUser>selUserList,List<Contact> selContactsList){
        ArrayList<ListGroup> headerList = new ArrayList<>();
        // Header index i doubles as the contact type it counts: header 0 counts circle users, and
        // headers 1 and 2 count contacts of types 1 and 2.
        String[] headerTitles = {"CIRCLE USERS","MY RAPOS","PEOPLE ON RAPO"};
        for(int i=0; i<headerTitles.length; i++){
            int itemCount = 0;
            if(i == 0){
                itemCount = selUserList.size();
            }else{
                // With no contact list, counts come from the database by type, unfiltered by any
                // query.
                if(selContactsList==null){
                    itemCount = contactDAO.getContactsTypeCount(String.valueOf(i));
                }else{
                    // Example: contacts with types [1,2,2] give 1 for "MY RAPOS" and 2 for "PEOPLE
                    // ON RAPO".
                    itemCount = getMemberHeaderTypeCount(i,selContactsList);
                }
            }
            Log.d("@ChannelGroup",i+"#"+headerTitles[i]+"#"+itemCount);
            headerList.add(new ListGroup(i, i, headerTitles[i], itemCount));
        }
        return headerList;
    }

    /**
     * Counts the contacts whose type equals type; for example, types [1,2,1] with type 1 give 2.
     */
    private int getMemberHeaderTypeCount(int type,List<Contact> selContactsList){
        int cnt=0;
        for(int i=0; i<selContactsList.size(); i++){
            if(selContactsList.get(i).getType()==type){
                cnt++;
            }
        }
        return cnt;
    }
}
