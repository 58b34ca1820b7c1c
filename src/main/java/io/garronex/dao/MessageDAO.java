/*
 * Stores chat messages in a local SQLite table and maps its rows to and from Message objects. Each
 * method opens the database through the shared RapoDBHelper, runs one query, insert, update or
 * delete, and catches its own exceptions, returning a neutral value instead: -1, null, false, an
 * empty list or zero counts. Every read maps columns by position, so all readers depend on the
 * column order fixed in the CREATE statement. The firebase id is used as a second key: inserts are
 * deduplicated by it, and read-receipt updates and some lookups match on it.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.garronex.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle SQLite DB message operations.
 */
public class MessageDAO {

    /**
     * Shared helper that opens the database; each method asks it for a readable or writable handle
     * per call rather than keeping one open.
     */
    private RapoDBHelper dbHelper;

    public MessageDAO(Context context, RapoDBHelper dbHelper){
        this.mContext = context;
        this.dbHelper = dbHelper;
    }

    private static final String TABLE_MESSAGE = "message";

    /**
     * Columns are declared in the order id, con_id, type, metadata, receipts_status, msg_date,
     * firebase_id, created_by, read_status. Every reader selects all columns and reads them by
     * position 0 to 8, so reordering or inserting a column breaks every mapping below unless those
     * indexes change too.
     */
    private static final String MESSAGE_ID ="id";

    private static final String MESSAGE_CONVERSATION_ID ="con_id";

    private static final String MESSAGE_TYPE = "type";

    private static final String MESSAGE_METADATA = "metadata";

    private static final String MESSAGE_READ_RECEIPTS_STATUS = "receipts_status";

    private static final String MESSAGE_DATE = "msg_date";

    private static final String MESSAGE_FBID = "firebase_id";

    private static final String MESSAGE_READ_STATUS = "read_status";

    private static final String MESSAGE_CREATED_BY = "created_by";

    private static final String TABLE_CONVERSATION ="conversation";
    private static final String CONVERSATION_ID ="id";


    private Context mContext;

    /**
     * Create message table DDL statement
     */
    private static final String CREATE_MESSAGE = "CREATE TABLE " + TABLE_MESSAGE + " ("
            + MESSAGE_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MESSAGE_CONVERSATION_ID + " INTEGER NOT NULL,"
            + MESSAGE_TYPE + " INTEGER NOT NULL,"
            + MESSAGE_METADATA + " TEXT NOT NULL,"
            + MESSAGE_READ_RECEIPTS_STATUS + " INTEGER(1) DEFAULT 0,"
            + MESSAGE_DATE + " INTEGER ,"
            + MESSAGE_FBID + " VARCHAR2(128) ,"
            + MESSAGE_CREATED_BY + " VARCHAR2(128) ,"
            + MESSAGE_READ_STATUS + " INTEGER(1) DEFAULT 0"
            + ",FOREIGN KEY ("+MESSAGE_CONVERSATION_ID + ") REFERENCES "+TABLE_CONVERSATION+"("+CONVERSATION_ID+") "
            + ")";


    /**
     * Drop message table DDL statement
     */
    private static final String DROP_MESSAGE = "DROP TABLE IF EXISTS " + TABLE_MESSAGE;

