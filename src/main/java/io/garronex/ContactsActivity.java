/*
 * Shows the user's contacts, first filling the local contact store through a chain of background
 * jobs when it is empty, then hosting the list fragment that calls back here for taps, invites and
 * number edits. onCreate reads the session key and the stored contacts, then either shows the list
 * or enqueues the first download job with a result receiver. In onReceiveResult each result code
 * enqueues the next job until a final code shows the list. A tapped contact opens a chat at once
 * when it has a stored conversation id; otherwise a Firebase callable function is asked for one,
 * which is saved before the chat opens.
 */
package io.garronex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Contact;
import io.garronex.model.UserAccount;
import io.garronex.receiver.DownloadContactsWorkReceiver;
import io.garronex.service.RapoDownloadContactsService;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsActivity extends BaseAppCompatActivity implements DownloadContactsWorkReceiver.Receiver, ContactListFragment.ContactCallback {

    private static final String TAG = "@ContactsActivity";
    /**
     * Routes each background job's result code to onReceiveResult; it is detached in onDestroy so
     * that results arriving late are dropped.
     */
    private DownloadContactsWorkReceiver receiver;
    private RapoDBHelper dbHelper;
    private ContactDAO contactDAO;
    private UserAccountDAO userAccountDAO;
    /**
     * Falls back to an empty string when the session holds no account key, in which case myAccount
     * may come back null.
     */
    private String loggedInUserId;
    private SharedPreferences mSession;
    private UserAccount myAccount;
    private FirebaseFunctions mFunctions;
    /**
     * Ensures the contact-number job is enqueued only once per activity instance, even if
     * SHOW_RESULT arrives more than once.
     */
    private boolean isStarted = false;
    private List<Contact> contactList = new ArrayList<>();
    private FirebaseHelper firebaseHelper;
    /**
     * Holds the invite target across the SEND_SMS permission request, so openInviteSMS can still
     * reach it after onRequestPermissionsResult.
     */
    private Contact inviteContact;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_fragment);
        // A Handler built here uses the main thread's looper, because onCreate runs on that
        // thread, so job results are handled on the UI thread.
        receiver = new DownloadContactsWorkReceiver(new Handler());
        receiver.setReceiver(this);
        mSession       = new SessionManager(getApplicationContext()).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        dbHelper       = RapoDBHelper.getRapoDBInstance(getApplicationContext());

        contactDAO     = ContactDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        myAccount      = userAccountDAO.getUserAccount(loggedInUserId);
        mFunctions     = FirebaseFunctions.getInstance();
        firebaseHelper = new FirebaseHelper(getApplicationContext());

        //Load from local db...
        contactList = (ArrayList<Contact>) contactDAO.getContactList()[0];

        // myAccount is checked for null here because no local account may exist for the stored
        // key.
        Log.d(TAG, (myAccount != null ? myAccount.getUserLoginProvider() : null)+" Contacts size:" + contactList.size());

        // From M onward, both READ_CONTACTS and GET_ACCOUNTS must be granted at runtime. If either
        // is missing, nothing is downloaded and the list fragment is shown, whose card asks for
        // them. Before M the permissions are granted at install, so only the empty-list check decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

                if(contactList.size() == 0) {
                    downloadContactsFromBackground(this, receiver);
                } else {
                    showContacts();
                }
            } else {
                showContacts();
            }
        } else if(contactList.size() == 0) {
            downloadContactsFromBackground(this,receiver);
        } else {
            showContacts();
        }

    }

    /**
     * Starts only the first job of the chain; each later job is enqueued from onReceiveResult as
     * its predecessor reports back.
     */
    private void downloadContactsFromBackground(ContactsActivity contactsActivity, DownloadContactsWorkReceiver receiver) {
        RapoDownloadContactsService.enqueueWork(contactsActivity, "action.DOWNLOAD_CONTACT_NUMBERS_SEND", new Bundle(), this.receiver);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // One path runs SHOW_RESULT, then the numbers job, then SHOW_ONLY_CONTACTS, then the
        // name/thumbnail job, then SHOW_UPDATED_CONTACTS, then the non-contact job, then
        // SHOW_UPDATED_NON_RAPO_CONTACTS, and then shows the list. A second path runs
        // GOT_CONTACTS_RAPO_IDS, then the my-contacts job, then SHOW_MY_RAPO_CONTACTS, and then
        // shows the list. Codes not listed are ignored.
        switch (resultCode) {
            case RapoDownloadContactsService.SHOW_RESULT:{
                // With no result bundle the chain stops here and no list is shown from this path.
                if (resultData != null) {
                    Log.d("@Downloaded","data:"+resultData.getString("data"));
                    if(!isStarted){
                        isStarted = true;
                        RapoDownloadContactsService.enqueueWork(ContactsActivity.this, "action.DOWNLOAD_ONLY_CONTACT_NUMBERS", new Bundle(), this.receiver);
                    }

                }
                break;
            }
            case RapoDownloadContactsService.SHOW_ONLY_CONTACTS: {
                Log.d(TAG,"Contact numbers downloaded!!!Updating name and thumbnails...");
                RapoDownloadContactsService.enqueueWork(this, "action.UPDATE_CONTACT_NAME_THUMBNAIL", new Bundle(), this.receiver);
                break;
            }
            case RapoDownloadContactsService.SHOW_UPDATED_CONTACTS: {
                Log.d(TAG,"Contact name and thumbnail updated...Updating non rapo contacts name and thumbnail");

                RapoDownloadContactsService.enqueueWork(this, "action.UPDATE_NON_RAPO_CONTACTS", new Bundle(), this.receiver);
                break;
            }
            case RapoDownloadContactsService.GOT_CONTACTS_RAPO_IDS: {
                // Load My raponames
                Log.d(TAG, "Ready to download My rapos from firebase!!!");
                RapoDownloadContactsService.enqueueWork(this, "action.DOWNLOAD_MY_RAPO_CONTACTS", new Bundle(), this.receiver);
                break;
            }
            case RapoDownloadContactsService.SHOW_MY_RAPO_CONTACTS: {
                Log.d(TAG,"My Rapo Contacts downloaded successfully!!!");
                // Either terminal code may arrive; showContacts replaces the content fragment, so
                // a second call swaps in the list again rather than stacking it.
                showContacts();
                break;
            }
            case RapoDownloadContactsService.SHOW_UPDATED_NON_RAPO_CONTACTS: {
                Log.d(TAG,"Contacts downloaded successfully!!!");
                showContacts();
                break;
            }


        }
    }

    /**
     * Adds the contact's mobile number, under a custom label built from that same number, to the
     * matching phone contact as a new phone data row.
     */
    public void updateContact(Contact contact) {
        Toast.makeText(ContactsActivity.this, "#"+contact.getLookupKey()+"#"+contact.getType(), Toast.LENGTH_SHORT).show();
        if(contact != null && contact.getLookupKey() != null) {
            // The lookup key holds the phone's Contacts._ID (as the contact download stores it);
            // the number goes to that contact's first raw contact, and to none once it is gone.
            Cursor rawContact = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contact.getLookupKey()}, null);
            // Only the first raw contact returned is used, even when the contact merges several
            // raw contacts.
            String rawContactId = rawContact != null && rawContact.moveToFirst() ? rawContact.getString(0) : null;
            if (rawContact != null) rawContact.close();
            ArrayList<ContentProviderOperation> cops = new ArrayList<>();
            // When no raw contact matches, the batch stays empty and applying it changes nothing.
            if (rawContactId != null) cops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID,rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE,"vnd.android.cursor.item/phone_v2")
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getMobileNo())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "Messaging "+contact.getMobileNo())
                    .build());

            // Batch failures are only logged; the closing toast is shown either way.
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, cops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

        }
        Toast.makeText(ContactsActivity.this, "Check contact now!!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses a stored conversation id when one is present; otherwise it asks the backend for the
     * personal conversation with this contact's user id.
     */
    public void onContactClick(final Contact selContact) {
        try {
            if (selContact.getConversationId() != null && (selContact
                    .getConversationId() == null || selContact.getConversationId().length() != 0)) {
                Log.d("@ContactDebug", "Has key" + selContact.getConversationId());
                openChat(selContact.getConversationId(), selContact);
            } else {
                Map<String, Object> postData = new HashMap<>();
                postData.put("user", selContact.getRapoUserId());
                Log.d("@ContactDebug", "#Send:" + postData);
                // The callable gets {"user": id}; a usable reply is a map with status "ok" and a
                // "conkey" entry.
                mFunctions.getHttpsCallable("getPersonalConv").call(postData)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                // If the reply lacks status "ok" or "conkey", the key stays empty
                                // and the chat still opens without a conversation key.
                                String conversationKey = "";
                                if (task.isSuccessful()) {
                                    Map<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@ContactDebug", "#" + result);
                                    if (result != null && result.get("status") != null && result.get("status").toString().equals("ok") && result.containsKey("conkey")) {
                                        conversationKey = result.get("conkey").toString();
                                        selContact.setConversationId(conversationKey);
                                        // Stores the new key locally so the next tap on this
                                        // contact takes the direct branch and skips the network
                                        // call.
                                        if (contactDAO.updateContactConversationId(selContact)) {
                                            Log.d("@ContactChat", "Contact conversation id updated!!!");
                                        }
                                    }
                                    openChat(conversationKey, selContact);

                                } else {
                                    Toast.makeText(ContactsActivity.this, "Creating personal chat failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Describes the contact as the single member of a new conversation, as a JSON array of one
     * object, and hands it to the chat screen along with the conversation key.
     */
    private void openChat(String conversationKey, Contact contact) {
        try {
            Toast.makeText(ContactsActivity.this, "#"+conversationKey.length(), Toast.LENGTH_SHORT).show();

            JSONArray newUsers = new JSONArray();
            JSONObject newUser = new JSONObject();
            newUser.put("user_cat", "R");
            newUser.put("user_type", 0);
            newUser.put("id", contact.getRapoUserId());
            newUser.put("user_name", contact.getDispName());
            newUser.put("color_code", contact.getColorCode());
            newUser.put("thumb", contact.getThumbUrl() != null ? contact.getThumbUrl() : "");
            newUser.put("role", 0);
            newUsers.put(newUser);
            Intent chatIntent = new Intent(this, RapoChatActivity.class);
            chatIntent.putExtra("channel_key", "");
            chatIntent.putExtra("page_key", "");
            chatIntent.putExtra("contact_id", contact.getRapoUserId());
            // An empty or missing key is sent as an empty string.
            chatIntent.putExtra("conv_key", conversationKey != null && conversationKey
                    .length() > 0 ? conversationKey : "");
            chatIntent.putExtra("new_conv_users", newUsers.toString());
            chatIntent.putExtra("group_title", "");
            chatIntent.putExtra("from", "contacts");
            chatIntent.putExtra("email_id","");
            // Request code 1117 lets a result from the chat screen be told apart from other
            // launches.
            startActivityForResult(chatIntent, 1117);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * As ContactFragmentActivity does: SEND_SMS is asked for first (request code 0), then the
     * messaging app opens prefilled with the contact's number and the invite text.
     */
    public void sendInviteSMS(Contact contact) {
        // Saved before any permission prompt, because the grant arrives later in
        // onRequestPermissionsResult.
        inviteContact = contact;
        if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            openInviteSMS();
        } else {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the prompt is dismissed, hence the length check before
        // reading index 0.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openInviteSMS();
        }
    }

    /**
     * Opens the device's messaging app prefilled with the contact's number and a fixed invite
     * text; if no app handles the intent, a toast is shown instead.
     */
    private void openInviteSMS() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", inviteContact.getMobileNo());
        intent.putExtra("sms_body", "Check out Rapo.io Messenger for your smartphone.");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "SMS faild, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the whole content area with the list fragment.
     */
    private void showContacts() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content,ContactListFragment.getInstance());
        // Allowing state loss lets receiver results that arrive after the activity saved its state
        // still swap in the list instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();


    }

    @Override
    public void openEmailChat(String conv_key, Contact sel_contact) {
        openChat(conv_key,sel_contact);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Reconnects the callback every time the list fragment attaches, including after
        // recreation, so that taps reach this activity.
        if(fragment instanceof ContactListFragment) {
            ((ContactListFragment)fragment).setContactCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unhooks the activity before destruction so that jobs still running cannot call back into
        // it.
        receiver.setReceiver(null);
        super.onDestroy();
    }
}
