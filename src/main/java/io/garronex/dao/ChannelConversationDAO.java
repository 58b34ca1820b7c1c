/*
 * Stores and reads chat conversations and their member rows in two local SQLite tables,
 * channel_conversation and channel_conversation_user, through one shared DAO instance obtained
 * from getInstance. Writes mostly follow an upsert pattern: saveChannelConversation and
 * addUserToChannelConversation first look a row up by its firebase id (plus user id for members).
 * They then either insert a new row or copy the found row id onto the object and hand it to the
 * matching update method. Every conversation read rebuilds a ChannelConversation from cursor
 * columns by position, then fills in its messages through ChannelConversationMessageDAO and its
 * members through getChannelConversationUserList, so each conversation read costs two further
 * queries. The CREATE statements at the end fix the column order that all positional reads depend
 * on. Exceptions thrown inside the try blocks are printed and swallowed, so callers see -1, false,
 * null, or an empty or partly built list instead.
 */
package io.garronex.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.ChannelPageConversation;
import io.garronex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @action Manage Channel Conversations
 */


public class ChannelConversationDAO {

    /**
     * Shared by every method. Each call asks it for a readable or writable database rather than
     * holding one, and it is also handed to ChannelConversationMessageDAO and ChannelDAO so they
     * work against the same helper.
     */
    private RapoDBHelper dbHelper;
    /**
     * The single shared instance. It is created on the first getInstance call and keeps that
     * call's helper from then on.
     */
    private static ChannelConversationDAO channelConversationDAO;

    /**
     * Table names are concatenated straight into the SQL of every query and into the CREATE and
     * DROP statements below, so renaming one changes the schema as well.
     */
    private static final String TABLE_CHANNEL_CONVERSATION = "channel_conversation";
    private static final String TABLE_CHANNEL_CONVERSATION_USER = "channel_conversation_user";

    /**
     * Column names of channel_conversation. The reads do not look columns up by these names but by
     * position. The column order in CREATE_CHANNEL_CONVERSATION, not the order of these constants,
     * decides which cursor index holds which value; for example index 12 is firebase_id and index
     * 23 is last_msg_time_for_order.
     */
    private static final String CHANNEL_CONVERSATION_ID = "id";
    private static final String CHANNEL_CONVERSATION_CHANNEL_FBID = "channel_fbid";
    private static final String CHANNEL_CONVERSATION_PAGE_TITLE = "page_title";
    private static final String CHANNEL_CONVERSATION_PAGE_FBID = "page_fbid";
    private static final String CHANNEL_CONVERSATION_TITLE = "title";
    private static final String CHANNEL_CONVERSATION_TYPE = "type";
    private static final String CHANNEL_CONVERSATION_PID = "pid";
    private static final String CHANNEL_CONVERSATION_INPUT_VALUES = "input_values";
    private static final String CHANNEL_CONVERSATION_CUSTOMER_METADATA = "customer_metadata";
    private static final String CHANNEL_CONVERSATION_USER_IDS = "user_ids";
    private static final String CHANNEL_CONVERSATION_TYPING_STATUS = "typing_status";
    private static final String CHANNEL_CONVERSATION_RULE_FBID = "conversation_rule_fbid";
    private static final String CHANNEL_CONVERSATION_PLACE = "place";

    private static final String CHANNEL_CONVERSATION_CREATED_DATE = "created_date";
    private static final String CHANNEL_CONVERSATION_UPDATED_DATE = "updated_date";
    private static final String CHANNEL_CONVERSATION_FBID = "firebase_id";
    private static final String CHANNEL_CONVERSATION_UNREAD_MSG_COUNT = "unread_count";
    private static final String CHANNEL_CONVERSATION_LAST_MSG_TIME = "last_msg_time";
    private static final String CHANNEL_CONVERSATION_STATUS_TIMESTAMP = "status_time_stamp";
    private static final String CHANNEL_CONVERSATION_COUNT_TIMESTAMP = "count_time_stamp";
    private static final String CHANNEL_CONVERSATION_QUE_FBID = "que_fbid";
    private static final String CHANNEL_CONVERSATION_EXIT_TYPE = "exit_type";
    private static final String CHANNEL_CONVERSATION_DATA_CHANNEL_FBID = "data_channel_fbid";
    private static final String CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER = "last_msg_time_for_order";
    private static final String CHANNEL_CONVERSATION_CREATED_BY = "created_by";
    private static final String CHANNEL_CONVERSATION_MODE = "mode";
    private static final String CHANNEL_CONVERSATION_SUBSCRIBE_STATUS = "subscribe_status";

    /**
     * Column names of channel_conversation_user. As with the conversation table, readers use
     * positions 0 to 15 that follow the order in CREATE_CHANNEL_CONVERSATION_USER, with index 6
     * the thumbnail blob and index 15 the window flag.
     */
    private static final String CHANNEL_CONVERSATION_USER_ID = "id";
    private static final String CHANNEL_CONVERSATION_USER_CONVERSATION_ID = "channel_conv_id";
    private static final String CHANNEL_CONVERSATION_USER_CONVERSATION_FBID = "channel_conv_fbid";
    private static final String CHANNEL_CONVERSATION_USER_NAME = "channel_conv_user_name";
    private static final String CHANNEL_CONVERSATION_USER_RAPO_ID = "channel_conv_user_id";
    private static final String CHANNEL_CONVERSATION_USER_TYPE = "user_type";
    private static final String CHANNEL_CONVERSATION_USER_THUMBNAIL = "user_thumbnail";
    private static final String CHANNEL_CONVERSATION_USER_THUMBNAIL_URL = "user_thumbnail_url";
    private static final String CHANNEL_CONVERSATION_USER_PERSONAL_CHANNEL_ID = "personal_channel_id";
    private static final String CHANNEL_CONVERSATION_USER_COLOR_CODE = "color_code";
    private static final String CHANNEL_CONVERSATION_USER_LAST_LOAD_TIME = "last_load_time";
    private static final String CHANNEL_CONVERSATION_USER_LAST_READ_TIME = "last_read_time";
    private static final String CHANNEL_CONVERSATION_USER_LEAVE_TIME = "leave_time";
    private static final String CHANNEL_CONVERSATION_USER_LAST_EMAIL_TIME = "last_email_time";
    private static final String CHANNEL_CONVERSATION_USER_CATEGORY = "user_category";
    private static final String CHANNEL_CONVERSATION_USER_IS_WINDOW_OPEN = "is_window_open";

    private byte[] thumbBytes = null;

    /**
     * constructor method
     * @param helper
     */
    private ChannelConversationDAO(RapoDBHelper helper){
        // Only getInstance calls this, which keeps the class to one instance.
        this.dbHelper = helper;
    }

    /**
     * When class asked from external
     * @param helper
     * @return
     */
    public static ChannelConversationDAO getInstance(RapoDBHelper helper){
        // Lazy creation: a helper passed on any later call is ignored, so the database behind the
        // instance cannot be switched through this method once it exists.
        if(channelConversationDAO == null){
            channelConversationDAO = new ChannelConversationDAO(helper);
        }
        return channelConversationDAO;
    }

