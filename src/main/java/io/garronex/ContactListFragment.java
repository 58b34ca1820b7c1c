/*
 * Shows the user's contacts as a list with sticky section headers, reading them from the local
 * store through ContactDAO and grouping them into five sections by contact type. onCreateView
 * reads the session and DAOs, builds the first adapter and wires the search box, the permission
 * card and the buttons. onResume refreshes the list and registers two broadcast receivers, and
 * onPause unregisters them. Most refresh paths replace the adapter with a new
 * ContactStickyListAdapter built from a freshly read list and freshly counted groups, rather than
 * editing the old one. When a typed email or phone number has no local match, a Firebase callable
 * function looks the user up and hands the result to the ContactCallback. Loading is requested by
 * broadcasting "download_myrapos", and the list is rebuilt when broadcasts such as
 * "fetch_contacts_complete" or "contacts_loaded" arrive.
 */
package io.garronex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.adapter.ContactStickyListAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.ConversationDAO;
import io.garronex.dao.MessageDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.ListGroup;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.ISOCodesSingleTon;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements both sticky-header listener interfaces, but only onStickyHeaderChanged does any work;
 * the offset callback is empty.
 */
public class ContactListFragment extends Fragment implements StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    private RecyclerView recyclerView;
    private StickyListHeadersListView listView;
    /**
     * The full contact list last loaded from ContactDAO. Search results never replace it, so after
     * a search it still holds the unfiltered list. updateContactThumbnail edits its entries in
     * place, and getContactList hands it out.
     */
    private List<Contact> contactList;
    /**
     * Group counts built only by contactsReceiver. onCreateView, the search box and searchContacts
     * write the separate contactGroupList field declared further down instead.
     */
    private ArrayList<ListGroup> conGroupList;
    private ContactStickyListAdapter adapter;
    private TextView labelNoInternet;
    private Context mContext;
    private ContentResolver contentResolver;
    private Cursor contactCursor;
    private boolean isContactServiceStarted = false;

    private static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DATA1};


    private Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    private String ID = ContactsContract.Contacts._ID;
    private String LOOKUP_KEY = ContactsContract.Contacts.LOOKUP_KEY;
    private String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    private String THUMBNAIL_URI = ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;
    private String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

    /**
     * Phone-table aliases. For phone rows DATA1 holds the number, which AsyncContactsUpdate reads
     * through NUMBER.
     */
    private Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    private String NUMBER = ContactsContract.CommonDataKinds.Phone.DATA1;

    /**
     * Email-table aliases. For email rows DATA1 holds the address, read through DATA in
     * AsyncContactsUpdate.
     */
    private Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    private String DATA = ContactsContract.CommonDataKinds.Email.DATA1;

    private ImageView btnSearchContacts, btnClearContactsSearch, btnContactsGoBack;
    private Button btnCancelSearch, btnChatWithEmailAccount, btnLoadContacts, btnAllowContacts;
    private LinearLayout panelContactsSearch;
    private EditText txtContactSearch;
    private CardView cardAllowContacts;
    private TextView labelNoThanks;
    private RelativeLayout panelContactsLoading;

    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private ConversationDAO conversationDAO;
    private MessageDAO messageDAO;
    private RapoDBHelper dbHelper;
    private UserAccount myAccount;

    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Requires a leading '+', one to three digits from 1 to 9, then 10 to 14 more digits.
     * "+441234567890" matches as 44 followed by ten digits. A number without the plus, or with a 0
     * right after it, fails.
     */
    private String phonePattern = "^\\+[1-9]{1,3}[0-9]{10,14}$";
    private FirebaseFunctions mFunctions;
    private SharedPreferences mSession;
    private ISOCodesSingleTon isoCodesSingleTon;
    /**
     * countryCode is filled from the int preference "isoCode", and userNSN is looked up from it in
     * onCreateView. AsyncContactsUpdate uses both when it normalises phone numbers.
     */
    private String loggedInUserId, userNSN = null, countryCode = null;
    private JSONArray contactNums;
    private FirebaseHelper firebaseHelper;

    /**
     * Called only from the chat button's success branch, so it must be set through
     * setContactCallback before a lookup can complete.
     */
    private ContactCallback contactCallback;
    private ProgressDialog mProgressDialog;

    /**
     * openEmailChat receives the "conkey" value from the lookup response and a Contact filled from
     * that same response.
     */
    public interface ContactCallback {
        public void openEmailChat(String conId, Contact contact);
    }

    public void setContactCallback(ContactCallback contactCallback) {
        this.contactCallback = contactCallback;
    }

    /**
     * Passes an empty arguments bundle. Everything the fragment needs is read later, in
     * onCreateView, from the session and the database.
     */
    public static ContactListFragment getInstance() {
        Bundle args = new Bundle();
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);
        Log.d("@ContactList", "Instance created!!!");
        return fragment;
    }

    /**
     * Order matters here. The session and DAOs are set up before getContactGroupList(null),
     * because that path asks contactDAO for per-type counts. All views are looked up before any
     * visibility is changed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept for the DAOs, the toasts and AsyncContactsUpdate, which
        // all read mContext.
        mContext = getActivity().getApplicationContext();
        SessionManager session = new SessionManager(mContext);
        mSession = session.getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", null);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        conversationDAO = new ConversationDAO(mContext, dbHelper);
        messageDAO = new MessageDAO(mContext, dbHelper);
        mFunctions = FirebaseFunctions.getInstance();

        View view = inflater.inflate(R.layout.contacts_list_fragment, container, false);
        isoCodesSingleTon = ISOCodesSingleTon.getInstance();
        isoCodesSingleTon.init(mContext);
        // getInt falls back to 0, so String.valueOf always yields a string and the lookup always
        // runs. With no saved code it looks up key 0. For isoCode 44 it parses "44" and reads
        // isoTSN.get(44).
        countryCode = String.valueOf(mSession.getInt("isoCode", 0));
        if (null != countryCode) {
            userNSN = isoCodesSingleTon.isoTSN.get(Integer.parseInt(countryCode));
        }

        // Can be null when no account row exists for loggedInUserId. Both uses below check for
        // null first.
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);

        labelNoInternet = (TextView) view.findViewById(R.id.labelNoInternet);
        btnSearchContacts = (ImageView) view.findViewById(R.id.btnSearchContacts);
        panelContactsSearch = (LinearLayout) view.findViewById(R.id.panelContactsSearch);
        txtContactSearch = (EditText) view.findViewById(R.id.txtContactSearch);
        btnClearContactsSearch = (ImageView) view.findViewById(R.id.btnClearContactsSearch);
        btnChatWithEmailAccount = (Button) view.findViewById(R.id.btnChatWithEmailAccount);
        btnCancelSearch = (Button) view.findViewById(R.id.btnCancelSearch);
        btnContactsGoBack = (ImageView) view.findViewById(R.id.btnContactsGoBack);
        listView = (StickyListHeadersListView) view.findViewById(R.id.listRapoContacts);
        btnLoadContacts = (Button) view.findViewById(R.id.btnLoadContacts);
        panelContactsLoading = (RelativeLayout) view.findViewById(R.id.panelContactsLoading);

        Log.d("@ContactList", "Contact view called!!!" + contactDAO.getContactsCount() + "#" + (myAccount != null ? myAccount.getUserLoginProvider() : null));

        // Passing null makes every header count come from the database rather than from a list.
        // This gives header counts even while contactList is still null, which it stays when the
        // store is empty.
        contactGroupList = getContactGroupList(null);

        cardAllowContacts = (CardView) view.findViewById(R.id.cardAllowContacts);
        labelNoThanks = (TextView) view.findViewById(R.id.labelNoThanks);
        btnAllowContacts = (Button) view.findViewById(R.id.btnAllowContacts);

        Log.d("@ContactGroupsStNull", contactGroupList.toString());
        if (NetworkUtil.getConnectivityStatus(getActivity().getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
            labelNoInternet.setVisibility(View.VISIBLE);
        } else {
            labelNoInternet.setVisibility(View.GONE);
        }

        // The card appears only when at least one of the two permissions is missing and the user
        // has not tapped "no thanks". For example, with READ_CONTACTS granted, GET_ACCOUNTS denied
        // and no_thanks_clicked false, the card is visible.
        if (!((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED)) && !mSession.getBoolean("no_thanks_clicked", false)) {
            //Code to show allow contacts card
            cardAllowContacts.setVisibility(View.VISIBLE);
        } else {
            cardAllowContacts.setVisibility(View.GONE);
        }
        // getContactList() returns an Object array whose element 0 is the contact ArrayList; no
        // other element is read in this code.
        if (contactDAO.getContactsCount() > 0) {
            contactList = (ArrayList<Contact>) contactDAO.getContactList()[0];
            contactGroupList = getContactGroupList(contactList);
            Log.d("@ContactGroupsSt", contactGroupList.toString());
            panelContactsLoading.setVisibility(View.GONE);
        } else {
            // With an empty store, the loading panel stays visible for a null account or a
            // "mobile" login until a receiver hides it. It is hidden at once for any other login
            // provider.
            if (myAccount != null && !myAccount.getUserLoginProvider().equals("mobile")) {
                panelContactsLoading.setVisibility(View.GONE);
            }
        }
        // The default of true for "has_contact_permissions" means a missing key counts as granted.
        // The button shows when more IMEIs are flagged or when permissions are explicitly recorded
        // as false.
        if (mSession.getBoolean("has_more_imei", false) || !mSession.getBoolean("has_contact_permissions", true)) {
            btnLoadContacts.setVisibility(View.VISIBLE);
        } else {
            btnLoadContacts.setVisibility(View.GONE);
        }
        // The empty string is the search text the adapter gets. searchContacts passes the real
        // query instead.
        adapter = new ContactStickyListAdapter(getActivity(), contactList, contactGroupList, "");
        listView.setAdapter(adapter);
        listView.setOnStickyHeaderChangedListener(this);
        listView.setOnStickyHeaderOffsetChangedListener(this);


        btnContactsGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Disables and restyles itself, then asks for a load through the same "download_myrapos"
        // broadcast that allowContacts sends. Nothing shown here re-enables it; the
        // "contacts_loaded" broadcast hides it.
        btnLoadContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLoadContacts.setBackgroundResource(R.drawable.bg_btn6);
                btnLoadContacts.setEnabled(false);
                Intent lIntent = new Intent("download_myrapos");
                lIntent.putExtra("doFromThisDevice", true);
                lIntent.setAction("download_myrapos");
                getContext().sendBroadcast(lIntent);
            }
        });

        // Only toggles visibility. Hiding the panel leaves the typed text and the filtered list as
        // they are.
        btnSearchContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelContactsSearch.getVisibility() == View.GONE) {
                    panelContactsSearch.setVisibility(View.VISIBLE);
                } else {
                    panelContactsSearch.setVisibility(View.GONE);
                }
            }
        });

        btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelContactsSearch.setVisibility(View.GONE);
            }
        });

        txtContactSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.toString().length() > 0) {
                    int resultsCount = searchContacts(s.toString());
                    btnClearContactsSearch.setVisibility(View.VISIBLE);
                    if (resultsCount == 0) {
                        if (txtContactSearch.getText().toString().matches(emailPattern) ||
                                txtContactSearch.getText().toString().matches(phonePattern)) {
                            btnChatWithEmailAccount.setVisibility(View.VISIBLE);
                        } else {
                            btnChatWithEmailAccount.setVisibility(View.GONE);
                        }
                    } else {
                        btnChatWithEmailAccount.setVisibility(View.GONE);
                    }

                } else {
                    // Empty text restores the full list from the DAO. It also re-enables the chat
                    // button, which stays disabled after a tap until the lookup completes.
                    btnChatWithEmailAccount.setVisibility(View.GONE);
                    Object data[] = contactDAO.getContactList();
                    contactList = (ArrayList<Contact>) data[0];
                    contactGroupList = getContactGroupList(contactList);
                    adapter = new ContactStickyListAdapter(getActivity(), contactList, contactGroupList, "");
                    listView.setAdapter(adapter);
                    btnClearContactsSearch.setVisibility(View.GONE);
                    btnChatWithEmailAccount.setBackgroundResource(R.drawable.bg_btn3);
                    btnChatWithEmailAccount.setEnabled(true);
                }
            }
        });

        // setText("") fires the watcher's empty-text branch, which reloads the full list. That is
        // how clearing the field restores it.
        btnClearContactsSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtContactSearch.setText("");
                btnClearContactsSearch.setVisibility(View.GONE);
                btnChatWithEmailAccount.setBackgroundResource(R.drawable.bg_btn3);
                btnChatWithEmailAccount.setEnabled(true);
            }
        });

        // The button disables itself before the call. Both the success and failure branches of the
        // completion listener re-enable it, so a tap cannot start a second lookup while one is
        // pending.
        btnChatWithEmailAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnChatWithEmailAccount.setBackgroundResource(R.drawable.bg_btn6);
                    btnChatWithEmailAccount.setEnabled(false);

                    Map<String, Object> data = new HashMap<>();
                    data.put("udata", txtContactSearch.getText().toString());

                    // The payload always carries "udata". "type" is added only when the text
                    // matches one of the two patterns, with email checked first.
                    if (txtContactSearch.getText().toString().matches(emailPattern)) {
                        data.put("type", "email");
                    } else if (txtContactSearch.getText().toString().matches(phonePattern)) {
                        data.put("type", "phone");
                    }


                    Log.d("@EmailChat", "#" + data);
                    // The call runs asynchronously. Its completion listener is registered without
                    // an executor, so it runs later on the main thread.
                    mFunctions
                            .getHttpsCallable("getUserByEmailOrPhone")
                            .call(data)
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    if (task.isSuccessful()) {
                                        btnChatWithEmailAccount.setBackgroundResource(R.drawable.bg_btn3);
                                        btnChatWithEmailAccount.setEnabled(true);
                                        // Fields are copied with String.valueOf, so a key missing
                                        // from the response becomes the text "null" in the Contact
                                        // rather than a null value.
                                        HashMap<String, Object> mResp = (HashMap<String, Object>) task.getResult().getData();
                                        Log.d("@EmailChat", "#RESP:" + mResp);
                                        if (mResp != null && mResp.get("status").toString().equals("ok")) {
                                            String emailConId = mResp.get("conkey").toString();
                                            Contact contact = new Contact();
                                            contact.setRapoUserId(String.valueOf(mResp.get("key")));
                                            contact.setDispName(String.valueOf(mResp.get("name")));
                                            contact.setColorCode(String.valueOf(mResp.get("color_code")));
                                            contact.setEmail(String.valueOf(mResp.get("email")));
                                            contact.setMobileNo(String.valueOf(mResp.get("mobile")));
                                            contact.setThumbUrl(String.valueOf(mResp.get("thumb")));
                                            contactCallback.openEmailChat(emailConId, contact);
                                        } else if (mResp != null && mResp.get("status").toString().equals("fail")) {
                                            Toast.makeText(mContext, "User does not exist with this " + txtContactSearch.getText().toString() + "!!!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, "Chatnow request failed!!!", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        btnChatWithEmailAccount.setBackgroundResource(R.drawable.bg_btn3);
                                        btnChatWithEmailAccount.setEnabled(true);
                                        Toast.makeText(mContext, "Chatnow request failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        labelNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes the flag synchronously, so later onCreateView calls keep the
                // card hidden.
                mSession.edit().putBoolean("no_thanks_clicked", true).commit();
                cardAllowContacts.setVisibility(View.GONE);
            }
        });

        // Requires a network connection. On Android M and later, a missing permission triggers a
        // request for both permissions with code 56459, which onRequestPermissionsResult matches.
        // When both are already granted, or on earlier versions where permissions are granted at
        // install, loading starts straight away.
        btnAllowContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.getConnectivityStatus(getContext().getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) &&
                                    shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS},
                                        56459);
                            } else {
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS},
                                        56459);
                            }
                        } else {
                            btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                            btnAllowContacts.setEnabled(false);
                            allowContacts();
                        }
                    } else {
                        btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                        btnAllowContacts.setEnabled(false);
                        allowContacts();
                    }
                } else {
                    Toast.makeText(getContext(), "Please check your network!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * Sends the same "download_myrapos" request as the load button with doFromThisDevice set, then
     * hides the permission card. The catch absorbs a failure such as a detached fragment with no
     * context.
     */
    private void allowContacts() {
        try {
            Intent lIntent = new Intent("download_myrapos");
            lIntent.putExtra("doFromThisDevice", true);
            lIntent.setAction("download_myrapos");
            getContext().sendBroadcast(lIntent);
            cardAllowContacts.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results come back in the order requested: index 0 is READ_CONTACTS and index 1 is
     * GET_ACCOUNTS, and both must be granted. The catch absorbs the out-of-range index when an
     * interrupted request returns empty arrays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 56459) {
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    btnAllowContacts.setBackgroundResource(R.drawable.bg_btn6);
                    btnAllowContacts.setEnabled(false);
                    allowContacts();
                } else {
                    Toast.makeText(getContext(), "Permissions required!", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paired with onPause. Receivers are registered here on every resume and removed on every
     * pause, and RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("@ActivityTest", "Contacts resumed!!!");
        if (contactList != null && contactList.size() > 0)
            panelContactsLoading.setVisibility(View.GONE);
        // The empty header text loads the unfiltered list, so returning to the screen drops any
        // search filter from the list view.
        updateContacts("");
        ContextCompat.registerReceiver(getActivity(), contactsReceiver, new IntentFilter("io.garronex"), ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d("@ContactList", "Contacts Service Registered!!!");
        ContextCompat.registerReceiver(getActivity(), firebaseReceiver, new IntentFilter("io.garronex.chat"), ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d("@FirebaseService", "Receiver registered!!!");
    }

    /**
     * Listens on action "io.garronex.chat" and switches on the "receiver" extra. network_status
     * carries a nested "data" bundle whose int "status" is 0 when offline. If status is missing,
     * the banner is hidden.
     */
    private BroadcastReceiver firebaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("@ContactsFBUPD", "GOT Service response.");
            String type = intent.getStringExtra("receiver");
            Log.d("@ContactsFBUPD", "TYPE:" + type);
            Bundle lBundle = intent.getExtras();
            if (lBundle.getString("receiver").equalsIgnoreCase("network_status")) {
                try {
                    Bundle lStatusBundle = lBundle.getBundle("data");
                    if (lStatusBundle != null && lStatusBundle.containsKey("status")) {
                        int netStatus = lStatusBundle.getInt("status");
                        if (netStatus == 0) {
                            labelNoInternet.setVisibility(View.VISIBLE);
                        } else {
                            labelNoInternet.setVisibility(View.GONE);
                        }
                    } else {
                        labelNoInternet.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type != null && type.equalsIgnoreCase("contact_updated")) {
                // With a list already shown, the refresh is deferred one second through
                // updateContactOnlineStatus. With no list, it refreshes at once.
                if (contactList != null && contactList.size() != 0) {
                    Bundle dataBundle = intent.getBundleExtra("data");
                    int msgType = dataBundle.getInt("type");
                    String userId = dataBundle.getString("user_id");
                    int onLineStatus = dataBundle.getInt("status", 0);
                    Log.d("@ContactsFBUPD", "Updating user " + userId + " online status!!!" + onLineStatus);
                    updateContactOnlineStatus(userId, onLineStatus, msgType);
                } else {
                    Log.d("@ContactsFBUPD", String.valueOf(conGroupList));
                    updateContacts("");
                }
            } else if (type != null && type.equalsIgnoreCase("contact_deleted")) {
                Bundle dataBundle = intent.getBundleExtra("data");
                int msgType = dataBundle.getInt("type");
                String userId = dataBundle.getString("user_id");
                deleteContact(userId, msgType);
            } else if (type != null && type.equalsIgnoreCase("contact_thumb_updted")) {
                Bundle dataBundle = intent.getBundleExtra("data");
                String userId = dataBundle.getString("user_id");
                updateContactThumbnail(userId);
            } else if (type != null && type.equalsIgnoreCase("contacts_loaded")) {
                btnLoadContacts.setVisibility(View.GONE);
                updateContacts("");
            }
        }
    };

    /**
     * Listens on action "io.garronex" and switches on the "type" extra. After a fetch completes it
     * stays registered. After an update completes it unregisters itself and clears
     * isContactServiceStarted.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("@ContactList", "GOT Service response.");
            String type = intent.getStringExtra("type");
            Log.d("@ContactList", "TYPE:" + type);

            if (type != null && type.equalsIgnoreCase("fetch_contacts_complete")) {
                Object data[] = contactDAO.getContactList();
                contactList = (ArrayList<Contact>) data[0];
                // Counts go into conGroupList here. The contactGroupList field used by search and
                // onCreateView keeps its earlier counts.
                conGroupList = getContactGroupList(contactList);
                Log.d("@ContactGroups_FC", conGroupList.toString());
                adapter = new ContactStickyListAdapter(getActivity(), contactList, conGroupList, "");
                listView.setAdapter(adapter);
                panelContactsLoading.setVisibility(View.GONE);
            } else if (type != null && (type.equalsIgnoreCase("update_contacts_complete") || type.equalsIgnoreCase("ON_RAPO_CONTACTS_UPDATED") ||
                    type.equalsIgnoreCase("ON_NON_RAPO_CONTACTS_UPDATED"))) {
                Object data[] = contactDAO.getContactList();
                contactList = (ArrayList<Contact>) data[0];
                conGroupList = getContactGroupList(contactList);
                Log.d("@ContactGroups_UC", conGroupList.toString());
                adapter = new ContactStickyListAdapter(getActivity(), contactList, conGroupList, "");
                listView.setAdapter(adapter);
                // After this, the contactsReceiver unregister in onPause throws
                // IllegalArgumentException until onResume registers it again; the catch there
                // absorbs it.
                getActivity().unregisterReceiver(contactsReceiver);
                isContactServiceStarted = false;
                panelContactsLoading.setVisibility(View.GONE);
                Log.d("@ContactList", "Contacts Service UnRegistered!!!");
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.d("@ActivityTest", "Contacts paused!!!");
        // Both calls share one try block, so if the firebaseReceiver unregister throws, the
        // contactsReceiver unregister is skipped.
        try {
            getActivity().unregisterReceiver(firebaseReceiver);
            Log.d("@FirebaseService", "FirebaseService Receiver UnRegistered!!!");
            getActivity().unregisterReceiver(contactsReceiver);
            Log.d("@ContactList", "Contacts Service receiver UnRegistered!!!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@ContactList", "Un register error:" + e.getMessage());
        }
    }

    /**
     * Searches only types "1" to "3", which are the "MY RAPOS", "PEOPLE ON RAPO" and "PEOPLE YOU
     * MAY KNOW" sections; types 0 and 4 never appear in results. It returns the match count, or 0
     * on any exception, which the watcher treats as no local match.
     */
    private int searchContacts(String srchTxt) {
        try {
            List<Contact> chContList = contactDAO.getContactsListByTypeAndSearch(new String[]{"1", "2", "3"}, srchTxt);
            contactGroupList = getContactGroupList(chContList);
            adapter = new ContactStickyListAdapter(getActivity(), chContList, contactGroupList, srchTxt);
            listView.setAdapter(adapter);
            return chContList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The id, status and type are not read. The method posts a full refresh one second later. The
     * Handler is created inside runOnUiThread, so it binds to the main looper.
     */
    private void updateContactOnlineStatus(final String userId, final int onLine, final int type) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateContacts("");
                        }
                    }, 1000);
                }
            });
        } catch (Exception e) {
            Log.d("@UserOnlineStatus", "ERROR:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same delayed full refresh as updateContactOnlineStatus; the arguments are not read.
     */
    private void deleteContact(final String userId, final int type) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateContacts("");
                        }
                    }, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * contains and indexOf compare with Contact.equals, so a probe carrying only the user id finds
     * the listed entry only if equality depends on that id. A null contactList throws here, and
     * the catch absorbs it.
     */
    private void updateContactThumbnail(String userId) {
        try {
            Contact probe = new Contact();
            probe.setRapoUserId(userId);
            if (contactList.contains(probe)) {
                Contact storedContact = contactDAO.getContactByRuId(userId);
                Contact listedContact = contactList.get(contactList.indexOf(probe));
                if (listedContact != null) {
                    listedContact.setThumbUrl(storedContact.getThumbUrl());
                    listedContact.setPhotoThumbnail(storedContact.getPhotoThumbnail());
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The group list behind the adapters built in onCreateView, the search watcher and
     * searchContacts.
     */
    private List<ListGroup> contactGroupList;

    /**
     * Builds five groups indexed 0 to 4, passing the index twice, the label and the count; index 0
     * has an empty label. A null list takes counts from the database by type string, otherwise
     * from the list. For types [1, 1, 3] the counts are 0, 2, 0, 1, 0.
     */
    private ArrayList<ListGroup> getContactGroupList(List<Contact> conList) {

        ArrayList<ListGroup> mCGroup = new ArrayList<ListGroup>();
        String contactGroups[] = {"", "MY RAPOS", "PEOPLE ON RAPO", "PEOPLE YOU MAY KNOW", "PEOPLE ON RAPO GROUPS"};

        for (int i = 0; i < contactGroups.length; i++) {
            int items = (conList == null) ? contactDAO.getContactsTypeCount(String.valueOf(i)) : getContactsTypeCount(i, conList);
            mCGroup.add(new ListGroup(i, i, contactGroups[i], items));
        }
        if (conList != null) {
            Log.d("@ContactGroups", conList.size() + ":: MyRapo's Count:" + getContactsTypeCount(1, conList));
        }
        return mCGroup;
    }

    /**
     * A linear scan per call, so each group build walks the list five times, once for each type.
     */
    private int getContactsTypeCount(int contactType, List<Contact> list) {
        int conCount = 0;
        for (int i = 0; i < list.size(); i++) {
            Contact mCnt = list.get(i);
            if (mCnt.getType() == contactType) {
                conCount++;
            }
        }
        return conCount;
    }

    /**
     * headerText is both the DAO filter and the adapter's search text. "" loads everything, and
     * null skips the refresh entirely. Each call replaces contactList and installs a new adapter.
     */
    public void updateContacts(String headerText) {
        Log.d("@ContactListFragment", "Search Text:" + headerText);
        if (headerText != null) {
            try {
                contactList = contactDAO.getContactList(headerText);
                ArrayList<ListGroup> newGroupList = getContactGroupList(contactList);
                Log.d("@ContactGroups", newGroupList.toString());
                adapter = new ContactStickyListAdapter(getActivity(), contactList, newGroupList, headerText);
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("@ContactsFragment", "Refresh Error:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the current field reference. A later refresh assigns a new list, so a list returned
     * earlier does not follow that refresh.
     */
    public List<Contact> getContactList() {
        return contactList;
    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {

    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // Applies the shadow background to whichever header has just become sticky.
        header.setBackgroundResource(R.drawable.shadow_bottom);
    }

    public void reloadContacts(int processed, int total) {
        Log.d("@Contacts", "Reload Contacts called!!!");
        ArrayList<Contact> conList = contactDAO.getContactList("");
        JSONArray mobileNos = new JSONArray();
        boolean start = false;
        // Collect the mobile numbers from position "processed" through "processed + total"
        for (int i = 0; i < conList.size(); i++) {
            Contact mCon = conList.get(i);
            // The window is inclusive at both ends. With processed 2 and total 3 over ten
            // contacts, indices 2 to 5 are collected, which is four numbers. If processed is at or
            // beyond the list size, nothing is collected.
            if (i == processed) {
                start = true;
            }
            if (i > (processed + total)) {
                start = false;
            }
            if (start) {
                mobileNos.put(mCon.getMobileNo());
            }
        }
        if (mobileNos.length() > 0) {
            try {
                JSONArray cNumbers = new JSONArray("[\"15555550100\", \"15555550101\", \"15555550102\", \"15555550103\", \"15555550104\", \"15555550105\", \"15555550106\", \"15555550107\", \"15555550108\", \"15555550109\"]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads every device contact off the main thread and normalises its phone number. It only logs
     * the results: doInBackground returns null and nothing is stored. The other overrides just
     * call super.
     */
    public class AsyncContactsUpdate extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }


        @Override
        protected String doInBackground(String... params) {
            Log.d("@Contacts", "Loading contacts to update....");
            try {
                final ContentResolver cr = mContext.getContentResolver();
                long start = System.currentTimeMillis();
                // Queries the whole Contacts table with every column, since the projection is
                // null.
                Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    // Column indexes are resolved once, before the loop, and reused for every row.
                    int idPos = cursor.getColumnIndex(BaseColumns._ID);
                    int namePos = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int thumbNailPos = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

                    while (cursor.moveToNext()) {
                        String cId, cName, phoneNo = "", eMail = "", thumbUrl;
                        cId = cursor.getString(idPos);
                        cName = cursor.getString(namePos);
                        thumbUrl = cursor.getString(thumbNailPos);

                        // One phone query and one email query per contact, so N contacts cost up
                        // to 2N extra queries. The HAS_PHONE_NUMBER = "1" filter skips contacts
                        // without numbers.
                        Cursor phoneCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and " +
                                        ContactsContract.Contacts.HAS_PHONE_NUMBER + "= ?",
                                new String[]{cId, "1"}, null);

                        if (phoneCursor != null) {
                            int phoneNumPos = phoneCursor.getColumnIndex(NUMBER);
                            while (phoneCursor.moveToNext()) {
                                String optPhone = phoneCursor.getString(phoneNumPos);
                                // The zero check runs before stripping, so "0 (20) 7946-0000"
                                // loses its zero and becomes "2079460000". A number starting with
                                // a space or '(' keeps its zero.
                                if (Pattern.matches("^0.*", optPhone)) {
                                    optPhone = optPhone.substring(1, optPhone.length());
                                }
                                phoneNo = optPhone.replaceAll("[()\\s\\+-]", "");
                                // A prefix is added only when a national pattern is known and
                                // Helper accepts the number; with countryCode "44", "2079460000"
                                // becomes "442079460000". Each phone row overwrites phoneNo, so
                                // the last row wins.
                                if (userNSN != null) {
                                    if (Helper.isValidMobileNo(phoneNo, userNSN)) {
                                        phoneNo = countryCode + phoneNo;
                                    }
                                }
                            }
                            phoneCursor.close();
                        }

                        Cursor emailCursor = mContext.getContentResolver().query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID + " = ?", new String[]{cId}, null);
                        if (emailCursor != null) {
                            int emailPos = emailCursor.getColumnIndex(DATA);
                            // Each email row overwrites eMail, so only the contact's last address
                            // is kept.
                            while (emailCursor.moveToNext()) {
                                eMail = emailCursor.getString(emailPos);
                            }
                            // Each per-contact cursor is closed inside the outer loop, so at most
                            // three cursors are open at once.
                            emailCursor.close();
                        }
                        Log.d("@Contacts", cId + "#" + cName + "#" + phoneNo + "#" + eMail + "#" + thumbUrl);
                    }
                    cursor.close();
                }
                // The measured time covers the outer query and every per-contact query.
                long end = System.currentTimeMillis();
                long timeTaken = end - start;
                Log.d("@Contacts", "Time Taken :" + timeTaken + " ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
