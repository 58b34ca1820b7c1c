/*
 * Lets the user pick device contacts and returns them to the caller as a JSON string. Contacts
 * load through the framework LoaderManager: loader 1 lists everyone, and loader 2 filters by
 * display name using the search text. Each finished load installs a new ContactPickerAdapter.
 * Picks are toggled into selContactList, which the horizontal SendContactListAdapter strip shares.
 * The send button switches to a second panel and fills each pick's phone numbers. The message
 * button then copies content-URI thumbnails into JPEG files, builds the JSON, sets result 56459
 * and finishes. Back on the second panel returns to the first.
 */
package io.garronex;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.garronex.adapter.ContactMessageListAdapter;
import io.garronex.adapter.ContactPickerAdapter;
import io.garronex.adapter.SendContactListAdapter;
import io.garronex.model.Contact;
import io.garronex.model.ContactNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactPickerActivity extends BaseAppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;

    private RelativeLayout panelSelectContacts;
    private RelativeLayout panelSendContactMessages;

    private Toolbar toolbarContactPicker;
    private ImageView btnContactPickerBack;
    private TextView actionBarContactPickerTitle;
    private ImageView btnSearchContactPicker;
    private Button btnSendContactPicker;
    private LinearLayout panelContactsActionbar;

    private EditText txtContactPickerSearch;
    private ImageView btnCloseContactPickerSearch;

    private TextView txtSelectedCount;
    private RecyclerView listSelectedContacts;
    private FloatingActionButton btnSendContact;


    private Toolbar toolbarContactsToSend;
    private ImageView btnContactPickerSendBack;
    private FloatingActionButton btnMessageContacts;

    private RecyclerView listMessageContacts;
    private ContactMessageListAdapter contactMessageListAdapter;


    private ListView listContacts;
    private SendContactListAdapter sendContactListAdapter;
    private ContactPickerAdapter contactPickerAdapter;
    /**
     * Read by onCreateLoader for loader 2 and updated just before each restart.
     */
    private String searchStr = "";

    /**
     * This same list instance is passed to both list adapters. The selected count and the JSON
     * result are both read from it.
     */
    private List<Contact> selContactList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_picker_activity);

        mContext = this;

        panelSelectContacts = (RelativeLayout)findViewById(R.id.panelSelectContacts);
        panelSendContactMessages = (RelativeLayout)findViewById(R.id.panelSendContactMessages);

        toolbarContactPicker = (Toolbar)findViewById(R.id.toolbarContactPicker);
        btnContactPickerBack = (ImageView)findViewById(R.id.btnContactPickerBack);
        actionBarContactPickerTitle = (TextView)findViewById(R.id.actionBarContactPickerTitle);
        btnSearchContactPicker = (ImageView)findViewById(R.id.btnSearchContactPicker);
        btnSendContactPicker = (Button) findViewById((R.id.btnSendContactPicker));
        txtContactPickerSearch = (EditText) findViewById(R.id.txtContactPickerSearch);
        btnCloseContactPickerSearch = (ImageView)findViewById(R.id.btnCloseContactPickerSearch);
        listContacts = (ListView) findViewById(R.id.listContacts);

        listSelectedContacts = (RecyclerView)findViewById(R.id.listSelectedContacts);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        listSelectedContacts.setLayoutManager(horizontalLayoutManager);
        // The adapter gets the list object itself, so the strip and selContactList share one set
        // of data.
        sendContactListAdapter = new SendContactListAdapter(mContext, selContactList);
        listSelectedContacts.setAdapter(sendContactListAdapter);

        panelContactsActionbar = (LinearLayout) findViewById(R.id.panelContactsActionbar);

        txtSelectedCount = (TextView) findViewById(R.id.txtSelectedCount);
        btnSendContact = (FloatingActionButton) findViewById(R.id.btnSendContact);

        toolbarContactsToSend = (Toolbar) findViewById(R.id.toolbarContactsToSend);
        btnContactPickerSendBack = (ImageView) findViewById(R.id.btnContactPickerSendBack);

        listMessageContacts = (RecyclerView)findViewById(R.id.listMessageContacts);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listMessageContacts.setLayoutManager(mLayoutManager);

        btnMessageContacts = (FloatingActionButton) findViewById(R.id.btnMessageContacts);

        initListeners();

        // Loader 1 runs the unfiltered query; searching later switches to loader 2.
        getLoaderManager().initLoader(1, null, this);
    }

    private void initListeners() {
        btnSearchContactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelContactsActionbar.setVisibility(View.GONE);
                btnSearchContactPicker.setVisibility(View.GONE);
                txtContactPickerSearch.setVisibility(View.VISIBLE);
                btnCloseContactPickerSearch.setVisibility(View.VISIBLE);

                txtContactPickerSearch.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtContactPickerSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        btnCloseContactPickerSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtContactPickerSearch.getWindowToken(), 0);

                txtContactPickerSearch.setVisibility(View.GONE);
                btnCloseContactPickerSearch.setVisibility(View.GONE);
                // Clearing the text fires onTextChanged, which restarts loader 2 with an empty
                // searchStr. The pattern "%%" matches any non-null display name, so the full list
                // comes back.
                txtContactPickerSearch.setText("");

                panelContactsActionbar.setVisibility(View.VISIBLE);
                btnSearchContactPicker.setVisibility(View.VISIBLE);
            }
        });

        txtContactPickerSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchStr = s.toString();
                // Every keystroke discards the old loader 2 and queries again. For example, typing
                // "an" gives the selection DISPLAY_NAME LIKE ? with the argument "%an%".
                getLoaderManager().restartLoader(2, null, ContactPickerActivity.this);
            }
        });

        btnSendContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, a toast is shown and the picker panel stays.
                int selectedCount = selContactList.size();
                if (selectedCount > 0) {
                    panelSelectContacts.setVisibility(View.GONE);
                    panelSendContactMessages.setVisibility(View.VISIBLE);

                    // Numbers are requeried each time this panel opens, which replaces earlier
                    // lists and marks every number as checked again.
                    getContactNumbersAndShow();
                } else {
                    Toast.makeText(mContext, "Please select contact to send!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnContactPickerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnContactPickerSendBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnMessageContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONArray jsonContacts = new JSONArray();

                    for (Contact contact : selContactList) {

                        // Only thumbnails with a content: scheme are copied to a file; null or
                        // other values go into the JSON as they are.
                        if(contact.getThumbUrl() != null && contact.getThumbUrl().startsWith("content:")) {
                            File directory = getDir();
                            // mkdir creates only the last directory level. On failure the method
                            // returns: no result is set, the activity stays open, and files
                            // already written for earlier contacts remain.
                            if (!directory.exists() && !directory.mkdir()) {
                                Log.d("@Debug","Can't create directory to save image.");
                                Toast.makeText(mContext, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Names use second precision plus the contact id, so each contact in
                            // one send gets its own file.
                            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                            String imageFileName = "Picture_" + timeStamp + "_" + contact.getId() + ".jpg";
                            String file = directory.getPath() +"/"+ imageFileName;
                            File imageFileObj = new File(file);

                            FileOutputStream output = new FileOutputStream(imageFileObj);

                            // The thumbnail bitmap is written as JPEG at quality 50.
                            contact.getPhotoThumbnail().compress(Bitmap.CompressFormat.JPEG, 50, output);

                            output.close();

                            // The contact now points at the file path, so that path goes into the
                            // JSON, and a later send will not copy it again.
                            contact.setThumbUrl(file);
                        }

                        JSONObject json_inner = new JSONObject();

                        json_inner.put("name", contact.getDispName());
                        // A null thumbnail becomes "" so that every entry has a "thumb" key.
                        json_inner.put("thumb", contact.getThumbUrl() != null ? contact.getThumbUrl() : "");

                        JSONArray jsonEntries = new JSONArray();
                        for (ContactNumber contactNumber : contact.getContactNumberList()) {
                            // Only numbers whose flag is 1 are included. The output has this
                            // shape: [{"name":…, "thumb":…, "numbers":[{"number":…, "type":…}]}].
                            if (contactNumber.getIsChecked() == 1) {
                                JSONObject json_entry = new JSONObject();
                                json_entry.put("number", contactNumber.getContactNumber());
                                json_entry.put("type", contactNumber.getTypeLabel());

                                jsonEntries.put(json_entry);
                            }
                        }

                        json_inner.put("numbers", jsonEntries);

                        jsonContacts.put(json_inner);
                    }

                    Log.d("@ContactDebug", String.valueOf(jsonContacts));

                    Intent intent = new Intent();
                    intent.putExtra("status", "ok");
                    intent.putExtra("data", String.valueOf(jsonContacts));
                    // The caller receives result code 56459 rather than RESULT_OK, along with
                    // status "ok" and the JSON string in "data".
                    setResult(56459, intent);
                    finish();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On the number panel, back only returns to the picker and keeps the selection; otherwise it
     * leaves as usual.
     */
    @Override
    public void onBackPressed() {
        int visibility = panelSendContactMessages.getVisibility();
        if(visibility == View.VISIBLE) {
            panelSelectContacts.setVisibility(View.VISIBLE);
            panelSendContactMessages.setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }

    public List<Contact> getSelContactList() {
        return sendContactListAdapter.getContactList();
    }

    /**
     * Returns a subfolder of the public external Pictures directory; it is not created here.
     */
    private File getDir() {
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(sdDir, "Rapo.io");
    }

    /**
     * Toggles a contact in or out of the selection, using the list's equals-based contains check.
     * The count text is refreshed, for example "2 selected", and the strip is hidden at 0. When
     * flag is true, the main list redraws so its rows reflect the change.
     */
    public void addOrRemoveContact(Contact contact, boolean flag) {
        if (selContactList.contains(contact))
            sendContactListAdapter.removeContact(contact);
        else
            sendContactListAdapter.addContact(contact);

        getSelContactList();

        // The count is read from selContactList, the same list instance given to the adapter in
        // onCreate.
        txtSelectedCount.setText(selContactList.size() + " selected");

        if (selContactList.size() > 0) {
            listSelectedContacts.setVisibility(View.VISIBLE);
        } else {
            listSelectedContacts.setVisibility(View.GONE);
        }

        if (flag) {
            contactPickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs one Phone query per selected contact, by CONTACT_ID, on the calling thread. It then
     * builds a fresh ContactMessageListAdapter over the selection.
     */
    private void getContactNumbersAndShow() {

        for (Contact contact : selContactList) {
            List<ContactNumber> contactNumbers = new ArrayList<>();

            Cursor phoneCursor = getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{String.valueOf(contact.getId())},
                            null);

            if(phoneCursor != null && phoneCursor.getCount() > 0) {
                while (phoneCursor.moveToNext()) {

                    ContactNumber contactNumber = new ContactNumber();
                    contactNumber.setContactId(contact.getId());
                    contactNumber.setIsChecked(1);

                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    contactNumber.setContactNumber(phoneNumber);

                    String typeLabel = String.valueOf(ContactsContract.CommonDataKinds.Phone
                            .getTypeLabel(getResources(),
                                    phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), ""));
                    // When the resolved type label reads "Custom" (in any case), the row's own
                    // LABEL column is used instead.
                    if (typeLabel.equalsIgnoreCase("Custom")) {
                        typeLabel = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    }
                    contactNumber.setTypeLabel(typeLabel);

                    // Duplicate rows are skipped according to ContactNumber equality.
                    if (!contactNumbers.contains(contactNumber)) {
                        contactNumbers.add(contactNumber);
                    }
                }
            }

            // The cursor is closed whether or not it returned rows.
            if(phoneCursor != null && !phoneCursor.isClosed()) {
                phoneCursor.close();
            }

            // A contact with no phone rows gets an empty list, so it adds an empty "numbers" array
            // to the JSON.
            contact.setContactNumberList(contactNumbers);
        }

        contactMessageListAdapter = new ContactMessageListAdapter(mContext, selContactList);
        listMessageContacts.setAdapter(contactMessageListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // These are the Contacts rows that we will retrieve.
    static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.Photo.PHOTO_THUMBNAIL_URI};

    /**
     * Both ids query the Contacts table with PROJECTION, sorted by display name. Id 2 adds the
     * LIKE filter; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("@ContactDebug", "Create loader :" + id);
        Loader<Cursor> returnLoader = null;
        if (id == 1) {
            returnLoader = new CursorLoader(mContext, ContactsContract.Contacts.CONTENT_URI, PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        } else if (id == 2) {
            // searchStr is bound as an argument, so quotes in the typed text stay literal, while %
            // and _ still act as wildcards.
            returnLoader = new CursorLoader(mContext, ContactsContract.Contacts.CONTENT_URI, PROJECTION, ContactsContract.Contacts.DISPLAY_NAME+" LIKE ?", new String[]{"%" + searchStr + "%"}, ContactsContract.Contacts.DISPLAY_NAME);
        }

        return returnLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Moves the cursor from before the first row to the first row; on an empty cursor it
        // returns false and the cursor is not on a row.
        cursor.moveToNext();

        // A new adapter replaces the old one on every load, and addOrRemoveContact notifies
        // whichever adapter is current.
        contactPickerAdapter = new ContactPickerAdapter(mContext, cursor);
        listContacts.setAdapter(contactPickerAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader is reset, the adapter drops its cursor so the adapter no longer holds
        // it.
        contactPickerAdapter.swapCursor(null);
    }
}