    /**
     * Save channel conversation
     * @param channelConversation
     */
    public long saveChannelConversation(ChannelConversation channelConversation) {
        // Stays -1 unless an existing row is found or the insert returns a positive id, so -1
        // tells the caller that nothing was stored.
        long rowId = -1;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            long insertId = -1;
            ChannelConversation channelMsg = new ChannelConversation();
            ContentValues cValues = new ContentValues();
            //Check whether the same conversation exist or not
            ChannelConversation channelConversationExist = getChannelConversationByFBID(channelConversation.getFbId());
            if (channelConversationExist != null) {
                // The found row id is copied onto the caller's object because
                // updateChannelConversation matches on id. The update's own boolean is not
                // checked, so the existing id is returned even when that update changed nothing.
                rowId = channelConversationExist.getId();
                channelConversation.setId(channelConversationExist.getId());
                updateChannelConversation(channelConversation);
                Log.d("@ChannelConversation", "Channel Conversation exist!!!");
            } else {
                // Insert branch: every column is written from the object. channel_fbid, page_fbid,
                // page_title, title, type and firebase_id are NOT NULL in the schema, so a null in
                // any of them makes db.insert return -1 instead of throwing.
                cValues.put(CHANNEL_CONVERSATION_CHANNEL_FBID, channelConversation.getChannelFBID());
                cValues.put(CHANNEL_CONVERSATION_PAGE_FBID, channelConversation.getPageFBID());
                cValues.put(CHANNEL_CONVERSATION_PAGE_TITLE, channelConversation.getPageTitle());
                cValues.put(CHANNEL_CONVERSATION_FBID, channelConversation.getFbId());
                cValues.put(CHANNEL_CONVERSATION_TITLE, channelConversation.getTitle());
                cValues.put(CHANNEL_CONVERSATION_TYPE, channelConversation.getType());
                cValues.put(CHANNEL_CONVERSATION_PID, channelConversation.getPid());
                cValues.put(CHANNEL_CONVERSATION_INPUT_VALUES, channelConversation.getCustomInputVal());
                cValues.put(CHANNEL_CONVERSATION_CUSTOMER_METADATA, channelConversation.getCustomerMetadata());

                cValues.put(CHANNEL_CONVERSATION_CREATED_DATE, channelConversation.getCreatedDate());
                cValues.put(CHANNEL_CONVERSATION_UPDATED_DATE, channelConversation.getUpdatedDate());

                // For a new row, skipping a null and writing it both leave the column NULL. The
                // same check in updateChannelConversation is what keeps an already stored user
                // list.
                if (channelConversation.getConvUsers() != null) {
                    cValues.put(CHANNEL_CONVERSATION_USER_IDS, channelConversation.getConvUsers());
                }
                cValues.put(CHANNEL_CONVERSATION_RULE_FBID, channelConversation.getRuleFBID());
                cValues.put(CHANNEL_CONVERSATION_PLACE, channelConversation.getPlace());
                // The unread count is taken from the object as given. Later changes go through
                // updateChannelConversationUnreadMsgCount or updateUnreadMessageCount.
                cValues.put(CHANNEL_CONVERSATION_UNREAD_MSG_COUNT, channelConversation.getUnreadMsgCount());
                cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME, channelConversation.getLastMessageTime());
                cValues.put(CHANNEL_CONVERSATION_STATUS_TIMESTAMP, channelConversation.getStatusTimeStamp());
                cValues.put(CHANNEL_CONVERSATION_COUNT_TIMESTAMP, channelConversation.getCountTimeStamp());
                cValues.put(CHANNEL_CONVERSATION_QUE_FBID, channelConversation.getChannelQueFBID());
                //Types of Exit
                cValues.put(CHANNEL_CONVERSATION_EXIT_TYPE, channelConversation.getExitType());
                cValues.put(CHANNEL_CONVERSATION_DATA_CHANNEL_FBID, channelConversation.getDataChannelFBID());
                // Every list query sorts on last_msg_time_for_order in descending order, so the
                // value stored here decides where the new conversation appears in those lists.
                cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER, channelConversation.getLastMessageTimeForOrder());

                //Conversation created by user id
                cValues.put(CHANNEL_CONVERSATION_CREATED_BY, channelConversation.getConvCrBy());
                //Different modes
                cValues.put(CHANNEL_CONVERSATION_MODE, channelConversation.getMode());
                //Different subscribe status
                cValues.put(CHANNEL_CONVERSATION_SUBSCRIBE_STATUS, channelConversation.getSubscribeStatus());