    /**
     * Add message to SQLite DB
     * @param message message to store
     * @return inserted row id, 0 if the firebase id already exists, -1 on failure
     */
    public long addMessage(Message message) {
        // Returns -1 without touching the table when the firebase id is null, since the whole
        // insert sits inside the non-null check.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long msgId = -1;
        try {
            if(message.getFbId() != null) {

                // Duplicate check: any existing row with the same firebase id stops the insert, so
                // a message delivered twice is stored once.
                Cursor cursor = db.query(TABLE_MESSAGE, null, MESSAGE_FBID + " = ?", new String[]{message.getFbId()}, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    // A result of 0 means the row already exists, which callers can tell apart
                    // from -1 for a failure or an exception.
                    msgId = 0;
                    cursor.close();
                    Log.d("@Message","It is already exist!!!");
                }else {
                    if (cursor != null)
                        cursor.close();
                    // Read status and receipts status are always written from the message, so the
                    // DDL defaults of 0 only apply to rows inserted some other way.
                    ContentValues values = new ContentValues();
                    values.put(MESSAGE_CONVERSATION_ID, message.getConvId());
                    values.put(MESSAGE_TYPE, message.getType());
                    values.put(MESSAGE_METADATA, message.getMetaData());
                    values.put(MESSAGE_READ_RECEIPTS_STATUS, message.getReadReceiptsStatus());
                    values.put(MESSAGE_DATE, message.getMsgDate());
                    if(message.getFbId() != null)
                        values.put(MESSAGE_FBID, message.getFbId());

                    // When the creator is null the column is left out and stays NULL. The receipt
                    // queries below compare created_by, and a NULL never matches those
                    // comparisons.
                    if(message.getCreatedBy() != null)
                        values.put(MESSAGE_CREATED_BY, message.getCreatedBy());

                    values.put(MESSAGE_READ_STATUS, message.getReadStatus());

                    // Inserting Row
                    msgId = db.insert(TABLE_MESSAGE, null, values);
                }
            }
        }catch (Exception e){
            // Any exception leaves msgId at -1; the insert itself also returns -1 when SQLite
            // rejects the row.
            e.printStackTrace();
            Log.d("@Message","Message add error:"+e.getMessage());
        }
        return msgId;
    }

