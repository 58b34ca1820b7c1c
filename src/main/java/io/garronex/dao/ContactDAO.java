/*
 * Keeps address-book contacts in one SQLite table named contact, reached through a single shared
 * instance built around a RapoDBHelper. Writes either insert a full row or update a chosen subset
 * of columns, matching rows by the autoincrement id or by rapo_user_id. addContact chooses between
 * insert and update by looking the contact up by mobile number first and by rapo_user_id second.
 * Reads run a query, walk the cursor and copy columns 0 to 21 into Contact setters by position.
 * That mapping holds only while SELECT * returns columns in the order CREATE_CONTACT declares
 * them. Errors inside the query blocks are caught and logged, and come back as -1, false, null,
 * zero or an empty list.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.garronex.model.Contact;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ContactDAO {

    /**
     * Supplies the database handles: each method asks it for a readable or writable SQLiteDatabase
     * when called instead of keeping one in a field.
     */
    private RapoDBHelper dbHelper = null;
    /**
     * Scratch buffer shared by every method that encodes or decodes a thumbnail. Each use writes
     * it before reading it, so no method depends on a value left here by an earlier call.
     */
    private byte[] thumbBytes = null;

    /**
     * The one instance handed out by getInstance, created lazily on the first request.
     */
    private static ContactDAO contactDAO = null;

    private ContactDAO(RapoDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Creates the DAO on the first call only. The helper passed on any later call is ignored, so
     * every caller works against the helper given by the very first caller.
     */
    public static ContactDAO getInstance(RapoDBHelper dbHelper){
        if (contactDAO == null){
            contactDAO = new ContactDAO(dbHelper);
        }

        return contactDAO;
    }


    /**
     * Column names, used both in SQL text and as ContentValues keys. CONTACT_ID and
     * CONVERSATION_ID hold the same string id but refer to different tables.
     */
    private static final String CONTACT_CHANNEL_ID = "contact_channel_id";
    private static final String CONTACT_COLOR_CODE = "color_code";
    private static final String CONTACT_CONVERSATION_ID = "conversation_id";
    private static final String CONTACT_EMAIL_ID = "email_id";
    private static final String CONTACT_HAS_EMAIL_CHAT = "has_email_chat";
    private static final String CONTACT_HAS_FB_LOGGED_IN = "has_fb_login";
    private static final String CONTACT_HAS_GP_OR_EMAIL_LOGGED_IN = "has_gp_or_email_login";
    private static final String CONTACT_HAS_MOBILE_LOGGED_IN = "has_mobile_login";
    private static final String CONTACT_ID = "id";
    private static final String CONTACT_LOGOUT_TIME = "logout_time";
    private static final String CONTACT_LOOKUP_KEY = "lookup_key";
    private static final String CONTACT_MOBILE_NO = "mobile_no";
    private static final String CONTACT_NAME = "name";
    private static final String CONTACT_ONLINE_STATUS = "online_status";
    private static final String CONTACT_PERSONAL_CHANNEL_ID = "personal_channel_id";
    private static final String CONTACT_RU_ID = "rapo_user_id";
    private static final String CONTACT_SNAME = "sname";
    private static final String CONTACT_STATUS_MSG = "status_msg";
    private static final String CONTACT_THUMBNAIL = "thumbnail";
    private static final String CONTACT_THUMB_URL = "thumb_url";
    private static final String CONTACT_TYPE = "type";
    private static final String CONTACT_UPDATE_STATUS = "update_status";
    private static final String CONVERSATION_FBID = "firebase_id";
    private static final String CONVERSATION_ID = "id";
    private static final String TABLE_CONVERSATION = "conversation";

    private static final String TABLE_CONTACT = "contact";
    /**
     * IF EXISTS lets this statement run on a database where the contact table was never created
     * without raising an error.
     */
    private static final String DROP_CONTACT = "DROP TABLE IF EXISTS " + TABLE_CONTACT;

    /**
     * The declaration order here fixes the cursor indexes every mapper below relies on. id is
     * index 0, rapo_user_id 1, and so on, so thumbnail is the ninth column and therefore index 8,
     * and has_email_chat is index 21. type defaults to 3 and the login flags and online_status
     * default to 0 when an insert leaves them out.
     */
    private static final String CREATE_CONTACT = "CREATE TABLE " + TABLE_CONTACT + " ("
            + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONTACT_RU_ID + " VARCHAR2(128),"
            + CONTACT_LOOKUP_KEY + " VARCHAR2(128),"
            + CONTACT_NAME + " VARCHAR2(128),"
            + CONTACT_SNAME + " VARCHAR2(128),"
            + CONTACT_MOBILE_NO + " VARCHAR2(20),"
            + CONTACT_EMAIL_ID + " VARCHAR2(128),"
            + CONTACT_STATUS_MSG + " VARCHAR2(256),"
            + CONTACT_THUMBNAIL + " BLOB,"
            + CONTACT_TYPE + " INTEGER(1) DEFAULT 3,"
            + CONTACT_THUMB_URL + " VARCHAR2(512),"
            + CONTACT_CONVERSATION_ID + " VARCHAR2(128),"
            + CONTACT_ONLINE_STATUS + " INTEGER(1) DEFAULT 0,"
            + CONTACT_UPDATE_STATUS + " INTEGER(1),"
            + CONTACT_HAS_MOBILE_LOGGED_IN + " INTEGER(1) DEFAULT 0,"
            + CONTACT_HAS_GP_OR_EMAIL_LOGGED_IN + " INTEGER(1) DEFAULT 0,"
            + CONTACT_HAS_FB_LOGGED_IN + " INTEGER(1) DEFAULT 0,"
            + CONTACT_COLOR_CODE + " VARCHAR2(10),"
            + CONTACT_CHANNEL_ID + " VARCHAR2(128),"
            + CONTACT_PERSONAL_CHANNEL_ID + " VARCHAR2(128),"
            + CONTACT_LOGOUT_TIME + " VARCHAR2(16),"
            + CONTACT_HAS_EMAIL_CHAT + " INTEGER(1) DEFAULT 0"
            + " )";

    /**
     * Static so the DDL can be fetched without a DAO instance.
     */
    public static final String getCreateTableQuery() {
        return CREATE_CONTACT;
    }

    public static final String getDropTableQuery() {
        return DROP_CONTACT;
    }


    /**
     * Adds contact in database
     *
     * @param contact
     * @return contact id
     */
    public long addContact(Contact contact) {
        // Stays -1 if the lookup, insert or update throws, so a negative result means the contact
        // was not stored. SQLiteDatabase.insert also returns -1 when it fails on its own.
        long id = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            Contact oldContact = null;

            // The mobile number is the first match key. It must not be null, because equals is
            // called on it; a null makes the call throw, the catch logs it and -1 is returned. An
            // empty string skips the number lookup.
            if (!contact.getMobileNo().equals("")){
                Log.d("@ContactsLIS-DB", contact.getDispName() + " has mobile :" + contact.getMobileNo());
                oldContact = getContactByMobileNo(contact.getMobileNo());
            }

            // Falls back to rapo_user_id only when the number was empty or matched no row. A
            // contact whose number is empty and whose id is null skips both lookups and goes
            // straight to the insert branch.
            if (oldContact == null && contact.getRapoUserId() != null) {
                Log.d("@ContactsLIS-DB", contact.getDispName() + " has no mobile :" + contact.getRapoUserId());
                oldContact = getContactByRuId(contact.getRapoUserId());
                if (oldContact == null) {
                    Log.d("@ContactsLIS-DB", " Adding as new contact :" + contact.getDispName());
                }
            }

            // No existing row was found, so a complete row is built from the contact and inserted.
            if (oldContact == null) {
                Log.d("@ContactsLIS-DB", "Saving contact in db!!!");
                ContentValues cValues = new ContentValues();

                // Omitting the key leaves rapo_user_id NULL. That is exactly the state
                // getNonRapoContacts selects on and getRapoContacts excludes.
                if(contact.getRapoUserId() != null){
                    cValues.put(CONTACT_RU_ID, contact.getRapoUserId());
                }

                cValues.put(CONTACT_LOOKUP_KEY, contact.getLookupKey());
                cValues.put(CONTACT_NAME, contact.getDispName());

                if(contact.getServerName() != null){
                    cValues.put(CONTACT_SNAME, contact.getServerName());
                }

                cValues.put(CONTACT_MOBILE_NO, contact.getMobileNo());
                cValues.put(CONTACT_EMAIL_ID, contact.getEmail());
                cValues.put(CONTACT_STATUS_MSG, contact.getStatusMsg());

                // The bitmap is encoded as PNG, which is lossless, so the quality argument 100 has
                // no effect, and stored as a BLOB. The readers below turn it back into a Bitmap
                // with BitmapFactory. With no bitmap the thumbnail column stays NULL.
                if (contact.getPhotoThumbnail() != null) {
                    Bitmap bitmap = contact.getPhotoThumbnail();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    thumbBytes = stream.toByteArray();
                    cValues.put(CONTACT_THUMBNAIL, thumbBytes);
                }

                cValues.put(CONTACT_THUMB_URL, contact.getThumbUrl());
                cValues.put(CONTACT_TYPE, contact.getType());

                if(contact.getConversationId() != null){
                    cValues.put(CONTACT_CONVERSATION_ID, contact.getConversationId());
                }

                cValues.put(CONTACT_ONLINE_STATUS, contact.getStatus());
                cValues.put(CONTACT_UPDATE_STATUS, contact.getUpdateStatus());
                cValues.put(CONTACT_HAS_MOBILE_LOGGED_IN, contact.getHasMobileLoggedIn());
                cValues.put(CONTACT_HAS_GP_OR_EMAIL_LOGGED_IN, contact.getHasEmailOrGPLoggedIn());
                cValues.put(CONTACT_HAS_FB_LOGGED_IN, contact.getHasFacebookLoggedIn());
                cValues.put(CONTACT_COLOR_CODE, contact.getColorCode());
                cValues.put(CONTACT_CHANNEL_ID, contact.getChannelFBID());
                cValues.put(CONTACT_PERSONAL_CHANNEL_ID, contact.getPersonalChannelFBID());
                cValues.put(CONTACT_LOGOUT_TIME, contact.getLogoutTime());
                cValues.put(CONTACT_HAS_EMAIL_CHAT, contact.getHasEmailChat());


                // insert returns the new rowid, which for an INTEGER PRIMARY KEY is the id column
                // itself. This is the value the update methods later match on.
                id = db.insert(TABLE_CONTACT, null, cValues);

                // Only logs. The branch runs just for contacts stored without a mobile number.
                if (id > 0 && contact.getMobileNo().equals("")) {
                    Log.d("@ContactsLIS-DB", " Contact saved in DB!!!" + contact.getDispName());
                }


            } else {
                // The caller's contact takes over the stored id so that updateContactInfo, which
                // matches on id, rewrites the row that was found. The existing id is returned even
                // if that update changes nothing.
                id = oldContact.getId();
                contact.setId(id);

                if (contact.getMobileNo().equals("")) {
                    Log.d("@ContactsLIS-DB", " Contact updating in DB!!!" + contact.getDispName());
                }

                // Its boolean result is not consulted, so addContact reports the found id whether
                // or not the row actually changed.
                updateContactInfo(contact);
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactNoDebug", "@@@Contact add error:" + e.getMessage());
        }

        return id;
    }

    /**
     * Updates contact in database
     *
     * @param contact
     * @return if updated or not
     */
    public boolean updateContactInfo(Contact contact) {
        // Starts true and is cleared when no row matched or an exception was thrown.
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            String senderNo = contact.getMobileNo().equals("") ? contact.getRapoUserId() : contact.getMobileNo();
            String sender[] = new String[]{senderNo};

            // Only the columns put below change. lookup_key, sname, mobile_no, status_msg and
            // conversation_id are never written here, so an updated contact keeps the stored
            // values of those columns.
            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_NAME, contact.getDispName());

            // A null id is left out, so an update never clears an rapo_user_id already stored.
            if(contact.getRapoUserId() != null){
                cValues.put(CONTACT_RU_ID, contact.getRapoUserId());
            }

            cValues.put(CONTACT_ONLINE_STATUS, contact.getStatus());
            cValues.put(CONTACT_TYPE, contact.getType());

            // The thumbnail and its URL are written together and only when a bitmap is present. A
            // contact without a bitmap keeps the stored image and URL.
            if (contact.getPhotoThumbnail() != null) {
                Bitmap bitmap = contact.getPhotoThumbnail();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                thumbBytes = stream.toByteArray();
                cValues.put(CONTACT_THUMBNAIL, thumbBytes);
                cValues.put(CONTACT_THUMB_URL, contact.getThumbUrl());
                Log.d("@DB", "IMAGE FOUND TO UPDATE!!!");
            }

            // A null or empty email keeps the stored email instead of blanking it.
            if(contact.getEmail() != null && !contact.getEmail().equals("")){
               cValues.put(CONTACT_EMAIL_ID,contact.getEmail());
            }

            cValues.put(CONTACT_UPDATE_STATUS, contact.getUpdateStatus());
            cValues.put(CONTACT_HAS_MOBILE_LOGGED_IN, contact.getHasMobileLoggedIn());
            cValues.put(CONTACT_HAS_GP_OR_EMAIL_LOGGED_IN, contact.getHasEmailOrGPLoggedIn());
            cValues.put(CONTACT_HAS_FB_LOGGED_IN, contact.getHasFacebookLoggedIn());
            cValues.put(CONTACT_HAS_EMAIL_CHAT, contact.getHasEmailChat());
            cValues.put(CONTACT_COLOR_CODE, contact.getColorCode());
            // Unlike the personal channel below, the channel id is written even when null, which
            // clears the stored value.
            cValues.put(CONTACT_CHANNEL_ID, contact.getChannelFBID());

            if(contact.getPersonalChannelFBID() != null){
                cValues.put(CONTACT_PERSONAL_CHANNEL_ID, contact.getPersonalChannelFBID());
            }

            // getLogoutTime returns a boxed value, so the null check must come before the
            // comparison unboxes it. Only positive times are written; null or 0 keeps the stored
            // time.
            if(contact.getLogoutTime() != null && contact.getLogoutTime() > 0){
                cValues.put(CONTACT_LOGOUT_TIME, contact.getLogoutTime());
            }

            Log.d("@DB", contact.getMobileNo());
            Log.d("@DB", cValues.toString());

            String whereClause = CONTACT_ID + " = ?";

            // Matches on the autoincrement id, so the contact must already carry its stored id, as
            // addContact arranges. The id is bound as text, and SQLite applies the column's
            // INTEGER affinity before comparing, so "5" still matches row 5. An id that matches no
            // row gives 0 rows and a false result.
            int row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{String.valueOf(contact.getId())});

            if (row > 0) {
                Log.d("@DB", "@@@Contact updated!!!" + contact.getMobileNo());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@DB", "@@@Conctact update error:" + e.getMessage());
            updated = false;

        }

        return updated;
    }

    public boolean updateRapoContact(Contact contact) {
        // Writes only type and online_status to the row with the contact's id. Starts false, so it
        // returns true only when at least one row changed; no match or an exception leaves it
        // false.
        boolean updated = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_TYPE, contact.getType());
            cValues.put(CONTACT_ONLINE_STATUS, contact.getStatus());
            String whereClause = CONTACT_ID + " = ?";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{String.valueOf(contact.getId())});

            if (row > 0) {
                updated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    public boolean updateContactThumbnail(Contact contact) {
        // Same true-until-failure pattern as updateContactInfo, but this method writes the
        // thumbnail, thumb_url, name and update_status, matched by id.
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            String senderNo = contact.getMobileNo().equals("") ? contact.getRapoUserId() : contact.getMobileNo();
            String sender[] = new String[]{senderNo};

            ContentValues cValues = new ContentValues();

            // Without a bitmap the method returns false before any write, so the name and
            // update_status are left unchanged as well.
            if (contact.getPhotoThumbnail() != null) {
                Bitmap bitmap = contact.getPhotoThumbnail();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // The PNG bytes go straight into the values here, so the shared thumbBytes buffer
                // is not touched.
                cValues.put(CONTACT_THUMBNAIL, stream.toByteArray());
                cValues.put(CONTACT_THUMB_URL, contact.getThumbUrl());
                cValues.put(CONTACT_NAME, contact.getDispName());
            } else{
                return false;
            }

            cValues.put(CONTACT_UPDATE_STATUS, contact.getUpdateStatus());

            String whereClause = CONTACT_ID + " =? ";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{String.valueOf(contact.getId())});

            if (row > 0) {
                Log.d("@ContactConversation", "Contact type updated!!!" + contact.getMobileNo());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactConversation", "Contact type update error:" + e.getMessage());
            updated = false;
        }

        return updated;
    }


    public boolean updateContactName(Contact contact) {
        // Writes the display name and update_status for the row with the contact's id. Returns
        // false when no row matched or the update threw.
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();

            cValues.put(CONTACT_NAME, contact.getDispName());

            cValues.put(CONTACT_UPDATE_STATUS, contact.getUpdateStatus());

            String whereClause = CONTACT_ID + " =? ";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{String.valueOf(contact.getId())});

            if (row > 0) {
                Log.d("@ContactConversation", "Contact type updated!!!" + contact.getMobileNo());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactConversation", "Contact type update error:" + e.getMessage());
            updated = false;
        }

        return updated;
    }

    public boolean updateContactChannelFBID(Contact contact) {
        // Matches by rapo_user_id instead of id, so every row holding that id receives the new
        // channel id. Returns true when one or more rows changed.
        boolean updated = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_CHANNEL_ID, contact.getChannelFBID());

            String whereClause = CONTACT_RU_ID + " = ?";

            // update reports the number of rows changed. Here it is widened into a long, and any
            // count above zero counts as success.
            long row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{contact.getRapoUserId()});

            if (row > 0) {
                updated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    public boolean updateContactPersonalChannelFBID(Contact contact) {
        // Same matching as updateContactChannelFBID, but for personal_channel_id. A null value is
        // written as NULL, clearing the column on every matching row.
        boolean updated = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_PERSONAL_CHANNEL_ID, contact.getPersonalChannelFBID());

            String whereClause = CONTACT_RU_ID + " = ?";

            long row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{contact.getRapoUserId()});

            if (row > 0) {
                updated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    public boolean updateContactThumbUrl(String rapoUserId, String thumbUrl) {
        // Takes the id and URL directly instead of a Contact. Every row with that rapo_user_id
        // gets the URL, while the stored thumbnail blob is left alone.
        boolean updated = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_THUMB_URL, thumbUrl);

            String whereClause = CONTACT_RU_ID + " = ?";

            long row = db.update(TABLE_CONTACT, cValues, whereClause, new String[]{rapoUserId});

            if (row > 0) {
                updated = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return updated;
    }

    public boolean updateContactConversationId(Contact contact) {
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            // The row id becomes the single bind argument for the id = ? clause below.
            String senderNo = String.valueOf(contact.getId());
            String sender[] = new String[]{senderNo};

            ContentValues cValues = new ContentValues();

            // Written even when null, so passing a contact without a conversation id clears the
            // stored one.
            cValues.put(CONTACT_CONVERSATION_ID, contact.getConversationId());


            String whereClause = CONTACT_ID + " = ?";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, sender);

            if (row > 0) {
                Log.d("@ContactConversation", "Contact type updated!!!" + contact.getConversationId());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactConversation", "Contact type update error:" + e.getMessage());
            updated = false;

        }

        return updated;
    }


    public boolean updateContactConversation(Contact contact) {
        // Writes type, conversation_id and channel id together for the row with the contact's id.
        // Null values overwrite the stored ones, unlike updateContactInfo, which skips several
        // null fields.
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            String senderNo = String.valueOf(contact.getId());
            String sender[] = new String[]{senderNo};

            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_TYPE, contact.getType());

            cValues.put(CONTACT_CONVERSATION_ID, contact.getConversationId());
            cValues.put(CONTACT_CHANNEL_ID, contact.getChannelFBID());

            Log.d("@ContactConversation", contact.getMobileNo());
            Log.d("@ContactConversation", cValues.toString());

            String whereClause = CONTACT_ID + " = ?";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, sender);

            if (row > 0) {
                Log.d("@ContactConversation", "Contact type updated!!!" + contact.getMobileNo());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactConversation", "Contact type update error:" + e.getMessage());
            updated = false;

        }

        return updated;
    }

    public boolean updateContactEmailChat(Contact contact) {
        // Matches by rapo_user_id, not id, and writes email, has_email_chat, personal channel and
        // color code together. Each is written even when null or empty, unlike updateContactInfo,
        // which keeps an empty email.
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            String senderNo = contact.getRapoUserId();
            String sender[] = new String[]{senderNo};

            ContentValues cValues = new ContentValues();
            cValues.put(CONTACT_EMAIL_ID, contact.getEmail());
            cValues.put(CONTACT_HAS_EMAIL_CHAT, contact.getHasEmailChat());
            cValues.put(CONTACT_PERSONAL_CHANNEL_ID, contact.getPersonalChannelFBID());
            cValues.put(CONTACT_COLOR_CODE, contact.getColorCode());

            String whereClause = CONTACT_RU_ID + " = ?";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, sender);

            if (row > 0) {
                Log.d("@ContactConversation", "Contact type updated!!!" + contact.getMobileNo());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactConversation", "Contact type update error:" + e.getMessage());
            updated = false;

        }

        return updated;
    }

    public boolean updateContactOnlineStatus(Contact contact) {
        // Writes only online_status for the row with the contact's id. Returns false when that id
        // matches no row.
        boolean updated = true;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            String senderNo = String.valueOf(contact.getId());
            String sender[] = new String[]{senderNo};

            ContentValues cValues = new ContentValues();

            cValues.put(CONTACT_ONLINE_STATUS, contact.getStatus());


            Log.d("@ContactConversation", contact.getMobileNo());
            Log.d("@ContactConversation", cValues.toString());

            String whereClause = CONTACT_ID + " = ?";

            int row = db.update(TABLE_CONTACT, cValues, whereClause, sender);

            if (row > 0) {
                Log.d("@ContactConversation", "Contact status updated!!!" + contact.getMobileNo());
            } else {
                updated = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactConversation", "Contact status update error:" + e.getMessage());
            updated = false;

        }

        return updated;
    }

    /**
     * @param rapoUserId
     * @param type
     * @return true if contact deleted
     */
    public boolean deleteContactByKey(String rapoUserId, int type) {
        // Starts false and becomes true only when at least one row was removed.
        boolean deleted = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Both conditions must hold. For example, ("u1", 3) removes only the rows whose
            // rapo_user_id is u1 and whose type is 3, and leaves u1 rows of other types.
            String whereClause = CONTACT_RU_ID + " = ? AND " + CONTACT_TYPE + " = ?";

            int count = db.delete(TABLE_CONTACT, whereClause, new String[]{rapoUserId, String.valueOf(type)});

            if (count > 0) {
                deleted = true;
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@DB", "@@@Conctact update error:" + e.getMessage());
        }

        return deleted;
    }

    /**
     * Deletes all contacts
     *
     * @return true if contact deleted
     */
    public boolean deleteAllContacts() {
        boolean deleted = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // A null where clause deletes every row and returns the count removed. An already
            // empty table therefore yields false even though nothing failed.
            int count = db.delete(TABLE_CONTACT, null, null);

            if (count > 0) {
                deleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@DB", "@@@Conctact update error:" + e.getMessage());
        }

        return deleted;
    }


    /**
     * Returns list of contacts
     *
     * @return
     */
    public Object[] getContactList() {
        // Built up while the cursor is walked. After an error it still holds the rows read before
        // the failure.
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        // Collects the mobile numbers of the listed contacts, for callers that need the numbers
        // apart from the Contact objects.
        JSONArray nums = new JSONArray();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {
            // Reads every row, ordered by type ascending and then by name ignoring case. For
            // example, a type 1 contact named zed comes before a type 3 contact named Amy.
            contactCursor = db.query(TABLE_CONTACT, null, null, null, null, null,
                    CONTACT_TYPE + " , " + CONTACT_NAME + " COLLATE NOCASE");

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    // Positional mapping from index 0 (id) to index 21 (has_email_chat), following
                    // CREATE_CONTACT. Adding or reordering a schema column needs the same change
                    // here and in every other mapper in this class.
                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    // A NULL or zero-length blob leaves the photo unset instead of decoding.
                    // BitmapFactory returns null for bytes it cannot decode, and that null is what
                    // setPhotoThumbnail then receives.
                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(contactCursor.getInt(9));
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    // Read with getLong even though the column is declared VARCHAR2(16).
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    contactList.add(contact);

                    // Only non-null, non-empty numbers are added. nums can therefore be shorter
                    // than contactList, and its positions do not line up with the list's.
                    if(contact.getMobileNo() != null && !contact.getMobileNo().equals("")){
                        nums.put(contact.getMobileNo());
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactDAO", "Get contacts error!!!" + e.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal and the error path.
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }

        // Index 0 holds the ArrayList<Contact> and index 1 the JSONArray of numbers. Callers must
        // cast by position, and both parts are returned even after an error.
        Object[] data = new Object[2];
        data[0] = contactList;
        data[1] = nums;

        return data;
    }


    /**
     * Returns list of rapo contacts
     *
     * @return
     */
    public ArrayList<Contact> getRapoContacts() {
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {
            // Keeps only the rows that have an rapo_user_id. A row stored with a null id, as
            // addContact stores it when the contact has none, is excluded.
            String whereClause = CONTACT_RU_ID + " IS NOT NULL";

            contactCursor = db.query(TABLE_CONTACT, null, whereClause, null, null, null,
                    CONTACT_TYPE + " , " + CONTACT_NAME + " COLLATE NOCASE");

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(contactCursor.getInt(9));
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    contactList.add(contact);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactDAO", "Get contacts error!!!" + e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }


    /**
     * Returns list of non-rapo contacts
     *
     * @return
     */
    public ArrayList<Contact> getNonRapoContacts() {
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {
            // The complement of getRapoContacts: only rows whose rapo_user_id is NULL.
            String whereClause = CONTACT_RU_ID + " IS NULL";

            contactCursor = db.query(TABLE_CONTACT, null, whereClause, null, null, null,
                    CONTACT_TYPE + " , " + CONTACT_NAME + " COLLATE NOCASE");

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(contactCursor.getInt(9));
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    contactList.add(contact);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactDAO", "Get contacts error!!!" + e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }


    /**
     * Returns contacts whose name, mobile no or email contains the given text
     *
     * @return
     */
    public ArrayList<Contact> getContactList(String starting) {
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {
            String whereClause = CONTACT_NAME + " LIKE ? or " + CONTACT_MOBILE_NO + " LIKE ? or "
                    + CONTACT_EMAIL_ID + " LIKE ?";
            // Wraps the text in % so it matches anywhere in the value. SQLite LIKE ignores case
            // for ASCII letters, and % or _ typed in the text act as wildcards. For example, "ann"
            // matches "Joanne". Java concatenation turns a null argument into the pattern
            // "%null%".
            String pattern = "%" + starting + "%";

            // The same pattern is bound to all three placeholders, so a row matches when its name,
            // number or email contains the text.
            contactCursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{pattern, pattern, pattern},
                    null, null, CONTACT_TYPE + " , " + CONTACT_NAME + " COLLATE NOCASE");

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(contactCursor.getInt(9));
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    contactList.add(contact);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactDAO", "Get contacts error!!!" + e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }


    /**
     * This method returns list of contacts by specific type
     *
     * @param types
     * @return
     */
    public ArrayList<Contact> getContactListByType(String types[]) {
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {

            // Helper.makePlaceholders must yield exactly one ? per element of types, because types
            // is then bound as the argument array. This query orders by name only, so types are
            // interleaved in the result, unlike the other lists.
            String selectQuery = "SELECT * FROM " + TABLE_CONTACT + " WHERE " + CONTACT_TYPE + " IN ("
                    + Helper.makePlaceholders(types.length) + ")" + " ORDER BY " + CONTACT_NAME + " COLLATE NOCASE";

            // types supplies the bind values in order. They are strings compared against the
            // INTEGER type column, and SQLite applies the column's affinity so "3" matches 3.
            contactCursor = db.rawQuery(selectQuery, types);

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(contactCursor.getInt(9));
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    contactList.add(contact);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@ContactDAO", "Get contacts error!!!" + e.getMessage());
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }


    /**
     * This method returns list of contacts by specific type
     * and searches contacts by name, mobileNo and email
     *
     * @param types
     * @param searchText
     * @return
     */
    public List<Contact> getContactsListByTypeAndSearch(String types[], String searchText) {
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {

            Helper.isNumeric(searchText);

            String whereClause = CONTACT_NAME + " LIKE ? or " + CONTACT_MOBILE_NO + " LIKE ? or "
                    + CONTACT_EMAIL_ID + " LIKE ?";

            // The parentheses keep the three LIKE tests together. Without them AND would bind
            // tighter than OR, and the type filter would restrict only the email test.
            String selectQuery = "SELECT * FROM " + TABLE_CONTACT + " WHERE (" + whereClause + ")"
                    + " AND " + CONTACT_TYPE + " IN ("
                    + Helper.makePlaceholders(types.length) + ")" + " ORDER BY " + CONTACT_TYPE + " ," + CONTACT_NAME + " COLLATE NOCASE";

            Log.d("@Contacts", selectQuery);

            // search pattern for the three LIKE clauses, followed by the types
            String[] args = new String[types.length + 3];
            // Argument layout follows the placeholder order. For types {"1","3"} and text "an",
            // args becomes {"%an%","%an%","%an%","1","3"}: the three LIKE values first, then the
            // IN values.
            args[0] = args[1] = args[2] = "%" + searchText + "%";
            System.arraycopy(types, 0, args, 3, types.length);

            contactCursor = db.rawQuery(selectQuery, args);

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(contactCursor.getInt(9));
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    Log.d("@Contacts", "Name:" + contact.getDispName());

                    contactList.add(contact);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }


    /**
     * This method returns list of contacts by specific type
     * and searches contacts by name, mobileNo and email
     *
     * @param types
     * @param searchText
     * @return
     */
    public List<Contact> getContactsListByTypeAndSearch(String types[], String searchText, int initialValue) {
        // Same query as the two-argument overload. The only difference is that initialValue is
        // added to each returned type.
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {

            Helper.isNumeric(searchText);

            String whereClause = CONTACT_NAME + " LIKE ? or " + CONTACT_MOBILE_NO + " LIKE ? or "
                    + CONTACT_EMAIL_ID + " LIKE ?";

            String selectQuery = "SELECT * FROM " + TABLE_CONTACT + " WHERE (" + whereClause + ")"
                    + " AND " + CONTACT_TYPE + " IN ("
                    + Helper.makePlaceholders(types.length) + ")" + " ORDER BY " + CONTACT_TYPE + " ," + CONTACT_NAME + " COLLATE NOCASE";

            Log.d("@Contacts", selectQuery);

            // search pattern for the three LIKE clauses, followed by the types
            String[] args = new String[types.length + 3];
            // Same layout as the two-argument overload: three copies of the pattern, then the
            // types from index 3 on.
            args[0] = args[1] = args[2] = "%" + searchText + "%";
            System.arraycopy(types, 0, args, 3, types.length);

            contactCursor = db.rawQuery(selectQuery, args);

            if (contactCursor != null) {

                while (contactCursor.moveToNext()) {
                    Contact contact = new Contact();

                    contact.setId(contactCursor.getLong(0));
                    contact.setRapoUserId(contactCursor.getString(1));
                    contact.setLookupKey(contactCursor.getString(2));
                    contact.setDispName(contactCursor.getString(3));
                    contact.setServerName(contactCursor.getString(4));
                    contact.setMobileNo(contactCursor.getString(5));
                    contact.setEmail(contactCursor.getString(6));
                    contact.setStatusMsg(contactCursor.getString(7));

                    if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                        thumbBytes = contactCursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    // The stored type is shifted by initialValue only in the returned objects, not
                    // in the table. For example, a stored 3 with initialValue 10 becomes 13.
                    contact.setType(contactCursor.getInt(9) + initialValue);
                    contact.setThumbUrl(contactCursor.getString(10));
                    contact.setConversationId(contactCursor.getString(11));
                    contact.setStatus(contactCursor.getInt(12));
                    contact.setUpdateStatus(contactCursor.getInt(13));
                    contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                    contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                    contact.setColorCode(contactCursor.getString(17));
                    contact.setChannelFBID(contactCursor.getString(18));
                    contact.setPersonalChannelFBID(contactCursor.getString(19));
                    contact.setLogoutTime(contactCursor.getLong(20));
                    contact.setHasEmailChat(contactCursor.getInt(21));
                    Log.d("@Contacts", "Name:" + contact.getDispName());

                    contactList.add(contact);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }

    /**
     * This method returns list of contacts by specific type
     * and searches contacts by email
     *
     * @param types
     * @param email
     * @return
     */
    public List<Contact> getContactsListByTypeAndSearchByEmail(String types[], String email) {
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;


        try {
            // An empty email returns an empty list without querying. A null email throws on
            // equals, and the catch also returns an empty list.
            if (!email.equals("")) {

                // Only the email column is searched here, unlike the name, number and email search
                // above.
                String whereClause = "(" + CONTACT_EMAIL_ID + " LIKE ?)";

                whereClause += " AND " + CONTACT_TYPE + " IN ("
                        + Helper.makePlaceholders(types.length) + ")";


                String selectQuery = "SELECT * FROM " + TABLE_CONTACT + " WHERE (" + whereClause + ")"
                        + " ORDER BY " + CONTACT_TYPE + " ," + CONTACT_NAME + " COLLATE NOCASE";

                Log.d("@ChannelAccessUser", "Query:" + selectQuery);

                // email pattern followed by the types
                String[] args = new String[types.length + 1];
                // The single LIKE value comes first and the types fill indexes 1 onward, matching
                // the placeholder order. For types {"2"} and "bo", args is {"%bo%","2"}.
                args[0] = "%" + email + "%";
                System.arraycopy(types, 0, args, 1, types.length);

                contactCursor = db.rawQuery(selectQuery, args);

                if (contactCursor != null) {

                    while (contactCursor.moveToNext()) {
                        Contact contact = new Contact();

                        contact.setId(contactCursor.getLong(0));
                        contact.setRapoUserId(contactCursor.getString(1));
                        contact.setLookupKey(contactCursor.getString(2));
                        contact.setDispName(contactCursor.getString(3));
                        contact.setServerName(contactCursor.getString(4));
                        contact.setMobileNo(contactCursor.getString(5));
                        contact.setEmail(contactCursor.getString(6));
                        contact.setStatusMsg(contactCursor.getString(7));

                        if (contactCursor.getBlob(8) != null && contactCursor.getBlob(8).length > 0) {
                            thumbBytes = contactCursor.getBlob(8);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                            contact.setPhotoThumbnail(bitmap);
                        }

                        contact.setType(contactCursor.getInt(9));
                        contact.setThumbUrl(contactCursor.getString(10));
                        contact.setConversationId(contactCursor.getString(11));
                        contact.setStatus(contactCursor.getInt(12));
                        contact.setUpdateStatus(contactCursor.getInt(13));
                        contact.setHasMobileLoggedIn(contactCursor.getInt(14));
                        contact.setHasEmailOrGPLoggedIn(contactCursor.getInt(15));
                        contact.setHasFacebookLoggedIn(contactCursor.getInt(16));
                        contact.setColorCode(contactCursor.getString(17));
                        contact.setChannelFBID(contactCursor.getString(18));
                        contact.setPersonalChannelFBID(contactCursor.getString(19));
                        contact.setLogoutTime(contactCursor.getLong(20));
                        contact.setHasEmailChat(contactCursor.getInt(21));
                        contactList.add(contact);
                    }

                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }


        return contactList;
    }

    /**
     * Returns count of contacts
     *
     * @return
     */
    public int getContactsCount() {

        int counts = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {
            // Counts by selecting every row and reading the cursor's row count, so the figure
            // includes contacts of every type.
            contactCursor = db.query(TABLE_CONTACT, null, null, null, null, null, null);

            if (contactCursor != null) {
                counts = contactCursor.getCount();
            }
            contactCursor.close();
        } catch (Exception e) {
            e.printStackTrace();

            // On an exception the database handle obtained above is closed if it is still open,
            // and 0 is returned.
            if (db.isOpen()) {
                db.close();
            }
        }

        return counts;
    }


    /**
     * Returns count of contacts by type
     *
     * @return
     */
    public int getContactsTypeCount(String type) {

        int counts = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor contactCursor = null;

        try {
            String whereClause = CONTACT_TYPE + " = ?";

            // Same count with a filter. type is bound as text and compared with the INTEGER column
            // after affinity conversion, so "3" counts the rows of type 3.
            contactCursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{type}, null, null, null);

            if (contactCursor != null) {
                counts = contactCursor.getCount();
            }
            contactCursor.close();
        } catch (Exception e) {
            e.printStackTrace();

            if (db.isOpen()) {
                db.close();
            }
        }

        return counts;
    }


    /**
     * Returns my contact
     *
     * @return my contact object
     */
    public Contact getMyContact(UserAccount accountInfo) {

        Contact myLoggedInContact = null;


        try {

            // Builds the logged-in user's own Contact from the account without touching the
            // database. A null account returns null.
            if (accountInfo != null) {

                myLoggedInContact = new Contact();
                // The id -1 and, below, the type -1 match no stored row, because ids from the
                // AUTOINCREMENT column start at 1. Passing this object to an id-matched update
                // therefore changes nothing.
                myLoggedInContact.setId(-1);
                myLoggedInContact.setRapoUserId(accountInfo.getRapoId());
                myLoggedInContact.setLookupKey("");
                myLoggedInContact.setDispName(accountInfo.getUserName());
                myLoggedInContact.setServerName(accountInfo.getUserName());
                // Plain string concatenation of country code and number, for example "1" and
                // "5550100" give "15550100". The result may differ from how numbers are stored for
                // other contacts.
                myLoggedInContact.setMobileNo(accountInfo.getCountryCode() + accountInfo.getMobileNo());
                myLoggedInContact.setEmail(accountInfo.getEmailId());
                myLoggedInContact.setStatusMsg(accountInfo.getProfileMsg());

                // A photo is attached only when it exists and has a positive width, so an empty
                // bitmap leaves the thumbnail unset.
                if(accountInfo.getPhoto() != null && accountInfo.getPhoto().getWidth() > 0){
                    myLoggedInContact.setPhotoThumbnail(accountInfo.getPhoto());
                }

                myLoggedInContact.setType(-1);
                myLoggedInContact.setThumbUrl(accountInfo.getPhoto_url());
                myLoggedInContact.setConversationId("");
                // Fixed online status for the user's own entry, set in the status field that other
                // contacts fill from online_status.
                myLoggedInContact.setStatus(2);
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@Contact", "Contact getting error:" + e.getMessage());
        }

        return myLoggedInContact;
    }

    /**
     * Retruns Contact object
     *
     * @param RuId
     * @return Contact object
     */
    public Contact getContactByRuId(String RuId) {
        Contact contact = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;

        try {

            // Exact match on rapo_user_id. When several rows share the id, only the first row the
            // cursor returns is mapped, and with no ORDER BY which row comes first is not defined.
            String whereClause = CONTACT_RU_ID + " = ?";

            cursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{RuId}, null, null, null);

            if (cursor != null) {

                // getCount guards the single moveToNext, so an id with no row leaves contact null.
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    contact = new Contact();

                    contact.setId(cursor.getLong(0));
                    contact.setRapoUserId(cursor.getString(1));
                    contact.setLookupKey(cursor.getString(2));
                    contact.setDispName(cursor.getString(3));
                    contact.setServerName(cursor.getString(4));
                    contact.setMobileNo(cursor.getString(5));
                    contact.setEmail(cursor.getString(6));
                    contact.setStatusMsg(cursor.getString(7));

                    if (cursor.getBlob(8) != null && cursor.getBlob(8).length > 0) {
                        thumbBytes = cursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(cursor.getInt(9));
                    contact.setThumbUrl(cursor.getString(10));
                    contact.setConversationId(cursor.getString(11));
                    contact.setStatus(cursor.getInt(12));
                    contact.setUpdateStatus(cursor.getInt(13));
                    contact.setHasMobileLoggedIn(cursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(cursor.getInt(15));
                    contact.setHasFacebookLoggedIn(cursor.getInt(16));
                    contact.setColorCode(cursor.getString(17));
                    contact.setChannelFBID(cursor.getString(18));
                    contact.setPersonalChannelFBID(cursor.getString(19));
                    contact.setLogoutTime(cursor.getLong(20));
                    contact.setHasEmailChat(cursor.getInt(21));
                }

            }


            // The cursor is closed here rather than in a finally block.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@Contact", "Conversation getting error:" + e.getMessage());
        }

        return contact;
    }


    /**
     * Retruns Contact object
     *
     * @param mobileNo
     * @return Contact object
     */
    public Contact getContactByMobileNo(String mobileNo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = null;
        Contact contact = null;

        try {

            String whereClause = CONTACT_MOBILE_NO + " = ?";

            // Exact equality on mobile_no, so a number stored with a different format or prefix
            // does not match. addContact relies on this lookup to detect existing contacts.
            cursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{mobileNo}, null, null, null);

            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    contact = new Contact();

                    contact.setId(cursor.getLong(0));
                    contact.setRapoUserId(cursor.getString(1));
                    contact.setLookupKey(cursor.getString(2));
                    contact.setDispName(cursor.getString(3));
                    contact.setServerName(cursor.getString(4));
                    contact.setMobileNo(cursor.getString(5));
                    contact.setEmail(cursor.getString(6));
                    contact.setStatusMsg(cursor.getString(7));

                    if (cursor.getBlob(8) != null && cursor.getBlob(8).length > 0) {
                        thumbBytes = cursor.getBlob(8);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                        contact.setPhotoThumbnail(bitmap);
                    }

                    contact.setType(cursor.getInt(9));
                    contact.setThumbUrl(cursor.getString(10));
                    contact.setConversationId(cursor.getString(11));
                    contact.setStatus(cursor.getInt(12));
                    contact.setUpdateStatus(cursor.getInt(13));
                    contact.setHasMobileLoggedIn(cursor.getInt(14));
                    contact.setHasEmailOrGPLoggedIn(cursor.getInt(15));
                    contact.setHasFacebookLoggedIn(cursor.getInt(16));
                    contact.setColorCode(cursor.getString(17));
                    contact.setChannelFBID(cursor.getString(18));
                    contact.setPersonalChannelFBID(cursor.getString(19));
                    contact.setLogoutTime(cursor.getLong(20));
                    contact.setHasEmailChat(cursor.getInt(21));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@Contact", "Contact getting error:" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return contact;
    }

    /**
     * Retruns Contact object
     *
     * @param mobileNo
     * @return Contact object
     */
    public Contact getContactByMobileNoOrEmail(String mobileNo, String emailId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = null;
        Contact contact = null;

        try {

            String whereClause = null;

            // With both arguments null, no query runs, cursor stays null and the method returns
            // null.
            if (mobileNo != null || emailId != null) {
                if (mobileNo != null && emailId != null) {
                    // With both values given, either column may match. For example, a row with the
                    // email but a different number is still returned.
                    whereClause = CONTACT_MOBILE_NO + " = ? OR " + CONTACT_EMAIL_ID + " = ?";

                    cursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{mobileNo, emailId}, null, null, null);
                } else {
                    if (mobileNo != null) {
                        whereClause = CONTACT_MOBILE_NO + " = ?";

                        cursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{mobileNo}, null, null, null);
                    } else if (emailId != null) {
                        whereClause = CONTACT_EMAIL_ID + " = ?";

                        cursor = db.query(TABLE_CONTACT, null, whereClause, new String[]{emailId}, null, null, null);
                    }
                }


                // As in the single-key lookups, only the first matching row is mapped, and its
                // choice is undefined without an ORDER BY.
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        contact = new Contact();

                        contact.setId(cursor.getLong(0));
                        contact.setRapoUserId(cursor.getString(1));
                        contact.setLookupKey(cursor.getString(2));
                        contact.setDispName(cursor.getString(3));
                        contact.setServerName(cursor.getString(4));
                        contact.setMobileNo(cursor.getString(5));
                        contact.setEmail(cursor.getString(6));
                        contact.setStatusMsg(cursor.getString(7));

                        if (cursor.getBlob(8) != null && cursor.getBlob(8).length > 0) {
                            thumbBytes = cursor.getBlob(8);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                            contact.setPhotoThumbnail(bitmap);
                        }

                        contact.setType(cursor.getInt(9));
                        contact.setThumbUrl(cursor.getString(10));
                        contact.setConversationId(cursor.getString(11));
                        contact.setStatus(cursor.getInt(12));
                        contact.setUpdateStatus(cursor.getInt(13));
                        contact.setHasMobileLoggedIn(cursor.getInt(14));
                        contact.setHasEmailOrGPLoggedIn(cursor.getInt(15));
                        contact.setHasFacebookLoggedIn(cursor.getInt(16));
                        contact.setColorCode(cursor.getString(17));
                        contact.setChannelFBID(cursor.getString(18));
                        contact.setPersonalChannelFBID(cursor.getString(19));
                        contact.setLogoutTime(cursor.getLong(20));
                        contact.setHasEmailChat(cursor.getInt(21));
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d("@Contact", "Contact getting error:" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return contact;
    }


}
