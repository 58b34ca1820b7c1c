package io.garronex.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.UserAccount;
import io.garronex.receiver.DownloadContactsWorkReceiver;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import io.garronex.util.ISOCodesSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads device contacts into the local store, sends them in batches to the "updateContacts"
 * callable, and pulls linked users from Firestore. Progress is reported through the caller's
 * ResultReceiver under the SHOW_ codes.
 */
public class RapoDownloadContactsService extends JobIntentService {

    public static final String NOTIFICATION = "io.garronex";

    private static final String TAG = "@DownloadContacts";

    public static final int SHOW_RESULT = 123,
            SHOW_ONLY_CONTACTS = 1220,
            SHOW_UPDATED_CONTACTS = 1221,
            SHOW_UPDATED_NON_RAPO_CONTACTS = 1222,
            SHOW_MY_RAPO_CONTACTS = 1223,
            GOT_CONTACTS_RAPO_IDS = 1224;

    private Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    private String ID = ContactsContract.Contacts._ID;
    private String LOOKUP_KEY = ContactsContract.Contacts.LOOKUP_KEY;
    private String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    private String THUMBNAIL_URI = ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;

    private Uri PHONE_CONTENT_URI = Phone.CONTENT_URI;
    private String PHONE_CONTACT_ID = Phone.CONTACT_ID;
    private String NUMBER = Phone.NUMBER;

    private Uri EMAIL_CONTENT_URI = Email.CONTENT_URI;
    private String EMAIL_CONTACT_ID = Email.CONTACT_ID;
    private String DATA = Email.DATA;


    private static final String RECEIVER = "contactsReceiver";
    private String actionType = null;
    private String userNSN = null;
    private String countryCode = null;
    private String loggedUserId;

    private Context mContext;
    private SharedPreferences mSession;
    private ContentResolver contentResolver;
    private ArrayList<Contact> contactList;
    private Cursor contactCursor;

    private ChildEventListener myRaposListener;

    private UserAccount myAccount;

    private DatabaseReference rapoFBaseRoot;
    private DatabaseReference myRaposNode;

    private ResultReceiver mResultReceiver;

    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;

    static final int DOWNLOAD_JOB_ID = 1000;

    public static final String ACTION_DOWNLOAD = "action.DOWNLOAD_DATA";

    public static final String ACTION_DOWNLOAD_ONLY_CONTACT_NUMBERS = "action.DOWNLOAD_ONLY_CONTACT_NUMBERS";

    public static final String ACTION_DOWNLOAD_CONTACT_NUMBERS_SEND = "action.DOWNLOAD_CONTACT_NUMBERS_SEND";

    public static final String ACTION_UPDATE_CONTACT_NAME_THUMBNAIL = "action.UPDATE_CONTACT_NAME_THUMBNAIL";
    public static final String ACTION_UPDATE_NON_RAPO_CONTACTS = "action.UPDATE_NON_RAPO_CONTACTS";
    public static final String ACTION_DOWNLOAD_MY_RAPO_CONTACTS = "action.DOWNLOAD_MY_RAPO_CONTACTS";

    private ISOCodesSingleTon isoCodesSingleTon;
    private RapoDBHelper dbHelper;
    private ContactDAO contactDAO;
    private UserAccountDAO userAccountDAO;

