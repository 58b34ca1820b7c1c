/*
 * Stores chat messages in a local SQLite table and reads them back as Message objects for the
 * conversation, unread-count, notification and read-receipt flows. A single shared instance
 * obtains a readable or writable database from the helper on each call, and every reader rebuilds
 * a Message by column position in the order given by the CREATE statement. Writes are keyed either
 * by the local autoincrement id or by the remote firebase_id, and insertion deduplicates on
 * firebase_id so a repeated message updates the stored row instead of adding a second one. Errors
 * are caught and logged, so callers see -1, false, null, an empty list or zero counts instead of
 * an exception.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.Message;
import io.garronex.model.NotificationItem;
import io.garronex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class ChannelConversationMessageDAO {

    /**
     * Every query goes through this helper; the DAO keeps no open database or cursor between
     * calls.
     */
    private RapoDBHelper dbHelper;
    /**
     * Process-wide singleton. getInstance creates it on the first call only, so a helper passed on
     * any later call is ignored and the first one stays in use.
     */
    private static ChannelConversationMessageDAO channelConversationMessageDAO;
    /**
     * Column names of the channel table, used only to build the join in
     * getUnreadConversationMessageChannels.
     */
    public static final String CHANNEL_ID = "id";
    public static final String CHANNEL_FBID = "fb_id";

    /**
     * Lazy creation without synchronization: two threads calling this at the same time can each
     * see null before either assigns the field.
     */
    public static ChannelConversationMessageDAO getInstance(RapoDBHelper dbHelper) {
        if (channelConversationMessageDAO == null) {
            channelConversationMessageDAO = new ChannelConversationMessageDAO(dbHelper);
        }
        return channelConversationMessageDAO;
    }


    private ChannelConversationMessageDAO(RapoDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    //channel_conversation Table
    private static final String TABLE_CHANNEL_CONVERSATION = "channel_conversation";
    /**
     * Columns of the conversation table that the joins in this class compare against; the table
     * itself is created elsewhere.
     */
    private static final String CHANNEL_CONVERSATION_ID = "id";
    private static final String CHANNEL_CONVERSATION_CHANNEL_FBID = "channel_fbid";
    private static final String CHANNEL_CONVERSATION_TYPE = "type";

    //channel Table
    public static final String TABLE_CHANNEL = "channel";

    //Message Table Columns

    private static final String TABLE_CHANNEL_CONVERSATION_MESSAGE = "channel_conversation_message";
    /**
     * The order of these columns in CREATE_CHANNEL_CONVERSATION_MESSAGE fixes the cursor positions
     * 0 to 20 that every reader here uses, for example 9 for firebase_id and 11 for read_status,
     * so a new column must go at the end or all readers must be renumbered.
     */
    private static final String CHANNEL_CONVERSATION_MESSAGE_ID = "id";
    private static final String CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_FBID = "conv_fb_id";

    private static final String CHANNEL_CONVERSATION_MESSAGE_CHANNEL_ID = "channel_id";
    private static final String CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE = "channel_type";
    /**
     * Local integer id of the owning conversation row; the foreign key and most per-conversation
     * queries use this rather than conv_fb_id.
     */
    private static final String CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID = "con_id";
    private static final String CHANNEL_CONVERSATION_MESSAGE_TYPE = "type";
    private static final String CHANNEL_CONVERSATION_MESSAGE_METADATA = "metadata";
    private static final String CHANNEL_CONVERSATION_MESSAGE_FBID = "firebase_id";
    private static final String CHANNEL_CONVERSATION_MESSAGE_CREATED_BY = "created_by";
    /**
     * Unread-count queries treat a value of 0 as unread, matching the DEFAULT 0 in the table
     * definition.
     */
    private static final String CHANNEL_CONVERSATION_MESSAGE_READ_STATUS = "read_status";
    /**
     * Compared against 3 in getUnCompleteReadReceiptChannelConversationMessages, and
     * updateChannelConversationMessage only ever raises it.
     */
    private static final String CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS = "receipts_status";
    private static final String CHANNEL_CONVERSATION_MESSAGE_DATE = "msg_date";
    private static final String CHANNEL_CONVERSATION_MESSAGE_FIRST_MESSAGE_KEY = "first_message_key";
    private static final String CHANNEL_CONVERSATION_MESSAGE_LAST_MESSAGE_KEY = "last_message_key";
    private static final String CHANNEL_CONVERSATION_MESSAGE_REPLY_FIRST_MESSAGE = "reply_first_message";
    private static final String CHANNEL_CONVERSATION_MESSAGE_REPLY_LAST_MESSAGE = "reply_last_message";
    private static final String CHANNEL_CONVERSATION_MESSAGE_E_COLOR = "e_color";
    private static final String CHANNEL_CONVERSATION_MESSAGE_E_ID = "e_id";
    private static final String CHANNEL_CONVERSATION_MESSAGE_E_NAME = "e_name";
    private static final String CHANNEL_CONVERSATION_MESSAGE_E_THUMB_URL = "e_thumb_url";
    private static final String CHANNEL_CONVERSATION_MESSAGE_USER_CAT = "user_cat";

    //Drop Tables

    public static final String DROP_CHANNEL_CONVERSATION_MESSAGE = "DROP TABLE IF EXISTS " + TABLE_CHANNEL_CONVERSATION_MESSAGE;

    //Create Tables

    public static final String CREATE_CHANNEL_CONVERSATION_MESSAGE = "CREATE TABLE " + TABLE_CHANNEL_CONVERSATION_MESSAGE + "" +
            " (" + CHANNEL_CONVERSATION_MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "" + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_FBID + " VARCHAR2(128) NOT NULL," +
            "" + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " INTEGER NOT NULL," +
            "" + CHANNEL_CONVERSATION_MESSAGE_CHANNEL_ID + " INTEGER," +
            "" + CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE + " INTEGER," +
            "" + CHANNEL_CONVERSATION_MESSAGE_TYPE + " INTEGER NOT NULL," +
            "" + CHANNEL_CONVERSATION_MESSAGE_METADATA + " TEXT NOT NULL," +
            "" + CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS + " INTEGER(1) DEFAULT 0," +
            "" + CHANNEL_CONVERSATION_MESSAGE_DATE + " INTEGER ," +
            "" + CHANNEL_CONVERSATION_MESSAGE_FBID + " VARCHAR2(128) ," +
            "" + CHANNEL_CONVERSATION_MESSAGE_CREATED_BY + " VARCHAR2(128) ," +
            "" + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " INTEGER(1) DEFAULT 0," +
            "" + CHANNEL_CONVERSATION_MESSAGE_FIRST_MESSAGE_KEY + " VARCHAR2(128)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_LAST_MESSAGE_KEY + " VARCHAR2(128)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_REPLY_FIRST_MESSAGE + " VARCHAR2(128)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_REPLY_LAST_MESSAGE + " VARCHAR2(128)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_E_COLOR + " VARCHAR2(10)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_E_ID + " VARCHAR2(128)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_E_NAME + " VARCHAR2(256)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_E_THUMB_URL + " VARCHAR2(512)," +
            "" + CHANNEL_CONVERSATION_MESSAGE_USER_CAT + " VARCHAR2(5)," +
            "FOREIGN KEY (" + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + ") REFERENCES " + TABLE_CHANNEL_CONVERSATION
            + "(" + CHANNEL_CONVERSATION_ID + ") ON DELETE CASCADE)";

    /**
     * Returns the local row id: the new id from insert, the id of the already-stored row when one
     * exists with the same firebase_id, or -1 when the message has no firebase_id, when SQLite
     * rejects the insert, or when anything throws.
     */
    public long addChannelConversationMessage(Message msg) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long messageId = -1;
        try {
            // A message without a firebase_id is never stored because it cannot be deduplicated;
            // the method returns -1 for it.
            if (msg.getFbId() != null) {

                // Dedup lookup: if a row with this firebase_id is found, the incoming data becomes
                // an update of that row instead of a second insert.
                Message message = getChannelConversationMessageByFBId(msg.getFbId());

                if (message == null) {
                    Log.d("@UnreadMsgCheck", "Message added to conversation!!!" + msg.getReadStatus());
                    ContentValues values = new ContentValues();
                    // Both conversation keys are written; con_id and conv_fb_id are NOT NULL
                    // columns together with type and metadata, so leaving any of these null makes
                    // the insert fail and return -1.
                    values.put(CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, msg.getConvId());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_FBID, msg.getConvFBID());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_CHANNEL_ID, msg.getChannelId());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE, msg.getChannelType());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_TYPE, msg.getType());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_METADATA, msg.getMetaData());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS, msg.getReadReceiptsStatus());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_DATE, msg.getMsgDate());
                    // Already guaranteed by the outer check; created_by on the other hand may be
                    // absent, in which case the column is left null.
                    if (msg.getFbId() != null)
                        values.put(CHANNEL_CONVERSATION_MESSAGE_FBID, msg.getFbId());
                    if (msg.getCreatedBy() != null)
                        values.put(CHANNEL_CONVERSATION_MESSAGE_CREATED_BY, msg.getCreatedBy());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_READ_STATUS, msg.getReadStatus());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_FIRST_MESSAGE_KEY, msg.getFirstMessageFBID());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_LAST_MESSAGE_KEY, msg.getLastMessageFBID());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_REPLY_FIRST_MESSAGE, msg.getReplyFirstMessage());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_REPLY_LAST_MESSAGE, msg.getReplyLastMessage());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_E_COLOR, msg.geteColor());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_E_ID, msg.geteId());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_E_NAME, msg.geteName());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_E_THUMB_URL, msg.geteThumbUrl());
                    values.put(CHANNEL_CONVERSATION_MESSAGE_USER_CAT, msg.getUserCat());

                    // SQLiteDatabase.insert returns the new rowid, or -1 on failure without
                    // throwing.
                    messageId = database.insert(TABLE_CHANNEL_CONVERSATION_MESSAGE, null, values);
                } else {
                    // The incoming message takes the stored row's id because
                    // updateChannelConversationMessage locates the row by msg.getId().
                    msg.setId(message.getId());
                    updateChannelConversationMessage(msg, message);
                    messageId = message.getId();
                    Log.d("@UnreadMsgCheck", "Message added to conversation!!!" + message.getReadStatus());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("@Message", "Message add error:" + ex.getMessage());
        }

        return messageId;
    }

    /**
     * Overwrites the mutable fields of the stored row identified by msg.getId(); returns true when
     * at least one row was changed. The conversation keys, channel id and type and created_by are
     * not part of the update and keep their stored values.
     */
    public boolean updateChannelConversationMessage(Message msg,Message oldMessage) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean status = false;

        try {

            ContentValues values = new ContentValues();
            values.put(CHANNEL_CONVERSATION_MESSAGE_TYPE, msg.getType());
            values.put(CHANNEL_CONVERSATION_MESSAGE_METADATA, msg.getMetaData());
            // Receipt status only moves forward: with a stored value of 2 and an incoming 1 the
            // column stays at 2, while an incoming 3 is written.
            if(msg.getReadReceiptsStatus()>oldMessage.getReadReceiptsStatus() ){
                values.put(CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS, msg.getReadReceiptsStatus());
            }
            values.put(CHANNEL_CONVERSATION_MESSAGE_DATE, msg.getMsgDate());
            if (msg.getFbId() != null)
                values.put(CHANNEL_CONVERSATION_MESSAGE_FBID, msg.getFbId());
            // Unlike the receipt status, read_status is copied as given, so an incoming 0 turns a
            // stored read message back to unread.
            values.put(CHANNEL_CONVERSATION_MESSAGE_READ_STATUS, msg.getReadStatus());
            values.put(CHANNEL_CONVERSATION_MESSAGE_FIRST_MESSAGE_KEY, msg.getFirstMessageFBID());
            values.put(CHANNEL_CONVERSATION_MESSAGE_LAST_MESSAGE_KEY, msg.getLastMessageFBID());
            values.put(CHANNEL_CONVERSATION_MESSAGE_REPLY_FIRST_MESSAGE, msg.getReplyFirstMessage());
            values.put(CHANNEL_CONVERSATION_MESSAGE_REPLY_LAST_MESSAGE, msg.getReplyLastMessage());
            values.put(CHANNEL_CONVERSATION_MESSAGE_E_COLOR, msg.geteColor());
            values.put(CHANNEL_CONVERSATION_MESSAGE_E_ID, msg.geteId());
            values.put(CHANNEL_CONVERSATION_MESSAGE_E_NAME, msg.geteName());
            values.put(CHANNEL_CONVERSATION_MESSAGE_E_THUMB_URL, msg.geteThumbUrl());
            values.put(CHANNEL_CONVERSATION_MESSAGE_USER_CAT, msg.getUserCat());


            // update returns the number of rows changed, so 0 means no row has this id.
            long id = database.update(TABLE_CHANNEL_CONVERSATION_MESSAGE, values, CHANNEL_CONVERSATION_MESSAGE_ID + " = ?", new String[]{String.valueOf(msg.getId())});

            if (id > 0) {
                status = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return status;
    }



    /**
     * Writes both the receipt status and the read status of the row with msg.getId()
     * unconditionally, without the never-lower check used in updateChannelConversationMessage;
     * true when a row matched.
     */
    public boolean updateChannelConversationMessageReadReceipts(Message msg) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean status = false;

        try {

            ContentValues values = new ContentValues();
            values.put(CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS, msg.getReadReceiptsStatus());
            values.put(CHANNEL_CONVERSATION_MESSAGE_READ_STATUS, msg.getReadStatus());

            long id = database.update(TABLE_CHANNEL_CONVERSATION_MESSAGE, values, CHANNEL_CONVERSATION_MESSAGE_ID + " = ?", new String[]{String.valueOf(msg.getId())});

            if (id > 0) {
                status = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return status;
    }


    /**
     * All messages of one conversation, oldest msg_date first; an empty list when there are none
     * or on error.
     */
    public List<Message> getChannelConversationMessagesList(long channelConversationId) {

        List<Message> messageList = new ArrayList();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The long id is concatenated into the SQL text instead of being bound as an argument.
            cursor = database.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION_MESSAGE + " WHERE " + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = " + channelConversationId + " ORDER BY " + CHANNEL_CONVERSATION_MESSAGE_DATE + " ASC ", null);
            // With zero rows the loop is skipped and the empty list is returned.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvFBID(cursor.getString(1));
                    message.setConvId(cursor.getLong(2));
                    message.setChannelId(cursor.getLong(3));
                    message.setChannelType(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setMetaData(cursor.getString(6));
                    message.setReadReceiptsStatus(cursor.getInt(7));
                    message.setMsgDate(cursor.getLong(8));
                    message.setFbId(cursor.getString(9));
                    message.setCreatedBy(cursor.getString(10));
                    message.setReadStatus(cursor.getInt(11));
                    message.setFirstMessageFBID(cursor.getString(12));
                    message.setLastMessageFBID(cursor.getString(13));
                    message.setReplyFirstMessage(cursor.getString(14));
                    message.setReplyLastMessage(cursor.getString(15));
                    message.seteColor(cursor.getString(16));
                    message.seteId(cursor.getString(17));
                    message.seteName(cursor.getString(18));
                    message.seteThumbUrl(cursor.getString(19));
                    message.setUserCat(cursor.getString(20));
                    messageList.add(message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("@Message", "Message list error:" + ex.getMessage());
        } finally {
            // Closed in finally, so the cursor is released even when mapping a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messageList;
    }

    /**
     * Loads the messages whose local ids are in msgIds, ordered by msg_date ascending; ids with no
     * row are simply absent from the result.
     */
    public List<Message> getConversationMessageList(String msgIds[]) {

        List<Message> messageList = new ArrayList();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {

            // The number of placeholders in the IN list is derived from msgIds.length so that it
            // lines up with the array bound as arguments on the next call.
            String query = "SELECT * FROM " + TABLE_CHANNEL_CONVERSATION_MESSAGE + " WHERE " + CHANNEL_CONVERSATION_MESSAGE_ID + " IN (" + Helper.makePlaceholders(msgIds.length) + ") ORDER BY " + CHANNEL_CONVERSATION_MESSAGE_DATE + " ASC";

            Log.d("@MessageForward", query);

            cursor = database.rawQuery(query, msgIds);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvFBID(cursor.getString(1));
                    message.setConvId(cursor.getLong(2));
                    message.setChannelId(cursor.getLong(3));
                    message.setChannelType(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setMetaData(cursor.getString(6));
                    message.setReadReceiptsStatus(cursor.getInt(7));
                    message.setMsgDate(cursor.getLong(8));
                    message.setFbId(cursor.getString(9));
                    message.setCreatedBy(cursor.getString(10));
                    message.setReadStatus(cursor.getInt(11));
                    message.setFirstMessageFBID(cursor.getString(12));
                    message.setLastMessageFBID(cursor.getString(13));
                    message.setReplyFirstMessage(cursor.getString(14));
                    message.setReplyLastMessage(cursor.getString(15));
                    message.seteColor(cursor.getString(16));
                    message.seteId(cursor.getString(17));
                    message.seteName(cursor.getString(18));
                    message.seteThumbUrl(cursor.getString(19));
                    message.setUserCat(cursor.getString(20));

                    messageList.add(message);
                }
            }

            // The cursor is closed only on the normal path; an exception thrown while mapping rows
            // skips this close.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return messageList;
    }


    /**
     * Returns up to noOfMessages rows whose read_status equals unreadMsgString, newest local id
     * first. status picks the side of the channel_type split: false keeps only rows with
     * channel_type -1, true keeps every other channel_type.
     */
    public List<Message> getLastChannelConversationMessages(String noOfMessages, String unreadMsgString, boolean status) {

        List<Message> messageList = new ArrayList();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = null;
            if (!status) {
                // LIMIT takes the bound string; SQLite converts a numeric string such as "20" to
                // an integer limit.
                cursor = database.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION_MESSAGE + " WHERE " + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE + " = ?  ORDER BY " + CHANNEL_CONVERSATION_MESSAGE_ID + " DESC LIMIT ?", new String[]{unreadMsgString, "-1", noOfMessages});
            } else {
                cursor = database.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION_MESSAGE + " WHERE " + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE + " != ?  ORDER BY " + CHANNEL_CONVERSATION_MESSAGE_ID + " DESC LIMIT ?", new String[]{unreadMsgString, "-1", noOfMessages});
            }


            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvFBID(cursor.getString(1));
                    message.setConvId(cursor.getLong(2));
                    message.setChannelId(cursor.getLong(3));
                    message.setChannelType(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setMetaData(cursor.getString(6));
                    message.setReadReceiptsStatus(cursor.getInt(7));
                    message.setMsgDate(cursor.getLong(8));
                    message.setFbId(cursor.getString(9));
                    message.setCreatedBy(cursor.getString(10));
                    message.setReadStatus(cursor.getInt(11));
                    message.setFirstMessageFBID(cursor.getString(12));
                    message.setLastMessageFBID(cursor.getString(13));
                    message.setReplyFirstMessage(cursor.getString(14));
                    message.setReplyLastMessage(cursor.getString(15));
                    message.seteColor(cursor.getString(16));
                    message.seteId(cursor.getString(17));
                    message.seteName(cursor.getString(18));
                    message.seteThumbUrl(cursor.getString(19));
                    message.setUserCat(cursor.getString(20));

                    messageList.add(message);
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return messageList;
    }


    /**
     * Result is {total unread messages, number of conversations that have any}. With conversation
     * 5 holding 3 rows at read_status 0 and conversation 9 holding 1, the grouped cursor has two
     * rows, so the result is {4, 2}.
     */
    public int[] getUnreadChannelConversationMessagesCount() {
        int[] countArr = new int[]{0, 0};
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            // Grouping by con_id gives one cursor row per conversation, with count() as column 1.
            Cursor cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, new String[]{CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, "count()"}, CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ?", new String[]{"0"}, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, null, null);

            int count = 0;
            if (cursor != null) {
                // The row count of the grouped cursor is the number of distinct conversations with
                // unread messages.
                countArr[1] = cursor.getCount();

                while (cursor.moveToNext()) {
                    count += cursor.getInt(1);
                }

                countArr[0] = count;
            }


            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return countArr;
    }

    /**
     * Builds one NotificationItem per unread message not created by userId, oldest first, joining
     * each message to its conversation and its channel, and loading the full channel, message,
     * conversation and sender user through their own lookups.
     */
    public List<NotificationItem> getUnreadConversationMessageChannels(String userId) {
        List<NotificationItem> notificationItems = new ArrayList();
        ChannelDAO channelDAO = ChannelDAO.getInstance(dbHelper);

        ChannelConversationDAO channelConversationDAO = ChannelConversationDAO.getInstance(dbHelper);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {

            // The join requires both links to agree: the message's channel_id must match the
            // channel's id and that channel's fb_id must match the conversation's channel_fbid, so
            // messages whose channel does not resolve on both keys are left out.
            String query = "SELECT * FROM "
                    + TABLE_CHANNEL_CONVERSATION + " C, " + TABLE_CHANNEL_CONVERSATION_MESSAGE + " M," + TABLE_CHANNEL + " CH "
                    + " WHERE "
                    + " C." + CHANNEL_CONVERSATION_ID + " = M." + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID
                    + " AND "
                    + " M." + CHANNEL_CONVERSATION_MESSAGE_CHANNEL_ID + " = CH." + CHANNEL_ID
                    + " AND "
                    + " CH." + CHANNEL_FBID + " = C." + CHANNEL_CONVERSATION_CHANNEL_FBID
                    + " AND "
                    + " M." + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ? AND M." + CHANNEL_CONVERSATION_MESSAGE_CREATED_BY + " != ?"
                    + " ORDER BY M." + CHANNEL_CONVERSATION_MESSAGE_DATE + " ASC";


            Log.d("@UnreadMsgCheck", "Query:"+query+"###"+userId);

            // Read status 0 selects unread rows, and the second argument excludes messages created
            // by userId.
            cursor = database.rawQuery(query, new String[]{"0", userId});

            if (cursor != null && cursor.getCount() > 0) {

                Log.d("@UnreadMsgCheck", "Unread messages count include queue:" + cursor.getCount());
                while (cursor.moveToNext()) {
                    // SELECT * returns the conversation columns first, then the message columns,
                    // then the channel columns, so every index here depends on all three table
                    // layouts. Index 27 is read as the message id and 37 is 27 plus created_by's
                    // offset 10, so the message block begins at 27; 49 and 50 fall in the channel
                    // block after the 21 message columns.
                    Channel channel = channelDAO.getChannelByFBId(cursor.getString(49));
                    // The message is fetched again by its id rather than mapped from the joined
                    // row.
                    Message message = getChannelConversationMessageById(cursor.getString(27));
                    ChannelConversation channelConversation = channelConversationDAO.getChannelConversationByFBId(cursor.getString(12));
                    // The sender is looked up from the conversation key at index 12 and the
                    // message's created_by at index 37; it may be null, which the title and log
                    // lines below allow for.
                    ChannelConversationUser user = channelConversationDAO.getChannelConversationUser(cursor.getString(12), cursor.getString(37));

                    Log.d("@UnreadMsgCheck",cursor.getLong(0)+"#"+cursor.getString(12)+"#"+cursor.getLong(27)+"#"+cursor.getString(37)+"@#"+cursor.getString(50)+"#"+(user!=null ? user.getName() : "")+">"+ message.getMsgDate());
                    NotificationItem notificationItem = new NotificationItem();
                    notificationItem.setId(cursor.getLong(0));
                    // Notification type is 1 for channels whose cType is -1 and 2 for all others.
                    notificationItem.setType(channel.getcType() == -1 ? 1 : 2);
                    notificationItem.setConversationType(cursor.getInt(5));
                    // Title choice: a channel whose cType is not -1 gives its own title; with
                    // cType -1 and conversation type 2 the conversation's column 4 is used;
                    // otherwise the sender's name, or an empty string when no user was found.
                    notificationItem.setTitle(channel.getcType() != -1 ? channel.getTitle() : (channel.getcType() == -1 && cursor.getInt(5) == 2 ? cursor.getString(4) : (user != null ? user.getName() : "")));
                    // The timestamp is the message's msg_date, so items keep the ascending order
                    // of the query.
                    notificationItem.setTimeStamp(message.getMsgDate());
                    notificationItem.setMessage(message);
                    notificationItem.setChannel(channel);
                    notificationItem.setChannelConversation(channelConversation);
                    notificationItem.setChannelConversationUser(user);
                    notificationItems.add(notificationItem);
                }
            }


            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return notificationItems;
    }

    /**
     * Same {total unread messages, conversations with unread} pair as
     * getUnreadChannelConversationMessagesCount, restricted to conversations whose type equals
     * type and messages whose channel_type equals channelType.
     */
    public int[] getUnreadChannelConversationMessagesCountByChannelAndConversationType(String type, String channelType) {
        int[] countArr = new int[]{0, 0};
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Joining the conversation table is needed only for its type column; the count is
            // still grouped per message con_id.
            cursor = database.rawQuery("SELECT M." + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + ",count() FROM " + TABLE_CHANNEL_CONVERSATION + " C," + TABLE_CHANNEL_CONVERSATION_MESSAGE + " M WHERE C." + CHANNEL_CONVERSATION_ID + " = M." + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " AND C." + CHANNEL_CONVERSATION_TYPE + " = ?" + " AND M." + CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE + " = ?" + " AND M." + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ? GROUP BY M." + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, new String[]{type, channelType, "0"});

            if (cursor != null) {
                countArr[1] = cursor.getCount();
                int count = 0;
                while (cursor.moveToNext()) {
                    count += cursor.getInt(1);
                }

                countArr[0] = count;
            }


            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return countArr;
    }

    /**
     * Same {total unread, conversations with unread} pair, split on channel_type: status true
     * counts only rows with channel_type -1, false counts all others, the reverse of the flag in
     * getLastChannelConversationMessages.
     */
    public int[] getUnreadChannelConversationMessagesCountByChannelType(boolean status) {
        int[] countArr = new int[]{0, 0};
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = null;
            if (status) {
                cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, new String[]{CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, "count()"}, CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ?", new String[]{"-1", "0"}, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, null, null);
            } else {
                cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, new String[]{CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, "count()"}, CHANNEL_CONVERSATION_MESSAGE_CHANNEL_TYPE + " != ? AND " + CHANNEL_CONVERSATION_MESSAGE_READ_STATUS + " = ?", new String[]{"-1", "0"}, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, null, null);
            }


            int count = 0;
            if (cursor != null) {
                // For example two conversations with 2 and 5 unread rows yield {7, 2}; with no
                // unread rows the cursor is empty and the result stays {0, 0}.
                countArr[1] = cursor.getCount();

                while (cursor.moveToNext()) {
                    count += cursor.getInt(1);
                }

                countArr[0] = count;
            }


            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return countArr;
    }

    /**
     * Looks up one row by its local id, passed as a string; null when messageId is null, no row
     * matches, or an error occurs.
     */
    public Message getChannelConversationMessageById(String messageId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Message message = null;
        if (messageId != null) {
            try {
                // id is the primary key, so at most one row matches and the msg_date ordering has
                // no effect on the result.
                Cursor cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, null, CHANNEL_CONVERSATION_MESSAGE_ID + " = ?", new String[]{messageId}, null, null, CHANNEL_CONVERSATION_MESSAGE_DATE);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvFBID(cursor.getString(1));
                    message.setConvId(cursor.getLong(2));
                    message.setChannelId(cursor.getLong(3));
                    message.setChannelType(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setMetaData(cursor.getString(6));
                    message.setReadReceiptsStatus(cursor.getInt(7));
                    message.setMsgDate(cursor.getLong(8));
                    message.setFbId(cursor.getString(9));
                    message.setCreatedBy(cursor.getString(10));
                    message.setReadStatus(cursor.getInt(11));
                    message.setFirstMessageFBID(cursor.getString(12));
                    message.setLastMessageFBID(cursor.getString(13));
                    message.setReplyFirstMessage(cursor.getString(14));
                    message.setReplyLastMessage(cursor.getString(15));
                    message.seteColor(cursor.getString(16));
                    message.seteId(cursor.getString(17));
                    message.seteName(cursor.getString(18));
                    message.seteThumbUrl(cursor.getString(19));
                    message.setUserCat(cursor.getString(20));
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return message;
    }


    /**
     * Deletes the row with this local id; true only when a row was removed, false for a null id,
     * no match or an error.
     */
    public boolean deleteChannelConversationMessage(String messageId) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean status = false;
        if (messageId != null) {
            try {
                long id = database.delete(TABLE_CHANNEL_CONVERSATION_MESSAGE, CHANNEL_CONVERSATION_MESSAGE_ID + " = ?", new String[]{messageId});
                if (id > 0) {
                    status = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Deletes every row carrying this firebase_id; true when at least one was removed.
     */
    public boolean deleteChannelConversationMessageByFBId(String firebaseId) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean status = false;
        if (firebaseId != null) {
            try {
                long id = database.delete(TABLE_CHANNEL_CONVERSATION_MESSAGE, CHANNEL_CONVERSATION_MESSAGE_FBID + " = ?", new String[]{firebaseId});
                if (id > 0) {
                    status = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return status;
    }


    /**
     * Dedup lookup used by addChannelConversationMessage; null when firebaseId is null, nothing
     * matches or the query fails.
     */
    public Message getChannelConversationMessageByFBId(String firebaseId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Message message = null;
        if (firebaseId != null) {
            try {
                // Sorting by msg_date ascending makes the first cursor row the earliest of any
                // rows that share this firebase_id.
                Cursor cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, null, CHANNEL_CONVERSATION_MESSAGE_FBID + " = ?", new String[]{firebaseId}, null, null, CHANNEL_CONVERSATION_MESSAGE_DATE);
                if (cursor != null && cursor.getCount() > 0) {

                    // Only the earliest matching row is used
                    cursor.moveToNext();
                    message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvFBID(cursor.getString(1));
                    message.setConvId(cursor.getLong(2));
                    message.setChannelId(cursor.getLong(3));
                    message.setChannelType(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setMetaData(cursor.getString(6));
                    message.setReadReceiptsStatus(cursor.getInt(7));
                    message.setMsgDate(cursor.getLong(8));
                    message.setFbId(cursor.getString(9));
                    message.setCreatedBy(cursor.getString(10));
                    message.setReadStatus(cursor.getInt(11));
                    message.setFirstMessageFBID(cursor.getString(12));
                    message.setLastMessageFBID(cursor.getString(13));
                    message.setReplyFirstMessage(cursor.getString(14));
                    message.setReplyLastMessage(cursor.getString(15));
                    message.seteColor(cursor.getString(16));
                    message.seteId(cursor.getString(17));
                    message.seteName(cursor.getString(18));
                    message.seteThumbUrl(cursor.getString(19));
                    message.setUserCat(cursor.getString(20));
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Returns the firebase_id of the conversation's row with the highest local id, that is the
     * most recently inserted row rather than the one with the latest msg_date; null when the
     * conversation has no rows.
     */
    public String getChannelConversationLastMsgFBId(String convId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String firebaseId = null;
        try {
            // convId is bound twice, once for the outer filter and once inside the MAX subquery,
            // and the limit of 1 caps the result to a single row.
            Cursor cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, null, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = ? and " + CHANNEL_CONVERSATION_MESSAGE_ID + " = (SELECT MAX(" + CHANNEL_CONVERSATION_MESSAGE_ID + ") FROM " + TABLE_CHANNEL_CONVERSATION_MESSAGE + " WHERE " + CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = ?)", new String[]{convId, convId}, null, null, null, "1");
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    // Column 9 is firebase_id in the table's column order.
                    firebaseId = cursor.getString(9);
                    Log.d("@Message", "LAST CONVERSATIO MESSAGE ID:" + firebaseId);
                }

                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return firebaseId;
    }


    /**
     * Lists messages whose receipt status is below 3. With convId null it returns the user's own
     * messages in every conversation; with a convId it returns the messages in that conversation
     * sent by anyone other than userId.
     */
    public List<Message> getUnCompleteReadReceiptChannelConversationMessages(String convId, String userId) {
        List<Message> messageList = new ArrayList();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = null;
            if (convId == null)
                cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, null, CHANNEL_CONVERSATION_MESSAGE_CREATED_BY + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS + " < ?", new String[]{userId, "3"}, null, null, null);
            else
                cursor = database.query(TABLE_CHANNEL_CONVERSATION_MESSAGE, null, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_CREATED_BY + " != ? AND " + CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS + " < ?", new String[]{convId, userId, "3"}, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Message message = new Message();
                    message.setId(cursor.getLong(0));
                    message.setConvFBID(cursor.getString(1));
                    message.setConvId(cursor.getLong(2));
                    message.setChannelId(cursor.getLong(3));
                    message.setChannelType(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setMetaData(cursor.getString(6));
                    message.setReadReceiptsStatus(cursor.getInt(7));
                    message.setMsgDate(cursor.getLong(8));
                    message.setFbId(cursor.getString(9));
                    message.setCreatedBy(cursor.getString(10));
                    message.setReadStatus(cursor.getInt(11));
                    message.setFirstMessageFBID(cursor.getString(12));
                    message.setLastMessageFBID(cursor.getString(13));
                    message.setReplyFirstMessage(cursor.getString(14));
                    message.setReplyLastMessage(cursor.getString(15));
                    message.seteColor(cursor.getString(16));
                    message.seteId(cursor.getString(17));
                    message.seteName(cursor.getString(18));
                    message.seteThumbUrl(cursor.getString(19));
                    message.setUserCat(cursor.getString(20));

                    messageList.add(message);
                }

                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return messageList;
    }


    /**
     * Sets read_status on every message of the conversation with this local id. Returns false when
     * no row matched or the update threw, true otherwise.
     */
    public boolean updateConversationMessageUnreadStatus(String convId, int status) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean messageStatus = true;

        try {

            ContentValues values = new ContentValues();
            values.put(CHANNEL_CONVERSATION_MESSAGE_READ_STATUS, status);
            long id = database.update(TABLE_CHANNEL_CONVERSATION_MESSAGE, values, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = ?", new String[]{convId});

            if (id <= 0) {
                // An early return here skips the success log, and the false result tells the
                // caller that the conversation had no messages.
                return false;
            }


            Log.d("@Message", "Unread messages updated to " + status);

        } catch (Exception ex) {
            messageStatus = false;
            ex.printStackTrace();
        }

        return messageStatus;
    }


    /**
     * Moves every message stored under conversation key convFBId to the conversation nConvFBId
     * with local id nConvId, and also sets created_by on each moved row to userId; true when at
     * least one row moved.
     */
    public boolean updateMergedMessages(String convFBId, String nConvFBId, long nConvId, String userId) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean status = false;

        try {
            ContentValues values = new ContentValues();
            values.put(CHANNEL_CONVERSATION_MESSAGE_CREATED_BY, userId);
            values.put(CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_FBID, nConvFBId);
            values.put(CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID, nConvId);
            long id = database.update(TABLE_CHANNEL_CONVERSATION_MESSAGE, values, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_FBID + " = ?", new String[]{convFBId});
            if (id > 0) {
                status = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return status;
    }

    /**
     * Sets read_status on a single message, matched by both the local conversation id and the
     * message's firebase_id, so a key belonging to another conversation changes nothing and
     * returns false.
     */
    public boolean updateChannelConversationMessageUnreadStatus(long convId, String messageKey, int status) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        boolean messageStatus = true;

        try {

            ContentValues values = new ContentValues();
            values.put(CHANNEL_CONVERSATION_MESSAGE_READ_STATUS, status);

            long id = database.update(TABLE_CHANNEL_CONVERSATION_MESSAGE, values, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_FBID + " = ?", new String[]{String.valueOf(convId), messageKey});

            if (id <= 0) {
                return false;
            }


            Log.d("@Message", "Unread messages updated to " + status);

        } catch (Exception ex) {
            messageStatus = false;
            ex.printStackTrace();
        }

        return messageStatus;
    }


    /**
     * Writes the receipt status for one message, matched by conversation id and firebase_id,
     * without the never-lower check in updateChannelConversationMessage, so a smaller value
     * replaces a larger one here. Returns false when nothing matched or on error.
     */
    public boolean updateMessageReadReceiptsStatus(String convId, String messageKey, int status) {
        boolean messageStatus = true;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(CHANNEL_CONVERSATION_MESSAGE_READ_RECEIPTS_STATUS, status);

            long id = database.update(TABLE_CHANNEL_CONVERSATION_MESSAGE, values, CHANNEL_CONVERSATION_MESSAGE_CONVERSATION_ID + " = ? AND " + CHANNEL_CONVERSATION_MESSAGE_FBID + " = ?", new String[]{convId, messageKey});

            if (id <= 0) {
                Log.d("@Message", "Read receipts status update failed");
                return false;
            }

            Log.d("@Message", "Read receipts status updated to " + status);
        } catch (Exception ex) {
            messageStatus = false;
            ex.printStackTrace();
        }


        return messageStatus;
    }


}
