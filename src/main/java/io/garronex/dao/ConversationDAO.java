/*
 * Stores chat conversations and their member lists in two local SQLite tables and reads them back
 * as Conversation and ConversationUser objects. Rows are linked by the firebase_id string rather
 * than the numeric id: member rows carry it in conv_fbid, and contact rows are joined on it. Read
 * methods fill each Conversation with its messages through MessageDAO, keyed by the numeric id,
 * and with its members through getConversationUserList, keyed by firebase_id. Every method catches
 * its own exceptions and reports failure as null, false or an empty list instead of throwing. The
 * create and drop statements are exposed through static getters, and no method here runs them.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.garronex.model.Conversation;
import io.garronex.model.ConversationUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no open connection of its own; each call asks the helper for a database, so instances can
 * be created freely.
 */
public class ConversationDAO {

    // conversations table - column names
    private static final String TABLE_CONVERSATION = "conversation";
    private static final String CONVERSATION_ID = "id";
    private static final String CONVERSATION_FBID = "firebase_id";
    private static final String CONVERSATION_PID = "pid";
    private static final String CONVERSATION_TITLE = "title";
    private static final String CONVERSATION_TYPE = "type";
    private static final String CONVERSATION_UNREAD_MSG_COUNT = "unread_count";
    private static final String CONVERSATION_USER_IDS = "user_ids";
    private static final String CONVERSATION_TYPING_STATUS = "typing_status";
    private static final String CONVERSATION_CREATED_DATE = "created_date";
    private static final String CONVERSATION_UPDATED_DATE = "updated_date";

    // conversation_user table - column names
    private static final String TABLE_CONVERSATION_USER = "conversation_user";
    private static final String CONVERSATION_USER_ID = "id";
    private static final String CONVERSATION_USER_CONVERSATION_FBID = "conv_fbid";
    private static final String CONVERSATION_USER_NAME = "user_name";
    private static final String CONVERSATION_USER_RAPO_ID = "user_id";


    /**
     * Contact-table column holding a conversation's firebase_id; getUserConversationsByType joins
     * the contact table on it.
     */
    private static final String CONTACT_CONVERSATION_ID = "conversation_id";
    private static final String TABLE_CONTACT = "contact";

    private static final String TABLE_USER_ACCOUNT = "user_account";
    private static final String USER_ACCOUNT_ID = "id";

    /**
     * Column order here fixes the cursor positions every reader uses: id 0, title 1, type 2, pid
     * 3, created_date 4, updated_date 5, unread_count 6, firebase_id 7, user_ids 8, typing_status
     * 9. Adding or reordering columns shifts those indexes and also shifts the joined contact
     * columns, which start at 10. created_date and unread_count come from their defaults, since
     * addConversation never sets them.
     */
    private static final String CREATE_CONVERSATION = "CREATE TABLE " + TABLE_CONVERSATION + " ("
            + CONVERSATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONVERSATION_TITLE + " VARCHAR2(512) NOT NULL,"
            + CONVERSATION_TYPE + " INTEGER(1) NOT NULL,"
            + CONVERSATION_PID + " VARCHAR2(128),"
            + CONVERSATION_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + CONVERSATION_UPDATED_DATE + " DATETIME,"
            + CONVERSATION_UNREAD_MSG_COUNT + " INTEGER(4) DEFAULT 0,"
            + CONVERSATION_FBID + " VARCHAR2(128) NOT NULL,"
            + CONVERSATION_USER_IDS + " TEXT,"
            + CONVERSATION_TYPING_STATUS + " TEXT )";

    /**
     * Positions are id 0, conv_fbid 1, user_name 2, user_id 3, matching the indexes used by both
     * member readers. No unique constraint covers the conv_fbid and user_id pair, so
     * addUserToConversation looks the pair up before inserting.
     */
    private static final String CREATE_CONVERSATION_USER = "CREATE TABLE " + TABLE_CONVERSATION_USER + " ("
            + CONVERSATION_USER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONVERSATION_USER_CONVERSATION_FBID + " VARCHAR2(128) NOT NULL,"
            + CONVERSATION_USER_NAME + " VARCHAR2(128) NOT NULL,"
            + CONVERSATION_USER_RAPO_ID + " VARCHAR2(128) NOT NULL )";

    private static final String DROP_CONVERSATION = "DROP TABLE IF EXISTS " + TABLE_CONVERSATION;
    private static final String DROP_CONVERSATION_USER = "DROP TABLE IF EXISTS " + TABLE_CONVERSATION_USER;


    /**
     * Only used to construct MessageDAO instances.
     */
    private Context mContext;
    private RapoDBHelper dbHelper;
    /**
     * Holds the most recent thumbnail blob read by getUserConversationsByType; it is overwritten
     * per row and keeps the last value between calls.
     */
    private byte[] thumbBytes = null;