    private String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER };

    private JSONArray contactNums;
    private String extraType = null;

    /**
     * All actions share DOWNLOAD_JOB_ID, so they run one after another in the same work queue.
     */
    public static void enqueueWork(Context context, String action, Bundle bundle, DownloadContactsWorkReceiver contactWorkReceiver) {
        Log.d(TAG, "Called!!!");
        Intent intent = new Intent(context, RapoDownloadContactsService.class);
        intent.putExtra(RECEIVER, contactWorkReceiver);
        intent.setAction(action);
        intent.putExtra("data",bundle);
        enqueueWork(context, RapoDownloadContactsService.class, DOWNLOAD_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork() called with: intent = [" + intent + "]");
        // publishResults sends through this receiver, so every enqueued intent must carry the
        // RECEIVER extra.
        mResultReceiver = intent.getParcelableExtra(RECEIVER);
        mContext = getApplicationContext();
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedUserId = mSession.getString("rapoAccountKey", "");
        rapoFBaseRoot = FirebaseDatabase.getInstance().getReference();
        mFunctions = FirebaseFunctions.getInstance();
        // The Firestore instance is kept across work items, while the other handles are fetched
        // again for each intent.
        if (firebaseFirestore == null) {
            firebaseFirestore = FirebaseFirestore.getInstance();
        }

        actionType = intent.getAction();
        Bundle b = intent.getBundleExtra("data");
        // extraType is a field and is overwritten only when the bundle carries "type".
        if (b != null && b.containsKey("type")) {
            extraType = b.getString("type");
        }
        Log.d("@ContactThumb","##" + b + "###" + extraType);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        contactDAO = ContactDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        myAccount = userAccountDAO.getUserAccount(loggedUserId);

        isoCodesSingleTon = ISOCodesSingleTon.getInstance();
        isoCodesSingleTon.init(mContext);

        // An unset preference yields "0", not null. userNSN may still come back null, and
        // getContactNumbers then leaves numbers without a country prefix.
        countryCode= String.valueOf(mSession.getInt("isoCode", 0));
        Log.d("@ReadContactsService","Saved ISO CODE:" + countryCode);
        if (countryCode != null) {
            userNSN = ISOCodesSingleTon.isoTSN.get(Integer.parseInt(countryCode));
        }
        String rapoMobile = mSession.getString("rapoMobileNo", "");
        String imei = mSession.getString("imei_number", "");

        contentResolver = mContext.getContentResolver();

        contactList = new ArrayList<Contact>();
        contactNums = new JSONArray();
        if (intent.getAction() != null) {
            Log.d("@ReadContactsService", "Action :" + intent.getAction() + "#" + imei + "#" + rapoMobile );
            switch (intent.getAction()) {
                case ACTION_DOWNLOAD_ONLY_CONTACT_NUMBERS:
                    getContactNumbers(rapoMobile, imei, actionType);
                    break;
                case ACTION_DOWNLOAD_CONTACT_NUMBERS_SEND:
                    getContactNumbers(rapoMobile, imei, actionType);
                    break;
                case ACTION_UPDATE_CONTACT_NAME_THUMBNAIL:
                    updateContacts();
                    break;
                case ACTION_DOWNLOAD_MY_RAPO_CONTACTS:
                    downloadMyRapoContacts();
                    break;
                case ACTION_UPDATE_NON_RAPO_CONTACTS:
                    updateNonRapoContacts();
                    break;
            }
        }

        // This second pass only reports completion. For ACTION_DOWNLOAD_ONLY_CONTACT_NUMBERS,
        // SHOW_ONLY_CONTACTS therefore arrives twice: once from getContactNumbers and once here.
        if (intent.getAction() != null) {
            Log.d(TAG, intent.getAction() + "== action.DOWNLOAD_DATA");
            switch (intent.getAction()) {
                case ACTION_DOWNLOAD:
                    mResultReceiver = intent.getParcelableExtra(RECEIVER);
                    // Sends ten SHOW_RESULT updates numbered 0 to 9, one second apart, and holds
                    // the worker for about ten seconds. An interrupt skips one wait but not the
                    // loop.
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(1000);
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("data", String.format("Showing From JobIntent Service %d", i));
                            Log.d(TAG, "Data " + i);
                            mResultReceiver.send(SHOW_RESULT, bundle1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case ACTION_DOWNLOAD_ONLY_CONTACT_NUMBERS:
                    try {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("data", String.format("Contacts downloaded!!!"));
                        mResultReceiver.send(SHOW_ONLY_CONTACTS, bundle1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_UPDATE_CONTACT_NAME_THUMBNAIL:
                    try {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("data", String.format("Contacts name and thumbnail updated!!!"));
                        mResultReceiver.send(SHOW_UPDATED_CONTACTS, bundle1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_UPDATE_NON_RAPO_CONTACTS:
                    try {
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("data", String.format("Contacts downloaded!!!"));
                        mResultReceiver.send(SHOW_UPDATED_NON_RAPO_CONTACTS, bundle1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void getContactNumbers(String rapoMobile, String imei, String type) {
        if (imei!=null) {
            try {
                long t = System.currentTimeMillis();
                Log.d("@ReadContactsService", "NSN :" + userNSN);
                // Query and loop for every phone number of the contact
                Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);

                // Pull out the name
                while (phoneCursor.moveToNext()) {
                    // Any exception in this loop, such as a row with a null name or number, jumps
                    // to the outer catch. The cursor close, session flags, publish and broadcasts
                    // below are then skipped.
                    String contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String phNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Log.d("@ReadContactsService",contactId+"#" + name +"@"+ phNumber);
                    // Only one leading zero is dropped, and it is checked before spaces and
                    // symbols are stripped. For example, with countryCode "44", "0 7700-900123"
                    // becomes " 7700-900123", then "7700900123", then "447700900123" if
                    // Helper.isValidMobileNo accepts it, and finally "+447700900123".
                    if (Pattern.matches("^0.*", phNumber)) {
                        phNumber = phNumber.substring(1, phNumber.length());
                    }
                    phNumber = phNumber.replaceAll("[()#\\*\\s\\+-]", "");
                    // This drops every character outside printable ASCII, including non-Latin
                    // digits. The same filter on the name turns "José" into "Jos".
                    String fMobileNo = phNumber.replaceAll("[^\\x20-\\x7e]", "");
                    String dispName = name.replaceAll("[^\\x20-\\x7e]", "");
                    if (userNSN != null && Helper.isValidMobileNo(fMobileNo, userNSN)) {
                        fMobileNo = countryCode + fMobileNo;
                        Log.d("@ReadContactsService", "AFTER ISO :" + fMobileNo);
                    }
                    fMobileNo = "+" + fMobileNo;
                    // The length count includes the added "+", so at least nine other characters
                    // are needed. rapoMobile must be stored in the same "+"-prefixed form, or the
                    // user's own number is not excluded.
                    if (fMobileNo.length() >= 10 && !fMobileNo.equalsIgnoreCase(rapoMobile)) {
                        Contact contact = new Contact();
                        // The raw Contacts._ID is stored as the lookup key, not LOOKUP_KEY.
                        // updateContactNameAndThumbnail and getContactEmailID later query by _ID
                        // and CONTACT_ID with this value, so both must keep the same meaning.
                        contact.setLookupKey(contactId);
                        contact.setDispName(dispName);
                        contact.setEmail("");
                        contact.setMobileNo(fMobileNo);
                        contact.setType(3);
                        contact.setUpdateStatus(0);
                        // Deduplication depends on Contact.equals and covers only contacts read in
                        // this run. Only the first matching row reaches contactNums and the
                        // database.
                        if (!isContactExist(contactList, contact)) {
                            String eId = getContactEmailID(contact.getLookupKey());
                            JSONObject cData = new JSONObject();
                            cData.put("name", dispName);
                            cData.put("mobile", fMobileNo);
                            if (eId != null) {
                                cData.put("email", eId);
                                contact.setEmail(eId);
                            }
                            contactNums.put(cData);
                            // A row is inserted only when no stored contact has this mobile
                            // number. Existing rows are left untouched here.
                            if (contactDAO.getContactByMobileNo(contact.getMobileNo()) == null) {
                                long cId = contactDAO.addContact(contact);
                                Log.d("@Contacts", "ID:" + cId+ "@" + contactId +" Phone:" + fMobileNo);
                            }
                            contactList.add(contact);
                        }
                    }
                }
                if (phoneCursor != null && !phoneCursor.isClosed()) {
                    phoneCursor.close();
                }
                Log.d("@SendContacts", type + "1 Read Time taken:" + (System.currentTimeMillis() - t) + " ms");
                // Both branches set the same session flags and publish SHOW_ONLY_CONTACTS. Only a
                // non-empty list sent under ACTION_DOWNLOAD_CONTACT_NUMBERS_SEND goes to the
                // server.
                if (contactNums!=null && contactNums.length() > 0) {
                    mSession.edit().putInt("is_contacts_loaded", 1).putBoolean("has_contact_permissions", true).putBoolean("has_more_imei", false).commit();
                    publishResults(SHOW_ONLY_CONTACTS, new Bundle());
                    Log.d("@SendContacts",imei + " REQ DATA:" + contactNums.toString());
                    if (type.equals(ACTION_DOWNLOAD_CONTACT_NUMBERS_SEND)) {
                        sendMobileContactsToFirebase(contactNums, imei);
                    }
                } else {
                    Log.d("@ReadContactsService", "Contacts Publishded!!!");
                    mSession.edit().putInt("is_contacts_loaded", 1).putBoolean("has_contact_permissions", true).putBoolean("has_more_imei", false).commit();
                    publishResults(SHOW_ONLY_CONTACTS, new Bundle());
                }
                // A bundle "type" of "all" chains the non-Rapo refresh, which publishes
                // SHOW_UPDATED_NON_RAPO_CONTACTS as well.
                if (extraType!=null && extraType.equals("all")) {
                    Log.d("@ContactThumb", "Updating non rapo contact name and thumbnails");
                    updateNonRapoContacts();
                }
                // Chat and channel screens both listen for "contacts_loaded", so it goes to both
                // actions.
                broadCastMessage("io.garronex.chat", "contacts_loaded",new Bundle());
                broadCastMessage("io.garronex.channel", "contacts_loaded",new Bundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the last email row for the contact. Returns null when there is none, when contactId
     * is null, or when the query throws.
     */
    private String getContactEmailID(String contactId)  {
        String eId = null;
        try {
            if (contactId != null) {
                // Query and loop for every email address of the contact
                Cursor cursorEmail = contentResolver.query(
                        EMAIL_CONTENT_URI,
                        null,
                        EMAIL_CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);

                while (cursorEmail.moveToNext()) {
                    eId = cursorEmail.getString(cursorEmail.getColumnIndex(DATA));
                }

                if (cursorEmail != null && !cursorEmail.isClosed()) {
                    cursorEmail.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eId;
    }

    private boolean isContactExist(ArrayList<Contact> contactList, Contact contact) {
        boolean exist = false;
        for (Contact c : contactList) {
            if (c.equals(contact)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Publishes SHOW_UPDATED_CONTACTS even when no Rapo contacts are stored.
     */
    private void updateContacts() {
        List<Contact> contactList = contactDAO.getRapoContacts();
        Log.d("@ContactThumb","Rapo Contacts Size:" + contactList.size());
        if (contactList.size() > 0) {
            for (Contact contact : contactList) {
                String emailAddress = getContactEmailID(contact.getLookupKey());
                if (emailAddress != null) {
                    contact.setEmail(emailAddress);
                }
                updateContactNameAndThumbnail(contact, contact.getLookupKey());
            }
        }
        publishResults(SHOW_UPDATED_CONTACTS, new Bundle());
    }

    private void updateNonRapoContacts() {
        List<Contact> contactList = contactDAO.getNonRapoContacts();
        Log.d("@ReadContactsService","NON Rapo Contacts Size:" + contactList.size());
        if (contactList.size() > 0) {
            for (Contact contact : contactList) {
                String emailAddress = getContactEmailID(contact.getLookupKey());
                if (emailAddress != null) {
                    contact.setEmail(emailAddress);
                }
                updateContactNameAndThumbnail(contact, contact.getLookupKey());
            }
        }
        publishResults(SHOW_UPDATED_NON_RAPO_CONTACTS, new Bundle());
    }

    /**
     * contactId must be a Contacts._ID. When no row matches, the contact is left unchanged. A
     * remote thumbUrl takes priority while no bitmap is held. Otherwise the local photo is loaded
     * and thumbUrl cleared, and with neither only the name is saved.
     */
    private void updateContactNameAndThumbnail(Contact contact, String contactId) {

        try {
            long t = System.currentTimeMillis();
            if (contactId != null) {
                contactCursor = contentResolver.query(
                        CONTENT_URI,
                        null,
                        ID + " = ?",
                        new String[]{contactId},
                        ContactsContract.Contacts.DISPLAY_NAME);

                if (contactCursor != null && contactCursor.getCount() > 0) {
                    // loop for each contact entry
                    while (contactCursor.moveToNext()) {
                        String id = contactCursor.getString(contactCursor.getColumnIndex(ID));
                        String lookupKey = contactCursor.getString(contactCursor.getColumnIndex(LOOKUP_KEY));
                        String name = contactCursor.getString(contactCursor.getColumnIndex(DISPLAY_NAME));
                        String photoThumbnail = contactCursor.getString(contactCursor.getColumnIndex(THUMBNAIL_URI));
                        Log.d("@ContactThumb","Contact name:" + name + "##" + photoThumbnail);
                        contact.setDispName(name);
                        // Status 2 marks a contact refreshed from the device. updateRapoContact
                        // keeps this value instead of resetting it to 1.
                        contact.setUpdateStatus(2);
                        if(contact.getThumbUrl()!=null && contact.getPhotoThumbnail() == null){
                            Log.d("@ReadContactsService","Profile Thumbnail URL:" + contact.getThumbUrl());
                            AsyncTaskManager.updateContactThumbnail(mContext, contactDAO, contact, contact.getThumbUrl());
                        } else if(photoThumbnail != null) {
                            Log.d("@ReadContactsService", "THUMBANIAL URL:" + photoThumbnail);
                            try {
                                contact.setPhotoThumbnail(MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(photoThumbnail)));
                                contact.setThumbUrl(null);
                                boolean updated = contactDAO.updateContactThumbnail(contact);
                                if (updated) {
                                    Log.d("@ReadContactsService", "Contact updated with name and local thumbnail!!!");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            boolean updated = contactDAO.updateContactName(contact);
                            if (updated) {
                                Log.d("@ReadContactsService", "Contact updated with name only!!!" + contact.getUpdateStatus());
                            }
                        }
                    }
                    // close cursor
                    if (!contactCursor.isClosed()) {
                        contactCursor.close();
                    }
                }
            }
            Log.d("@ReadContactsService","3 Read Time taken:" + (System.currentTimeMillis() - t) +" ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void publishResults(int progress, Bundle bundle) {
        mResultReceiver.send(progress, bundle);
    }

    /**
     * Both queries are asynchronous. onHandleWork returns before either completes, so no
     * completion message is sent for this action in onHandleWork. The callbacks run on the main
     * thread in either order, so a user in both lists ends with whichever result is applied last.
     */
    private void downloadMyRapoContacts() {
        Log.d(TAG, "Downloading contacts from firebase....!!!");
        try {
            firebaseFirestore.collection("user_details")
                    .whereArrayContains("iamin", loggedUserId)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null && task.getResult().size() > 0) {
                                    Log.d(TAG, "Size :" + task.getResult().size());
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        if (document.exists()) {
                                            String userKey = document.getId();
                                            HashMap<String, Object> userData = (HashMap<String, Object>) document.getData();
                                            Log.d(TAG, "#UserKey:" + userKey + "#" + userData);
                                            updateRapoContact(userKey, 2, userData);
                                        }
                                        // This is sent once per returned document, not once after
                                        // the loop.
                                        publishResults(SHOW_MY_RAPO_CONTACTS, new Bundle());
                                    }
                                } else {
                                    Log.d(TAG, "!!!");
                                }
                            } else {
                                Log.d(TAG, "Getting user details init failed!!!");
                            }
                        }
                    });
            firebaseFirestore.collection("user_details")
                    .whereArrayContains("iaminr", loggedUserId)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null && task.getResult().size() > 0) {
                                    Log.d(TAG, "Size :" + task.getResult().size());
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        if (document.exists()) {
                                            String userKey = document.getId();
                                            HashMap<String, Object> userData = (HashMap<String, Object>) document.getData();
                                            Log.d(TAG, "#UserKey:" + userKey + "#" + userData);

                                            // Users whose "iaminr" list holds the logged-in user
                                            // get type 1. Those matched by "iamin" above get type
                                            // 2.
                                            updateRapoContactAsMyRapo(userKey,userData,1);
                                        }
                                        publishResults(SHOW_MY_RAPO_CONTACTS, new Bundle());
                                    }
                                } else {
                                    Log.d(TAG, "!!!");
                                }
                            } else {
                                Log.d(TAG, "Getting user details init failed!!!");
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a contact already exists for this user id, only its type and status change and two
     * broadcasts go out. Otherwise the full record is built by updateRapoContact.
     */
    private void updateRapoContactAsMyRapo(String userKey, Map<String, Object> userData, int contactType) {
        try {
            Log.d("@MyRapos","User id :" + userKey +"# Type:"+contactType);
            if (userKey != null) {
                Contact c = contactDAO.getContactByRuId(userKey);
                if (c != null) {
                    c.setType(contactType);
                    if (userData.containsKey("status") && userData.get("status") != null && !userData.get("status").toString().equals("")) {
                        // Firestore numbers usually arrive as Long, so "2" parses. A value such as
                        // "2.0" throws, and the catch leaves the contact unsaved.
                        c.setStatus(Integer.parseInt(String.valueOf(userData.get("status"))));
                    }
                    if (contactDAO.updateRapoContact(c)) {
                        Log.d("@MyRapos",c.getRapoUserId() + "#Updated!!!");
                        Bundle b = new Bundle();
                        b.putString("user_id",c.getRapoUserId());
                        b.putInt("status",c.getStatus());
                        broadCastMessage("io.garronex.chat", "contact_updated",b);
                        broadCastMessage("io.garronex.channel", "user_status_updated",b);
                    } else {
                        Log.d("@MyRapos",c.getRapoUserId() + "#failed!!!");
                    }
                } else {
                    Log.d("@MyRapos","User contact not exist with this Rapo id:" + userKey);
                    updateRapoContact(userKey,contactType,userData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The contact is looked up first by user id, then by phone or email. It is skipped entirely
     * when it matches the logged-in account's phone or email. myAccount must be loaded, or the
     * exception is caught and nothing is saved.
     */
    private void updateRapoContact(String userKey, int type, Map<String, Object> data) {
        if (userKey==null || data == null) {
            return;
        }
        try {
            Log.d("@ContactsLIS",userKey + "##DATA:" + data);
            Contact c = contactDAO.getContactByRuId(userKey);
            String m = null;
            if (data.containsKey("phoneNumber") && data.get("phoneNumber").toString().length() > 0) {
                m = data.get("phoneNumber").toString();
            }
            String e = null;
            if (data.containsKey("email") && data.get("email").toString().length() > 0) {
                e = data.get("email").toString();
            }
            Log.d("@RapoContactsDebug", myAccount.getMobileNo() + "#" + m +"@@@@@"+ myAccount.getEmailId() + "##" + e +"~~~"+(m!=null && myAccount.getMobileNo()!=null && myAccount.getMobileNo().equals(m)) + " && " + (e!=null && myAccount.getEmailId()!=null && myAccount.getEmailId().equals(e)));
            if (m!=null && myAccount.getMobileNo()!=null && myAccount.getMobileNo().equals(m)) {
                return;
            }
            if (e!=null && myAccount.getEmailId()!=null && myAccount.getEmailId().equals(e)) {
                return;
            }
            Log.d("@RapoContactsDebug", "Saving contact...");
            if (c == null && (m!=null || e!=null)) {
                c = contactDAO.getContactByMobileNoOrEmail(m,e);
            }
            if (c!=null) {
                c.setType(type);
            }
            if (c == null) {
                Log.d("@ContactsLIS","Contact not exist in DB!!!");
                c = new Contact();
                c.setType(type);
            } else {
                Log.d("@ContactsLIS","Contact exist in DB!!!" + c.getId());
            }
            // Mobile and email are reset before copying, so a field missing from the data clears
            // the stored value.
            c.setMobileNo("");
            if (data.containsKey("phoneNumber") && data.get("phoneNumber").toString().length() > 0) {
                c.setMobileNo(data.get("phoneNumber").toString());
                c.setHasMobileLoggedIn(1);
            }
            c.setRapoUserId(userKey);
            if (data.containsKey("name") && data.get("name") != null) {
                String name = "Anonymous";
                if (data.containsKey("name")) {
                    name = data.get("name").toString();
                } else if (data.containsKey("name_f")) {
                    name = data.get("name_f").toString();
                }
                c.setDispName(name);
            } else {
                c.setDispName("No name");
            }
            c.setColorCode(data.containsKey("color_code")?data.get("color_code").toString():null);
            // An update status of 0 becomes 1. Any other value, such as 2 set after a device
            // refresh, is kept.
            c.setUpdateStatus(c.getUpdateStatus()==0?1:c.getUpdateStatus());
            if (data.containsKey("logo") && data.get("logo") != null) {
                c.setThumbUrl(data.get("logo").toString());
            }
            // "thumb" overrides "logo" when both are present.
            if (data.containsKey("thumb") && data.get("thumb") != null) {
                c.setThumbUrl(data.get("thumb").toString());
            }
            c.setColorCode(data.containsKey("color_code")?data.get("color_code").toString():null);
            c.setUpdateStatus(c.getUpdateStatus()==0?1:c.getUpdateStatus());

            c.setEmail("");
            if (data.containsKey("email") && data.get("email").toString().length() > 0) {
                c.setHasEmailOrGPLoggedIn(1);
                c.setEmail(data.get("email").toString());
            }

            // "p:ec" replaces any email set from "email".
            if (data.containsKey("p:ec")) {
                c.setHasEmailChat(1);
                c.setEmail(data.get("p:ec").toString());
            }
            if (data.containsKey("p:f")) {
                c.setHasFacebookLoggedIn(1);
            }
            // Without "conkey", both the conversation id and the channel id are cleared.
            if (data.containsKey("conkey")) {
                c.setConversationId(data.get("conkey").toString());
            } else {
                c.setChannelFBID(null);
                c.setConversationId(null);
            }
            if (data.containsKey("status") && data.get("status") != null && !data.get("status").toString().equals("")) {
                c.setStatus(Integer.parseInt(String.valueOf(data.get("status"))));
            }
            if (data.containsKey("logout_ts") && data.get("logout_ts")!=null) {
                c.setLogoutTime(Long.parseLong(String.valueOf(data.get("logout_ts"))));
            }
            // An id above 0 means the row exists and is updated. Otherwise it is inserted, and the
            // new id is stored only when positive.
            if (c.getId() > 0) {
                if (contactDAO.updateContactInfo(c)) {
                    Log.d("@ContactsLIS", "Contact updated!!!" + c.getRapoUserId()+ "#"+c.getDispName()+"@"+c.getType()+"#"+c.getColorCode()+"@"+c.getStatus());
                }
            } else {
                long id = contactDAO.addContact(c);
                if (id > 0) {
                    c.setId(id);
                    Log.d("@ContactsLIS","Contact added!!!" + c.getRapoUserId()+ "#"+c.getDispName()+c.getRapoUserId()+"##@"+c.getType()+"#"+c.getColorCode());
                }
            }
            if (c.getThumbUrl() != null) {
                AsyncTaskManager.updateContactThumbnail(getApplicationContext(), contactDAO, c, c.getThumbUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "udata" carries the array as JSON text, not as a structured value. Every successful batch
     * sets the session flag and broadcasts again. A failed batch is only logged and never retried.
     */
    private void sendMobileContacts(JSONArray mobileNumbers, final String imei) {
        Map data = new HashMap();
        data.put("udata", mobileNumbers.toString());
        data.put("uniqueid", imei);
        data.put("ctype", "android");
        mFunctions.getHttpsCallable("updateContacts")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("@SendContacts","Contacts updated in server!!!");
                            publishResults(GOT_CONTACTS_RAPO_IDS, new Bundle());
                            mSession.edit().putInt("is_contacts_rapo_id_updated",1).commit();
                            Intent intent = new Intent("on_rapo_contacts_loaded");
                            intent.setAction("on_rapo_contacts_loaded");
                            mContext.sendBroadcast(intent);
                        } else {
                            Log.d("@SendContacts","Contacts updated in server failed!!!!!");
                        }
                    }
                });
    }

    /**
     * Contacts are sent in batches of 50, so 120 contacts become calls of 50, 50 and 20. The calls
     * are issued without waiting for each other.
     */
    private void sendMobileContactsToFirebase(JSONArray contacts, String imei) {
        if (imei!=null) {
            try {
                Log.d("@SendContacts", "Total sending contacts size:" + contacts.length());
                JSONArray contacts_50 = new JSONArray();
                for (int i = 0; i < contacts.length(); i++) {
                    if (i != 0 && i % 50 == 0) {
                        sendMobileContacts(contacts_50, imei);
                        Log.d("@SendContacts", "Batch size:" + contacts_50);
                        contacts_50 = new JSONArray();
                    }
                    contacts_50.put(contacts.get(i));
                }

                if (contacts_50.length() > 0) {
                    sendMobileContacts(contacts_50, imei);
                    Log.d("@SendContacts", "Remaining Batch size:" + contacts_50);
                    contacts_50 = new JSONArray();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a null type, the intent is sent without the "receiver" and "data" extras.
     */
    private void broadCastMessage(String broadcast, String type, Bundle bundle) {
        Intent intent = new Intent(broadcast);
        if(type != null) {
            intent.putExtra("receiver", type);
            intent.putExtra("data", bundle);
        }
        sendBroadcast(intent);

        Log.d("@ContactsLIS",  "Type " + type + " broadcasted!!!");
    }
}