    /**
     * Returns every message of one conversation, oldest first by msg_date. It returns an empty
     * list when there are none or when the query fails.
     */
    public List<Message> getMessagesList(long convId){
        List<Message> messageList = new ArrayList<Message>();
        // Select All Query
        String selectQuery = "SELECT * FROM "+TABLE_MESSAGE+" WHERE "+MESSAGE_CONVERSATION_ID+" = "+convId+" ORDER BY "+MESSAGE_DATE+" ASC ";
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                // looping through all rows and adding to list
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    // The conversation id comes from the argument rather than column 1; both are
                    // equal because the WHERE clause filters on it.
                    message.setConvId(convId);
                    message.setType(cursor.getInt(2));
                    message.setMetaData(cursor.getString(3));
                    message.setReadReceiptsStatus(cursor.getInt(4));
                    message.setMsgDate(cursor.getLong(5));
                    message.setFbId(cursor.getString(6));
                    message.setCreatedBy(cursor.getString(7));
                    message.setReadStatus(cursor.getInt(8));
                    // Adding message to list
                    messageList.add(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@Message","Message list error:"+e.getMessage());
        } finally {
            // The finally block closes the cursor even when row mapping throws part way, which
            // would otherwise leave it open.
            if (cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return messageList;
    }

    /**
     * Both arguments are strings because they are passed as bound selection arguments, read status
     * first and limit second, matching the placeholder order. For example, readStatus "0" and
     * limit "10" give up to ten rows with read_status 0, highest id first.
     */
    public List<Message> getLastMessages(String limit,String readStatus){
        List<Message> messageList = new ArrayList<Message>();
        String[] where = new String[]{readStatus,limit};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Ordering by id descending returns the most recently inserted rows first, which is
            // not always the same as the newest msg_date.
            Cursor cursor = db.rawQuery("SELECT * FROM message WHERE read_status = ? ORDER BY id DESC LIMIT ?", where);

            if (cursor != null) {
                // looping through all rows and adding to list
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvId(cursor.getLong(1));
                    message.setType(cursor.getInt(2));
                    message.setMetaData(cursor.getString(3));
                    message.setReadReceiptsStatus(cursor.getInt(4));
                    message.setMsgDate(cursor.getLong(5));
                    message.setFbId(cursor.getString(6));
                    message.setCreatedBy(cursor.getString(7));
                    message.setReadStatus(cursor.getInt(8));
                    // Adding message to list
                    messageList.add(message);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageList;
    }

    /**
     * Get unread counts from DB
     * @return {total unread messages, conversations with unread messages}
     */
    public int[] getUnreadMessagesCount(){
        // Index 0 holds the total number of unread messages and index 1 the number of
        // conversations that have any.
        int[] counts = new int[]{0,0};
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // Groups unread rows (read_status 0) by conversation, so each cursor row is one
            // conversation and its count of unread messages.
            Cursor cursor = db.query(TABLE_MESSAGE, new String[]{MESSAGE_CONVERSATION_ID, "count()"}, MESSAGE_READ_STATUS + " = ?", new String[]{"0"}
                    , MESSAGE_CONVERSATION_ID,null,null);

            if (cursor != null) {
                // The number of groups is the number of conversations with unread messages. For
                // example, conversation 5 with 2 unread and conversation 7 with 3 unread give two
                // rows, so counts becomes {5, 2}.
                counts[1] = cursor.getCount();
                int totalMsgCount =0;
                while (cursor.moveToNext()) {
                    totalMsgCount+=cursor.getInt(1);
                }
                counts[0] = totalMsgCount;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return counts;
    }


    /**
     * Looks a message up by its local id and returns null when the id is null, no row matches or
     * the query fails.
     */
    public Message getMessageById(String id) {
        Message message = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if(id != null) {
            try {
                Cursor cursor = db.query(TABLE_MESSAGE, null,
                        MESSAGE_ID + " = ?", new String[]{id}, null, null, MESSAGE_DATE);

                // Only the first row is mapped. The id is the primary key, so at most one row
                // matches and the ordering by date does not change the result.
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        message = new Message();
                        message.setId(cursor.getLong(0));
                        message.setConvId(cursor.getLong(1));
                        message.setType(cursor.getInt(2));
                        message.setMetaData(cursor.getString(3));
                        message.setReadReceiptsStatus(cursor.getInt(4));
                        message.setMsgDate(cursor.getLong(5));
                        message.setFbId(cursor.getString(6));
                        message.setCreatedBy(cursor.getString(7));
                        message.setReadStatus(cursor.getInt(8));
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Delete message from SQLite DB
     * @param id local message id
     * @return true if a row was deleted
     */
    public boolean deleteMessage(String id) {
        // The writable database is opened before the null check, but a null id deletes nothing and
        // returns false.
        boolean deleted = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(id != null) {
            try {
                // Deleting
                if (db.delete(TABLE_MESSAGE, MESSAGE_ID + " = ?", new String[]{id}) > 0) {
                    deleted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }

    /**
     * Delete message from SQLite DB with firebase id
     * @param id firebase id of the message
     * @return true if a row was deleted
     */
    public boolean deleteMessageByFBId(String id) {
        boolean deleted = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(id != null) {
            try {
                // Removes every row with this firebase id, although the duplicate check in
                // addMessage normally keeps it to one.
                if (db.delete(TABLE_MESSAGE, MESSAGE_FBID + " = ?", new String[]{id}) > 0) {
                    deleted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }

    /**
     * Returns the first row with this firebase id in ascending msg_date order, so if several rows
     * share it the earliest is returned.
     */
    public Message getMessageByFBId(String id) {
        Message message = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if(id != null) {
            try {
                Cursor cursor = db.query(TABLE_MESSAGE, null,
                        MESSAGE_FBID + " = ?", new String[]{id}, null, null, MESSAGE_DATE);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        message = new Message();
                        message.setId(cursor.getLong(0));
                        message.setConvId(cursor.getLong(1));
                        message.setType(cursor.getInt(2));
                        message.setMetaData(cursor.getString(3));
                        message.setReadReceiptsStatus(cursor.getInt(4));
                        message.setMsgDate(cursor.getLong(5));
                        message.setFbId(cursor.getString(6));
                        message.setCreatedBy(cursor.getString(7));
                        message.setReadStatus(cursor.getInt(8));
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Returns the firebase id of the conversation's row with the highest local id, or null when
     * the conversation has no messages, that row has no firebase id, or the query fails.
     */
    public String getConversationLastMsgFBId(String conId){

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String fbId = null;
        try {
            // The subquery finds MAX(id) within the same conversation, so conId is bound twice,
            // once for the outer filter and once for the subquery; the "1" limit caps the result
            // at one row.
            Cursor cursor = db.query(TABLE_MESSAGE, null
                    , MESSAGE_CONVERSATION_ID + " = ? and "+MESSAGE_ID+" = (SELECT MAX("+MESSAGE_ID+") FROM "+TABLE_MESSAGE+" WHERE "+MESSAGE_CONVERSATION_ID+" = ?)", new String[]{conId,conId}
                    , null, null, null, "1");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                // Column 6 is firebase_id in the DDL column order.
                fbId = cursor.getString(6);
                Log.d("@Message","LAST CONVERSATIO MESSAGE ID:"+fbId);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fbId;
    }

    /**
     * Collects messages whose receipts status is below 3, in one of two modes chosen by conId.
     */
    public List<Message> getUnCompleteReadReceiptMessages(String conId,String userId){
        List<Message> messageList = new ArrayList<Message>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor;

            // With no conversation, this selects messages created by userId across all
            // conversations. With a conversation, it instead selects messages in it created by
            // anyone other than userId.
            if(conId == null) {
                cursor = db.query(TABLE_MESSAGE, null
                        , MESSAGE_CREATED_BY + " = ? AND "+MESSAGE_READ_RECEIPTS_STATUS+" < ?", new String[]{userId,"3"}
                        , null, null, null);
            } else {
                // Rows with a NULL created_by match neither branch, because the comparisons with
                // NULL are never true in SQLite.
                cursor = db.query(TABLE_MESSAGE, null
                        , MESSAGE_CONVERSATION_ID + " = ? AND "+MESSAGE_CREATED_BY+" != ? AND "+MESSAGE_READ_RECEIPTS_STATUS+" < ?", new String[]{conId,userId,"3"}
                        , null, null, null);
            }

            if (cursor != null) {
                // looping through all rows and adding to list
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvId(cursor.getLong(1));
                    message.setType(cursor.getInt(2));
                    message.setMetaData(cursor.getString(3));
                    message.setReadReceiptsStatus(cursor.getInt(4));
                    message.setMsgDate(cursor.getLong(5));
                    message.setFbId(cursor.getString(6));
                    message.setCreatedBy(cursor.getString(7));
                    message.setReadStatus(cursor.getInt(8));
                    // Adding message to list
                    messageList.add(message);
                }
                // The cursor is closed only after the loop completes; an exception while mapping
                // skips the close and returns the rows gathered so far.
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageList;
    }

    /**
     * Sets read_status for every message in the conversation at once, not only the unread ones.
     * Returns false when no row matched or an exception occurred; the initial true is always
     * overwritten.
     */
    public boolean updateConversationMessageUnreadStatus(String id,int status){

        boolean isUpdated = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_READ_STATUS, status);
            if(db.update(TABLE_MESSAGE, values, MESSAGE_CONVERSATION_ID + " = ?", new String[]{id}) > 0) {
                isUpdated = true;
                Log.d("@Message","Unread messages updated to "+String.valueOf(status));
            } else {
                isUpdated = false;
            }
        } catch (Exception e) {
            isUpdated = false;
            e.printStackTrace();
        }

        return isUpdated;
    }

    /**
     * The row must match both the conversation id and the firebase id, so a firebase id under the
     * wrong conversation updates nothing and returns false.
     */
    public boolean updateMessageReadReceiptsStatus(String convId,String id,int status){
        boolean isUpdated = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_READ_RECEIPTS_STATUS, status);
            if(db.update(TABLE_MESSAGE, values, MESSAGE_CONVERSATION_ID + " = ? AND " + MESSAGE_FBID + " = ?", new String[]{convId,id}) > 0) {
                isUpdated = true;
                Log.d("@Message","Read receipts status updated to "+String.valueOf(status));
            } else {
                isUpdated = false;
                Log.d("@Message","Read receipts status update failed");
            }
        } catch (Exception e) {
            isUpdated =false;
            e.printStackTrace();
        }

        return isUpdated;
    }


    /**
     * Static so the schema can be created without a MessageDAO instance; the text comes from
     * CREATE_MESSAGE, whose column order the readers rely on.
     */
    public static String getCreateMessage() {
        return CREATE_MESSAGE;
    }

    /**
     * Returns the statement that drops the message table if it exists, so running it when the
     * table is absent does not raise an error.
     */
    public static String getDropMessage() {
        return DROP_MESSAGE;
    }

}