    public ConversationDAO(Context context, RapoDBHelper dbHelper) {
        this.mContext = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Inserts one conversation row and returns the same object with its new row id set, or null if
     * the insert fails or throws. SQLiteDatabase.insert returns -1 on failure, so a positive
     * result is the row id: a returned 5 makes getId() give 5.
     */
    public Conversation addConversation(Conversation conversation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put(CONVERSATION_FBID, conversation.getFbId());
            values.put(CONVERSATION_TITLE, conversation.getTitle());
            values.put(CONVERSATION_TYPE, conversation.getType());
            values.put(CONVERSATION_PID, conversation.getPid());
            values.put(CONVERSATION_UPDATED_DATE, conversation.getUpdatedDate());
            if (conversation.getConvUsers() != null)
                values.put(CONVERSATION_USER_IDS, conversation.getConvUsers());

            long result = db.insert(TABLE_CONVERSATION, null, values);
            if (result > 0) {
                conversation.setId(result);
                Log.d("@ConversationDB", "Conversation added to TABLE");
            } else {
                conversation =  null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            conversation = null;
            Log.d("@ConversationDB", "Conversation Adding error :" + e.getMessage());
        }
        return conversation;
    }

    /**
     * Adds a member row unless one with the same conv_fbid and user_id already exists. An existing
     * row counts as success, so repeated calls return true without inserting duplicates. False
     * comes only from an insert returning -1 or from an exception.
     */
    public boolean addUserToConversation(String conversationFBId, String userName, String userId) {
        boolean status = false;
        try {

            ConversationUser userExist = getConversationUser(conversationFBId, userId);
            if (userExist == null) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put(CONVERSATION_USER_CONVERSATION_FBID, conversationFBId);
                contentValues.put(CONVERSATION_USER_NAME, userName);
                contentValues.put(CONVERSATION_USER_RAPO_ID, userId);

                long result = db.insert(TABLE_CONVERSATION_USER, null, contentValues);
                if (result > 0) {
                    status = true;
                } else {
                    status = false;
                }
            } else {
                Log.d("@ConversationUser", "User exist for conversation!!!");
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Looks up one member by conversation firebase_id and user id. It returns null when no row
     * matches or when the query throws, and the finally block closes the cursor on every path.
     */
    public ConversationUser getConversationUser(String conversationFBId, String userId) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor convUser = null;
        ConversationUser user = null;
        try {
            convUser = db.query(TABLE_CONVERSATION_USER, null, CONVERSATION_USER_CONVERSATION_FBID + " = ? AND " + CONVERSATION_USER_RAPO_ID + " = ?", new String[]{conversationFBId, userId}, null, null, null);
            if (convUser != null) {
                if (convUser.getCount() > 0) {
                    // only the first matching row is used
                    convUser.moveToNext();
                    user = new ConversationUser();
                    user.setId(convUser.getLong(0));
                    user.setConvFBId(convUser.getString(1));
                    user.setName(convUser.getString(2));
                    user.setUserRapoId(convUser.getString(3));
                } else {
                    user = null;
                }
            } else {
                user = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (convUser != null && !convUser.isClosed()) {
                convUser.close();
            }
        }
        return user;
    }

    /**
     * Returns every member row for a conversation firebase_id, in the order SQLite yields them.
     * The list is empty, never null, when nothing matches or the query fails, so callers can
     * iterate without a null check.
     */
    public List<ConversationUser> getConversationUserList(String conversationFBId) {
        List<ConversationUser> userList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor convUser = db.query(TABLE_CONVERSATION_USER, null, CONVERSATION_USER_CONVERSATION_FBID + " = ?", new String[]{conversationFBId}, null, null, null);
            if (convUser != null) {
                while (convUser.moveToNext()) {
                    ConversationUser user = new ConversationUser();
                    user.setId(convUser.getLong(0));
                    user.setConvFBId(convUser.getString(1));
                    user.setName(convUser.getString(2));
                    user.setUserRapoId(convUser.getString(3));
                    userList.add(user);
                }
                convUser.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userList;
    }

    /**
     * Loads one conversation by its numeric id, or null if it is absent or on error. Messages are
     * fetched by that numeric id, while members are fetched by the firebase_id in column 7.
     */
    public Conversation getConversation(long id) {
        Conversation conversation = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        MessageDAO messageDAO = new MessageDAO(mContext, dbHelper);
        Cursor conversationCursor = null;
        try {
            conversationCursor = db.query(TABLE_CONVERSATION, null, CONVERSATION_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (conversationCursor != null) {
                if (conversationCursor.moveToNext()) {
                    conversation = new Conversation();
                    conversation.setId(conversationCursor.getLong(0));
                    conversation.setTitle(conversationCursor.getString(1));
                    conversation.setType(conversationCursor.getInt(2));
                    conversation.setPid(conversationCursor.getString(3));
                    conversation.setCreatedDate(conversationCursor.getString(4));
                    conversation.setUpdatedDate(conversationCursor.getString(5));
                    conversation.setUnreadMsgCount(conversationCursor.getInt(6));
                    conversation.setFbId(conversationCursor.getString(7));
                    conversation.setConvUsers(conversationCursor.getString(8));
                    conversation.setTypingStatus(conversationCursor.getString(9));
                    conversation.setMessageList(messageDAO.getMessagesList(conversationCursor.getLong(0)));
                    conversation.setConversationUserList(getConversationUserList(conversationCursor.getString(7)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@Conversation", "Conversation getting error:" + e.getMessage());
        } finally {
            if (conversationCursor != null && !conversationCursor.isClosed()) {
                conversationCursor.close();
            }
        }
        return conversation;
    }

    /**
     * Lists conversations joined with the contact table, picking the join from the type string.
     * With "0" it uses an inner join, so only type 0 conversations that have a contact row whose
     * conversation_id equals their firebase_id are returned. With "1" it uses a left outer join,
     * so every type 1 conversation appears and its contact columns are NULL when unmatched. With
     * null it drops the type filter and left-joins all conversations. The type value is bound as a
     * parameter, not concatenated into the SQL.
     */
    public ArrayList<Conversation> getUserConversationsByType(String conversationType) {
        ArrayList<Conversation> conversationList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        MessageDAO messageDAO = new MessageDAO(mContext, dbHelper);
        Cursor conversationCursor = null;
        try {

            String rawQuery = "";
            // Stays null in the unfiltered case because that query has no placeholder.
            String[] whereArgs = null;
            if (conversationType != null) {
                whereArgs  = new String[]{conversationType};
                if (conversationType.equalsIgnoreCase("0"))
                    rawQuery = "SELECT * FROM " + TABLE_CONVERSATION + " CON INNER JOIN " + TABLE_CONTACT + " C ON CON." + CONVERSATION_FBID + " = " + "C." + CONTACT_CONVERSATION_ID + " WHERE CON." + CONVERSATION_TYPE + " = ?";
                else if (conversationType.equalsIgnoreCase("1"))
                    rawQuery = "SELECT * FROM " + TABLE_CONVERSATION + " CON LEFT OUTER JOIN " + TABLE_CONTACT + " C ON CON." + CONVERSATION_FBID + " = " + "C." + CONTACT_CONVERSATION_ID + " WHERE CON." + CONVERSATION_TYPE + " = ?";
            } else
                rawQuery = "SELECT * FROM " + TABLE_CONVERSATION + " CON LEFT OUTER JOIN " + TABLE_CONTACT + " C ON CON." + CONVERSATION_FBID + " = " + "C." + CONTACT_CONVERSATION_ID;

            Log.d("@Conversation", "QUERY:"+rawQuery);
            conversationCursor = db.rawQuery(rawQuery, whereArgs);
            if (conversationCursor != null) {
                while (conversationCursor.moveToNext()) {
                    Conversation conversation = new Conversation();
                    conversation.setId(conversationCursor.getLong(0));

                    // SELECT * puts the ten conversation columns at 0 to 9, so contact columns
                    // start at 10 and index 13 is the contact table's fourth column. A non-null
                    // value there replaces the conversation's own title. With no matching contact
                    // the left join yields NULL, and the title from column 1 is used.
                    if (conversationCursor.getString(13) == null)
                        conversation.setTitle(conversationCursor.getString(1));
                    else
                        conversation.setTitle(conversationCursor.getString(13));

                    conversation.setType(conversationCursor.getInt(2));
                    conversation.setPid(conversationCursor.getString(3));
                    conversation.setCreatedDate(conversationCursor.getString(4));
                    conversation.setUpdatedDate(conversationCursor.getString(5));
                    conversation.setUnreadMsgCount(conversationCursor.getInt(6));
                    conversation.setFbId(conversationCursor.getString(7));
                    conversation.setConvUsers(conversationCursor.getString(8));
                    conversation.setTypingStatus(conversationCursor.getString(9));

                    /*Contact table fields*/
                    if (conversationCursor.getBlob(18) != null && conversationCursor.getBlob(18).length > 0) {
                        // Index 18 is the contact table's ninth column. A non-empty blob there is
                        // decoded as the thumbnail, while NULL or zero length leaves the thumbnail
                        // unset.
                        thumbBytes = conversationCursor.getBlob(18);
                        conversation.setConvThumbnail(BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length));
                    }

                    // Each row triggers one message query and one member query, so the work grows
                    // with the number of conversations returned.
                    conversation.setMessageList(messageDAO.getMessagesList(conversationCursor.getLong(0)));
                    conversation.setConversationUserList(getConversationUserList(conversationCursor.getString(7)));

                    // Index 22 is the contact table's thirteenth column, read here as the online
                    // status.
                    conversation.setUserOnlineStatus(conversationCursor.getInt(22));
                    conversationList.add(conversation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@ContactDAO", "Get Rapo contacts error!!!" + e.getMessage());
        } finally {
            if (conversationCursor != null && !conversationCursor.isClosed()) {
                conversationCursor.close();
            }
        }
        return conversationList;
    }

    /**
     * Loads a conversation the same way as getConversation but keyed by firebase_id. It returns
     * null when nothing matches or on error.
     */
    public Conversation getConversationByFBId(String firebaseId) {
        Conversation conversation = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        MessageDAO messageDAO = new MessageDAO(mContext, dbHelper);
        Cursor convCur = null;
        try {
            convCur = db.query(TABLE_CONVERSATION, null, CONVERSATION_FBID + " = ?", new String[]{firebaseId}, null, null, null);
            if (convCur != null && convCur.getCount() > 0) {
                // only the first matching row is used
                convCur.moveToNext();
                conversation = new Conversation();
                conversation.setId(convCur.getLong(0));
                conversation.setTitle(convCur.getString(1));
                conversation.setType(convCur.getInt(2));
                conversation.setPid(convCur.getString(3));
                conversation.setCreatedDate(convCur.getString(4));
                conversation.setUpdatedDate(convCur.getString(5));
                conversation.setUnreadMsgCount(convCur.getInt(6));
                conversation.setFbId(convCur.getString(7));
                conversation.setConvUsers(convCur.getString(8));
                conversation.setTypingStatus(convCur.getString(9));
                conversation.setMessageList(messageDAO.getMessagesList(convCur.getLong(0)));
                Log.d("@Conversation", "Msg SIZE:"+String.valueOf(conversation.getMessageList().size()));
                conversation.setConversationUserList(getConversationUserList(convCur.getString(7)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("@Conversation", "Conversation getting error:" + e.getMessage());
        } finally {
            if (convCur != null && !convCur.isClosed()) {
                convCur.close();
            }
        }
        return conversation;
    }

    /**
     * Either resets unread_count to 0 or raises it by one inside SQL, so the increment needs no
     * separate read of the current value. When clearing, it also calls
     * MessageDAO.updateConversationMessageUnreadStatus with the same firebase_id and 1. The
     * returned flag means the statement ran, not that a row matched, so an unknown id still
     * returns true.
     */
    public boolean updateUnreadMessageCount(String fbConversationId, boolean isClear) {
        boolean status = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String updateQuery;
            if (isClear)
                updateQuery = "UPDATE " + TABLE_CONVERSATION + " SET " + CONVERSATION_UNREAD_MSG_COUNT + " = 0 WHERE " + CONVERSATION_FBID + " = ?";
            else
                updateQuery = "UPDATE " + TABLE_CONVERSATION + " SET " + CONVERSATION_UNREAD_MSG_COUNT + " = " + CONVERSATION_UNREAD_MSG_COUNT + " + 1 WHERE " + CONVERSATION_FBID + " = ?";
            Log.d("@ConversationUnRCount", updateQuery);
            Cursor cursor = db.rawQuery(updateQuery, new String[]{fbConversationId});
            if (cursor != null) {
                // stepping the cursor executes the update statement
                cursor.moveToNext();
                cursor.close();
                status = true;
            }
            if (isClear) {
                MessageDAO messageDAO = new MessageDAO(mContext, dbHelper);
                messageDAO.updateConversationMessageUnreadStatus(fbConversationId, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Writes typing_status for the conversation whose firebase_id equals conversationId. It
     * returns true only when at least one row was updated, so an unknown id gives false.
     */
    public boolean updateConversationTypingStatus(String conversationId, String status) {
        boolean updated = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(CONVERSATION_TYPING_STATUS, status);
            int count = db.update(TABLE_CONVERSATION, values, "" + CONVERSATION_FBID + " = ? ", new String[]{conversationId});
            if (count > 0) {
                updated = true;
            } else {
                updated = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }


    /**
     * Static getters expose the DDL strings without needing an instance; nothing in this class
     * executes them.
     */
    public static String getCreateConversation() {
        return CREATE_CONVERSATION;
    }

    public static String getCreateConversationUser() {
        return CREATE_CONVERSATION_USER;
    }

    /**
     * The drop statements use IF EXISTS, so running them on a database that lacks the tables does
     * not fail.
     */
    public static String getDropConversation() {
        return DROP_CONVERSATION;
    }

    public static String getDropConversationUser() {
        return DROP_CONVERSATION_USER;
    }

}