                // db.insert reports failure as -1, and the > 0 check then leaves rowId at -1. A
                // successful AUTOINCREMENT id is at least 1.
                insertId = db.insert(TABLE_CHANNEL_CONVERSATION, null, cValues);
                if(insertId > 0){
                    Log.d("@ChannelConversation", "Channel Conversation added!!!");
                    Log.d("@OrderTimeTest", "CNEW:"+channelConversation.getTitle()+"#"+channelConversation.getLastMessageTime()+":"+channelConversation.getLastMessageTimeForOrder());
                    rowId = insertId;
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, the update path or the insert ends here, and whatever
            // rowId held at that moment is returned.
            e.printStackTrace();
            Log.d("@PersonalChats", "Channel Conversation Adding error :" + e.getMessage());
        }
        return rowId;
    }

    /**
     * Update channel conversation
     * @param channelConversation
     * @return
     */
    public boolean updateChannelConversation(ChannelConversation channelConversation) {
        // Writes only a subset of columns, keyed by row id. Channel, page, firebase id, created
        // and updated dates, unread count, typing status, queue, data channel, creator, mode and
        // subscribe status are not touched here, so those keep their stored values.
        boolean isUpdate = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            // Title is NOT NULL in the schema. A null title makes the update throw a constraint
            // exception, which the catch turns into a false result.
            cValues.put(CHANNEL_CONVERSATION_TITLE, channelConversation.getTitle());
            cValues.put(CHANNEL_CONVERSATION_TYPE, channelConversation.getType());
            cValues.put(CHANNEL_CONVERSATION_PID, channelConversation.getPid());
            cValues.put(CHANNEL_CONVERSATION_INPUT_VALUES, channelConversation.getCustomInputVal());
            cValues.put(CHANNEL_CONVERSATION_CUSTOMER_METADATA, channelConversation.getCustomerMetadata());
            // A null user list leaves the stored user_ids untouched instead of clearing it.
            if(channelConversation.getConvUsers() != null){
                cValues.put(CHANNEL_CONVERSATION_USER_IDS, channelConversation.getConvUsers());
            }
            cValues.put(CHANNEL_CONVERSATION_RULE_FBID, channelConversation.getRuleFBID());
            cValues.put(CHANNEL_CONVERSATION_PLACE, channelConversation.getPlace());
            // Both time columns are written only when lastMessageTime is positive, so an object
            // carrying 0 keeps the stored times. The order time is gated by lastMessageTime, not
            // by its own value: times 0 and 900 write neither column.
            if(channelConversation.getLastMessageTime() > 0){
                cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME, channelConversation.getLastMessageTime());
                cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER, channelConversation.getLastMessageTimeForOrder());
            }
            cValues.put(CHANNEL_CONVERSATION_STATUS_TIMESTAMP, channelConversation.getStatusTimeStamp());
            cValues.put(CHANNEL_CONVERSATION_COUNT_TIMESTAMP, channelConversation.getCountTimeStamp());
            // A null exit type keeps the stored value. updateChannelConversationExitType writes
            // the exit type unconditionally, including null.
            if(channelConversation.getExitType() != null) {
                cValues.put(CHANNEL_CONVERSATION_EXIT_TYPE, channelConversation.getExitType());
            }

            // An id that matches no row gives 0 updated rows and a false result.
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversation.getId())});
            if (noOfRVUpdated > 0) {
                Log.d("@OrderTimeTest", "CUPD:"+channelConversation.getTitle()+"#"+channelConversation.getLastMessageTime()+":"+channelConversation.getLastMessageTimeForOrder());
                isUpdate = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     * Writes only the mode column for the row whose id the object carries, and returns true when
     * at least one row changed.
     */
    public boolean updateChannelConversationMode(ChannelConversation channelConversation) {
        boolean isUpdate = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_MODE, channelConversation.getMode());

            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversation.getId())});
            if (noOfRVUpdated > 0) {
                isUpdate = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     * Same pattern for subscribe_status. Mode and subscribe status are written here and at insert
     * time, but never by updateChannelConversation.
     */
    public boolean updateChannelConversationSubscribeStatus(ChannelConversation channelConversation) {
        boolean isUpdate = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_SUBSCRIBE_STATUS, channelConversation.getSubscribeStatus());
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversation.getId())});
            if (noOfRVUpdated > 0) {
                isUpdate = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     *
     * @param channelConversationUser
     * @return
     */
    public long addUserToChannelConversation(ChannelConversationUser channelConversationUser) {
        // Upsert keyed by conversation firebase id plus user id. Returns the new row id, the
        // existing row id after updating that row, or -1 when the insert fails or an exception is
        // thrown.
        long rowId = -1;
        SQLiteDatabase db = null;
        try {
            //Check user exist for channel conversation
            ChannelConversationUser channelConversationUserExist = getChannelConversationUser(channelConversationUser.getConvFBId(), channelConversationUser.getUserRapoId());
            if(channelConversationUserExist == null) {
                // The writable database is opened only when an insert is needed; the update branch
                // lets updateChannelConversationUser open its own.
                db = this.dbHelper.getWritableDatabase();
                ContentValues cValues = new ContentValues();
                cValues.put(CHANNEL_CONVERSATION_USER_CONVERSATION_ID, channelConversationUser.getConvId());
                cValues.put(CHANNEL_CONVERSATION_USER_CONVERSATION_FBID, channelConversationUser.getConvFBId());
                cValues.put(CHANNEL_CONVERSATION_USER_NAME, channelConversationUser.getName());
                cValues.put(CHANNEL_CONVERSATION_USER_RAPO_ID, channelConversationUser.getUserRapoId());
                cValues.put(CHANNEL_CONVERSATION_USER_TYPE, channelConversationUser.getType());
                // The thumbnail is stored only when both the bitmap and its URL are present, so
                // blob and URL are written together or not at all. PNG is lossless and ignores the
                // quality argument of 100.
                if (channelConversationUser.getPhotoThumbnail() != null && channelConversationUser.getPhotoThumbnailUrl() != null) {
                    Bitmap bitmapThumb = channelConversationUser.getPhotoThumbnail();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    cValues.put(CHANNEL_CONVERSATION_USER_THUMBNAIL, baos.toByteArray());
                    cValues.put(CHANNEL_CONVERSATION_USER_THUMBNAIL_URL, channelConversationUser.getPhotoThumbnailUrl());
                }
                // Optional columns that are null are left out, so they stay NULL in the new row.
                if (channelConversationUser.getPersonalChannelFBID() != null) {
                    cValues.put(CHANNEL_CONVERSATION_USER_PERSONAL_CHANNEL_ID, channelConversationUser.getPersonalChannelFBID());
                }
                if (channelConversationUser.getColorCode() != null) {
                    cValues.put(CHANNEL_CONVERSATION_USER_COLOR_CODE, channelConversationUser.getColorCode());
                }
                cValues.put(CHANNEL_CONVERSATION_USER_LAST_LOAD_TIME, channelConversationUser.getLoadTime());
                cValues.put(CHANNEL_CONVERSATION_USER_LAST_READ_TIME, channelConversationUser.getReadTime());
                cValues.put(CHANNEL_CONVERSATION_USER_LEAVE_TIME, channelConversationUser.getLeaveTime());
                cValues.put(CHANNEL_CONVERSATION_USER_LAST_EMAIL_TIME, channelConversationUser.getEmailTime());
                cValues.put(CHANNEL_CONVERSATION_USER_CATEGORY, channelConversationUser.getCategory());
                cValues.put(CHANNEL_CONVERSATION_USER_IS_WINDOW_OPEN, channelConversationUser.getWindowStatus());

                // A null in a NOT NULL column such as name or user id makes insert return -1,
                // which leaves rowId at -1.
                long insertId = db.insert(TABLE_CHANNEL_CONVERSATION_USER, null, cValues);
                if(insertId > 0){
                    rowId = insertId;
                }
            } else {
                Log.d("@ChannelConversation", "User exist for channel conversation!!!");
                // Existing member: the stored id is copied onto the object so
                // updateChannelConversationUser can match by id. Its result is not checked.
                rowId = channelConversationUserExist.getId();
                channelConversationUser.setId(channelConversationUserExist.getId());
                updateChannelConversationUser(channelConversationUser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Update channel conversation user
     * @param channelConversationUser
     * @return
     */
    public boolean updateChannelConversationUser(ChannelConversationUser channelConversationUser) {
        // Rewrites name, type, the four time columns, category and window flag unconditionally.
        // Personal channel, color code and the thumbnail pair are overwritten only when the object
        // carries them, so a null there keeps the stored value.
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_USER_NAME, channelConversationUser.getName());
            cValues.put(CHANNEL_CONVERSATION_USER_TYPE, channelConversationUser.getType());
            if(channelConversationUser.getPersonalChannelFBID() != null){
                cValues.put(CHANNEL_CONVERSATION_USER_PERSONAL_CHANNEL_ID, channelConversationUser.getPersonalChannelFBID());
            }
            if(channelConversationUser.getColorCode() != null){
                cValues.put(CHANNEL_CONVERSATION_USER_COLOR_CODE, channelConversationUser.getColorCode());
            }
            // Same both-present rule as on insert. The bitmap is re-encoded on every call, whether
            // or not it changed.
            if (channelConversationUser.getPhotoThumbnail() != null && channelConversationUser.getPhotoThumbnailUrl() != null) {
                Bitmap bitmapThumb = channelConversationUser.getPhotoThumbnail();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                cValues.put(CHANNEL_CONVERSATION_USER_THUMBNAIL, baos.toByteArray());
                cValues.put(CHANNEL_CONVERSATION_USER_THUMBNAIL_URL, channelConversationUser.getPhotoThumbnailUrl());
            }
            // These time values replace the stored ones as given. There is no positivity check
            // here, unlike the lastMessageTime gate in updateChannelConversation.
            cValues.put(CHANNEL_CONVERSATION_USER_LAST_LOAD_TIME, channelConversationUser.getLoadTime());
            cValues.put(CHANNEL_CONVERSATION_USER_LAST_READ_TIME, channelConversationUser.getReadTime());
            cValues.put(CHANNEL_CONVERSATION_USER_LEAVE_TIME, channelConversationUser.getLeaveTime());
            cValues.put(CHANNEL_CONVERSATION_USER_LAST_EMAIL_TIME, channelConversationUser.getEmailTime());
            cValues.put(CHANNEL_CONVERSATION_USER_CATEGORY, channelConversationUser.getCategory());
            cValues.put(CHANNEL_CONVERSATION_USER_IS_WINDOW_OPEN, channelConversationUser.getWindowStatus());

            // Matches on the member row id, which callers get from a prior read or from
            // addUserToChannelConversation.
            long noOfRowUpdated = db.update(TABLE_CHANNEL_CONVERSATION_USER, cValues, CHANNEL_CONVERSATION_USER_ID + " = ? ", new String[]{String.valueOf(channelConversationUser.getId())});
            if(noOfRowUpdated > 0) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Writes only is_window_open, matched by member row id.
     */
    public boolean updateChannelConversationUserIsOpen(ChannelConversationUser channelConversationUser) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_USER_IS_WINDOW_OPEN, channelConversationUser.getWindowStatus());
            long noOfRowUpdated = db.update(TABLE_CHANNEL_CONVERSATION_USER, cValues, CHANNEL_CONVERSATION_USER_ID + " = ? ", new String[]{String.valueOf(channelConversationUser.getId())});
            if(noOfRowUpdated > 0) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Writes load, read and email times together but not the leave time, which has its own method
     * below.
     */
    public boolean updateChannelConversationUserLoadAndReadTime(ChannelConversationUser channelConversationUser) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_USER_LAST_LOAD_TIME, channelConversationUser.getLoadTime());
            cValues.put(CHANNEL_CONVERSATION_USER_LAST_READ_TIME, channelConversationUser.getReadTime());
            cValues.put(CHANNEL_CONVERSATION_USER_LAST_EMAIL_TIME, channelConversationUser.getEmailTime());

            long noOfRowUpdated = db.update(TABLE_CHANNEL_CONVERSATION_USER, cValues, CHANNEL_CONVERSATION_USER_ID + " = ? ", new String[]{String.valueOf(channelConversationUser.getId())});
            if(noOfRowUpdated > 0) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Writes only leave_time, matched by member row id.
     */
    public boolean updateChannelConversationUserLeaveTime(ChannelConversationUser channelConversationUser) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_USER_LEAVE_TIME, channelConversationUser.getLeaveTime());

            long noOfRowUpdated = db.update(TABLE_CHANNEL_CONVERSATION_USER, cValues, CHANNEL_CONVERSATION_USER_ID + " = ? ", new String[]{String.valueOf(channelConversationUser.getId())});
            if(noOfRowUpdated > 0) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Returns false without touching the database when either the bitmap or the URL is missing, so
     * this method does not clear a stored thumbnail.
     */
    public boolean updateChannelConversationUserLogo(ChannelConversationUser channelConversationUser) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            byte[] thumbBytes = null;
            if (channelConversationUser.getPhotoThumbnail() != null && channelConversationUser.getPhotoThumbnailUrl() != null) {
                Bitmap bitmapThumb = channelConversationUser.getPhotoThumbnail();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                thumbBytes = baos.toByteArray();
                cValues.put(CHANNEL_CONVERSATION_USER_THUMBNAIL, thumbBytes);
                cValues.put(CHANNEL_CONVERSATION_USER_THUMBNAIL_URL, channelConversationUser.getPhotoThumbnailUrl());

                long noOfRowUpdated = db.update(TABLE_CHANNEL_CONVERSATION_USER, cValues, CHANNEL_CONVERSATION_USER_ID + " = ? ", new String[]{String.valueOf(channelConversationUser.getId())});
                if(noOfRowUpdated > 0) {
                    isUpdated = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Deletes by numeric conversation id plus user id rather than by member row id, so every row
     * for that user in that conversation is removed. Returns true when at least one row went.
     */
    public boolean deleteChannelConversationUser(ChannelConversationUser channelConversationUser) {
        boolean isDeleted = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            long noOfCountsDeleted = db.delete(TABLE_CHANNEL_CONVERSATION_USER, CHANNEL_CONVERSATION_USER_CONVERSATION_ID + " = ? AND " + CHANNEL_CONVERSATION_USER_RAPO_ID + " = ?", new String[]{String.valueOf(channelConversationUser.getConvId()), channelConversationUser.getUserRapoId()});
            if (noOfCountsDeleted > 0) {
                isDeleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDeleted;
    }

    /**
     * Sets unread_count to the object's value by row id. updateUnreadMessageCount instead adds one
     * or resets to zero by firebase id.
     */
    public boolean updateChannelConversationUnreadMsgCount(ChannelConversation channelConversationVo) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_UNREAD_MSG_COUNT, channelConversationVo.getUnreadMsgCount());
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationVo.getId())});
            if (noOfRVUpdated > 0) {
                isUpdated = true;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Writes exit_type unconditionally, so unlike updateChannelConversation a null here stores
     * NULL.
     */
    public boolean updateChannelConversationExitType(ChannelConversation channelConversationVo) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_EXIT_TYPE, channelConversationVo.getExitType());
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationVo.getId())});
            if (noOfRVUpdated > 0) {
                isUpdated = true;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Update personal channel id for conversation users
     * @param channelConversationUser
     * @return
     */
    public boolean updateChannelConversationUserPersonalChannelId(ChannelConversationUser channelConversationUser) {
        // Writes personal_channel_id unconditionally by member row id, so a null clears it;
        // updateChannelConversationUser skips nulls.
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_USER_PERSONAL_CHANNEL_ID, channelConversationUser.getPersonalChannelFBID());

            long noOfRowUpdated = db.update(TABLE_CHANNEL_CONVERSATION_USER, cValues, CHANNEL_CONVERSATION_USER_ID + " = ?", new String[]{String.valueOf(channelConversationUser.getId())});
            if (noOfRowUpdated > 0) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * The queue firebase id is written only at insert time and here; updateChannelConversation
     * leaves it alone.
     */
    public boolean updateChannelConversationQue(ChannelConversation channelConversationVo) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_QUE_FBID, channelConversationVo.getChannelQueFBID());
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationVo.getId())});
            if (noOfRVUpdated > 0) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Row-id version of the type update; updateConversationType does the same keyed by firebase
     * id.
     */
    public boolean updateChannelConversationType(ChannelConversation channelConversationVo) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_TYPE, channelConversationVo.getType());
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationVo.getId())});
            if (noOfRVUpdated > 0) {
                isUpdated = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * last_msg_time is always written, while the order time is written only when positive. For
     * example, an object with times 5000 and 0 sets last_msg_time to 5000 and leaves
     * last_msg_time_for_order, and so the sort position, as it was.
     */
    public boolean updateChannelConversationLastMsgTimeStamp(ChannelConversation channelConversationVo) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME, channelConversationVo.getLastMessageTime());
            if(channelConversationVo.getLastMessageTimeForOrder() > 0) {
                cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER, channelConversationVo.getLastMessageTimeForOrder());
            }
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationVo.getId())});
            if (noOfRVUpdated > 0) {
                Log.d("@OrderTimeTest", "CUPDTIME:"+channelConversationVo.getTitle()+"#"+channelConversationVo.getLastMessageTime()+":"+channelConversationVo.getLastMessageTimeForOrder());
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Writes only the order time, with no positivity check, so a 0 here moves the row toward the
     * bottom of the descending lists.
     */
    public boolean updateChannelConversationLastMsgTimeStampForOrder(ChannelConversation channelConversationVo) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER, channelConversationVo.getLastMessageTimeForOrder());
            long noOfRVUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationVo.getId())});
            if (noOfRVUpdated > 0) {
                Log.d("@OrderTimeTest", "CUPDORDER:"+channelConversationVo.getTitle()+"#"+channelConversationVo.getLastMessageTime()+":"+channelConversationVo.getLastMessageTimeForOrder());
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * The only method that changes updated_date after insert. getLastChannelConversation and
     * deleteLastChannelConversations order by this column.
     */
    public boolean updateChannelConversationDate(long channelConversationId, long updatedDate) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_UPDATED_DATE, updatedDate);
            long noOfRowsUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationId)});
            if(noOfRowsUpdated > 0){
                isUpdated = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Writes only the title. Title is NOT NULL, so a null makes the update throw and the method
     * return false.
     */
    public boolean updateChannelConversationTitle(ChannelConversation channelConversation) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_TITLE, channelConversation.getTitle());
            long noOfRowsUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversation.getId())});
            if(noOfRowsUpdated > 0){
                isUpdated = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Get channel conversation user
     * @param convFBId
     * @param userRapoId
     * @return
     */
    public ChannelConversationUser getChannelConversationUser(String convFBId, String userRapoId) {
        // Returns the first matching member row or null. If several rows share the conversation
        // firebase id and user id, only the first the database returns is used.
        ChannelConversationUser channelConversationUser = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Passing null as the column list returns every column in table order, which lets the
            // reads below use fixed indices. A null convFBId or userRapoId in the bind array makes
            // query throw, and the catch then returns null.
            cursor = db.query(TABLE_CHANNEL_CONVERSATION_USER, null, CHANNEL_CONVERSATION_USER_CONVERSATION_FBID + " = ? AND " + CHANNEL_CONVERSATION_USER_RAPO_ID + " = ?", new String[]{convFBId, userRapoId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The getCount check guarantees a first row, so this single step lands on it.
                cursor.moveToNext();
                channelConversationUser = new ChannelConversationUser();
                channelConversationUser.setId(cursor.getLong(0));
                channelConversationUser.setConvId(cursor.getLong(1));
                channelConversationUser.setConvFBId(cursor.getString(2));
                channelConversationUser.setName(cursor.getString(3));
                channelConversationUser.setUserRapoId(cursor.getString(4));
                channelConversationUser.setType(cursor.getInt(5));
                // A NULL or empty blob leaves the thumbnail unset. BitmapFactory.decodeByteArray
                // returns null for bytes it cannot decode, so an unreadable blob also ends up as a
                // null bitmap.
                if (cursor.getBlob(6) != null && cursor.getBlob(6).length > 0) {
                    byte[] thumbnailBytes = cursor.getBlob(6);
                    channelConversationUser.setPhotoThumbnail(BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length));
                }
                channelConversationUser.setPhotoThumbnailUrl(cursor.getString(7));
                channelConversationUser.setPersonalChannelFBID(cursor.getString(8));
                channelConversationUser.setColorCode(cursor.getString(9));
                channelConversationUser.setLoadTime(cursor.getLong(10));
                channelConversationUser.setReadTime(cursor.getLong(11));
                channelConversationUser.setLeaveTime(cursor.getLong(12));
                channelConversationUser.setEmailTime(cursor.getLong(13));
                channelConversationUser.setCategory(cursor.getString(14));
                channelConversationUser.setWindowStatus(cursor.getInt(15));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a partly read user is not returned
            channelConversationUser = null;
        } finally {
            // Closed in finally, so the cursor is released on both the normal and the exception
            // path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return channelConversationUser;
    }

    /**
     * get all conversation channel users
     * @param convFBId
     * @return
     */
    public List<ChannelConversationUser> getChannelConversationUserList(String convFBId) {
        // Starts empty and is returned even when nothing matches or the query fails, so callers
        // get a list rather than null.
        List<ChannelConversationUser> channelConversationUsers = new ArrayList<ChannelConversationUser>();
        SQLiteDatabase  db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Members are matched by conversation firebase id. With no ORDER BY, rows come back in
            // whatever order the database chooses.
            cursor = db.query(TABLE_CHANNEL_CONVERSATION_USER, null, CHANNEL_CONVERSATION_USER_CONVERSATION_FBID + " = ?", new String[]{convFBId}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChannelConversationUser channelConversationUser = new ChannelConversationUser();
                    channelConversationUser.setId(cursor.getLong(0));
                    channelConversationUser.setConvId(cursor.getLong(1));
                    channelConversationUser.setConvFBId(cursor.getString(2));
                    channelConversationUser.setName(cursor.getString(3));
                    channelConversationUser.setUserRapoId(cursor.getString(4));
                    channelConversationUser.setType(cursor.getInt(5));
                    if (cursor.getBlob(6) != null && cursor.getBlob(6).length > 0) {
                        byte[] thumbnailBytes = cursor.getBlob(6);
                        channelConversationUser.setPhotoThumbnail(BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length));
                    }
                    channelConversationUser.setPhotoThumbnailUrl(cursor.getString(7));
                    channelConversationUser.setPersonalChannelFBID(cursor.getString(8));
                    channelConversationUser.setColorCode(cursor.getString(9));
                    channelConversationUser.setLoadTime(cursor.getLong(10));
                    channelConversationUser.setReadTime(cursor.getLong(11));
                    channelConversationUser.setLeaveTime(cursor.getLong(12));
                    channelConversationUser.setEmailTime(cursor.getLong(13));
                    channelConversationUser.setCategory(cursor.getString(14));
                    channelConversationUser.setWindowStatus(cursor.getInt(15));
                    // If an exception stops the loop partway, the members already added are still
                    // returned.
                    channelConversationUsers.add(channelConversationUser);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelConversationUsers;
    }

    /**
     * Get Channel Conversation By Conversation Id
     * @param channelConversationId
     * @return
     */
    public ChannelConversation getChannelConversation(long channelConversationId) {
        // Looks a conversation up by row id and reads columns 0 to 24. Mode and subscribe status
        // at indices 25 and 26 are not read here, whereas getChannelConversationByFBId reads them.
        ChannelConversation channelConversation = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Its getChannelConversationMessagesList is keyed by the conversation row id.
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try {
            // The row id is the INTEGER PRIMARY KEY, so at most one row matches.
            cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationId)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                channelConversation = new ChannelConversation();
                channelConversation.setId(cursor.getLong(0));
                channelConversation.setChannelFBID(cursor.getString(1));
                channelConversation.setPageFBID(cursor.getString(2));
                channelConversation.setPageTitle(cursor.getString(3));
                channelConversation.setTitle(cursor.getString(4));
                channelConversation.setType(cursor.getInt(5));
                channelConversation.setPid(cursor.getString(6));
                channelConversation.setCustomInputVal(cursor.getString(7));
                channelConversation.setCustomerMetadata(cursor.getString(8));
                channelConversation.setCreatedDate(cursor.getLong(9));
                channelConversation.setUpdatedDate(cursor.getLong(10));
                channelConversation.setUnreadMsgCount(cursor.getInt(11));
                channelConversation.setFbId(cursor.getString(12));
                channelConversation.setConvUsers(cursor.getString(13));
                channelConversation.setTypingStatus(cursor.getString(14));
                channelConversation.setRuleFBID(cursor.getString(15));
                channelConversation.setPlace(cursor.getString(16));
                //Timestamp
                channelConversation.setLastMessageTime(cursor.getLong(17));
                channelConversation.setStatusTimeStamp(cursor.getLong(18));
                channelConversation.setCountTimeStamp(cursor.getLong(19));
                channelConversation.setChannelQueFBID(cursor.getString(20));
                //Types of Exit
                channelConversation.setExitType(cursor.getString(21));
                channelConversation.setDataChannelFBID(cursor.getString(22));
                channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                //Conversation created by user id
                channelConversation.setConvCrBy(cursor.getString(24));

                // Messages are loaded by row id (index 0) and members by firebase id (index 12),
                // so both keys must line up with the message and member tables.
                channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));
            }
        } catch(Exception e) {
            // The catch does not reset the result, so an exception after the object was created
            // returns it with the fields set so far.
            e.printStackTrace();
            Log.d("@Conversation", "Conversation getting error:" + e.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return channelConversation;
    }

    /**
     * Get Channel Conversation By Firebase Id
     * @param channelConversationFBId
     * @return
     */
    public ChannelConversation getChannelConversationByFBID(String channelConversationFBId) {
        // Used by saveChannelConversation for its insert-or-update decision. It reads the same
        // columns 0 to 24 as getChannelConversation and also loads messages and members, so every
        // save pays for those two extra queries.
        ChannelConversation channelConversation = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try {
            // A null id skips the query and returns null, which the save path treats as a new
            // conversation.
            if(channelConversationFBId != null) {
                // firebase_id is not declared UNIQUE, so if two rows share an id only the first
                // one returned is used.
                cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_FBID + " = ?", new String[]{channelConversationFBId}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));

                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("@Conversation", "Conversation getting error:" + e.getMessage());
            // a partly read conversation is not returned
            channelConversation = null;
        } finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return channelConversation;
    }

    /**
     * get personal channel conversation list
     * @param channelFBId
     * @param title
     * @return
     */
    public List<ChannelConversation> getPersonalConversations(String channelFBId, String title) {
        // Lists a channel's conversations newest first by last_msg_time_for_order, optionally
        // narrowed by a title search.
        List<ChannelConversation> channelConversations = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try{
            // A null or empty title means no filter. Otherwise the title becomes a substring
            // match: for example, title "ann" builds "%ann%" and matches "Joanna". SQLite LIKE
            // ignores ASCII case, and a % or _ in the title acts as a wildcard.
            if(title == null || title.equals("")) {
                cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_CHANNEL_FBID + " = ?", new String[]{channelFBId}, null, null, CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC");
            } else {
                // With a search, rows that share the same order time are further sorted by title,
                // ignoring case.
                cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TITLE + " LIKE ? ", new String[]{channelFBId, "%"+title+"%"}, null, null, CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC,"+CHANNEL_CONVERSATION_TITLE+" COLLATE NOCASE");
            }

            // moveToNext on an empty cursor returns false at once, so the getCount check only
            // skips the loop early.
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChannelConversation channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));

                    // Each row triggers a message query and a member query, so a list of n
                    // conversations costs 2n extra queries.
                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));

                    channelConversations.add(channelConversation);
                }
            }
            // If an exception occurs partway, the catch returns the conversations built before it.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return channelConversations;
    }

    /**
     * Get channel conversations by type
     * @param channelFBId
     * @param title
     * @param type
     * @return
     */
    public List<ChannelConversation> getPersonalConversations(String channelFBId, String title, String type) {
        // Same as the two-argument version, with an added type filter. type is bound as a string
        // against the INTEGER column; SQLite applies the column's integer affinity to the bound
        // text, so "2" matches a stored 2.
        List<ChannelConversation> channelConversations = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try {
            if(title == null || title.equals("")) {
                cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ?", new String[]{channelFBId, type}, null, null, CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC");
            } else {
                cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? AND " + CHANNEL_CONVERSATION_TITLE + " LIKE ? ", new String[]{channelFBId, type, "%"+title+"%"}, null, null, CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC,"+CHANNEL_CONVERSATION_TITLE+" COLLATE NOCASE");
            }

            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChannelConversation channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));

                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));

                    channelConversations.add(channelConversation);
                }
            }
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return channelConversations;
    }

    /**
     * get channel page list by type
     * @param channelFBId
     * @param type
     * @return
     */
    public List<ChannelPageConversation> getChannelPageConversationsByType(String channelFBId, String type) {
        // Groups a channel's conversations by page. Each row becomes a ChannelConversation, then a
        // ChannelPageConversation is built from its channel, page and type, and rows whose page
        // objects compare equal join the same group.
        List<ChannelPageConversation> channelPageConversations = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        ChannelDAO channelDAO = ChannelDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try{
            // With a type, the query filters on it. With null, every type of the channel is
            // returned and each row's own type is used for its group.
            if(type != null) {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC", new String[] {channelFBId, type});
            } else {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC", new String[] { channelFBId });
            }

            // Rows arrive newest first, so groups appear in the order of their newest
            // conversation, and each group's list stays newest first.
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChannelConversation channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));

                    // This overload reads columns 0 to 24 only, so mode and subscribe status are
                    // not set on these conversations; the page-filtered overload below reads them.
                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));

                    ChannelPageConversation channelPageConversation = new ChannelPageConversation();
                    channelPageConversation.setChannelFBID(channelConversation.getChannelFBID());
                    channelPageConversation.setPageFBID(channelConversation.getPageFBID());
                    channelPageConversation.setPageTitle(channelConversation.getPageTitle());
                    // A non-numeric type makes Integer.parseInt throw NumberFormatException, and
                    // the catch then returns the groups built so far.
                    int pageType = type != null ? Integer.parseInt(type) : channelConversation.getType();
                    channelPageConversation.setPageType(pageType);
                    // ChannelDAO is asked for the page's unread count on every row, even when the
                    // row joins an existing group and this page object is then discarded. Only the
                    // count computed for a group's first row is kept.
                    channelPageConversation.setUnreadCount(channelDAO.getPageUnreadCount(channelConversation.getPageFBID(), pageType));

                    // contains and indexOf use ChannelPageConversation.equals, so which fields
                    // decide a shared group is set there. Example with rows A1, B1, A2 by page: A1
                    // starts group A, B1 starts group B, and A2 is found equal to A and appended,
                    // giving [A:[A1,A2], B:[B1]].
                    if(!channelPageConversations.contains(channelPageConversation)){
                        // A freshly built page object may have no list yet, so one is created
                        // before the first conversation is added.
                        if(channelPageConversation.getChannelConversationList() == null){
                            channelPageConversation.setChannelConversationList(new ArrayList<ChannelConversation>());
                        }
                        channelPageConversation.getChannelConversationList().add(channelConversation);
                    } else {
                        channelPageConversations.get(channelPageConversations.indexOf(channelPageConversation)).getChannelConversationList().add(channelConversation);
                    }

                    // Added only when it began a new group. A row that joined an existing group
                    // leaves its temporary page object unused.
                    if(!channelPageConversations.contains(channelPageConversation)) {
                        channelPageConversations.add(channelPageConversation);
                    }

                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return channelPageConversations;
    }

    /**
     * Get Channel Page Conversations By Type
     * @param channelFBId
     * @param pageFBId
     * @param type
     * @return
     */
    public List<ChannelPageConversation> getChannelPageConversationsByType(String channelFBId, String pageFBId, String type) {
        // Same grouping as the previous overload, limited to one page, so the result usually holds
        // one group. With type null, rows of different types build page objects with different
        // pageType, and whether those count as equal depends on ChannelPageConversation.equals.
        List<ChannelPageConversation> channelPageConversations = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        ChannelDAO channelDAO = ChannelDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try{
            if(type != null) {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_PAGE_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC", new String[]{channelFBId, pageFBId, type});
            } else {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_PAGE_FBID + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC", new String[]{channelFBId, pageFBId});
            }

            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChannelConversation channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));
                    //Different modes
                    channelConversation.setMode(cursor.getInt(25));
                    //Different subscribe status
                    channelConversation.setSubscribeStatus(cursor.getInt(26));

                    // Mode and subscribe status have already been read from indices 25 and 26
                    // before messages and members are loaded.
                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));

                    ChannelPageConversation channelPageConversation = new ChannelPageConversation();
                    channelPageConversation.setChannelFBID(channelConversation.getChannelFBID());
                    channelPageConversation.setPageFBID(channelConversation.getPageFBID());
                    channelPageConversation.setPageTitle(channelConversation.getPageTitle());
                    int pageType = type != null ? Integer.parseInt(type) : channelConversation.getType();
                    channelPageConversation.setPageType(pageType);
                    channelPageConversation.setUnreadCount(channelDAO.getPageUnreadCount(channelConversation.getPageFBID(), pageType));

                    if(!channelPageConversations.contains(channelPageConversation)){
                        if(channelPageConversation.getChannelConversationList() == null){
                            channelPageConversation.setChannelConversationList(new ArrayList<ChannelConversation>());
                        }
                        channelPageConversation.getChannelConversationList().add(channelConversation);
                    } else {
                        channelPageConversations.get(channelPageConversations.indexOf(channelPageConversation)).getChannelConversationList().add(channelConversation);
                    }

                    if(!channelPageConversations.contains(channelPageConversation)) {
                        channelPageConversations.add(channelPageConversation);
                    }

                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return channelPageConversations;
    }

    /**
     * get page conversations by type
     * @param pageFBId
     * @param type
     * @return
     */
    public List<ChannelConversation> getPageConversationsByType(String pageFBId, String type) {
        // Lists one page's conversations newest first across all channels, optionally filtered by
        // type, and reads mode and subscribe status as well.
        List<ChannelConversation> channelConversations = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try{
            // query only carries the SQL text to the log line below; the cursor is built from its
            // own copy of the same string.
            String query = "";
            if(type != null) {
                query = "SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_PAGE_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC";
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_PAGE_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC", new String[]{pageFBId, type});
            } else {
                query = "SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_PAGE_FBID + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC";
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_PAGE_FBID + " = ? ORDER BY " + CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " DESC", new String[]{pageFBId});
            }
            // Logs the SQL with its ? placeholders, not the bound values.
            Log.d("@Conversation", "QUERY:"+query);
            if(cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ChannelConversation channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));
                    //Different modes
                    channelConversation.setMode(cursor.getInt(25));
                    //Different subscribe status
                    channelConversation.setSubscribeStatus(cursor.getInt(26));

                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));

                    channelConversations.add(channelConversation);
                }
                // Closed here on success and guarded again in finally, so the cursor is released
                // on both paths without being closed twice.
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return channelConversations;
    }

    /**
     * get channel conversations by types
     * @param channelFBId
     * @param type
     * @return
     */
    public ArrayList<ChannelConversation> getChannelConversationsByType(String channelFBId, String[] type) {
        // Three cases decide the query: types without a channel, a channel with types, and a
        // channel without types. Any other combination, such as no channel and no types, or a
        // channel with an empty type array, runs no query and returns an empty list.
        ArrayList<ChannelConversation> channelConversations = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try{
            String query = "";
            if(channelFBId == null && type != null && type.length > 0) {
                // The IN list gets its placeholder text from Helper.makePlaceholders(type.length).
                // The bind array has type.length entries, so that text must hold the same number
                // of ? marks.
                query = "SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_TYPE + " IN (" + Helper.makePlaceholders(type.length) + ")  ORDER BY "+CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC";
                cursor = db.rawQuery(query, type);
            } else if(channelFBId != null && type != null && type.length > 0) {
                query = "SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " IN (" + Helper.makePlaceholders(type.length) + ")  ORDER BY "+CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC";
                // channel id is bound first, followed by the types
                String[] args = new String[type.length + 1];
                // Worked example: channelFBId "c1" and types {"1","3"} give args {"c1","1","3"},
                // bound in that order to channel_fbid = ? and the two IN placeholders.
                args[0] = channelFBId;
                System.arraycopy(type, 0, args, 1, type.length);
                cursor = db.rawQuery(query, args);
            } else if(channelFBId != null && type == null) {
                query =  "SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? ORDER BY "+CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC";
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? ORDER BY "+CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER+" DESC", new String[]{channelFBId});
            }
            Log.d("@Conversation", "QUERY:"+query);
            // cursor stays null when no case matched, and this check turns that into an empty
            // result.
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    ChannelConversation channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));
                    //Different modes
                    channelConversation.setMode(cursor.getInt(25));
                    //Different subscribe status
                    channelConversation.setSubscribeStatus(cursor.getInt(26));

                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));

                    channelConversations.add(channelConversation);
                }
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        } catch(Exception e) {
            // After an error, the list filled so far is still returned.
            Log.d("@Conversation", "Error :"+e.getMessage());
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return channelConversations;
    }

    /**
     * Get total count of channel conversation
     * @param channelFBId
     * @param type
     * @return
     */
    public long getChannelConversationCountByType(String channelFBId, String type) {
        // Counts matching rows with DatabaseUtils.queryNumEntries without loading them. It returns
        // 0 both when nothing matches and when the query throws, so the two cases look the same to
        // the caller.
        long totalCount = 0;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        try{
            totalCount = DatabaseUtils.queryNumEntries(db, TABLE_CHANNEL_CONVERSATION, CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ?", new String[]{channelFBId, type});
        } catch (Exception e){
            e.printStackTrace();
        }
        return totalCount;
    }

    /**
     * get last channel conversation object
     * @param channelFBId
     * @param type
     * @return
     */
    public ChannelConversation getLastChannelConversation(String channelFBId, String type) {
        // ORDER BY updated_date ASC LIMIT 1 picks the row with the smallest updated_date, that is
        // the least recently updated one. In SQLite, NULLs sort before all numbers in ascending
        // order, so a row with NULL updated_date would be picked first.
        ChannelConversation channelConversation = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        try{
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? ORDER BY "+CHANNEL_CONVERSATION_UPDATED_DATE+" ASC LIMIT 1", new String[]{channelFBId, type});
            if(c != null && c.getCount() > 0) {
                c.moveToNext();
                channelConversation = new ChannelConversation();
                channelConversation.setId(c.getLong(0));
                channelConversation.setChannelFBID(c.getString(1));
                channelConversation.setPageFBID(c.getString(2));
                channelConversation.setPageTitle(c.getString(3));
                channelConversation.setTitle(c.getString(4));
                channelConversation.setType(c.getInt(5));
                channelConversation.setPid(c.getString(6));
                channelConversation.setCustomInputVal(c.getString(7));
                channelConversation.setCustomerMetadata(c.getString(8));
                channelConversation.setCreatedDate(c.getLong(9));
                channelConversation.setUpdatedDate(c.getLong(10));
                channelConversation.setUnreadMsgCount(c.getInt(11));
                channelConversation.setFbId(c.getString(12));
                channelConversation.setConvUsers(c.getString(13));
                channelConversation.setTypingStatus(c.getString(14));
                channelConversation.setRuleFBID(c.getString(15));
                channelConversation.setPlace(c.getString(16));
                //Timestamp
                channelConversation.setLastMessageTime(c.getLong(17));
                channelConversation.setStatusTimeStamp(c.getLong(18));
                channelConversation.setCountTimeStamp(c.getLong(19));
                channelConversation.setChannelQueFBID(c.getString(20));
                //Types of Exit
                channelConversation.setExitType(c.getString(21));
                channelConversation.setDataChannelFBID(c.getString(22));
                channelConversation.setLastMessageTimeForOrder(c.getLong(23));
                //Conversation created by user id
                channelConversation.setConvCrBy(c.getString(24));
                //Different modes
                channelConversation.setMode(c.getInt(25));
                //Different subscribe status
                channelConversation.setSubscribeStatus(c.getInt(26));

                // Messages and members are loaded for the single row returned.
                channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(c.getLong(0)));
                channelConversation.setConversationUserList(getChannelConversationUserList(c.getString(12)));
            }
            if(c != null && !c.isClosed()){
                c.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return channelConversation;
    }

    /**
     * delete last channel conversations
     * @param channelFBId
     * @param type
     */
    public void deleteLastChannelConversations(String channelFBId, String type) {
        // Selects up to 100 rows of the channel and type in ascending updated_date order after
        // skipping the first 20, and deletes each by row id. For example, with 130 matching rows
        // positions 21 to 120 are deleted, leaving the 20 oldest and the 10 newest; with 20 or
        // fewer rows nothing is deleted.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        try{
            // The select runs on a readable handle; each deletion goes through
            // deleteChannelConversation, which opens a writable one.
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL_CONVERSATION + " WHERE " + CHANNEL_CONVERSATION_CHANNEL_FBID + " = ? AND " + CHANNEL_CONVERSATION_TYPE + " = ? ORDER BY "+CHANNEL_CONVERSATION_UPDATED_DATE+" ASC LIMIT 100 OFFSET 20", new String[]{channelFBId, type});
            if(c != null) {
                while (c.moveToNext()) {
                    // Each delete stands alone with no surrounding transaction, so an exception
                    // partway leaves the earlier deletions in place.
                    if(deleteChannelConversation(c.getLong(0))){
                        Log.d("@ChConversation", "Channel conversation deleted!!!");
                    }
                }
                if(c != null && !c.isClosed()){
                    c.close();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @param channelConversationId
     * @return
     */
    public boolean deleteChannelConversation(long channelConversationId) {
        // Removes the conversation row only, and this method does not touch message rows. Member
        // rows are declared ON DELETE CASCADE, but SQLite enforces foreign keys only when
        // enforcement is turned on for the connection.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            if (db.delete(TABLE_CHANNEL_CONVERSATION, CHANNEL_CONVERSATION_ID + " = ?", new String[]{String.valueOf(channelConversationId)}) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get channel conversation by firebase id
     * @param fbId
     * @return
     */
    public ChannelConversation getChannelConversationByFBId(String fbId) {
        // Same lookup as getChannelConversationByFBID, but it also reads mode and subscribe status
        // from indices 25 and 26. saveChannelConversation uses the other variant.
        ChannelConversation channelConversation = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ChannelConversationMessageDAO channelConversationMessageDAO = ChannelConversationMessageDAO.getInstance(this.dbHelper);
        Cursor cursor = null;
        try {
            // A null id returns null without querying, since binding it would throw.
            if(fbId != null) {
                cursor = db.query(TABLE_CHANNEL_CONVERSATION, null, CHANNEL_CONVERSATION_FBID + " = ?", new String[]{fbId}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    channelConversation = new ChannelConversation();
                    channelConversation.setId(cursor.getLong(0));
                    channelConversation.setChannelFBID(cursor.getString(1));
                    channelConversation.setPageFBID(cursor.getString(2));
                    channelConversation.setPageTitle(cursor.getString(3));
                    channelConversation.setTitle(cursor.getString(4));
                    channelConversation.setType(cursor.getInt(5));
                    channelConversation.setPid(cursor.getString(6));
                    channelConversation.setCustomInputVal(cursor.getString(7));
                    channelConversation.setCustomerMetadata(cursor.getString(8));
                    channelConversation.setCreatedDate(cursor.getLong(9));
                    channelConversation.setUpdatedDate(cursor.getLong(10));
                    channelConversation.setUnreadMsgCount(cursor.getInt(11));
                    channelConversation.setFbId(cursor.getString(12));
                    channelConversation.setConvUsers(cursor.getString(13));
                    channelConversation.setTypingStatus(cursor.getString(14));
                    channelConversation.setRuleFBID(cursor.getString(15));
                    channelConversation.setPlace(cursor.getString(16));
                    //Timestamp
                    channelConversation.setLastMessageTime(cursor.getLong(17));
                    channelConversation.setStatusTimeStamp(cursor.getLong(18));
                    channelConversation.setCountTimeStamp(cursor.getLong(19));
                    channelConversation.setChannelQueFBID(cursor.getString(20));
                    //Types of Exit
                    channelConversation.setExitType(cursor.getString(21));
                    channelConversation.setDataChannelFBID(cursor.getString(22));
                    channelConversation.setLastMessageTimeForOrder(cursor.getLong(23));
                    //Conversation created by user id
                    channelConversation.setConvCrBy(cursor.getString(24));
                    //Different modes
                    channelConversation.setMode(cursor.getInt(25));
                    //Different subscribe status
                    channelConversation.setSubscribeStatus(cursor.getInt(26));

                    channelConversation.setMessageList(channelConversationMessageDAO.getChannelConversationMessagesList(cursor.getLong(0)));
                    channelConversation.setConversationUserList(getChannelConversationUserList(cursor.getString(12)));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("@Conversation", "Conversation getting error:" + e.getMessage());
            // a partly read conversation is not returned
            channelConversation = null;
        } finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return channelConversation;
    }

    /**
     *
     * @param fbId
     * @param isResetRequested
     * @return
     */
    public boolean updateUnreadMessageCount(String fbId, boolean isResetRequested) {
        // Keyed by firebase id: either adds one to unread_count or resets it to 0. On reset it
        // also updates the message unread status through ChannelConversationMessageDAO with the
        // value 1.
        boolean isUpdate = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            // The increment happens inside SQL, so it starts from the stored value rather than one
            // read earlier: a stored 4 becomes 5. A row with NULL unread_count stays NULL, since
            // NULL + 1 is NULL in SQL.
            String query = "UPDATE " + TABLE_CHANNEL_CONVERSATION + " SET "+CHANNEL_CONVERSATION_UNREAD_MSG_COUNT+" = "+CHANNEL_CONVERSATION_UNREAD_MSG_COUNT+" + 1 WHERE " + CHANNEL_CONVERSATION_FBID + " = ?";
            if(isResetRequested){
                query = "UPDATE " + TABLE_CHANNEL_CONVERSATION + " SET "+CHANNEL_CONVERSATION_UNREAD_MSG_COUNT+" = 0 WHERE " + CHANNEL_CONVERSATION_FBID + " = ?";
            }
            Log.d("@ConversationUnRCount", query);
            // rawQuery only prepares the statement. The UPDATE runs when the cursor is stepped,
            // which is why moveToNext is called before close.
            Cursor c = db.rawQuery(query, new String[] {fbId});
            if(c != null){
                c.moveToNext();
                c.close();
                // true means the statement ran, not that a row matched, so an unknown firebase id
                // still returns true.
                isUpdate = true;
            }
            // The message status is updated only after the count statement succeeded; an exception
            // there skips this step.
            if(isResetRequested){
                ChannelConversationMessageDAO.getInstance(this.dbHelper).updateConversationMessageUnreadStatus(fbId, 1);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     *  @param conversationId
     * @param typingStatus
     * @return
     */
    public boolean updateConversationTypingStatus(String conversationId, String typingStatus){
        // Keyed by firebase id rather than row id, so every row sharing that id is updated.
        // typing_status is read back at index 14 by the reads above and is not written on insert.
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_TYPING_STATUS, typingStatus);
            long noOfRowsUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_FBID + " = ?", new String[] { conversationId });
            if(noOfRowsUpdated > 0){
                isUpdated = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Update conversation type
     * @param conversationId
     * @param type
     * @return
     */
    public boolean updateConversationType(String conversationId, String type){
        // Firebase-id counterpart of updateChannelConversationType. The type arrives as a string
        // and is stored in the INTEGER column, where SQLite's integer affinity turns a numeric
        // string such as "2" into 2.
        boolean isUpdated = false;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            ContentValues cValues = new ContentValues();
            cValues.put(CHANNEL_CONVERSATION_TYPE, type);
            long noOfRowsUpdated = db.update(TABLE_CHANNEL_CONVERSATION, cValues, CHANNEL_CONVERSATION_FBID + " = ?", new String[] { conversationId });
            if(noOfRowsUpdated > 0){
                isUpdated = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Different queries for tables
     */
    public static final String CREATE_CHANNEL_CONVERSATION = "CREATE TABLE "+TABLE_CHANNEL_CONVERSATION+" ("+
            CHANNEL_CONVERSATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            CHANNEL_CONVERSATION_CHANNEL_FBID + " VARCHAR2(128) NOT NULL," +
            CHANNEL_CONVERSATION_PAGE_FBID + " VARCHAR2(128) NOT NULL," +
            CHANNEL_CONVERSATION_PAGE_TITLE + " VARCHAR2(512) NOT NULL," +
            CHANNEL_CONVERSATION_TITLE + " VARCHAR2(512) NOT NULL," +
            CHANNEL_CONVERSATION_TYPE + " INTEGER(1) NOT NULL," +
            CHANNEL_CONVERSATION_PID + " VARCHAR2(128)," +
            CHANNEL_CONVERSATION_INPUT_VALUES + " TEXT," +
            CHANNEL_CONVERSATION_CUSTOMER_METADATA + " TEXT," +
            CHANNEL_CONVERSATION_CREATED_DATE + " INTEGER," +
            CHANNEL_CONVERSATION_UPDATED_DATE + " INTEGER," +
            CHANNEL_CONVERSATION_UNREAD_MSG_COUNT + " INTEGER(4) DEFAULT 0," +
            CHANNEL_CONVERSATION_FBID + " VARCHAR2(128) NOT NULL," +
            CHANNEL_CONVERSATION_USER_IDS + " TEXT," +
            CHANNEL_CONVERSATION_TYPING_STATUS + " TEXT," +
            CHANNEL_CONVERSATION_RULE_FBID + " VARCHAR2(128)," +
            CHANNEL_CONVERSATION_PLACE + " TEXT," +
            CHANNEL_CONVERSATION_LAST_MSG_TIME + " INTEGER(16)," +
            CHANNEL_CONVERSATION_STATUS_TIMESTAMP + " INTEGER(16)," +
            CHANNEL_CONVERSATION_COUNT_TIMESTAMP + " INTEGER(16)," +
            CHANNEL_CONVERSATION_QUE_FBID + " VARCHAR2(128)," +
            CHANNEL_CONVERSATION_EXIT_TYPE + " VARCHAR2(4)," +
            CHANNEL_CONVERSATION_DATA_CHANNEL_FBID + " VARCHAR2(128)," +
            CHANNEL_CONVERSATION_LAST_MSG_TIME_FOR_ORDER + " INTEGER(16)," +
            CHANNEL_CONVERSATION_CREATED_BY + " VARCHAR2(128)," +
            CHANNEL_CONVERSATION_MODE + " INTEGER(1)," +
            CHANNEL_CONVERSATION_SUBSCRIBE_STATUS + " INTEGER(1)" +
            ")";

    /**
     * The fixed indices 0 to 15 in getChannelConversationUser and getChannelConversationUserList
     * assume this column order. SQLite gives VARCHAR2 columns TEXT affinity and does not enforce
     * their lengths, and the cascade on channel_conv_id applies only when foreign key enforcement
     * is on.
     */
    public static final String CREATE_CHANNEL_CONVERSATION_USER = "CREATE TABLE "+TABLE_CHANNEL_CONVERSATION_USER+" ("+
            CHANNEL_CONVERSATION_USER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            CHANNEL_CONVERSATION_USER_CONVERSATION_ID + " INTEGER NOT NULL," +
            CHANNEL_CONVERSATION_USER_CONVERSATION_FBID + " VARCHAR2(128) NOT NULL," +
            CHANNEL_CONVERSATION_USER_NAME + " VARCHAR2(128) NOT NULL," +
            CHANNEL_CONVERSATION_USER_RAPO_ID + " VARCHAR2(128) NOT NULL," +
            CHANNEL_CONVERSATION_USER_TYPE + " INTEGER(1)," +
            CHANNEL_CONVERSATION_USER_THUMBNAIL + " BLOB," +
            CHANNEL_CONVERSATION_USER_THUMBNAIL_URL + " VARCHAR2(512)," +
            CHANNEL_CONVERSATION_USER_PERSONAL_CHANNEL_ID + " VARCHAR2(128)," +
            CHANNEL_CONVERSATION_USER_COLOR_CODE + " VARCHAR2(10)," +
            CHANNEL_CONVERSATION_USER_LAST_LOAD_TIME + " INTEGER(16)," +
            CHANNEL_CONVERSATION_USER_LAST_READ_TIME + " INTEGER(16)," +
            CHANNEL_CONVERSATION_USER_LEAVE_TIME + " INTEGER(16)," +
            CHANNEL_CONVERSATION_USER_LAST_EMAIL_TIME + " INTEGER(16)," +
            CHANNEL_CONVERSATION_USER_CATEGORY + " VARCHAR2(3)," +
            CHANNEL_CONVERSATION_USER_IS_WINDOW_OPEN + " INTEGER(1)," +
            "FOREIGN KEY (channel_conv_id) REFERENCES channel_conversation(id) ON DELETE CASCADE" +
            ")";

    /**
     * Drop statements for both tables; IF EXISTS lets them run on a database where the table was
     * never created.
     */
    public static final String DROP_CHANNEL_CONVERSATION = "DROP TABLE IF EXISTS "+TABLE_CHANNEL_CONVERSATION;
    public static final String DROP_CHANNEL_CONVERSATION_USER = "DROP TABLE IF EXISTS "+TABLE_CHANNEL_CONVERSATION_USER;
}
